/*
 * Lets the user reorder the bookmarks of one folder in a drag-and-drop list and saves the new
 * order. onCreate reads the folder's rows from the bookmarks2 table into a StringArrayAdapter,
 * whose selected and hover positions decide each row's background. Saving is started by menu item
 * 1 or the back key: it shows a spinner and starts a thread that executes this activity's run. run
 * writes each item's list index to st_no inside one transaction, then posts to handler, which on
 * the main thread returns RESULT_OK with the folder values and finishes. Menu item 0 leaves with
 * RESULT_CANCELED and writes nothing.
 */
package net.allavan.angel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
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

public class DragnDropActivity extends Activity implements Runnable {
    /**
     * Translucent white, alpha 128 of 255, used for the selected row when it differs from the
     * hover row.
     */
    private static final int SELECTED_BG_COLOR =
        Color.argb(128, 255, 255, 255);
    private static final int HOVER_BG_COLOR =
        Color.argb(128, 255, 102, 0); // Bright orange
    /**
     * Bookmark database helper: opened in onCreate, used by onCreate and by the save thread, and
     * closed in onDestroy.
     */
    private OrochiDb odb;

    private DragnDropListView      list;
    private ArrayAdapter<IntentItem> adapter = null;
    private ProgressDialog progressDialog;
    
    /**
     * Folder values read from the I_BF and I_LABEL extras; they select the rows shown and are
     * handed back unchanged in the result.
     */
    private int gl_bf = 0;
    private String gl_label = "";

