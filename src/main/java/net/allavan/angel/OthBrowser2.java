/*
 * Lists the device's launcher apps below three fixed rows, lets the user pick one, and returns
 * that choice to the calling activity. onCreate shows a spinner dialog and starts a worker thread
 * that runs run(), which queries and sorts launcher activities and fills two parallel lists: items
 * for the visible rows and mlist for each row's label, package and activity class. When it
 * finishes, it posts to handler, which builds the list adapter and dismisses the dialog. The
 * options menu can share the app list as text or save it as an HTML page with embedded PNG icons,
 * and tmp_ts carries the chosen charset from the save dialog to save_sd.
 */
package net.allavan.angel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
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
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OthBrowser2 extends ListActivity implements Runnable {
	/**
	 * Key in the default shared preferences holding the export charset index, read when the save
	 * dialog opens.
	 */
	private static final String PREF_FLGENC = "FLGENC";

	/**
	 * Charset spinner index from 0 to 4. save_sd maps 0 to ISO-8859-1, 2 to ISO-2022-JP, 3 to
	 * SHIFT_JIS and 4 to EUC-JP, and any other value to UTF-8.
	 */
	private int tmp_ts = 1;

	/**
	 * Value of the "APL" extra from the launching intent, sent back unchanged as KB_CD in every
	 * result.
	 */
	private int gl_apl = 0;

	private ProgressDialog progressDialog;

	/**
	 * Rows shown in the list. Index i here and index i in mlist describe the same row, so both
	 * lists must grow together.
	 */
	private List<IconTextArrayItem> items = new ArrayList<IconTextArrayItem>();

	/**
	 * Per-row maps with text1 as the label, text2 as the package name and text3 as the activity
	 * class name. Rows 0 to 2 hold empty strings so that indices line up with items.
	 */
	private List<Map<String, String>> mlist = new ArrayList<Map<String, String>>();

	// 内部クラス IconTextArrayAdapter
	public class IconTextArrayAdapter extends
			ArrayAdapter<IconTextArrayItem> {

		private LayoutInflater inflater;
		private List<IconTextArrayItem> items;
		private int textViewResourceId;

		public IconTextArrayAdapter(Context context, int textViewResourceId,
				List<IconTextArrayItem> items) {
			super(context, textViewResourceId, items);

			this.textViewResourceId = textViewResourceId;
			this.items = items;
			this.inflater = (LayoutInflater) context
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Renders the icon into a new square bitmap of the platform app icon size. It uses an
		 * alpha-capable config unless the drawable reports itself opaque.
		 */
		private Drawable resizeIcon(Drawable icon) {
			// リソースを取得
			Resources res = getResources();
			// リサイズする大きさ設定
			int width = (int) res.getDimension(android.R.dimen.app_icon_size);
			int height = (int) res.getDimension(android.R.dimen.app_icon_size);

			// リサイズ後の画像用Bitmap
			Bitmap thumb = Bitmap.createBitmap(width, height,
					(icon.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
							: Bitmap.Config.RGB_565));

			// Canvasにthumbをセット
			Canvas canvas = new Canvas(thumb);
			// The filter's first argument clears bits, so dithering is turned off for draws on
			// this canvas.
			canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG,
					0));

			// 画像のサイズを取得
			Rect oldBounds = new Rect();
			oldBounds.set(icon.getBounds());

			// 画像のサイズをリサイズ
			icon.setBounds(0, 0, width, height);
			icon.draw(canvas);
			// The drawable stays stored in its item, so its original bounds are put back after
			// drawing.
			icon.setBounds(oldBounds);
			return new BitmapDrawable(thumb);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Reuses a recycled row when the list offers one. The row layout must carry views
			// tagged "icon" and "text", because both are found by tag.
			if (convertView != null) {
				view = convertView;
			} else {
				view = inflater.inflate(textViewResourceId, null);
			}

			IconTextArrayItem item = items.get(position);

			ImageView imageView = (ImageView) view.findViewWithTag("icon");
			imageView.setImageDrawable(resizeIcon(item.getIconResource()));
			TextView textView = (TextView) view.findViewWithTag("text");
			textView.setText(item.getText());

			// Alternates row shading: for example, position 4 is black and position 5 is dark gray
			// (64,64,64).
			if (position % 2 == 0) {
				view.setBackgroundColor(Color.BLACK);
			} else {
				view.setBackgroundColor(Color.rgb(64, 64, 64));
			}

			return view;
		}

	}

	public class IconTextArrayItem {
		private Drawable iconResource;
		private String text;

		public IconTextArrayItem(Drawable iconResource, String text) {
			this.iconResource = iconResource;
			this.text = text;
		}

		public Drawable getIconResource() {
			return iconResource;
		}

		public void setIconResource(Drawable iconResource) {
			this.iconResource = iconResource;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		// Item id 1 shares the list and id 2 saves it. onOptionsItemSelected switches on these
		// ids.
		menu.add(0, 1, 0, R.string.galap09).setIcon(
				android.R.drawable.ic_menu_share);
		menu.add(0, 2, 0, R.string.galap11).setIcon(
				android.R.drawable.ic_menu_save);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case 1:
			Intent i = new Intent();
			i.setAction(Intent.ACTION_SEND);
			i.setType("text/plain");

			StringBuffer shareText;
			shareText = new StringBuffer(
					"Angel Browser\nhttps://market.android.com/details?id=net.allavan.angel\n");
			// Starts at 3 to skip the fixed rows. Each app adds its label and a store link built
			// from its package name.
			for (int z = 3; z < mlist.size(); z++) {
				shareText.append("\n" + mlist.get(z).get("text1").toString()
						+ "\n");
				shareText.append("https://market.android.com/details?id="
						+ mlist.get(z).get("text2").toString() + "\n");
			}

			i.putExtra(Intent.EXTRA_TEXT, shareText.toString());
			// If no app accepts ACTION_SEND, the exception is swallowed and nothing is shown.
			try {
				startActivity(i);
			} catch (ActivityNotFoundException e) {

			}
			result = true;
			break;
		case 2:
			SharedPreferences prefs_note = PreferenceManager
					.getDefaultSharedPreferences(this);

			// The stored index wins when present. Otherwise a JA app_lng gives 3 (SHIFT_JIS), and
			// any other language gives 1, which save_sd treats as UTF-8.
			if (this.getResources().getString(R.string.app_lng).equals("JA")) {
				tmp_ts = prefs_note.getInt(PREF_FLGENC, 3);
			} else {
				tmp_ts = prefs_note.getInt(PREF_FLGENC, 1);
			}

			final AlertDialog.Builder s = new AlertDialog.Builder(this);
			s.setIcon(android.R.drawable.ic_menu_save);
			s.setTitle(R.string.set_sd_txt1);

			LayoutInflater factory = LayoutInflater.from(this);
			final View bookEditView = factory.inflate(R.layout.bexport, null);
			s.setView(bookEditView);

			final EditText edtInput = (EditText) bookEditView
					.findViewById(R.id.export_edit);
			edtInput.setText("installmyapps.htm");

			Spinner select_encoding = (Spinner) bookEditView
					.findViewById(R.id.jis_select);
			ArrayAdapter<SpinnerItem> adapter3 = new ArrayAdapter<SpinnerItem>(
					this, android.R.layout.simple_spinner_item);
			adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			adapter3.add(new SpinnerItem(getResources().getString(
					R.string.setting_enc1)));
			adapter3.add(new SpinnerItem(getResources().getString(
					R.string.setting_enc2)));
			adapter3.add(new SpinnerItem(getResources().getString(
					R.string.setting_enc3)));
			adapter3.add(new SpinnerItem(getResources().getString(
					R.string.setting_enc4)));
			adapter3.add(new SpinnerItem(getResources().getString(
					R.string.setting_enc5)));

			select_encoding.setAdapter(adapter3);
			// Preselects the charset. The listener then overwrites tmp_ts on every selection, so
			// save_sd sees the last choice.
			select_encoding.setSelection(tmp_ts);
			select_encoding
					.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

						public void onItemSelected(
								AdapterView<?> parent,
								android.view.View v, int position, long id) {
							tmp_ts = position;
						}

						public void onNothingSelected(
								AdapterView<?> parent) {

						}
					});

			s.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Passes 0 so that an existing file triggers the overwrite question instead of
					// being replaced.
					save_sd(edtInput.getText().toString(), 0);
					dialog.dismiss();
				}
			});

			s.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					});
			s.show();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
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

	/**
	 * Draws the drawable at www by hhh into a fresh bitmap and leaves the drawable's bounds at
	 * that size.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable, int www, int hhh) {
		Bitmap bitmap = Bitmap.createBitmap(www, hhh,
				(drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.RGB_565));
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, www, hhh);
		drawable.draw(canvas);
		return bitmap;
	}

	private byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * Writes mlist and items as an HTML table under the chosen file name. A uwa of 1 overwrites an
	 * existing file without asking, and any other value asks first.
	 */
	public void save_sd(String filename, int uwa) {
		// 外部ストレージの状態を取得する。
		String status = Environment.getExternalStorageState();
		// 使用可能である場合のみ処理
		if (!status.equals(Environment.MEDIA_MOUNTED)) {
			// External storage is not mounted, so only an alert is shown and nothing is written.
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.set_sd_txt2)
					.setPositiveButton("OK", null).show();
		} else {
			final SharedPreferences prefs_down = PreferenceManager
					.getDefaultSharedPreferences(this);

			// SDカードへファイル出力
			String directory = prefs_down.getString("DL_DIR2",
					Environment.getExternalStorageDirectory().getPath()
							+ "/download");
			// The directory comes from the DL_DIR2 preference, or else external storage plus
			// "/download".
			String filePath = directory + "/" + filename;

			String abc_enc = "UTF-8";

			// Turns the spinner index in tmp_ts into a Java charset name. For example, 3 gives
			// SHIFT_JIS and 1 stays UTF-8.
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
				// The result of mkdirs is not checked. If the directory still cannot be used,
				// FileOutputStream throws FileNotFoundException, which is an IOException and
				// reaches the inner catch.
				if (!dir.exists()) {
					dir.mkdirs();
				}
				File imageFile = new File(filePath);
				// Writes when the file is new or when the user has confirmed the overwrite (uwa ==
				// 1). Otherwise the else branch asks.
				if (!imageFile.exists() || uwa == 1) {
					try {
						OutputStream out = new FileOutputStream(filePath);

						PrintWriter writer = new PrintWriter(
								new OutputStreamWriter(out, abc_enc));

						Resources res = getResources();
						int set_width = (int) res
								.getDimension(android.R.dimen.app_icon_size);
						int set_height = (int) res
								.getDimension(android.R.dimen.app_icon_size);

						// The declared charset matches the writer's encoding, so a browser decodes
						// the page the same way it was written.
						writer.append("<html><head><META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=");
						writer.append(abc_enc);
						writer.append("\">\n");
						writer.append("<title>MyApps</title>");
						writer.append("</head>\n\n<body>\n");
						writer.append("<table>");

						// アイコン添付
						byte[] angelIconData = Bitmap2Bytes(drawableToBitmap(
								getResources().getDrawable(R.drawable.icon),
								set_width, set_height));
						String encodedAngelIcon = Base64.encodeToString(
								angelIconData, Base64.NO_WRAP);
						// The icon is inlined as a data URI, so the saved page needs no separate
						// image files.
						writer.append("<tr><td><img src=\"data:image/png;base64,"
								+ encodedAngelIcon + "\"></td>");

						writer.append("<td><a href=\"https://market.android.com/details?id=net.allavan.angel\">Angel Browser</a></td></tr>\n");

						// Starts at 3 to skip the fixed rows and stops at the shorter of the two
						// lists, so get(i) stays in range for both.
						for (int i = 3; i < mlist.size() && i < items.size() ; i++) {
							// アイコンの登録
							byte[] bitmapdata = Bitmap2Bytes(drawableToBitmap(
									items.get(i).getIconResource(), set_width,
									set_height));
							String encodedIcon = Base64.encodeToString(
									bitmapdata, Base64.NO_WRAP);
							writer.append("<tr><td><img src=\"data:image/png;base64,"
									+ encodedIcon + "\"></td>");

							// アプリ名とパッケージ名はHTMLエスケープして出力
							writer.append("<td><a href=\"https://market.android.com/details?id=");
							// The package name and label are HTML-escaped, so characters such as &
							// or < in an app label cannot break the markup.
							writer.append(TextUtils.htmlEncode(mlist.get(i).get("text2").toString()));
							writer.append("\">");
							writer.append(TextUtils.htmlEncode(mlist.get(i).get("text1").toString()));
							writer.append("</a></td></tr>\n");
						}

						writer.append("</table></body></html>");

						writer.close();
						// PrintWriter keeps write errors to itself; a full disk is a failure.
						if (writer.checkError()) throw new IOException();
						// メッセージ表示
						Toast.makeText(
								this,
								getResources().getText(R.string.set_sd_txt3)
										+ "\n\n" + filePath, Toast.LENGTH_LONG)
								.show();
					} catch (IOException e) {
						// Any I/O failure, including the one raised after checkError, ends with
						// the same failure toast, and no success message is shown.
						Toast.makeText(this,
								getResources().getText(R.string.set_sd_txt4),
								Toast.LENGTH_LONG).show();
					}
				} else {
					// The file exists and no overwrite was confirmed. Answering yes calls save_sd
					// again with uwa 1, which skips this question.
					AlertDialog.Builder s = new AlertDialog.Builder(this);
					s.setMessage(R.string.set_sd_txt5);
					s.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									save_sd(filename, 1);
									dialog.dismiss();
								}
							});

					s.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							});
					s.show();
				}
			} catch (OutOfMemoryError e) {
				// エラーメッセージ表示
				Toast.makeText(this,
						getResources().getText(R.string.set_sd_txt4),
						Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				// エラーメッセージ表示
				Toast.makeText(this,
						getResources().getText(R.string.set_sd_txt4),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		  // 選択結果を呼び出し元へ返す (AK_CD: 0-2=固定項目, 9=その他のアプリ)
		  Intent i = new Intent();
		  // Positions 0 to 2 are the fixed rows and carry only their codes. For example, a tap on
		  // position 5 returns AK_CD 9 with the strings from mlist index 5.
		  if(position == 0) {
			  i.putExtra("AK_CD", 0);
			  i.putExtra("KB_CD", gl_apl);
		   setResult(RESULT_OK, i);
		  } else if (position == 1) {
			  i.putExtra("AK_CD", 1);
			  i.putExtra("KB_CD", gl_apl);
			  
			   setResult(RESULT_OK, i);
		  } else if (position == 2) {
			  i.putExtra("AK_CD", 2);
			  i.putExtra("KB_CD", gl_apl);
			  
			   setResult(RESULT_OK, i);
		  } else {
			  i.putExtra("AK_CD", 9);
			  i.putExtra("KB_CD", gl_apl);
			  
		   	Map<String, String> map = mlist.get(position);
			i.putExtra("TEXT1", map.get("text1"));
			i.putExtra("TEXT2", map.get("text2"));
			i.putExtra("TEXT3", map.get("text3"));
	
			setResult(RESULT_OK, i);
		  }
		  // Every tap closes the screen after setting RESULT_OK.
		  finish();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must run before any content view is set. The list content is installed
		// later, when handler calls setListAdapter.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

		Intent i_flg = getIntent();
		if (i_flg != null) {
			// A missing "APL" key reads as 0.
			gl_apl = i_flg.getExtras().getInt("APL");
		}

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(this.getResources().getString(R.string.galap00));
		progressDialog.setIndeterminate(false);
		// The dialog can be cancelled, but the worker thread keeps running and still posts to
		// handler.
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();

		// Loading runs off the UI thread because querying packages and loading icons and labels
		// can be slow.
		Thread thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * The handler is created during construction on the main thread, so handleMessage runs there.
	 * The message contents are ignored, and any message installs the adapter.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The adapter is built only after run() has finished filling items, so the list never
			// shows a partial state.
			ListAdapter adapter = new IconTextArrayAdapter(
					OthBrowser2.this, R.layout.listitem, items);
			setListAdapter(adapter);

			progressDialog.dismiss();
		}
	};

	/**
	 * Runs on the worker thread. It appends to items and mlist before posting, and nothing else
	 * touches these lists until handler runs.
	 */
	public void run() {
		Intent i = new Intent(Intent.ACTION_MAIN, null);
		i.addCategory(Intent.CATEGORY_LAUNCHER);

		PackageManager packages = getPackageManager();
		// Finds every activity that can appear in the launcher (MAIN action, LAUNCHER category).
		List<ResolveInfo> resolveInfo = packages.queryIntentActivities(i, 0);

		// Sorts by the label the user sees, so the list and the exported HTML are alphabetical by
		// app name.
		Collections.sort(resolveInfo,
				new ResolveInfo.DisplayNameComparator(packages));

		// These three fixed rows map to AK_CD 0, 1 and 2 in onListItemClick.
		items.add(new IconTextArrayItem(getResources().getDrawable(
				R.drawable.def_app_icon), getResources().getString(
				R.string.app_l0)));
		items.add(new IconTextArrayItem(getResources().getDrawable(
				R.drawable.icon), getResources().getString(R.string.app_l1)));
		items.add(new IconTextArrayItem(getResources().getDrawable(
				R.drawable.mail), getResources().getString(R.string.app_l2)));
		
		// Three placeholder maps keep mlist aligned with the three fixed items, so
		// mlist.get(position) matches the tapped row.
		Map<String, String> o_map = new HashMap<String, String>();
		o_map.put("text1", "");
		o_map.put("text2", "");
		o_map.put("text3", "");
		mlist.add(o_map);
		o_map = new HashMap<String, String>();
		o_map.put("text1", "");
		o_map.put("text2", "");
		o_map.put("text3", "");
		mlist.add(o_map);
		o_map = new HashMap<String, String>();
		o_map.put("text1", "");
		o_map.put("text2", "");
		o_map.put("text3", "");
		mlist.add(o_map);
		
		for (int i1 = 0; i1 < resolveInfo.size(); i1++) {
			ResolveInfo r = resolveInfo.get(i1);
			// Skips this app's own launcher entries. For example, 10 resolved activities that
			// include one from this package give 12 rows.
			if (!(r.activityInfo.applicationInfo.packageName
					.equals("net.allavan.angel"))) {
				items.add(new IconTextArrayItem(r.activityInfo.loadIcon(packages), r.loadLabel(packages)
						.toString()));
				Map<String, String> map = new HashMap<String, String>();
				map.put("text1", r.loadLabel(packages).toString());
				map.put("text2", r.activityInfo.applicationInfo.packageName);
				map.put("text3", r.activityInfo.name.toString());
				mlist.add(map);
			}
		}

		// Hands control back to the UI thread once both lists are complete.
		handler.sendEmptyMessage(0);
	}
}
