/*
 * Listener for FileListDialog7 that ignores every result.
 */
package net.allavan.angel;

public class FileListDialog8 implements FileListDialog7.onFileListDialogListener
{
	@Override
	public void onClickFileList(String title, String url, int flg) {
	}
}
