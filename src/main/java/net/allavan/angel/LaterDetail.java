/*
 * Shows one saved read-later entry from the "readlater" table in a full-screen WebView, then ends
 * by handing the calling activity a result intent whose LD_FLG code and LD_POS say what happened.
 * onCreate reads the position, list and sort extras, configures the WebView from shared
 * preferences, and then runs three steps in order. ac_1 loads the matching rows into alist, ac_3
 * checks external-storage entries, and ac_4 loads the page. alist and position are shared by
 * nearly every method, with position used directly as an index into alist. progressShown and
 * progressDialog are shared by ac_4 and both web clients, so the spinner is dismissed only once.
 * Menu items, long-pressed links, tapped links and the back key each finish the activity with
 * their own LD_FLG code.
 */
package net.allavan.angel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebSettings.TextSize;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * JavaScript is switched on in onCreate, so this annotation silences the lint warning about it.
 */
@SuppressLint("SetJavaScriptEnabled")
public class LaterDetail extends Activity{
	/**
	 * Keys into the default shared preferences; their defaults are supplied where onCreate reads
	 * them, for example text size 2 maps to NORMAL and zoom 1 to MEDIUM.
	 */
	private static final String PREF_TS = "TS";
	private static final String PREF_FLG0 = "FLG0";
	private static final String PREF_FLG2 = "FLG2";
	private static final String PREF_FLG3 = "FLG3";
	private static final String PREF_FLGN = "FLGN";
	private static final String PREF_FLGENC = "FLGENC";
	private static final String PREF_FLGF = "FLGF";
	private static final String PREF_SET_OVERVIEW = "SET_OVERVIEW";
	private static final String PREF_ZOOM = "ZOOM";
	/**
	 * Used for both width and height, so the WebView fills the whole window.
	 */
	private final int WC = ViewGroup.LayoutParams.MATCH_PARENT;
	WebView mWebView = null;
    private int position = 0;//表示位置
    /**
     * Compared as a string with the arg column in ac_1, and decides whether the menu offers item 0
     * or item 1.
     */
    private int gl_arg = 0;//0:リスト 1:お気に入り
    private int sort_int = 0;//0:日付降順 1:日付昇順
    private ProgressDialog progressDialog;
    /**
     * Filled by ac_1; every method that reads it assumes position is a valid index.
     */
    private ArrayList<LaterStatus> alist = null;
    /**
     * Stays true until the first dismissal, so whichever of onProgressChanged or onPageFinished
     * comes first closes the dialog and the other skips it.
     */
    private Boolean progressShown = true;
    private OrochiDb odb;
    /**
     * Receives the message sent by requestFocusNodeHref, whose data bundle the WebView fills with
     * the "url" key of the long-pressed link.
     */
    private Handler mHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg){
    		switch(msg.what){
    		case 0:
    			//長押ししたリンクのURL
    			String url = (String) msg.getData().get("url");
    			// LD_FLG 5 hands the long-pressed link URL back to the caller together with the
    			// current position.
    			Intent i_ac5 = new Intent();
    			i_ac5.putExtra("LD_FLG", 5);
    			i_ac5.putExtra("LD_POS", position);
    			i_ac5.putExtra("LD_URL", url);
    			setResult(RESULT_OK, i_ac5);
    			finish();
    			break;
    		default:
    			break;
    		}
    	}
    };
    
    /**
     * True only when an active network exists and reports itself connected; ac_4 uses this to
     * choose between loading with the saved base URL and blocking network images.
     */
    private boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork.isConnected();
            } else {return false;}
    }
	
	/**
	 * Moves the current row between list (0) and favorites (1) by rewriting its arg column; an
	 * SQLException is swallowed, so the row stays as it was while the caller still finishes.
	 */
	private void arg_go(int arg){
		SQLiteDatabase adb04 = this.odb.getWritableDatabase();
	    ContentValues acve04 = new ContentValues();
		  acve04.put("arg", String.valueOf(arg));
		  try{adb04.update("readlater", acve04, "_id = ?", new String[] {String.valueOf(alist.get(position).getId())});}catch(SQLException e){}
	}
    
    /**
     * Removes the entry's stored file and, when flg is 1, its ".view" companion, then deletes the
     * database row; sd 0 means app-private storage and any other value means the external
     * /angel/readlater directory.
     */
    private void del_3(){//削除
  	   String tmp_filename03 = alist.get(position).getFilename();
  	   int sd_ck = alist.get(position).getSd();
  	   if(sd_ck == 0){this.deleteFile(tmp_filename03);
    	   if(alist.get(position).getFlg() == 1){//キャッシュ削除
    		   try{
    			   this.deleteFile(tmp_filename03 + ".view");
    		   }catch(Exception e){}
    	   }
  	   }else{
  		   String filePath03 = Environment.getExternalStorageDirectory().getPath() + "/angel/readlater/" + tmp_filename03 ;
  		   File file03 = new File(filePath03);
  		   if (file03.exists()){
  			   file03.delete();
  	           } 
  		   if(alist.get(position).getFlg() == 1){//キャッシュ削除
    		   try{
      	  		   String filePath04 = Environment.getExternalStorageDirectory().getPath() + "/angel/readlater/" + tmp_filename03 + ".view" ;
      			   File file04 = new File(filePath04);
      	  		   if (file04.exists()){
      	  			   file04.delete();
      	  	           } 			
    		   }catch(Exception e){}
    	   }
  	   }
  	   // The row goes last, after the files; the integer id is concatenated straight into the
  	   // where clause.
  	   SQLiteDatabase db03 = this.odb.getWritableDatabase();
 	  		try{db03.delete("readlater", "_id = " + alist.get(position).getId(), null);}catch(SQLException e) {}
    }
    
	/**
	 * Rebuilds alist from rows whose arg equals gl_arg, newest _id first unless sort_int is 1;
	 * when no row matches, alist stays empty.
	 */
	private void ac_1(){//リスト化
		this.alist = new ArrayList<LaterStatus>();
	  		SQLiteDatabase db = this.odb.getReadableDatabase();
	  		String order_by = "_id desc";
	  		if(sort_int == 1){order_by = "_id";}
	  	  	String[] from = { "_id","moji","filename","title","url","midoku","sd","flg"};
	  	  	String where = "arg = ?";
	  	  	String[] where_args = {String.valueOf(gl_arg)};
	  	  	Cursor c = null ; 
	  	  	c = db.query("readlater", from, where, where_args, null, null, order_by);
	  	      	if(c != null && c.moveToFirst()){
	  	      		do{
	  	      			LaterStatus item = new LaterStatus();
	  	      			// Column indices 0 to 7 follow the order of the from array, so the two
	  	      			// must change together.
	  	      			item.setId(c.getInt(0));
	  	      			item.setMoji(c.getString(1));
	  	      			item.setFilename(c.getString(2));
	  	      			item.setTitle(c.getString(3));
	  	      			item.setUrl(c.getString(4));
	  	      			item.setMidoku(c.getInt(5));
	  	      			item.setSd(c.getInt(6));
	  	      			item.setFlg(c.getInt(7));
	  	      			alist.add(item);
	  	      		}while(c.moveToNext());
	  	      	}
	  	      c.close();
	}
	
    /**
     * Only external entries (sd 1) are checked. An unmounted card finishes with LD_FLG 2; a
     * missing file deletes the row and finishes with LD_FLG 3. Internal entries pass straight
     * through.
     */
    private void ac_3(){//存在チェック
      	String tmp_filename03 = alist.get(position).getFilename();
      	if(alist.get(position).getSd() == 1){
      		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
      	    	Intent i_ac2 = new Intent();
      	    	i_ac2.putExtra("LD_FLG", 2);
      	    	i_ac2.putExtra("LD_POS", position);
      	    	setResult(RESULT_OK, i_ac2);
      	    	finish();
      		}else{
      	      	String filePath03 = Environment.getExternalStorageDirectory().getPath() + "/angel/readlater/" + tmp_filename03 ;
      	      	File file03 = new File(filePath03);
      	    	if (!file03.exists()){
      	    		//本体なし
          	  		SQLiteDatabase db03 = this.odb.getWritableDatabase();
        	  		try{db03.delete("readlater", "_id = " + alist.get(position).getId(), null);}catch(SQLException e) {}
          	    	Intent i_ac3 = new Intent();
          	    	i_ac3.putExtra("LD_FLG", 3);
          	    	i_ac3.putExtra("LD_POS", position);
          	    	setResult(RESULT_OK, i_ac3);
          	    	finish();
      	    	}
      		}
      	}
	}
   
    
    /**
     * First marks an unread entry (midoku 0) as read. If a ".mht" sits beside the stored file,
     * that file is loaded by file URL. Otherwise the raw file is read whole, decoded with the
     * charset named in moji, and loaded as HTML. Any exception dismisses the progress dialog.
     */
    private void ac_4(){//表示
    	if(alist.get(position).getMidoku() == 0){//未読
    		SQLiteDatabase db04 = this.odb.getWritableDatabase();
      	    ContentValues cve04 = new ContentValues();
      		  cve04.put("midoku", "1");
      		  try{db04.update("readlater", cve04, "_id = ?", new String[] {String.valueOf(alist.get(position).getId())});}catch(SQLException e){}
    	}
    	String tmp_moji = alist.get(position).getMoji();
  	   String tmp_filename04 = alist.get(position).getFilename();
  	  int sd_ck = alist.get(position).getSd();
  	  File mht_file = null;
  	  try{
      	  if(sd_ck == 0){
      		 // Hardcoded path into the package's files directory, where internal entries are kept.
      		 mht_file = new File("/data/data/net.allavan.angel/files/" + tmp_filename04 + ".mht");
      		 String s = "/data/data/net.allavan.angel/files/" + tmp_filename04 + ".mht";            
  	      }else{
  	    	mht_file = new File(Environment.getExternalStorageDirectory().getPath() + "/angel/readlater/" + tmp_filename04 + ".mht");
  	    	  String s = Environment.getExternalStorageDirectory().getPath() + "/angel/readlater/" + tmp_filename04 + ".mht";            
  	      }
  	       	if (!mht_file.exists()) {
  	       		try {
      	        		BufferedInputStream f;
  	        		byte[] buf;
  	        		if(sd_ck == 0){
      	    		// The buffer is sized to the file's length, so the whole page is read into
      	    		// memory at once.
      	    		int flen = (int) new File(URI.create("file:///data/data/net.allavan.angel/files/" + tmp_filename04)).length();
      	    		buf = new byte[flen];
     					f = new BufferedInputStream(openFileInput(tmp_filename04));
  	        		}else{
        				String filePath04 = Environment.getExternalStorageDirectory().getPath() + "/angel/readlater/" + tmp_filename04 ;
  	        			File file04 = new File(filePath04);
   	        			int fl = (int)file04.length();
  	        			buf = new byte[fl];
   	        			f = new BufferedInputStream(new FileInputStream(filePath04));
  	        		}
    				f.read(buf);
    				f.close();
        				// moji is a charset name; an unsupported one throws, the catch below
        				// dismisses the dialog and the WebView stays blank.
        				String s = new String(buf, tmp_moji);//エンコード
        				// Drops carriage returns, so "a\r\nb" becomes "a\nb".
        				s = s.replaceAll("\r", "");
        		   	   
        			if(isConnected(getApplicationContext())){
        				// Using the saved URL as both base and history URL lets relative links and
        				// images in the page resolve against the original site.
        				mWebView.loadDataWithBaseURL(alist.get(position).getUrl(), s, "text/html", "utf-8",alist.get(position).getUrl());
        			}else{
        				// Offline, images are turned off; these settings stay on this WebView for
        				// the rest of its life.
        				mWebView.getSettings().setLoadsImagesAutomatically(false);
        				mWebView.getSettings().setBlockNetworkImage(true);
        				mWebView.loadDataWithBaseURL(null, s, "text/html", "utf-8", null);
        			}
        		}catch (Exception e) {
        			progressDialog.dismiss();
        		}
  	       }else{
  	          // On Lollipop and later, cookies are accepted before the archive is loaded; any
  	          // failure is ignored.
  	          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
  	         	try{
  	         		CookieManager.getInstance().setAcceptCookie(true);
  	      		mWebView.loadUrl("file://" + mht_file);
  	         	}catch(Exception e){
  	         		
  	         	}
  	          }else{
  	        	mWebView.loadUrl("file://" + mht_file);
  	        }
  	       }
  	  }catch(Exception e){
  		  progressDialog.dismiss();
  	  }
    }
    
    @Override
    protected void onDestroy() {
    	// Teardown order: stop loading, pause, detach both clients so no callback reaches the
    	// finishing activity, destroy, then close the database.
    	mWebView.stopLoading();
    	mWebView.onPause();
    	mWebView.setWebChromeClient(null);
    	mWebView.setWebViewClient(null);
    	mWebView.destroy();
    	mWebView=null;
        this.odb.close();
        super.onDestroy();
        // Only a request; the runtime may ignore it.
        System.gc();
    }
  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // RL1 is the index into alist, RL2 the arg filter and RL3 the sort; without extras all
        // three stay 0.
        Bundle b = getIntent().getExtras();
        if(b != null){
        	position = b.getInt("RL1");//position
        	gl_arg = b.getInt("RL2");//フラグ
        	sort_int = b.getInt("RL3");//フラグ
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int tmp_ts = prefs.getInt(PREF_TS, 2);
        boolean p_flags0 = prefs.getBoolean(PREF_FLG0, true);
        boolean p_flags2 = prefs.getBoolean(PREF_FLG2, true);
        boolean p_flags3 = prefs.getBoolean(PREF_FLG3, true);
        boolean p_flags10 = prefs.getBoolean(PREF_FLGN, true);
        boolean overview_flg = prefs.getBoolean(PREF_SET_OVERVIEW, false);
        int tmp_enc = 0;
        // The encoding default is index 3 (SHIFT_JIS) when app_lng is "JA" and 0 (Latin-1)
        // otherwise; a stored preference overrides either.
        if (this.getResources().getString(R.string.app_lng).equals("JA")){
        	tmp_enc = prefs.getInt(PREF_FLGENC, 3);
        }else{
        	tmp_enc = prefs.getInt(PREF_FLGENC, 0);
        }
        boolean location_setting = prefs.getBoolean(PREF_FLGF, true);
        String plug_flg = prefs.getString("pre_plug_flg", "A");
        int tmp_zoom = prefs.getInt(PREF_ZOOM, 1);
        progressShown = true;//初期化
        mWebView = new WebView(this);
        // Window features must be requested before setContentView, otherwise the framework throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(mWebView, new ViewGroup.LayoutParams(WC, WC));
      	mWebView.setWebViewClient(new RlWebViewClient());
      	mWebView.setWebChromeClient(new RlWebChromeClient());
		mWebView.getSettings().setRenderPriority(RenderPriority.HIGH);
		mWebView.getSettings().setDatabaseEnabled(true);//tst
		mWebView.getSettings().setDomStorageEnabled(true);//tst
		// File access stays on so saved ".mht" archives can load, while file-URL pages are kept
		// from reading other files or other origins.
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setAllowContentAccess(true);
		mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
		// Index 0 to 3 map to Latin-1, UTF-8, ISO-2022-JP and SHIFT_JIS; any other value, such as
		// 4, falls to EUC-JP.
		if(tmp_enc == 0){
			mWebView.getSettings().setDefaultTextEncodingName("Latin-1");
		}else if(tmp_enc == 1){
			mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		}else if(tmp_enc == 2){
			mWebView.getSettings().setDefaultTextEncodingName("ISO-2022-JP");
		}else if(tmp_enc == 3){
			mWebView.getSettings().setDefaultTextEncodingName("SHIFT_JIS");
		}else{
			mWebView.getSettings().setDefaultTextEncodingName("EUC-JP");
		}
      //テキストサイズ
      switch (tmp_ts) {
     // tmp_ts runs from 0 (largest) to 4 (smallest); any other value leaves the WebView's default
     // size.
     case 0:
     	mWebView.getSettings().setTextSize(TextSize.LARGEST);
         break;
     case 1:
     	mWebView.getSettings().setTextSize(TextSize.LARGER);
         break;
     case 2:
     	mWebView.getSettings().setTextSize(TextSize.NORMAL);
         break;
     case 3:
     	mWebView.getSettings().setTextSize(TextSize.SMALLER);
         break;
     case 4:
     	mWebView.getSettings().setTextSize(TextSize.SMALLEST);
         break;
      }
      // FLG0 true lets images load, including network images; false blocks both.
      if(p_flags0){
      	mWebView.getSettings().setLoadsImagesAutomatically(true);
      	mWebView.getSettings().setBlockNetworkImage(false);
      }else{
      	mWebView.getSettings().setLoadsImagesAutomatically(false);
      	mWebView.getSettings().setBlockNetworkImage(true);
      }
      if(p_flags2){
      	mWebView.getSettings().setSaveFormData(true);
      }else{
      	mWebView.getSettings().setSaveFormData(false);
      }
      if(p_flags3){
      	mWebView.getSettings().setSavePassword(true);
      }else{
      	mWebView.getSettings().setSavePassword(false);
      }
      // The flag is inverted: FLGN true turns the wide viewport off, and overview mode is applied
      // only when the wide viewport is on.
      if(p_flags10){
      	mWebView.getSettings().setUseWideViewPort(false);
      }else{
      	mWebView.getSettings().setUseWideViewPort(true);
      	mWebView.getSettings().setLoadWithOverviewMode(overview_flg);
      }
      mWebView.getSettings().setSupportZoom(true);
      mWebView.getSettings().setBuiltInZoomControls(true);
   	  mWebView.getSettings().setDisplayZoomControls(false);
      mWebView.getSettings().setGeolocationEnabled(location_setting);
      // "A" turns plugins on, "B" loads them on demand, and anything else turns them off.
      if(plug_flg.equals("A")){mWebView.getSettings().setPluginState(PluginState.ON);}
      else if(plug_flg.equals("B")){mWebView.getSettings().setPluginState(PluginState.ON_DEMAND);}
      else{mWebView.getSettings().setPluginState(PluginState.OFF);}
      // 0 is FAR, 1 MEDIUM and 2 CLOSE; other values keep the WebView default.
      switch (tmp_zoom) {
      case 0:
      	mWebView.getSettings().setDefaultZoom(ZoomDensity.FAR);
          break;
      case 1:
      	mWebView.getSettings().setDefaultZoom(ZoomDensity.MEDIUM);
          break;
      case 2:
      	mWebView.getSettings().setDefaultZoom(ZoomDensity.CLOSE);
          break;
      }
      mWebView.getSettings().setSupportMultipleWindows(true);
      mWebView.getSettings().setJavaScriptEnabled(true);
      mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
   	  // Makes a long press on the WebView call onCreateContextMenu.
   	  registerForContextMenu(mWebView);
   	  // The database must be open before ac_1 queries it; onDestroy closes it.
   	  this.odb = new OrochiDb(this);
   	  this.ac_1();
   	  // ac_3 may already have called finish(), which does not return from onCreate, so the steps
   	  // below still run.
   	  this.ac_3();
   	  // The dialog is shown before ac_4 starts loading, so the chrome client's percentage updates
   	  // have something to write to.
   	  progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(this.getResources().getString(R.string.bmn_al8));
      progressDialog.setIndeterminate(false);
      progressDialog.setCancelable(true);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.show();
      this.ac_4();
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, 
    		ContextMenu.ContextMenuInfo menuInfo){
     	super.onCreateContextMenu(menu, v, menuInfo); 
     	// Only an anchor or an image-in-anchor hit asks the WebView for the link URL; the answer
     	// arrives asynchronously in mHandler.
     	HitTestResult result = mWebView.getHitTestResult();
     	
     	if ((mWebView == null) || (result == null)) {return;}
     	int type = result.getType();
     	
     	if ((type == HitTestResult.ANCHOR_TYPE) || (type == HitTestResult.SRC_ANCHOR_TYPE)) {
     		HashMap<String, WebView> hrefMap = new HashMap<String, WebView>();
     		hrefMap.put("webview", mWebView);
     		Message msg = mHandler.obtainMessage(0, 0, 0, hrefMap);
     		mWebView.requestFocusNodeHref(msg);
     	}
     }
    
    public void closeFind(){}
    
    //リッチクライアント
    private class RlWebChromeClient extends WebChromeClient{
      @Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		//0→75 + "%"・・・プログレスダイアログ
		if((newProgress > 0) && (newProgress<75))
		{
			if(progressShown == true){
		    progressDialog.setMessage(LaterDetail.this.getResources().getString(R.string.bmn_al8) + " " + newProgress + "%");
			}
		}
		if(newProgress >= 75)
		{
			if(progressShown == true){
			progressDialog.dismiss();
			progressShown = false;
			}
		}
	}
      
    }

