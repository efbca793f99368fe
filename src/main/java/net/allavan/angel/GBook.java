/*
 * Imports bookmarks from the Google Bookmarks XML feed into the bookmarks2 table under a chosen
 * folder level, then returns a GBR extra of 0 on success or 1 on failure. onCreate reads the
 * credentials and the target parent and position from the intent, loads the folders already at
 * that level into mlist, and starts run() on a worker thread. run() signs in, then getXML fetches
 * and parses the feed and writes each bookmark. The handler, created on the main thread, updates
 * the status text and finishes the activity.
 */
package net.allavan.angel;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GBook extends Activity implements Runnable {
	
	private String google_id;
	private String google_pass;
	/**
	 * getgb_ct counts imported bookmarks for the progress text, and getgb_max_ct is the number of
	 * bookmark elements in the feed. getgb_tmp_ct becomes the st_no of each inserted row, so new
	 * rows keep feed order.
	 */
	private int getgb_ct = 0;
	private int getgb_tmp_ct = 0;
	private int getgb_max_ct = 0;
	
	// parent
	private String google_parent = "0";
	private int google_position  = 0;
	
	private GoogleBookmarksClient client;
	private OrochiDb odb;
	
	/**
	 * Folders at the target level as f_id and f_title. setMlist fills it, and getXML adds each
	 * label folder it creates, so a label seen again reuses that folder.
	 */
	private List<Map<String, String>> mlist = new ArrayList<Map<String, String>>();
	
	/**
	 * Decodes only hex character references: '&#x', four hex digits and ';' become one char, e.g.
	 * '&#x0041;' gives 'A', and an unparsable one gives '?'. For any other '&', the '&' is dropped
	 * and the next char kept, so '&amp;' becomes 'amp;' and '&#39;' becomes '39;'. getXML replaces
	 * those leftovers afterwards.
	 */
	String unescape(String s) {
		int i = 0, len = s.length();
	    char c;
	    StringBuffer sb = new StringBuffer(len);

	    while (i < len) {
	      c = s.charAt(i++);
	      if (c == '&' && i < len) {
	        c = s.charAt(i++);
	        if (c == '#' && i < len) {
	          c = s.charAt(i++);
	          if (c == 'x') {
	            try {
	              c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
	              // 16進4桁と末尾の';'を読み飛ばす
	              i += 5;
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
	
	/**
	 * Runs on the main thread, so the worker posts messages here instead of touching views: 1 and
	 * 2 set the status text (2 with the count so far), and 0 returns GBR 0 and finishes.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			Intent i;
			switch (msg.what) {
			case 1:
				TextView t = (TextView)findViewById(R.id.gbr_txt);
				t.setText(getResources().getString(R.string.bmn_al5));
				break;
			case 2:
	            TextView mText0 = (TextView)findViewById(R.id.gbr_txt);
	            mText0.setText(getResources().getString(R.string.bmn_al6) + getgb_ct + " / " + getgb_max_ct + " " + getResources().getString(R.string.bmn_al7) + getResources().getString(R.string.bmn_al8));
            	break;
			case 0:
				i = new Intent();
				i.putExtra("GBR", 0);
				setResult(RESULT_OK, i);
				finish();
				break;
			default:
				break;
			}
		}

	};
	
	private void setMlist() {
		SQLiteDatabase db = odb.getReadableDatabase();
		String order_by = "st_no, last_time desc, _id desc";
		String[] from;
		from = new String[]{"_id", "title",};
		// Only folders (istype F) at exactly the target parent and position are loaded; labels are
		// matched against these titles.
		String where = "istype='F' and parent=? and position=? ";
		Cursor c = db.query("bookmarks2", from, where, new String[]{ google_parent, "" + google_position }, null, null, order_by);
		if(c!=null && c.moveToFirst()){
			do{
				Map<String, String> map = new HashMap<String, String>();
				map.put("f_id", c.getString(0));
				map.put("f_title", c.getString(1));
				mlist.add(map);
			}while(c.moveToNext());
		}
		c.close();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gbook);
		
		odb = new OrochiDb(this);
		
		// value
		Intent i_flg = getIntent();
		// The intent must carry all four extras; google_parent stays a string and goes straight
		// into query arguments and the parent column.
		if (i_flg != null) {
			google_id = i_flg.getExtras().getString("google_id");
			google_pass = i_flg.getExtras().getString("google_pass");
			google_parent = i_flg.getExtras().getString("google_parent");
			google_position = i_flg.getExtras().getInt("google_position");
		}
		
		setMlist();
		
		client = new GoogleBookmarksClient(google_id, google_pass);
	  	Thread thread = new Thread(this);
	    thread.start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		odb.close();
	}
	
	@Override
	public void run() {
		checkLoggedin();
		// A failed sign-in has set GBR 1 and finished; nothing is fetched then.
		if (!client.isLoggedin()) return;
		handler.sendEmptyMessage(1);
		getgb_ct = 0;
		getgb_tmp_ct = 0;
        getXML();
		// If a failure inside getXML has already set GBR 1 and finished, no success result is sent
		// over it.
		if (!isFinishing()) handler.sendEmptyMessage(0);
	}
	
	private void getXML() {
		String data = client.doGet("http://www.google.com/bookmarks/lookup?output=xml");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        InputStream bais = new ByteArrayInputStream(unescape(data).getBytes());
        
		SQLiteDatabase db = odb.getWritableDatabase();
		// Held until the import ends, so that onDestroy's close does not shut it under this thread.
		db.acquireReference();
        
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(bais);
            
            NodeList items = doc.getDocumentElement().getElementsByTagName("bookmark");
            getgb_max_ct = items.getLength();
            
            for (int i = 0; i < items.getLength(); i++) {
                Node item = items.item(i);
                NodeList properties = item.getChildNodes();
                String tmp_title = "";
                String tmp_url = "";
                String tmp_labels = "";
                
                for (int j = 0; j < properties.getLength(); j++) {
                    Node property = properties.item(j);
                    String name = property.getNodeName();
                    if (name.equalsIgnoreCase("title")) {
                    	tmp_title = property.getTextContent().replaceAll("amp;", "&").replaceAll("39;", "'");
                    } else if (name.equalsIgnoreCase("url")) {
                    	tmp_url = property.getTextContent().replaceAll("amp;", "&");
                    } else if (name.equalsIgnoreCase("labels")) {
                    	NodeList chars = ((Element) property).getElementsByTagName("label");
                    	for (int k = 0; k < chars.getLength(); k++) {
                    		if (k == 0) {
                    			tmp_labels = chars.item(k).getTextContent().replaceAll("amp;", "&").replaceAll("39;", "'");
                    		} else {
                            	tmp_labels = tmp_labels + "," + chars.item(k).getTextContent().replaceAll("amp;", "&").replaceAll("39;", "'");
                    		}
                        }
                    }
                }
                
                // URLs of 8 characters or fewer are skipped and not counted, e.g. a bookmark whose
                // url element is empty.
                if (tmp_url.length() > 8) {
                	ContentValues cv = new ContentValues();
                	cv.put("url", tmp_url);
    				cv.put("title", tmp_title);
    				
    				try {
    					// A bookmark row with the same URL anywhere in the table only gets its
    					// title refreshed; a new row is inserted only when no row matched.
    					int updated = db.update("bookmarks2", cv, "istype='B' and url = ?", new String[]{ tmp_url });
    					if (updated == 0) {
    						Date date = new Date();
							SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
							
							String tt_parent = google_parent;
							int tt_position = google_position;
							
							boolean ck_f_1 = true;
							// Several labels are joined with commas and matched as one folder
							// title, so labels a and b go into a folder named 'a,b'; a bookmark
							// without labels goes straight into the target level.
							if (tmp_labels.length() > 0) {
								String[] from;
								from = new String[]{"_id",};
								for (int f = 0;f < mlist.size();f++) {
									if (tmp_labels.equals(mlist.get(f).get("f_title"))) {
										tt_parent = mlist.get(f).get("f_id");
										tt_position = google_position + 1;
										ck_f_1 = false;
										break;
									}
								}
								
								// No folder yet for this label: one is inserted at the target
								// level, read back by parent, position and title to learn its _id,
								// and added to mlist. If several such folders exist, the last one
								// read becomes the parent.
								if (ck_f_1) {
									ContentValues cv8 = new ContentValues();
									cv8.put("istype", "F");
									cv8.put("parent", google_parent);
									cv8.put("position", google_position);
									cv8.put("url", "");
									cv8.put("title", tmp_labels);
									cv8.put("last_time", df.format(date));
									cv8.put("st_no", getgb_tmp_ct);
									
									db.insert("bookmarks2", null, cv8);
									
									String where = "parent=? and position=? and istype='F' and title=? ";
			    					Cursor c2 = db.query("bookmarks2", from, where, new String[]{ google_parent, "" + google_position, tmp_labels }, null, null, null);
			    					if(c2!=null && c2.moveToFirst()){
			    						do{
			    							tt_parent = c2.getString(0);
			    							tt_position = google_position + 1;
			    							
			    							Map<String, String> map = new HashMap<String, String>();
			    							map.put("f_id", tt_parent);
			    							map.put("f_title", tmp_labels);
			    							mlist.add(map);
			    						}while(c2.moveToNext());
			    					}
			    					c2.close();
								}
							}
							
							// The bookmark sits at the target level, or one level deeper inside
							// its label folder.
							ContentValues cv2 = new ContentValues();
							cv2.put("istype", "B");
							cv2.put("parent", tt_parent);
							cv2.put("position", tt_position);
							cv2.put("url", tmp_url);
							cv2.put("title", tmp_title);
							cv2.put("last_time", df.format(date));
							cv2.put("st_no", getgb_tmp_ct);
							
							db.insert("bookmarks2", null, cv2);
						}
    				} catch (SQLException e) {
    					
    				}
    				
    				// Counted once for each bookmark with a long enough URL, whether it was
    				// updated, inserted or hit an SQLException.
    				getgb_ct++;
    				getgb_tmp_ct++;
    			}
                
                // Sends a progress update each time the count is a multiple of 25, e.g. after 25
                // and after 50 imports.
                if (getgb_ct % 25 == 0) {
                	handler.sendEmptyMessage(2);
                }
            }
            bais.close();
        } catch (ParserConfigurationException e) {
        	setFailedResult();
        } catch (SAXException e) {
        	// An error page instead of the XML: the session was not accepted.
        	setFailedResult();
        } catch (IOException e) {
        	setFailedResult();
        } finally {
        	db.releaseReference();
        }
	}

	private void setFailedResult() {
		Intent i = new Intent();
		i.putExtra("GBR", 1);
		setResult(RESULT_OK, i);
		finish();
	}
	
	private void checkLoggedin() {
		// Signs in only when the client is not signed in already; a false result or an IOException
		// ends the import with GBR 1.
		if (!client.isLoggedin()) {
			try {
				if (!client.login()) {
					setFailedResult();
				}
			} catch (IOException e) {
				setFailedResult();
			}
		}
	}
}
