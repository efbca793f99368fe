/*
 * Shows the rows of the booklet table as a drag-sortable list and lets the user pick, add, edit or
 * delete entries. The adapter is filled from the database in order of st and then _id. setSort
 * writes the adapter's current order back into st, so each action that leaves the screen or
 * reloads from the database saves the order first. Picking a type "S" row returns its id to the
 * caller. Picking any other row opens Booknote to create an entry, and a saved Booknote result
 * triggers a reload.
 */
package net.allavan.angel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class Bookmarklet extends Activity {

	/**
	 * Both backgrounds use alpha 0x80, about half opacity: white marks the row at selectedPosition
	 * and orange the row at hoverPosition, as chosen in getView.
	 */
	private static final int SELECTED_BG_COLOR = Color.argb(0x80, 0xff, 0xff, 0xff);
	private static final int HOVER_BG_COLOR = Color.argb(0x80, 0xff, 0x66, 0x00);
	private DragnDropListView list;
	private OrochiDb odb;
	private ArrayAdapter<IntentItem> adapter = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		// Booknote sets RESULT_OK only after Save, so Cancel or back does not reload the list.
		if (resultCode == RESULT_OK)
			setRef();
	}

	/**
	 * Empties the adapter and refills it from the database, so it shows rows added, edited or
	 * deleted elsewhere; a query error is caught and leaves only the rows read before the failure.
	 */
	private void setRef() {
		adapter.clear();
		try {
			SQLiteDatabase db = odb.getReadableDatabase();
			String SQL = "select _id, title, type from booklet order by st, _id";
			Cursor c = db.rawQuery(SQL, null);
			if (c.moveToFirst()) {
				do {
					adapter.add(new IntentItem(c.getString(0), c
							.getString(1), c.getString(2)));
				} while (c.moveToNext());
			}
			c.close();
		} catch (android.database.SQLException e) {
		} catch (Exception e) {
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Persists the on-screen order: each item's adapter index becomes its st, so the third row
	 * gets st "2", and the next load by "order by st, _id" restores the same order. All updates
	 * run in one transaction, and if any update throws, endTransaction runs without
	 * setTransactionSuccessful and rolls every update back.
	 */
	private void setSort() {
		SQLiteDatabase db = odb.getWritableDatabase();
		db.beginTransaction();

		try {
			SQLiteStatement stmt = db
					.compileStatement("update booklet set st = ? where _id = ?");
			for (int i = 0; i < adapter.getCount(); ++i) {
				IntentItem item = adapter.getItem(i);
				stmt.bindString(1, "" + i);
				stmt.bindString(2, item.id);
				stmt.executeUpdateDelete();
			}
			stmt.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// Back saves the order before closing, and returning true keeps the default back
				// handling from also running.
				setSort();
				finish();
				return true;
			}

		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the database helper opened in onCreate.
		odb.close();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dda);
		odb = new OrochiDb(this);

		// Rows are added before the adapter is attached to the list, so the first layout already
		// shows the stored order.
		adapter = new StringArrayAdapter(this, R.layout.simple_list_item_1);
		try {
			SQLiteDatabase db = odb.getReadableDatabase();
			String SQL = "select _id, title, type from booklet order by st, _id";
			Cursor c = db.rawQuery(SQL, null);
			if (c.moveToFirst()) {
				do {
					adapter.add(new IntentItem(c.getString(0), c
							.getString(1), c.getString(2)));
				} while (c.moveToNext());
			}
			c.close();
		} catch (android.database.SQLException e) {
		} catch (Exception e) {
		}

		list = (DragnDropListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The order is saved before leaving, because the reload after a Booknote save
				// reads rows back by st and would otherwise lose any unsaved reordering.
				setSort();
				IntentItem item = adapter.getItem(position);
				// A type "S" row is returned to the caller as let_flg with RESULT_OK; a row of any
				// other type acts as the entry for adding a new row.
				if (item.type.equals("S")) {
					Intent i = new Intent();
					i.putExtra("let_flg", item.id);
					setResult(RESULT_OK, i);
					finish();
				} else {
					Intent i = new Intent(Bookmarklet.this, Booknote.class);
					// "NA" tells Booknote there is no existing row, and the clicked position
					// becomes the new row's st.
					i.putExtra("BOOK_ID", "NA");
					i.putExtra("BOOK_POSITION", position);
					startActivityForResult(i, 1);
				}
			}
		});

		registerForContextMenu(list);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo adapterinfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		IntentItem item = adapter.getItem(adapterinfo.position);
		// Only type "S" rows get the edit (item id 0) and delete (item id 1) menu; other rows show
		// an empty menu.
		if (item.type.equals("S")) {
			menu.setHeaderTitle(item.title);
			menu.add(0, 0, 0, R.string.sc_b10);
			menu.add(0, 1, 0, R.string.sc_b11);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The order is saved first, since the delete branch reloads by st and the edit branch
		// leads to a reload after a save.
		setSort();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem
				.getMenuInfo();
		IntentItem item = adapter.getItem(info.position);
		switch (menuItem.getItemId()) {
		case 0:
			Intent i = new Intent(this, Booknote.class);
			i.putExtra("BOOK_ID", item.id);
			i.putExtra("BOOK_POSITION", info.position);
			startActivityForResult(i, 1);
			break;
		case 1:
			SQLiteDatabase db = odb.getWritableDatabase();
			try {
				db.delete("booklet", "_id = ?", new String[] { item.id });
			} catch (android.database.SQLException e) {
			}
			// Reloads so the deleted row disappears and the adapter positions match the database
			// again.
			setRef();
			break;
		}
		return true;
	}

	/**
	 * One list entry: the row's _id, its display title and its type code, all read as strings from
	 * the cursor.
	 */
	private class IntentItem {
		private String id;
		private String title;
		private String type;

		private IntentItem(String id, String title, String type) {
			this.id = id;
			this.title = title;
			this.type = type;
		}
	}

	/**
	 * Adapter for the sortable list. The SortableAdapter methods set selectedPosition and
	 * hoverPosition, and getView colours each row from these two values.
	 */
	class StringArrayAdapter extends ArrayAdapter<IntentItem> implements DragnDropListView.SortableAdapter {

		/**
		 * -1 means no row, because no list position equals -1.
		 */
		private int selectedPosition = -1;

		private int hoverPosition = -1;

		private int resourceId1;

		public StringArrayAdapter(Context context, int resourceId1) {
			super(context, resourceId1);
			this.resourceId1 = resourceId1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			IntentItem intentItem = getItem(position);
			LayoutInflater inflater = (LayoutInflater) getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row view is inflated on every call, and convertView is not reused.
			View view = inflater.inflate(this.resourceId1, null);
			// When the two positions are equal, the selected row is drawn in the hover colour.
			// When both are -1, no position matches, so every row gets the plain alternating
			// background: row 0 black, row 1 dark grey, and so on.
			if (this.selectedPosition == this.hoverPosition) {
				if (position == this.selectedPosition) {
					view.setBackgroundColor(HOVER_BG_COLOR);
				} else if ((position % 2) == 0) {
					view.setBackgroundColor(Color.BLACK);
				} else {
					view.setBackgroundColor(Color.rgb(0x20, 0x20, 0x20));
				}
			} else if (position == this.selectedPosition) {
				view.setBackgroundColor(SELECTED_BG_COLOR);
			} else if (position == this.hoverPosition) {
				view.setBackgroundColor(HOVER_BG_COLOR);
			} else if ((position % 2) == 0) {
				view.setBackgroundColor(Color.BLACK);
			} else {
				view.setBackgroundColor(Color.rgb(0x20, 0x20, 0x20));
			}
			TextView title = (TextView) view.findViewById(android.R.id.text1);
			title.setText(intentItem.title);
			return view;
		}

		@Override
		public void setSelectedPosition(int position) {
			// Redraws only when the value changes, so repeated calls with the same position cause
			// no extra notifyDataSetChanged.
			if (this.selectedPosition != position) {
				this.selectedPosition = position;
				this.notifyDataSetChanged();
			}
		}

		@Override
		public void setHoverPosition(int position) {
			if (this.hoverPosition != position) {
				this.hoverPosition = position;
				this.notifyDataSetChanged();
			}
		}
	}
}
