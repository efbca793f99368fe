/*
 * Shows one directory as a list dialog and lets the user walk the file system until a path is
 * picked, which is passed to a listener. show() rebuilds mlist as '..', then the subdirectories,
 * then the files whose name ends in .zip or starts with angel_backup_, each group in name order.
 * onClick maps the tapped index back into mlist and either opens another directory with show() or
 * reports a path. In directory-select mode a tapped directory is reported instead of opened, and
 * the last tap is kept for getSelectedFileName.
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

public class FileListDialog9 implements
View.OnClickListener, DialogInterface.OnClickListener{
	
    /* 親View */
	private Context _parent = null;
	
    /* ファイル一覧　選択ファイル数 */
    private int _select_count = -1;
    private String _select_name = "";
    
    /* イベント通知リスナー */
	private onFileListDialogListener _listener = null;
	
	/* モード */
	private boolean _is_directory_select = false;
	
	/**
	 * Entries on screen in dialog order, each map holding Path, Name and Type (D or F); index 0 is
	 * '..', whose Path is the directory being shown, not its parent.
	 */
	private List<Map<String, String>> mlist = new ArrayList<Map<String, String>>();
	/**
	 * Scratch lists that keep directories and files apart, so every directory comes before every
	 * file on screen.
	 */
	private List<Map<String, String>> mlist_d = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> mlist_f = new ArrayList<Map<String, String>>();
	
	private File[] _dialog_file_list;
    
    /*
     *
     * Function:   FileListDialog9
     * Parameters: parent - 親Context
     * Returns:    なし
     * Description:コンストラクタ
     *
     */
    public FileListDialog9(Context parent) {
    	_parent = parent;
    }
    
    /*
     *
     * Function:   setDirectorySelect
     * Parameters: is - フォルダ選択モード
     * Returns:    なし
     * Description:フォルダ選択モードの設定
     *
     */
    public void setDirectorySelect(boolean is) {
    	_is_directory_select = is;
    }
    
    /*
     *
     * Function:   isDirectorySelect
     * Parameters: なし
     * Returns:    フォルダ選択モード
     * Description:フォルダ選択モードの状態確認
     *
     */
    public boolean isDirectorySelect() {
    	return _is_directory_select;
    }
    
    /*
     *
     * Function:   getSelectedFileName
     * Parameters: なし
     * Returns:    選択ファイル名
     * Description:選択ファイル名の取得
     *
     */
    public String getSelectedFileName() {
    	String ret = "";
    	// _select_count starts at -1 and becomes the tapped index, so this returns an empty string
    	// until the first tap, and '..' after a tap on the first entry.
    	if(_select_count >= 0){
    		ret = _select_name;
    	}
    	return ret;
    }
    
    @Override
	public void onClick(View v) {
    }
    
    @Override
	public void onClick(DialogInterface dialog, int which) {
    	_select_count = which;
    	_select_name = mlist.get(which).get("Name");
    	if (mlist.size() != 0){
	        if (_listener != null) {
	            // Index 0 is always '..'; other directories are opened unless directory-select
	            // mode is on, and everything else (a file, or a directory in that mode) is
	            // reported by its absolute path.
	            if(_select_count == 0){
	            	// '..' climbs to the parent of the shown directory, e.g. from /sdcard to /; at
	            	// / there is no parent, so the listener gets an empty string instead.
	            	if (mlist.get(0).get("Path").equals("/")) {
	            		_listener.onClickFileList("");
	            	} else {
	            		File file = new File(mlist.get(0).get("Path"));
	            		show(file.getParent(),file.getParent());
	            	}
	            } else if(mlist.get(_select_count).get("Type").equals("D") && !isDirectorySelect()) {
	                 // ディレクトリ選択
	            	show(mlist.get(_select_count).get("Path"),mlist.get(_select_count).get("Path"));
	            } else {
	                 // ファイル選択
	                 // 選択されたファイル名を取得
	                _listener.onClickFileList(mlist.get(_select_count).get("Path"));
	            }
	        }
    	}
    }
    
    /*
     *
     * Function:   show(String path, String title)
     * Parameters: path - ディレクトリパス
     * Returns:    なし
     * Description:ダイアログ表示
     *
     */
    public void show(String path, String title) {
     	
    	mlist.clear();
    	mlist_d.clear();
    	mlist_f.clear();
        try {
            // ディレクトリに含まれるファイル一覧を取得
            _dialog_file_list = new File(path).listFiles();
            // listFiles gives null when the path is not a directory or cannot be read; the dialog
            // then shows only '..'.
            if(_dialog_file_list != null){
                // 名前順に整列
                FileWrapper[] fileWrappers = new FileWrapper[_dialog_file_list.length];
                for (int i = 0; i < _dialog_file_list.length; i++) {
                    fileWrappers[i] = new FileWrapper(_dialog_file_list[i]);
                }
                // Sorting the wrappers and copying them back leaves _dialog_file_list in name
                // order, which each group below keeps.
                Arrays.sort(fileWrappers);
                for (int i = 0; i < _dialog_file_list.length; i++) {
                    _dialog_file_list[i] = fileWrappers[i].getFile();
                }
                
                for (File file: _dialog_file_list) {
                	if (file.isDirectory()) {
	                	Map<String, String> map = new HashMap<String, String>();
	                	map.put("Path", file.getAbsolutePath());
	                	map.put("Name", file.getName());
	                	map.put("Type", "D");
                		mlist_d.add(map);
                	} else {
	                	// Only files ending in .zip or starting with angel_backup_ are listed; all
	                	// other files are left out.
	                	if (file.getName().endsWith(".zip") || file.getName().startsWith("angel_backup_")) {
	                    	Map<String, String> map = new HashMap<String, String>();
		                	map.put("Path", file.getAbsolutePath());
		                	map.put("Name", file.getName());
		                	map.put("Type", "F");
	                		mlist_f.add(map);
	                    }
                	}
                }
            }
            
            // '..' carries the shown path itself; onClick works out the parent from it when
            // tapped.
            Map<String, String> map = new HashMap<String, String>();
        	map.put("Path", path);
        	map.put("Name", "..");
        	map.put("Type", "D");
    		mlist.add(map);
            
        	for (int i = 0; i < mlist_d.size(); i++) {
        		mlist.add(mlist_d.get(i));
        	}
        	for (int j = 0; j < mlist_f.size(); j++) {
        		mlist.add(mlist_f.get(j));
        	}
            
			String[] list = new String[mlist.size()];
			for (int k = 0; k < mlist.size(); k++) {
				Map<String, String> map3 = mlist.get(k);
				// Directories get a trailing slash so they stand apart from files.
				if (map3.get("Type").equals("D")) {
					list[k] = map3.get("Name") + "/";
				} else {
					list[k] = map3.get("Name");
				}
            }
		            
		    // The dialog has no buttons; cancelling it with back calls no listener.
		    new AlertDialog.Builder(_parent)
		            .setTitle(title)
		            .setItems(list, this).show();
		            
        } catch(SecurityException e) {
        } catch(Exception e) {
        }
    }
    
    /*
     *
     * Function:   setOnFileListDialogListener
     * Parameters: listener - イベント通知リスナー
     * Returns:    なし
     * Description:イベント通知リスナーの設定
     *
     */
    public void setOnFileListDialogListener(onFileListDialogListener listener) {
        _listener = listener;
    }
    
    /*
     *
     * Class:       FileWrapper
     *
     * Description: ファイル表示ソート用Wrapper
     *
     */
    class FileWrapper implements Comparable {
        private File file;
        
        public FileWrapper(File file) {
            this.file = file;
        }
        
        @Override
        public int compareTo(Object object) {
            assert(object instanceof FileWrapper);
            FileWrapper other = (FileWrapper) object;
            // Orders by String.compareTo on the bare name, which is case-sensitive: 'Music' sorts
            // before 'download' because upper-case letters come first. The result is folded to -1,
            // 0 or 1.
            return (this.file.getName().compareTo(other.getFile().getName()) > 0) ? 1 :
                   (this.file.getName().compareTo(other.getFile().getName()) < 0) ? -1 : 0;
        }
        
        public File getFile() {
            return file;
        }
    }
    
    /*
     *
     * Class:       onFileListDialogListener
     *
     * Description: イベント通知インターフェース
     *
     */
    public interface onFileListDialogListener {
        /* ClickListener */
        public void onClickFileList(String str);
    }
    
}
