/*
 * Shows scripts from ScriptDatabase in a list backed by an activity-managed cursor, with a title,
 * a description and an enabled checkbox per row. A tap toggles the row's enabled state and
 * requeries the cursor so the checkbox redraws. A long press offers opening the script's source in
 * SrcView or deleting it, and a delete also requeries. The database is opened in onCreate and
 * closed in onDestroy.
 */
package net.allavan.angel;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.SimpleCursorAdapter;

public class ScriptListActivity extends ListActivity{
	private ScriptDatabase scriptdb = null;
	private SimpleCursorAdapter adapter = null;
	@Override
	public void onCreate(Bundle icicle){
		super.onCreate(icicle);
		setContentView(R.layout.act_scriptlist);
		
		this.scriptdb = new ScriptDatabase(this);
		final Cursor cur = this.scriptdb.getScripts();
		// The activity deactivates and requeries this cursor along with its own lifecycle.
		this.startManagingCursor(cur);
		this.adapter = new SimpleCursorAdapter(this,
				R.layout.item_script, cur, new String[] {"title", "descrip", "enabled"},
				new int[] {R.id.script_title,R.id.script_descrip,R.id.script_enabled});
		
		// Only the enabled column needs custom binding, since it is stored as an integer: 1 checks
		// the box and any other value clears it. Returning false for other views keeps the
		// adapter's default text binding.
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				boolean res = false;
				switch (view.getId()) {
				case R.id.script_enabled:
					if (view instanceof CheckBox) {
						boolean enabled = cursor.getInt(columnIndex) == 1;
						((CheckBox)view).setChecked(enabled);
						res = true;
					}
					break;
				}
				return res;
			}
		});
		
		this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// id is the row's _id value, which SimpleCursorAdapter supplies from the cursor.
				scriptdb.toggleEnabled(id);
				cur.requery();
			}
		});
		
		this.setListAdapter(this.adapter);
		this.registerForContextMenu(this.getListView());
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		this.scriptdb.close();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		// info.id is the long-pressed row's id, captured for both menu listeners.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		MenuItem src = menu.add(R.string.manage_src);
		src.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			  public boolean onMenuItemClick(MenuItem item) {
				  String url = "";
				  String ua = "";
				  Cursor srcCursor = scriptdb.getSrc(info.id);
				  // If several rows match, the last one's values are used; with none, both extras
				  // are sent as empty strings.
				  if(srcCursor.moveToFirst()){
					  do{
						  url = srcCursor.getString(0);
						  ua = srcCursor.getString(1);
					  }while(srcCursor.moveToNext());
				  }
				  srcCursor.close();
				  Intent srcIntent = new Intent(ScriptListActivity.this,SrcView.class);
				  srcIntent.putExtra("SRC_URL", url);
				  srcIntent.putExtra("SRC_MYU", ua);
				  startActivity(srcIntent);
				  return true;
			  }
		});
		MenuItem delete = menu.add(R.string.manage_delete);
		delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			  public boolean onMenuItemClick(MenuItem item) {
				  scriptdb.deleteScript(info.id);
				  adapter.getCursor().requery();
				  return true;
			  }
		});
	}

}
