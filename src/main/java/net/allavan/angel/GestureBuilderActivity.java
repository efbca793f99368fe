package net.allavan.angel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The gestures of the private file galapagos_gesture: add one (an action of R.array.gesmenu,
 * action 0 with a URL, drawn in CreateGestureActivity), rename or delete one. gesture_db keeps
 * each gesture's action.
 */
public class GestureBuilderActivity extends ListActivity {

	private static GestureLibrary sStore;
	private ArrayAdapter<String> mAdapter;
	private OrochiDb odb;

	/** The gesture file that GesView reads and CreateGestureActivity writes. */
	public static GestureLibrary getStore() {
		return sStore;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gestures_list);
		odb = new OrochiDb(this);
		sStore = GestureLibraries.fromPrivateFile(this, "galapagos_gesture");
		mAdapter = new ArrayAdapter<String>(this, R.layout.gestures_item, R.id.text1, new ArrayList<String>()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView v = (TextView) super.getView(position, convertView, parent);
				ArrayList<Gesture> g = sStore.getGestures(getItem(position));
				if (g != null && g.size() > 0) {
					v.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), g.get(0).toBitmap(48, 48, 4, 0xffffff00)), null, null, null);
				}
				return v;
			}
		};
		setListAdapter(mAdapter);
		registerForContextMenu(getListView());
		findViewById(R.id.addButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addGesture();
			}
		});
		loadGestures();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		odb.close();
	}

	private void loadGestures() {
		sStore.load();
		List<String> names = new ArrayList<String>(sStore.getGestureEntries());
		Collections.sort(names);
		mAdapter.clear();
		mAdapter.addAll(names);
		if (names.isEmpty()) {
			Toast.makeText(this, R.string.gestures_empty, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		loadGestures();
	}

	/** Picks the action (and the URL for action 0), then draws the gesture. */
	private void addGesture() {
		final String[] actions = getResources().getStringArray(R.array.gesmenu);
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		final Spinner select = new Spinner(this);
		select.setId(R.id.ges_select);
		ArrayAdapter<String> a = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, actions);
		a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		select.setAdapter(a);
		final EditText url = new EditText(this);
		url.setId(R.id.ges_url);
		url.setSingleLine(true);
		url.setText("http://");
		box.addView(select);
		box.addView(url);
		new AlertDialog.Builder(this).setTitle(R.string.ges_button_add).setView(box)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					int action = select.getSelectedItemPosition();
					Intent i = new Intent(GestureBuilderActivity.this, CreateGestureActivity.class);
					i.putExtra("G_FLG", true);
					i.putExtra("G_NAME", actions[action]);
					i.putExtra("G_ACTION", action);
					i.putExtra("G_URL", url.getText().toString());
					startActivityForResult(i, 1);
				}
			}).setNegativeButton(R.string.cancel, null).show();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(mAdapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position));
		menu.add(0, 1, 0, R.string.gestures_edit);
		menu.add(0, 2, 0, R.string.gestures_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final String name = mAdapter.getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		if (item.getItemId() == 2) {
			sStore.removeEntry(name);
			sStore.save();
			odb.getWritableDatabase().delete("gesture_db", "name = ?", new String[] { name });
			Toast.makeText(this, R.string.gestures_delete_success, Toast.LENGTH_SHORT).show();
			loadGestures();
		} else {
			final EditText edit = new EditText(this);
			edit.setSingleLine(true);
			edit.setText(name);
			new AlertDialog.Builder(this).setTitle(R.string.gestures_edit).setView(edit)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						rename(name, edit.getText().toString().trim());
					}
				}).setNegativeButton(R.string.cancel, null).show();
		}
		return true;
	}

	private void rename(String from, String to) {
		if (to.length() == 0 || to.equals(from)) {
			return;
		}
		for (Gesture g : new ArrayList<Gesture>(sStore.getGestures(from))) {
			sStore.removeGesture(from, g);
			sStore.addGesture(to, g);
		}
		sStore.save();
		ContentValues cv = new ContentValues();
		cv.put("name", to);
		odb.getWritableDatabase().update("gesture_db", cv, "name = ?", new String[] { from });
		loadGestures();
	}
}
