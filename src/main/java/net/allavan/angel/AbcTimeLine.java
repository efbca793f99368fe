/*
 * Shows the saved memos in the chizu_memo table as a newest-first list, and lets each one be moved
 * to on the hosting map, edited or deleted. setDB copies every row into mlist as string maps, and
 * the inner adapter draws straight from that shared list, so mlist must be refilled before the
 * adapter is notified. A tap hands the row's lat and lng to the enclosing AbcMap. The context menu
 * opens AbcTimePost in edit mode, or deletes the row from both the table and mlist. The database
 * helper lives from onCreate to onDestroy.
 */
package net.allavan.angel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AbcTimeLine extends Activity {
  /**
   * One map per table row, with keys id, name, lat, lng, com and date; list positions equal mlist
   * indices, which the click and context-menu handlers rely on.
   */
  List<Map<String, String>> mlist = new ArrayList<Map<String, String>>();
  private OrochiDb dbHelper;

  ListView listView = null;

  public void setDB() {
    
    // Clearing first makes a reload replace rather than append; the adapter is not notified here,
    // setNN does that.
    mlist.clear();
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    String isql = "select _id, location, lat, lng, memo, date from chizu_memo order by _id desc";
    Cursor icur = db.rawQuery(isql,null);
    if (icur.moveToFirst()) {
      do {
        Map<String, String> tl_map = new HashMap<String, String>();
        tl_map.put("id",icur.getString(0));
        tl_map.put("name",icur.getString(1));
        // Concatenation turns a null column into the text "null", which then fails to parse in
        // move_position and becomes 0.
        tl_map.put("lat",""+icur.getString(2));
        tl_map.put("lng",""+icur.getString(3));
        tl_map.put("com",icur.getString(4));
        tl_map.put("date",icur.getString(5));
        mlist.add(tl_map);
      } while (icur.moveToNext());
    }
    icur.close();
  }

  public void setNN() {
    
    ((AbcTimeLineAdapter)listView.getAdapter()).notifyDataSetChanged();
  } 

  @Override
  protected void onResume() {

    super.onResume();

    SharedPreferences rprefs = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor reditor = rprefs.edit();
    reditor.putInt("abc-current",1);  // abc current
    reditor.commit();

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    dbHelper.close();
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.abc_tl);
    dbHelper = new OrochiDb(this);

    setDB();

    listView = (ListView)findViewById(R.id.list_tl);
    listView.setAdapter(new AbcTimeLineAdapter(this));

    // set empty view
    View v  = LayoutInflater.from(this).inflate(R.layout.empty_chizu, null);
    addContentView(v,new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
    listView.setEmptyView(v);

    listView.setOnItemClickListener(new OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        move_position(position);

      }
    });

    registerForContextMenu(listView); // menu

    setResultToParent(Activity.RESULT_CANCELED, null); 

  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    
    super.onCreateContextMenu(menu, view, menuInfo);
    menu.add(0, 0, 0, R.string.app_23);  // edit
    menu.add(0, 1, 0, R.string.app_24);  // delete
  }   

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

    switch (item.getItemId()) {
    case 0:
      {
      
        // When this runs inside a parent activity, the edit screen is started from the parent, so
        // request code 99 and its result return to the parent.
        Activity abc_flg = getParent();
        if (abc_flg == null) {abc_flg = this;}
        

        Intent intent0 = new Intent(this, AbcTimePost.class);
        // flg 1 selects AbcTimePost's update branch, which reads id and memo instead of lat, lng
        // and address.
        intent0.putExtra("flg",1);  
        intent0.putExtra("id",mlist.get(info.position).get("id"));
        intent0.putExtra("memo",mlist.get(info.position).get("com"));
        abc_flg.startActivityForResult(intent0, 99);
        
        return true; 

      }
    case 1: 
      {  
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        

        try {
          // info.position indexes mlist directly because adapter rows and item ids are mlist
          // positions; removing the same index next keeps mlist in step without rerunning setDB.
          db.delete("chizu_memo","_id = ?", new String[]{mlist.get(info.position).get("id")});

        } catch(SQLException e) {

        }

        mlist.remove(info.position);

        ((AbcTimeLineAdapter)listView.getAdapter()).notifyDataSetChanged();
        
        // Requires the enclosing activity, or this one when it has no parent, to be an AbcMap, or
        // the cast throws ClassCastException.
        AbcMap map = (AbcMap)(getParent() == null ? this : getParent());
        map.setCC();

        return true; 
      }
    default:
      return super.onContextItemSelected(item);
    }
  }
  

  /**
   * Sets the result code on the enclosing activity when there is one, otherwise on this one;
   * onCreate uses it to preset RESULT_CANCELED with no data.
   */
  private void setResultToParent(int resultCode, Intent data) {
   Activity parent = getParent();
  
   if (parent == null) {
     parent = this;
   }
   parent.setResult(resultCode, data);
  }

  /**
   * Reads the outer activity's mlist directly, so once notified, getCount and getView reflect its
   * current contents.
   */
  private class AbcTimeLineAdapter extends BaseAdapter {
    private Context mContext;

    public AbcTimeLineAdapter(Context context){

      mContext = context;

    }
    
    public int getCount() {
      return mlist.size();
    }
    public Object getItem(int position) {
      return null;
    }
    public long getItemId(int position) {
      return position;
    }

    /**
     * Reuses the recycled row when given one and inflates abc_tl_row only when convertView is
     * null; all three texts are reset so a recycled row keeps no old entry's text.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
      Map<String, String> map = mlist.get(position);
      View view = convertView;

      if (view == null) {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.abc_tl_row, null);
      }

      TextView name = (TextView)view.findViewById(R.id.abc_tl_name);
      name.setText(map.get("name"));

      TextView com = (TextView)view.findViewById(R.id.abc_tl_com);
      com.setText(map.get("com")); 

      TextView date = (TextView)view.findViewById(R.id.abc_tl_date);
      date.setText(map.get("date"));

      return view;

    }

  }

  public void move_position(int i) {  // move

    
    Map<String, String> row  = mlist.get(i);

    // A value that is not a plain integer, such as "null" or "12.5", throws NumberFormatException
    // and leaves 0, while "123" parses to 123.
    int b_lat = 0;
    try { 
      b_lat = Integer.parseInt(row.get("lat"));
    } catch (Exception e) {}; 
    int b_lng = 0;
    try { 
      b_lng = Integer.parseInt(row.get("lng"));
    } catch (Exception e) {}; 

    AbcMap b = (AbcMap)(getParent() == null ? this : getParent());

    b.move_one2(b_lat,b_lng);

    return;
  }

}
