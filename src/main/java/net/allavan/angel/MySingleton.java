package net.allavan.angel;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Environment;
import android.provider.SearchRecentSuggestions;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Holds a static reference to the Angel tab host so the clear methods can reach its current
 * WebView. dispose drops that reference.
 */
public class MySingleton {

	private static MySingleton instance = null;
	private static Angel sAngel = null;

	private MySingleton() {

	}

	// Deletes the contents of an app-private directory, depth first.
	private void clearApplicationCache(String dirName, Context context) {

		File dir = new File(context.getDir(dirName, Context.MODE_PRIVATE).getPath());

		if (!dir.exists() || dir == null || !dir.isDirectory())
			return;

		try {

			ArrayList<File> files = new ArrayList<File>();
			File[] tmp = dir.listFiles();
			for (File child : tmp) {
				files.add(child);
			}

			// Works as a stack on the list's end. A non-empty directory fails to delete, so its
			// children are pushed and removed first, and the directory is retried once empty. A
			// directory is expanded once: if it still fails, something in it could not be deleted
			// and it is left. The top directory itself is kept.
			HashSet<File> expanded = new HashSet<File>();
			while (files.size() > 0) {
				File file = files.get(files.size() - 1);
				if (file.isDirectory()) {
					boolean deleted = file.delete();
					if (!deleted) {
						File[] fileArray = file.listFiles();
						if (fileArray.length != 0 && expanded.add(file)) {
							for (File f : fileArray) {
								files.add(f);
							}
						} else {
							files.remove(files.size() - 1);
						}
					} else {
						files.remove(files.size() - 1);
					}
				} else {
					// The delete result is ignored; the entry is popped even if the file stays.
					file.delete();
					files.remove(files.size() - 1);
				}
			}

		} catch (Exception e) {

		}

	}

	// Deletes the contents of a directory on external storage, depth first.
	private void clearApplicationCache2(String dirName) {

		// Runs only with external storage mounted. dirName is appended to the storage root path, so
		// it must begin with "/".
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			File dir = new File(Environment.getExternalStorageDirectory()
					.getPath() + dirName);

			if (!dir.exists() || dir == null || !dir.isDirectory())
				return;

			try {

				ArrayList<File> files = new ArrayList<File>();
				File[] tmp = dir.listFiles();
				for (File child : tmp) {
					files.add(child);
				}

				// As above, a directory is expanded once and then left if it still fails.
				HashSet<File> expanded = new HashSet<File>();
				while (files.size() > 0) {
					File file = files.get(files.size() - 1);
					if (file.isDirectory()) {
						boolean deleted = file.delete();
						if (!deleted) {
							File[] fileArray = file.listFiles();
							if (fileArray.length != 0 && expanded.add(file)) {
								for (File f : fileArray) {
									files.add(f);
								}
							} else {
								files.remove(files.size() - 1);
							}
						} else {
							files.remove(files.size() - 1);
						}
					} else {
						file.delete();
						files.remove(files.size() - 1);
					}
				}

			} catch (Exception e) {

			}
		}

	}

	public static void dispose() {
		instance = null;
		sAngel = null;
	}

	public static MySingleton getInstance() {
		if (instance == null)
			instance = new MySingleton();
		return instance;
	}

	void setTabControl(final Angel angel) {
		sAngel = angel;
	}

	/**
	 * Removes any "always open with" defaults held for this package; failures are ignored.
	 */
	@SuppressWarnings("deprecation")
	void clearFlg6(Context context) {

		try {

			context.getPackageManager().clearPackagePreferredActivities(
					"net.allavan.angel");

		} catch (Exception e) {
		}

	}

	void clearSearch(Context context) {
		try {
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
					context, MySuggestionProvider.AUTHORITY,
					MySuggestionProvider.MODE);
			suggestions.clearHistory();
		} catch (Exception e) {
		}
	}

	/**
	 * clearCache(true) also drops the WebView's disk cache. The "databases" and "geolocation"
	 * directories are emptied here as well as in clearDatabases.
	 */
	void clearCache(Context context) {
		if (sAngel != null) {
			WebView webview = sAngel.getCurrentWebView();
			if (webview != null) {
				webview.clearCache(true);
			}
		}
		clearApplicationCache("databases", context);
		clearApplicationCache("geolocation", context);
		clearApplicationCache2("/angel/cache");
	}

	void clearDatabases(Context context) {
		WebStorage.getInstance().deleteAllData();
		clearApplicationCache("databases", context);
		clearApplicationCache("geolocation", context);
		clearApplicationCache2("/angel/database");
	}

	void clearLocationAccess(Context context) {
		GeolocationPermissions.getInstance().clearAll();
		clearApplicationCache2("/angel/geolocation");
	}

	/**
	 * Only the current tab's back/forward list is cleared; other tabs keep theirs.
	 */
	void clearHistory(Context context) {
		if (sAngel != null) {
			WebView webview = sAngel.getCurrentWebView();
			if (webview != null) {
				webview.clearHistory();
			}
		}
		ContentResolver cr = context.getContentResolver();
		ABrowser.clearHistory(cr);
		ABrowser.clearSearches(cr);
	}

	void clearCookies(Context context) {
		CookieManager.getInstance().removeAllCookie();
	}

	@SuppressWarnings("deprecation")
	void clearFormData(Context context) {
		WebViewDatabase db = WebViewDatabase.getInstance(context);
		db.clearFormData();
		if (sAngel != null) {
			WebView webview = sAngel.getCurrentWebView();
			if (webview != null) {
				webview.clearFormData();
			}
		}

		ContentResolver cr = context.getContentResolver();
		ABrowser.clearSearches(cr);
	}

	void clearPasswords(Context context) {
		WebViewDatabase db = WebViewDatabase.getInstance(context);
		db.clearUsernamePassword();
		db.clearHttpAuthUsernamePassword();
	}

}
