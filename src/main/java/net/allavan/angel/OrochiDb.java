/*
 * Creates, seeds and upgrades the app's SQLite database "orochi.db" through Android's
 * SQLiteOpenHelper. onCreate builds every table and index, then fills the bookmark folders, the
 * bookmarks, the yusen rows and the booklet scripts, choosing the Japanese or the other seed set
 * by the app_lng string resource read in the constructor. onUpgrade runs numbered steps from the
 * stored version up to DATABASE_VERSION, creating tables added since then and, in step 6, moving
 * tag-based bookmarks into the folder tree of bookmarks2. The seed helpers share the language
 * field, and folders must be seeded before bookmarks so that bookmark parent numbers match folder
 * ids.
 */
package net.allavan.angel;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OrochiDb extends SQLiteOpenHelper
{
  private static final String DATABASE_NAME = "orochi.db";
  /**
   * Schema version handed to SQLiteOpenHelper; onUpgrade has one step for each version below 8,
   * and a new version keeps fresh and upgraded databases alike only if onCreate and a new
   * onUpgrade step make the same change.
   */
  private static final int DATABASE_VERSION = 8;
  /**
   * Language code that picks a seed set: only the exact string "JA" selects the Japanese rows, and
   * any other value selects the other set. The constructor replaces this initial value before
   * onCreate can run.
   */
  private String galap_lng = "JA";
  /**
   * Context kept so that setMitsu can read the booklet titles from string resources.
   */
  private Context ct;

  /**
   * Japanese seed bookmarks for setBook2, each row {url, title, parent, position}. The parent
   * string is a folder _id from setFolder's Japanese branch (1 to 8), with "0" for the top level;
   * position is "1" for rows inside a folder and "0" at the top level.
   */
  private String[][] LOCAL_BOOK = {
    {"http://cookpad.com/","クックパッド","8","1"},
    {"http://www.pixiv.net/","pixiv","8","1"},
    {"http://amazon.co.jp/","アマゾン","7","1"},
    {"http://komachi.yomiuri.co.jp/","発言小町","6","1"},
    {"http://www.2ch.net/","２ちゃんねる","6","1"},
    {"http://www.weblio.jp/","Weblio辞書","5","1"},
    {"http://ja.wikipedia.org/","Wikipedia","5","1"},
    {"http://mobile.tvguide.or.jp/","TVガイド","5","1"},
    {"http://www.weathermap.co.jp/mobile/","天気予報","5","1"},
    {"http://m.kakaku.com/","価格.com","5","1"},
    {"http://www.jorudan.co.jp/","乗換案内","5","1"},
    {"http://m.youtube.com/","YouTube","4","1"},
    {"http://sp.nicovideo.jp/","ニコニコ動画","4","1"},
    {"http://mbga.jp/","モバゲータウン","3","1"},
    {"http://gree.jp/","GREE","3","1"},
    {"http://mixi.jp/","mixi","3","1"},
    {"http://m.facebook.com/","Facebook","3","1"},
    {"http://b.hatena.ne.jp/hotentry","はてなブックマーク","2","1"},
    {"http://m.japan.cnet.com/","CNET Japan","2","1"},
    {"http://news.yahoo.co.jp/","Yahoo!ニュース","2","1"},
    {"http://bing.jp/","Bing","1","1"},
    {"http://www.google.co.jp/","Google","1","1"},
    {"http://m.yahoo.co.jp/","Yahoo!JAPAN","1","1"},
    {"http://browser-home.example/","Sample Home","0","0"}
  };

  /**
   * Seed bookmarks for any other language, in the same {url, title, parent, position} layout;
   * parents 1 to 4 match the four folders setFolder makes in its non-Japanese branch, and 0 means
   * the top level.
   */
  private String[][] LOCAL_BOOK2 = {
    {"http://consumerist.com/","Consumerist","0","0"},
    {"http://www.engadget.com/","Engadget","0","0"},
    {"http://www.wikipedia.org/","Wikipedia","0","0"},
    {"http://espn.go.com/","ESPN","0","0"},
    {"http://www.weather.com/","Weather Channel","0","0"},
    {"http://www.bbc.co.uk/","BBC","1","1"},
    {"http://www.cnn.com/","CNN","1","1"},
    {"http://mobile.nytimes.com/","New York Times","1","1"},
    {"http://www.myspace.com/","MySpace","2","1"},
    {"http://m.facebook.com/","Facebook","2","1"},
    {"http://www.msn.com/","MSN","3","1"},
    {"http://sg.m.yahoo.com/","Yahoo!","3","1"},
    {"http://www.google.com/","Google","3","1"},
    {"http://hp.mobileweb.ebay.com/home","eBay","4","1"},
    {"http://www.amazon.com/","Amazon","4","1"}
  };

  /**
   * Rows for the yusen table in {url, title, pkg1, pkg2} order, used by setYuri when the language
   * is "JA". The first column is a full URL or a URL fragment; some rows carry only the URL and
   * leave title and packages empty.
   */
  private String[][] LOCAL_YURI1 = {
    {"http://ja.wikipedia.org/","Angel Browser","net.allavan.angel","net.allavan.angel.Anzel"},
    {"http://sp.nicovideo.jp/watch/","Angel Browser","net.allavan.angel","net.allavan.angel.Anzel"},
    {"play.google.com/store/apps/search","","",""},
    {"play.google.com/store/apps/details","","",""},
    {"market.android.com/","","",""},
    {"http://www.youtube.com/v/","Angel Browser","net.allavan.angel","net.allavan.angel.Anzel"},
    {"youtube.com/watch","Angel Browser","net.allavan.angel","net.allavan.angel.Anzel"},
    {"twitter.com/","Angel Browser","net.allavan.angel","net.allavan.angel.Anzel"}
  };

  /**
   * Seed rows for the non-Japanese branch of setYuri; they match LOCAL_YURI1 row for row, so both
   * languages get the same yusen table.
   */
  private String[][] LOCAL_YURI2 = {
    {"http://ja.wikipedia.org/","Angel Browser","net.allavan.angel","net.allavan.angel.Anzel"},
    {"http://sp.nicovideo.jp/watch/","Angel Browser","net.allavan.angel","net.allavan.angel.Anzel"},
    {"play.google.com/store/apps/search","","",""},
    {"play.google.com/store/apps/details","","",""},
    {"market.android.com/","","",""},
    {"http://www.youtube.com/v/","Angel Browser","net.allavan.angel","net.allavan.angel.Anzel"},
    {"youtube.com/watch","Angel Browser","net.allavan.angel","net.allavan.angel.Anzel"},
    {"twitter.com/","Angel Browser","net.allavan.angel","net.allavan.angel.Anzel"}
  };

  public OrochiDb(final Context context)
  {
    // Only registers the name and version; the file is opened, and onCreate or onUpgrade run, on
    // the first getReadableDatabase or getWritableDatabase call.
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    // Read here, before any seeding can happen, because every seed helper branches on this value.
    galap_lng = context.getResources().getString(R.string.app_lng);
    ct = context;
  }

  @Override
  public void onCreate(SQLiteDatabase db)
  {
    // bookmarks2 holds folders (istype "F") and bookmarks (istype "B") in one tree: parent is the
    // _id of the containing folder, or 0 for the top level.
    db.execSQL("CREATE TABLE IF NOT EXISTS bookmarks2 ( _id integer primary key autoincrement, istype text, parent integer, position integer, url text, title text, last_time text, st_no integer)");

    db.execSQL("CREATE TABLE IF NOT EXISTS memo ( _id integer primary key autoincrement, url text not null, sd integer, last_time text)");
    db.execSQL("CREATE TABLE IF NOT EXISTS readlater ( _id integer primary key autoincrement, moji text, filename text not null, title text, url text not null, sd integer, midoku integer, arg integer, last_time text, flg integer)");
    db.execSQL("CREATE TABLE IF NOT EXISTS gesture_db ( name text not null, action integer not null, atr1 text)");
    db.execSQL("CREATE TABLE IF NOT EXISTS angel_user ( _id integer primary key, myid text, google text, lat integer, lng integer, icon text, name text, web text, api text, date text, selfintro text)");
    db.execSQL("CREATE TABLE IF NOT EXISTS angel_history ( address text not null, ct integer not null)");
    // url is the primary key, so pri_ua holds at most one row per URL.
    db.execSQL("CREATE TABLE IF NOT EXISTS pri_ua ( url text primary key, no integer not null, ck integer not null, ua text)");
    db.execSQL("CREATE TABLE IF NOT EXISTS yusen ( _id integer primary key autoincrement, url text not null, title text, pkg1 text, pkg2 text)");
    db.execSQL("CREATE TABLE IF NOT EXISTS booklet ( _id integer primary key autoincrement, title text, src text, type text, st integer)");
		db.execSQL("CREATE TABLE IF NOT EXISTS javas ( url text not null)");
		db.execSQL("CREATE TABLE IF NOT EXISTS chizu_memo ( _id integer primary key, location text, lat integer, lng integer, memo text, date text)");

    // The same five indexes are made in the version 6 step of onUpgrade, so new and upgraded
    // databases end with one schema.
    db.execSQL("CREATE INDEX bookmarks2_idx ON bookmarks2 (istype, url)");
    db.execSQL("CREATE INDEX bookmarks2_id1 ON bookmarks2 (istype, parent, position)");
    db.execSQL("CREATE INDEX bookmarks2_id2 ON bookmarks2 (last_time, _id)");
    db.execSQL("CREATE INDEX bookmarks2_id3 ON bookmarks2 (parent, position)");
    db.execSQL("CREATE INDEX bookmarks2_id4 ON bookmarks2 (parent)");

    db.execSQL("CREATE INDEX memo_idx ON memo (url)");
    db.execSQL("CREATE INDEX readlater_idx ON readlater (arg)");
    db.execSQL("CREATE INDEX gesture_db_idx ON gesture_db (name)");
    db.execSQL("CREATE INDEX angel_history_idx ON angel_history (address)");
    db.execSQL("CREATE INDEX yusen_idx ON yusen (url)");
    db.execSQL("CREATE INDEX yusen_id1 ON yusen (pkg1)");

		db.execSQL("CREATE INDEX javas_idx ON javas (url)");

    db.execSQL("CREATE INDEX chizu_memo_idx1 ON chizu_memo (location)");
    db.execSQL("CREATE INDEX chizu_memo_idx2 ON chizu_memo (date)");

    // Folders go in first with fixed _id values starting at 1; setBook2 then inserts with a null
    // _id, so AUTOINCREMENT gives the bookmarks ids above the folders. In the reverse order, the
    // bookmarks would take ids 1 to n and the explicit folder inserts would fail on the primary
    // key.
    setFolder(db);
    setBook2(db);
    setYuri(db);
    setMitsu(db);
  }

  /**
   * Inserts the seed bookmarks in one transaction, using the Japanese list or the other list by
   * galap_lng. One compiled statement is rebound for each row, and the final literal 0 fills
   * st_no.
   */
  private void setBook2(SQLiteDatabase db)
  {
    // Taken once, so every row seeded by this call gets the same last_time.
    Date da = new Date();
    // Year-first, zero-padded pattern: the text order of last_time equals time order, so sorting
    // through the bookmarks2_id2 index gives chronological order.
    final SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    db.beginTransaction();
    try
    {
      // The null first value lets AUTOINCREMENT choose _id; parent and position are bound as text,
      // and integer column affinity stores a string such as "8" as the integer 8.
      final SQLiteStatement stmt = db.compileStatement("insert into bookmarks2 values (null, ?, ?, ?, ?, ?, ?, 0)");
      // Exact, case-sensitive comparison: "ja" or "JA " would select LOCAL_BOOK2.
      if (galap_lng.equals("JA"))
      {
        for (String[] s1 : LOCAL_BOOK)
        {
          stmt.bindString(1, "B"); //bookmarks2 istype
          stmt.bindString(2, s1[2]); //bookmarks2 parent
          stmt.bindString(3, s1[3]); //bookmarks2 position

          stmt.bindString(4, s1[0]); //bookmarks2 URL
          stmt.bindString(5, s1[1]); //bookmarks2 TITLE
          stmt.bindString(6, df.format(da)); //bookmarks2 last_time
          // Bindings persist between executions, so each row rebinds all six parameters before
          // inserting.
          stmt.executeInsert();
        }
      }
      else
      {
        for (String[] s1 : LOCAL_BOOK2)
        {
          stmt.bindString(1, "B");
          stmt.bindString(2, s1[2]);
          stmt.bindString(3, s1[3]);

          stmt.bindString(4, s1[0]);
          stmt.bindString(5, s1[1]);
          stmt.bindString(6, df.format(da));
          stmt.executeInsert();
        }
      }
      // Without this mark, endTransaction rolls back every insert above; an exception skips the
      // mark, so the seed set lands whole or not at all.
      db.setTransactionSuccessful();
    }
    finally
    {
      db.endTransaction();
    }
  }

  /**
   * Creates the top-level folders with explicit _id values: eight Japanese folders with ids 1 to
   * 8, or four others with ids 1 to 4. These ids are the parent numbers in LOCAL_BOOK and
   * LOCAL_BOOK2, so changing an id here means changing those tables too.
   */
  private void setFolder(SQLiteDatabase db)
  {
    Date da = new Date();
    final SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    db.beginTransaction();
    try
    {
      // Unlike in setBook2, _id is a bound parameter here, so each folder takes a known id.
      final SQLiteStatement stmt2 = db.compileStatement("insert into bookmarks2 values (?, ?, ?, ?, ?, ?, ?, 0)");

      if (galap_lng.equals("JA"))
      {
        // Parent 0, position 0 and an empty URL make a top-level folder, the same shape the
        // version 6 migration gives folders and later matches on. For example, the LOCAL_BOOK row
        // for cookpad has parent "8" and so lands in folder 8, "趣味".
        stmt2.bindString(1, "1"); //bookmarks2 _id
        stmt2.bindString(2, "F"); //bookmarks2 istype
        stmt2.bindString(3, "0"); //bookmarks2 parent
        stmt2.bindString(4, "0"); //bookmarks2 position
        stmt2.bindString(5, ""); //bookmarks2 URL
        stmt2.bindString(6, "検索"); //bookmarks2 TITLE
        stmt2.bindString(7, df.format(da)); //bookmarks2 last_time
        stmt2.executeInsert();

        stmt2.bindString(1, "2");
        stmt2.bindString(2, "F");
        stmt2.bindString(3, "0");
        stmt2.bindString(4, "0");

        stmt2.bindString(5, "");
        stmt2.bindString(6, "ニュース");
        stmt2.bindString(7, df.format(da));
        stmt2.executeInsert();

        stmt2.bindString(1, "3"); //bookmarks2 _id
        stmt2.bindString(2, "F"); //bookmarks2 istype
        stmt2.bindString(3, "0"); //bookmarks2 parent
        stmt2.bindString(4, "0"); //bookmarks2 position
        stmt2.bindString(5, ""); //bookmarks2 URL
        stmt2.bindString(6, "SNS"); //bookmarks2 TITLE
        stmt2.bindString(7, df.format(da)); //bookmarks2 last_time
        stmt2.executeInsert();

        stmt2.bindString(1, "4");
        stmt2.bindString(2, "F");
        stmt2.bindString(3, "0");
        stmt2.bindString(4, "0");

        stmt2.bindString(5, "");
        stmt2.bindString(6, "動画");
        stmt2.bindString(7, df.format(da));
        stmt2.executeInsert();

        stmt2.bindString(1, "5"); //bookmarks2 _id
        stmt2.bindString(2, "F"); //bookmarks2 istype
        stmt2.bindString(3, "0"); //bookmarks2 parent
        stmt2.bindString(4, "0"); //bookmarks2 position
        stmt2.bindString(5, ""); //bookmarks2 URL
        stmt2.bindString(6, "調べる"); //bookmarks2 TITLE
        stmt2.bindString(7, df.format(da)); //bookmarks2 last_time
        stmt2.executeInsert();

        stmt2.bindString(1, "6");
        stmt2.bindString(2, "F");
        stmt2.bindString(3, "0");
        stmt2.bindString(4, "0");

        stmt2.bindString(5, "");
        stmt2.bindString(6, "掲示板");
        stmt2.bindString(7, df.format(da));
        stmt2.executeInsert();

        stmt2.bindString(1, "7"); //bookmarks2 _id
        stmt2.bindString(2, "F"); //bookmarks2 istype
        stmt2.bindString(3, "0"); //bookmarks2 parent
        stmt2.bindString(4, "0"); //bookmarks2 position
        stmt2.bindString(5, ""); //bookmarks2 URL
        stmt2.bindString(6, "ショッピング"); //bookmarks2 TITLE
        stmt2.bindString(7, df.format(da)); //bookmarks2 last_time
        stmt2.executeInsert();

        stmt2.bindString(1, "8");
        stmt2.bindString(2, "F");
        stmt2.bindString(3, "0");
        stmt2.bindString(4, "0");

        stmt2.bindString(5, "");
        stmt2.bindString(6, "趣味");
        stmt2.bindString(7, df.format(da));
        stmt2.executeInsert();
      }
      else
      {
        // Non-Japanese folders; their ids 1 to 4 are the parents in LOCAL_BOOK2, so "BBC" with
        // parent "1" lands in NEWS and "Amazon" with parent "4" lands in Shop.
        stmt2.bindString(1, "1"); //bookmarks2 _id
        stmt2.bindString(2, "F"); //bookmarks2 istype
        stmt2.bindString(3, "0"); //bookmarks2 parent
        stmt2.bindString(4, "0"); //bookmarks2 position
        stmt2.bindString(5, ""); //bookmarks2 URL
        stmt2.bindString(6, "NEWS"); //bookmarks2 TITLE
        stmt2.bindString(7, df.format(da)); //bookmarks2 last_time
        stmt2.executeInsert();

        stmt2.bindString(1, "2"); //bookmarks2 _id
        stmt2.bindString(2, "F"); //bookmarks2 istype
        stmt2.bindString(3, "0"); //bookmarks2 parent
        stmt2.bindString(4, "0"); //bookmarks2 position
        stmt2.bindString(5, ""); //bookmarks2 URL
        stmt2.bindString(6, "SNS"); //bookmarks2 TITLE
        stmt2.bindString(7, df.format(da)); //bookmarks2 last_time
        stmt2.executeInsert();

        stmt2.bindString(1, "3"); //bookmarks2 _id
        stmt2.bindString(2, "F"); //bookmarks2 istype
        stmt2.bindString(3, "0"); //bookmarks2 parent
        stmt2.bindString(4, "0"); //bookmarks2 position
        stmt2.bindString(5, ""); //bookmarks2 URL
        stmt2.bindString(6, "Portal Site"); //bookmarks2 TITLE
        stmt2.bindString(7, df.format(da)); //bookmarks2 last_time
        stmt2.executeInsert();

        stmt2.bindString(1, "4"); //bookmarks2 _id
        stmt2.bindString(2, "F"); //bookmarks2 istype
        stmt2.bindString(3, "0"); //bookmarks2 parent
        stmt2.bindString(4, "0"); //bookmarks2 position
        stmt2.bindString(5, ""); //bookmarks2 URL
        stmt2.bindString(6, "Shop"); //bookmarks2 TITLE
        stmt2.bindString(7, df.format(da)); //bookmarks2 last_time
        stmt2.executeInsert();
      }
      // Marks all four or eight folder inserts for commit together in endTransaction.
      db.setTransactionSuccessful();
    }
    finally
    {
      db.endTransaction();
    }
  }

  /**
   * Fills the yusen table from LOCAL_YURI1 or LOCAL_YURI2 in one transaction; it is called from
   * onCreate and from the version 3 upgrade step, both times after the table and its indexes
   * exist.
   */
  private void setYuri(SQLiteDatabase db)
  {
    db.beginTransaction();
    try
    {
      // The null _id lets AUTOINCREMENT number the rows in array order.
      final SQLiteStatement stmt2 = db.compileStatement("insert into yusen values (null, ?, ?, ?, ?)");
      if (galap_lng.equals("JA"))
      {
        for (String[] s1 : LOCAL_YURI1)
        {
          stmt2.bindString(1, s1[0]);
          stmt2.bindString(2, s1[1]);
          stmt2.bindString(3, s1[2]);
          stmt2.bindString(4, s1[3]);
          stmt2.executeInsert();
        }
      }
      else
      {
        for (String[] s1 : LOCAL_YURI2)
        {
          stmt2.bindString(1, s1[0]);
          stmt2.bindString(2, s1[1]);
          stmt2.bindString(3, s1[2]);
          stmt2.bindString(4, s1[3]);
          stmt2.executeInsert();
        }
      }
      db.setTransactionSuccessful();
    }
    finally
    {
      db.endTransaction();
    }
  }

  /**
   * Seeds the booklet table with titled entries: title from a string resource, src a javascript:
   * URL, then type and st. The first row has type "B" and an empty src, and the script rows have
   * type "S". Six rows go in for every language and two more only for "JA". It runs from onCreate
   * and from the version 5 upgrade step, and both paths need ct, which the constructor sets.
   */
  private void setMitsu(SQLiteDatabase db)
  {
    db.beginTransaction();
    try
    {
      final SQLiteStatement stmt2 = db.compileStatement("insert into booklet values (null, ?, ?, ?, ?)");
      // Titles come from resources and so follow the device configuration, while the two extra
      // rows depend on galap_lng.
      stmt2.bindString(1, ct.getResources().getString(R.string.sc_b01)); //TITLE
      stmt2.bindString(2, ""); //SRC
      stmt2.bindString(3, "B"); //TYPE
      // st is bound as text and stored as an integer by column affinity; the values here are 0, 1,
      // 3, 4, 5 and 6, then 7 and 8 for Japanese.
      stmt2.bindString(4, "0"); //ST
      stmt2.executeInsert();

      stmt2.bindString(1, ct.getResources().getString(R.string.sc_b02)); //TITLE
      // Opens a new window whose address has the current page address appended to the query.
      stmt2.bindString(2, "javascript:void(window.open('http://trends.google.com/websites?q='+document.location.href));"); //SRC
      stmt2.bindString(3, "S"); //TYPE
      stmt2.bindString(4, "1"); //ST
      stmt2.executeInsert();

      stmt2.bindString(1, ct.getResources().getString(R.string.sc_b04)); //TITLE
      stmt2.bindString(2, "javascript:(function(){ document.getElementsByTagName('body')[0].appendChild(document.createElement('div')).setAttribute('id','plus1'); document.getElementById('plus1').innerHTML='<style>#plus1{position: fixed; top: 25px; right: 35px; padding: 5px; background: #fff;z-index:99999999}</style><iframe src=\"about:blank\" id=\"plus1fra\" frameborder=\"0\" scrolling=\"no\" height=\"75\" width=\"65\"></iframe>'; document.getElementById('plus1fra').contentDocument.write('<g:plusone size=\"tall\" href=\"'+document.location.href+'\"></g:plusone><script type=\"text/javascript\"></script>');document.getElementById('plus1fra').contentDocument.getElementsByTagName('head')[0].appendChild(document.createElement('script')).setAttribute('src','https://apis.google.com/js/plusone.js')})();"); //SRC
      stmt2.bindString(3, "S"); //TYPE
      stmt2.bindString(4, "3"); //ST
      stmt2.executeInsert();

      stmt2.bindString(1, ct.getResources().getString(R.string.sc_b05)); //TITLE
      stmt2.bindString(2, "javascript:void(window.open('http://m.facebook.com/sharer.php?u='+encodeURIComponent(document.location.href)));"); //SRC
      stmt2.bindString(3, "S"); //TYPE
      stmt2.bindString(4, "4"); //ST
      stmt2.executeInsert();

      stmt2.bindString(1, ct.getResources().getString(R.string.sc_b06)); //TITLE
      // Shows the page's cookie string in an alert.
      stmt2.bindString(2, "javascript:void(alert(document.cookie));"); //SRC
      stmt2.bindString(3, "S"); //TYPE
      stmt2.bindString(4, "5"); //ST
      stmt2.executeInsert();

      stmt2.bindString(1, ct.getResources().getString(R.string.sc_b07)); //TITLE
      // Sets every checkbox on the page, using a marker on document.body to alternate: the first
      // run unchecks all of them, the next run checks them, and so on.
      stmt2.bindString(2, "javascript:(function(){ var d=document; var e=d.getElementsByTagName('input'); for(var i=0;i<e.length;i++) { if (e[i].type=='checkbox') { e[i].checked=d.body.chk=='checkcheckboxchecked'?true:false; } } d.body.chk=d.body.chk=='checkcheckboxchecked'?'':'checkcheckboxchecked';})();"); //SRC
      stmt2.bindString(3, "S"); //TYPE
      stmt2.bindString(4, "6"); //ST
      stmt2.executeInsert();

      // Two more rows only for the Japanese setting, with st 7 and 8.
      if (galap_lng.equals("JA"))
      {
        stmt2.bindString(1, ct.getResources().getString(R.string.sc_b08)); //TITLE
        stmt2.bindString(2, "javascript:(function(){var d=(new Date);var s=document.createElement('script');s.charset='UTF-8';s.src='http://b.hatena.ne.jp/js/Hatena/Bookmark/let.js?'+d.getFullYear()+d.getMonth()+d.getDate();(document.getElementsByTagName('head')[0]||document.body).appendChild(s);})();"); //SRC
        stmt2.bindString(3, "S"); //TYPE
        stmt2.bindString(4, "7"); //ST
        stmt2.executeInsert();

        stmt2.bindString(1, ct.getResources().getString(R.string.sc_b09)); //TITLE
        // Appends an image to every link, its address built from the link's href.
        stmt2.bindString(2, "javascript:var a=document.getElementsByTagName('a'); for(var i=0;i<a.length;i++){ var himg=document.createElement('img'); himg.border=0; himg.src='http://b.hatena.ne.jp/entry/image/'+a[i].href; void(a[i].appendChild(himg));};"); //SRC
        stmt2.bindString(3, "S"); //TYPE
        stmt2.bindString(4, "8"); //ST
        stmt2.executeInsert();
      }
      db.setTransactionSuccessful();
    }
    finally
    {
      db.endTransaction();
    }
  }

  /**
   * Each step is a separate if with no else, so every step above the stored version runs in order;
   * from version 5, for example, steps 6, 7 and 8 run. SQLiteOpenHelper records DATABASE_VERSION
   * after this method returns.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    // Version 1 lacked pri_ua; IF NOT EXISTS leaves an existing table as it is.
    if (oldVersion < 2)
    {
      db.execSQL("CREATE TABLE IF NOT EXISTS pri_ua ( url text primary key, no integer not null, ck integer not null, ua text)");
    }
    if (oldVersion < 3)
    {
      // The table and its indexes are made before setYuri, whose inserts need them.
      db.execSQL("CREATE TABLE IF NOT EXISTS yusen ( _id integer primary key autoincrement, url text not null, title text, pkg1 text, pkg2 text)");
      db.execSQL("CREATE INDEX yusen_idx ON yusen (url)");
      db.execSQL("CREATE INDEX yusen_id1 ON yusen (pkg1)");
      setYuri(db);
    }
    if (oldVersion < 4)
    {
      // A failure of the ALTER or the UPDATE is ignored and the upgrade goes on; if the ALTER
      // throws, the UPDATE is skipped.
      try
      {
        db.execSQL("ALTER TABLE readlater ADD flg integer");
        // After the column is added, existing rows get flg 0 instead of NULL.
        db.execSQL("UPDATE readlater SET flg = 0");
      }
      catch (Exception e)
      {
      }
    }
    if (oldVersion < 5)
    {
      // booklet is created and then seeded with the same rows onCreate gives a new database.
      db.execSQL("CREATE TABLE IF NOT EXISTS booklet ( _id integer primary key autoincrement, title text, src text, type text, st integer)");
      setMitsu(db);
    }
    if (oldVersion < 6)
    {
      db.execSQL("CREATE TABLE IF NOT EXISTS bookmarks2 ( _id integer primary key autoincrement, istype text, parent integer, position integer, url text, title text, last_time text, st_no integer)");
      db.execSQL("CREATE INDEX bookmarks2_idx ON bookmarks2 (istype, url)");
      db.execSQL("CREATE INDEX bookmarks2_id1 ON bookmarks2 (istype, parent, position)");
      db.execSQL("CREATE INDEX bookmarks2_id2 ON bookmarks2 (last_time, _id)");
      db.execSQL("CREATE INDEX bookmarks2_id3 ON bookmarks2 (parent, position)");
      db.execSQL("CREATE INDEX bookmarks2_id4 ON bookmarks2 (parent)");

      // First step of moving the tag-based bookmarks table into the folder tree: GROUP BY makes
      // one top-level folder per distinct non-empty tag, titled with that tag, with last_time 0.
      db.execSQL("INSERT INTO bookmarks2 SELECT null, 'F', 0, 0, '', tag, 0, 0 FROM bookmarks WHERE tag != '' GROUP BY tag");
      // Second step: untagged bookmarks go to the top level, keeping url, title, last_time and
      // st_no but taking a new _id.
      db.execSQL("INSERT INTO bookmarks2 SELECT null, 'B', 0, 0, url, title, last_time, st_no FROM bookmarks WHERE tag = '' ");
      // Third step: each tagged bookmark is joined to the top-level folder whose title equals its
      // tag, and stores that folder's _id as parent and 1 as position; it needs the folders from
      // the first step. Example: tags "a", "a" and "" give one folder "a", one top-level bookmark,
      // and two bookmarks whose parent is folder "a"'s _id.
      db.execSQL("INSERT INTO bookmarks2 SELECT null, 'B', b2._id, 1, b1.url, b1.title, b1.last_time, b1.st_no FROM bookmarks as b1, bookmarks2 as b2 WHERE b1.tag != '' and b2.istype = 'F' and b2.parent=0 and b2.position=0 and b1.tag = b2.title");
    }
    if (oldVersion < 7)
    {
			// Version 7 adds the javas URL table and its index.
			db.execSQL("CREATE TABLE IF NOT EXISTS javas ( url text not null)");
      db.execSQL("CREATE INDEX javas_idx ON javas (url)");
    }
    if (oldVersion < 8)
    {
      // Version 8 adds chizu_memo; onCreate makes the same table and indexes.
      db.execSQL("CREATE TABLE IF NOT EXISTS chizu_memo ( _id integer primary key, location text, lat integer, lng integer, memo text, date text)");

      db.execSQL("CREATE INDEX chizu_memo_idx1 ON chizu_memo (location)");
      db.execSQL("CREATE INDEX chizu_memo_idx2 ON chizu_memo (date)");
    }
  }
}
