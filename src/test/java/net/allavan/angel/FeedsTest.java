/*
 * Drives the feed screens under Robolectric. Each test serves a feed from StubServers, starts
 * Angel and reaches FeedActivity through a CombinedBookmarks host. It then checks the feed
 * provider, shared preferences and the web view. Dialogs are edited through the latest AlertDialog
 * and confirmed with done(), so each edit must come after its dialog appears. Hosted screens are
 * built apart from Angel, so their result intents are handed back with receiveResult, and that is
 * what makes Angel act on them.
 */
package net.allavan.angel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import net.allavan.angel.feed.FeedUtil;
import net.allavan.angel.stub.StubServers;

@RunWith(RobolectricTestRunner.class)
public class FeedsTest {

	@Rule
	public final TestRule background = Run.backgroundDone();

	private static final String FEED = "http://127.0.0.1/news.xml";
	private Angel angel;

	@Before
	public void setUp() throws Exception {
		StubServers.serve("127.0.0.1", ex -> StubServers.reply(ex, 200, "application/rss+xml",
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>Local News</title><link>http://127.0.0.1/</link>"
				+ "<item><title>First story</title><link>http://127.0.0.1/first.html</link><pubDate>Tue, 15 Dec 2026 10:00:00 +0000</pubDate></item>"
				+ "</channel></rss>"));
		angel = Run.angelAt("http://page.example/").get();
	}

