/*
 * Reads and writes a single access-token string in the app's default shared preferences, so every
 * instance sees the same value.
 */
package net.allavan.angel.oauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The Foursquare access token, kept in the default preferences under accessToken.
 */
public class OAuthTokenStore {

	private final SharedPreferences prefs;

	public OAuthTokenStore(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** The token, or "" when there is none. */
	public String getToken() {
		return prefs.getString("accessToken", "");
	}

	public void updateAccessToken(String token) {
		// commit writes synchronously, so the new token is stored before this method returns.
		prefs.edit().putString("accessToken", token).commit();
	}
}
