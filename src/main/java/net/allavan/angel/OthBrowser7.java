/*
 * Manages a list of URLs stored in the "javas" table of an OrochiDb database. ref_now reloads the
 * sorted URLs into the list the adapter shows. The options menu and the edit context item both
 * open create_now, which replaces a URL through delete_now and insert_now. The delete item removes
 * a row directly.
 */
package net.allavan.angel;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class OthBrowser7 extends ListActivity 
{
	private OrochiDb odb;
	
	private List<String> items = new ArrayList<String>();
	
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		menu.add(0, 0, 0, R.string.js_st_ct4);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Only one options item is added, so any selection opens an empty input dialog for a new URL.
	 */
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		create_now("");

		return true;
	}

	
	
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		// The database helper lives from onCreate to here; every helper method reopens it through
		// odb.
		odb.close();
	}
	
	private void create_now(final String gl_url)
	{
		final EditText edtInput = new EditText(this);
		edtInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
		edtInput.setText(gl_url);
		edtInput.requestFocus();
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.pt_title4))
		.setView(edtInput)
		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Input of five characters or fewer is rejected with a toast and nothing is
				// written.
				if(edtInput.getText().toString().length() > 5){
					// Removes the old entry when editing (for a new entry this deletes rows whose
					// url is empty), then any existing copy of the new URL, so one row per URL
					// remains.
					delete_now(gl_url);
					delete_now(edtInput.getText().toString());
					insert_now(edtInput.getText().toString());
					
					ref_now();
					
					((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
				}else{
					Toast.makeText(OthBrowser7.this, getResources().getString(R.string.js_st_ct5), Toast.LENGTH_LONG).show();
				}
			}
		})
		.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		})
		.show();
	}

	private void delete_now(String gl_url) 
	{
		SQLiteDatabase db12 = odb.getWritableDatabase();
		try{
			// Matching uses a bound argument, so all rows with exactly this url are removed; SQL
			// errors are ignored.
			db12.delete("javas", "url = ?", new String[] { gl_url });
		}catch(SQLException exc){
			
		}
		
	}

	private void insert_now(String gl_url) 
	{
		SQLiteDatabase db14 = odb.getWritableDatabase();

		ContentValues cve = new ContentValues();
	
		cve.put("url", gl_url);
			
		try{
			db14.insert("javas", null, cve);
		}catch(SQLException exc){
			
		}
	}

	private void ref_now() 
	{
		items.clear();
		
		SQLiteDatabase db3 = odb.getReadableDatabase();
		// Alphabetical order means list positions change after every insert, so items must be
		// reloaded before positions are used again.
		String sql3 = "select url from javas order by url";
		Cursor c3 = db3.rawQuery(sql3, null);
		if (c3.moveToFirst())
		{
			do
			{
				items.add(c3.getString(0));
			}
			while (c3.moveToNext());
		}
		c3.close();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		
		// info.position indexes items directly, which holds because the adapter wraps this same
		// list.
		menu.setHeaderTitle(items.get(info.position));
		menu.add(0, 101, 0, getResources().getString(R.string.pt_app_7));
		menu.add(0, 102, 0, getResources().getString(R.string.pt_app_8));
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) 
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		final String gl_url = items.get(info.position);

		// Id 101 opens the edit dialog prefilled with the URL; id 102 deletes it at once and
		// reloads.
		switch(item.getItemId())
		{
		case 101:
			create_now(gl_url);
			break;

		case 102:
			delete_now(gl_url);
			ref_now();
			((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
			break;
		}
		
		return super.onContextItemSelected(item);
	}

	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		odb = new OrochiDb(this);
		ref_now();

		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items);
		setListAdapter(adapter);
		
		registerForContextMenu(getListView());
	}
}
