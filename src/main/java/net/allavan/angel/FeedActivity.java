/*
 * Shows the feed rows held by the rssheader content provider and hands the user's choice back to
 * the calling activity as a result intent. MyAdapter reads each row's feed URL, title, link and id
 * through a managed cursor. The cursor is ordered by the "no" column, then by newest creation
 * time, and it requeries whenever the provider reports a change. To add a feed, the document is
 * downloaded on a background task, its channel or feed title and HTML link are extracted, and
 * these are passed to FeedUtil.set_rss_title. Picking a row, or the "all" entry, sets BACK_URL and
 * NEW_TAB as the result (on the parent activity when there is one) and finishes. Reordering is
 * delegated to FeedDropActivity under request code 44, and the scroll position is saved on stop
 * and restored on create.
 */
package net.allavan.angel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.allavan.angel.feed.FeedUtil;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FeedActivity extends ListActivity {
	/**
	 * FeedDropActivity declares the same URI, so both screens read and reorder the same rows.
	 */
	public static final Uri CONTENT_HEADER_URI = Uri
			.parse("content://net.allavan.angel.rss/rssheader");

	/**
	 * Created in onCreate; every menu, click and result handler below assumes it is already set.
	 */
	private MyAdapter mAdapter;

	// alway_new
	public void d2013() {
		loadUrl("feed://all",
				PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
						"alway_new", false));
	}

	public void d2005() {
		// The dialog body is inflated here so the final EditText can be read inside the button
		// listener.
		View v = LayoutInflater.from(this).inflate(R.layout.feedurl, null);
		final EditText editText = (EditText) v.findViewById(R.id.feed_url);
		new AlertDialog.Builder(this).setIcon(R.drawable.allfeed)
				.setTitle(R.string.rss_msg_x06)
				.setView(v)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
																	int whichButton) {
								// Feeds are kept as feed:// plus the address after "http://".
								if (editText.getText().toString().startsWith(
										"http://")
										&& editText.getText().toString()
												.length() > 11) {
									get_rss(editText.getText().toString());
								} else {
									Toast
											.makeText(
													FeedActivity.this,
													FeedActivity.this
															.getResources()
															.getString(
																	R.string.rss_msg_x01),
													Toast.LENGTH_LONG).show();
								}
							}
						}).show();
	}

	/**
	 * Network access and parsing run in doInBackground; views are touched only in onPostExecute.
	 * The outer try guards only the creation and execution of the task.
	 */
	private void get_rss(final String feedUrl) {
		try {
			new AsyncTask<String, Void, String[]>() {
				@Override
				protected String[] doInBackground(String... params) {
					String url = params[0]; 
					// test[0] collects the title and test[1] the link. Both start as "" so the
					// equals("") checks can tell whether a value has been found, and any exception
					// returns whatever was gathered so far.
					String[] test = new String[2];
					test[0] = "";
					test[1] = "";
					try {
						Document doc = fetch(url);
						if (doc != null) {
							// RSS keeps its metadata under channel; when there is none, the Atom
							// feed root is used. Only direct children are examined, so item and
							// entry titles are never read.
							NodeList nlHead = doc.getElementsByTagName("channel");
							if (nlHead.getLength() == 0) {
								nlHead = doc.getElementsByTagName("feed");
							}
							for (int i = 0; i < nlHead.getLength(); i++) {
								Node item = nlHead.item(i);
								NodeList childs = item.getChildNodes();
								int childLen = childs.getLength();
								for (int childIndex = 0; childIndex < childLen; childIndex++) {
									Node node = childs.item(childIndex);
									String nodeName = node.getNodeName();
									final NamedNodeMap attrs = node.getAttributes();
									// Text nodes have no attributes, so only elements reach this
									// check. The first child with type="text/html" supplies the
									// link from its href, and later candidates are ignored once
									// test[1] is set.
									if (attrs != null && test[1].equals("")) {
										Node attr1 = attrs.getNamedItem("type");
										if (attr1 != null) {
											if (attr1.getNodeValue().toString().equals("text/html")) { 
												Node attr2 = attrs.getNamedItem("href");
												if (attr2 != null) {
													test[1] = attr2.getNodeValue().toString();
												}
											}
										}
									}
									// The value comes from the first child only; an element with
									// no children leaves "".
									String nodeValue = "";
									Node el1 = node.getFirstChild();
									if (el1 != null) {
										nodeValue = el1.getNodeValue();
									}
									// A later title child overwrites an earlier one. Link text is
									// used only when no text/html href was found first, so an Atom
									// link href takes precedence over any plain link element.
									if (nodeName.equals("title")) {
										test[0] = nodeValue;
									} else if (nodeName.equals("link") && test[1].equals("")) {
										test[1] = nodeValue;
									}
								}
							}
						}
					} catch (Exception e) {
					}
					return test;
				}
				
				@Override
				protected void onPostExecute(String[] result) {
					try {
						// With no link, the title stands in for it; with no title, the feed counts
						// as unreadable and rss_msg_x01 is shown.
						if (result[1].equals("")) {
							result[1] = result[0];
						}
						if (result[0].equals("")) {
							Toast.makeText(FeedActivity.this,
									FeedActivity.this.getResources()
											.getString(R.string.rss_msg_x01),
									Toast.LENGTH_LONG).show();
						} else {	
							// Passes the typed address, the site link and the title, together with
							// the adapter.
							FeedUtil.set_rss_title(FeedActivity.this, feedUrl,
									result[1], result[0], mAdapter);
						}
					} catch (Exception e) {
					}
				}
			}.execute(feedUrl);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the parsed DOM, or null on any failure. It uses a 30-second connect timeout and a
	 * 20-second read timeout, and follows redirects. It is static and needs no activity instance,
	 * which lets the background task call it.
	 */
	public static Document fetch(String url) {
		HttpURLConnection con = null;
		Document doc = null;
		try {
			URL u = new URL(url);
			con = (HttpURLConnection) u.openConnection();
			con.setReadTimeout(20000);
			con.setConnectTimeout(30000);
			con.setInstanceFollowRedirects(true);
			con
					.addRequestProperty(
							"User-Agent",
							"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.1; Trident/4.0; GTB6.3)");
			con.connect();
			final DocumentBuilderFactory dbf = DocumentBuilderFactory
			.newInstance();
			// do not resolve external entities of the remote document
			try {
				// A parser that rejects these feature names lands in the empty catch and parses
				// with its defaults.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// the parser does not support these features
			}
			final DocumentBuilder db = dbf.newDocumentBuilder();
			// The whole stream is parsed into memory before the finally block disconnects.
			doc = db.parse(con.getInputStream());
		} catch (Exception e) {
			doc = null;
		} finally {
			// The connection is disconnected on every path; if disconnecting throws, the parsed
			// document is discarded as well.
			if (con != null) {
				try {
					con.disconnect();
				} catch (Exception e) {
					doc = null;
				}
			}
		}
		return doc;
	}

	/**
	 * Does nothing when there are no feeds. When this activity is embedded, the parent starts the
	 * reorder screen, so request 44 is delivered to the parent's onActivityResult rather than to
	 * the one here.
	 */
	public void d2004() {
		if (!mAdapter.isEmpty()) {
			Activity activity = null;
			if (getParent() == null) {
				activity = this;
			} else {
				activity = getParent();
			}
			Intent intentst = new Intent(activity, FeedDropActivity.class);
			activity.startActivityForResult(intentst, 44);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// RESULT_OK means FeedDropActivity saved new "no" values, so the rows are requeried; a
		// cancel leaves the list as it is.
		if (requestCode == 44 && resultCode == RESULT_OK) {
			mAdapter.refreshData();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			SharedPreferences rprefs = PreferenceManager
			.getDefaultSharedPreferences(this);
			SharedPreferences.Editor reditor = rprefs.edit();
			ListView list = getListView();
			// Saves the first visible row index and the pixel offset of that row so onCreate can
			// restore them with setSelectionFromTop. When no row is shown, getChildAt(0) is null
			// and the catch skips saving.
			reditor.putInt("feed_position-top", list.getFirstVisiblePosition());
			reditor.putInt("feed_position-end", list.getChildAt(0).getTop());
			reditor.commit();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new MyAdapter();
		setListAdapter(mAdapter);
		ListView list = getListView();
		// Added over the content so the list displays it while the cursor has no rows.
		View v = LayoutInflater.from(this).inflate(R.layout.empty_feed, null);
		addContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		list.setEmptyView(v);
		list.setOnCreateContextMenuListener(this);
		SharedPreferences prefs = PreferenceManager
		.getDefaultSharedPreferences(this);
		// Defaults of 0 and 0 mean the top of the list; restoring is on unless book_kioku is
		// false.
		int tmp_p_top = prefs.getInt("feed_position-top", 0);
		int tmp_p_end = prefs.getInt("feed_position-end", 0);
		boolean book_kioku = prefs.getBoolean("book_kioku", true);
		if (book_kioku) {
			list.setSelectionFromTop(tmp_p_top, tmp_p_end);
		}
		// Preset so that leaving without a choice reports RESULT_CANCELED with no data; loadUrl
		// overwrites it.
		setResultToParent(RESULT_CANCELED, null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// getView with a null convertView builds a fresh BookmarkItem3 filled from the cursor row,
		// used here only to read its fields.
		BookmarkItem3 row = (BookmarkItem3) mAdapter.getView(info.position,
				null, null);
		String title = row.getName();
		menu.setHeaderTitle(title);
		menu.add(0, 1000, 0, R.string.mva_msg1);
		menu.add(0, 1001, 0, R.string.mva_msg6);
		menu.add(0, 1002, 0, R.string.mva_msg0);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		BookmarkItem3 row = (BookmarkItem3) mAdapter.getView(info.position,
				null, null);
		// Read before any delete and requery, so it still names the chosen feed in case 1002.
		String r_url = row.getUrl();
		switch (item.getItemId()) {
		case 1000:
			loadUrl("feed://" + r_url.substring(7), true);
			break;
		case 1001:
			row = (BookmarkItem3) mAdapter.getView(info.position,
					null, null);
			FeedUtil.set_rss_title(FeedActivity.this, row.getUrl(), row
					.getOurl(), row.getName(), mAdapter);
			break;
		case 1002:
			// Deletes by the _id column and requeries so the row disappears at once.
			FeedUtil.rss_delete(FeedActivity.this,
					((BookmarkItem3) mAdapter.getView(info.position, null, null))
							.get_id());
			mAdapter.refreshData();

			// ----------------スピードダイヤル判定--------------------
			final String[] speed_url = new String[9];
			final String[] speed_title = new String[9];
			final String[] speed_type = new String[9];

			int dialSlot = 9;
			SharedPreferences prefss = PreferenceManager
					.getDefaultSharedPreferences(this);
			for (int s = 0; s < 9; s++) {
				speed_url[s] = prefss.getString("SPEED_URL" + s, "");
				speed_title[s] = prefss.getString("SPEED_TITLE" + s, "");
				speed_type[s] = prefss.getString("SPEED_TYPE" + s, "");
			}
			for (int s2 = 0; s2 < 9; s2++) {
				if (("feed://" + r_url.substring(7)).equals(speed_url[s2])) {
					if (speed_type[s2].equals("R")) {
						dialSlot = s2;
						break;
					}
				}
			}

			if (dialSlot != 9) {
				// The thumbnail file for the matched slot is removed, then the slot is reset to an
				// empty URL and title with type "B".
				File file_s = new File(URI
						.create("file:///data/data/net.allavan.angel/files/thumbnail"
								+ dialSlot + ".png"));
				if (file_s.exists()) {
					file_s.delete();
				}

				SharedPreferences.Editor editor1 = prefss.edit();
				editor1.putString("SPEED_URL" + dialSlot, "");
				editor1.putString("SPEED_TITLE" + dialSlot, "");
				editor1.putString("SPEED_TYPE" + dialSlot, "B");
				editor1.commit();
			}
			// -----------スピードダイヤル判定-----------------

			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Reads the row's URL from its R.id.url view and converts it just as context item 1000
		// does, but the tab choice follows the "alway_new" preference.
		TextView tv = (TextView) v.findViewById(R.id.url);
		String r_url = tv.getText().toString();
		loadUrl("feed://" + r_url.substring(7),
				PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
						"alway_new", false));
	}

	private void loadUrl(final String url, final boolean newTab) {
		Intent i = new Intent();
		i.putExtra("BACK_URL", url);
		i.putExtra("NEW_TAB", newTab);
		// Goes through setResultToParent so a hosting parent receives BACK_URL and NEW_TAB before
		// this screen finishes.
		setResultToParent(RESULT_OK, i);
		finish();
	}

	private void setResultToParent(int resultCode, Intent data) {
		Activity activity = null;
		// An embedded activity's own result is not what its host sees, so the result is set on the
		// parent when there is one.
		if (getParent() == null) {
			activity = this;
		} else {
			activity = getParent();
		}
		activity.setResult(resultCode, data);
	}

	/**
	 * Implements ListAdapter directly on the cursor and keeps its own observer list; observers
	 * hear of changes only through refreshData.
	 */
	public class MyAdapter implements ListAdapter {
		/**
		 * These indexes and the literals 2 and 3 follow the projection order: feed_url, title,
		 * url, _id.
		 */
		private final int mUrlIndex = 0;

		private final int mTitleIndex = 1;

		private Vector<DataSetObserver> mObservers;

		private Cursor mCursor;

		MyAdapter() {
			mObservers = new Vector<DataSetObserver>();
			String[] projection = new String[] { "feed_url", "title", "url",
					"_id" };
			String orderBy = " no, create_time DESC ";
			// managedQuery ties the cursor to the activity lifecycle. The content observer calls
			// refreshData on any provider change, including changes made by this app itself.
			mCursor = managedQuery(CONTENT_HEADER_URI, projection, null, null,
					orderBy);
			mCursor.registerContentObserver(new ChangeObserver());
		}

		public void refreshData() {
			// The cursor is requeried first, so that each observer (such as the ListView) recounts
			// and redraws from fresh rows.
			mCursor.requery();
			for (DataSetObserver o : mObservers) {
				o.onChanged();
			}
		}

		/**
		 * @see android.widget.Adapter#getView (int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			BookmarkItem3 item;
			// A convertView is assumed to be a BookmarkItem3 produced here, since there is only
			// one view type.
			if (convertView == null) {
				item = new BookmarkItem3(FeedActivity.this);
			} else {
				item = (BookmarkItem3) convertView;
			}
			// Positions map one-to-one onto cursor rows, so position must lie between 0 and
			// getCount() - 1.
			mCursor.moveToPosition(position);
			item.setName(mCursor.getString(mTitleIndex));
			String url = mCursor.getString(mUrlIndex);
			String or_url = mCursor.getString(2);
			String _id = mCursor.getString(3);
			item.setUrl(url);
			item.setOurl(or_url);
			item.set_id(_id);
			item.setFavicon();
			// Even rows get boo_back1 and odd rows get boo_back4, giving alternating stripes.
			if (position % 2 == 0) {
				item.setBackgroundResource(R.drawable.boo_back1);
			} else {
				item.setBackgroundResource(R.drawable.boo_back4);
			}
			return item;
		}

		/**
		 * @see android.widget.Adapter#areAllItemsEnabled()
		 */
		public boolean areAllItemsEnabled() {
			return true;
		}

		/**
		 * @see android.widget.Adapter#isEnabled(int)
		 */
		public boolean isEnabled(int position) {
			return true;
		}

		/**
		 * @see android.widget.Adapter#getCount()
		 */
		public int getCount() {
			return mCursor.getCount();
		}

		/**
		 * @see android.widget.Adapter#getItem(int)
		 */
		public Object getItem(int position) {
			// The context-menu handlers read row data through getView instead.
			return null;
		}

		/**
		 * @see android.widget.Adapter#getItemId(int)
		 */
		public long getItemId(int position) {
			// The id is the row position, not the _id column.
			return position;
		}

		/**
		 * @see android.widget.Adapter#getItemViewType(int)
		 */
		public int getItemViewType(int position) {
			return 0;
		}

		/**
		 * @see android.widget.Adapter#getViewTypeCount()
		 */
		public int getViewTypeCount() {
			return 1;
		}

		/**
		 * @see android.widget.Adapter#hasStableIds()
		 */
		public boolean hasStableIds() {
			return true;
		}

		/**
		 * @see android.widget.Adapter#registerDataSetObserver
		 *      (android.database.DataSetObserver)
		 */
		public void registerDataSetObserver(DataSetObserver observer) {
			mObservers.add(observer);
		}

		/**
		 * @see android.widget.Adapter#unregisterDataSetObserver
		 *      (android.database.DataSetObserver)
		 */
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mObservers.remove(observer);
		}

		/**
		 * @see android.widget.Adapter#isEmpty()
		 */
		public boolean isEmpty() {
			return getCount() == 0;
		}

		public class ChangeObserver extends ContentObserver {
			public ChangeObserver() {
				// The Handler binds to the thread that builds the adapter (the UI thread in
				// onCreate), so onChange runs there.
				super(new Handler());
			}

			@Override
			public boolean deliverSelfNotifications() {
				return true;
			}

			@Override
			public void onChange(boolean selfChange) {
				refreshData();
			}
		}
	}
}