/**
 * shouldOverrideUrlLoading always returns true, so the WebView never navigates by itself; hit type
 * 0 (unknown) just drops the URL.
 */
private class RlWebViewClient extends WebViewClient{
    	
         @Override
         public boolean shouldOverrideUrlLoading(WebView view, String url) {
         		//URLから飛ぶ
         		if (view.getHitTestResult().getType() > 0) {
         			// On Lollipop and later, only http and https links are handed back with LD_FLG
         			// 6 and other schemes are swallowed; older versions hand back every URL.
         			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
         				if(!url.startsWith("http://") && !url.startsWith("https://")){
         					return true;
         				}else{
         					Intent i_ac6 = new Intent();
         					i_ac6.putExtra("LD_FLG", 6);
         					i_ac6.putExtra("LD_POS", position);
         					i_ac6.putExtra("LD_URL", url);
         					setResult(RESULT_OK, i_ac6);
         					finish();
         				}
         			}else{
         				Intent i_ac6 = new Intent();
         				i_ac6.putExtra("LD_FLG", 6);
         				i_ac6.putExtra("LD_POS", position);
         				i_ac6.putExtra("LD_URL", url);
         				setResult(RESULT_OK, i_ac6);
         				finish();
         			}
         		}
         	return true;
         }
         @Override
         public void onPageFinished(WebView view, String url) {
         	// Covers pages that finish without the chrome client ever reporting 75 percent.
         	super.onPageFinished(view, url);
         	if(progressShown == true){
         		progressDialog.dismiss();
         		progressShown = false;
         	}
         }
    }

    
 	/**
 	 * Copies the entry's stored file into the DL_DIR2 directory, defaulting to /download on
 	 * external storage, under the given name. If that name exists and uwa is not 1, it asks first,
 	 * and "yes" calls this method again with uwa 1 to overwrite. An OutOfMemoryError or any other
 	 * error shows the set_sd_txt4 toast.
 	 */
 	public void save_sd(final String filename, int uwa){
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
       	 new AlertDialog.Builder(this)
			 .setIcon(R.drawable.ic_dialog_alert)
			 .setMessage(R.string.set_sd_txt2)
			 .setPositiveButton("OK", null)
			 .show();
        }else{
       	 SharedPreferences prefs_down = PreferenceManager.getDefaultSharedPreferences(this);
       	 String directory = prefs_down.getString("DL_DIR2", Environment.getExternalStorageDirectory().getPath() + "/download");
       	 final String filePath = directory + "/" + filename;
       	 try{
       	 File dir = new File(directory);
       	  // Creates missing parent folders before the existence check and the write.
       	  if (!dir.exists()) {dir.mkdirs();} 
       	 File imageFile = new File(filePath);
       	 if (imageFile.exists() && uwa != 1) {
       		 
       		  AlertDialog.Builder s = new AlertDialog.Builder(this);
       			   s.setMessage(R.string.set_sd_txt5);
       			   s.setPositiveButton(R.string.yes,
       		                new DialogInterface.OnClickListener(){
       		            public void onClick(DialogInterface dialog, int whichButton){
       		            	save_sd(filename, 1);
       		            	dialog.dismiss();
       		          }
       		  });
       			   s.setNegativeButton(R.string.no,
       		                new DialogInterface.OnClickListener(){
       		            public void onClick(DialogInterface dialog, int whichButton){
       		            	dialog.dismiss();
       		          }
       		          });
       			   s.show();
       		 
       	 } else {
       		 FileInputStream imageIs = null;
       		 OutputStream imageOs = null;
       		 // The source is chosen by the sd flag as in del_3; the filename argument only names
       		 // the destination.
       		 final String final_name = alist.get(position).getFilename();
       		   int sd_ck = alist.get(position).getSd();
       		   
       		   if(sd_ck == 1){
   					String sdfile = Environment.getExternalStorageDirectory().getPath() + "/angel/readlater/" + final_name ;
   					 imageIs = new FileInputStream(sdfile);
       		    }else{
       		    	imageIs = openFileInput(final_name);
       		    }       		     
       			imageOs = new FileOutputStream(filePath);
       			try {
       				// Copies in 1024-byte chunks until read returns no more bytes.
       				byte[] buf = new byte[1024];
       				int len;
       				while ((len = imageIs.read(buf)) > 0) {
       					imageOs.write(buf, 0, len);
       				}
       				imageOs.flush();
       				Toast.makeText(this, this.getResources().getText(R.string.set_sd_txt3)+ "\n\n" + filePath,  Toast.LENGTH_LONG).show();
       		    } finally {
       				imageIs.close();
       				imageOs.close();
       		    }

       	 }
       	 }catch(OutOfMemoryError e){
       		 Toast.makeText(this, this.getResources().getText(R.string.set_sd_txt4), Toast.LENGTH_LONG).show();
       	 }catch(Exception e){
       		 Toast.makeText(this, this.getResources().getText(R.string.set_sd_txt4), Toast.LENGTH_LONG).show();
       	 }
       	}	
    }
    
    /**
     * Prompts for a destination name prefilled with the stored filename; OK calls save_sd with uwa
     * 0, so an existing file triggers the overwrite question.
     */
    private void mail_add(){
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
        	Toast.makeText(this, this.getResources().getText(R.string.set_sd_txt2), Toast.LENGTH_LONG).show();
        }else{
	    	 final EditText edtInput = new EditText(this);
	    	 edtInput.setText(alist.get(position).getFilename());
	    	  AlertDialog.Builder s = new AlertDialog.Builder(this);
	    	  s.setIcon(android.R.drawable.ic_menu_save);
	    		   s.setTitle(R.string.set_sd_txt1);
	    		   s.setView(edtInput);
	    		   s.setPositiveButton("OK",
	    	                new DialogInterface.OnClickListener(){
	    	            public void onClick(DialogInterface dialog, int whichButton){
	    	            	save_sd(edtInput.getText().toString(),0);
	    	            	dialog.dismiss();
	    	          }
	    	  });
	    		   s.setNegativeButton("Cancel",
	    	                new DialogInterface.OnClickListener(){
	    	            public void onClick(DialogInterface dialog, int whichButton){
	    	            	dialog.dismiss();
	    	          }
	    	          });
	    		   s.show();
        }
   }   
		
    /**
     * The item ids 0 to 5 must match the cases in onOptionsItemSelected; only one of 0 and 1 is
     * added, depending on gl_arg.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
         //local
        if(gl_arg == 0){
        	menu.add(0, 0, 0, R.string.app_20).setIcon(R.drawable.arg2);
        }else{
        	menu.add(0, 1, 0, R.string.app_21).setIcon(R.drawable.menu_clear);
        }
        menu.add(0, 2, 0, R.string.setting_txt3).setIcon(android.R.drawable.ic_menu_save);
        menu.add(0, 3, 0, R.string.galap10).setIcon(R.drawable.icon_link);
        menu.add(0, 4, 0, R.string.app_24).setIcon(android.R.drawable.ic_menu_delete);
        menu.add(0, 5, 0, R.string.app_31).setIcon(android.R.drawable.ic_menu_search);
	    return result;
    }
    
    /**
     * Find (id 5) is hidden when flg is 1; an exception, such as one from an empty alist, is
     * swallowed and leaves visibility as it was.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	try{
    	if(alist.get(position).getFlg() == 1){
        		menu.findItem(5).setVisible(false);
    	}else{
        		menu.findItem(5).setVisible(true);
    	}
    	}catch(Exception e){}
        return true;
    }
	 
    /**
     * Items 0, 1 and 4 change the database first and then finish with LD_FLG 4; item 3 returns the
     * entry's saved URL with LD_FLG 6; items 2 and 5 keep the activity open.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	 switch (item.getItemId()) {
    	 case 0:
         	arg_go(1);
         	Intent i_ac0 = new Intent();
         	i_ac0.putExtra("LD_FLG", 4);
         	i_ac0.putExtra("LD_POS", position);
         	setResult(RESULT_OK, i_ac0);
         	finish();
         	return true;
         case 1:
         	arg_go(0);
         	Intent i_ac1 = new Intent();
         	i_ac1.putExtra("LD_FLG", 4);
         	i_ac1.putExtra("LD_POS", position);
         	setResult(RESULT_OK, i_ac1);
         	finish();
         	return true;
    	 case 2:
    		 mail_add();
    		 return true;
         case 4:
        	 del_3();
        	 Intent i_ac4 = new Intent();
        	 i_ac4.putExtra("LD_FLG", 4);
        	 i_ac4.putExtra("LD_POS", position);
        	 setResult(RESULT_OK, i_ac4);
        	 finish();
        	 return true;
         case 5:
        	 // Opens the find bar with empty search text and requests the soft keyboard.
        	 mWebView.showFindDialog("",true);
         	return true;
         case 3:
        		Intent i_ac6 = new Intent();
      	    	i_ac6.putExtra("LD_FLG", 6);
      	    	i_ac6.putExtra("LD_POS", position);
      	    	i_ac6.putExtra("LD_URL", alist.get(position).getUrl());
      	    	setResult(RESULT_OK, i_ac6);
      	    	finish();
         	return true;
         }
         return super.onOptionsItemSelected(item);
    }
    
   
    /**
     * Only the down event of back is consumed and returns LD_FLG 0, so back never moves through
     * WebView history; other keys and up events go to the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);
    	switch (event.getKeyCode()) {
    	case KeyEvent.KEYCODE_BACK:
    		Intent i_ac0 = new Intent();
    		i_ac0.putExtra("LD_FLG", 0);
    		i_ac0.putExtra("LD_POS", position);
    		setResult(RESULT_OK, i_ac0);
    		finish();
    		return true;
    	default:
    		return super.dispatchKeyEvent(event);
    	}
    }
}
