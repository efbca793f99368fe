/*
 * Stores feed subscriptions and their entries in a local SQLite database exposed through a content
 * provider. Two URIs under the net.allavan.angel.rss authority pick the table: rssheader maps to
 * the header table of feeds and rsscontents to the content table of entries. The nested
 * DatabaseHelper creates both tables and their indexes on first open, seeds a fixed feed list when
 * the app_lng resource equals "JA", and adds the flg column when upgrading from version 1. Insert,
 * update and delete notify observers of the given URI after writing, and deleting headers also
 * deletes content rows matching the same selection.
 */
package net.allavan.angel.feed;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.allavan.angel.R;

public class RssProvider extends ContentProvider {
	/** URLディレクトリマッチャー */
	private static final UriMatcher URL_MATCHER;
	/**
	 * Match codes returned by URL_MATCHER; an unmatched URI falls through every branch, so update
	 * and delete write nothing and return 0.
	 */
	private static final int RSSFEEDS_HEADER = 1001;
	private static final int RSSFEED_CONTENTS = 1002;

	static {
		URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URL_MATCHER.addURI("net.allavan.angel.rss", "rssheader",
				RSSFEEDS_HEADER);
		URL_MATCHER.addURI("net.allavan.angel.rss",
				"rsscontents", RSSFEED_CONTENTS);
	}

	/** データベースクエリオープンヘルパー */
	DatabaseHelper databaseHelper;

