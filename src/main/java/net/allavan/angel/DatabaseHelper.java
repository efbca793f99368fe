/*
 * Keeps a SQLite cache table that maps a URL to a stored filename and content type, stamped with
 * its creation time in milliseconds. A caller first inserts a URL with insertCache, which returns
 * the row id, then records the filename and content type for that id with updateCache. getFilename
 * looks an entry up by URL. Rows older than one week can be listed or deleted by comparing the
 * created stamp with a cutoff. Every method except onCreate goes through one writable connection
 * that is opened lazily and released by close.
 */
package net.allavan.angel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "4sqfortab";
    private static final int DB_VERSION = 1;
    private static final String TBL_CACHE = "Cache";
    
    /**
     * Connection cached by getDb; it is null until first use and again after close, so the next
     * call reopens it.
     */
    private SQLiteDatabase mDB;
    
    /**
     * Column names of the Cache table, shared by the CREATE statement and every query below.
     */
    public interface Cache {
        String ID = "_id";
        String FILENAME = "filename";
        String CONTENT_TYPE = "content_type";
        String URL = "url";
        String CREATED = "created";
    }
    
    // one week, in seconds
    private static final long CACHE_EXPIRE = 60*60*24*7;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DB_VERSION);
    }
    
    /**
     * Synchronized so that concurrent first calls open only one connection and store it in mDB.
     */
    private synchronized SQLiteDatabase getDb(){
        if (mDB == null) {
            mDB = getWritableDatabase();
        }
        return mDB;
    }
    
    @Override
	public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS Cache (" +
                Cache.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                Cache.FILENAME + " TEXT UNIQUE," +
                Cache.CONTENT_TYPE + " TEXT," +
                Cache.URL + " TEXT UNIQUE," +
                Cache.CREATED + " INTEGER" +
                ")");
        
        db.execSQL("CREATE UNIQUE INDEX nameindex on Cache(url)");
        
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int olderVersion, int newVersion) {
	}
	
	/**
	 * Adds a row holding only the URL and the current time in milliseconds, leaving filename and
	 * content type null until updateCache runs. Returns the new row id; insertOrThrow raises
	 * SQLException instead of returning -1, for example when the URL is already present, since url
	 * is UNIQUE.
	 */
	public long insertCache(String url) {
        ContentValues cv = new ContentValues();
        cv.put(Cache.URL, url);
        cv.put(Cache.CREATED, (new Date()).getTime());
        return getDb().insertOrThrow(TBL_CACHE, null, cv);
    }
	
	/**
	 * Fills in filename and content type for a row id returned by insertCache and returns the
	 * number of rows changed, which is 0 for an unknown id. filename is UNIQUE, so a name already
	 * used by another row is rejected.
	 */
	public int updateCache(long id, String filename, String content_type) {
	    ContentValues cv = new ContentValues();
	    cv.put(Cache.FILENAME, filename);
	    cv.put(Cache.CONTENT_TYPE, content_type);
        return getDb().update(TBL_CACHE, cv, Cache.ID + " = ?",
                new String[] {String.valueOf(id)});
    }
	
	/**
	 * Returns null when no row has this URL, and also for a row that was inserted but not yet
	 * updated; the cursor is closed in finally on both paths.
	 */
	public String getFilename(String url) {
        String where = Cache.URL + " = ?";
        String[] placeHolder = new String[]{
            url
        };
        Cursor cursor = getDb().query(TBL_CACHE, null, where, placeHolder, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(Cache.FILENAME));
            }
            return null;
        } finally {
            cursor.close();
        }
    }
	
	public int delete(long id) {
        String where = Cache.ID + " = ?";
        String[] placeHolder = new String[]{
                String.valueOf(id)
        };
        return getDb().delete(TBL_CACHE, where, placeHolder);
    }
	
	/**
	 * The cutoff is now minus CACHE_EXPIRE*1000 because created holds milliseconds: at now =
	 * 1,000,000,000 the cutoff is 1,000,000,000 - 604,800,000 = 395,200,000, and only rows created
	 * before it match. The caller owns the returned cursor and must close it.
	 */
	public Cursor getCacheByExpire() {
	    String where = Cache.CREATED + " < ?";
        String[] placeHolder = new String[] {
                String.valueOf((new Date()).getTime() - CACHE_EXPIRE * 1000)
        };
        Cursor cursor = getDb().query(TBL_CACHE, null, where, placeHolder, null, null, null);
        return cursor;
    }
	
	/**
	 * Uses the same cutoff as getCacheByExpire, but deletes the matching rows and returns how many
	 * were removed.
	 */
	public int deleteCacheByExpire() {
        String where = Cache.CREATED + " < ?";
        String[] placeHolder = new String[] {
                String.valueOf((new Date()).getTime() - CACHE_EXPIRE * 1000)
        };
        int ret = getDb().delete(TBL_CACHE, where, placeHolder);
        return ret;
    }
	
	/**
	 * Closes the cached connection and clears mDB before the helper's own close, so a later getDb
	 * opens a fresh connection.
	 */
	@Override
	public void close() {
	    if (mDB != null) {
            mDB.close();
            mDB = null;
        }
        super.close();
	}
	
	@Override
	protected void finalize () throws Throwable {
	    close();
	    super.finalize();
	}
}
