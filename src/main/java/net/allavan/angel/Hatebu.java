/*
 * Shows the Hatena Bookmark comments for one page URL as a list. onCreate takes the URL from the
 * "URL10" intent extra, shows a spinner dialog and starts a thread. That thread's run calls
 * doTranslate, which fetches the jsonlite feed, fills list and the counters, and returns a title.
 * run then messages handler on the UI thread, which shows a toast when there are no comments, or
 * else builds the title and attaches a HatebuAdapter over list; in both cases it dismisses the
 * dialog. list, all_count, com_count and hatebu_title are written by the worker and read by
 * handler only after the message arrives.
 */
package net.allavan.angel;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class Hatebu extends ListActivity implements Runnable  {    
	
	private ProgressDialog progressDialog;
	/**
	 * Filled by doTranslate in feed order, with only the bookmarks whose comment is non-empty.
	 */
	private ArrayList<HatebuStatus> list = null;
	private HatebuAdapter adapter = null;	
	private String hatebu_url = "";
	private String hatebu_title = "";
	/**
	 * Total bookmark count from the feed; com_count counts only the entries that had a comment.
	 */
	private int all_count = 0;
	private int com_count = 0;
	
	// 化けるデータに対する対処
	String unescape(String s) {
		int i = 0, len = s.length();
		char c;
		StringBuffer sb = new StringBuffer(len);
		while (i < len) {
			c = s.charAt(i++);
			if (c == '\\') {
				if (i < len) {
					c = s.charAt(i++);
					if (c == 'u') {
						try {
							c = (char) Integer.parseInt		
							(s.substring(i, i + 4), 16);
							i += 4;
						} catch (Exception e) {
							c = '?';
						}
					}
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}
	   
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {	
		try {
		    ClipData.Item item = new ClipData.Item(list.get(position).getCom());
		    String[] mimetype;
		    mimetype = new String[1];
		    mimetype[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
		    ClipData cd = new ClipData(new ClipDescription("text_data",  mimetype), item);
		    ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		    cm.setPrimaryClip(cd);        	
		} catch (Exception e) {
			return;	
		}
	}
	
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
    		// com_count is zero both when the page has no comments and when the fetch failed, so
    		// both cases show the same toast and keep the title that doTranslate returned.
    		if (com_count == 0) {
		    	// 表示するデータが無い
				Toast.makeText(Hatebu.this, getResources().getString(R.string.galap03), Toast.LENGTH_SHORT).show();
    		}else {
				// e.g. all_count 12 and com_count 3 give "12(3) users"; a count of one keeps
				// "user".
				hatebu_title = all_count + "(" + com_count + ") user";
				if (all_count > 1) hatebu_title += "s";	
				setData();
			}
    		
    		setTitle(hatebu_title);
			progressDialog.dismiss();
        }
    };	
	
//	はてなブックマークのコメントを取得する
	private String doTranslate() {
		
		HttpURLConnection con = null;
		InputStream in = null;
		ByteArrayOutputStream out = null;

		try {
			
//			念のために#以降をカット
			int hashAt = hatebu_url.indexOf("#");
			// The fragment is dropped before the URL is appended to the feed path.
			if (hashAt != -1) hatebu_url = hatebu_url.substring(0, hashAt);
			
			URL url = new URL("http://b.hatena.ne.jp/entry/jsonlite/" + hatebu_url);
			con = (HttpURLConnection) url.openConnection();
			// Read timeout is 10 s and connect timeout 15 s; a timeout falls into the catch and
			// yields "0(0) user".
			con.setReadTimeout(10000);
			con.setConnectTimeout(15000);
			con.setRequestMethod("GET");
			con.addRequestProperty("Referer", hatebu_url);
			con.setDoInput(true);				
			con.connect();

			in = con.getInputStream();
			out = new ByteArrayOutputStream();
			int size;
			byte[] buffer = new byte[1024];
			while((size = in.read(buffer)) > 0){
				out.write(buffer,0,size);
			}
			byte[] data = out.toByteArray();
			
			String json = new String(data, "utf-8");
			String prefix_count = "count";
			String prefix_bookmarks = "bookmarks";
			int ck2,ck3,ck2_1,ck3_1,ck4;

//			jsonフォーマットでコメント保持しているかを確認
			if (json.length() < 4 || json.equals("null")) return "0(0) user";

//			userの総数のカウント
            ck2 = json.indexOf(prefix_count);
            ck3 = json.indexOf(prefix_bookmarks,ck2 + 8);
            if (ck2 == -1 || ck3 == -1) return "0(0) user";
            // The offsets expect "count":"N","bookmarks": +8 skips the key, quote, colon and
            // quote, and -3 stops before the closing quote, so "count":"42","bookmarks" gives 42.
            all_count = Integer.valueOf(json.substring(ck2 + 8, ck3 - 3));

//			コメントが有る場合のみリストに格納
            int searchFrom = ck3;
			ck2 = 0;
			ck2_1 = 0;
			ck3_1 = 0;
			ck4 = 0;
            // Each pass reads one bookmark and expects comment, user and tags in that order. The
            // loop ends once any key is not found after searchFrom.
            while(ck2 != -1 && ck2_1 != -1 && ck3_1 != -1 && ck4 != -1){
            	ck2 = json.indexOf("comment",searchFrom);
            	// The quoted key, so that "user" inside a comment is not taken for it.
            	ck2_1 = json.indexOf("\"user\":\"",ck2);
            	// Moves ck2_1 from the opening quote onto the u of user, which the offsets below
            	// rely on.
            	if (ck2_1 != -1) ck2_1++;
            	ck3_1 = json.indexOf("tags",ck2_1);
            	ck4 = json.indexOf("]",ck3_1);
            	
            	if (ck2 != -1 && ck2_1 != -1 && ck3_1 != -1 && ck4 != -1){
	            	// +10 skips the key, quote, colon and quote; each -3 stops before the quote,
	            	// comma and quote ahead of the next key. Tags run from after tags":[ up to ],
	            	// so they keep their inner quotes, e.g. "a","b".
	            	String tmp_comment = json.substring(ck2 + 10, ck2_1 - 3);
					String tmp_user = json.substring(ck2_1 + 7, ck3_1 - 3);
					String tmp_tags = json.substring(ck3_1 + 7, ck4);
					
					if (tmp_comment.length() > 0) {
						com_count++;
						HatebuStatus item = new HatebuStatus();
						item.setName(unescape(tmp_user));
						item.setTag(unescape(tmp_tags));
						item.setCom(unescape(tmp_comment));
						list.add(item);
	            	}
            	}
            	// Searching resumes after this entry's ] so that the next comment found belongs to
            	// the following bookmark.
            	searchFrom = ck4;
            }

    		String tmp_title = all_count + "(" + com_count + ") user";
			if (all_count > 1) tmp_title += "s";			
			return tmp_title;

		} catch (Exception ex) {
			return "0(0) user";
		} finally {
			try {
				if (con != null) con.disconnect();
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Exception ignore) {
			}
		}
	}

	@Override
	 public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getListView().setFastScrollEnabled(true);	
        
// 		呼び出し元のurlを引き継ぐ
		Intent i_src = getIntent();
		if (i_src != null) {
			Bundle param = i_src.getExtras();
			hatebu_url = param.getString("URL10");
		}
		// The URL serves as the title until handler replaces it.
		setTitle(hatebu_url);
		
        list = new ArrayList<HatebuStatus>();     	
        progressDialog = new ProgressDialog(Hatebu.this);
        progressDialog.setTitle(R.string.galap01);
        progressDialog.setMessage(getResources().getString(R.string.galap02));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();	
        
        // The network fetch runs off the UI thread; its results reach the screen only through
        // handler.
        Thread thread = new Thread(this);
        thread.start();	
	 }   
    
	@Override
    public void run() {
		hatebu_title = doTranslate();
		// The message content is unused; its arrival alone tells handler that doTranslate has
		// finished.
		handler.sendEmptyMessage(0);
    }
    
    private void setData() {
    	adapter = new HatebuAdapter(this, R.layout.hatebu_row, list);
    	setListAdapter(adapter);
    }
}
