/*
 * Shows the bookmark tree in the bookmarks2 table as a chain of list dialogs, one level at a time,
 * and reports the chosen bookmark to a listener. The level on screen is held in _parent (a folder
 * row id, 0 for the top) and _position (the depth, 0 for the top). show() lists that level, and
 * onClick enters a folder, climbs one level or ends the browse. Every exit (a bookmark picked,
 * '..' at the top, Cancel or back) closes odb and calls the listener once, so
 * setOnFileListDialogListener must be called before show().
 */
package net.allavan.angel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileListDialog7 implements
View.OnClickListener, DialogInterface.OnClickListener{
	
	/**
	 * Rows of the level on screen in dialog order, so the dialog's item index maps straight into
	 * this list; index 0 is always the '..' entry, which has no ISTYPE key.
	 */
	private List<Map<String, String>> mlist = new ArrayList<Map<String, String>>();
    
    /* イベント通知リスナー */
	private onFileListDialogListener _listener = null;
	
    /* 親View */
	private Context _context = null;
	private String _title = "";
	/* parent */
	private int _parent = 0;
	/**
	 * Depth of the level on screen: it rises by one per folder entered and falls by one per '..',
	 * and show() lists only rows whose position column equals it.
	 */
	private int _position = 0;
	
	/**
	 * Opened in the constructor and closed on each path that ends the browse.
	 */
	private OrochiDb odb;
	
    /*
     *
     * Function:   FileListDialog7
     * Parameters: context - 親Context
     * Returns:    なし
     * Description:コンストラクタ
     *
     */
    public FileListDialog7(Context context, String title, int parent, int position) {
    	_context = context;
    	_title = title;
    	_parent = parent;
    	_position = position;
    	odb = new OrochiDb(_context);
    }
	
    @Override
	public void onClick(View v) {
    }
    
    @Override
	public void onClick(DialogInterface dialog, int which) {
    	if (which == 0) {
    		// '..' at depth 0 has no level above it, so it ends the browse the same way as Cancel,
    		// with empty strings and flag 0.
    		if (_position == 0) {
    			odb.close();
    			_listener.onClickFileList("", "", 0);
    		} else {
    			_position--;
    			SQLiteDatabase db = odb.getReadableDatabase();
    			// Climbing: the parent column of the folder being left names the folder one level
    			// up; if several rows match the last one read wins, and if none match _parent
    			// keeps its old value.
    			String sql2 = "select parent from bookmarks2 where _id=" + _parent;
    			Cursor d = db.rawQuery(sql2, null);
    			if(d.moveToFirst()) {
    				do {
    					_parent = d.getInt(0);
    				} while(d.moveToNext());
    			}
    	        d.close();
    	        // Parent 0 is the top level, whose title comes from a string resource instead of a
    	        // row.
    	        if (_parent == 0) {
    	        	_title = _context.getResources().getString(R.string.bookmarks_title);
    	        } else {
    	        	String sql3 = "select title from bookmarks2 where _id=" + _parent;
    				Cursor e = db.rawQuery(sql3, null);
    				if(e.moveToFirst()) {
    					do {
    						_title = e.getString(0);
    					} while(e.moveToNext());
    				}
    		        e.close();
    	        }
    			show();
    		}
    	} else {
    		if (mlist.get(which).get("ISTYPE").equals("F")) {
    			_position++;
    			try {
    				// Entering a folder: its row id becomes the new parent, e.g. picking folder 12
    				// at depth 0 makes the next query parent=12 and position=1; an ID that is not
    				// a number falls back to parent 0.
    				_parent = Integer.valueOf(mlist.get(which).get("ID"));
    		    } catch (NumberFormatException e) {
    		    	_parent = 0;
    		    }
    			_title = mlist.get(which).get("TITLE");
    			show();
    		} else {
    			// Any row not marked F counts as a bookmark and ends the browse with its title,
    			// URL and flag 1.
    			odb.close();
    			_listener.onClickFileList(mlist.get(which).get("TITLE"), mlist.get(which).get("URL"), 1);
    		}
    	}
    }
    
    /*
     *
     * Function:   show()
     * Parameters: なし
     * Returns:    なし
     * Description:ダイアログ表示
     *
     */
    public void show() {
        try {
        	mlist.clear();
        	
        	Map<String, String> mapr = new HashMap<String, String>();
    		mapr.put("ID", "0");
    		mapr.put("TITLE", "..");
    		mlist.add(mapr);
        	
        	SQLiteDatabase db = odb.getReadableDatabase();
        	// Lists only the children of _parent at depth _position, ordered by st_no, then newest
        	// last_time, then highest _id.
        	String sql2 = "select _id, title, url, istype from bookmarks2 where parent=" + _parent + " and position=" + _position;
        	sql2 = sql2 + " order by st_no, last_time desc, _id desc";
        	Cursor d = db.rawQuery(sql2, null);
        	if(d.moveToFirst()) {
        		do {
                    Map<String, String> map2 = new HashMap<String, String>();
            		map2.put("ID", "" + d.getInt(0));
            		map2.put("TITLE", d.getString(1));
            		map2.put("URL", d.getString(2));
            		map2.put("ISTYPE", d.getString(3));
            		mlist.add(map2);
                } while(d.moveToNext());
        	}
            d.close();
        	
            String[] list = new String[mlist.size()];
            list[0] = "..";
            for (int k = 1; k < mlist.size(); k++) {
            	// Folders show their title alone; bookmarks show the title, a space, then the URL.
            	if (mlist.get(k).get("ISTYPE").equals("F")) {
            		list[k] = mlist.get(k).get("TITLE");
            	} else {
            		list[k] = mlist.get(k).get("TITLE")+ " " + mlist.get(k).get("URL");
            	}
            }
            
            AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		    builder.setTitle(_title)
		           .setItems(list, this)
		           .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						
						// Cancel and back both end the browse the same way as '..' at the top
						// level.
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							odb.close();
							_listener.onClickFileList("", "", 0);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							odb.close();
							_listener.onClickFileList("", "", 0);
						}
					})
		           .show();
		            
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
     * Class:       onFileListDialogListener
     *
     * Description: イベント通知インターフェース
     *
     */
    public interface onFileListDialogListener {
        /* ClickListener */
        public void onClickFileList(String str, String url, int flg);
    }
    
}
