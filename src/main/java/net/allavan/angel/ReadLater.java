/*
 * Shows the saved pages stored in the "readlater" table in two tabs: rows whose arg column is 0 go
 * in the first tab and rows whose arg is 1 go in the second. view_refresh loads both sets into
 * alist1 and alist2, which back list1 and list2 through HatebuAdapter, so list positions index
 * straight into those lists. Long-press menus move, mail, open, retitle or delete one entry. A tap
 * opens LaterDetail for a result that either reloads the lists or hands a URL back to this
 * activity's caller. The options menu toggles the sort order saved in preferences and starts bulk
 * deletes: run() does the file and row removal on a worker thread, picking its subset from
 * gl_delflg, and then the handler reloads the lists on the UI thread.
 */
package net.allavan.angel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Implements Runnable so the bulk delete can start a plain Thread on this instance. The subset to
 * delete is passed only through the gl_delflg field.
 */
public class ReadLater extends Activity implements AdapterView.OnItemClickListener, Runnable {
	private ListView list1, list2;
	/**
	 * Rows with arg "0", in the current sort order. Index i is always the entry shown at position
	 * i of list1, so menu and result positions are resolved through this list.
	 */
	private ArrayList<HatebuStatus> alist1 = null;
	private HatebuAdapter adapter1 = null;
	/**
	 * Rows with arg "1", kept aligned with list2 positions the same way alist1 is kept with list1.
	 */
	private ArrayList<HatebuStatus> alist2 = null;
	private HatebuAdapter adapter2 = null;
	private OrochiDb odb;
	private TabHost tabs;
	private ProgressDialog progressDialog;
	/**
	 * 0 sorts by _id descending and 1 sorts ascending. Read from and saved under the RL_SORT
	 * preference, and forwarded to LaterDetail as RL3.
	 */
	private int sort_int;
	/**
	 * Written on the UI thread just before the worker thread starts. run() reads it: 0 deletes arg
	 * 0 rows, 1 deletes arg 1 rows, and 2 deletes every row.
	 */
	private int gl_delflg = 0;
	
