package net.allavan.angel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//スレッドの扱い
//ブックマークの追加編集、削除
//ブックマーク用の独自のデータベース

public class Bookmark extends Activity implements AdapterView.OnItemClickListener, Runnable, FileListDialog.onFileListDialogListener {
	private List<Map<String, String>> mlist = new ArrayList<Map<String, String>>();
	private int gl_run_flg = 0;
	private int tmp_ts = 1;
	private String gl_efilename = "";
	private String gl_imp_file = "";
	private ProgressDialog progressDialog;
	private int _position = 0;

	private List<Map<String, String>> mlist2 = new ArrayList<Map<String, String>>();
	private OrochiDb odb;
	private ListView list1;
	private int e_position = 0;
	private int e_parent = 0;

	private View bookEditView = null;
	private boolean alway_new = false;
	private String google_id;
	private String google_pass;
	private LinearLayout tmp_ll_l;
	private LinearLayout tmp_ll_r;
	private StringBuffer sb;

	// バックグラウンド処理の結果を受け取る
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
			case 7:
				mlist.clear();
				if (_position == 0) {
					view_refresh();
				} else {
					view_label(mlist2.get(_position).get("_parent"), "" + _position);
				}
				((BrowserBookmarksAdapter) list1.getAdapter()).notifyDataSetChanged();
				progressDialog.dismiss();
				progressDialog = null;
				break;
			case 6:
				SharedPreferences prefs_down6 = PreferenceManager.getDefaultSharedPreferences(Bookmark.this);
				Toast.makeText(Bookmark.this, getResources().getText(R.string.set_sd_txt3) + "\n\n"
						+ prefs_down6.getString("DL_DIR2", Environment.getExternalStorageDirectory().getPath() + "/download") + "/"
						+ gl_efilename, Toast.LENGTH_LONG).show();
				progressDialog.dismiss();
				progressDialog = null;
				break;
			case 8:
				Toast.makeText(Bookmark.this, getResources().getText(R.string.bkmk_add_09), Toast.LENGTH_LONG).show();
				progressDialog.dismiss();
				progressDialog = null;
				break;
			case 9:
				Toast.makeText(Bookmark.this, getResources().getText(R.string.set_sd_txt4), Toast.LENGTH_LONG).show();
				progressDialog.dismiss();
				progressDialog = null;
				break;
			case 10:
				mlist.clear();
				if (_position == 0) {
					view_refresh();
				} else {
					view_label(mlist2.get(_position).get("_parent"), "" + _position);
				}
				((BrowserBookmarksAdapter) list1.getAdapter()).notifyDataSetChanged();
				Toast.makeText(Bookmark.this, getResources().getText(R.string.bkmk_add_10), Toast.LENGTH_LONG).show();
				progressDialog.dismiss();
				progressDialog = null;
				break;
			default:
				break;
			}
		}
	};

	private Intent createShortcutIntent(String url, String title) {
		Intent i = new Intent();
		Intent shortcutIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		shortcutIntent.setClassName("net.allavan.angel", "net.allavan.angel.Angel");
		i.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		i.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
		i.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this,
				R.drawable.shortcut_bookmark));

		i.putExtra("duplicate", false);
		return i;
	}

	private void setResultToParent(int resultCode, Intent data) {
		Activity parent = getParent() == null ? this : getParent();
		parent.setResult(resultCode, data);
	}

	public void setFTitle(String title) {
		String prefix = "";
		for (int i = 0; i < _position; i++) {
			prefix = prefix + getResources().getString(R.string.acbar_book1);

		}
		Activity parent = getParent() == null ? this : getParent();
		parent.setTitle(prefix + title);
	}

	public void set_p_title() {

		String title = mlist2.get(_position).get("_title");
		setFTitle(title);
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onDestroy() {
		super.onDestroy();
		odb.close();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.book);

		String label_msg = "";
		String position_msg = "";
		Bundle b = getIntent().getExtras();
		if (b != null) {
			try {
				label_msg = b.getString("LABEL");
				position_msg = b.getString("POSITION");
			} catch (Exception e) {
			}
			if (label_msg == null) {
				label_msg = "";
			}
			if (position_msg == null) {
				position_msg = "";
			}
		}

		odb = new OrochiDb(this);
		list1 = (ListView) findViewById(R.id.list);
		list1.setOnItemClickListener(this);
		list1.setOnCreateContextMenuListener(this);

		int tmp_p_top = 0;
		int tmp_p_end = 0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		google_id = prefs.getString("google-id", "");
		google_pass = prefs.getString("google-pass", "");
		_position = prefs.getInt("position-last", 0);
		alway_new = prefs.getBoolean("alway_new", false);
		boolean lllr = prefs.getBoolean("book_lllr", true);
		boolean book_kioku = prefs.getBoolean("book_kioku", true);	//ブックマークの階層を記憶する

		if (label_msg.length() > 0) {

			try {
				_position = Integer.parseInt(position_msg);
			} catch (Exception ex) {
				_position = 0;
			}
			for (int i = 0; i < _position; i++) {
				Map<String, String> map2 = new HashMap<String, String>();
				map2.put("_parent", "0");
				map2.put("_title", getResources().getString(R.string.tab_bookmarks));
				map2.put("_position-top", "0");
				map2.put("_position-end", "0");
				mlist2.add(map2);

				SharedPreferences.Editor editor4 = prefs.edit();
				editor4.putInt("position-top" + i, 0);
				editor4.putInt("position-end" + i, 0);

				editor4.putString("position-parent" + i, "0");
				editor4.putString("position-title" + i, getResources().getString(R.string.tab_bookmarks));

				editor4.commit();
			}
			String lt_title = set_title(label_msg);
			Map<String, String> map2 = new HashMap<String, String>();
			map2.put("_parent", label_msg);
			map2.put("_title", lt_title);
			map2.put("_position-top", "0");
			map2.put("_position-end", "0");
			mlist2.add(map2);
			view_label(label_msg, position_msg);
			setFTitle(lt_title);

			SharedPreferences.Editor editor2 = prefs.edit();
			editor2.putInt("position-last", _position);
			editor2.putInt("position-top" + _position, 0);
			editor2.putInt("position-end" + _position, 0);

			editor2.putString("position-parent" + _position, label_msg);
			editor2.putString("position-title" + _position, lt_title);

			editor2.commit();
		} else if (_position != 0 && book_kioku) {
			for (int j = 0; j <= _position; j++) {
				tmp_p_top = prefs.getInt("position-top" + j, 0);
				tmp_p_end = prefs.getInt("position-end" + j, 0);

				Map<String, String> map2 = new HashMap<String, String>();
				map2.put("_parent", prefs.getString("position-parent" + j, "0"));
				map2.put("_title", prefs.getString("position-title" + j, getResources().getString(R.string.tab_bookmarks)));
				map2.put("_position-top", "" + tmp_p_top);
				map2.put("_position-end", "" + tmp_p_end);
				mlist2.add(map2);
			}

			view_label(prefs.getString("position-parent" + _position, "0"), "" + _position);
			setFTitle(prefs.getString("position-title" + _position, getResources().getString(R.string.tab_bookmarks)));
		} else {
			if (book_kioku) {
			tmp_p_top = prefs.getInt("position-top0", 0);
			tmp_p_end = prefs.getInt("position-end0", 0);
			} else {
				_position = 0;
				tmp_p_top = 0;
				tmp_p_end = 0;
			}
			Map<String, String> map2 = new HashMap<String, String>();
			map2.put("_parent", "0");
			map2.put("_title", getResources().getString(R.string.tab_bookmarks));
			map2.put("_position-top", "" + tmp_p_top);
			map2.put("_position-end", "" + tmp_p_end);
			mlist2.add(map2);
			view_refresh();
		}

		list1.setAdapter(new BrowserBookmarksAdapter(this));
		if (mlist.size() == 0 && _position == 0) {
			Toast.makeText(this, getResources().getText(R.string.bmn_msg9), Toast.LENGTH_SHORT).show();
		} else {
			list1.setSelectionFromTop(tmp_p_top, tmp_p_end);
		}

        ImageButton a_l1 = new ImageButton(this);
        a_l1.setImageResource(R.drawable.folder);
        a_l1.setBackgroundColor(getResources().getColor(R.color.toumei));
        a_l1.setAlpha(200);
        a_l1.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		onItemSelected(11);
        	}
        });

        ImageButton a_l2 = new ImageButton(this);
        a_l2.setImageResource(R.drawable.copy2);
        a_l2.setBackgroundColor(getResources().getColor(R.color.toumei));
        a_l2.setAlpha(200);
        a_l2.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		onItemSelected(12);
        	}
        });

        tmp_ll_l = new LinearLayout(this);
        tmp_ll_l.setOrientation(LinearLayout.HORIZONTAL);
        tmp_ll_l.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        tmp_ll_l.addView(a_l1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tmp_ll_l.addView(a_l2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageButton a_r1 = new ImageButton(this);
        a_r1.setImageResource(R.drawable.pop_up);
        a_r1.setBackgroundColor(getResources().getColor(R.color.toumei));
        a_r1.setAlpha(200);
        a_r1.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		onItemSelected(13);
        	}
        });

        ImageButton a_r2 = new ImageButton(this);
        a_r2.setImageResource(R.drawable.sort_by_size);
        a_r2.setBackgroundColor(getResources().getColor(R.color.toumei));
        a_r2.setAlpha(200);
        a_r2.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		onItemSelected(4);
        	}
        });

        tmp_ll_r = new LinearLayout(this);
        tmp_ll_r.setOrientation(LinearLayout.HORIZONTAL);
        tmp_ll_r.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        tmp_ll_r.addView(a_r1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tmp_ll_r.addView(a_r2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addContentView(tmp_ll_l, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        addContentView(tmp_ll_r, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        if (! lllr) {
        	tmp_ll_l.setVisibility(View.GONE);
            tmp_ll_r.setVisibility(View.GONE);
        }

	}

	public void view_refresh() {

		SQLiteDatabase db = odb.getReadableDatabase();
		String sql2 = "select title, url, istype, _id" + " from bookmarks2 where parent=0 and position=0 ";
		sql2 = sql2 + " order by st_no, last_time desc, _id desc";
		Cursor d = db.rawQuery(sql2, null);

		if (d.moveToFirst()) {
			do {
				Map<String, String> map2 = new HashMap<String, String>();
				map2.put("text1", d.getString(0));
				map2.put("text2", d.getString(1));
				map2.put("text3", d.getString(2));
				map2.put("text4", d.getString(3));
				mlist.add(map2);
			} while (d.moveToNext());
		}
		d.close();

	}

	public void view_label(String parent, String position) {
		SQLiteDatabase db = odb.getReadableDatabase();
		String order = "st_no, last_time desc, _id desc";
		String[] from = { "title", "url", "istype", "_id" };
		String where = "parent=? and position=? ";
		Cursor c = db.query("bookmarks2", from, where, new String[] { parent, position }, null, null, order);

		if ((c != null) && (c.moveToFirst())) {
			do {
				Map<String, String> map = new HashMap<String, String>();
				map.put("text1", c.getString(0));
				map.put("text2", c.getString(1));
				map.put("text3", c.getString(2));
				map.put("text4", c.getString(3));
				mlist.add(map);
			} while (c.moveToNext());
		}
		c.close();

		if (mlist.size() == 0) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("text1", "");
			map.put("text2", "");
			map.put("text3", "D");
			map.put("text4", "");
			mlist.add(map);
		}

	}

	private String set_title(String parent) {
		String s_title = getResources().getString(R.string.tab_bookmarks);
		SQLiteDatabase db = odb.getReadableDatabase();
		String sql2 = "select title from bookmarks2 where _id=?";
		Cursor d = db.rawQuery(sql2, new String[] { String.valueOf(parent) });
		if (d.moveToFirst()) {
			do {
				s_title = d.getString(0);
			} while (d.moveToNext());
		}
		d.close();

		return s_title;
	}

	private String set_map(String parent) {
		int s_parent = 0;
		String s_title = getResources().getString(R.string.tab_bookmarks);
		SQLiteDatabase db = odb.getReadableDatabase();
		String sql2 = "select parent from bookmarks2 where _id=?";
		Cursor d = db.rawQuery(sql2, new String[] { String.valueOf(parent) });
		if (d.moveToFirst()) {
			do {
				s_parent = d.getInt(0);
			} while (d.moveToNext());
		}
		d.close();

		String sql3 = "select title from bookmarks2 where _id=" + s_parent;
		Cursor e = db.rawQuery(sql3, null);
		if (e.moveToFirst()) {
			do {
				s_title = e.getString(0);
			} while (e.moveToNext());
		}
		e.close();

		Map<String, String> mapx = mlist2.get(_position);
		mapx.put("_parent", s_parent + "");
		mapx.put("_title", s_title);
		setFTitle(s_title);

		SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor2 = prefs2.edit();

		editor2.putString("position-title" + _position, s_title);
		editor2.commit();

		return s_parent + "";
	}

	// ブックマークをクリックした時
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		Map<String, String> map = mlist.get(position);
		if (map.get("text3").equals("B")) {
			int lc_positionx = 0;
			int lc_positiony = 0;
			try {
				if (menu_ck()) {
					lc_positionx = list1.getFirstVisiblePosition();
					lc_positiony = list1.getChildAt(0).getTop();
				}
			} catch (Exception ex) {
				lc_positionx = 0;
			}

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("position-last", _position);
			editor.putInt("position-top" + _position, lc_positionx);
			editor.putInt("position-end" + _position, lc_positiony);
			editor.commit();

			String back_url = map.get("text2");
			byr_st(back_url);
			Intent i = new Intent();
			i.putExtra("BACK_URL", back_url);
			i.putExtra("NEW_TAB", alway_new);
			setResultToParent(RESULT_OK, i);
			finish();
		} else if (map.get("text3").equals("F")) {
			int lc_positionx = 0;
			int lc_positiony = 0;
			try {
				if (menu_ck()) {
					lc_positionx = list1.getFirstVisiblePosition();
					lc_positiony = list1.getChildAt(0).getTop();
				}
			} catch (Exception ex) {
				lc_positionx = 0;
			}

			SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor2 = prefs2.edit();

			editor2.putInt("position-top" + _position, lc_positionx);
			editor2.putInt("position-end" + _position, lc_positiony);
			editor2.commit();

			Map<String, String> mapx = mlist2.get(_position);
			mapx.put("_position-top", lc_positionx + "");
			mapx.put("_position-end", lc_positiony + "");

			_position = _position + 1;
			int tmp_p_top = 0;
			int tmp_p_end = 0;

			if (mlist2.size() > _position) {
				Map<String, String> map2 = mlist2.get(_position);
				if (map2.get("_parent").equals(map.get("text4"))) {

					try {
						tmp_p_top = Integer.parseInt(map2.get("_position-top"));
						tmp_p_end = Integer.parseInt(map2.get("_position-end"));
					} catch (Exception ex) {
						tmp_p_top = 0;
					}

				} else {
					map2.put("_position-top", "0");
					map2.put("_position-end", "0");
				}
				map2.put("_parent", map.get("text4"));
				map2.put("_title", map.get("text1"));
			} else {
				Map<String, String> map3 = new HashMap<String, String>();
				map3.put("_parent", map.get("text4"));
				map3.put("_title", map.get("text1"));
				map3.put("_position-top", "0");
				map3.put("_position-end", "0");
				mlist2.add(map3);
			}

			editor2.putInt("position-last", _position);
			editor2.putInt("position-top" + _position, tmp_p_top);
			editor2.putInt("position-end" + _position, tmp_p_end);

			editor2.putString("position-parent" + _position, map.get("text4"));
			editor2.putString("position-title" + _position, map.get("text1"));
			editor2.commit();

			setFTitle(map.get("text1"));
			mlist.clear();

			view_label(map.get("text4"), "" + _position);
			((BrowserBookmarksAdapter) list1.getAdapter()).notifyDataSetChanged();
			list1.setSelectionFromTop(tmp_p_top, tmp_p_end);
		}
	}

	private void byr_st(String back_url) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean ADD_ST = prefs.getBoolean("ADD_BYR_ST", false);
		if (ADD_ST) {
			SQLiteDatabase db = odb.getWritableDatabase();
			ContentValues cvx = new ContentValues();
			Date date = new Date();
			SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			cvx.put("last_time", df.format(date));
			cvx.put("st_no", 0);

			try {
				db.update("bookmarks2", cvx, "istype='B' and url = ?", new String[] { back_url });
			} catch (SQLException exx) {
			}
		}
	}

	// キーを押した時
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:

				if (_position > 0) {

					int tmp_p_top = 0;
					int tmp_p_end = 0;
					try {
						if (menu_ck()) {
							tmp_p_top = list1.getFirstVisiblePosition();
							tmp_p_end = list1.getChildAt(0).getTop();
						}
					} catch (Exception ex) {

						tmp_p_top = 0;
					}

					SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences.Editor editor2 = prefs2.edit();

					Map<String, String> leaving = mlist2.get(_position);
					String gl_id = leaving.get("_parent");
					leaving.put("_position-top", tmp_p_top + "");
					leaving.put("_position-end", tmp_p_end + "");

					_position = _position - 1;

					Map<String, String> mapx = mlist2.get(_position);
					String parentId = mapx.get("_parent");
					if ((_position != 0) && (mapx.get("_parent").equals("0"))) {
						parentId = set_map(gl_id);
					} else {
						setFTitle(mapx.get("_title"));
						editor2.putString("position-title" + _position, mapx.get("_title"));
						editor2.commit();
					}

					tmp_p_end = 0;

					try {
						tmp_p_top = Integer.parseInt(mapx.get("_position-top"));
						tmp_p_end = Integer.parseInt(mapx.get("_position-end"));
					} catch (Exception ex) {
						tmp_p_top = 0;
					}

					editor2.putInt("position-last", _position);
					editor2.putInt("position-top" + _position, tmp_p_top);
					editor2.putInt("position-end" + _position, tmp_p_end);

					editor2.putString("position-parent" + _position, parentId);
					editor2.commit();

					mlist.clear();
					if (_position == 0) {
						view_refresh();
					} else {
						view_label(parentId, "" + _position);
					}
					((BrowserBookmarksAdapter) list1.getAdapter()).notifyDataSetChanged();
					list1.setSelectionFromTop(tmp_p_top, tmp_p_end);

				} else {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences.Editor editor = prefs.edit();

					int tmp_p_top = 0;
					int tmp_p_end = 0;
					try {
						if (menu_ck()) {
							tmp_p_top = list1.getFirstVisiblePosition();
							tmp_p_end = list1.getChildAt(0).getTop();
						}
					} catch (Exception ex) {
						tmp_p_top = 0;
					}

					editor.putInt("position-last", 0);
					editor.putInt("position-top0", tmp_p_top);
					editor.putInt("position-end0", tmp_p_end);
					editor.commit();

					Activity parent = getParent() == null ? this : getParent();
					parent.setResult(RESULT_CANCELED);
					finish();
				}

				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		Map<String, String> map = mlist.get(info.position);
		menu.setHeaderTitle(map.get("text1"));

		if (map.get("text3").equals("B")) {
			menu.add(0, 100, 0, R.string.mva_msg1);
			menu.add(0, 101, 0, R.string.mva_msg6);
			menu.add(0, 102, 0, R.string.mva_msg7);
			menu.add(0, 103, 0, R.string.mva_msg8);
			menu.add(0, 106, 0, R.string.mva_msg0);
			menu.add(0, 105, 0, R.string.mva_msg4);
			menu.add(0, 104, 0, R.string.mva_msg9);
			menu.add(0, 111, 0, R.string.maa_msgb); // QR成成
		} else {
			menu.add(0, 101, 0, R.string.mva_msg6);
			menu.add(0, 106, 0, R.string.mva_msg0);
		}

		super.onCreateContextMenu(menu, v, menuInfo);

	}

	// ブックマークの長押しメニュー
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Map<String, String> map = mlist.get(info.position);
		final String url = map.get("text2");
		final int f_t_p = info.position;
		String[] speed_url;
		String[] speed_title;
		String[] speed_type;
		int dialSlot;
		int sp_e;

		switch (item.getItemId()) {
		case 100:
			int lc_positionx100 = 0;
			int lc_positiony100 = 0;
			try {
				if (menu_ck()) {
					lc_positionx100 = list1.getFirstVisiblePosition();
					lc_positiony100 = list1.getChildAt(0).getTop();
				}
			} catch (Exception ex) {
				lc_positionx100 = 0;
			}

			SharedPreferences prefs100 = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor100 = prefs100.edit();
			editor100.putInt("position-last", _position);
			editor100.putInt("position-top" + _position, lc_positionx100);
			editor100.putInt("position-end" + _position, lc_positiony100);
			editor100.commit();

			byr_st(url);
			Intent i = new Intent();
			i.putExtra("BACK_URL", url);
			i.putExtra("NEW_TAB", true);
			setResultToParent(RESULT_OK, i);
			finish();
			break;

		case 101:

			if (map.get("text3").equals("B")) {
				try {
					e_parent = Integer.parseInt(mlist2.get(_position).get("_parent"));
				} catch (Exception ex) {
					e_parent = 0;
				}
				e_position = _position;

				final String edit_title = map.get("text1");
				final String view_url = map.get("text2");
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				LayoutInflater factory = LayoutInflater.from(this);
				bookEditView = factory.inflate(R.layout.bookedit0, null);
				b.setView(bookEditView);

				TextView url_view = (TextView) bookEditView.findViewById(R.id.url_view);
				url_view.setText(view_url);

				final EditText title_edit = (EditText) bookEditView.findViewById(R.id.title_edit);
				title_edit.setText(edit_title);

				String set_tag = mlist2.get(e_position).get("_title");
				Button select_tag = (Button) bookEditView.findViewById(R.id.tag_select);
				select_tag.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						Button tmp2_edit = (Button) bookEditView.findViewById(R.id.tag_select);
						String tmp2_tag = tmp2_edit.getText().toString();
						if (tmp2_tag == null) {
							tmp2_tag = getResources().getString(R.string.bookmarks_title);
						}
						FileListDialog5 dlg = new FileListDialog5(Bookmark.this, tmp2_tag, e_parent, e_position);

						FileListDialog5.onFileListDialogListener dilis2 = new FileListDialog6() {
							@Override
							public void onClickFileList(String title, int parent, int position, int flg) {

								if (flg == 1) {
									e_parent = parent;
									e_position = position;

									if (bookEditView != null) {
										Button select_tag = (Button) bookEditView.findViewById(R.id.tag_select);
										select_tag.setText(title);
									}
								}

							}
						};
						dlg.setOnFileListDialogListener(dilis2);

						dlg.show();
					}
				});

				select_tag.setText(set_tag);

				Spinner select_dial = (Spinner) bookEditView.findViewById(R.id.dial_select);
				ArrayAdapter<Tag_Label> adapter2 = new ArrayAdapter<Tag_Label>(this, android.R.layout.simple_spinner_item);
				adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				adapter2.add(new Tag_Label(getResources().getString(R.string.sdial1)));
				adapter2.add(new Tag_Label(getResources().getString(R.string.sdial2)));
				adapter2.add(new Tag_Label(getResources().getString(R.string.sdial3)));
				adapter2.add(new Tag_Label(getResources().getString(R.string.sdial4)));
				adapter2.add(new Tag_Label(getResources().getString(R.string.sdial5)));

				adapter2.add(new Tag_Label(getResources().getString(R.string.sdial6)));
				adapter2.add(new Tag_Label(getResources().getString(R.string.sdial7)));
				adapter2.add(new Tag_Label(getResources().getString(R.string.sdial8)));
				adapter2.add(new Tag_Label(getResources().getString(R.string.sdial9)));
				adapter2.add(new Tag_Label(getResources().getString(R.string.sdialx)));

				select_dial.setAdapter(adapter2);

				speed_url = new String[9];
				SharedPreferences prefss = PreferenceManager.getDefaultSharedPreferences(this);
				for (int s = 0; s < 9; s++) {
					speed_url[s] = prefss.getString("SPEED_URL" + s, "");
				}

				dialSlot = 9;
				for (int s = 0; s < 9; s++) {
					if (view_url.equals(speed_url[s])) {
						dialSlot = s;
						break;
					}
				}
				select_dial.setSelection(dialSlot);

				if (view_url.equals("about:blank")) {
					select_dial.setEnabled(false);
					select_dial.setClickable(false);
				} else {
					select_dial.setEnabled(true);
					select_dial.setClickable(true);
				}

				sp_e = dialSlot;
				final String onc_url = view_url;
				b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						String tmp2_title = ((EditText) bookEditView.findViewById(R.id.title_edit)).getText().toString();

						int tmp_sp_e = ((Spinner) bookEditView.findViewById(R.id.dial_select)).getSelectedItemPosition();
						String photo_name;
						File file_s;
						if (tmp_sp_e != sp_e) {

							if (sp_e != 9) {
								photo_name = "thumbnail" + sp_e + ".png";
								file_s = new File(URI.create("file:///data/data/net.allavan.angel/files/" + photo_name));
								if (file_s.exists()) {
									file_s.delete();
								}

								SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(Bookmark.this);
								SharedPreferences.Editor editor1 = prefs1.edit();
								editor1.putString("SPEED_URL" + sp_e, "");
								editor1.putString("SPEED_TITLE" + sp_e, "");
								editor1.putString("SPEED_TYPE" + sp_e, "B");
								editor1.commit();
							}

							if (tmp_sp_e != 9) {
								photo_name = "thumbnail" + tmp_sp_e + ".png";
								file_s = new File(URI.create("file:///data/data/net.allavan.angel/files/" + photo_name));
								if (file_s.exists()) {
									file_s.delete();
								}

								SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(Bookmark.this);
								SharedPreferences.Editor editor2 = prefs2.edit();
								editor2.putString("SPEED_URL" + tmp_sp_e, onc_url);
								editor2.putString("SPEED_TITLE" + tmp_sp_e, tmp2_title);
								editor2.putString("SPEED_TYPE" + tmp_sp_e, "B");
								editor2.commit();
							}

						}

						SQLiteDatabase dbe2 = odb.getWritableDatabase();
						ContentValues cve2 = new ContentValues();
						cve2.put("istype", "B");
						cve2.put("parent", e_parent);
						cve2.put("position", e_position);
						cve2.put("title", tmp2_title);
						try {
							dbe2.update("bookmarks2", cve2, "istype='B' and url = ?", new String[] { onc_url });
						} catch (SQLException exe2) {
						}

						mlist.clear();
						if (_position == 0) {
							view_refresh();
						} else {
							view_label(mlist2.get(_position).get("_parent"), "" + _position);
						}
						((BrowserBookmarksAdapter) list1.getAdapter()).notifyDataSetChanged();

						dialog.dismiss();
						bookEditView = null;
					}
				});
				b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						bookEditView = null;
					}
				});
				b.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						bookEditView = null;
					}
				});
				b.show();
			} else {

				final String f_b_text = map.get("text1");
				final String f_b_id = map.get("text4");

				AlertDialog.Builder se = new AlertDialog.Builder(this);

				se.setIcon(R.drawable.label1);
				se.setTitle(getResources().getText(R.string.bmn_msgd) + f_b_text + getResources().getText(R.string.bmn_msge));

				LayoutInflater factory_b = LayoutInflater.from(this);
				final View bookEditView2 = factory_b.inflate(R.layout.bookedit2, null);

				final EditText edtInput = (EditText) bookEditView2.findViewById(R.id.title_edit);
				edtInput.setText(f_b_text);

				Spinner select_dial = (Spinner) bookEditView2.findViewById(R.id.dial_select);
				ArrayAdapter<Tag_Label> adapter2 = new ArrayAdapter<Tag_Label>(this, android.R.layout.simple_spinner_item);
				adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				adapter2.add(new Tag_Label(getResources().getString(R.string.sdial1)));
				adapter2.add(new Tag_Label(getResources().getString(R.string.sdial2)));
				adapter2.add(new Tag_Label(getResources().getString(R.string.sdial3)));
				adapter2.add(new Tag_Label(getResources().getString(R.string.sdial4)));
				adapter2.add(new Tag_Label(getResources().getString(R.string.sdial5)));

				adapter2.add(new Tag_Label(getResources().getString(R.string.sdial6)));
				adapter2.add(new Tag_Label(getResources().getString(R.string.sdial7)));
				adapter2.add(new Tag_Label(getResources().getString(R.string.sdial8)));
				adapter2.add(new Tag_Label(getResources().getString(R.string.sdial9)));
				adapter2.add(new Tag_Label(getResources().getString(R.string.sdialx)));

				select_dial.setAdapter(adapter2);

				speed_url = new String[9];
				speed_title = new String[9];
				speed_type = new String[9];

				SharedPreferences prefss = PreferenceManager.getDefaultSharedPreferences(this);
				for (int s = 0; s < 9; s++) {
					speed_url[s] = prefss.getString("SPEED_URL" + s, "");
					speed_title[s] = prefss.getString("SPEED_TITLE" + s, "");
					speed_type[s] = prefss.getString("SPEED_TYPE" + s, "");
				}

				dialSlot = 9;
				for (int s = 0; s < 9; s++) {
					if (f_b_id.equals(speed_url[s]) && speed_type[s].equals("F")) {

						dialSlot = s;
						break;
					}
				}
				select_dial.setSelection(dialSlot);

				sp_e = dialSlot;

				se.setView(bookEditView2);
				se.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						String tmp2_title = edtInput.getText().toString();

						boolean ck_f_1 = false;
						for (int f = 0; f < mlist.size(); f++) {
							Map<String, String> map2 = mlist.get(f);
							if (!f_b_id.equals(map2.get("text4"))) {
								if (tmp2_title.equals(map2.get("text1"))) {
									ck_f_1 = true;
									break;
								}
							}
						}

						if (ck_f_1) {
							Toast.makeText(Bookmark.this, getResources().getText(R.string.bmn_msg_f1), Toast.LENGTH_SHORT).show();
						} else {

							int tmp_sp_e = ((Spinner) bookEditView2.findViewById(R.id.dial_select)).getSelectedItemPosition();

							File file_s;
							String photo_name;
							if (tmp2_title.equals("")) {
								if (sp_e != 9) {
									photo_name = "thumbnail" + sp_e + ".png";
									file_s = new File(URI.create("file:///data/data/net.allavan.angel/files/" + photo_name));
									if (file_s.exists()) {
										file_s.delete();
									}

									SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(Bookmark.this);
									SharedPreferences.Editor editor1 = prefs1.edit();
									editor1.putString("SPEED_URL" + sp_e, "");
									editor1.putString("SPEED_TITLE" + sp_e, "");
									editor1.putString("SPEED_TYPE" + sp_e, "B");
									editor1.commit();
								}

							} else if (tmp_sp_e != sp_e) {
								if (sp_e != 9) {
									photo_name = "thumbnail" + sp_e + ".png";
									file_s = new File(URI.create("file:///data/data/net.allavan.angel/files/" + photo_name));
									if (file_s.exists()) {
										file_s.delete();
									}

									SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(Bookmark.this);
									SharedPreferences.Editor editor1 = prefs1.edit();
									editor1.putString("SPEED_URL" + sp_e, "");
									editor1.putString("SPEED_TITLE" + sp_e, "");
									editor1.putString("SPEED_TYPE" + sp_e, "B");
									editor1.commit();
								}

								if (tmp_sp_e != 9) {
									photo_name = "thumbnail" + tmp_sp_e + ".png";
									file_s = new File(URI.create("file:///data/data/net.allavan.angel/files/" + photo_name));
									if (file_s.exists()) {
										file_s.delete();
									}

									SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(Bookmark.this);
									SharedPreferences.Editor editor2 = prefs2.edit();
									editor2.putString("SPEED_URL" + tmp_sp_e, f_b_id);
									editor2.putString("SPEED_TITLE" + tmp_sp_e, tmp2_title);
									editor2.putString("SPEED_TYPE" + tmp_sp_e, "F");
									editor2.commit();
								}

							}

							SQLiteDatabase db = odb.getWritableDatabase();
							ContentValues cve = new ContentValues();
							cve.put("title", tmp2_title);
							try {
								db.update("bookmarks2", cve, "_id = ?", new String[] { f_b_id });
							} catch (SQLException ex) {
							}

							mlist.get(f_t_p).put("text1", tmp2_title);
							((BrowserBookmarksAdapter) list1.getAdapter()).notifyDataSetChanged();

							dialog.dismiss();
						}
					}
				});
				se.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				se.show();
			}
			break;

		case 102:
			if (map.get("text3").equals("B")) {
				if (google_id.length() >= 3 && google_pass.length() >= 6) {

					String g_tag = "";
					if (_position != 0) {
						g_tag = mlist2.get(_position).get("_title");
					}

					String[] stringArray1 = new String[1];
					stringArray1[0] = url;
					String[] stringArray2 = new String[1];
					stringArray2[0] = map.get("text1");
					Activity parent = getParent() == null ? this : getParent();
					Intent intentgb = new Intent(parent, GBook2.class);
					intentgb.putExtra("google_id", google_id);
					intentgb.putExtra("google_pass", google_pass);
					intentgb.putExtra("google_string", stringArray1);
					intentgb.putExtra("google_title", stringArray2);
					intentgb.putExtra("google_tag", g_tag);
					parent.startActivityForResult(intentgb, 8);

				} else {
					google_setting(2, url, map.get("text1"));
				}
			}
			break;

		case 103:

			if (map.get("text3").equals("B")) {
				add_book(url, map.get("text1"));
			}
			Toast.makeText(this, getResources().getText(R.string.bmn_msg8), Toast.LENGTH_SHORT).show();
			break;

		case 104:

			Intent send = createShortcutIntent(url, map.get("text1"));
			send.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			sendBroadcast(send);

			break;

		case 105:

			Intent share_i = new Intent(Intent.ACTION_SEND);
			share_i.setType("text/plain");
			share_i.putExtra(Intent.EXTRA_TEXT, url);
			share_i.putExtra(Intent.EXTRA_SUBJECT, map.get("text1"));
			try {
				startActivity(share_i);
			} catch (ActivityNotFoundException ex) {
			}

			break;

		case 106:

			final int f_position = info.position;
			final String f_tag = map.get("text1");
			final String f_url = url;
			final String f_id = map.get("text4");

			if (map.get("text3").equals("B")) {
				AlertDialog.Builder ab = new AlertDialog.Builder(this);
				ab.setMessage(getResources().getText(R.string.bmn_msgc) + "\n\n" + f_tag + "\n" + f_url);
				ab.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						SQLiteDatabase db = odb.getWritableDatabase();
						try {
							db.delete("bookmarks2", "istype='B' and url = ?", new String[] { f_url });
						} catch (SQLException ex) {
						}

						mlist.remove(f_position);
						((BrowserBookmarksAdapter) list1.getAdapter()).notifyDataSetChanged();
						dialog.dismiss();
					}
				});
				ab.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				ab.show();
			} else {

				AlertDialog.Builder ac = new AlertDialog.Builder(this);
				ac.setMessage(getResources().getText(R.string.bmn_msga) + f_tag + getResources().getText(R.string.bmn_msgb));
				ac.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						SQLiteDatabase db = odb.getWritableDatabase();
						try {
							db.delete("bookmarks2", "_id = ?", new String[] { f_id });
						} catch (SQLException ex) {
						}
						delete_folder(f_id);

						mlist.remove(f_position);
						((BrowserBookmarksAdapter) list1.getAdapter()).notifyDataSetChanged();
						dialog.dismiss();
					}
				});
				ac.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				ac.show();
			}

			break;
		case 111: // QR成成
			Intent qr_i = new Intent(this, MakeQr.class);
			qr_i.putExtra("url", url);
			startActivity(qr_i);
			break;
		}
				return true;
	}

	private void delete_folder(String ff_id) {
		SQLiteDatabase db = odb.getReadableDatabase();
		String sql2 = "select _id from bookmarks2 where istype='F' and parent=? ";
		Cursor d = db.rawQuery(sql2, new String[] { ff_id });

		if (d.moveToFirst()) {
			do {
				delete_folder(d.getString(0));
			} while (d.moveToNext());
		}
		d.close();

		SQLiteDatabase db2 = odb.getWritableDatabase();
		try {
			db2.delete("bookmarks2", "parent = ?", new String[] { ff_id });
		} catch (SQLException exx) {
		}

	}

	private void add_book(String url, String title) {
		ContentValues values = new ContentValues();
		values.put("bookmark", "1");
		values.put("url", url);
		values.put("title", title);

		int updated = getContentResolver().update(Browser.BOOKMARKS_URI, values, "url = ?", new String[] { url });
		if (updated == 0) {
			getContentResolver().insert(Browser.BOOKMARKS_URI, values);
		}

	}

	// 表示中のリストに実際の項目があるか
	public boolean menu_ck() {
		if (mlist.size() > 1) {

			return true;
		} else if (mlist.size() == 1) {

			Map<String, String> map = mlist.get(0);
			if (map.get("text3").equals("D")) {

				return false;
			} else {

				return true;
			}
		} else {

			return false;
		}
	}

	private void google_setting(final int tt, final String ss, final String ff) {
		LayoutInflater factory = LayoutInflater.from(this);
		final View settingBookView = factory.inflate(R.layout.bookset, null);

		EditText book_edit_g1 = (EditText) settingBookView.findViewById(R.id.google_id);
		book_edit_g1.setText(google_id);
		EditText book_edit_g2 = (EditText) settingBookView.findViewById(R.id.google_pass);
		book_edit_g2.setText(google_pass);

		new AlertDialog.Builder(Bookmark.this).setIcon(R.drawable.google).setTitle(R.string.bmn_e06).setView(settingBookView).setPositiveButton(
				R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						google_id = ((EditText) settingBookView.findViewById(R.id.google_id)).getText().toString();
						google_pass = ((EditText) settingBookView.findViewById(R.id.google_pass)).getText().toString();
						SharedPreferences prefs_g = PreferenceManager.getDefaultSharedPreferences(Bookmark.this);
						SharedPreferences.Editor editor_g = prefs_g.edit();
						editor_g.putString("google-id", google_id);
						editor_g.putString("google-pass", google_pass);
						editor_g.commit();

						dialog.dismiss();

						if (tt != 0) {

							if (!(google_id.length() >= 3 && google_pass.length() >= 6)) {
								Toast.makeText(Bookmark.this, getResources().getText(R.string.bmn_al1), Toast.LENGTH_LONG).show();
							} else {

								if (tt == 1) {

									Activity parent = getParent() == null ? Bookmark.this : getParent();
									Intent intentgb = new Intent(parent, GBook.class);
									intentgb.putExtra("google_id", google_id);
									intentgb.putExtra("google_pass", google_pass);
									intentgb.putExtra("google_parent", mlist2.get(_position).get("_parent"));
									intentgb.putExtra("google_position", _position);
									parent.startActivityForResult(intentgb, 9);
								} else if (tt == 2) {

									String g_tag = "";
									if (_position != 0) {
										g_tag = mlist2.get(_position).get("_title");
									}

									String[] stringArray1 = new String[1];
									stringArray1[0] = ss;
									String[] stringArray2 = new String[1];
									stringArray2[0] = ff;
									Activity parent = getParent() == null ? Bookmark.this : getParent();
									Intent intentgb = new Intent(parent, GBook2.class);
									intentgb.putExtra("google_id", google_id);
									intentgb.putExtra("google_pass", google_pass);
									intentgb.putExtra("google_string", stringArray1);
									intentgb.putExtra("google_title", stringArray2);
									intentgb.putExtra("google_tag", g_tag);
									parent.startActivityForResult(intentgb, 8);

								}
							}

						}

					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		}).show();
	}

	// メニューアイテムを選択した時に呼び出される
	public void onItemSelected(int item_on) {

		switch (item_on) {
		case 0:
			// ブックマークの設定を開く

			Activity parent = getParent() == null ? this : getParent();
			Intent intent_set = new Intent(parent, BookSetting.class);
			parent.startActivityForResult(intent_set, 0);

			break;
		case 1:
			if (google_id.length() >= 3 && google_pass.length() >= 6) {

				Activity parent2 = getParent() == null ? this : getParent();
				Intent intentgb = new Intent(parent2, GBook.class);
				intentgb.putExtra("google_id", google_id);
				intentgb.putExtra("google_pass", google_pass);
				intentgb.putExtra("google_parent", mlist2.get(_position).get("_parent"));
				intentgb.putExtra("google_position", _position);
				parent2.startActivityForResult(intentgb, 9);

			} else {
				google_setting(1, "", "");
			}
			break;

		case 2:

			gl_run_flg = 2;
			progressDialog = new ProgressDialog(Bookmark.this);
			progressDialog.setTitle(R.string.bmn_msg5);
			progressDialog.setMessage(getResources().getText(R.string.bmn_msg6));
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
			Thread thread1 = new Thread(Bookmark.this);
			thread1.start();

			break;
		case 3:
			// ブックマークを初期化する
			AlertDialog.Builder dd = new AlertDialog.Builder(this);
			dd.setMessage(R.string.bmn_msg7);
			dd.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					delete_bk();
					_position = 0;

					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Bookmark.this);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("position-last", 0);
					editor.putInt("position-top0", 0);
					editor.putInt("position-end0", 0);
					editor.commit();

					mlist2.clear();
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put("_parent", "0");
					map2.put("_title", getResources().getString(R.string.tab_bookmarks));
					map2.put("_position-top", "0");
					map2.put("_position-end", "0");
					mlist2.add(map2);

					mlist.clear();
					((BrowserBookmarksAdapter) list1.getAdapter()).notifyDataSetChanged();
					setFTitle(getResources().getString(R.string.tab_bookmarks));

					dialog.dismiss();
				}
			});
			dd.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			dd.show();
			break;

		case 4:

			// ブックマークを並べ替えする
			Activity parent4 = getParent() == null ? this : getParent();
			Intent intentst = new Intent(parent4, DragnDropActivity.class);
			intentst.putExtra("I_BF", _position);
			intentst.putExtra("I_LABEL", mlist2.get(_position).get("_parent"));
			parent4.startActivityForResult(intentst, 4);

			break;

		case 5:
			// ブックマークをSDカードからインポートする
			String status = Environment.getExternalStorageState();
			if (!status.equals(Environment.MEDIA_MOUNTED)) {
				new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.set_sd_txt2).setPositiveButton("OK",
						null).show();
			} else {

				SharedPreferences prefs_down5 = PreferenceManager.getDefaultSharedPreferences(this);
				String directory = prefs_down5.getString("DL_DIR2", Environment.getExternalStorageDirectory().getPath() + "/download");
				File dir = new File(directory);
				if (!dir.exists()) {
					dir.mkdirs();
				}

				FileListDialog dlg = new FileListDialog(this);
				dlg.setOnFileListDialogListener(this);
				dlg.setDirectorySelect(false);
				dlg.show(directory, directory);
			}

			break;

		case 6:
			// ブックマークをSDカードにエキスポートする

			AlertDialog.Builder s = new AlertDialog.Builder(this);
			s.setIcon(android.R.drawable.ic_menu_save);
			s.setTitle(R.string.set_sd_txt1);

			LayoutInflater factory_b = LayoutInflater.from(this);
			final View bookEditView6 = factory_b.inflate(R.layout.bexport, null);
			s.setView(bookEditView6);

			final EditText edtInput = (EditText) bookEditView6.findViewById(R.id.export_edit);
			edtInput.setText("bookmarks.html");

			Spinner select_encoding = (Spinner) bookEditView6.findViewById(R.id.jis_select);
			tmp_ts = 1;

			ArrayAdapter<SpinnerItem> adapter3 = new ArrayAdapter<SpinnerItem>(this, android.R.layout.simple_spinner_item);
			adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			adapter3.add(new SpinnerItem(getResources().getString(R.string.setting_enc1)));
			adapter3.add(new SpinnerItem(getResources().getString(R.string.setting_enc2)));
			adapter3.add(new SpinnerItem(getResources().getString(R.string.setting_enc3)));
			adapter3.add(new SpinnerItem(getResources().getString(R.string.setting_enc4)));
			adapter3.add(new SpinnerItem(getResources().getString(R.string.setting_enc5)));

			select_encoding.setAdapter(adapter3);
			select_encoding.setSelection(tmp_ts);

			select_encoding.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					tmp_ts = position;
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			s.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					save_sd(edtInput.getText().toString(), 0);
					dialog.dismiss();
				}
			});
			s.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			s.show();
			break;

		case 11:
			// ラベルを追加する
			AlertDialog.Builder se = new AlertDialog.Builder(this);
			se.setIcon(R.drawable.label1);
			se.setTitle(getResources().getText(R.string.bmn_msg_f2));

			LayoutInflater factory_11 = LayoutInflater.from(this);
			final View bookEditView11 = factory_11.inflate(R.layout.bookedit3, null);

			final EditText edtInput11 = (EditText) bookEditView11.findViewById(R.id.title_edit);
			edtInput11.setText("");

			se.setView(bookEditView11);
			se.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					String tmp2_title = edtInput11.getText().toString();

					boolean ck_f_1 = false;
					for (int f = 0; f < mlist.size(); f++) {
						Map<String, String> map2 = mlist.get(f);
						if (tmp2_title.equals(map2.get("text1"))) {
							ck_f_1 = true;
							break;
						}
					}

					if (ck_f_1) {
						Toast.makeText(Bookmark.this, getResources().getText(R.string.bmn_msg_f1), Toast.LENGTH_SHORT).show();
					} else {

						Date date = new Date();
						SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

						SQLiteDatabase db = odb.getWritableDatabase();
						ContentValues cve = new ContentValues();
						cve.put("istype", "F");
						cve.put("parent", mlist2.get(_position).get("_parent"));
						cve.put("position", _position);
						cve.put("url", "");
						cve.put("title", tmp2_title);
						cve.put("last_time", df.format(date));
						cve.put("st_no", 0);
						try {
							db.insert("bookmarks2", null, cve);
						} catch (SQLException ex) {
						}

						mlist.clear();
						if (_position == 0) {
							view_refresh();
						} else {
							view_label(mlist2.get(_position).get("_parent"), "" + _position);
						}
						((BrowserBookmarksAdapter) list1.getAdapter()).notifyDataSetChanged();

						dialog.dismiss();
					}
				}
			});
			se.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			se.show();

			break;

		case 12:
			// 複数選択用のブックマーク一覧を開く
			if (mlist.size() > 0) {
				Map<String, String> map = mlist.get(0);
				if (!map.get("text3").equals("D")) {
					int tmp_p_top = 0;
					int tmp_p_end = 0;
					try {
						tmp_p_top = list1.getFirstVisiblePosition();
						tmp_p_end = list1.getChildAt(0).getTop();
					} catch (Exception ex) {
						tmp_p_top = 0;
					}

					Activity book_list = getParent() == null ? this : getParent();
					Intent intent12 = new Intent(book_list, BookList.class);

					intent12.putExtra("book_position", _position);
					intent12.putExtra("book_parent", mlist2.get(_position).get("_parent"));
					intent12.putExtra("book_top", tmp_p_top);
					intent12.putExtra("book_end", tmp_p_end);
					intent12.putExtra("book_tag", mlist2.get(_position).get("_title"));

					book_list.startActivityForResult(intent12, 12);

				}
			}
			break;

		case 13:
			// 現在のタブを残し、新しいタブを開く。（ON/OFF）
			alway_new = !alway_new;
			SharedPreferences prefs13 = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor13 = prefs13.edit();
			editor13.putBoolean("alway_new", alway_new);
			editor13.commit();
			if (alway_new) {
				Toast.makeText(this, getResources().getText(R.string.bmn_msg_f5), Toast.LENGTH_LONG).show();

			} else {
				Toast.makeText(this, getResources().getText(R.string.bmn_msg_f6), Toast.LENGTH_LONG).show();
			}
			break;

        case android.R.id.home:
            int lc_positionx = 0;
            int lc_positiony = 0;
            try {
                    if (menu_ck()) {
                            lc_positionx = list1.getFirstVisiblePosition();
                            lc_positiony = list1.getChildAt(0).getTop();
                    }
            } catch (Exception ex) {
                    lc_positionx = 0;
            }

			SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor2 = prefs2.edit();

			editor2.putInt("position-top" + _position, lc_positionx);
			editor2.putInt("position-end" + _position, lc_positiony);
			editor2.commit();

            Activity parent1 = getParent() == null ? this : getParent();
            parent1.setResult(RESULT_CANCELED);
            finish();
            break;

        }

	}

	public void delete_bk() {
		SQLiteDatabase writableDatabase = odb.getWritableDatabase();
		try {writableDatabase.delete("bookmarks2", null, null);
		} catch (SQLException exf) { }
	}

	public void onClickFileList(final String file) {
		if (0 < file.length()) {
			gl_imp_file = file;

			gl_run_flg = 7;

			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getResources().getText(R.string.bmn_msg5));
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();

			Thread thread = new Thread(this);
			thread.start();
		}
	}

	public void save_sd(String filename, int uwa) {

		String status = Environment.getExternalStorageState();

		if (!status.equals(Environment.MEDIA_MOUNTED)) {
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.set_sd_txt2).setPositiveButton("OK", null)
					.show();
		} else {

			SharedPreferences prefs_down_7 = PreferenceManager.getDefaultSharedPreferences(this);
			String directory = prefs_down_7.getString("DL_DIR2", Environment.getExternalStorageDirectory().getPath() + "/download");
			String filePath = directory + "/" + filename;

			try {

				File dir = new File(directory);
				if (!dir.exists()) {
					dir.mkdirs();
				}

				File imageFile = new File(filePath);

				if (!imageFile.exists() || uwa == 1) {

					gl_efilename = filename;

					gl_run_flg = 6;

					progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getResources().getText(R.string.bmn_msg5));
					progressDialog.setIndeterminate(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.show();

					Thread thread = new Thread(this);
					thread.start();

				} else {

					AlertDialog.Builder s = new AlertDialog.Builder(this);
					s.setMessage(R.string.set_sd_txt5);

					s.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							save_sd(filename, 1);
							dialog.dismiss();
						}
					});

					s.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
					s.show();

				}
			} catch (Exception exf) {
				Toast.makeText(Bookmark.this, getResources().getText(R.string.set_sd_txt4), Toast.LENGTH_LONG).show();
			}
		}
	}

	public void write_html(String parent, int position) {
		SQLiteDatabase db = odb.getReadableDatabase();
		String order = "st_no, last_time desc, _id desc";

		String[] from = { "title", "url", "istype", "_id", "last_time" };

		String where = "parent=? and position=? ";
		Cursor c = db.query("bookmarks2", from, where, new String[] { parent, position + "" }, null, null, order);

		if ((c != null) && (c.moveToFirst())) {

			do {
				if (c.getString(2).equals("F")) {
					for (int i=0; i< position; i++){
						sb.append("    ");
					}
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    				sb.append("    <DT><H3 FOLDED ADD_DATE=\"");
    				try {
    					sb.append(sdf.parse(c.getString(4)).getTime()/1000);
    				} catch (Exception w) {
    					Date date = new Date();
    					sb.append(date.getTime()/1000);
    				}
    				sb.append("\">");
    				sb.append(c.getString(0));
    				sb.append("</H3>\n");
					for (int i=0; i< position; i++){
						sb.append("    ");
					}
					sb.append("    <DL><p>\n");

					write_html(c.getString(3), position +1);

					for (int i=0; i< position; i++){
						sb.append("    ");
					}
					sb.append("    </DL><p>\n");

				} else if (c.getString(2).equals("B")) {
					for (int i=0; i< position; i++){
						sb.append("    ");
					}
					sb.append("    <DT><A HREF=\"");
					sb.append(c.getString(1));
					sb.append("\" ADD_DATE=\"");
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    				try {
    					sb.append(sdf.parse(c.getString(4)).getTime()/1000);
    				} catch (Exception w) {
    					Date date = new Date();
    					sb.append(date.getTime()/1000);
    				}
    				sb.append("\" LAST_VISIT=\"");
    				try {
    					sb.append(sdf.parse(c.getString(4)).getTime()/1000);
    				} catch (Exception w) {
    					Date date = new Date();
    					sb.append(date.getTime()/1000);
    				}
    				sb.append("\" LAST_MODIFIED=\"");
    				try {
    					sb.append(sdf.parse(c.getString(4)).getTime()/1000);
    				} catch (Exception w) {
    					Date date = new Date();
    					sb.append(date.getTime()/1000);
    				}
    				sb.append("\">");
    				sb.append(c.getString(0));
    				sb.append("</A>\n");
				}
			} while (c.moveToNext());
		}
		c.close();

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			google_id = prefs.getString("google-id", "");
			google_pass = prefs.getString("google-pass", "");
			alway_new = prefs.getBoolean("alway_new", false);
			boolean lllr = prefs.getBoolean("book_lllr", true);

			if (lllr) {
	        	tmp_ll_l.setVisibility(View.VISIBLE);
	            tmp_ll_r.setVisibility(View.VISIBLE);
			} else {
	        	tmp_ll_l.setVisibility(View.GONE);
	            tmp_ll_r.setVisibility(View.GONE);
			}

		} else if (requestCode == 12) {

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			google_id = prefs.getString("google-id", "");
			google_pass = prefs.getString("google-pass", "");

			if (resultCode == RESULT_OK) {
				int tmp_d_bf = data.getExtras().getInt("BK_D_BF");
				if (tmp_d_bf == 1) {
					String[] stringArray = data.getExtras().getStringArray("book_urls");
					for (int k = 0; k < stringArray.length; k++) {
						byr_st(stringArray[k]);
					}
					Intent i = new Intent();
					i.putExtra("BACK_URL", "RESULT_01");
					i.putExtra("book_urls", stringArray);
					i.putExtra("NEW_TAB", alway_new);
					setResultToParent(RESULT_OK, i);
					finish();
				} else if (tmp_d_bf == 2 || tmp_d_bf == 3) {
					mlist.clear();
					if (_position == 0) {
						view_refresh();
					} else {
						view_label(mlist2.get(_position).get("_parent"), "" + _position);
					}
					((BrowserBookmarksAdapter) list1.getAdapter()).notifyDataSetChanged();
				}
			}
		} else if (requestCode == 4) {

			if (resultCode == RESULT_OK) {

				int tmp_d_bf = data.getExtras().getInt("BK_D_BF");
				String tmp_d_label = data.getExtras().getString("BK_D_LABEL");

				if (tmp_d_bf == 0) {
					mlist.clear();
					view_refresh();
					((BrowserBookmarksAdapter) list1.getAdapter()).notifyDataSetChanged();
				} else {
					mlist.clear();
					view_label(tmp_d_label, "" + tmp_d_bf);
					((BrowserBookmarksAdapter) list1.getAdapter()).notifyDataSetChanged();
				}
				Toast.makeText(this, getResources().getText(R.string.bkmk_add_04), Toast.LENGTH_SHORT).show();
			}

		} else if (requestCode == 8) {

			if (resultCode == RESULT_OK) {

				int gbr_bid = data.getExtras().getInt("GBR");
				switch (gbr_bid) {
				case 0:
					Toast.makeText(this, getResources().getString(R.string.bmn_a22), Toast.LENGTH_LONG).show();
					break;

				case 1:
					Toast.makeText(this, getResources().getString(R.string.bmn_al3), Toast.LENGTH_LONG).show();
					break;
				}
			} else {
				Toast.makeText(this, getResources().getString(R.string.bmn_al2), Toast.LENGTH_SHORT).show();
			}

		} else if (requestCode == 9) {

			if (resultCode == RESULT_OK) {
				int gbr_bid = data.getExtras().getInt("GBR");
				switch (gbr_bid) {
				case 0:
					mlist.clear();
					if (_position == 0) {
						view_refresh();
					} else {
						view_label(mlist2.get(_position).get("_parent"), "" + _position);
					}
					((BrowserBookmarksAdapter) list1.getAdapter()).notifyDataSetChanged();
					break;

				case 1:
					Toast.makeText(this, getResources().getString(R.string.bmn_al3), Toast.LENGTH_LONG).show();
					break;
				}
			} else {
				mlist.clear();
				if (_position == 0) {
					view_refresh();
				} else {
					view_label(mlist2.get(_position).get("_parent"), "" + _position);
				}
				((BrowserBookmarksAdapter) list1.getAdapter()).notifyDataSetChanged();
				Toast.makeText(this, getResources().getString(R.string.bmn_al2), Toast.LENGTH_SHORT).show();

			}
		}

	}

	public void run() {
		if (gl_run_flg == 2) {
			Cursor c = getContentResolver().query(Browser.BOOKMARKS_URI, new String[] { Browser.BookmarkColumns.BOOKMARK,
					Browser.BookmarkColumns.URL, Browser.BookmarkColumns.TITLE }, null, null, null);

			if (c.moveToFirst()) {
				SQLiteDatabase db = odb.getWritableDatabase();
				int bookmark = c.getColumnIndexOrThrow(Browser.BookmarkColumns.BOOKMARK);
				int ititle = c.getColumnIndexOrThrow(Browser.BookmarkColumns.TITLE);
				int iurl = c.getColumnIndexOrThrow(Browser.BookmarkColumns.URL);

				do {
					if (c.getString(bookmark).equals("1")) {
						ContentValues cv = new ContentValues();
						cv.put("url", c.getString(iurl));
						cv.put("title", c.getString(ititle));
						try {
							int updated = db.update("bookmarks2", cv, "istype='B' and url = ?", new String[] { c.getString(iurl) });
							if (updated == 0) {
								Date date = new Date();
								SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

								ContentValues cv2 = new ContentValues();
								cv2.put("istype", "B");
								cv2.put("parent", mlist2.get(_position).get("_parent"));
								cv2.put("position", _position);
								cv2.put("url", c.getString(iurl));
								cv2.put("title", c.getString(ititle));
								cv2.put("last_time", df.format(date));
								cv2.put("st_no", 0);
								db.insert("bookmarks2", null, cv2);
							}
						} catch (SQLException exx) {
						}
					}
				} while (c.moveToNext());
			}
			c.close();

			handler.sendEmptyMessage(2);

		} else if (gl_run_flg == 6) {
			SharedPreferences prefs_down = PreferenceManager.getDefaultSharedPreferences(this);
			String directory = prefs_down.getString("DL_DIR2", Environment.getExternalStorageDirectory().getPath() + "/download");

			String filePath = directory + "/" + gl_efilename;

			String abc_enc = "UTF-8";
			if (tmp_ts == 0) {
				abc_enc = "ISO-8859-1";
			} else if (tmp_ts == 2) {
				abc_enc = "ISO-2022-JP";
			} else if (tmp_ts == 3) {
				abc_enc = "SHIFT_JIS";
			} else if (tmp_ts == 4) {
				abc_enc = "EUC-JP";
			}

			try {
				File dir = new File(directory);
				if (!dir.exists()) {
					dir.mkdirs();
				}

				try {
					sb = new StringBuffer();

					sb.append("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<!-- This is an automatically generated file.\n     It will be read and overwritten.\n     DO NOT EDIT! -->\n<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=");
					sb.append(abc_enc);
					sb.append("\">\n<TITLE>Bookmarks</TITLE>\n<H1>Bookmarks</H1>\n");
					sb.append("<DL><p>\n");

					write_html("0", 0);
					sb.append("</DL><p>\n");

					OutputStream out = new FileOutputStream(filePath);
					PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, abc_enc));
					writer.append(sb.toString());
					writer.close();
					// PrintWriter keeps write errors to itself; a full disk is reported as a failure.
					if (writer.checkError()) throw new IOException();
					sb = null;

					handler.sendEmptyMessage(6);

				} catch (IOException e) {
					handler.sendEmptyMessage(9);
				}
			} catch (OutOfMemoryError e) {
				handler.sendEmptyMessage(9);
			} catch (Exception ex) {
				handler.sendEmptyMessage(9);
			}
		} else if (gl_run_flg == 7) {
			try {
				boolean tmp_imp_id = true;
				long f3sz = (new File(gl_imp_file)).length();
				BufferedInputStream f = null;
				byte[] buf2 = new byte[(int) f3sz];
				f = new BufferedInputStream(new FileInputStream(gl_imp_file));
				f.read(buf2);
				f.close();
				String s = new String(buf2);

				if (s.indexOf("charset=") == -1) {
					int tmp_enc = -1;
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					String lng = getResources().getString(R.string.app_lng);

					if (lng.equals("JA")) {
						tmp_enc = prefs.getInt("FLGENC", 3);
					} else {
						tmp_enc = prefs.getInt("FLGENC", 1);
					}

					if (tmp_enc == 0) {
						s = new String(buf2, "ISO-8859-1");
					} else if (tmp_enc == 1) {
						s = new String(buf2, "UTF-8");
					} else if (tmp_enc == 2) {
						s = new String(buf2, "ISO-2022-JP");
					} else if (tmp_enc == 3) {
						s = new String(buf2, "SHIFT_JIS");
					} else {
						s = new String(buf2, "EUC-JP");
					}

				} else if (s.indexOf("charset=ISO-8859-1") != -1) {
					s = new String(buf2, "ISO-8859-1");
				} else if (s.indexOf("charset=ISO-2022-JP") != -1) {
					s = new String(buf2, "ISO-2022-JP");
				} else if (s.indexOf("charset=SHIFT_JIS") != -1) {
					s = new String(buf2, "SHIFT_JIS");
				} else if (s.indexOf("charset=EUC-JP") != -1) {
					s = new String(buf2, "EUC-JP");
				}

				s = s.replaceAll("\r\n", "\n");
				s = s.replaceAll("\n\r", "\n");
				s = s.replaceAll("\r", "\n");
				s = s.replaceAll("\n", "\n ");

				SQLiteDatabase db7 = odb.getWritableDatabase();

				int i1 = s.indexOf("\n");
				int t1;
				int t3;
				int t4;
				int t5;
				String ts_1;
				String ts_2;
				String ts_3;
				String line;
				int t_count = 0;
				int tmp_imp_position = 0;
				List<String> tag_list = new ArrayList<String>();
				tag_list.add("0");
				int tmp_st_no = 0;

				while (i1 > 0) {
					s = s.substring(i1 + 1);
					t1 = s.indexOf("\n");
					if (t1 > 0) {
						line = s.substring(0, t1);
						if (line.indexOf("<DT><A HREF=") > 0) {
							ts_1 = line.substring(line.indexOf("<DT><A HREF=") + 13);
							t3 = ts_1.indexOf("\"");
							if (t3 > 0) {
								ts_2 = ts_1.substring(0, t3);
								ts_1 = ts_1.substring(t3);
								t4 = ts_1.indexOf(">");
								if (t4 > 0) {
									ts_1 = ts_1.substring(t4 + 1);
									t5 = ts_1.indexOf("</A>");
									if (t5 > 0) {
										ts_3 = ts_1.substring(0, t5);
										t_count += 1;
										ContentValues cv7 = new ContentValues();
										cv7.put("url", ts_2);
										cv7.put("title", ts_3);
										try {
											int updated = db7.update("bookmarks2", cv7, "istype='B' and url = ?", new String[] { ts_2 });
											if (updated == 0) {
												Date date7 = new Date();
												SimpleDateFormat df7 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

												ContentValues cv8 = new ContentValues();
												cv8.put("istype", "B");
												cv8.put("parent", tag_list.get(tag_list.size() - 1));
												cv8.put("position", tmp_imp_position + "");
												cv8.put("url", ts_2);
												cv8.put("title", ts_3);
												cv8.put("last_time", df7.format(date7));
												cv8.put("st_no", tmp_st_no + "");
												db7.insert("bookmarks2", null, cv8);
												tmp_st_no++;
											}
										} catch (SQLException exx7) {
										}
									}
								}
							}
						} else if (line.indexOf("<DT><H3") > 0) {
							ts_1 = line.substring(line.indexOf("<DT><H3") + 7);
							t3 = ts_1.indexOf(">");
							if (t3 > 0) {
								ts_1 = ts_1.substring(t3 + 1);
								t4 = ts_1.indexOf("</H3>");
								if (t4 > 0) {
									ts_1 = ts_1.substring(0, t4);
									tmp_imp_id = true;
									// とりあえずフォルダ名はかぶってもOKだが同じレベルに同じフォルダ名があったら統合する。
									String[] from = { "_id" };
									String where = "parent=? and position=? and istype='F' and title=? ";
									Cursor c = db7.query("bookmarks2", from, where, new String[] { tag_list.get(tag_list.size() - 1),
											tmp_imp_position + "", ts_1 }, null, null, null);

									if ((c != null) && (c.moveToFirst())) {
										do {
											tmp_imp_id = false;
											tag_list.add(c.getString(0));
											tmp_imp_position += 1;
										} while (c.moveToNext());
									}
									c.close();

									if (tmp_imp_id) {
										t_count += 1;
										Date date7 = new Date();
										SimpleDateFormat df7 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

										ContentValues cv8 = new ContentValues();
										cv8.put("istype", "F");
										cv8.put("parent", tag_list.get(tag_list.size() - 1));
										cv8.put("position", tmp_imp_position + "");
										cv8.put("url", "");
										cv8.put("title", ts_1);
										cv8.put("last_time", df7.format(date7));
										cv8.put("st_no", tmp_st_no + "");
										db7.insert("bookmarks2", null, cv8);
										tmp_st_no++;

										Cursor c2 = db7.query("bookmarks2", from, where, new String[] { tag_list.get(tag_list.size() - 1),
												tmp_imp_position + "", ts_1 }, null, null, null);

										if ((c2 != null) && (c2.moveToFirst())) {
											do {
												tag_list.add(c2.getString(0));
												tmp_imp_position += 1;
											} while (c2.moveToNext());
										}
										c2.close();

									}
								}
							}
						} else if (line.indexOf("</DL><p>") > 0) {
							if (tag_list.size() > 1) {
								tag_list.remove(tag_list.size() - 1);
								tmp_imp_position -= 1;
							}
						}
						i1 = s.indexOf("\n");
					} else {
						i1 = -1;
					}
				}

				if (t_count > 0) {
					handler.sendEmptyMessage(7);
				} else {
					handler.sendEmptyMessage(8);
				}

			} catch (Exception ex) {
				handler.sendEmptyMessage(10);
			}

		}
	}

	private class SpinnerItem {
		String name;

		SpinnerItem(String aname) {

			name = aname;
		}

		public String toString() {

			return name;
		}
	}

	private class Tag_Label {
		String name;

		Tag_Label(String aname) {

			name = aname;
		}

		public String toString() {

			return name;
		}
	}

	private class BrowserBookmarksAdapter extends BaseAdapter {
		private Context mContext;

		public BrowserBookmarksAdapter(Context context) {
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

		public View getView(int position, View convertView, ViewGroup parent) {
			Map<String, String> map = mlist.get(position);

			LinearLayout ll7;
			if (map.get("text3").equals("B")) {
				ll7 = new BookmarkItem2(mContext);

				BookmarkItem2 item = (BookmarkItem2) ll7;
				item.setName(map.get("text1"));
				item.setUrl(map.get("text2"));

				if (position % 2 == 0) {
					item.setBackgroundResource(R.drawable.boo_back1);
				} else {
					item.setBackgroundResource(R.drawable.boo_back2);
				}
			} else if (map.get("text3").equals("D")) {

				ll7 = new LinearLayout(mContext);
			} else {

				ll7 = new LabelItem(mContext);

				LabelItem lbi = (LabelItem) ll7;
				lbi.setName(map.get("text1"));
				lbi.setBackgroundResource(R.drawable.boo_back3);
			}

			return ll7;
		}
	}
}
