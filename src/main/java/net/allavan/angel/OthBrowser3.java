/*
 * Shows a list of URL entries kept in the SQLite table yusen, with a fixed "add" row at index 0
 * followed by the stored rows, newest first. Two lists run side by side: mlist holds each row's
 * URL under the key "text2", and items holds what the adapter draws. Every insert, replace or
 * remove must hit both lists at the same index, then call notifyDataSetChanged. Tapping the add
 * row, tapping a stored row, or changing a URL opens OthBrowser4 with request code 5, and
 * onActivityResult writes the returned title and package names back to yusen and to that row.
 */
package net.allavan.angel;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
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
import android.text.InputType;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//複数ブラウザ 一覧2(アイコン追加)
public class OthBrowser3 extends ListActivity {

	/**
	 * Created in onCreate and closed in onDestroy; every read and write in this class goes through
	 * it.
	 */
	private OrochiDb database;

	/**
	 * One map per list row, using only the key "text2" for the row's URL; index 0 is the add row
	 * with an empty string, so indexes match items and the ListView positions.
	 */
	private List<Map<String, String>> mlist = new ArrayList<Map<String, String>>();
	/**
	 * The adapter is built on this same list object, so changes made here appear on screen after
	 * notifyDataSetChanged.
	 */
	private List<IconTextArrayItem> items = new ArrayList<IconTextArrayItem>();

	//閉じる
	@Override
	protected void onDestroy() {
		super.onDestroy();

		database.close();

	}