	/**
	 * On a back key press-down, the activity reports RESULT_CANCELED and finishes, consuming the
	 * event so the caller never gets a stale result. Every other key and action goes to the
	 * default dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				setResult(RESULT_CANCELED);
				finish();
				return true;
			}
			break;
		}
		return super.dispatchKeyEvent(event);
	}
	
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the framework throws.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.readlater);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The sort order has to be known before view_refresh runs further down.
		sort_int = prefs.getInt("RL_SORT", 0);
		
		//DB
		odb = new OrochiDb(this);
		//HatebuList
		alist1 = new ArrayList<HatebuStatus>();
		alist2 = new ArrayList<HatebuStatus>();
		list1 = (ListView) findViewById(R.id.list1);
		list2 = (ListView) findViewById(R.id.list2);
		list1.setOnItemClickListener(this);
		list2.setOnItemClickListener(this);
		// The activity is the context-menu listener, so a long press on either list reaches
		// onCreateContextMenu with an AdapterContextMenuInfo carrying the row position.
		list1.setOnCreateContextMenuListener(this);
		list2.setOnCreateContextMenuListener(this);
		
		//EmptyView
		LayoutInflater factory = LayoutInflater.from(this);
		// setEmptyView only toggles visibility, so each empty view is first added to its tab's
		// content layout to be part of the hierarchy.
		View v1 = factory.inflate(R.layout.empty_rl , null);
		LinearLayout ll_tmp1 = (LinearLayout) findViewById(R.id.content1);
		ll_tmp1.addView(v1,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
		        					ViewGroup.LayoutParams.FILL_PARENT));
		list1.setEmptyView(v1);
		View v2 = factory.inflate(R.layout.empty_arg , null);
		LinearLayout ll_tmp2 = (LinearLayout) findViewById(R.id.content2);
		ll_tmp2.addView(v2,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
		        					ViewGroup.LayoutParams.FILL_PARENT));
		list2.setEmptyView(v2);
		
		//tabhost
		tabs = (TabHost)findViewById(R.id.tabhost);
		// setup() must run before addTab when the TabHost is found by id rather than supplied by a
		// TabActivity.
		tabs.setup();
		
		View childview1 = new CustomTabContentView(this,getResources().getString(R.string.gmenu10),R.drawable.rl_tab);
		TabHost.TabSpec tab1 = tabs.newTabSpec("tab1");
		tab1.setIndicator(childview1);
		tab1.setContent(R.id.content1);
		tabs.addTab(tab1);
		
		View childview2 = new CustomTabContentView(this,getResources().getString(R.string.app_l6),R.drawable.arg);
		TabHost.TabSpec tab2 = tabs.newTabSpec("tab2");
		tab2.setIndicator(childview2);
		tab2.setContent(R.id.content2);
		tabs.addTab(tab2);
		
		// Fills both lists once. Later reloads must clear alist1 and alist2 first, because
		// view_refresh only appends.
		view_refresh();
		
		// Restores the last tab. The change listener is attached only after this call, so the
		// restore does not write the preference again, and the title for tab 1 has to be set here
		// by hand.
		int rltab_current = prefs.getInt("rltab-current",0);
		tabs.setCurrentTab(rltab_current);
		if(rltab_current==1){
			this.setTitle(getResources().getString(R.string.app_l6));
		}
		
		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
            	SharedPreferences rprefs = PreferenceManager.getDefaultSharedPreferences(ReadLater.this);
				SharedPreferences.Editor reditor = rprefs.edit();
				reditor.putInt("rltab-current", tabs.getCurrentTab());
				reditor.commit();
				if(tabs.getCurrentTab()==0){
					ReadLater.this.setTitle(getResources().getString(R.string.gmenu10));
				}
				else{
					ReadLater.this.setTitle(getResources().getString(R.string.app_l6));
				}
            }
		});
		
		//ProgressDialog
		progressDialog = new ProgressDialog(ReadLater.this);
		progressDialog.setMessage(getResources().getString(R.string.bmn_al8));
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
    }
    
    /**
     * Runs two queries on the readlater table, arg "0" and then arg "1", and turns each row into a
     * HatebuStatus whose name is a date label built from last_time. Rows are appended to the
     * existing lists, and new adapters are bound over those same list objects.
     */
    public void view_refresh() {
		//表示カラムを設定
		SQLiteDatabase db = odb.getReadableDatabase();
		// The newest _id comes first unless sort_int is 1.
		String order_by = "_id desc";
		if(sort_int==1){
			order_by = "_id";
		}
		String[] from = 
		{"_id","title","url","midoku","last_time"};
		String where = "arg = ?";
		String[] where_args1 = {"0"};
		String[] where_args2 = {"1"};
	    // The current time, used both for the same-year test and as the fallback date.
	    Date date1 = new Date();
	    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy");//日付変換用
	    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd");//日付変換用
	    Date date2;
	    
		// Cursor
		Cursor c = db.query("readlater" , from ,
				where , where_args1 , null , null , order_by);
		
		if (c != null && c.moveToFirst()) {
			do {
				HatebuStatus item1 = new HatebuStatus();
				// last_time is expected as "yyyy/MM/dd HH:mm:ss". A value that does not parse
				// falls back to now, so that entry shows today's label.
				SimpleDateFormat df7 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");//変換フォーマット
		    	
		    	try{
		    		date2 = df7.parse(c.getString(4));
		    	}
		    	catch(ParseException e){
		    		date2 = date1;
		    	}
		    	// Dates in the current year drop the year: "MM/dd" when app_lng is "JA", otherwise
		    	// "MMM d" in the default locale. Other years keep it as "yyyy/MM/dd" or
		    	// "MM/dd/yyyy". sdf2 is reused, so its pattern is reapplied for every row.
		    	if(sdf1.format(date1).equals(sdf1.format(date2))){
		    		if(getResources().getString(R.string.app_lng).equals("JA")){
		    			sdf2.applyPattern("MM/dd");
		    		}
		    		else{
		    			sdf2.applyPattern("MMM d");
		    		}
		    		item1.setName(sdf2.format(date2));
		    	}
		    	else{
		    		if(getResources().getString(R.string.app_lng).equals("JA")){
		    			sdf2.applyPattern("yyyy/MM/dd");
		    		}
		    		else{
		    			sdf2.applyPattern("MM/dd/yyyy");
		    		}
		    		item1.setName(sdf2.format(date2));
		    	}
				// HatebuStatus fields are reused here: name holds the date label, tag holds the
				// URL, com holds the title and id holds _id. The menus and dialogs read the URL
				// through getTag and the title through getCom.
				item1.setMidoku(c.getString(3));
				item1.setTag(c.getString(2));
				item1.setCom(c.getString(1));
				item1.setId(c.getInt(0));
				alist1.add(item1);
			}
			while (c.moveToNext());
		}
		// Each cursor is closed before the next query opens.
		c.close();
		// Cursor
		Cursor d = db.query("readlater" , from ,
				where , where_args2 , null , null , order_by);
		
		// The same conversion as above, for rows in the second tab.
		if (d != null && d.moveToFirst()) {
			do {
				HatebuStatus item2 = new HatebuStatus();
				SimpleDateFormat df7 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");//変換フォーマット
				try{
		    		date2 = df7.parse(d.getString(4));
		    	}
		    	catch(ParseException e){
		    		date2 = date1;
		    	}
		    	if(sdf1.format(date1).equals(sdf1.format(date2))){
		    		if(getResources().getString(R.string.app_lng).equals("JA")){
		    			sdf2.applyPattern("MM/dd");
		    		}
		    		else{
		    			sdf2.applyPattern("MMM d");
		    		}
		    		item2.setName(sdf2.format(date2));
		    	}
		    	else{
		    		if(getResources().getString(R.string.app_lng).equals("JA")){
		    			sdf2.applyPattern("yyyy/MM/dd");
		    		}
		    		else{
		    			sdf2.applyPattern("MM/dd/yyyy");
		    		}
		    		item2.setName(sdf2.format(date2));
		    	}
				item2.setMidoku(d.getString(3));
				item2.setTag(d.getString(2));
				item2.setCom(d.getString(1));
				item2.setId(d.getInt(0));
				alist2.add(item2);
			}
			while (d.moveToNext());
		}
		d.close();
		
		// The adapters are replaced on each reload. The edit and delete paths call
		// notifyDataSetChanged on whichever adapter is current.
		adapter1 = new HatebuAdapter(this, R.layout.readlater_row, alist1);
		list1.setAdapter(adapter1);
			
		adapter2 = new HatebuAdapter(this, R.layout.readlater_row, alist2);
		list2.setAdapter(adapter2);
			
	}
    