	@Override
	public boolean onCreate() {
		// SQLiteOpenHelper opens the database lazily on the first getReadableDatabase or
		// getWritableDatabase call, so creating the provider does no disk work.
		this.databaseHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Uri insert(Uri url, ContentValues values) {

		int res = URL_MATCHER.match(url);
		SQLiteDatabase db = databaseHelper.getWritableDatabase();

		// テーブル選択
		switch (res) {
		// Caller values for no, last_time and create_time are overwritten, so every new header
		// starts with count "0", last_time "0" and the current time formatted as "yyyy/MM/dd
		// HH:mm:ss".
		case RSSFEEDS_HEADER:
			Date date = new Date();
			SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			// 未読件数を初期化
			values.put("no", "0");
			// 最終更新を初期化
			values.put("last_time", "0");
			// 作成日時を設定
			values.put("create_time", df.format(date));

			db.insert(DatabaseHelper.DB_TABLE_HEADER, null, values);
			break;
		case RSSFEED_CONTENTS:
			db.insert(DatabaseHelper.DB_TABLE_CONTENTS, null, values);
			break;
		}
		// The notification is sent even when the URI matched neither table.
		getContext().getContentResolver().notifyChange(url, null);

		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// 読み込み用DBをオープン
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		if (URL_MATCHER.match(uri) == RSSFEEDS_HEADER) {
			qb.setTables(DatabaseHelper.DB_TABLE_HEADER);
		} else if (URL_MATCHER.match(uri) == RSSFEED_CONTENTS) {
			qb.setTables(DatabaseHelper.DB_TABLE_CONTENTS);
		}
		Cursor c = qb.query(db, projection, selection, selectionArgs,
				null, null, sortOrder);
		return c;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int res = 0;
		// Content rows are deleted first with the same selection and arguments, so the selection
		// must name only columns both tables have, such as _id, title, feed_url or last_time; the
		// returned count covers header rows only.
		if (URL_MATCHER.match(uri) == RSSFEEDS_HEADER) {
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			// 配下のデータを削除
			db.delete(DatabaseHelper.DB_TABLE_CONTENTS, selection,
					selectionArgs);
			// Headerのデータを削除
			res = db.delete(DatabaseHelper.DB_TABLE_HEADER, selection,
					selectionArgs);

			getContext().getContentResolver().notifyChange(uri, null);

		} else if (URL_MATCHER.match(uri) == RSSFEED_CONTENTS) {
			res = databaseHelper.getWritableDatabase().delete(
					DatabaseHelper.DB_TABLE_CONTENTS, selection,
					selectionArgs);

			getContext().getContentResolver().notifyChange(uri, null);
		}
		return res;
	}

	@Override
	public String getType(Uri url) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {

		int result = 0;

		if (URL_MATCHER.match(uri) == RSSFEEDS_HEADER) {
			result = databaseHelper.getWritableDatabase().update(
					DatabaseHelper.DB_TABLE_HEADER, values, where,
					whereArgs);
			getContext().getContentResolver().notifyChange(uri, null);
		} else if (URL_MATCHER.match(uri) == RSSFEED_CONTENTS) {
			result = databaseHelper.getWritableDatabase().update(
					DatabaseHelper.DB_TABLE_CONTENTS, values, where,
					whereArgs);
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return result;
	}

	static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Holds "JA" only until the constructor replaces it from the app_lng resource, which
		 * happens before onCreate can run.
		 */
		private String galap_lng = "JA";
		// データベースのバージョン
		private static final int DB_VERSION = 2;

		// データベース名
		private static final String DB_NAME = "feed.db";

		// テーブル名(header)
		private static final String DB_TABLE_HEADER = "feed_header";

		// テーブル名(contents)
		public static final String DB_TABLE_CONTENTS = "feed_content";

		// 初期登録するフィード（タイトル、URL、Feed URL）
		private String[][] LOCAL_BOOK = {
				{ "ライフハッカー", "http://www.lifehacker.jp/",
						"http://www.lifehacker.jp/atom.xml" },
				{ "ギズモード・ジャパン", "http://www.gizmodo.jp/",
						"http://www.gizmodo.jp/atom.xml" },
				{ "GIGAZINE", "http://gigazine.net/",
						"http://gigazine.net/news/rss_2.0/" },
				{
						"CNET JAPAN",
						"http://japan.cnet.com/",
						"http://feeds.japan.cnet.com/rss/cnet/all.rdf" },
				{ "gooランキング", "http://ranking.goo.ne.jp/",
						"http://ranking.goo.ne.jp/rss/index.rdf" },
				{ "ニュー速クオリティ", "http://news4vip.livedoor.biz/",
						"http://news4vip.livedoor.biz/index.rdf" },
				{ "はてなブックマーク", "http://b.hatena.ne.jp/hotentry",
						"http://feeds.feedburner.com/hatena/b/hotentry" },
				{ "痛いニュース", "http://blog.livedoor.jp/dqnplus/",
						"http://blog.livedoor.jp/dqnplus/index.rdf" }};

		DatabaseHelper(Context context) {
			// ベースクラスを呼び出し
			super(context, DB_NAME, null, DB_VERSION);
			galap_lng = context.getResources().getString(R.string.app_lng);

		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db
					.execSQL("CREATE TABLE IF NOT EXISTS "
							+ DB_TABLE_HEADER
							+ " ( _id integer primary key autoincrement, "
							+ "no integer, title text, url text, feed_url text, last_time text, create_time text)");
			// The content _id is a plain integer rather than a key, so several rows may share one
			// value; the index below speeds lookups by it.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_TABLE_CONTENTS
					+ " ( _id integer, " + "title text, "
					+ "feed_title text, " + "feed_url text, "
					+ "last_time text, " + "flg integer)");
			// Indexes feed_url so header lookups by feed URL avoid a full table scan.
			db.execSQL("CREATE INDEX " + DB_TABLE_HEADER + "_idx"
					+ " ON " + DB_TABLE_HEADER + " (feed_url)");
			db.execSQL("CREATE INDEX " + DB_TABLE_CONTENTS + "_idx"
					+ " ON " + DB_TABLE_CONTENTS + " (_id)");

			// 初期登録
			if (galap_lng.equals("JA")) {
				// One timestamp is taken before the loop, so every seeded row gets the same
				// create_time.
				Date date = new Date();
				SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

				// Seeding is all-or-nothing: endTransaction in the finally block rolls back unless
				// setTransactionSuccessful was reached.
				db.beginTransaction();
				try {
					// Passing null for _id lets SQLite assign the autoincrement key; the six
					// placeholders follow column order no, title, url, feed_url, last_time,
					// create_time.
					SQLiteStatement stmt = db
							.compileStatement("insert into "
									+ DB_TABLE_HEADER
									+ " values (null, ?, ?, ?, ?, ?, ?)");

					for (String[] i : LOCAL_BOOK) {
						// 未読件数を初期化
						stmt.bindString(1, "0");
						// タイトル
						stmt.bindString(2, i[0]);
						// URL
						stmt.bindString(3, i[1]);
						// Feed URL
						stmt.bindString(4, i[2]);
						// 最終更新
						stmt.bindString(5, "0");
						// 作成日時
						stmt.bindString(6, df.format(date));

						stmt.executeInsert();
					}
					stmt.close();
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// Only databases below version 2 get the flg column; any exception from ALTER TABLE is
			// ignored, so the upgrade still completes.
			if (oldVersion < 2) {
				try {
					db.execSQL("ALTER TABLE " + DB_TABLE_CONTENTS
							+ " ADD flg integer");
				} catch (Exception e) {
				}
			}
		}
	}
}
