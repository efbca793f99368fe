/*
 * SQLite helper for the "local.db" database at version 1, whose onCreate makes a msgbox table and
 * a favorite table when the database is first created.
 */
package net.allavan.angel;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LocalDb extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "local.db";
	private static final int DATABASE_VERSION = 1;

	public LocalDb(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS msgbox ( _id integer primary key autoincrement, user_id text not null, name text, com text, last_time text, m_flg integer)");
		// user_id is the primary key, so favorite holds at most one row per user.
		db.execSQL("CREATE TABLE IF NOT EXISTS favorite ( user_id text primary key, name text, selfintro text, last_time text)");
	}

	/**
	 * Empty, so raising DATABASE_VERSION would run this and change no table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
