/*
 * STAND-IN, not part of the app: the phone's stock browser provider (content://browser), which is
 * another program. It keeps the rows of bookmarks (bookmarks and history) and searches in SQLite
 * with the columns that the app reads and writes, so that runs and tests can register it.
 */
package net.allavan.angel.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class BrowserProvider extends ContentProvider {

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "stub_browser.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, visits INTEGER DEFAULT 0, date INTEGER DEFAULT 0, created INTEGER, bookmark INTEGER DEFAULT 0, favicon BLOB)");
				db.execSQL("CREATE TABLE searches (_id INTEGER PRIMARY KEY AUTOINCREMENT, search TEXT, date INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** bookmarks or searches, from the URI's first path segment. */
	private static String table(Uri uri) {
		// An id after the table name, as in bookmarks/5, is ignored here and the selection alone
		// picks rows; the stock provider limits such a call to that row.
		String t = uri.getPathSegments().get(0);
		if (!t.equals("bookmarks") && !t.equals("searches")) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return t;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(table(uri), null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int n = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int n = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	/**
	 * Null for every URI here; the stock provider names a MIME type.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}
}
