/*
 * A list screen for per-URL settings stored in the "pri_ua" table, where each row holds a url, a
 * selector index "no", a flag "ck" and a text "ua". setAdapter rebuilds two index-aligned lists:
 * items, which the adapter draws, and mlist, which holds the raw column values, and both start
 * with a fixed placeholder entry at position 0 that stands for "new entry". Tapping any entry
 * opens an edit dialog preloaded from mlist, and pressing OK updates the row with that URL or
 * inserts one, then rebuilds both lists. Long-pressing any entry except the placeholder offers
 * deletion. odb is opened in onCreate and closed in onDestroy.
 */
package net.allavan.angel;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OthBrowser5 extends ListActivity {
	/**
	 * Raw values as strings keyed "url", "no", "ck" and "ua", kept at the same indexes as items;
	 * entry 0 is the placeholder with all four values empty.
	 */
	private List<Map<String, String>> mlist = new ArrayList<Map<String, String>>();
	/**
	 * The same list object is handed to IconTextArrayAdapter in onCreate, so setAdapter's
	 * clear-and-refill changes what is shown without creating a new adapter.
	 */
	private List<IconTextArrayItem> items = new ArrayList<IconTextArrayItem>();
	private OrochiDb odb;
    /**
     * Preference key whose value fills the text field when a row's ua is empty; it falls back to
     * "NA" if the key is unset.
     */
    private static final String PREF_MYU2 = "MYU2";

	@Override
	protected void onDestroy() {
		super.onDestroy();
		odb.close();
		
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = 
			(AdapterView.AdapterContextMenuInfo)menuInfo;
		// Position 0 is the new-entry placeholder, so it gets no header and no delete item and can
		// never be removed through this menu.
		if(info.position != 0){
			menu.setHeaderTitle(mlist.get(info.position).get("url"));
			menu.add(0, 102, 0, this.getResources().getString(R.string.pt_app_8));
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		String url = mlist.get(info.position).get("url");
		SQLiteDatabase db2;
		switch (item.getItemId()) {
		case 102:
			db2 = odb.getWritableDatabase();
			try{
				// Rows are deleted by URL text, which the dialog treats as the row's key.
				db2.delete("pri_ua", "url = ?", new String[] {url});
			}catch(SQLException e){}
			// The same index is removed from both lists so that items and mlist stay aligned for
			// later clicks and menus.
			items.remove(info.position);
			mlist.remove(info.position);
			((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged()	;
			break;
		
		}
		return super.onContextItemSelected(item);
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String myua2 = prefs.getString(PREF_MYU2, "NA");

		String po_url = "";
		String po_ua = "";
		int po_ck = 0;
		// Defaults for the placeholder: unchecked and spinner index 4.
		int po_no = 4;
		if(position != 0){
			Map<String, String> map = mlist.get(position);
			po_url = map.get("url");
			po_ua = map.get("ua");
			try{
				// The placeholder stores "" here, so parseInt throws and the default is kept;
				// stored rows hold integer text such as "3".
				po_ck = Integer.parseInt(map.get("ck"));
			}catch (Exception e) {}		
			try{
				po_no = Integer.parseInt(map.get("no"));
			}catch (Exception e) {}
		}

		
		AlertDialog.Builder b = new AlertDialog.Builder(this);
        LayoutInflater factory_b = LayoutInflater.from(this);
		final View bookEditView = factory_b.inflate(R.layout.bookedit5, null);
        b.setView(bookEditView);
		final EditText priua_url = (EditText) bookEditView.findViewById(R.id.priua_url);
		priua_url.setText(po_url);

        final EditText priua_edit = (EditText) bookEditView.findViewById(R.id.priua_edit);
        final CheckBox priua_checkbox = (CheckBox) bookEditView.findViewById(R.id.priua_checkbox);
        if(po_ck == 1){
        	priua_checkbox.setChecked(true);
        }

        // The checkbox appears only for spinner indexes 0 to 2, and only when the app_lng string
        // resource is "JA".
        if(po_no < 3 && this.getResources().getString(R.string.app_lng).equals("JA")){
        	priua_checkbox.setVisibility(View.VISIBLE);
        }else{
        	priua_checkbox.setVisibility(View.GONE);
        }
        // An empty stored ua, including the placeholder's, is replaced by the preference value so
        // the field starts with some text.
        if(po_ua.equals(""))po_ua = myua2;
		priua_edit.setText(po_ua);

		// The free-text field is shown only for index 7, the last of the eight spinner entries.
		if(po_no == 7){
        	priua_edit.setVisibility(View.VISIBLE);
        }else{
        	priua_edit.setVisibility(View.GONE);
        }

        Spinner priua_select = (Spinner)bookEditView.findViewById(R.id.priua_select);

		// The order of these eight labels must match the switch in setAdapter: index 0 is galap24,
		// 5 is galapad and 7 is galap30. The spinner position is what gets stored as "no".
		ArrayAdapter<SpinnerItem> adapter3 = new ArrayAdapter<SpinnerItem>(this, android.R.layout.simple_spinner_item);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter3.add(new SpinnerItem(this.getResources().getString(R.string.galap24)));
		adapter3.add(new SpinnerItem(this.getResources().getString(R.string.galap25)));
		adapter3.add(new SpinnerItem(this.getResources().getString(R.string.galap26)));
		adapter3.add(new SpinnerItem(this.getResources().getString(R.string.galap27)));
		adapter3.add(new SpinnerItem(this.getResources().getString(R.string.galap28)));
		adapter3.add(new SpinnerItem(this.getResources().getString(R.string.galapad)));
		adapter3.add(new SpinnerItem(this.getResources().getString(R.string.galap29)));
		adapter3.add(new SpinnerItem(this.getResources().getString(R.string.galap30)));

        priua_select.setAdapter(adapter3);
        priua_select.setSelection(po_no);
        // These are the same visibility rules as above, applied again whenever the user picks
        // another entry.
        priua_select.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(position < 3 && OthBrowser5.this.getResources().getString(R.string.app_lng).equals("JA")){
		        	priua_checkbox.setVisibility(View.VISIBLE);
		        }else{
		        	priua_checkbox.setVisibility(View.GONE);
		        }
				if(position == 7){
		        	priua_edit.setVisibility(View.VISIBLE);
		        }else{
		        	priua_edit.setVisibility(View.GONE);
		        }
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});


		b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Values are read back from the inflated view at the moment OK is pressed, not
				// from the po_ values.
				String ri_url = ((EditText) bookEditView.findViewById(R.id.priua_url)).getText().toString();
				int ri_no = ((Spinner) bookEditView.findViewById(R.id.priua_select)).getSelectedItemPosition();
				int ri_ck = 0;
				if(((CheckBox) bookEditView.findViewById(R.id.priua_checkbox)).isChecked())ri_ck = 1;
				String ri_ua = ((EditText) bookEditView.findViewById(R.id.priua_edit)).getText().toString();
				// A URL shorter than five characters is rejected with a toast, and the dialog
				// still closes, so the typed input is discarded.
				if(ri_url.length() < 5){
					Toast.makeText(OthBrowser5.this, OthBrowser5.this.getResources().getString(R.string.pt_terr5), Toast.LENGTH_SHORT).show();
				}else{
					ContentValues cve4;
					SQLiteDatabase dbe2 = odb.getWritableDatabase();
					cve4 = new ContentValues();
					cve4.put("no", ri_no);
					cve4.put("ck", ri_ck);
					cve4.put("ua", ri_ua);
					// The update is keyed by the URL as typed. If the URL field of an existing row
					// is edited, the new text matches no row, so a second row is inserted and the
					// old one stays.
					int updated = dbe2.update("pri_ua", cve4, "url = ?", new String[] {ri_url});
					// no existing row for this URL: insert a new one
					if(updated == 0){
						cve4 = new ContentValues();
						cve4.put("url", ri_url);
						cve4.put("no", ri_no);
						cve4.put("ck", ri_ck);
						cve4.put("ua", ri_ua);
						dbe2.insert("pri_ua", null, cve4);
					}
					// Both lists are rebuilt in place, and notifyDataSetChanged makes the adapter
					// redraw them.
					setAdapter();
					((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
				}
				dialog.dismiss();
			}
		});

		b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		b.setOnCancelListener(new DialogInterface.OnCancelListener () {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});

		b.show();

	}
	
	/**
	 * Rebuilds the placeholder entry plus one entry per table row, sorted by url. "no" and "ck"
	 * are stored in mlist as integer text, so for example 3 becomes "3".
	 */
	private void setAdapter() {
		items.clear();
		mlist.clear();
		Resources res = this.getResources();
		String title;
		Drawable iconResource = res.getDrawable(R.drawable.p_new);
		items.add(new IconTextArrayItem(this.getResources().getString(R.string.pt_title1), iconResource, this.getResources().getString(R.string.pt_title2) ));
		{
			Map<String, String> map = new HashMap<String, String>();
			map.put("url", "");
			map.put("no", "");
			map.put("ck", "");
			map.put("ua", "");
			mlist.add(map);
		}
		// The database is only read here, and odb stays open until onDestroy.
		SQLiteDatabase db3 = odb.getReadableDatabase();
		String sql3 = "select url, no, ck, ua from pri_ua order by url";
		Cursor c3 = db3.rawQuery(sql3, null);
		if(c3.moveToFirst()){
			do{
				Map<String, String> xmap = new HashMap<String, String>();
				xmap.put("url", c3.getString(0));
				xmap.put("no", c3.getInt(1)+"");
				xmap.put("ck", c3.getInt(2)+"");
				xmap.put("ua", c3.getString(3));
				mlist.add(xmap);
				iconResource = res.getDrawable(R.drawable.icon);
				// The galap28 label is the default, so any "no" value outside 0 to 7 shows the
				// same title as 4.
				title = this.getResources().getString(R.string.galap28);
				switch(c3.getInt(1)){
					case 0:
						title = this.getResources().getString(R.string.galap24);
						break;
					case 1:
						title = this.getResources().getString(R.string.galap25);
						break;
					case 2:
						title = this.getResources().getString(R.string.galap26);
						break;
					case 3:
						title = this.getResources().getString(R.string.galap27);
						break;
					case 4:
						title = this.getResources().getString(R.string.galap28);
						break;
					case 5:
						title = this.getResources().getString(R.string.galapad);
						break;
					case 6:
						title = this.getResources().getString(R.string.galap29);
						break;
					case 7:
						title = this.getResources().getString(R.string.galap30);
						break;
				}
				items.add(new IconTextArrayItem(c3.getString(0), iconResource, title ));
			}while(c3.moveToNext());
		}
		c3.close();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		odb = new OrochiDb(this);
		setAdapter();
		// The adapter wraps the list that setAdapter just filled.
		setListAdapter(new IconTextArrayAdapter(this, R.layout.listitem3, items));
		// Registering the list view enables long-press, which leads to onCreateContextMenu and
		// onContextItemSelected.
		registerForContextMenu(getListView());
	}

	/**
	 * Draws each IconTextArrayItem into the given row layout, finding its child views by the tags
	 * "url", "icon" and "title".
	 */
	public class IconTextArrayAdapter extends ArrayAdapter<IconTextArrayItem> {
		private int textViewResourceId;
		private List<IconTextArrayItem> items;
		private LayoutInflater inflater;

		public IconTextArrayAdapter(Context context, int textViewResourceId, List<IconTextArrayItem> items) {
			super(context, textViewResourceId, items);
			this.textViewResourceId = textViewResourceId;
			this.items = items;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
	    /**
	     * Draws the icon onto a new bitmap at three quarters of the platform app icon size; for
	     * example, 48 px becomes 48*3/4 = 36. The bitmap uses ARGB_8888 unless the drawable
	     * reports itself as opaque, in which case it uses RGB_565.
	     */
	    private Drawable resizeIcon(Drawable icon) {
	        Resources res = OthBrowser5.this.getResources();
	        int width = (int) res.getDimension(android.R.dimen.app_icon_size);
	        int height = (int) res.getDimension(android.R.dimen.app_icon_size);

	        width = width*3/4;
	        height = height*3/4;
	        
	        Bitmap thumb = Bitmap.createBitmap(width, height, icon.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
	        Canvas canvas = new Canvas(thumb);
	    	// PaintFlagsDrawFilter takes bits to clear, then bits to set, so this clears dithering
	    	// for everything drawn on the canvas.
	    	canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
	    	Rect oldBounds = new Rect();
	    	// The drawable's bounds are saved and restored around the draw, so the caller's
	    	// drawable keeps the bounds it had before.
	    	oldBounds.set(icon.getBounds());
	    	icon.setBounds(0, 0, width, height);
	    	icon.draw(canvas);
	    	icon.setBounds(oldBounds);
	        return new BitmapDrawable(thumb);
	    }
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Recycled row views are reused when the list provides them, but a new scaled bitmap
			// is still created on every call.
			if (convertView != null)
				view = convertView;
			else
				view = inflater.inflate(textViewResourceId, null);
			IconTextArrayItem item = items.get(position);
			TextView urlView = (TextView) view.findViewWithTag("url");
			urlView.setText(item.getUrl());
			ImageView imageView = (ImageView) view.findViewWithTag("icon");
			imageView.setImageDrawable(resizeIcon(item.getIconResource()));
			TextView textView = (TextView) view.findViewWithTag("title");
			textView.setText(item.getTitle());
			// Rows alternate in colour by position: even positions are black and odd ones are dark
			// grey (64, 64, 64).
			if (position % 2 == 0)
				view.setBackgroundColor(Color.BLACK);
			else
				view.setBackgroundColor(Color.rgb(64, 64, 64));
			return view;
		}
		
		
	}
	
    /**
     * One displayed row: the URL text, its icon, and the spinner label that matches the row's "no"
     * value.
     */
    public class IconTextArrayItem {
        private String url;
        private Drawable iconResource;
        private String title;

        public IconTextArrayItem(String url, Drawable iconResource, String title) {
            this.url = url;
            this.iconResource = iconResource;
            this.title = title;
        }

        public String getUrl() {
            return url;
        }
        public void setUrl(String url) {
            this.url = url;
        }        
        
		public Drawable getIconResource() {
			return iconResource;
		}
		public void setIconResource(Drawable iconResource) {
			this.iconResource = iconResource;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
    }
    
	/**
	 * ArrayAdapter shows each item's toString(), so the spinner displays name.
	 */
	private class SpinnerItem {
		String name;
		SpinnerItem(String name) { this.name = name; }
		@Override
        public String toString() { return name; }
	}    
    
}
