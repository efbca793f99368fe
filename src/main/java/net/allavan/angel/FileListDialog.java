/*
 * Shows a list dialog for browsing one directory at a time and picking an .htm/.html file, or a
 * directory in directory-select mode. show() lists and sorts the directory, then fills mlist with
 * a ".." row, then subdirectories, then matching files, and opens an AlertDialog whose row indexes
 * match mlist. Each row click comes back to onClick(DialogInterface, int), which either calls
 * show() again to move up or down or passes the chosen path to the listener. A listener must be
 * set first, since without one clicks neither navigate nor report.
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

public class FileListDialog implements View.OnClickListener, DialogInterface.OnClickListener {

	private Context _parent = null;
	/**
	 * Stays -1 until a row is clicked, so getSelectedFileName returns "" before any choice.
	 */
	private int _select_count = -1;
	private String _select_name = "";
	private onFileListDialogListener _listener = null;
	private File[] _dialog_file_list;
	private boolean _is_directory_select = false;

	/**
	 * Holds the rows in dialog order; mlist_d and mlist_f collect directories and files separately
	 * so they can be appended as two sorted groups.
	 */
	private List<Map<String, String>> mlist   = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> mlist_d = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> mlist_f = new ArrayList<Map<String, String>>();

	public FileListDialog(Context parent_context)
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
		if( mlist.size()!=0 && _listener!=null ){
			// the first entry is ".." and moves up one directory
			if(_select_count==0){
				// The root has no parent, so the listener gets "" instead of a path.
				if( mlist.get(0).get("Path").equals("/") ){
					_listener.onClickFileList("");
				}else{
					File file = new File( mlist.get(0).get("Path") );
					// The ".." row holds the current directory, so its parent is reopened: from
					// "/sdcard/docs" this opens "/sdcard", which also becomes the title.
					show( file.getParent(), file.getParent() );
				}
			}else if( mlist.get(_select_count).get("Type").equals("D") && !isDirectorySelect() ) {
				// In browse mode a directory row drills down; in directory-select mode it falls
				// through and its path goes to the listener.
				show( mlist.get(_select_count).get("Path"), mlist.get(_select_count).get("Path") );
			}else {
				_listener.onClickFileList( mlist.get(_select_count).get("Path") );
			}
		}
	}

	public void show( String path, String title )
	{
		// All three lists are refilled, so a repeat call shows only the new directory.
		mlist.clear();
		mlist_d.clear();
		mlist_f.clear();
		try {
			// listFiles gives null for a path that is not a directory or cannot be read; only ".."
			// is then listed.
			_dialog_file_list = new File(path).listFiles();
			if( _dialog_file_list != null ) {
				FileWrapper[] fws = new FileWrapper[_dialog_file_list.length];
				for(int i=0;i<_dialog_file_list.length;i++) {
					fws[i] = new FileWrapper(_dialog_file_list[i]);
				}

				// Sorted by exact name through FileWrapper, so uppercase names come before
				// lowercase, e.g. "Zeta" before "alpha".
				Arrays.sort(fws);

				for(int i=0;i<_dialog_file_list.length;i++) {
					_dialog_file_list[i] = fws[i].getFile();
				}

				for( File file : _dialog_file_list ) 
				{
					if( file.isDirectory() ) {
						Map<String, String> item = new HashMap<String, String>();
						item.put("Path", file.getAbsolutePath() );
						item.put("Name", file.getName() );
						item.put("Type", "D");
						mlist_d.add(item);
					}else if(file.getName().endsWith(".htm") || file.getName().endsWith(".html") ) {
						// The suffix match is case-sensitive, so "INDEX.HTML" is left out along
						// with all other files.
						Map<String, String> item = new HashMap<String, String>();
						item.put("Path", file.getAbsolutePath() );
						item.put("Name", file.getName() );
						item.put("Type", "F");
						mlist_f.add(item);
					}
				}
			}
			Map<String, String> item = new HashMap<String, String>();
			// The ".." row stores the current path, not the parent; onClick derives the parent
			// when it is clicked.
			item.put("Path", path );
			item.put("Name", ".." );
			item.put("Type", "D");
			mlist.add(item);

			for(int i=0;i<mlist_d.size();i++){
				mlist.add(mlist_d.get(i));
			}
			for(int j=0;j<mlist_f.size();j++){
				mlist.add(mlist_f.get(j));
			}

			String[] array = new String[mlist.size()];
			for(int k=0;k<mlist.size();k++){
				Map<String, String> s = mlist.get(k);
				// Directory rows, ".." included, get a trailing "/", so ".." shows as "../".
				if( s.get("Type").equals("D")) {
					array[k] = s.get("Name") + "/";
				}else {
					array[k] = s.get("Name");
				}
			}
			new AlertDialog.Builder(_parent)
			.setTitle(title)
			.setItems(array, this)
			.show();
		} catch (SecurityException e) {	
		}catch (Exception e) {
		}
	}

	public interface onFileListDialogListener {
	    public void onClickFileList(String file_path);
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

			// Folds the distance from String.compareTo into -1, 0 or 1.
			return file.getName().compareTo(fw.getFile().getName())>0 ? 1 :
					(file.getName().compareTo(fw.getFile().getName())<0 ? -1 : 0);
		}

		public File getFile(){
			return file;
		}
	}

}
