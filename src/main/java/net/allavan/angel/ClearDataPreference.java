package net.allavan.angel;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * A Setting2 item that asks yes or no (its dialogMessage) and on yes clears what its key names
 * through MySingleton.
 */
public class ClearDataPreference extends DialogPreference {

	public ClearDataPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (!positiveResult) {
			return;
		}
		Context context = getContext();
		MySingleton clear = MySingleton.getInstance();
		String key = getKey();
		if (key.equals("privacy_clear_cache")) {
			clear.clearCache(context);
			clear.clearDatabases(context);
		} else if (key.equals("privacy_clear_cookies")) {
			clear.clearCookies(context);
		} else if (key.equals("privacy_clear_history")) {
			clear.clearHistory(context);
		} else if (key.equals("privacy_clear_search")) {
			clear.clearSearch(context);
		} else if (key.equals("privacy_clear_form_data")) {
			clear.clearFormData(context);
		} else if (key.equals("privacy_clear_passwords")) {
			clear.clearPasswords(context);
		} else if (key.equals("privacy_clear_location")) {
			clear.clearLocationAccess(context);
		} else if (key.equals("privacy_clear_flg6")) {
			clear.clearFlg6(context);
			setEnabled(false);
		}
	}
}
