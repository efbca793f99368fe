/*
 * Shows a directory picker as a list dialog: only subdirectories are listed, under a ".." row at
 * index 0. Clicking a row reopens the dialog one level up or down through show(), while the OK
 * button returns the directory being shown as a File. Cancel, back, and clicking ".." at "/" all
 * return null. The listener is called without a null check, so it must be set before show() is
 * called.
 */
package net.allavan.angel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileListDialog2 implements View.OnClickListener, DialogInterface.OnClickListener {

	private Context _parent = null;
	private int _select_count = -1;
	private String _select_name = "";
	private onFileListDialogListener _listener = null;
	private File[] _dialog_file_list;
	private boolean _is_directory_select = false;
	/**
	 * Index 0 is always "..", holding the current path; the other rows are subdirectories in the
	 * dialog's order.
	 */
	private List<Map<String, String>> mlist = new ArrayList<Map<String, String>>();

	public FileListDialog2(Context parent_context)
	{
		super();
		_parent = parent_context;
	}

	public void setDirectorySelect(boolean is) {
		_is_directory_select = is;
	}

	public boolean isDirectorySelect() {
		return _is_directory_select;
	}

	public String getSelectedFileName()
	{
		String ret = "";
		if( _select_count >= 0 ) {
			ret = _select_name;
		}
		return ret;
	}

	public void onClick(View v) {
	}
	
	public void onClick(DialogInterface dialog, int which) {
		_select_count = which;
		_select_name = mlist.get(which).get("Name");
		// For ".." this is the current directory; for any other row it is the clicked
		// subdirectory.
		File file = new File( mlist.get(_select_count).get("Path") );
		if( _select_count == 0 ) {
			if( mlist.get(0).get("Path").equals("/") ){
				// "/" has no parent, so ".." there ends the pick with null.
				_listener.onClickFileList(null);
			}else {
				// From "/sdcard/a" this opens "/sdcard", which also becomes the title.
				file = new File( file.getParent() );
				show( file.getAbsolutePath(), file.getPath() );
			}
		}else {
			show( file.getAbsolutePath(), file.getPath() );
		}
	}

	public void show( String path, String title )
	{
		mlist.clear();
		// Added before listing, so ".." stays even when listFiles returns null for an unreadable
		// path.
		Map<String,String> item = new HashMap<String,String>();
		item.put("Path",path );
		item.put("Name", "..");
		mlist.add( item );

		try {
			_dialog_file_list = new File(path).listFiles();
			if( _dialog_file_list != null ) {
				FileWrapper[] fws = new FileWrapper[_dialog_file_list.length];
				for(int i=0;i<_dialog_file_list.length;i++) {
					fws[i] = new FileWrapper(_dialog_file_list[i]);
				}

				Arrays.sort(fws);

				for(int i=0;i<_dialog_file_list.length;i++) {
					_dialog_file_list[i] = fws[i].getFile();
				}

				for( File file : _dialog_file_list ) 
				{
					// Plain files are skipped; only subdirectories can be entered.
					if( file.isDirectory() ) {
						item = new HashMap<String,String>();
						item.put("Path",file.getAbsolutePath() );
						item.put("Name", file.getName() );
						mlist.add( item );
					}
				}
			}
			String tmp_dir = "";

			String[] array = new String[mlist.size()];
			for(int k=0;k<mlist.size();k++){
				Map<String, String> s = mlist.get(k);
				// Only ".." is shown without a trailing "/".
				if( k==0 ) {
					array[k] = s.get("Name");
				}else {
					array[k] = s.get("Name") + "/";
				}
			}
			tmp_dir = path;

			// The anonymous OK listener captures this final copy of the shown path.
			final String tmp_dir_f = tmp_dir;
			new AlertDialog.Builder(_parent)
			.setTitle(title)
			.setItems(array, this)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener( ){
	            public void onClick(DialogInterface dialog, int whichButton) {
	        		// OK returns the directory on screen, not a clicked row.
	        		File file = new File(tmp_dir_f);
	        		_listener.onClickFileList(file);
	            }
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener( ){
	            public void onClick(DialogInterface dialog, int whichButton) {
	        		// Cancel and back both report null, the same as leaving "/" through "..".
	        		_listener.onClickFileList(null);
	            }
			})
			.setOnCancelListener( new DialogInterface.OnCancelListener() {
				
				public void onCancel(DialogInterface arg0) {
					_listener.onClickFileList(null);
				}
			} )
			.show();
		} catch (SecurityException e) {	
		}catch (Exception e) {
		}
	}

	public interface onFileListDialogListener {
	    public void onClickFileList(File file_path );
	}

	public void setOnFileListDialogListener(onFileListDialogListener l)
	{
		_listener = l;
	}

	class FileWrapper implements Comparable {
		private File file;

		public FileWrapper( File f )
		{
			file = f;
		}

		public int compareTo(Object obj ){
			assert obj instanceof FileWrapper;

			FileWrapper fw = (FileWrapper)obj;

			return file.getName().compareTo(fw.getFile().getName())>0 ? 1 :
					(file.getName().compareTo(fw.getFile().getName())<0 ? -1 : 0);
		}

		public File getFile(){
			return file;
		}
	}

}
