/*
 * Shows stored memo images in a grid, newest row first, each with a date caption built from the
 * memo table in SQLite. Every grid position maps to one entry in mlist, which both the adapter and
 * the delete methods read and change. Tapping a cell opens Memo2 for that item, and its result
 * either sends the row's url back to this activity's caller or deletes the item. A long press
 * starts a multi-select mode whose menu deletes the checked items. dbHelper is created in onCreate
 * and closed in onDestroy.
 */
package net.allavan.angel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.MultiChoiceModeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Memo extends Activity implements OnItemClickListener {

    private ImageAdapter imageAdapter;
    private GridView gridview;
    /**
     * One map per memo row, in grid order: ID is the row id plus ".jpg" (also the image file
     * name), SD is the sd column as text ("1" means the file lives on external storage), and TI is
     * the caption.
     */
    private List<Map<String, String>> mlist = new ArrayList<Map<String, String>>();
    private OrochiDb dbHelper;
    /**
     * Index into mlist of the item last opened in Memo2. It is set from that activity's result,
     * and back_to_u and delete_img act on it.
     */
    private int currentPosition = 0;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the helper opened in onCreate.
        dbHelper.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the one onItemClick starts Memo2 with.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            int ch = 0;
            if (data != null) {
                // ch picks the follow-up action: 1 returns the url and finishes, 2 deletes the
                // item, and any other value only moves the selection.
                ch = data.getExtras().getInt("BKEY");
                currentPosition = data.getExtras().getInt("BGLP");
            }
            // The returned position is clamped to the last index before use, so with 5 items a
            // returned 9 becomes 4.
            if (currentPosition <= 0) currentPosition = 0;
            if (currentPosition >= mlist.size() - 1) {
                currentPosition = mlist.size() - 1;
            }
            gridview.setSelection(currentPosition);
            if (ch == 1) {
                // back_to_u only sets the result, so finish is called here to deliver BACK_URL to
                // the caller.
                back_to_u();
                finish();
            }
            if (ch == 2) delete_img();
        }
    }

    /**
     * Looks up the url column for the row behind currentPosition and sets it as the BACK_URL extra
     * with RESULT_OK. The loop keeps the last row read, and an empty string is sent if no row
     * matches.
     */
    public void back_to_u() {
        String fid = mlist.get(currentPosition).get("ID");
        // strip the ".jpg" extension to get the row id
        fid = fid.substring(0, fid.length() - 4);
        // For an ID of "12.jpg" the stripped text is "12", and the row id is 12.
        int dfid = Integer.parseInt(fid);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "select url from memo where _id=" + dfid;
        Cursor cur = db.rawQuery(sql, null); 
        String tmp = "";
        if (cur.moveToFirst()) {
            do {
                tmp = cur.getString(0);
            } while(cur.moveToNext());
        }
        cur.close();
        Intent intent = new Intent();
        intent.putExtra("BACK_URL", tmp);
        setResult(RESULT_OK, intent);
    }

    /**
     * Removes the row, the image file and the list entry at currentPosition, then moves the
     * selection to a neighbouring item.
     */
    public void delete_img() {
        String fid = mlist.get(currentPosition).get("ID");
        fid = fid.substring(0, fid.length() - 4);
        int iid = Integer.parseInt(fid);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try { db.delete("memo", "_id = " + iid, null); } catch (SQLException e) { }
        // The file location depends on SD: with "1" it is angel/memo under external storage,
        // otherwise it is an app-private file removed with deleteFile.
        if (mlist.get(currentPosition).get("SD").equals("1")) {
            String path = Environment.getExternalStorageDirectory().getPath();
            path += "/angel/memo/" + fid + ".jpg";
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        } else {
            deleteFile(fid + ".jpg");
        }
        // max is taken before the removal so that deleting the last item steps back one place.
        // With 3 items, deleting index 2 leaves position 1. Deleting the only item gives -1, which
        // finishes with RESULT_OK.
        int max = mlist.size() - 1;
        mlist.remove(currentPosition);
        imageAdapter.notifyDataSetChanged();
        if (currentPosition == max) currentPosition--;
        if (currentPosition >= 0) {
            gridview.setSelection(currentPosition);
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Does the same removal as delete_img for the given index, which shadows the field. It neither
     * notifies the adapter nor touches the selection, because the action-mode handler does both
     * once after its loop. Each removal shifts later indexes down by one.
     */
    public void delete_multi(int currentPosition) {
        String fid = mlist.get(currentPosition).get("ID");
        fid = fid.substring(0, fid.length() - 4);
        int iid = Integer.parseInt(fid);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try { db.delete("memo", "_id = " + iid, null); } catch (SQLException e) { }
        if (mlist.get(currentPosition).get("SD").equals("1")) {
            String path = Environment.getExternalStorageDirectory().getPath();
            path += "/angel/memo/" + fid + ".jpg";
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        } else {
            deleteFile(fid + ".jpg");
        }
        mlist.remove(currentPosition);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Memo2 gets the file name and the position, and hands a position back in its result.
        Intent i = new Intent(this, Memo2.class);
        i.putExtra("FNAME", mlist.get(position).get("ID")); 
        i.putExtra("FPOGL", position);
        startActivityForResult(i, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.memo_main);
        dbHelper = new OrochiDb(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Descending id order puts the newest memo first, and this order becomes the grid
        // positions.
        String sql = "select _id, sd, last_time from memo order by _id desc";
        Date date_t = new Date();
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Cursor cur = db.rawQuery(sql, null); 
        if (cur.moveToFirst()) {
            do {
                Map<String,String> m = new HashMap<String,String>();
                m.put("ID", cur.getInt(0) + ".jpg");
                m.put("SD", cur.getInt(1) + "");
                // When the app_lng string resource is "JA", the stored last_time text is shown as
                // is; otherwise it is parsed and reformatted.
                if (getResources().getString(R.string.app_lng).equals("JA")) {
                    m.put("TI", cur.getString(2));
                } else {
                    Date date_d;
                    // Text that fails to parse falls back to the current time, so the caption
                    // shows today.
                    try { date_d = sdf3.parse(cur.getString(2)); } catch (ParseException e) { date_d = date_t; }
                    // dates in the current year omit the year
                    if (sdf1.format(date_t).equals(sdf1.format(date_d))) {
                        // sdf2 is reused for every row, and applyPattern resets it each time.
                        // Same-year dates get an abbreviated month name and day, and other years
                        // get month/day/year.
                        sdf2.applyPattern("MMM d");
                    } else {
                        sdf2.applyPattern("MM/dd/yyyy");
                    }
                    m.put("TI", sdf2.format(date_d) + "");
                }
                mlist.add(m);
            } while(cur.moveToNext());
        }
        cur.close();
        gridview = (GridView) findViewById(R.id.gridview);
        gridview.setOnItemClickListener(this);
        imageAdapter = new ImageAdapter(this);
        gridview.setAdapter(imageAdapter);
        // In modal multi-choice mode, a long press starts the action mode handled below, while
        // plain taps outside that mode go to onItemClick.
        gridview.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridview.setMultiChoiceModeListener(new MultiChoiceModeListener() {

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.memo_del:
                        // Checked positions are mlist indexes as they stood before any deletion,
                        // which is why the loop must run from the end.
                        SparseBooleanArray ba = gridview.getCheckedItemPositions();
                        // walk backwards so removals don't shift pending positions
                        for (int i = mlist.size() - 1; i >= 0; i--) {
                            boolean checked = ba.get(i);
                            if (checked) delete_multi(i);
                        }
                        // Once every item is gone, the activity finishes with RESULT_OK.
                        if (mlist.size() == 0) {
                            setResult(RESULT_OK);
                            finish();
                        }
                        imageAdapter.notifyDataSetChanged();
                        // Ending the action mode clears the selection UI after the deletions.
                        mode.finish();
                        break;
                }
                return true;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                getMenuInflater().inflate(R.menu.memo, menu);
                mode.setTitle("Select Items");
                setSubtitle(mode);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) { }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return true; }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                setSubtitle(mode);
            }

            // Shows the checked count as the subtitle, with no subtitle at zero and a singular
            // wording at one.
            private void setSubtitle(ActionMode mode) {
                final int checkedCount = gridview.getCheckedItemCount();
                switch (checkedCount) {
                    case 0:
                        mode.setSubtitle(null);
                        break;
                    case 1:
                        mode.setSubtitle("One item selected");
                        break;
                default:
                        mode.setSubtitle("" + checkedCount + " items selected");
                        break;
                }
            }

        });
    }

    /**
     * Builds grid cells straight from mlist. Both item and id are just the position, and the count
     * follows mlist, so callers must notify after changing the list.
     */
    public class ImageAdapter extends BaseAdapter {

        private Context context;
        public ImageAdapter(Context c) { context = c; }
        public int getCount() { return mlist.size(); }
        public Object getItem(int position) { return position; }
        public long getItemId(int position) { return position; }

        /**
         * Reuses a recycled cell when one is given, then decodes the thumbnail in two passes:
         * first the bounds, then a subsampled image.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            InputStream is = null;
            Bitmap bitmap = null;
            StringView view;
            if (convertView == null) {
                view = new StringView(context);
            } else {
                view = ((StringView)convertView);
            }
            boolean check = true;
            try {
                // first pass reads only the bounds to pick a sample size
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                Map<String,String> m = mlist.get(position);
                String fname = m.get("ID");
                String sdinfo = m.get("SD");
                if (sdinfo.equals("1")) {
                    String path = Environment.getExternalStorageDirectory().getPath();
                    path += "/angel/memo/" + fname;
                    File file = new File(path);
                    if (file.exists()) {
                        is = new FileInputStream(path);
                    } else {
                        // A missing external file gets the alert icon, and clearing check skips
                        // both decode passes.
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_dialog_alert);
                        check = false;
                    }
                } else {
                    is = openFileInput(fname);
                }
                if (check) {
                    BitmapFactory.decodeStream(is, null, opt);
                    is.close();
                    // The sample size comes from the height divided by 110, so an 880-pixel-tall
                    // image gives 8. Heights under 110 give 0, which BitmapFactory treats like 1,
                    // meaning full size.
                    int d = opt.outHeight / 110;
                    opt.inJustDecodeBounds = false;
                    opt.inSampleSize = d;
                    // The first pass consumed the stream, so the same file is opened again for the
                    // real decode.
                    if (sdinfo.equals("1")) {
                        String path = Environment.getExternalStorageDirectory().getPath();
                        path += "/angel/memo/" + fname;
                        is = new FileInputStream(path);
                    } else {
                        is = openFileInput(fname);
                    }
                    bitmap = BitmapFactory.decodeStream(is, null, opt);
                    is.close();
                }
            } catch (FileNotFoundException e) { 
            } catch (OutOfMemoryError e) {
                // When decoding runs out of memory or throws any other exception, the stream is
                // closed and the alert icon is used. A FileNotFoundException is caught with
                // nothing done, so the cell gets a null bitmap.
                if (is != null) try { is.close(); } catch (IOException e1) { }
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_dialog_alert);
            } catch (Exception e) { 
                if (is != null) try { is.close(); } catch (IOException e1) { }
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_dialog_alert);
            }
            // The caption is set even when the image could not be loaded.
            view.setText(mlist.get(position).get("TI"));
            view.setImageBitmap(bitmap);
            return view;
        }

    }

    /**
     * A grid cell with a caption and an image, inflated from memo_item. It implements Checkable so
     * the GridView's choice mode can mark it as selected.
     */
    private class StringView extends LinearLayout implements Checkable {
    
        private TextView textView;
        private ImageView imageView;
        private boolean checked;

        public StringView(Context context) {
            super(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.memo_item, this, true);
            textView = (TextView)findViewById(R.id.textview);
            imageView = (ImageView)findViewById(R.id.imageview);
        }

        public void setText(String text) {
            textView.setText(text);
        }

        public void setImageBitmap(Bitmap bitmap) {
            imageView.setImageBitmap(bitmap);
        }

        @Override
        public void setChecked(boolean check) {
            // The background changes only when the state actually flips: memo_selecol when
            // checked, and the stateful drawable restored when unchecked.
            if (checked != check) {
                checked = check;
                if (checked) {
                    setBackgroundResource(R.color.memo_selecol);
                } else {
                    setBackgroundResource(R.drawable.color_stateful);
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
    static class ViewHolder { TextView textView; ImageView imageView; }

}
