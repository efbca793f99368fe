/*
 * Shows saved memo images one at a time in a full-screen WebView and lets the user step through
 * them with left and right arrow buttons. onCreate reads every row of the memo table, newest
 * first, into memoList and then shows the entry whose index comes in the FPOGL extra.
 * updateControls is the single place that loads the image and title for position and shows or
 * hides the arrows, so every change of position goes through it. The menu can share the image or
 * copy it to a download folder through save_sd. Other menu items, the back key and some error
 * cases finish the activity with a result that carries a BKEY code and the current position in
 * BGLP.
 */
package net.allavan.angel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Memo2 extends Activity {
	private ImageButton leftButton, rightButton;
	/**
	 * Index into memoList of the memo on screen; the arrow handlers keep it between 0 and
	 * memoList.size() - 1.
	 */
	private int position;
	private LinearLayout leftLayout, rightLayout;
	private WebView webView;
	private final int WC = ViewGroup.LayoutParams.FILL_PARENT;
	private OrochiDb orochiDb;
	/**
	 * Each entry holds ID (the row _id plus ".jpg", used as the file name), SD (the sd column as
	 * text, where "1" selects external storage) and TI (the title text).
	 */
	private List<Map<String, String>> memoList;

	@Override
	protected void onDestroy() {
		webView.clearCache(true);
		webView.destroy();
		// Closes the helper opened in onCreate, after the WebView is released.
		orochiDb.close();
		super.onDestroy();
	}

	public Memo2() {
		webView = null;
		memoList = new ArrayList<Map<String,String>>();
		position = 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// タイトルバー表示
		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

		// now serves both as the current year for choosing a date pattern and as the fallback for
		// a timestamp that cannot be parsed.
		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd");
		SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

		orochiDb = new OrochiDb(this);
		SQLiteDatabase db1 = orochiDb.getReadableDatabase();
		String sql = "select _id, sd, last_time from memo order by _id desc";
		Cursor cursor1 = db1.rawQuery(sql, null);
		// Rows come in descending _id order, so index 0 is the newest memo and the last index is
		// the oldest.
		if(cursor1.moveToFirst() == true) {
			do {
				Map<String, String> map2 = new HashMap<String, String>();
				map2.put("ID", cursor1.getInt(0)+".jpg");
				// Stored as a string so updateControls, save_sd and sharing can all compare it
				// with "1".
				map2.put("SD", cursor1.getInt(1)+"");

				// With the JA language resource the stored last_time text is shown unchanged;
				// otherwise it is parsed as yyyy/MM/dd HH:mm:ss and reformatted.
				if(getResources().getString(R.string.app_lng).equals("JA")) {
					map2.put("TI", cursor1.getString(2));
				} else {
					Date date2;
					try {
						date2 = sdf3.parse(cursor1.getString(2));
					} catch(ParseException e) {
						date2 = now;
					}
					if(sdf.format(now).equals(sdf.format(date2))) {
						// sdf2 is shared across rows, so each row sets its pattern before
						// formatting: a memo from this year shows month abbreviation and day, and
						// an older one shows MM/dd/yyyy.
						sdf2.applyPattern("MMM d");
					} else {
						sdf2.applyPattern("MM/dd/yyyy");
					}
					map2.put("TI", sdf2.format(date2)+"");
				}

				memoList.add(map2);
			} while(cursor1.moveToNext() == true);
		}
		cursor1.close();

        //  ←→ボタン
        leftButton = new ImageButton(this);
        leftButton.setImageResource(R.drawable.memo_l);
        leftButton.setBackgroundColor(getResources().getColor(R.color.toumei));
        // Alpha 200 out of 255 leaves the button partly see-through over the image.
        leftButton.setAlpha(200);
        leftButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// Steps one memo toward the newest and stops at index 0.
        		position = position - 1;
        		if(position <= 0) {
        			position = 0;
        		}
        		updateControls();
        	}
        });
        leftButton.setOnLongClickListener(new View.OnLongClickListener() {
        	@Override
        	public boolean onLongClick(View v) {
        		// A long press jumps straight to the newest memo.
        		position = 0;
        		updateControls();
        		return true;
        	}
        });
        leftLayout = new LinearLayout(this);
        leftLayout.setOrientation(LinearLayout.HORIZONTAL);
        leftLayout.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        leftLayout.addView(leftButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        rightButton = new ImageButton(this);
        rightButton.setImageResource(R.drawable.memo_r);
        rightButton.setBackgroundColor(getResources().getColor(R.color.toumei));
        rightButton.setAlpha(200);
        rightButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		position = position + 1;
        		// Steps toward the oldest and stops at the last index; with 5 memos, 4 + 1 = 5 is
        		// at least 4, so position stays 4.
        		if(position >= memoList.size() - 1) {
        			position = memoList.size() - 1;
        		}
        		updateControls();
        	}
        });
        rightButton.setOnLongClickListener(new View.OnLongClickListener() {
        	@Override
        	public boolean onLongClick(View v) {
        		// A long press jumps straight to the oldest memo.
        		position = memoList.size() - 1;
        		updateControls();
        		return true;
        	}
        });
        rightLayout = new LinearLayout(this);
        rightLayout.setOrientation(LinearLayout.HORIZONTAL);
        rightLayout.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        rightLayout.addView(rightButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // WebViewの作成・表示
		webView = new WebView(this);
		WebSettings settings = webView.getSettings();
		settings.setAllowFileAccess(true);
		settings.setAllowContentAccess(true);
		settings.setAllowUniversalAccessFromFileURLs(true);
		settings.setAllowFileAccessFromFileURLs(true);

		// The WebView fills the screen; the two button layouts are laid over it at full size, and
		// their gravity pins each button to a bottom corner.
		setContentView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        this.addContentView(leftLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        this.addContentView(rightLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

		// getInt yields 0 when FPOGL is absent from a non-null bundle; with no extras at all the
		// activity ends with RESULT_CANCELED and shows nothing.
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			position = extras.getInt("FPOGL");
			updateControls();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Hides the left arrow at index 0 and the right arrow at the last index, so with a single memo
	 * both are hidden.
	 */
	private void updateControls() {
		if(position == 0) {
			leftLayout.setVisibility(View.GONE);
		} else {
			leftLayout.setVisibility(View.VISIBLE);
		}
		if(position == memoList.size() - 1) {
			rightLayout.setVisibility(View.GONE);
		} else {
			rightLayout.setVisibility(View.VISIBLE);
		}
		if(memoList.get(position).get("SD").equals("1")) {
			// When an external-storage memo cannot be read because storage is not mounted, the
			// alert is shown and the activity finishes with BKEY 0.
			if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	    		new AlertDialog.Builder(this)
	    			.setIcon(android.R.drawable.ic_dialog_alert)
	    			.setMessage(R.string.set_sd_txt2)
	    			.setPositiveButton("OK", null)
	    			.show();
	    		Intent intent = new Intent();
	    		intent.putExtra("BKEY", 0);
	    		intent.putExtra("BGLP", position);
	    		setResult(RESULT_OK, intent);
	    		finish();
	    		return;
	    	}
			String file_sd = Environment.getExternalStorageDirectory().getPath()+"/angel/memo/"+memoList.get(position).get("ID");
			File file_s = new File(file_sd);
			// If the file is gone, the activity finishes with BKEY 2 and the position, the same
			// result as the delete menu item.
			if(file_s.exists()) {
				webView.loadUrl("file://"+Environment.getExternalStorageDirectory().getPath()+"/angel/memo/"+memoList.get(position).get("ID"));
				setTitle(memoList.get(position).get("TI"));
			} else {
    			Intent intent = new Intent();
        		intent.putExtra("BKEY", 2);
        		intent.putExtra("BGLP", position);
        		setResult(RESULT_OK, intent);
        		finish();
			}
		} else {
			// Memos with SD other than "1" load through a content URL under the net.allavan.angel
			// authority, followed by the file name.
			webView.loadUrl("content://net.allavan.angel/"+memoList.get(position).get("ID"));
			setTitle(memoList.get(position).get("TI"));
		}
	}

	// メニューの作成
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		// The ids Menu.FIRST through Menu.FIRST + 3 match the cases in onOptionsItemSelected.
		menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.galap09)
				.setIcon(android.R.drawable.ic_menu_share);
		menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, R.string.galap10)
				.setIcon(R.drawable.icon_link);
		menu.add(Menu.NONE, Menu.FIRST + 2, Menu.NONE, R.string.galap11)
				.setIcon(android.R.drawable.ic_menu_save);
		menu.add(Menu.NONE, Menu.FIRST + 3, Menu.NONE, R.string.galap12)
				.setIcon(android.R.drawable.ic_menu_delete);
		return result;
	}

	/**
	 * Copies the current memo image into the DL_DIR2 preference folder (default: download under
	 * external storage) as filename; overwrite 1 skips the question about an existing file.
	 */
	public void save_sd(final String filename, final int overwrite) {
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.set_sd_txt2)
				.setPositiveButton("OK", null)
				.show();
		} else {
			SharedPreferences prefs_down = PreferenceManager.getDefaultSharedPreferences(this);
			String DL_DIR = prefs_down.getString("DL_DIR2", Environment.getExternalStorageDirectory().getPath()+"/download");
			final String file_sd = DL_DIR+"/"+filename;
			try {
				File DL_DIR2 = new File(DL_DIR);
				if (!DL_DIR2.exists()) {
					DL_DIR2.mkdirs();
				}

				File download_file = new File(file_sd);
				// Answering yes calls save_sd again with overwrite 1, so the second pass goes
				// straight to copying.
				if(download_file.exists() && overwrite != 1) {
					AlertDialog.Builder s = new AlertDialog.Builder(Memo2.this);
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
				} else {
					Map<String, String> map = memoList.get(position);
					String final_name = map.get("ID");
					String final_sd = map.get("SD");
					final int BUFSIZE = 1024;
					FileInputStream imageIs;
					// The source location follows the same SD rule as updateControls: a path under
					// external storage, or the app's private file opened by name.
					if(final_sd.equals("1")) {
						String original_file = Environment.getExternalStorageDirectory().getPath()+"/angel/memo/"+final_name;
						imageIs = new FileInputStream(original_file);
					} else {
						imageIs = openFileInput(final_name);
					}
					OutputStream imageOs = new FileOutputStream(file_sd);
					try {
						byte buf[] = new byte[BUFSIZE];
						int len = 0;
						// Copies 1024 bytes at a time until read returns -1 at end of stream.
						while ((len = imageIs.read(buf)) > 0) {
							imageOs.write(buf, 0, len);
						}
						imageOs.flush();

						// Registers the new file as image/jpeg with the media scanner, then
						// reports the saved path in a toast.
						MediaScannerConnection.scanFile(Memo2.this, new String[] {file_sd}, new String[] {"image/jpeg"}, null);
						Toast.makeText(this, getResources().getText(R.string.set_sd_txt3)+"\n\n"+file_sd, Toast.LENGTH_LONG).show();
					} finally {
						// The streams are closed whether the copy succeeds or throws; the
						// exception still reaches the outer catch, which shows the set_sd_txt4
						// toast.
						imageIs.close();
						imageOs.close();
					}
				}
			} catch (OutOfMemoryError e) {
				Toast.makeText(this, getResources().getText(R.string.set_sd_txt4), Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Toast.makeText(this, getResources().getText(R.string.set_sd_txt4), Toast.LENGTH_LONG).show();
			}
		}
	}

	// メニューイベント
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent intent;
		switch (item.getItemId()) {
		// Id 0 is not among the items added in onCreateOptionsMenu; it returns the same result as
		// the back key.
		case 0:
			intent = new Intent();
			intent.putExtra("BKEY", 0);
			intent.putExtra("BGLP", position);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case Menu.FIRST:
			intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			if(memoList.get(position).get("SD").equals("1")) {
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+Environment.getExternalStorageDirectory().getPath()+"/angel/memo/"+memoList.get(position).get("ID")));
			} else {
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://net.allavan.angel/"+memoList.get(position).get("ID")));
			}
			startActivity(intent);
			break;
		case Menu.FIRST + 1:
			intent = new Intent();
			// Reports BKEY 1 with the current position and closes.
			intent.putExtra("BKEY", 1);
			intent.putExtra("BGLP", position);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case Menu.FIRST + 2:
			// The input starts with the current file name, such as "12.jpg"; OK passes overwrite
			// 0, so an existing file brings up the overwrite question.
			final EditText edtInput = new EditText(this);
			edtInput.setText(memoList.get(position).get("ID"));
			AlertDialog.Builder s = new AlertDialog.Builder(Memo2.this);
			s.setIcon(android.R.drawable.ic_menu_save);
			s.setTitle(R.string.set_sd_txt1);
			s.setView(edtInput);
			s.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				save_sd(edtInput.getText().toString(), 0);
				dialog.dismiss();
			}
			});
	        s.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        		dialog.dismiss();
	        	}
	        });
			s.show();
			break;
		case Menu.FIRST + 3:
			intent = new Intent();
			// Reports BKEY 2 with the current position and closes.
			intent.putExtra("BKEY", 2);
			intent.putExtra("BGLP", position);
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	// バックキーのイベント
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is handled on key down and consumed by returning true; it reports BKEY 0 with the
		// current position in BGLP. All other keys go to the default dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				Intent intent = new Intent();
				intent.putExtra("BKEY", 0);
				intent.putExtra("BGLP", position);
				setResult(RESULT_OK, intent);
				finish();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