    /**
     * Finds the row's filename and sd flag and offers the saved file to a share chooser titled
     * with the filename. sd "0" means the file is in app-private storage and is shared through
     * this app's content URI. Any other value means it is under angel/readlater on external
     * storage, and it is shared as a file URI only if the file exists. A mounted external storage
     * is required on both paths; otherwise a toast is shown.
     */
    private void mail_add(int id){
		SQLiteDatabase dbm;
		Cursor cm;
		String filename03="";
		String filePath03;
		// Defaults to "0", so an id with no row takes the private-storage path with an empty
		// filename.
		String r_sd = "0";
		Intent mailIntent1;
		Uri attachments1;
		Intent mailIntent0;
		Uri attachments0;
		
		String status = Environment.getExternalStorageState();
		if(status.equals(Environment.MEDIA_MOUNTED)) {
			dbm = odb.getReadableDatabase();
			cm = dbm.query("readlater",new String[] { "filename","sd" }, "_id = ?", new String[] { String.valueOf(id) }, null, null, null);
			// The lookup is by _id, so the loop sees at most one row.
			if (cm != null && cm.moveToFirst()) {
				do{
					filename03 = cm.getString(0);
					r_sd = cm.getString(1);
				}
				while(cm.moveToNext());
			}
			cm.close();
			if(r_sd.equals("0")){
				mailIntent0 = new Intent(Intent.ACTION_SEND);
				mailIntent0.setType("text/html");
				attachments0 = Uri.parse("content://net.allavan.angel/" + filename03);
				mailIntent0.putExtra(Intent.EXTRA_STREAM, attachments0);
				try {
					// If no app can take the send, the exception is swallowed and nothing is
					// shown.
					startActivity(Intent.createChooser(mailIntent0, filename03));
				}
				catch (ActivityNotFoundException e) {
				}
			}
			else{
				filePath03 = Environment.getExternalStorageDirectory().getPath() + "/angel/readlater/"+filename03;
				File file03 = new File(filePath03);
				if(file03.exists()){
					mailIntent1 = new Intent(Intent.ACTION_SEND);
					mailIntent1.setType("text/html");
					attachments1 = Uri.parse("file://" + filePath03);
					mailIntent1.putExtra(Intent.EXTRA_STREAM, attachments1);
					try {
						startActivity(Intent.createChooser(mailIntent1, filename03));
					}
					catch (ActivityNotFoundException e) {
					}
				}
			}
		}
		else{
			Toast.makeText(ReadLater.this, getResources().getText(R.string.set_sd_txt2), Toast.LENGTH_LONG).show();
		}
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the database helper that every query and delete in this activity goes through.
		odb.close();
	}
    
	
	/**
	 * The header shows the entry's title. Item ids 10–13 and 18 belong only to list1 and ids 14–17
	 * and 19 only to list2, which is how onContextItemSelected knows which list info.position
	 * indexes.
	 */
	final public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		HatebuStatus item1;
		HatebuStatus item2;
		if((ListView) v==list1){
			item1 = alist1.get(info.position);
			menu.setHeaderTitle(item1.getCom());
			menu.add(0,10, 0,R.string.app_20);
			menu.add(0,18, 0,R.string.app_30);
			menu.add(0,11, 0,R.string.app_22);
			menu.add(0,12, 0,R.string.app_23);
			menu.add(0,13, 0,R.string.app_24);
		}
		else{
			item2 = alist2.get(info.position);
			menu.setHeaderTitle(item2.getCom());
			menu.add(0,14, 0,R.string.app_21);
			menu.add(0,19, 0,R.string.app_30);
			menu.add(0,15, 0,R.string.app_22);
			menu.add(0,16, 0,R.string.app_23);
			menu.add(0,17, 0,R.string.app_24);
		}
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	/**
	 * Dispatches on the ids from onCreateContextMenu, using info.position as an index into alist1
	 * or alist2. Each first-tab case has a second-tab twin that differs only in the list and the
	 * arg value it writes.
	 */
	final public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		
		//DB
		SQLiteDatabase dbe10;
		SQLiteDatabase dbe14;
		SQLiteDatabase dbr13;	//Read
		SQLiteDatabase dbr17;
		SQLiteDatabase db13;	//DB Writable
		SQLiteDatabase db17;
		ContentValues cve10;	//CV
		ContentValues cve14;
		Cursor c13;
		Cursor c17;
		
