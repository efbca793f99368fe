/*
 * Lets the user edit a list of up to nine home slots kept in the default SharedPreferences under
 * the keys CS_HOME_TYPE, CS_HOME_TITLE and CS_HOME_URL followed by the slot index. setList reads
 * the slots into the cs_* arrays and the shared items list, and stops at the first type-4 slot,
 * which is the placeholder row used to add a new entry. Tapping a row opens a chooser whose
 * branches write the slot's keys, call set_new to append a fresh placeholder when the placeholder
 * itself was filled, then reload with setList and refresh the adapter. The long-press delete
 * shifts later slots down by one in preferences.
 */
package net.allavan.angel;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OthBrowser6 extends ListActivity 
{
	public static final Uri CONTENT_HEADER_URI = Uri.parse(
			"content://net.allavan.angel.rss/rssheader");

    /**
     * The same list object is handed to IconTextArrayAdapter, so setList's clear-and-refill
     * followed by notifyDataSetChanged is what updates the screen.
     */
    private List<IconTextArrayItem> items = new ArrayList<IconTextArrayItem>();
	/**
	 * Filled by set_go2 and read by set_feed_list; a dialog index from set_feed_list maps straight
	 * into this list, so it must not change while that dialog is open.
	 */
	private List<Map<String, String>> mlist = new ArrayList<Map<String, String>>();

	/**
	 * Mirror of the preference slots 0..8 as last read by setList; set_new and set_delete rely on
	 * these still holding the pre-edit values.
	 */
	private String [] cs_title = new String [9];
	private String [] cs_url = new String [9];
	private int [] cs_type = new int [9];
	
	/**
	 * Number of rows shown, counting the type-4 placeholder row when one is present; setList
	 * recomputes it, and set_new and set_delete adjust it.
	 */
	int cs_ct = 0;
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	@Override 
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		
		// Delete is offered only on a real slot (not the placeholder) and only when more than two
		// rows exist, e.g. slot 0 plus placeholder gives cs_ct 2 and no delete.
		if(cs_type[info.position] != 4 && cs_ct > 2){
		menu.add(0, 1, 0, getResources().getString(R.string.pt_app_8));
		}
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		// Only item id 1 is ever added to this menu, so any selection is treated as delete.
		set_delete(info.position);
		
		return super.onContextItemSelected(item);
	}

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

		final int gl_position = position;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] items =
				{getResources().getString(R.string.setting_home_x1),
				getResources().getString(R.string.setting_home_x4),
				getResources().getString(R.string.setting_home_x3),
				getResources().getString(R.string.setting_home_x5)};

		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
					case 0:
						SharedPreferences rprefs0 = PreferenceManager.getDefaultSharedPreferences(OthBrowser6.this);
						SharedPreferences.Editor reditor0 = rprefs0.edit();
						reditor0.putInt("CS_HOME_TYPE"+gl_position, 0);
						reditor0.putString("CS_HOME_TITLE"+gl_position, getResources().getString(R.string.setting_home_x1));
						reditor0.putString("CS_HOME_URL"+gl_position, "about:blank");
						reditor0.commit();
						
						// Must run before setList: cs_type still holds the slot's old type here,
						// so set_new can tell whether the placeholder row was just filled.
						set_new(gl_position);
						
						setList();
						
						((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
						break;
					case 1:
						SharedPreferences rprefs1 = PreferenceManager.getDefaultSharedPreferences(OthBrowser6.this);
						SharedPreferences.Editor reditor1 = rprefs1.edit();
						reditor1.putInt("CS_HOME_TYPE"+gl_position, 1);
						reditor1.putString("CS_HOME_TITLE"+gl_position,  getResources().getString(R.string.setting_home_x4));
						reditor1.putString("CS_HOME_URL"+gl_position, "about:blank");
						reditor1.commit();
						
						set_new(gl_position);
						
						setList();
						
						((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
						break;
					case 2:
						set_go2(gl_position);
						break;
					case 3:
						SharedPreferences rprefs3 = PreferenceManager.getDefaultSharedPreferences(OthBrowser6.this);
						SharedPreferences.Editor reditor3 = rprefs3.edit();
						reditor3.putInt("CS_HOME_TYPE"+gl_position, 3);
						reditor3.putString("CS_HOME_TITLE"+gl_position,  getResources().getString(R.string.setting_home_x5));
						reditor3.putString("CS_HOME_URL"+gl_position, "feed://all");
						reditor3.commit();
						
						set_new(gl_position);
						
						setList();
						
						((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
						break;
				}
			}});
		AlertDialog dialog = builder.create();
		dialog.show();

    }

    
    
	private void set_delete(int gl_position) 
	{
		// Example: slots 0,1,2 plus placeholder at 3 gives cs_ct 4; deleting row 1 makes cs_ct 3
		// and the loop copies slot 2 into 1 and the placeholder into 2.
		cs_ct--;
		
		// Each iteration reads from cs_* at s+1, which still hold the pre-delete values because
		// only preferences are written here.
		for(int s = gl_position; s < cs_ct; s++){
			SharedPreferences rprefs0 = PreferenceManager.getDefaultSharedPreferences(OthBrowser6.this);
			SharedPreferences.Editor reditor0 = rprefs0.edit();
			reditor0.putInt("CS_HOME_TYPE"+s, cs_type[s+1]);
			reditor0.putString("CS_HOME_TITLE"+s,  cs_title[s+1]);
			reditor0.putString("CS_HOME_URL"+s, cs_url[s+1]);
			reditor0.commit();
		}
		// When all nine slots were real (no placeholder), slot 8 becomes a placeholder so an add
		// row is shown again; cs_type[8] is still the old value.
		if(cs_ct == 8 && cs_type[8] != 4){
			SharedPreferences rprefs3 = PreferenceManager.getDefaultSharedPreferences(OthBrowser6.this);
			SharedPreferences.Editor reditor3 = rprefs3.edit();
			reditor3.putInt("CS_HOME_TYPE8", 4);
			reditor3.putString("CS_HOME_TITLE8",  getResources().getString(R.string.galap60));
			reditor3.putString("CS_HOME_URL8", "");
			reditor3.commit();
		}
		
		setList();
		
		((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
	}

	private void set_go2(final int gl_position) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] items = {
				getResources().getString(R.string.setting_now04),
				getResources().getString(R.string.setting_now05)
		};

		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:

						FileListDialog7 dlg = new FileListDialog7(
								OthBrowser6.this, getResources().getString(R.string.bookmarks_title), 0, 0);
						// Only a callback with flg equal to 1 stores a choice; any other flag
						// leaves preferences untouched.
						FileListDialog7.onFileListDialogListener dilis = new FileListDialog8() {
							public void onClickFileList(String title, String url, int flg) {

								if (flg == 1) {
									SharedPreferences rprefs1 = PreferenceManager.getDefaultSharedPreferences(OthBrowser6.this);
									SharedPreferences.Editor reditor1 = rprefs1.edit();
									reditor1.putInt("CS_HOME_TYPE"+gl_position, 2);
									reditor1.putString("CS_HOME_TITLE"+gl_position,  title);
									reditor1.putString("CS_HOME_URL"+gl_position, url);
									reditor1.commit();
									
									set_new(gl_position);
									
									setList();
									
									((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
								} 
							}
						};
						dlg.setOnFileListDialogListener(dilis);
						dlg.show();
						break;
						
					case 1:
						String[] projection = {
								"feed_url", "title"
						};
						// Rows come back ordered by the "no" column, then newest create_time
						// first.
						String orderBy = " no, create_time DESC ";

						mlist.clear();

						Cursor mCursor = getContentResolver().query( CONTENT_HEADER_URI, projection,
								null, null, orderBy);

						if (mCursor.moveToFirst())
						{
							do
							{
								Map<String, String> map = new HashMap<String, String>();
								map.put("feed", "feed://"+mCursor.getString(0).substring(7));
								map.put("title", mCursor.getString(1));

								mlist.add(map);
							}
							while(mCursor.moveToNext());
						}
						mCursor.close();

						// An empty feed table only shows a toast, so no slot is changed.
						if(mlist.size() == 0){
							Toast.makeText(OthBrowser6.this, getResources().getString(R.string.empty_feed), Toast.LENGTH_SHORT).show();
						}else{
							set_feed_list(gl_position);
						}
						break;
			}}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void set_feed_list(final int gl_position)
	{

		// Each label is the title, a space, and the rewritten feed URL, in mlist order so that
		// which indexes the same map.
		String [] f_list = new String [mlist.size()];
		for(int s = 0; s < mlist.size(); s++){
			Map<String, String> mapx = mlist.get(s);
			f_list[s] = mapx.get("title") + " " + mapx.get("feed");
		}	
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(f_list, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				

				SharedPreferences rprefs1 = PreferenceManager.getDefaultSharedPreferences(OthBrowser6.this);
				SharedPreferences.Editor reditor1 = rprefs1.edit();
				reditor1.putInt("CS_HOME_TYPE"+gl_position, 2);
				reditor1.putString("CS_HOME_TITLE"+gl_position,  mlist.get(which).get("title"));
				reditor1.putString("CS_HOME_URL"+gl_position, mlist.get(which).get("feed"));
				reditor1.commit();
				
				set_new(gl_position);
				
				setList();
				
				((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
				
				
				}});
		AlertDialog dialog = builder.create();
		dialog.show();

	}
	
	
	private void set_new(int gl_position)
	{
		// Only filling the placeholder row grows the list; editing a real slot keeps cs_ct
		// unchanged.
		if(cs_type[gl_position] == 4){
			// At nine rows there is no spare index, so the last slot is filled without adding a
			// new placeholder; otherwise the placeholder is written at index cs_ct, e.g. filling
			// slot 2 of 3 rows writes it at 3.
			if(cs_ct != 9){
				SharedPreferences rprefs = PreferenceManager.getDefaultSharedPreferences(OthBrowser6.this);
				SharedPreferences.Editor reditor = rprefs.edit();
				reditor.putInt("CS_HOME_TYPE"+cs_ct, 4);
				reditor.putString("CS_HOME_TITLE"+cs_ct,  getResources().getString(R.string.galap60));
				reditor.putString("CS_HOME_URL"+cs_ct, "");
				reditor.commit();
				
				cs_ct++;
			}
		}
	}
	
    
	private void setList() 
	{
		items.clear();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OthBrowser6.this);
		// Slot 0 defaults to type 1 with about:blank, so a fresh install shows one real row plus
		// one placeholder.
		cs_type[0] = prefs.getInt("CS_HOME_TYPE0", 1);
		cs_title[0] = prefs.getString("CS_HOME_TITLE0", getResources().getString(R.string.setting_home_x4));
		cs_url[0] = prefs.getString("CS_HOME_URL0", "about:blank");

		items.add(new IconTextArrayItem(cs_type[0], cs_title[0], cs_url[0]));
		
		// Counts slot 0; each later slot read, including the final placeholder, adds one.
		cs_ct = 1;
		
		// Missing slots default to type 4, so the loop ends at the first slot never written; with
		// no placeholder it reads all eight and cs_ct reaches 9.
		for(int s = 1; s < 9; s++){
			
			cs_type[s] = prefs.getInt("CS_HOME_TYPE"+s, 4);
			cs_title[s] = prefs.getString("CS_HOME_TITLE"+s, getResources().getString(R.string.galap60));
			cs_url[s] = prefs.getString("CS_HOME_URL"+s, "");
			
			items.add(new IconTextArrayItem(cs_type[s], cs_title[s], cs_url[s]));
			cs_ct++;
		
			if(cs_type[s] == 4) break;// end point
		}
	}
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setList();


		IconTextArrayAdapter adapter = new IconTextArrayAdapter(this, R.layout.listitem6, items);
		setListAdapter(adapter);
		
		registerForContextMenu(getListView());
	}

	/**
	 * set carries the slot type from preferences; only title and url are shown by the adapter.
	 */
	public class IconTextArrayItem 
	{
		private int set;
		private String title;
		private String url;

		public IconTextArrayItem(int set, String title, String url) {
			this.set = set;
			this.title = title;
			this.url = url;
		}

		public int getSet() {
			return set;
		}

		public void setSet(int set) {
			this.set = set;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}

	public class IconTextArrayAdapter extends ArrayAdapter<IconTextArrayItem> 
	{
		private int textViewResourceId;
        private List<IconTextArrayItem> items;
		private LayoutInflater inflater;
		
		public IconTextArrayAdapter(Context context, int textViewResourceId, List<IconTextArrayItem> items)
		{
			super(context, textViewResourceId, items);
			this.textViewResourceId = textViewResourceId;
			this.items = items;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Recycled rows are reused as is, so every field set here must be reset for each position.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;
			
			if (convertView != null)
			{
				view = convertView;
			}
			else
			{
				view = inflater.inflate(textViewResourceId, null);
			}
			
			IconTextArrayItem item = items.get(position);
			// The text views are found by their tags in the listitem6 layout rather than by id.
			TextView textView = (TextView)view.findViewWithTag("cus_st_title");
			textView.setText(item.getTitle());
			textView = (TextView)view.findViewWithTag("cus_st_url");
			textView.setText(item.getUrl());
			// alternate row background colors
			if(position % 2 == 0){
				view.setBackgroundColor(Color.BLACK);
			}else{
				view.setBackgroundColor(Color.rgb(16,16,16));
			}
			
			return view;
		}
	}

}
