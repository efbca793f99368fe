/*
 * Loads RSS and Atom feeds listed in a content provider and renders their items as HTML in a
 * WebView. A header table holds one row per feed, with its last download time in epoch seconds. A
 * contents table holds the fetched items under the header's _id. get_start_feed, for one feed or
 * "all", checks whether more than 180 seconds have passed since the last download: if so it clears
 * that feed's items and downloads it again in the background through get_con_rss and fetch;
 * otherwise it sets flg on the stored items, and both paths end in set_html, which builds the list
 * page. The remaining methods find a page's feed link with injected JavaScript, delete feeds, and
 * edit a feed's title and speed-dial slot in a dialog.
 */
package net.allavan.angel.feed;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.allavan.angel.Angel;
import net.allavan.angel.FeedActivity;
import net.allavan.angel.R;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FeedUtil {
	/**
	 * Header table: one row per feed with _id, title, url, feed_url and last_time, the last
	 * written as epoch seconds in text.
	 */
	public static final Uri CONTENT_HEADER_URI = Uri.parse("content://net.allavan.angel.rss/rssheader");
	/**
	 * Item table: rows carry the _id of their feed's header row, so querying or deleting by _id =
	 * fno acts on one feed's whole item set; last_time holds "yyyy/MM/dd HH:mm:ss" text.
	 */
	public static final Uri CONTENT_CONTENT_URI = Uri.parse("content://net.allavan.angel.rss/rsscontents");
	
	/**
	 * Refreshes every feed for the combined "all" view. The query runs on a background thread and
	 * the per-feed work in onPostExecute on the UI thread. Each feed either starts its own
	 * download or re-renders the page at once, so the WebView may be reloaded once per feed.
	 */
	public static final void get_cursor(final String feedName, final Context context, final WebView webView, final Angel angel) {

		try {
			new AsyncTask<Void, Void, Cursor>() {
				protected Cursor doInBackground(Void... params) {
					Cursor cursor = null;
					
					String[] projection = {
							"_id", 
							"title",
							"last_time",
							"feed_url"};
					cursor = context.getContentResolver().query(
							CONTENT_HEADER_URI,
							projection,
							null,
							null,
							" no, create_time DESC ");
					return cursor;
				}
				@Override
				protected void onPostExecute(final Cursor mCursor) {
					int tcount=0;
					int ntime = 0;
					try { 
						// moveToFirst on an empty result returns false, leaving tcount at 0 so the
						// "no feeds" page below is shown.
						if (mCursor.moveToFirst()){
							do{
							    int fno = mCursor.getInt(0);
								final String ftitle = mCursor.getString(1).trim();
								final String ftime = mCursor.getString(2).trim();
								final String feed_url = mCursor.getString(3).trim();
								int ttime = 0;
								try {
									// A blank or non-numeric last_time leaves ttime at 0, which
									// makes the feed count as stale and forces a download.
									ttime = Integer.parseInt(ftime);
								} catch (Exception e) {
								}
								
								ntime = (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
								
								// Feeds last downloaded more than 180 seconds ago are fetched
								// again: with ttime 1000, ntime 1181 gives 181 and refetches,
								// while ntime 1180 reuses the stored items.
								if ((ntime-ttime)>180){
									ContentValues values = new ContentValues();
									// last_time is stamped before the download starts, so another
									// call within 180 seconds reuses the items instead of starting
									// a second download.
									values.put("last_time",""+ntime);
									context.getContentResolver().update(
											CONTENT_HEADER_URI,
											values,
											"feed_url = ?",
											new String[]{feed_url});
									
									// Old items are removed first so the fresh download replaces
									// them rather than adding duplicates.
									context.getContentResolver().delete(
											CONTENT_CONTENT_URI,
											"_id = "+fno,
											null);
									get_con_rss(feed_url.substring(7), fno, ftitle, context, webView, true, angel, ttime);
								}else{
									ContentValues values = new ContentValues();
									// Fresh enough: flg 1 on every stored item of this feed makes
									// set_html draw them in black instead of the unread color.
									values.put("flg",Integer.valueOf(1));
									context.getContentResolver().update(
											CONTENT_CONTENT_URI,
											values,
											"_id = "+fno,
											null);
									set_html(ftitle, fno, feedName, context, webView, angel);
								}
								tcount++;
							}while (mCursor.moveToNext());
						}
					} catch (IllegalStateException e) {
					} finally {
						if (mCursor != null) {
							mCursor.close();
						}
					}
					// Only used when no header rows exist; otherwise pages come from set_html.
					String set_html = "<html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=no\" /><title>"+context.getResources().getString(R.string.rss_msg_x05)+"</title></head><body><br><br><center>";
					if (tcount==0){
						set_html += (context.getResources().getString(R.string.rss_msg_x01));
						set_html += ("</center></body></html>");
						if (webView!=null) webView.loadDataWithBaseURL("feed://"+feedName, set_html, "text/html", "utf-8", "feed://"+feedName);
						return;
					}
				}
			}.execute();
		} catch (Exception e) {
		}
	}
	
	public static final void get_start_feed(final String feedName, final Context context, final WebView webView, final Angel angel) {
	    if (feedName.equals("all")){
			String set_html = "<html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=no\" /><title>"+context.getResources().getString(R.string.rss_msg_x05)+"</title></head><body><br><br><center>";
			set_html += (context.getResources().getString(R.string.loading_feed));
			set_html += ("</center></body></html>");
			if (webView!=null) webView.loadDataWithBaseURL("feed://"+feedName, set_html, "text/html", "utf-8", "feed://"+feedName);
			get_cursor(feedName, context, webView, angel);
	    }else{
			get_start_feed2(feedName, context, webView, angel);
	    }
	}
	
	public static final void get_start_feed2(final String feedName, final Context context, final WebView webView, final Angel angel) {
		
		Cursor mCursor = null;
		
		int tcount=0;
		int fno = 0;
		String ftitle = "";
		String ftime  = "";
		String add_url = "http://";
		
		String[] projection = {
				"_id", 
				"title",
				"last_time"};
		try {
			mCursor = context.getContentResolver().query(
					CONTENT_HEADER_URI,
					projection,
					"feed_url = ?",
					new String[]{add_url+feedName},
					null);
		
			// If several header rows share the feed_url, the loop leaves the last row's id, title
			// and time in place.
			if (mCursor.moveToFirst()){
				do{
					fno = mCursor.getInt(0);
					ftitle = mCursor.getString(1).trim();
					ftime  = mCursor.getString(2).trim();
					tcount++;
				}while (mCursor.moveToNext());
			}
		} catch (IllegalStateException e) {
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}
		// The title is HTML-escaped because it comes from stored feed data.
		String set_html = "<html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=no\" /><title>"+TextUtils.htmlEncode(ftitle)+"</title></head><body><br><br><center>";
		if (tcount==0){
			set_html += (context.getResources().getString(R.string.rss_msg_x01));
			set_html += ("</center></body></html>");
			if (webView!=null) webView.loadDataWithBaseURL("feed://"+feedName, set_html, "text/html", "utf-8", "feed://"+feedName);
			return;
		}else{
			set_html += (context.getResources().getString(R.string.loading_feed));
			set_html += ("</center></body></html>");
			if (webView!=null) webView.loadDataWithBaseURL("feed://"+feedName, set_html, "text/html", "utf-8", "feed://"+feedName);
		}
		
		int ttime = 0;
		try {
			ttime = Integer.parseInt(ftime);
		} catch (Exception e) {
		}
		
		// Same 180-second staleness rule as get_cursor, with ttime 0 for a missing or unparsable
		// time.
		int ntime = (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
		if ((ntime-ttime)>180){
			ContentValues values = new ContentValues();
			values.put("last_time",""+ntime);
			context.getContentResolver().update(
					CONTENT_HEADER_URI,
					values,
					"feed_url = ?",
					new String[]{add_url+feedName});
			context.getContentResolver().delete(
					CONTENT_CONTENT_URI,
					"_id = "+fno,
					null);
			// feedName goes on without a prefix; showAll false keeps the single-feed view when the
			// download ends.
			get_con_rss(feedName, fno, ftitle, context, webView, false, angel, ttime);
		}else{
			ContentValues values = new ContentValues();
			values.put("flg",Integer.valueOf(1));
			context.getContentResolver().update(
					CONTENT_CONTENT_URI,
					values,
					"_id = "+fno,
					null);
			set_html(ftitle, fno, feedName, context, webView, angel);
		}
	}
	
	public static final void set_html(final String ftitle, final int fno, final String feedName, final Context context, final WebView webView, final Angel angel) {
		
		Cursor cCursor = null;
		int ccount = 0;
		
		StringBuffer sb = new StringBuffer();
		sb.append("<html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=no\" /><title>");
		if (feedName.equals("all")){
			sb.append(context.getResources().getString(R.string.rss_msg_x05));
		}else{
		    sb.append(TextUtils.htmlEncode(ftitle));
		}
		sb.append("</title></head>");
		sb.append("<style type=\"text/css\">");
        sb.append("ul.linklist, ul.linklist li, ul.linklist a { display:block; padding:0; margin:0; } ul.linklist { border-top:1px solid #ccc; } ul.linklist a { padding:0.5em; border-bottom:1px solid #ccc; text-decoration:none; color:black; } .fold0{ background-color:#e9e9e9 } .fold1{ background-color:#ffffff } ");
        sb.append("</style>");
		sb.append("<body>");
		String[] cprojection = {
				"feed_title", 
				"feed_url",
				"last_time",
				"title",
				"flg"};
		// last_time DESC gives newest first because the stored "yyyy/MM/dd HH:mm:ss" text sorts
		// lexically in date order; items with an empty date fall to the end.
		if (feedName.equals("all")){
			cCursor = context.getContentResolver().query(
					CONTENT_CONTENT_URI,
					cprojection,
					null,
					null,
					" last_time DESC ");
		}else{
			cCursor = context.getContentResolver().query(
					CONTENT_CONTENT_URI,
					cprojection,
					"_id = ?",
					new String[]{""+fno},
					" last_time DESC ");
		}
		
		sb.append("<div><ul class=\"linklist\">");
		if (cCursor.moveToFirst()){
			do{
				ccount++;
				String readFlg = "0";
				// A null flg counts as unread ("0").
				if (cCursor.getString(4)!=null) readFlg = cCursor.getString(4).trim();
				
			    // Rows alternate backgrounds: the first, third, ... row gets fold1 (white) and the
			    // second, fourth, ... row gets fold0 (light gray).
			    if (ccount%2==1){
			        sb.append("<li class=\"fold1\"><a href=\"javascript:window.android.callFeed('");
			    }else{
				    sb.append("<li class=\"fold0\"><a href=\"javascript:window.android.callFeed('");
			    }
			    // The link sits in a single-quoted JavaScript string inside a double-quoted href,
			    // so jsStringContent escapes it before it is handed to window.android.callFeed.
			    sb.append(jsStringContent(cCursor.getString(1).trim()));
				sb.append("')\">");
				if (feedName.equals("all")){
					sb.append("<font color=\"green\">");
					sb.append(TextUtils.htmlEncode(cCursor.getString(3).trim()));
					sb.append("</font>");
					sb.append("<br>");
				}
				
				// Unread items (flg "0") are drawn in #6600ff, read ones in black.
				if (readFlg.equals("0")){
				    sb.append("<font color=\"#6600ff\">");
				    sb.append(TextUtils.htmlEncode(cCursor.getString(0).trim()));
					sb.append("</font>");
				}else{
					sb.append("<font color=\"black\">");
					sb.append(TextUtils.htmlEncode(cCursor.getString(0).trim()));
					sb.append("</font>");
				}
				
				sb.append("<div align=\"right\"><font size=\"-1\" color=\"gray\">");
			    
				String dateText = "";
				SimpleDateFormat df7 = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss");
			 
				SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd");
				
				// If the stored date doesn't parse, including an empty one, the raw text is shown
				// instead.
				dateText = cCursor.getString(2).trim();
				try {
					Date date2 = df7.parse(cCursor.getString(2).trim());
				    // The app_lng resource picks the order: "JA" puts the year first, anything
				    // else month/day/year; seconds are dropped in both.
				    if (context.getResources().getString(R.string.app_lng).equals("JA")){
				    	sdf2.applyPattern("yyyy/MM/dd HH:mm");
				    }else{
				    	sdf2.applyPattern("MM/dd/yyyy HH:mm");
				    }
				    dateText = sdf2.format(date2);
				} catch (ParseException e) {
				}
			    sb.append(TextUtils.htmlEncode(dateText));
				
				sb.append("</font></div></a></li>");
			}while (cCursor.moveToNext());
		}
		cCursor.close();
		
		// The resource text goes in as HTML, unescaped, when no item matched.
		if (ccount==0){
			sb.append(context.getResources().getString(R.string.rss_msg_x08));
		}
		sb.append("</ul></div>");
		sb.append("</body></html>");
		String datas = sb.toString();

		if (webView!=null) webView.loadDataWithBaseURL("feed://"+feedName, datas, "text/html", "utf-8", "feed://"+feedName);
	    // Only the combined view calls set_ctoast, passing the title of the feed whose refresh led
	    // to this render; exceptions from it are ignored.
	    if (feedName.equals("all")){
	    	try {
	    		angel.set_ctoast (ftitle);
	    	} catch (Exception e) {
			}
	    }
	}
	
	private static String jsStringContent(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				b.append(c);
			} else {
				b.append(String.format(Locale.US, "\\u%04x", (int) c));
			}
		}
		return b.toString();
	}
	
	/**
	 * Downloads one feed on a background thread and inserts its items into the contents table
	 * under _id fno, then renders on the UI thread whether or not the download worked. The
	 * arguments reach doInBackground through execute's varargs as strings, in the order feedName,
	 * fno, title, ttime.
	 */
	public static final void get_con_rss(final String feedName, final int fno, final String title, final Context context, final WebView webView, final boolean showAll, final Angel angel, final int ttime) {
		try {
			new AsyncTask<String, Void, String>() {
				protected String doInBackground(String... params) {
					// feedName carries no scheme, so the request is always plain http.
					String url = "http://" + params[0];
					String _id = params[1];
					String channelTitle = params[2];
					String s = params[3];
					int uptime2 = 0;
					try {
						// uptime2 is the feed's previous download time in epoch seconds, 0 if
						// missing, and decides which items count as seen.
						uptime2 = Integer.parseInt(s);
					} catch (Exception e) {
					}
					
					Document doc = null;
					try {
						doc = fetch(url);
						if ( doc != null ) {
							// RSS feeds use item elements; if there are none, the Atom element
							// name entry is tried.
							NodeList nl = doc.getElementsByTagName("item") ;
							if (nl.getLength()==0){
								nl = doc.getElementsByTagName("entry") ;
							}
							int nlen = nl.getLength();
							Node item;
							for ( int i = 0 ; i < nlen ; i++) {
								String feed_title = "";
								String feed_url = "";
								String pubDate = "";
								item  = nl.item(i);
								NodeList childs = item.getChildNodes();
								int childLen = childs.getLength();
								int	childIndex;
								for (childIndex = 0; childIndex < childLen; childIndex++){
									Node node = childs.item(childIndex);
									String articleNodeName = node.getNodeName();
									NamedNodeMap attrs = node.getAttributes();
									// The first child with type="text/html" and an href, the Atom
									// alternate-link form, supplies the URL; once set it isn't
									// replaced.
									if (attrs != null && feed_url.equals("")){
										Node attr1 = attrs.getNamedItem ("type");
										if (attr1 != null && attr1.getNodeValue().toString().equals("text/html") ){
											Node attr2 = attrs.getNamedItem ("href");
											if (attr2 != null){
												feed_url = attr2.getNodeValue().toString();
											}
										}
									}
									String articleNodeValue = "";
									Node nodeValue = node.getFirstChild();
									// The element's text is taken from its first child node only;
									// an element without children gives an empty string.
									if(nodeValue != null) articleNodeValue = nodeValue.getNodeValue();
									if (articleNodeName.equalsIgnoreCase("link")){
										// An RSS link element's text is used only when no Atom
										// href was found.
										if ( feed_url.equals("") ) feed_url = articleNodeValue;
									}else if (articleNodeName.equalsIgnoreCase("title")){
										feed_title = articleNodeValue;
									}else if (articleNodeName.equalsIgnoreCase("published")){
										// ISO 8601 style timestamp
										try {
											SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
											// The ISO 8601 text has "T" turned into a space and is
											// cut to its first 19 characters, dropping fractions
											// and zone offset, so the time is read in the device's
											// default time zone.
											String tStr = articleNodeValue.replace("T", " ").substring(0, 19);
											java.util.Date date = format.parse(tStr);
											SimpleDateFormat format2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
									        pubDate = format2.format(date);
										} catch (ParseException e) {
										}
									}else if (articleNodeName.equalsIgnoreCase("pubDate")){
										try {
											// RFC 822 style date
											String pat = "EEE, dd MMM yyyy HH:mm:ss Z";
											// Locale.US lets English day and month names parse
											// whatever the device language is; Z reads numeric
											// offsets such as +0900.
											SimpleDateFormat sdf = new SimpleDateFormat(pat, Locale.US); // locale
											java.util.Date date = sdf.parse(articleNodeValue);
											SimpleDateFormat format2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
									        // Every date form is normalized to "yyyy/MM/dd
									        // HH:mm:ss", the text set_html parses and sorts on.
									        pubDate = format2.format(date);
										} catch (ParseException e) {
										}
									}else if (articleNodeName.equalsIgnoreCase("dc:date")){
										// ISO 8601 style timestamp
										try {
											SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
											String tStr = articleNodeValue.replace("T", " ").substring(0, 19);
											java.util.Date date = format.parse(tStr);
											SimpleDateFormat format2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
									        pubDate = format2.format(date);
										} catch (ParseException e) {
										}
									}
								}
								// Items whose title starts with "PR:" are not stored.
								if ( !feed_title.startsWith( "PR:" )){
									int seenFlg = 0;
									
									try {
										java.util.Date date3 = new Date(TimeUnit.SECONDS.toMillis(uptime2));
										SimpleDateFormat format2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
										java.util.Date date4 = format2.parse(pubDate);
										// An item dated at or before the previous download is
										// stored as seen (flg 1): if that download was at 12:00,
										// an item at 11:59 is seen and one at 12:05 is unread. An
										// empty pubDate fails to parse and the item stays unread.
										if(date3.compareTo(date4)>=0) seenFlg=1;
									} catch (ParseException e) {
									}
									
								    ContentValues values = new ContentValues();
									// _id is the feed's header id, shared by all its items, which
									// is how set_html and the deletes select one feed's items.
									values.put("_id",_id);
									values.put("title",channelTitle);
									values.put("feed_title",feed_title);
									values.put("feed_url",feed_url);
									values.put("last_time", pubDate);
									values.put("flg", Integer.valueOf(seenFlg));
									context.getContentResolver().insert(CONTENT_CONTENT_URI,
										values);
									values = null;
								}
							}
							// onPostExecute doesn't look at the "OK" or "NG" result.
							return "OK";
						}else{
							return "NG";
						}
					}catch (Exception e){
					}
					return "NG";
				}
				protected void onPostExecute(String result) {
					// showAll renders the combined list; otherwise the single feed is rendered
					// under its unprefixed name.
					if (showAll){
						set_html(title, fno, "all", context, webView, angel);
						return;
					}
					set_html(title, fno, feedName, context, webView, angel);
				}
			}.execute(feedName, ""+fno, title, ""+ttime);
		} catch (Exception e) {
		}
	}
	

	/**
	 * Sends an HTTP GET to url and parses the response body as XML, with a 20-second read timeout
	 * and a 30-second connect timeout. Any failure while connecting, reading or parsing returns
	 * null.
	 */
	public static Document fetch( String url ) {
		Document doc = null;
		HttpURLConnection con = null;
		try {
			URL u = new URL( url );
			con = (HttpURLConnection) u.openConnection();
			con.setReadTimeout(20000);
			con.setConnectTimeout(30000);
			con.setInstanceFollowRedirects(true);
			con.addRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.1; Trident/4.0; GTB6.3)");
			con.connect();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// keep remote feeds from pulling in external entities where the parser supports it
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ex) {
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			// The whole stream is parsed before the finally block disconnects.
			doc = db.parse( con.getInputStream() ) ;
		} catch(Exception e) {
			return null;
		}finally {
			if ( con != null ) {
				try {
					con.disconnect() ;
				} catch(Exception ex) {
					// A failing disconnect also makes the method return null.
					doc = null;
				}
			}
		}
		return doc;
	}
	
	/**
	 * Runs a script in the current page that scans its link elements from last to first. It picks
	 * the first rel="alternate" link typed RSS or Atom and passes its href, or an empty string if
	 * there is none, to window.android.callgetrss. Absolute http(s) hrefs are passed as they are;
	 * root-relative ones get the page's protocol and host name in front. The closing void(0) keeps
	 * the javascript: URL from replacing the page with a result.
	 */
	public static void get_rss(WebView webView){
		if (webView!=null){
		    try {
		    	webView.loadUrl("javascript:window.android.callgetrss(''+f());" +
		    		    "function f()" +
		    		    "{" +
		    		    "var e = document.getElementsByTagName ('link');" +
		    		    "for (var i=e.length-1;i>=0;i--)" +
		    		    "{" +
		    		    "if((e[i].getAttribute('rel'))&&(e[i].getAttribute('type'))&&(e[i].getAttribute('href'))&&(e[i].getAttribute('rel').toLowerCase()=='alternate'))" +
		    		    "{" +
		    		    "var r=e[i].getAttribute('rel').toLowerCase();" +
		    		    "var t=e[i].getAttribute('type').toLowerCase();" +
		    		    "var h=e[i].getAttribute('href');" +
		    		    "if ((r=='alternate')&&((t=='application/rss+xml')||(t=='application/atom+xml')))" +
		    		    "{" +
		    		    "if (h.match(/^https?:\\/\\/.+/,'i'))" +
		    		    "{" +
		    		    "return h;" +
		    		    "}else if(h.match(/^\\/.+/,'i'))" +
		    		    "{" +
		    		    "return location.protocol+'//'+location.hostname+h;" +
		    		    "}" +
		    		    "}" +
		    		    "}" +
		    		    "}" +
		    		    "return '';" +
		    		    "} void(0);");
		    	
		    } catch (Exception e) {
			}
		}
	}

	/**
	 * Removes only the header row; items under the same _id in the contents table stay.
	 */
	public static void rss_delete(final Context context, final String id){
		context.getContentResolver().delete(
				CONTENT_HEADER_URI,
				"_id = "+id,
				null);
	}
	
	public static void set_rss_title(final Context context, final String feedurl, final String url, final String title, final FeedActivity.MyAdapter mAdapter) {
		 AlertDialog.Builder builder = new AlertDialog.Builder(context);
		 LayoutInflater factory = LayoutInflater.from(context);
		 final View bookEditView = factory.inflate(R.layout.rss_title, null);
		 builder.setView(bookEditView);
		 
		 TextView rss_url_view = (TextView) bookEditView.findViewById(R.id.rss_url_view);
		 rss_url_view.setText(feedurl);
		 
		 EditText rss_title_edit = (EditText) bookEditView.findViewById(R.id.rss_title_edit);
		 rss_title_edit.setText(title);
		 
		   // Ten spinner entries: positions 0-8 match slots 0-8, and position 9 (sdialx) means no
		   // slot.
		   Spinner select_dial = (Spinner) bookEditView.findViewById(R.id.dial_select);
		   ArrayAdapter<Tag_Label> adapter2 = new ArrayAdapter<Tag_Label>(context,
				   android.R.layout.simple_spinner_item );
		   adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		   adapter2.add(new Tag_Label (context.getResources().getString(R.string.sdial1)));
		   adapter2.add(new Tag_Label (context.getResources().getString(R.string.sdial2)));
		   adapter2.add(new Tag_Label (context.getResources().getString(R.string.sdial3)));
		   adapter2.add(new Tag_Label (context.getResources().getString(R.string.sdial4)));
		   adapter2.add(new Tag_Label (context.getResources().getString(R.string.sdial5)));
		   adapter2.add(new Tag_Label (context.getResources().getString(R.string.sdial6)));
		   adapter2.add(new Tag_Label (context.getResources().getString(R.string.sdial7)));
		   adapter2.add(new Tag_Label (context.getResources().getString(R.string.sdial8)));
		   adapter2.add(new Tag_Label (context.getResources().getString(R.string.sdial9)));
		   adapter2.add(new Tag_Label (context.getResources().getString(R.string.sdialx)));
		   select_dial.setAdapter(adapter2);
	
		   String[] speed_url = new String[9];
		   String[] speed_type = new String[9];
		   SharedPreferences prefss = PreferenceManager.getDefaultSharedPreferences(context);
		   for (int s=0;s<9;s++){
			   speed_url[s] = prefss.getString("SPEED_URL"+s, "");
			   speed_type[s] = prefss.getString("SPEED_TYPE"+s, "");
		   }
		   // The current slot is the first whose URL matches this feed and whose type is "R"; 9 if
		   // none.
		   int dialSlot = 9;
		   for (int s=0;s<9;s++){
			   if (("feed://"+feedurl.substring(7)).equals(speed_url[s])){
				   if (speed_type[s].equals("R")){
					   dialSlot = s;
					   break;
				   }
			   }
		   }
		   select_dial.setSelection(dialSlot);
		   // Captured so onClick can tell whether the user moved the feed to another slot.
		   final int sp_e = dialSlot;
		   
		    builder.setPositiveButton(R.string.button_done, new DialogInterface.OnClickListener() {   
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	int tmp_sp_e = ((Spinner) bookEditView.findViewById(R.id.dial_select)).getSelectedItemPosition();
		        	String tmp2_title = ((EditText) bookEditView.findViewById(R.id.rss_title_edit)).getText().toString();
				    ContentValues values = new ContentValues();
					values.put("title",tmp2_title);
					values.put("url", url);
					values.put("feed_url", feedurl);
			        // Updates the header row with this feed_url, or inserts one when update
			        // reports zero rows changed.
			        int updated = context.getContentResolver().update(
			        	CONTENT_HEADER_URI,
			        	values,
			        	"feed_url = ?",
			        	new String[]{feedurl}
			        );
			        if (updated==0) context.getContentResolver().insert(CONTENT_HEADER_URI, values);
			        
					if (mAdapter!=null)
						try{
						    mAdapter.refreshData();
						}catch (Exception e){
						}
					
					// Moving from slot 2 to slot 5 clears slot 2 (thumbnail deleted, URL and title
					// emptied, type "B") and writes the feed into slot 5 as type "R". Picking
					// position 9 only clears the old slot, and an unchanged choice touches
					// nothing.
					if (tmp_sp_e!=sp_e){
						if (sp_e!=9){
							File file_s = new File(URI.create("file:///data/data/net.allavan.angel/files/thumbnail"+sp_e+".png"));
							if (file_s.exists()) file_s.delete();
							
							SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(context);
							SharedPreferences.Editor editor1 = prefs1.edit();
							editor1.putString("SPEED_URL"+sp_e,"");
							editor1.putString("SPEED_TITLE"+sp_e,"");
							editor1.putString("SPEED_TYPE"+sp_e,"B");
							editor1.commit();
						}
						if (tmp_sp_e!=9){
							// Any thumbnail cached for the target slot is deleted, since the slot
							// now points to this feed.
							File file_2 = new File(URI.create("file:///data/data/net.allavan.angel/files/thumbnail"+tmp_sp_e+".png"));
							if (file_2.exists()) file_2.delete();
														
							SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(context);
							SharedPreferences.Editor editor2 = prefs2.edit();
							editor2.putString("SPEED_URL"+tmp_sp_e,"feed://"+feedurl.substring(7));
							editor2.putString("SPEED_TITLE"+tmp_sp_e,tmp2_title);
							editor2.putString("SPEED_TYPE"+tmp_sp_e,"R");
							editor2.commit();
						}
					}

		        }
		    });
		    
		    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {   
		        public void onClick(DialogInterface dialog, int whichButton) {
		            dialog.dismiss();   
				}
		    });
		    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog){
					dialog.dismiss();
				}
			});
		    
		    builder.show();
	}
	
    /**
     * Spinner entry; ArrayAdapter shows each item through toString, which returns the label.
     */
    private static class Tag_Label {
        Tag_Label(String aname) {
            name = aname;
        }

        @Override
        public String toString() {
            return name;
        }
        String name;
    }
}