		switch (item.getItemId()) {
		case 18:
			//Mail
			mail_add(alist1.get(info.position).getId());
			break;
		// Setting arg to "1" moves the row to the second tab. Both lists change, so both are
		// cleared and reloaded.
		case 10:
			dbe10 = odb.getWritableDatabase();
			cve10 = new ContentValues();
			cve10.put("arg", "1");
			try {
				dbe10.update("readlater", cve10, "_id = ?",
							new String[] { String.valueOf(alist1.get(info.position).getId())});
			} catch (SQLException e) {
			}
			alist1.clear();
			alist2.clear();
			view_refresh();
			break;
		case 19:
			//Mail
			mail_add(alist2.get(info.position).getId());
			break;
		// Hands the entry's URL back to the caller with RTF 0 and closes. RTF 1 is only sent when
		// LaterDetail asks for it through flag 5.
		case 11:
			Intent i11 = new Intent();
			i11.putExtra("URL", alist1.get(info.position).getTag());
			i11.putExtra("RTF", 0);
			ReadLater.this.setResult(
                    RESULT_OK, i11);
	        ReadLater.this.finish();
	        break;
		// The values are copied into finals because the dialog callback runs after this method
		// returns. On OK the row's title is updated, then the in-memory item is changed and
		// redrawn without a reload.
		case 12: //説明編集
			final EditText edtInput = new EditText(this);
			final String f_b_text = alist1.get(info.position).getCom();
			final String tmp_id = String.valueOf(alist1.get(info.position).getId());
			final int tmp_position = info.position;
			edtInput.setText(f_b_text);
			
			AlertDialog.Builder se = new AlertDialog.Builder(this);
			se.setTitle(getResources().getText(R.string.app_25));
			se.setView(edtInput);
			//OKボタン
			se.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					//OKボタンをクリックした時の処理
					SQLiteDatabase dbe12 = odb.getWritableDatabase();
					ContentValues cve12 = new ContentValues();
					cve12.put("title", edtInput.getText().toString());
					try {
						dbe12.update("readlater", cve12, "_id = ?",
									new String[] { tmp_id });
					} catch (SQLException e) {
					}
					alist1.get(tmp_position).setCom(edtInput.getText().toString());
					adapter1.notifyDataSetChanged();
					dialog.dismiss();
				}
			});
			//Cancelボタン
			se.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					//CANCELボタンをクリックした時の処理
					dialog.dismiss();
				}
			});
			se.show();
			break;
		// Removes the entry's stored files before its row. sd "0" files live in app-private
		// storage and go through deleteFile; other files are under angel/readlater on external
		// storage. When flg is "1", a companion file named with ".view" appended is removed too.
		case 13: //削除
			//DB
			dbr13 = odb.getReadableDatabase();
			String[] columns13 = {"filename","sd","flg"};
			String where13 = "_id = ?";
			String[] where_args13 = {String.valueOf(alist1.get(info.position).getId())};
			String tmp_filename13;
			String filePath13;
			File file13;
			c13 = dbr13.query("readlater" , columns13 ,
					where13 , where_args13 , null , null , null);
			if (c13 != null && c13.moveToFirst()) {
				do {
					tmp_filename13 = c13.getString(0);
					if(c13.getString(1).equals("0")){
						deleteFile(tmp_filename13);
						if(c13.getString(2).equals("1")){
							try{
								deleteFile(tmp_filename13+".view");
							}
							catch(Exception e){
							}
						}
					}
					else{
						filePath13 = Environment.getExternalStorageDirectory().getPath() + "/angel/readlater/"+tmp_filename13;
						file13 = new File(filePath13);
				        if(file13.exists()){
				        	file13.delete();
				        }
				        if(c13.getString(2).equals("1")){
							try{
								filePath13 = Environment.getExternalStorageDirectory().getPath() + "/angel/readlater/"+tmp_filename13+".view";
								file13 = new File(filePath13);
						        if(file13.exists()){
						        	file13.delete();
						        }
							}
							catch(Exception e){
							}
						}
					}
				}
				while(c13.moveToNext());
			}
			c13.close();
			// The row is deleted only after its files, while the filename is still known from the
			// query above.
			db13 = odb.getWritableDatabase();
			try {
				db13.delete("readlater", "_id = " + alist1.get(info.position).getId(),
						null);
			} catch (SQLException e) {
			}
			// The item is removed by position instead of reloading, which keeps the remaining
			// positions aligned with list1.
			alist1.remove(info.position);
			adapter1.notifyDataSetChanged();
			break;
		// Setting arg back to "0" moves the entry to the first tab, and both lists are reloaded.
		case 14:
			dbe14 = odb.getWritableDatabase();
			cve14 = new ContentValues();
			cve14.put("arg", "0");
			try {
				dbe14.update("readlater", cve14, "_id = ?",
							new String[] { String.valueOf(alist2.get(info.position).getId())});
			} catch (SQLException e) {
			}
			alist1.clear();
			alist2.clear();
			view_refresh();
			break;
		// Second-tab version of the URL hand-back, again with RTF 0.
		case 15:
			Intent i15 = new Intent();
			i15.putExtra("URL", alist2.get(info.position).getTag());
			i15.putExtra("RTF", 0);
			ReadLater.this.setResult(
                    RESULT_OK, i15);
	        ReadLater.this.finish();
			break;
		// Second-tab title edit; it works the same way as case 12.
		case 16: //説明編集
			final EditText edtInput2 = new EditText(this);
			final String f_b_text2 = alist2.get(info.position).getCom();
			final String tmp_id2 = String.valueOf(alist2.get(info.position).getId());
			final int tmp_position2 = info.position;
			edtInput2.setText(f_b_text2);
			
			AlertDialog.Builder se2 = new AlertDialog.Builder(this);
			se2.setTitle(getResources().getText(R.string.app_25));
			se2.setView(edtInput2);
			//OKボタン
			se2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					//OKボタンをクリックした時の処理
					SQLiteDatabase dbe16 = odb.getWritableDatabase();
					ContentValues cve16 = new ContentValues();
					cve16.put("title", edtInput2.getText().toString());
					try {
						dbe16.update("readlater", cve16, "_id = ?",
									new String[] { tmp_id2 });
					} catch (SQLException e) {
					}
					
					alist2.get(tmp_position2).setCom(edtInput2.getText().toString());
					adapter2.notifyDataSetChanged();
		            dialog.dismiss();
		            
				}
			});
			//Cancelボタン
			se2.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					//CANCELボタンをクリックした時の処理
					dialog.dismiss();
				}
			});
			
			se2.show();
			break;
		// Second-tab delete; file handling matches case 13.
		case 17: //削除
			//DB
			dbr17 = odb.getReadableDatabase();
			String[] columns17 = {"filename","sd","flg"};
			String where17 = "_id = ?";
			String[] where_args17 = {String.valueOf(alist2.get(info.position).getId())};
			String tmp_filename17;
			String filePath17;
			File file17;
			c17 = dbr17.query("readlater" , columns17 ,
					where17 , where_args17 , null , null , null);
			if (c17 != null && c17.moveToFirst()) {
				do {
					tmp_filename17 = c17.getString(0);
					if(c17.getString(1).equals("0")){
						deleteFile(tmp_filename17);
						if(c17.getString(2).equals("1")){
							try{
								deleteFile(tmp_filename17+".view");
							}
							catch(Exception e){
							}
						}
					}
					else{
						filePath17 = Environment.getExternalStorageDirectory().getPath() + "/angel/readlater/"+tmp_filename17;
						file17 = new File(filePath17);
				        if(file17.exists()){
				        	file17.delete();
				        }
				        if(c17.getString(2).equals("1")){
							try{
								String filePath14 = Environment.getExternalStorageDirectory().getPath() + "/angel/readlater/"+tmp_filename17+".view";
								File file14 = new File(filePath14);
								if(file14.exists()){
									file14.delete();
								}
							}
							catch(Exception e){
							}
						}
					}
				}
				while(c17.moveToNext());
			}
			c17.close();
			db17 = odb.getWritableDatabase();
			try {
				db17.delete("readlater", "_id = " + alist2.get(info.position).getId(),
						null);
			} catch (SQLException e) {
			}
			alist2.remove(info.position);
			adapter2.notifyDataSetChanged();
			break;
		}
		return true;
	}
	
	/**
	 * Opens LaterDetail with the tapped position (RL1), the tab's arg value (RL2) and the sort
	 * order (RL3). Request code 1 marks the first tab and 2 the second, so the result can
	 * reposition the right list.
	 */
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		if((ListView) adapter==list1){
			Intent rl_i = new Intent(this, LaterDetail.class);
			rl_i.putExtra("RL1", position);
			rl_i.putExtra("RL2", 0);
			rl_i.putExtra("RL3", sort_int);
			startActivityForResult(rl_i, 1);
		}
		if((ListView) adapter==list2){
			Intent rl_i = new Intent(this, LaterDetail.class);
			rl_i.putExtra("RL1", position);
			rl_i.putExtra("RL2", 1);
			rl_i.putExtra("RL3", sort_int);
			startActivityForResult(rl_i, 2);
		}
	}
	
	/**
	 * LD_FLG chooses the action and LD_POS the position to scroll back to. If data is null, both
	 * stay 0, so a RESULT_OK with no data still reloads. Any non-OK result and any flag outside 0
	 * and 2–6 leave the screen untouched.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		int tmp_flg=0;
		int tmp_pos=0;
		if(data!=null){
			tmp_flg = data.getExtras().getInt("LD_FLG");
			tmp_pos = data.getExtras().getInt("LD_POS");
		}
		
		if (requestCode == 1) 
		{
			if (resultCode == RESULT_OK) {
				switch(tmp_flg){
				case 0:
					alist1.clear();
					alist2.clear();
					view_refresh();
					// The list may have shrunk. For example, with LD_POS 4 and only 4 entries
					// left, the scroll is skipped instead of pointing past the end.
					if (tmp_pos < alist1.size()) {
						list1.setSelection(tmp_pos);
					}
					break;
				case 2:
					// Flags 2 and 3 reload like flag 0 but first show a toast.
					Toast.makeText(ReadLater.this, getResources().getText(R.string.set_sd_txt2), Toast.LENGTH_LONG).show();
					alist1.clear();
					alist2.clear();
					view_refresh();
					if (tmp_pos < alist1.size()) {
						list1.setSelection(tmp_pos);
					}
					break;
				case 3:
					Toast.makeText(ReadLater.this, getResources().getText(R.string.app_29), Toast.LENGTH_LONG).show();
					alist1.clear();
					alist2.clear();
					view_refresh();
					if (tmp_pos < alist1.size()) {
						list1.setSelection(tmp_pos);
					}
					break;
				case 4:
					alist1.clear();
					alist2.clear();
					view_refresh();
					if (tmp_pos < alist1.size()) {
						list1.setSelection(tmp_pos);
					}
					break;
				// Flags 5 and 6 pass LaterDetail's LD_URL on to this activity's caller, with RTF 1
				// or 0 respectively, and close this screen.
				case 5:
					String tmp_url5 = data.getExtras().getString("LD_URL");
					Intent i15 = new Intent();
					i15.putExtra("URL", tmp_url5);
					i15.putExtra("RTF", 1);
					ReadLater.this.setResult(
		                    RESULT_OK, i15);
			        ReadLater.this.finish();
					break;
				case 6:
					String tmp_url6 = data.getExtras().getString("LD_URL");
					Intent i16 = new Intent();
					i16.putExtra("URL", tmp_url6);
					i16.putExtra("RTF", 0);
					ReadLater.this.setResult(
		                    RESULT_OK, i16);
			        ReadLater.this.finish();
					break;
				}
			}
		}
		
		// Same handling as request code 1, but it repositions list2 and bounds the scroll by
		// alist2.
		if (requestCode == 2) 
		{
			if (resultCode == RESULT_OK) {
				switch(tmp_flg){
				case 0:
					alist1.clear();
					alist2.clear();
					view_refresh();
					if (tmp_pos < alist2.size()) {
						list2.setSelection(tmp_pos);
					}
					break;
				case 2:
					Toast.makeText(ReadLater.this, getResources().getText(R.string.set_sd_txt2), Toast.LENGTH_LONG).show();
					alist1.clear();
					alist2.clear();
					view_refresh();
					if (tmp_pos < alist2.size()) {
						list2.setSelection(tmp_pos);
					}
					break;
				case 3:
					Toast.makeText(ReadLater.this, getResources().getText(R.string.app_29), Toast.LENGTH_LONG).show();
					alist1.clear();
					alist2.clear();
					view_refresh();
					if (tmp_pos < alist2.size()) {
						list2.setSelection(tmp_pos);
					}
					break;
				case 4:
					alist1.clear();
					alist2.clear();
					view_refresh();
					if (tmp_pos < alist2.size()) {
						list2.setSelection(tmp_pos);
					}
					break;
				case 5:
					String tmp_url5 = data.getExtras().getString("LD_URL");
					Intent i15 = new Intent();
					i15.putExtra("URL", tmp_url5);
					i15.putExtra("RTF", 1);
					ReadLater.this.setResult(
		                    RESULT_OK, i15);
			        ReadLater.this.finish();
					break;
				case 6:
					String tmp_url6 = data.getExtras().getString("LD_URL");
					Intent i16 = new Intent();
					i16.putExtra("URL", tmp_url6);
					i16.putExtra("RTF", 0);
					ReadLater.this.setResult(
		                    RESULT_OK, i16);
			        ReadLater.this.finish();
					break;
				}
			}
		}
	}
	
	/**
	 * Item 0 toggles the sort order and item 1 opens the bulk delete choices. onPrepareOptionsMenu
	 * finds both by these ids.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		final boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, 0, 0, R.string.app_l7).setIcon(android.R.drawable.ic_menu_sort_by_size);
		menu.add(0, 1, 0, R.string.app_l9).setIcon(android.R.drawable.ic_menu_delete);
		
		return result;
	}
	
	/**
	 * Runs before each menu display, so the sort item's title follows sort_int and both items are
	 * disabled while both tabs are empty.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(sort_int==0){
			menu.findItem(0).setTitle(R.string.app_l7);
		}
		else{
			menu.findItem(0).setTitle(R.string.app_l8);
		}
		if(alist1.size()==0&&alist2.size()==0){
			menu.findItem(0).setEnabled(false);
			menu.findItem(1).setEnabled(false);
		}
		else{
			menu.findItem(0).setEnabled(true);
			menu.findItem(1).setEnabled(true);
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		CharSequence[] str_items;
		
		switch (item.getItemId()) {
		case 0:
			// Flips between 0 and 1, saves the value so the next onCreate restores it, and reloads
			// both lists in the new order.
			if(sort_int==0){
				sort_int=1;
			}
			else{
				sort_int=0;
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("RL_SORT", sort_int);
			editor.commit();
			alist1.clear();
			alist2.clear();
			view_refresh();
			
			break;
		case 1: //全削除
			// The three choices map by index to gl_delflg 0, 1 and 2. The flag is set before the
			// thread starts so run() reads the chosen value.
			str_items = new CharSequence[]{getResources().getString(R.string.app_26),getResources().getString(R.string.app_27),getResources().getString(R.string.app_28)};
			new AlertDialog.Builder(this)
		    .setItems(str_items, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            switch(which){
		            case 0:
		            	gl_delflg = 0;
			            progressDialog.show();
			            Thread thread0 = new Thread(ReadLater.this);
			            thread0.start();
		            	break;
		            case 1:
		            	gl_delflg = 1;
			            progressDialog.show();
			            Thread thread1 = new Thread(ReadLater.this);
			            thread1.start();
		            	break;
		            case 2:
		            	gl_delflg = 2;
			            progressDialog.show();
			            Thread thread2 = new Thread(ReadLater.this);
			            thread2.start();
		            	break;
		            }
		        }
		    })
		    .show();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	/**
	 * Created with the activity on the main thread, so handleMessage runs on the UI thread. The
	 * worker thread cannot touch the views, so it reloads the lists and dismisses the spinner
	 * through this handler.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg){
			alist1.clear();
			alist2.clear();
			view_refresh();
			progressDialog.dismiss();
		}
	};

	/**
	 * Runs on the worker thread started from the delete dialog. For each row in the subset named
	 * by gl_delflg, it removes the stored files the same way the single delete does, then deletes
	 * the matching rows in one statement.
	 */
	public void run() {
		String filePath01;
		File file01;
		
		switch(gl_delflg){
		case 0://read
			//DB
			SQLiteDatabase dbr01 = odb.getReadableDatabase();
			String[] columns01 = {"filename","sd","flg"};
			String tmp_filename01;
			Cursor c01 = dbr01.query("readlater" , columns01 ,
					"arg = 0" , null , null , null , null);
			if (c01 != null && c01.moveToFirst()) {
				do {
					tmp_filename01 = c01.getString(0);
					if(c01.getString(1).equals("0")){
						deleteFile(tmp_filename01);
						if(c01.getString(2).equals("1")){
							try{
								deleteFile(tmp_filename01+".view");
							}
							catch(Exception e){
							}
						}
					}
					else{
						filePath01 = Environment.getExternalStorageDirectory().getPath() + "/angel/readlater/"+tmp_filename01;
				        file01 = new File(filePath01);
				        if(file01.exists()){
				        	file01.delete();
				        }
				        if(c01.getString(2).equals("1")){
							try{
								String filePath14 = Environment.getExternalStorageDirectory().getPath() + "/angel/readlater/"+tmp_filename01+".view";
								File file14 = new File(filePath14);
								if(file14.exists()){
									file14.delete();
								}
							}
							catch(Exception e){
							}
						}
					}
				}
				while(c01.moveToNext());
			}
			c01.close();
			SQLiteDatabase db01 = odb.getWritableDatabase();
			try {
				db01.delete("readlater", "arg = 0", null);
			} catch (SQLException e) {
			}
			break;
		// Same removal for the second-tab rows.
		case 1://arg
			//DB
			SQLiteDatabase dbr02 = odb.getReadableDatabase();
			String[] columns02 = {"filename","sd","flg"};
			String tmp_filename02;
			Cursor c02 = dbr02.query("readlater" , columns02 ,
					"arg = 1" , null , null , null , null);
			if (c02 != null && c02.moveToFirst()) {
				do {
					tmp_filename02 = c02.getString(0);
					if(c02.getString(1).equals("0")){
						deleteFile(tmp_filename02);
						if(c02.getString(2).equals("1")){
							try{
								deleteFile(tmp_filename02+".view");
							}
							catch(Exception e){
							}
						}
					}
					else{
						filePath01 = Environment.getExternalStorageDirectory().getPath() + "/angel/readlater/"+tmp_filename02;
				        file01 = new File(filePath01);
				        if(file01.exists()){
				        	file01.delete();
				        }
				        if(c02.getString(2).equals("1")){
							try{
								String filePath14 = Environment.getExternalStorageDirectory().getPath() + "/angel/readlater/"+tmp_filename02+".view";
								File file14 = new File(filePath14);
								if(file14.exists()){
									file14.delete();
								}
							}
							catch(Exception e){
							}
						}
					}
				}
				while(c02.moveToNext());
			}
			c02.close();
			SQLiteDatabase db02 = odb.getWritableDatabase();
			try {
				db02.delete("readlater", "arg = 1", null);
			} catch (SQLException e) {
			}
			break;
		// A null selection covers every row in the table, across both tabs.
		case 2://all
			//DB
			SQLiteDatabase dbr03 = odb.getReadableDatabase();
			String[] columns03 = {"filename","sd","flg"};
			String tmp_filename03;
			Cursor c03 = dbr03.query("readlater" , columns03 ,
					null , null , null , null , null);
			if (c03 != null && c03.moveToFirst()) {
				do {
					tmp_filename03 = c03.getString(0);
					if(c03.getString(1).equals("0")){
						deleteFile(tmp_filename03);
						if(c03.getString(2).equals("1")){
							try{
								deleteFile(tmp_filename03+".view");
							}
							catch(Exception e){
							}
						}
					}
					else{
						filePath01 = Environment.getExternalStorageDirectory().getPath() + "/angel/readlater/"+tmp_filename03;
				        file01 = new File(filePath01);
				        if(file01.exists()){
				        	file01.delete();
				        }
				        if(c03.getString(2).equals("1")){
							try{
								String filePath14 = Environment.getExternalStorageDirectory().getPath() + "/angel/readlater/"+tmp_filename03+".view";
								File file14 = new File(filePath14);
								if(file14.exists()){
									file14.delete();
								}
							}
							catch(Exception e){
							}
						}
					}
				}
				while(c03.moveToNext());
			}
			c03.close();
			SQLiteDatabase db03 = odb.getWritableDatabase();
			try {
				db03.delete("readlater", null, null);
			} catch (SQLException e) {
			}
			break;
		}
		// Sent after whichever branch ran, including when no rows matched, so the spinner is
		// dismissed and the lists reload.
		handler.sendEmptyMessage(0);
	}
	
}