	//結果待ち受け
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {

		// Code 5 is the only request code this class uses; all three launches of OthBrowser4 pass
		// it.
		if ( requestCode == 5 ) {	//5 作成

			if ( resultCode == RESULT_OK ) {

				// Results are applied only when the result is RESULT_OK and carries an Intent;
				// cancelling leaves the table and the list as they were.
				if ( data != null ) {

					//URL取得
					String url = data.getExtras().getString("URL");
					//ポジション取得
					int position = data.getExtras().getInt("POSITION");
					//更新値
					String expkg1 = data.getExtras().getString("TEXT1");
					// TEXT1, TEXT2 and TEXT3 are stored as pkg1, pkg2 and title.
					String expkg2 = data.getExtras().getString("TEXT2");
					String extitle = data.getExtras().getString("TEXT3");

					// An empty pkg1 swaps in the pt_title3 string as the title, the same rule
					// onCreate uses when it loads such rows, so the saved title matches the
					// displayed one.
					if ( expkg1.equals("") ) {
						extitle = getResources().getString(R.string.pt_title3);
					}

					//更新
					SQLiteDatabase dbe2 = database.getWritableDatabase();
					ContentValues cve2 = new ContentValues();

					cve2.put("title", extitle );
				    cve2.put("pkg1", expkg1 );
				    cve2.put("pkg2", expkg2 );
					try {
						// The row is found by its URL. An SQLException is swallowed, so the
						// on-screen row below is replaced even if the write failed.
						dbe2.update("yusen", cve2, "url = ?", new String[]{
							url
						});
					} catch (SQLException e) {
					}

					PackageManager packages = this.getPackageManager();
					Resources res = this.getResources();
					Drawable iconResource;

					// Same icon choice as onCreate: p_select for an empty package, the installed
					// app's icon otherwise, and p_alert when the package manager does not know the
					// name.
					if ( expkg1.equals("") ) {
						iconResource = res.getDrawable(R.drawable.p_select);
					} else {
						//アイコン抽出
						try {
							iconResource = packages.getApplicationIcon(expkg1);
						} catch (NameNotFoundException e) {
							//無印
							iconResource = res.getDrawable(R.drawable.p_alert);
						}
					}

					//一覧更新
					items.set( position , new IconTextArrayItem(url, iconResource, extitle) );

					// The cast holds because onCreate installs an IconTextArrayAdapter, which is
					// an ArrayAdapter of IconTextArrayItem.
					ArrayAdapter<IconTextArrayItem> adapter = (ArrayAdapter<IconTextArrayItem>) getListAdapter();
					adapter.notifyDataSetChanged();

				}
			}
		}
	}

//メニュー作成
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {

	    AdapterView.AdapterContextMenuInfo gl_info = (AdapterView.AdapterContextMenuInfo)menuInfo;

	    // Position 0 is the add row, which gets no items, so choices 101 and 102 only ever arrive
	    // for stored rows.
	    if ( gl_info.position != 0 ) {

	    	String gl_url = mlist.get(gl_info.position).get("text2");

	    	menu.setHeaderTitle(gl_url);
	    	menu.add(0, (101), 0, getResources().getString(R.string.pt_app_7));
	    	menu.add(0, (102), 0, getResources().getString(R.string.pt_app_8));

	    }

	    super.onCreateContextMenu(menu, v, menuInfo);

	}

//メニュー指示
	@Override
	public boolean onContextItemSelected(MenuItem item) {

	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
	    // The URL in mlist is the key for both the update and the delete that follow.
	    String title	= mlist.get(info.position).get("text2");

		switch (item.getItemId()) {

		case 101: {
	    	//URL変更
			final int gl_position = info.position;
	    	// Copied into finals so the dialog listener, which runs after this method returns, can
	    	// use them.
	    	final String gl_url = title;
	    	final EditText edtInput = new EditText(this);
	    	edtInput.setInputType(
	    			  InputType.TYPE_TEXT_VARIATION_URI
	    			);
			edtInput.setText(gl_url);
			edtInput.requestFocus();
			new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.pt_title4))
				.setView(edtInput)
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						if ( edtInput.getText().toString().length() > 7 ) {

							//既存チェック - - - -
							SQLiteDatabase db7 = database.getReadableDatabase();

							String sql7 = "select count(*) from yusen where url = ? ";

							Cursor c7 = db7.rawQuery(sql7, new String[]{ edtInput.getText().toString() });

							int ex_ct = 0;

							// count(*) yields one row, so ex_ct ends up holding that count.
							if (c7.moveToFirst()) {
								do {
									ex_ct = c7.getInt(0);
								} while (c7.moveToNext());
							}
							c7.close();

							// Only a URL not yet in yusen is saved; re-entering the unchanged URL
							// also counts as existing and gets the pt_title6 toast.
							if ( ex_ct == 0 ) {
								//更新
								SQLiteDatabase dbe2 = database.getWritableDatabase();
								ContentValues cve2 = new ContentValues();
								cve2.put("url", edtInput.getText().toString());
								// A changed URL resets the title and both package fields to this
								// app's own package and class, and the icon to R.drawable.icon,
								// until OthBrowser4 returns new values.
								cve2.put("title", "Angel Browser");
							    cve2.put("pkg1", "net.allavan.angel");
							    cve2.put("pkg2", "net.allavan.angel.Anzel");
								try {
									dbe2.update("yusen", cve2, "url = ?", new String[]{
										gl_url
									});
								} catch (SQLException e) {
								}

								Drawable iconResource = getResources().getDrawable(R.drawable.icon);

								//配列編集
								items.set( gl_position , new IconTextArrayItem(edtInput.getText().toString(), iconResource, "Angel Browser") );

								//メモリ再構築
								Map<String, String> map = new HashMap<String, String>();
								map.put("text2", edtInput.getText().toString());
								// A fresh map replaces the old one at the same index, keeping
								// mlist aligned with items.
								mlist.set(gl_position, map);

								ArrayAdapter<IconTextArrayItem> adapter = (ArrayAdapter<IconTextArrayItem>) getListAdapter();
								adapter.notifyDataSetChanged();

								//更新後 詳細データ編集に移る
								Intent intent15 = new Intent(OthBrowser3.this, OthBrowser4.class);

								intent15.putExtra("POSITION", gl_position);
								intent15.putExtra("URL", edtInput.getText().toString());

								// POSITION lets onActivityResult replace this same row when the
								// detail screen returns.
								startActivityForResult( intent15 , 5);

							} else {
								Toast.makeText(OthBrowser3.this, getResources().getString(R.string.pt_title6) , Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(OthBrowser3.this, getResources().getString(R.string.pt_title5) , Toast.LENGTH_LONG).show();
						}

					}
				})
				.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						return;
					}
				})
				.show();
	    }

		break;

		case 102: {

			//削除
	    	SQLiteDatabase db12 = database.getWritableDatabase();
	    	try {

	    		db12.delete("yusen", "url = ?", new String[]{
	    			title
	    		});

			} catch (SQLException e) {
			}

	    	// Both lists lose the same index; removing from only one would shift every later row's
	    	// URL against its icon and title.
	    	items.remove( info.position );
	    	mlist.remove( info.position );

	    	ArrayAdapter<IconTextArrayItem> adapter = (ArrayAdapter<IconTextArrayItem>) getListAdapter();
			adapter.notifyDataSetChanged();

		}

	    break;

		}//end switch

	   // The superclass result is returned even after a choice was handled here.
	   return super.onContextItemSelected(item);

	}


