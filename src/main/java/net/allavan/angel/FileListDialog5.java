package net.allavan.angel;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileListDialog5 implements View.OnClickListener, DialogInterface.OnClickListener {

	private List<Map<String, String>> mlist = new ArrayList<Map<String, String>>();
	private onFileListDialogListener _listener = null;
	private Context _context = null;
	private String  _title  = "";
	/**
	 * Together with _position, selects which folders show() lists; both change as the user moves
	 * up or down.
	 */
	private int _parent = 0;
	private int _position = 0;
	private OrochiDb odb;

	public FileListDialog5(Context context , String title , int parent , int position)
	{
		super();
		_context = context;
		_title = title;
		_parent = parent;
		_position = position;
		odb = new OrochiDb(_context);
	}

	public void new_f()
	{
		AlertDialog.Builder se = new AlertDialog.Builder(_context);
		se.setIcon(R.drawable.label1);
		se.setTitle( _context.getResources().getText( R.string.bmn_msg_f2 ) );

		LayoutInflater inflater2 = LayoutInflater.from(_context);
		final View bookEditView = inflater2.inflate(R.layout.bookedit3, null);
		final EditText eText = (EditText) bookEditView.findViewById(R.id.title_edit);
		eText.setText("");

		se.setView(bookEditView);
		se.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String tmp2_title = eText.getText().toString();

				boolean ck_f_1 = false;
				// Checked against the titles now listed, ".." included, so a name already in this
				// folder, or "..", is refused; the same name under another folder is allowed.
				for(int f=0;f<mlist.size();f++) {
					if( tmp2_title.equals(mlist.get(f).get("TITLE")) ) {
						ck_f_1 = true;
						odb.close();
						break;
					}
				}
				if( ck_f_1 == true ) {
					// After the toast the listing reopens with nothing inserted.
					Toast.makeText(_context,_context.getResources().getText(R.string.bmn_msg_f1), Toast.LENGTH_SHORT).show();
					show();
				}else {
					Date date = new Date();
					// This format sorts in time order as plain text, which show() relies on for
					// newest-first order.
					SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					SQLiteDatabase db = odb.getWritableDatabase();
					ContentValues cve = new ContentValues();

					// The new folder sits at the current parent and depth with st_no 0 and an
					// empty url, so the following show() lists it.
					cve.put("istype", "F");
					cve.put("parent", _parent);
					cve.put("position", _position);
					cve.put("url", "");
					cve.put("title", tmp2_title);
					cve.put("last_time",df.format(date));
					cve.put("st_no",0);
					try {
						db.insert("bookmarks2", null, cve);
					}catch (SQLException e) {
					}
					dialog.dismiss();
					show();
				}
			}
		});
		// Both cancel and back return to the listing.
		se.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener( ){
            public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				show();
            }
		});
		se.setOnCancelListener( new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				show();
			}
		} );
		se.show();
	}

	public void onClick(View v) {
	}

	public void onClick(DialogInterface dialog, int which) {
		// Row 0 is "..".
		if( which == 0 ) {
			if( _position == 0 ) {
				odb.close();
				// At depth 0 there is no level above, so the listener gets the default bookmarks
				// title, parent 0 and position 0 with flag 1.
				_listener.onClickFileList(_context.getResources().getString(R.string.bookmarks_title),0,0,1);
			}else {
				// Going up: the depth drops by one and the new parent is read from the current
				// folder's own row.
				_position--;
				SQLiteDatabase db = odb.getReadableDatabase();
				String sql2 = "select parent from bookmarks2 where _id="+_parent;
				Cursor d = db.rawQuery(sql2, null);
				if( d.moveToFirst() ){do{
					_parent = d.getInt(0);
				}while(d.moveToNext());}
				d.close();

				// Parent 0 is the top level, which has no row of its own, so its title comes from
				// resources.
				if( _parent == 0 ) {
					_title = _context.getResources().getString(R.string.bookmarks_title);
				}else {
					String sql3 = "select title from bookmarks2 where _id="+_parent;
					Cursor e = db.rawQuery(sql3, null);
					if( e.moveToFirst() ){do{
						_title = e.getString(0);
					}while(e.moveToNext());}
					e.close();
				}
				show();
			}
		}else {
			// Going down: after clicking folder _id 12 at depth 0, show() lists rows with parent
			// 12 and position 1.
			_position++;

			try {
				// A non-numeric ID falls back to the top-level parent 0.
				_parent = Integer.valueOf(mlist.get(which).get("ID"));
			}catch (NumberFormatException e) {
				_parent = 0;
			}

			_title = mlist.get(which).get("TITLE");
			show();
		}
	}



	public void show()
	{
		try {
			mlist.clear();
			Map<String,String> mapr = new HashMap<String,String>();
			// The ".." row's ID is never read, since onClick handles index 0 separately.
			mapr.put("ID", "0");
			mapr.put("TITLE", "..");
			mlist.add(mapr);
			SQLiteDatabase db = odb.getReadableDatabase();
			String sql = "select _id, title from bookmarks2 where istype='F' and parent="+_parent+" and position="+_position;
			// Folders come by st_no ascending, then newest last_time, then highest _id.
			sql += " order by st_no, last_time desc, _id desc";
			Cursor d = db.rawQuery(sql, null);

			if( d.moveToFirst() ){do{
				Map<String,String> map = new HashMap<String,String>();
				map.put("ID", ""+d.getInt(0) );
				map.put("TITLE", d.getString(1) );
				mlist.add(map);
			}while(d.moveToNext());}

			d.close();

			String[] array = new String[mlist.size()];
			for(int k=0;k<mlist.size();k++){
				array[k] = mlist.get(k).get("TITLE");
			}

			new AlertDialog.Builder(_context)
			.setTitle(_title)
			.setItems(array, this)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener( ){
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	odb.close();
	            	// Flag 1 means the folder on screen was chosen.
	            	_listener.onClickFileList(_title,_parent,_position,1);
	            }
			})

			.setNegativeButton(R.string.bmn_msg_f2, new DialogInterface.OnClickListener( ){
	            public void onClick(DialogInterface dialog, int whichButton) {
					// Opens the new-folder prompt; new_f reopens this listing when it ends.
					new_f();
	            }
			})

			.setOnCancelListener( new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					odb.close();
					// Back reports the level the user stopped at, with flag 0.
					_listener.onClickFileList(_title,_parent,_position,0);
				}
			} )
			.show();
		} catch (SecurityException e) {	
		}catch (Exception e) {
		}
	}

	public interface onFileListDialogListener {
	    /**
	     * flg is 1 for a choice (OK, or ".." at the top) and 0 for back.
	     */
	    public void onClickFileList(String title , int parent , int position, int flg );
	}

	public void setOnFileListDialogListener(onFileListDialogListener l)
	{
		_listener = l;
	}

}
