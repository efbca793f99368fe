/*
 * Stores user scripts in one SQLite table. The script screens call these methods to list the
 * scripts, switch one on or off, look up where its source comes from, and delete it. Each method
 * opens the helper's database when it is called, so no connection is held between calls.
 */
package net.allavan.angel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The user scripts (database "scripts", which AngelBackup and AngelRestore copy): title,
 * description, on or off, and where the script's source is read from and with which user agent.
 */
public class ScriptDatabase extends SQLiteOpenHelper {

	public ScriptDatabase(Context context) {
		super(context, "scripts", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// New rows are on (enabled 1) unless an insert says otherwise; url and ua have no default
		// and may be null.
		db.execSQL("CREATE TABLE scripts (_id integer primary key autoincrement, title text, descrip text, enabled integer not null default 1, url text, ua text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Cursor getScripts() {
		// The _id column is selected because Android cursor adapters require it; url and ua are
		// left out of the list and fetched per script through getSrc.
		return getReadableDatabase().rawQuery("select _id, title, descrip, enabled from scripts order by title", null);
	}

	public void toggleEnabled(long id) {
		// Subtracting from 1 flips 1 to 0 and 0 to 1 in one statement with no read first; an
		// unknown id matches no row and changes nothing.
		getWritableDatabase().execSQL("update scripts set enabled = 1 - enabled where _id = ?", new Object[] { id });
	}

	/** The source URL and user agent of script id. */
	public Cursor getSrc(long id) {
		// The cursor has no rows for an unknown id, and the caller owns it and must close it.
		return getReadableDatabase().rawQuery("select url, ua from scripts where _id = ?", new String[] { String.valueOf(id) });
	}

	public void deleteScript(long id) {
		getWritableDatabase().delete("scripts", "_id = ?", new String[] { String.valueOf(id) });
	}
}