    /**
     * The dialog shown here stays up until handler dismisses it after run ends. The thread
     * executes this activity's run method, which keeps the database writes off the main thread.
     */
    private void end_end() {

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getText(R.string.bmn_msg5));
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        
        Thread th = new Thread(this);
        th.start();
    }
    
    /**
     * Writes the current adapter order into st_no, so the row at index i gets st_no i. For items
     * whose ids are 7, 3 and 9 after dragging, row 7 gets 0, row 3 gets 1 and row 9 gets 2. All
     * updates share one transaction: if any execute throws, setTransactionSuccessful is skipped
     * and endTransaction rolls every update back.
     */
    public void run() {
    	SQLiteDatabase db  = odb.getWritableDatabase();
        
        db.beginTransaction();	//トランザクション開始 
        
        try {
            SQLiteStatement stmt = db.compileStatement("update bookmarks2 set st_no = ? where _id = ?");
            IntentItem st1;
        
            for (int i = 0; i < adapter.getCount(); i++) {
    	    	st1 = adapter.getItem(i);
    	    	
                stmt.bindString(1, "" + i);
                stmt.bindString(2, st1.id);
    			
                stmt.execute();
            }
            stmt.close();
        
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // Sent in finally, so the dialog is dismissed and the activity finishes even when the
            // updates were rolled back.
            handler.sendEmptyMessage(0);
        }
    }
    
    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there,
     * where the dialog can be dismissed.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            
            Intent i = new Intent();
            i.putExtra("BK_D_BF", gl_bf);
            i.putExtra("BK_D_LABEL", gl_label);
            setResult(RESULT_OK, i);
            finish();
        }
    };
    
    /* create menu */
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = super.onCreateOptionsMenu(menu);
        
        int order = 0;
        MenuItem menu1;
        // Both items use order 0. Id 0 cancels without saving and id 1 saves, as handled in
        // onOptionsItemSelected.
        menu1 = menu.add(Menu.NONE, 0, order, R.string.bkmk_add_02);
        menu1.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        menu1 = menu.add(Menu.NONE, 1, order, R.string.bkmk_add_03);
        menu1.setIcon(R.drawable.ic_menu_emoticons);
        
        return ret;
    }
    
    /* 応答処理 */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        
        switch (item.getItemId()) {
            case 0:
                setResult(RESULT_CANCELED);
                finish();
                break;

            case 1:
                end_end();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        
        return ret;
    }

    /* スレッドを動かすための処理 */
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int action = event.getAction();

        if (action == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    end_end();
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
    
    protected void onDestroy() {
        super.onDestroy();
        odb.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        setContentView(R.layout.dda);
        
        odb = new OrochiDb(this);
        
        adapter = new StringArrayAdapter(this, R.layout.simple_list_item_3, R.layout.labelitem2);

        Cursor c1 = null;

        Intent i_flg = getIntent();
        if (i_flg != null) {
            gl_bf = i_flg.getExtras().getInt("I_BF");
            gl_label = i_flg.getExtras().getString("I_LABEL");
        }
        
        SQLiteDatabase db  = odb.getReadableDatabase();
        
        String position = "0";
        String parent = "0";
        // Rows come back in saved st_no order, and ties are broken by newest last_time and then
        // highest _id, so rows with equal st_no still keep a fixed order.
        final String sql2 = "select title, url, istype, _id from bookmarks2 where parent=? and position=? order by st_no, last_time desc, _id desc";
    	
        // With I_BF 3 and I_LABEL "x" the query uses parent "x" and position "3"; with I_BF 0 both
        // arguments stay "0", whatever the label is.
        if(gl_bf != 0) {
            position = "" + gl_bf;
            parent = gl_label;
        }
        c1 = db.rawQuery(sql2, new String[]{parent, position});
        // Columns follow the select list (title, url, istype, _id), so istype becomes
        // IntentItem.type and _id becomes the id that run writes st_no for.
        if (c1 != null && c1.moveToFirst()) {
        	do {
                adapter.add(new IntentItem(c1.getString(0), c1.getString(1), c1.getString(2), c1.getString(3)));
        	} while (c1.moveToNext());
        }
        c1.close();
        
        list = (DragnDropListView)findViewById(R.id.list);
        list.setAdapter(adapter);
    }
    
    /**
     * One bookmark row. Type "B" marks rows shown with a URL line, and id is the _id that run
     * updates.
     */
    private class IntentItem {
        private String title;
        private String url;
        private String type;
        private String id;
        
        private IntentItem(String title, String url, String type, String id) {
            this.title = title;
            this.url = url;
            this.type = type;
            this.id = id;
        }
    }

    /**
     * Implements DragnDropListView.SortableAdapter. The stored selected and hover positions are -1
     * when unset, and they only change row colors.
     */
    class StringArrayAdapter
            extends ArrayAdapter<IntentItem>
            implements DragnDropListView.SortableAdapter {
        private int                selectedPosition = -1;
        private int                hoverPosition    = -1;
        private int                resourceId1;
        private int                resourceId2;

        public StringArrayAdapter(Context context, int resourceId1, int resourceId2) {
            super(context, resourceId1);
            this.resourceId1 = resourceId1;
            this.resourceId2 = resourceId2;
        }

        /**
         * Picks the layout by type: "B" rows use resourceId1 and show title and url, while other
         * rows use resourceId2 and show the title only.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            IntentItem intentItem = getItem(position);

            LayoutInflater inflater = (LayoutInflater)getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View            view;
            if(intentItem.type.equals("B")) {
                view = inflater.inflate(resourceId1, null);
            } else {
                view = inflater.inflate(resourceId2, null);
            }
            
            // When selected and hover are the same position, that row gets the hover color. Both
            // are -1 while idle, which matches no position, so every row is striped. Otherwise,
            // with selected 2 and hover 5, row 2 gets SELECTED_BG_COLOR and row 5 gets
            // HOVER_BG_COLOR.
            if (selectedPosition == hoverPosition) {
                if (position == selectedPosition)
                    view.setBackgroundColor(HOVER_BG_COLOR);
                else if(intentItem.type.equals("B")) {
                    // Stripes alternate by position parity: "B" rows use black and dark gray, and
                    // other rows use two lighter grays.
                    if (position % 2 == 0) {
                        view.setBackgroundColor(Color.BLACK);
                    } else {
                        view.setBackgroundColor(Color.rgb(32, 32, 32));
                    }
                } else {
                	if (position % 2 == 0) {
                        view.setBackgroundColor(Color.rgb(64, 64, 64));
                    } else {
                        view.setBackgroundColor(Color.rgb(72, 72, 72));
                    }
                }
            }
            else {
                if (position == selectedPosition)
                    view.setBackgroundColor(SELECTED_BG_COLOR);
                else if (position == hoverPosition)
                    view.setBackgroundColor(HOVER_BG_COLOR);
                else if(intentItem.type.equals("B")) {
                    if (position % 2 == 0) {
                        view.setBackgroundColor(Color.BLACK);
                    } else {
                        view.setBackgroundColor(Color.rgb(32, 32, 32));
                    }
                }else {
                	if (position % 2 == 0) {
                        view.setBackgroundColor(Color.rgb(64, 64, 64));
                    } else {
                        view.setBackgroundColor(Color.rgb(72, 72, 72));
                    }
                }
            }

            TextView textView = (TextView)view.findViewById(android.R.id.text1);
            textView.setText(intentItem.title);
            
            if(intentItem.type.equals("B")) {
                textView = (TextView)view.findViewById(android.R.id.text2);
                textView.setText(intentItem.url);
            }

            return view;
        }

        /**
         * Redraws only when the position actually changes, so repeated calls with the same value
         * skip notifyDataSetChanged; setHoverPosition follows the same rule.
         */
        public void setSelectedPosition(int position) {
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
    };
}
