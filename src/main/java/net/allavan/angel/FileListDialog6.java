package net.allavan.angel;

/**
 * Implements FileListDialog5's listener with an empty callback, ignoring every folder choice and
 * cancel.
 */
public class FileListDialog6 implements FileListDialog5.onFileListDialogListener{

	@Override
	public void onClickFileList(String title , int parent , int position, int flg) {
	}
}
