/*
 * Reads and writes the browser provider's bookmarks and searches tables through a ContentResolver.
 * History rows are the bookmark rows with bookmark = 0. clearHistory and deleteFromHistory both go
 * through forget, which deletes those rows and sets date and visits to zero on bookmarked rows.
 * updateVisitedHistory counts a visit by reading the row's visits and writing one more.
 */
package net.allavan.angel;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The history and search columns of the phone's browser provider, as the old
 * android.provider.Browser offered them.
 */
public class ABrowser {

	public static final Uri BOOKMARKS_URI = Uri.parse("content://browser/bookmarks");
	public static final Uri SEARCHES_URI = Uri.parse("content://browser/searches");

	/** Index 1 url, 3 date, 5 title. */
	public static final String[] HISTORY_PROJECTION = new String[] {
		BaseColumns._ID, "url", "visits", "date", "bookmark", "title", "favicon" };

	/** Drops the history rows; bookmarks stay, without their visit date. */
	public static final void clearHistory(ContentResolver cr) {
		// With an empty prefix, forget's clauses become plain "bookmark = 0" and "bookmark = 1",
		// so every row is touched.
		forget(cr, "", null);
	}

	/** Deletes the history rows that where (ending in AND, or empty) picks, and the visits of such bookmark rows. */
	private static void forget(ContentResolver cr, String where, String[] args) {
		// where is joined directly to the clause, so it must be empty or end in "AND " with a
		// trailing space; args fill its ? marks in both calls.
		cr.delete(BOOKMARKS_URI, where + "bookmark = 0", args);
		ContentValues cv = new ContentValues();
		cv.put("date", 0);
		cv.put("visits", 0);
		cr.update(BOOKMARKS_URI, cv, where + "bookmark = 1", args);
	}

	public static final void clearSearches(ContentResolver cr) {
		cr.delete(SEARCHES_URI, null, null);
	}

	public static final void deleteFromHistory(ContentResolver cr, String url) {
		forget(cr, "url = ? AND ", new String[] { url });
	}

	/** Records one visit of url: a new row, or one more visit on the row it has. */
	public static final void updateVisitedHistory(ContentResolver cr, String url, String title) {
		ContentValues cv = new ContentValues();
		cv.put("date", System.currentTimeMillis());
		cv.put("title", title);
		android.database.Cursor c = cr.query(BOOKMARKS_URI, new String[] { "visits" }, "url = ?", new String[] { url }, null);
		int visits = 0;
		if (c != null) {
			if (c.moveToFirst()) {
				visits = c.getInt(0);
			}
			c.close();
		}
		cv.put("visits", visits + 1);
		// No row updated means the URL is new, so a non-bookmark row is inserted with the url and
		// a visits of 1 from the count above.
		if (cr.update(BOOKMARKS_URI, cv, "url = ?", new String[] { url }) == 0) {
			cv.put("url", url);
			cv.put("bookmark", 0);
			cr.insert(BOOKMARKS_URI, cv);
		}
	}
}
