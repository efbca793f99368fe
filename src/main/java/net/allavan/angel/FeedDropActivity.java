/*
 * Shows the feed rows in a DragnDropListView so their order can be changed, then writes each row's
 * position into the "no" column. Rows are copied once in onCreate, in FeedActivity's order, into
 * an ArrayAdapter whose selected and hover positions are set through its SortableAdapter methods
 * and drive highlighting. Pressing Back or the save item shows a spinner and starts a thread that
 * updates each row by _id. When that thread ends, the handler dismisses the spinner and finishes
 * with RESULT_OK, which makes FeedActivity requery. The cancel item finishes with result code 0
 * without writing anything.
 */
package net.allavan.angel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class FeedDropActivity extends Activity implements Runnable {

	public static final Uri CONTENT_HEADER_URI = Uri
			.parse("content://net.allavan.angel.rss/rssheader");
	/**
	 * Alpha 128 out of 255 makes both colours half transparent: white marks the dragged row and
	 * orange marks the drop target.
	 */
	private static final int SELECTED_BG_COLOR = Color.argb(128, 255, 255, 255);
	private static final int HOVER_BG_COLOR = Color.argb(128, 255, 102, 0);

	private DragnDropListView list;

	private ArrayAdapter<IntentItem> adapter = null;

	private ProgressDialog progressDialog;

	/**
	 * Created on the UI thread as a field, so handleMessage runs there and can dismiss the dialog
	 * and finish. It is reached only from the finally in run.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			Intent i = new Intent();

			setResult(RESULT_OK, i);
			finish();
		}
	};

	private void end_end() {
		// The dialog is assigned before the thread starts, so handleMessage always finds it set.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getText(R.string.bmn_msg5));
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
		Thread thread = new Thread(this);
		thread.start();
	}

	public void run() {
		try {
			// Each row's current index becomes its "no", stored as a string: the first row gets
			// "0" and the third gets "2".
			for (int i = 0; i < adapter.getCount(); i++) {
				IntentItem item = adapter.getItem(i);
				ContentValues values = new ContentValues();
				values.put("no", "" + i);
				String where = "_id = ?";
				getContentResolver().update(CONTENT_HEADER_URI, values, where,
						new String[] { item.id });
			}
		} finally {
			// Sent even if an update throws, so the spinner is still dismissed and the screen
			// still closes.
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, 0, 0, R.string.bkmk_add_02).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(0, 1, 0, R.string.bkmk_add_03).setIcon(
				R.drawable.ic_menu_emoticons);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case 0:
			// Result code 0 equals RESULT_CANCELED, so FeedActivity does not requery.
			setResult(0);
			finish();
			break;
		case 1:
			end_end();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// Back saves the order just as the save item does, and the key-down event is
				// consumed.
				end_end();
				return true;
			default:
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.dda);

		adapter = new StringArrayAdapter(this, R.layout.simple_list_item_3);
		// Columns are read by index: 0 is the title, 1 the feed URL and 2 the _id used as the
		// update key.
		String[] projection = new String[] { "title text", "feed_url", "_id" };
		String orderBy = " no, create_time DESC ";
		Cursor c1 = getContentResolver().query(FeedDropActivity.CONTENT_HEADER_URI,
				projection, null, null, orderBy);
		if (c1 != null) {
			if (c1.moveToFirst()) {
				do {
					adapter.add(new IntentItem(c1.getString(0),
							c1.getString(1), c1.getString(2)));
				} while (c1.moveToNext());
			}
			// The list then works only on the in-memory copies, so the cursor can be closed.
			c1.close();
		}

		list = (DragnDropListView) findViewById(R.id.list);
		list.setAdapter(adapter);
	}

	class StringArrayAdapter extends ArrayAdapter<IntentItem> implements
			DragnDropListView.SortableAdapter {
		private int resourceId1;
		private int selectedPosition = -1;
		private int hoverPosition = -1;

		public StringArrayAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			this.resourceId1 = textViewResourceId;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			IntentItem intentItem = getItem(position);

			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row view is inflated on every call; convertView is not reused.
			View view = inflater.inflate(resourceId1, null);

			// highlight the dragged row and the drop target, else alternate row colours
			if (selectedPosition == hoverPosition) {
				if (position == selectedPosition) {
					view.setBackgroundColor(HOVER_BG_COLOR);
				} else if (position % 2 == 0) {
					view.setBackgroundColor(Color.BLACK);
				} else {
					view.setBackgroundColor(Color.rgb(32, 32, 32));
				}
			} else if (position == selectedPosition) {
				view.setBackgroundColor(SELECTED_BG_COLOR);
			} else if (position == hoverPosition) {
				view.setBackgroundColor(HOVER_BG_COLOR);
			} else if (position % 2 == 0) {
				view.setBackgroundColor(Color.BLACK);
			} else {
				view.setBackgroundColor(Color.rgb(32, 32, 32));
			}

			TextView title = (TextView) view.findViewById(android.R.id.text1);
			title.setText(intentItem.title);
			TextView url = (TextView) view.findViewById(android.R.id.text2);
			url.setText(intentItem.url);

			return view;
		}

		public void setSelectedPosition(int position) {
			// Redraws only when the value actually changes, so repeated calls with the same
			// position cost nothing.
			if (selectedPosition != position) {
				selectedPosition = position;
				notifyDataSetChanged();
			}
		}

		public void setHoverPosition(int position) {
			if (hoverPosition != position) {
				hoverPosition = position;
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * One copied row: the title and feed URL shown in the list, and the _id that run uses to write
	 * the new order.
	 */
	private class IntentItem {
		private String title;
		private String url;
		private String id;

		private IntentItem(String title, String url, String id) {
			this.title = title;
			this.url = url;
			this.id = id;
		}
	}

}
