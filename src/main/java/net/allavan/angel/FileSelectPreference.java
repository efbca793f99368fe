/*
 * Preference row that stores a directory path chosen with FileListDialog2 and shows the stored
 * path as its summary.
 */
package net.allavan.angel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

public class FileSelectPreference extends DialogPreference implements FileListDialog2.onFileListDialogListener{
	/** デフォルトディレクトリ */
	private String _defaultPath;

	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 */
	public FileSelectPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindView(View view) {
		// preferencesからデフォルトディレクトリを読み込む。
		SharedPreferences pref = getSharedPreferences();
		// Without a stored value the default is the download folder under external storage;
		// _defaultPath is set only here, so onClick relies on the view having been bound first.
		_defaultPath = pref.getString(getKey(),Environment.getExternalStorageDirectory().getPath() + "/download");
		setSummary(_defaultPath);
		super.onBindView(view);
	}
	
	@Override
	protected void onClick() {

		final FileListDialog2 dlg = new FileListDialog2(getContext());
		dlg.setOnFileListDialogListener(this);
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			new AlertDialog.Builder(getContext()).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.set_sd_txt2).setPositiveButton("OK", null).show();
        } else {
        	File dir = new File(_defaultPath);
			// The start directory is created if missing, so the dialog opens on an existing
			// directory.
			if (!dir.exists()){
				dir.mkdirs();
			}
			dlg.show(_defaultPath, _defaultPath);
        }
	}
    
    @Override
    public void onClickFileList(File file) {
    	// ファイル選択時
	    if(file != null){
	    	SharedPreferences.Editor editor = getEditor();
			editor.putString(getKey(), file.getAbsolutePath());
			editor.commit();
			// notifyChanged makes the row rebind, which runs onBindView again and puts the new
			// path in the summary; a null file leaves the stored value unchanged.
			notifyChanged();
	    }
	}
}
