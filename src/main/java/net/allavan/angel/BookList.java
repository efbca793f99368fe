/*
 * Shows the bookmark rows stored under one folder (parent and position) of the bookmarks2 table as
 * a multi-select list, and returns to its caller after acting on the checked rows. onCreate reads
 * the folder from intent extras and fills mlist through view_label. It then binds
 * BrowserBookmarksAdapter, which reads mlist directly, so list positions and mlist indexes match
 * and every button handler maps checked positions back to mlist entries. The buttons open up to
 * nine URLs, move rows to a folder picked in FileListDialog5, delete rows, or pass rows to GBook2
 * or into the platform browser's bookmarks. Each path ends with setResult and finish, and BK_D_BF
 * tells the caller which action ran.
 */
package net.allavan.angel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * For Google book
 */

public class BookList extends Activity {
	
	private ListView listView;
	private LinearLayout ll;
	private OrochiDb odb;
	/**
	 * One map per row, in display order: text1 is the title, text2 the URL, text3 istype and text4
	 * the _id as text.
	 */
	private List<Map<String, String>> mlist = new ArrayList<Map<String, String>>();
	/**
	 * Folder being shown; b_parent stays a string because it is bound directly as a query argument
	 * in view_label.
	 */
	private int b_position = 0;
	private String b_parent = "";
	private String google_id;
	private String google_pass;
	/**
	 * Passed on to FileListDialog5 and, only when b_position is not 0, to GBook2.
	 */
	private String tag = "";
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
    	// Request 8 is the GBook2 run started from moreselect or google_setting; whatever its
    	// outcome, this screen then finishes with result 0.
    	if((requestCode == 8)){
    		if(resultCode == Activity.RESULT_OK)   {
    			// GBR reports the outcome; only 0 and 1 show a message.
    			int gbr_bid = data.getExtras().getInt("GBR");
    			//0 ブックマーク登録失敗 1 追加 2 更新
    			switch (gbr_bid) {
				case 0:
	    			Toast.makeText(this, getResources().getString(R.string.bmn_a22), Toast.LENGTH_LONG).show();
					break;
				case 1:
	    			Toast.makeText(this, getResources().getString(R.string.bmn_al3), Toast.LENGTH_LONG).show();
					break;
				}
    		}else{
    			// A cancelled or failed GBook2 run shows a short notice instead.
    			Toast.makeText(this, getResources().getString(R.string.bmn_al2), Toast.LENGTH_SHORT).show();
    		}
    		this.setResult(0);
    		finish();
    		
    	}
    }
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// odb is opened in onCreate and used by every handler, so it is closed only here.
		odb.close();
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.booklist);
		
		listView = (ListView)findViewById(R.id.ListView);
		
		int tmp_p_top = 0;
		int tmp_p_end = 0;
		
		Intent i_flg = getIntent();
		if(i_flg != null){
			// The extras name the folder to list; book_parent is kept as a string for the query.
			b_position = i_flg.getExtras().getInt("book_position");
			b_parent = i_flg.getExtras().getString("book_parent");
			// Saved scroll state: book_top is the row to show first and book_end its pixel offset,
			// reapplied by setSelectionFromTop at the end of onCreate.
			tmp_p_top = i_flg.getExtras().getInt("book_top");
			tmp_p_end = i_flg.getExtras().getInt("book_end");
			tag = i_flg.getExtras().getString("book_tag");
		}
		
		// Must exist before view_label, which queries through it.
		odb = new OrochiDb(this);
	
		
		// mlist is filled before the adapter is set, so the first layout already has every row;
		// the position is turned into a string to match the query arguments.
		view_label(b_parent, ""+b_position);
		listView.setAdapter(new BrowserBookmarksAdapter(this));
		listView.setItemsCanFocus(false);
		// Multiple choice mode makes the ListView track checks and call setChecked on each
		// BookmarkItem12 row.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		ll = (LinearLayout)findViewById(R.id.booklist_lin);
		// The button bar ll stays hidden until at least one row is checked.
		ll.setVisibility(View.GONE);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(
            		AdapterView<?> parent, View view, int position, long id)
            {
            	boolean anyChecked = false;
            	// The array can keep positions whose value turned false after unchecking, so each
            	// value is tested instead of relying on its size.
            	SparseBooleanArray checked = listView.getCheckedItemPositions();
            	for(int i = 0; i < checked.size(); i++){
            		if(checked.valueAt(i)){
            			anyChecked = true;
            		}
            	}
            	if(anyChecked){
            		ll.setVisibility(View.VISIBLE);
            	}else{
            		ll.setVisibility(View.GONE);
            	}
            }
        });
		
		Button b1 = (Button)findViewById(R.id.booklist_btn1);
		b1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				List<Map<String, String>> mlist2 = new ArrayList<Map<String, String>>();
            	Map<String, String> map = null;
            	SparseBooleanArray checked = listView.getCheckedItemPositions();
            	int max_int = 0;
            	for(int i = 0; i < checked.size(); i++){
            		if(checked.valueAt(i)){
            			int key = checked.keyAt(i);
            			map = new HashMap<String, String>();
                		map.put("url", mlist.get(key).get("text2"));
                		mlist2.add(map);
                		max_int++;
                		// Stops after nine checked rows: with twelve checked, only the first nine
                		// by position are returned.
                		if(max_int >= 9){break;}
            		}
            	}
            	//urlセット
            	String[] stringArray = new String[mlist2.size()];
            	for(int j = 0; j < mlist2.size(); j++){
                	stringArray[j] =  mlist2.get(j).get("url");
            	}
            	
        		Intent i = new Intent();
				i.putExtra("book_urls", stringArray);
				// BK_D_BF 1 tells the caller to open the URLs in book_urls.
				i.putExtra("BK_D_BF", 1);
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		});
		
		Button b2 = (Button)findViewById(R.id.booklist_btn2);
		b2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				int z_parent = 0;
				try{
					// A b_parent that is not a number, such as an empty string, leaves z_parent at
					// 0.
					z_parent = Integer.parseInt(b_parent);
				} catch(Exception e) {}
				FileListDialog5 dlg = new FileListDialog5(BookList.this, tag, z_parent, b_position);
				FileListDialog5.onFileListDialogListener dilis2 =
					new FileListDialog6() {
				    public void onClickFileList(String title, int parent, int position, int flg) {
				    	// Only flg 1 moves rows; any other value leaves the screen open and the
				    	// rows unchanged.
				    	if(flg == 1){
			            	SparseBooleanArray checked = listView.getCheckedItemPositions();
			            	for(int i = 0; i < checked.size(); i++){
			            		if(checked.valueAt(i)){
			            			int key = checked.keyAt(i);
			            			SQLiteDatabase dbe2 = odb.getWritableDatabase();
			            			ContentValues cve2 = new ContentValues();
	    	    					cve2.put("parent", parent);
	    	    					cve2.put("position", position);
	    	    					try {
	    	    						// Moves each checked row, found by its _id, to the chosen
	    	    						// parent and position; a failed update is skipped and the
	    	    						// loop goes on.
	    	    						dbe2.update("bookmarks2", cve2, "_id = ?", new String[]{mlist.get(key).get("text4")});
	    	    					} catch(SQLException e)
	    	    					{}
			            		}
			            	}
			            	Intent i = new Intent();
			            	// 2 tells the caller that rows were moved.
			            	i.putExtra("BK_D_BF", 2);
			            	
			            	setResult(Activity.RESULT_OK, i);
			            	finish();
				    	}
				    }
				};
				dlg.setOnFileListDialogListener(dilis2);
                dlg.show();
			}
		});
		
		Button b3 = (Button)findViewById(R.id.booklist_btn3);
		b3.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AlertDialog.Builder dd = new AlertDialog.Builder(BookList.this);
				dd.setMessage(R.string.bmn_msg_f11);
				dd.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				    	// Runs only after the user confirms; each checked row is deleted by its
				    	// _id, and a failure skips just that row.
				    	SparseBooleanArray checked = listView.getCheckedItemPositions();
				    	for(int i = 0; i < checked.size(); i++){
		            		if(checked.valueAt(i)){
		            			int key = checked.keyAt(i);
		            			SQLiteDatabase db = odb.getWritableDatabase();
		            			try{
		            				db.delete("bookmarks2", "_id = ?", new String[]{mlist.get(key).get("text4")});
		            			} catch(SQLException e)
								{}
		            		}
		            	}
				    	dialog.dismiss();
	            		Intent i = new Intent();
	    				// 3 tells the caller that rows were deleted.
	    				i.putExtra("BK_D_BF", 3);
	    				setResult(Activity.RESULT_OK, i);
	    				finish();
				    }
				});
				dd.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int whichButton) {
					    	dialog.dismiss();
					    }
					});
				dd.show();
				
			}
		});
		
		Button b4 = (Button)findViewById(R.id.booklist_btn4);
		b4.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				CharSequence[] items = {
				    	BookList.this.getResources().getText(R.string.mva_msg7),
				    	BookList.this.getResources().getText(R.string.mva_msg8)};
		        //選択肢ダイアログの生成
		        new AlertDialog.Builder(BookList.this)
		        .setItems(items, new DialogInterface.OnClickListener() {
		        	// i is the index in items: 0 for the mva_msg7 entry, 1 for mva_msg8.
		        	public void onClick(DialogInterface dialoginterface, int i) {
		        		//0 google 
		        		//1 other
		        		moreselect(i);
		        	}
		        })
		        .setOnCancelListener(new DialogInterface.OnCancelListener() {
		        	@Override
		        	public void onCancel(DialogInterface dialog) {
					}
		        })
		        .show();
				
			}
		});
		//ブックマークがない場合は終了
		if(mlist.size() == 0){
			// view_label found no rows, so the screen closes at once with result 0 instead of
			// showing an empty list.
			this.setResult(0);
			finish();
		} else {
			listView.setSelectionFromTop(tmp_p_top,tmp_p_end);
		}
	}
    
    /**
     * Collects titles and URLs of all checked rows into two parallel arrays, index j of each
     * belonging to the same row, then acts by m: 0 sends them to GBook2 with the stored
     * credentials, 1 copies them into the browser bookmarks. Unlike the open button, there is no
     * nine-row limit here.
     */
    private void moreselect(int m){
    	List<Map<String, String>> mlist2 = new ArrayList<Map<String, String>>();
    	Map<String, String> map = null;
    	SparseBooleanArray checked = listView.getCheckedItemPositions();
    	for(int i = 0; i < checked.size(); i++){
    		if(checked.valueAt(i)){
    			int key = checked.keyAt(i);
    			map = new HashMap<String, String>();
        		map.put("title", mlist.get(key).get("text1"));
        		map.put("url", mlist.get(key).get("text2"));
        		mlist2.add(map);
    		}
    	}
    	String[] stringArray1 = new String[mlist2.size()];
    	String[] stringArray2 = new String[mlist2.size()];
    	for(int j = 0; j < mlist2.size(); j++){
        	stringArray1[j] =  mlist2.get(j).get("title");
        	stringArray2[j] =  mlist2.get(j).get("url");
    	}
    	
    	if(m == 0) {
	    	SharedPreferences prefs =
	            PreferenceManager.getDefaultSharedPreferences(this);
	    	// Credentials are read again on each call, so values saved from BookSetting are seen.
	    	google_id = prefs.getString("google-id", "");
	        google_pass = prefs.getString("google-pass", "");
	        
	        // The id needs at least 3 characters and the pass at least 6; an empty id, for
	        // example, goes to google_setting to ask for them.
	        if(google_id.length() >= 3 && google_pass.length() >= 6){
	        	//gfile 処理
	        	String t_tag = tag;
	        	// At position 0 no tag is sent.
	        	if(b_position == 0){t_tag = "";}
	            Intent intentgb = new Intent(this, GBook2.class);
	            
	            intentgb.putExtra("google_id", google_id);
	            intentgb.putExtra("google_pass", google_pass);
	            intentgb.putExtra("google_string", stringArray2);
	            intentgb.putExtra("google_title", stringArray1);
	            intentgb.putExtra("google_tag", t_tag);
	            
	            // The result comes back in onActivityResult under request 8.
	            startActivityForResult(intentgb, 8);
	        }else{
	        	google_setting(stringArray2, stringArray1);
	        }
        }else if(m == 1){
    		for(int k = 0; k < stringArray1.length; k++){
    			//android tree にコピーしｗ
    			add_book(stringArray2[k], stringArray1[k]);
    		}
    		// Copying ends with result 0 and no BK_D_BF extra.
    		this.setResult(0);
			finish();
			return;
    	}
    }
    
    
    /**
     * Asks for the id and pass in a dialog prefilled with the current fields, saves them to the
     * default preferences, then retries the GBook2 launch with the arrays passed in, as moreselect
     * does. Values that still fail the length test are saved anyway, and only a notice is shown.
     */
    private void google_setting(final String[] stringArray2, final String[] stringArray1){
        //本はLayoutInflaterを使って自分でつくたlayoutからViewをインスタンス化する
        LayoutInflater factory = LayoutInflater.from(this);
        //bookset.xmlからViewをインスタンス化
        final View settingBookView = factory.inflate(R.layout.bookset, null);
        //bookset.xmlで設定したEditTextを取得して初期文字列を設定します。
        EditText book_edit_g1 = (EditText)settingBookView.findViewById(R.id.google_id);
        book_edit_g1.setText(google_id);
        EditText book_edit_g2 = (EditText)settingBookView.findViewById(R.id.google_pass);
        book_edit_g2.setText(google_pass);
        
        new AlertDialog.Builder(this)
        .setIcon(R.drawable.google)
		.setTitle(R.string.bmn_e06)
		.setView(settingBookView)
		.setPositiveButton(R.string.ok, 
			new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	//eを生成してsettingBookViewからEditTextのViewを探して取得します。
		        	EditText book_edit_g1 = (EditText)settingBookView.findViewById(R.id.google_id);
		            google_id = book_edit_g1.getText().toString();
		            EditText book_edit_g2 = (EditText)settingBookView.findViewById(R.id.google_pass);
		            google_pass = book_edit_g2.getText().toString();
		        	
		            SharedPreferences prefs_g =
		                PreferenceManager.getDefaultSharedPreferences(BookList.this);
		            
		        	SharedPreferences.Editor editor_g = prefs_g.edit();
		        	editor_g.putString("google-id", google_id);
		        	editor_g.putString("google-pass", google_pass);
		    		// commit writes synchronously, so the values are stored before the launch
		    		// below.
		    		editor_g.commit();
		    		dialog.dismiss();
		    		
		    		if(google_id.length() >= 3 && google_pass.length() >= 6){
			        	//gfile 処理
		    			String t_tag = tag;
			        	if(b_position == 0){t_tag = "";}
			            Intent intentgb = new Intent(BookList.this, GBook2.class);
			            
			            intentgb.putExtra("google_id", google_id);
			            intentgb.putExtra("google_pass", google_pass);
			            intentgb.putExtra("google_string", stringArray2);
			            intentgb.putExtra("google_title", stringArray1);
			            intentgb.putExtra("google_tag", t_tag);
			            
			            startActivityForResult(intentgb, 8);
			        }else{
			        	Toast.makeText(BookList.this, getResources().getText(R.string.bmn_al1), Toast.LENGTH_LONG).show();
			        }
		        }
		})
		.setNegativeButton(R.string.cancel,
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	
			    	dialog.dismiss();
			    }
			})
		.show();
    }
    
    /**
     * Writes one row into the browser's bookmark provider, keyed by URL: rows already holding that
     * URL get the title and bookmark flag. A new row is inserted only when none matched, so
     * copying the same URL twice leaves one row.
     */
    private void add_book(String url, String title){
		ContentValues values = new ContentValues();
		values.put(Browser.BookmarkColumns.BOOKMARK, "1");
		values.put(Browser.BookmarkColumns.URL, url);
		values.put(Browser.BookmarkColumns.TITLE, title);
		
		int updated = getContentResolver().update(
		    Browser.BOOKMARKS_URI,
		    values,
		    Browser.BookmarkColumns.URL + " = ?",
		    new String[] { url });

		if (updated == 0) {
		    getContentResolver()
		        .insert(Browser.BOOKMARKS_URI, values);
		}
    }
    
    /**
     * Appends to mlist every non-folder row (istype not F) of bookmarks2 under the given parent
     * and position, sorted by st_no, then latest last_time, then newest _id. It appends without
     * clearing, so a second call would add the rows again.
     */
    public void view_label(String parent, String position){
		SQLiteDatabase db = odb.getReadableDatabase();
		Map<String, String> map = null;
		
		String order_by = "st_no, last_time desc, _id desc";
		
		String[] from = new String[] {"title", "url", "istype","_id"};
		String where = "istype != 'F' and parent=? and position=? ";
		
		Cursor c = db.query("bookmarks2", from, where, new String[]{parent,position}, null, null, order_by);
		
		
		if(c != null){
			if(c.moveToFirst()){
				do {
					map = new HashMap<String, String>();
					
					map.put("text1", c.getString(0));
					map.put("text2", c.getString(1));
					map.put("text3", c.getString(2));
					map.put("text4", c.getString(3));
					mlist.add(map);
				}
				while(c.moveToNext());
			}
		}
		c.close();
		
	}
    
    /**
     * List row with a title and a URL that implements Checkable, so the ListView's multi-choice
     * mode can mark it; the check flag lives only in this view.
     */
    class BookmarkItem12 extends LinearLayout implements Checkable {
		
		protected TextView mTextView;
		protected TextView mUrlText;
		protected String mUrl;
		private boolean checked = false;
		
		BookmarkItem12(Context context)
		{
			super(context);
			LayoutInflater.from(context).inflate(R.layout.simple_list_item_2, this);
			mTextView = (TextView) findViewById(android.R.id.text1);
			mUrlText = (TextView) findViewById(android.R.id.text2);
		}
	
		void copyTo(BookmarkItem item)
		{
			item.mTextView.setText(mTextView.getText());
			item.mUrlText.setText(mUrlText.getText());
		}
	
		String getName()
		{
			return mTextView.getText().toString();
		}
	
		TextView getNameTextView()
		{
			return mTextView;
		}
	
		String getUrl()
		{
			return mUrl;
		}
	
		void setName(String name)
		{
			mTextView.setText(name);
		}
	
		void setUrl(String url)
		{
			mUrlText.setText(url);
			mUrl = url;
		}
		
		//フラグを切り替えて背景を付け替え、再描画している
		@Override
		public void setChecked(boolean b) {
			// The background changes only on a real change, so repeated calls with the same state
			// redraw nothing.
			if(checked != b){
				checked = b;
				if(checked){
					this.setBackgroundResource(R.color.book_selecol);
				}else{
					this.setBackgroundResource(R.drawable.boo_back1);
				}
				
				refreshDrawableState();
			}
		}
		
		
		@Override
		public boolean isChecked() {
			return checked;
		}
		
		@Override
		public void toggle() {
			setChecked(!checked);
			
		}

	}
    
	// This adapter maps bookmarks to bookmark items
	private class BrowserBookmarksAdapter extends BaseAdapter {
		// Context used for creating items
		private Context mContext;

		public BrowserBookmarksAdapter(Context context) {
			mContext = context;
		}

		/**
		 * Count and positions come straight from mlist, which is what lets checked positions index
		 * mlist.
		 */
		public int getCount() {
			return mlist.size();
		}

		public Object getItem(int position) {
			return null;
		}

		/**
		 * The position doubles as the id; getItem returns no object.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a new row from mlist at position with title, URL and the unchecked background;
		 * the ListView then applies the check state through setChecked.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			Map<String, String> map = mlist.get(position);
			
			if(map.get("text3").equals("B")){
				//ブックマーク
				BookmarkItem12 b2i;
				b2i = new BookmarkItem12(mContext);
				b2i.setName(map.get("text1"));
				b2i.setUrl(map.get("text2"));
				b2i.setBackgroundResource(R.drawable.boo_back1);
				return b2i;
			}else{
				BookmarkItem12 b2i;
				b2i = new BookmarkItem12(mContext);
				b2i.setName(map.get("text1"));
				b2i.setUrl(map.get("text2"));
				b2i.setBackgroundResource(R.drawable.boo_back1);
				return b2i;
			}
		}
	}
}