	/**
	 * Counts header rows whose feed_url equals FEED: 0 before subscribing, 1 after, 0 again after
	 * deletion.
	 */
	private int feeds() {
		Cursor c = angel.getContentResolver().query(FeedUtil.CONTENT_HEADER_URI, null, "feed_url = ?", new String[] { FEED }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * Opens the feed list as Angel's menu does; the host and the starting intent come back through
	 * one-element arrays because callers later need both to return results to Angel.
	 */
	private FeedActivity openFeeds(CombinedBookmarks[] host, Intent[] open) {
		angel.ppmenu(15);
		open[0] = Shadows.shadowOf(angel).getNextStartedActivity();
		assertEquals(2, open[0].getIntExtra("TAB", 0));
		host[0] = Robolectric.buildActivity(CombinedBookmarks.class, open[0]).setup().get();
		return TabChild.start(host[0], FeedActivity.class);
	}

	/**
	 * Clicks OK on the last dialog shown, then runs queued main-thread work; with no dialog shown
	 * getLatestAlertDialog gives null and this throws.
	 */
	private static void done() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void subscribeListOpenReadAndDelete() throws Exception {
		CombinedBookmarks[] host = new CombinedBookmarks[1];
		Intent[] open = new Intent[1];
		final FeedActivity feeds = openFeeds(host, open);
		feeds.d2005();
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.feed_url)).setText(FEED);
		done();
		// The title dialog appears only after the feed is fetched in the background, so the test
		// polls for rss_title_edit; its prefilled text is the stub's channel title.
		Run.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rss_title_edit) != null);
		assertEquals("Local News", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rss_title_edit)).getText().toString());
		done();
		assertEquals(1, feeds());

		ListView list = feeds.getListView();
		assertEquals(1, list.getAdapter().getCount());
		// Clicking the only row gives the host a result; handing that result to Angel is what
		// renders the feed in its web view.
		feeds.onListItemClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		Shadows.shadowOf(angel).receiveResult(open[0], Activity.RESULT_OK, Shadows.shadowOf(host[0]).getResultIntent());
		// The feed is loaded as data rather than by URL, so the check reads the last
		// loadDataWithBaseURL call and waits for the item title.
		Run.waitFor(() -> {
			org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL page = Shadows.shadowOf(angel.getCurrentWebView()).getLastLoadDataWithBaseURL();
			return page != null && page.data.contains("First story");
		});

		JsCall.call(angel, "callFeed", "http://127.0.0.1/first.html");
		assertEquals("http://127.0.0.1/first.html", Shadows.shadowOf(angel.getCurrentWebView()).getLastLoadedUrl());

		FeedUtil.set_rss_title(feeds, FEED, "http://127.0.0.1/", "Local News", null);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rss_title_edit)).setText("Town News");
		((android.widget.Spinner) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dial_select)).setSelection(0);
		done();
		assertEquals("feed://127.0.0.1/news.xml", android.preference.PreferenceManager.getDefaultSharedPreferences(angel).getString("SPEED_URL0", ""));

		feeds.d2004();
		final FeedDropActivity drop = Robolectric.buildActivity(FeedDropActivity.class,
				Shadows.shadowOf(host[0]).getNextStartedActivityForResult().intent).setup().get();
		Shadows.shadowOf(drop).clickMenuItem(1);
		// Menu item 1 ends the screen, so the table is read only once isFinishing is true.
		Run.waitFor(() -> drop.isFinishing());
		Cursor c = angel.getContentResolver().query(FeedUtil.CONTENT_HEADER_URI, new String[] { "title", "no" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Town News", c.getString(0));
		assertEquals("0", c.getString(1));
		c.close();

		FeedUtil.rss_delete(feeds, list.getAdapter().getView(0, null, list) instanceof BookmarkItem3
				? ((BookmarkItem3) list.getAdapter().getView(0, null, list)).get_id() : "");
		assertEquals(0, feeds());
	}

	@Test
	public void secureFeedAddressIsRefusedAndAtomNoonKept() throws Exception {
		StubServers.serve("www.google.com", ex -> StubServers.reply(ex, 200, "application/atom+xml",
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Noon News</title>"
				+ "<entry><title>Lunch</title><link href=\"http://www.google.com/lunch\"/><published>2026-12-15T12:30:00Z</published></entry></feed>"));
		final FeedActivity feeds = openFeeds(new CombinedBookmarks[1], new Intent[1]);
		feeds.d2005();
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.feed_url)).setText("https://www.google.com/atom.xml");
		done();
		// The refusal comes out of background work, so the test waits for it to drain, then runs
		// the main looper so the toast is shown.
		Run.waitFor(Run::noBackgroundWork);
		ShadowLooper.idleMainLooper();
		assertEquals(angel.getString(R.string.rss_msg_x01), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		// Notifications are counted before the insert, so the next assertion shows the insert
		// notifies exactly once.
		int told = Shadows.shadowOf(angel.getContentResolver()).getNotifiedUris().size();
		android.content.ContentValues v = new android.content.ContentValues();
		v.put("title", "Noon News");
		v.put("url", "http://www.google.com/");
		v.put("feed_url", "http://www.google.com/atom.xml");
		angel.getContentResolver().insert(FeedUtil.CONTENT_HEADER_URI, v);
		assertEquals(told + 1, Shadows.shadowOf(angel.getContentResolver()).getNotifiedUris().size());
		angel.loadUrl("feed://www.google.com/atom.xml");
		Run.waitFor(() -> {
			org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL page = Shadows.shadowOf(angel.getCurrentWebView()).getLastLoadDataWithBaseURL();
			return page != null && page.data.contains("Lunch");
		});
		Cursor c = angel.getContentResolver().query(FeedUtil.CONTENT_CONTENT_URI, new String[] { "last_time" }, "feed_title = ?", new String[] { "Lunch" }, null);
		assertTrue(c.moveToFirst());
		// The published hour 12 is kept as 12, not turned to 0, and last_time is stored as
		// year/month/day hour:minute:second text.
		assertEquals("2026/12/15 12:30:00", c.getString(0));
		c.close();
	}

	@Test
	public void pageFeedIsFoundAndSubscribed() throws Exception {
		// ppmenu(65) asks the page for its feed link by loading a javascript: URL that calls
		// callgetrss back.
		angel.ppmenu(65);
		assertTrue(Shadows.shadowOf(angel.getCurrentWebView()).getLastLoadedUrl().startsWith("javascript:window.android.callgetrss"));
		JsCall.call(angel, "callgetrss", FEED);
		done();
		assertEquals(1, feeds());
		angel.ppmenu(66);
		Run.waitFor(() -> {
			org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL page = Shadows.shadowOf(angel.getCurrentWebView()).getLastLoadDataWithBaseURL();
			return page != null && page.data.contains("First story");
		});
	}
}
