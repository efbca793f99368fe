package net.allavan.angel;

import java.io.File;

/**
 * Implements FileListDialog4's listener with an empty callback, ignoring every result.
 */
public class FileListDialog3 implements FileListDialog4.onFileListDialogListener{

	@Override
	public void onClickFileList(File file_path) {
	}

}
