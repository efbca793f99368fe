/*
 * Backup-and-restore preference screen. On creation it enables "privacy_clear_flg6" only when this
 * package owns preferred activities, and it makes "preferenceKey1" open a file picker for choosing
 * a restore file. The picker calls back into onClickFileList, which filters the name and passes it
 * to onff. onff puts RESTORE=1 and the FILE path into a RESULT_OK intent on the hosting parent
 * activity, or on itself when it has none, and finishes it. Until that happens the result stays
 * RESULT_CANCELED, which is set at the end of onCreate.
 */
package net.allavan.angel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

////////////////////////////////////////////////
// バックアップ・レストア

public class Setting2 extends PreferenceActivity implements
		FileListDialog9.onFileListDialogListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.browser_preferences2);

		// 「標準に設定」が解除済みの場合は項目を無効化
		List<ComponentName> prefActList = new ArrayList<ComponentName>();
		List<IntentFilter> intentList = new ArrayList<IntentFilter>();
		// Fills prefActList with this package's activities that are set as preferred defaults; an
		// empty list means none remain, so the item is disabled.
		this.getPackageManager().getPreferredActivities(intentList,
				prefActList, "net.allavan.angel");
		if (prefActList.size() <= 0) {
			this.findPreference("privacy_clear_flg6")
					.setEnabled(false);
		} else {
			this.findPreference("privacy_clear_flg6")
					.setEnabled(true);
		}

		// リストアするファイルを選択
		PreferenceScreen mPrefs31 = (PreferenceScreen) findPreference("preferenceKey1");
		mPrefs31
				.setOnPreferenceClickListener(new PreferenceScreen.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {

						SharedPreferences prefs_down = PreferenceManager
								.getDefaultSharedPreferences(Setting2.this);
						// When DL_DIR2 has never been stored, this falls back to the download
						// folder under external storage.
						String _defaultPath = prefs_down.getString("DL_DIR2",
								Environment.getExternalStorageDirectory()
										.getPath() + "/download");

						// The picker is offered only when GAGAGA is stored as true; otherwise the
						// user gets a message and a market details page.
						if (prefs_down.getBoolean("GAGAGA", false) == true) {

							FileListDialog9 dlg = new FileListDialog9(
									Setting2.this);
							dlg.setOnFileListDialogListener(Setting2.this);
							dlg.setDirectorySelect(false);
							dlg.show(_defaultPath, _defaultPath);
							Toast.makeText(
									Setting2.this,
									Setting2.this.getResources().getString(
											R.string.pri_msg_05),
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(
									Setting2.this,
									Setting2.this.getResources().getString(
											R.string.pri_msg_03),
									Toast.LENGTH_LONG).show();
							// マーケットに飛ばす
							Intent intent4 = new Intent(Intent.ACTION_VIEW);
							intent4.setData(Uri
									.parse("market://details?id=net.allavan.zohar"));
							// startActivity throws ActivityNotFoundException when no app handles
							// the market: URI; catching it lets the click still return normally.
							try {
								Setting2.this.startActivity(intent4);
							} catch (ActivityNotFoundException e) {
								// マーケットアプリが存在しなかった場合は無視
							}
						}
						return true;
					}
				});

		// parent の ActivityResult をセットする。
		setResultToParent(RESULT_CANCELED, null);

	}

	/**
	 * Passes a child activity's result and data unchanged to the parent (or this activity) and
	 * finishes it, replacing the cancelled default.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		(getParent() == null ? this : getParent()).setResult(resultCode, data);
		(getParent() == null ? this : getParent()).finish();
	}

	public void onClickFileList(final String file) {

		// Either test is enough: "x.zip" and "angel_backup_1.dat" both pass, while "notes.txt" is
		// ignored and no result is set.
		if (file.endsWith(".zip") || file.indexOf("angel_backup_") != -1){ 
			onff(file);
		}
	}

	public void onff(final String file) {
	    final Activity parent = getParent()==null?this:getParent();
	    Intent i = new Intent();
	    i.putExtra("RESTORE", 1);
	    i.putExtra("FILE", file);
	    parent.setResult(RESULT_OK, i);
	    parent.finish();
	}
	// parent の ActivityResult をセットする。
	private void setResultToParent(final int resultCode, final Intent data) {
		(getParent() == null ? this : getParent()).setResult(resultCode,
				data);
	}
	@Override
    protected void onResume() {
        super.onResume();
		SharedPreferences rprefs = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor reditor = rprefs.edit();
    	// Setting3 writes 2 to the same key, so the stored value shows which of the two screens
    	// resumed last.
    	reditor.putInt("sttab-current",1);
    	reditor.commit();
    }

}