//リストアイテムクリック
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Row 0 is the add entry; any other row opens its details directly.
		if ( position == 0 ) {

			//URL追加
			final EditText edtInput = new EditText(this);
	    	edtInput.setInputType(
	    			  InputType.TYPE_TEXT_VARIATION_URI
	    			);
			edtInput.requestFocus();
			new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.pt_title4))
				.setView(edtInput)
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						if ( edtInput.getText().toString().length() > 7 ) {

							//既存チェック - - - -
							SQLiteDatabase db7 = database.getReadableDatabase();

							String sql7 = "select count(*) from yusen where url = ? ";

							Cursor c7 = db7.rawQuery(sql7, new String[]{ edtInput.getText().toString() });

							int ex_ct = 0;

							if (c7.moveToFirst()) {
								do {
									ex_ct = c7.getInt(0);
								} while (c7.moveToNext());
							}
							c7.close();

							if ( ex_ct == 0 ) {

								//追加
								SQLiteDatabase dbe2 = database.getWritableDatabase();
								ContentValues cve2 = new ContentValues();
								cve2.put("url", edtInput.getText().toString());
								cve2.put("title", "Angel Browser");
							    cve2.put("pkg1", "net.allavan.angel");
							    cve2.put("pkg2", "net.allavan.angel.Anzel");
								// Unlike the updates in this class, the insert has no SQLException
								// handler.
								dbe2.insert("yusen", null, cve2);

								Drawable iconResource = getResources().getDrawable(R.drawable.icon);

								//配列再構築
								items.add( 1 , new IconTextArrayItem(edtInput.getText().toString(), iconResource, "Angel Browser") );

								//メモリ再構築
								Map<String, String> map = new HashMap<String, String>();

								map.put("text2", edtInput.getText().toString());

								mlist.add( 1 , map);

								ArrayAdapter<IconTextArrayItem> adapter = (ArrayAdapter<IconTextArrayItem>) getListAdapter();
								adapter.notifyDataSetChanged();

								//更新後 詳細データ編集に移る
								Intent intent15 = new Intent(OthBrowser3.this, OthBrowser4.class);

								// Position 1 matches where the new row was just inserted in both
								// lists.
								intent15.putExtra("POSITION", 1);
								intent15.putExtra("URL", edtInput.getText().toString());

								startActivityForResult( intent15 , 5);

							} else {
								Toast.makeText(OthBrowser3.this, getResources().getString(R.string.pt_title6) , Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(OthBrowser3.this, getResources().getString(R.string.pt_title5) , Toast.LENGTH_LONG).show();
						}
					}
				})
				.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						return;
					}
				})
				.show();

		} else {

			//既存
          	Map<String, String> map = mlist.get(position);

          	final int gl_position = position;

          	//変更
            Intent intent15 = new Intent(this, OthBrowser4.class);
            intent15.putExtra("POSITION", gl_position);
            // The stored URL is passed on; OthBrowser4 sends it back as "URL" for the update's
            // where clause.
            intent15.putExtra("URL", map.get("text2") );

            startActivityForResult( intent15 , 5);

		}

	}


	//作成
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		database = new OrochiDb(this);

		// Both lists are emptied so that each starts with only the add row built just below.
		items.clear();
		mlist.clear();

		PackageManager packages = this.getPackageManager();
		Resources res = this.getResources();
		Drawable iconResource;

		//追加用 空欄
		iconResource =  res.getDrawable( R.drawable.p_new );
		// The add row shows the pt_title1 string in the URL slot, pt_title2 as its title and the
		// p_new icon.
		items.add( new IconTextArrayItem( getResources().getString(R.string.pt_title1), iconResource,  getResources().getString(R.string.pt_title2) ) );
		Map<String, String> map = new HashMap<String, String>();
		// An empty URL keeps mlist index 0 matched to the add row in items.
		map.put("text2", "");
		mlist.add(map);

		//URLデータ取り込む
		SQLiteDatabase db3 = database.getReadableDatabase();

		// Descending _id lists the most recently inserted rows first, directly under the add row.
		String sql3 = "select url, title, pkg1 from yusen order by _id desc";

		Cursor c3 = db3.rawQuery(sql3, null);

		if (c3.moveToFirst()) {

			do {

				Map<String, String> xmap = new HashMap<String, String>();
				// Concatenating with "" turns a null url into the text "null" rather than storing
				// null.
				xmap.put("text2", ""+c3.getString(0) );
				mlist.add(xmap);

				String title = c3.getString(1);

				// A row with no pkg1 gets the p_select icon and the pt_title3 string in place of
				// its stored title.
				if ( c3.getString(2).equals("") ) {

					//アプリアイコン設定 - select
					iconResource = res.getDrawable(R.drawable.p_select);

					title = getResources().getString(R.string.pt_title3);

				} else {
					//アイコン抽出
					try {

						//アプリアイコン設定
						iconResource = packages.getApplicationIcon( c3.getString(2) );

					} catch (NameNotFoundException e) {
						//無印
						iconResource = res.getDrawable(R.drawable.p_alert);
					}

				}

				items.add( new IconTextArrayItem( c3.getString(0), iconResource, title ) );

			} while (c3.moveToNext());

		}
		c3.close();

		//一覧設定
		IconTextArrayAdapter adapter = new IconTextArrayAdapter(this, R.layout.listitem3, items);
		setListAdapter(adapter);

		//長押しメニュー設定
		registerForContextMenu(getListView());

	}

