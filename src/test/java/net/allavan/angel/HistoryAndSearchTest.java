/*
 * Checks browsing history, bookmark clean-up and search under Robolectric, against content
 * providers registered in setUp. History rows come from calling the web view client's
 * onPageFinished directly. The history screen is reached through Angel's menu into a
 * CombinedBookmarks host. Search goes through MySearchActivity, which forwards the words to Angel
 * and records them with MySuggestionProvider.
 */
package net.allavan.angel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class HistoryAndSearchTest {

	@Rule
	public final TestRule background = Run.backgroundDone();

	@Before
	public void setUp() {
		// Both providers are registered before any activity starts, so every resolver query in the
		// tests finds them.
		Robolectric.setupContentProvider(net.allavan.angel.stub.BrowserProvider.class, "browser");
		Robolectric.setupContentProvider(MySuggestionProvider.class, MySuggestionProvider.AUTHORITY);
	}

	private Angel start(String url) {
		return Run.angelAt(url).get();
	}

	/**
	 * Reports a finished load straight to the client, which counts a visit for url whether or not
	 * any page was fetched.
	 */
	private static void finishLoad(Angel a, String url) {
		Shadows.shadowOf(a.getCurrentWebView()).getWebViewClient().onPageFinished(a.getCurrentWebView(), url);
	}

	@Test
	public void visitedPageIsListedAndOpensInAngel() {
		Angel a = start("http://visited.example/");
		finishLoad(a, "http://visited.example/");
		// Finishing the same URL twice must leave the row with a visit count of 2, read from index
		// 2 of HISTORY_PROJECTION.
		finishLoad(a, "http://visited.example/");
		Cursor c = a.getContentResolver().query(ABrowser.BOOKMARKS_URI, ABrowser.HISTORY_PROJECTION, "url = ?", new String[] { "http://visited.example/" }, null);
		assertTrue(c.moveToFirst());
		assertEquals(2, c.getInt(2));
		c.close();

		// Loading another page first means the final check proves the chosen history row was
		// reloaded.
		a.loadUrl("http://elsewhere.example/");
		a.ppmenu(1);
		Intent open = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(1, open.getIntExtra("TAB", 0));
		CombinedBookmarks host = Robolectric.buildActivity(CombinedBookmarks.class, open).setup().get();
		BrowserHistoryPage page = TabChild.start(host, BrowserHistoryPage.class);
		ExpandableListView list = page.getExpandableListView();
		list.expandGroup(0);
		BookmarkItem row = (BookmarkItem) list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
		assertEquals("http://visited.example/", row.getUrl());
		page.onChildClick(list, row, 0, 0, 0);
		// Angel loads the chosen URL only once the host's result is handed to it.
		Shadows.shadowOf(a).receiveResult(open, Activity.RESULT_OK, Shadows.shadowOf(host).getResultIntent());
		assertEquals("http://visited.example/", Shadows.shadowOf(a.getCurrentWebView()).getLastLoadedUrl());
	}

	@Test
	public void deleteOneBookmarkedPageThenClearAll() {
		android.content.ContentValues marked = new android.content.ContentValues();
		marked.put("url", "http://marked.example/");
		marked.put("title", "Marked");
		marked.put("bookmark", 1);
		// The bookmarked row is seeded before Angel starts and is then visited, so it carries both
		// bookmark 1 and visit data.
		RuntimeEnvironment.getApplication().getContentResolver().insert(ABrowser.BOOKMARKS_URI, marked);
		Angel a = start("http://visited.example/");
		finishLoad(a, "http://visited.example/");
		finishLoad(a, "http://marked.example/");
		a.ppmenu(1);
		CombinedBookmarks host = Robolectric.buildActivity(CombinedBookmarks.class, Shadows.shadowOf(a).getNextStartedActivity()).setup().get();
		BrowserHistoryPage page = TabChild.start(host, BrowserHistoryPage.class);
		final ExpandableListView list = page.getExpandableListView();
		// Finds the marked page among group 0's children and sends context item 2104 for it; the
		// anonymous RoboMenuItem supplies menu info naming that row's view.
		for (int i = 0; i < list.getExpandableListAdapter().getChildrenCount(0); i++) {
			final View row = list.getExpandableListAdapter().getChildView(0, i, false, null, list);
			if (((BookmarkItem) row).getUrl().equals("http://marked.example/")) {
				page.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(2104) {
					@Override
					public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
						return new ExpandableListView.ExpandableListContextMenuInfo(row, 0, 0);
					}
				});
			}
		}
		Cursor c = a.getContentResolver().query(ABrowser.BOOKMARKS_URI, new String[] { "visits", "date" }, "url = ?", new String[] { "http://marked.example/" }, null);
		assertTrue(c.moveToFirst());
		// Removing a bookmarked page from history keeps its row; the test checks that visits plus
		// date comes to 0.
		assertEquals(0, c.getInt(0) + c.getLong(1));
		c.close();

		// Host menu item 2000 clears history: afterwards no row with bookmark = 0 may remain,
		// while bookmarked rows are outside this query.
		Shadows.shadowOf(host).clickMenuItem(2000);
		c = a.getContentResolver().query(ABrowser.BOOKMARKS_URI, null, "bookmark = 0", null, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void searchWordsBecomeSuggestionsAndASearchPage() {
		// The words "angel wings" become a search page URL for Angel, with the space encoded as +.
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "angel wings");
		MySearchActivity s = Robolectric.buildActivity(MySearchActivity.class, search).create().get();
		Intent toAngel = Shadows.shadowOf(s).getNextStartedActivity();
		Angel a = Robolectric.buildActivity(Angel.class, toAngel).setup().get();
		assertEquals("http://www.google.com/m?q=angel+wings", Shadows.shadowOf(a.getCurrentWebView()).getLastLoadedUrl());
		Intent chosen = new Intent(Intent.ACTION_VIEW, Uri.parse("http://chosen.example/page"));
		MySearchActivity v = Robolectric.buildActivity(MySearchActivity.class, chosen).create().get();
		assertEquals("http://chosen.example/page", Shadows.shadowOf(v).getNextStartedActivity().getDataString());

		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://" + MySuggestionProvider.AUTHORITY + "/search_suggest_query"), null, " ?", new String[] { "angel" }, null);
		assertTrue(c.moveToFirst());
		assertEquals("angel wings", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		c.close();
	}
}