//アダプター
	public class IconTextArrayAdapter extends ArrayAdapter<IconTextArrayItem> {

		/**
		 * The layout id is kept so that getView can inflate rows itself.
		 */
		private int textViewResourceId;
		private List<IconTextArrayItem> items;
		private LayoutInflater inflater;

		public IconTextArrayAdapter(Context context, int textViewResourceId, List<IconTextArrayItem> items) {
			super(context, textViewResourceId, items);
			this.textViewResourceId = textViewResourceId;
			this.items = items;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		//リサイズ変更
		private Drawable resizeIcon(Drawable icon) {

	    	// Uses the enclosing activity's resources.
	    	Resources res = getResources();
	    	//デフォルト値
	    	int width = (int) res.getDimension(android.R.dimen.app_icon_size);
	    	int height = (int) res.getDimension(android.R.dimen.app_icon_size);

	    	//リサイズ固定
	    	width *= 3;
	    	width /= 4;
	    	height *= 3;
	    	height /= 4;

	        // Icons that are not opaque get ARGB_8888 so their transparency survives; opaque ones
	        // use the smaller RGB_565.
	        Bitmap thumb = Bitmap.createBitmap(
	        		width,
	        		height,
	        		(icon.getOpacity() != PixelFormat.OPAQUE)
	            ? Bitmap.Config.ARGB_8888
	            : Bitmap.Config.RGB_565
			);
	    	Canvas canvas = new Canvas(thumb);
	    	// Drawing to this canvas dithers and clears no paint flags.
	    	canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));

	    	Rect oldBounds = new Rect();
	    	// The icon's bounds are saved and restored around drawing so the item's Drawable keeps
	    	// its own bounds after being drawn into the thumbnail.
	    	oldBounds.set(icon.getBounds());

	    	icon.setBounds(0, 0, width, height);
	    	icon.draw(canvas);
	    	icon.setBounds(oldBounds);
	    	return new BitmapDrawable(thumb);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view;

			// A recycled row view is reused, and only inflated when none is offered.
			if (convertView != null) {
				view = convertView;
			} else {
				view = inflater.inflate(textViewResourceId, null);
			}

			IconTextArrayItem item = items.get(position);
			TextView textView;
			ImageView imageView;

			textView = (TextView)view.findViewWithTag("url");
			textView.setText( item.getUrl() );

			imageView = (ImageView)view.findViewWithTag("icon");
			// A new scaled bitmap is created on every getView call, including for rows scrolled
			// back into view.
			imageView.setImageDrawable(resizeIcon( item.getIconResource() ));

			textView = (TextView)view.findViewWithTag("title");
			textView.setText( item.getTitle() );

			// Rows alternate backgrounds: even positions, the add row included, are black and odd
			// ones are dark gray rgb(64, 64, 64).
			if ( position % 2 == 0 ) {
				view.setBackgroundColor(Color.BLACK);
			} else {
				view.setBackgroundColor(Color.rgb(64, 64, 64));
			}

			return  view;

		}
	}

//中身
	public class IconTextArrayItem {

		/**
		 * Holds what one row displays: the URL text, the icon already resolved to a Drawable, and
		 * the title.
		 */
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

}
