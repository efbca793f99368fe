package net.allavan.angel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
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
		Robolectric.setupContentProvider(net.allavan.angel.stub.BrowserProvider.class, "browser");
		Robolectric.setupContentProvider(MySuggestionProvider.class, MySuggestionProvider.AUTHORITY);
	}

	private Angel start(String url) {
		return Run.angelAt(url).get();
	}

	private static void finishLoad(Angel a, String url) {
		Shadows.shadowOf(a.getCurrentWebView()).getWebViewClient().onPageFinished(a.getCurrentWebView(), url);
	}

	@Test
	public void visitedPageIsListedAndOpensInAngel() {
		Angel a = start("http://visited.example/");
		finishLoad(a, "http://visited.example/");
		finishLoad(a, "http://visited.example/");
		Cursor c = a.getContentResolver().query(ABrowser.BOOKMARKS_URI, ABrowser.HISTORY_PROJECTION, "url = ?", new String[] { "http://visited.example/" }, null);
		assertTrue(c.moveToFirst());
		assertEquals(2, c.getInt(2));
		c.close();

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
		Shadows.shadowOf(a).receiveResult(open, Activity.RESULT_OK, Shadows.shadowOf(host).getResultIntent());
		assertEquals("http://visited.example/", Shadows.shadowOf(a.getCurrentWebView()).getLastLoadedUrl());
	}

	@Test
	public void clearAllEmptiesHistoryAndSearches() {
		Angel a = start("http://visited.example/");
		finishLoad(a, "http://visited.example/");
		a.ppmenu(1);
		CombinedBookmarks host = Robolectric.buildActivity(CombinedBookmarks.class, Shadows.shadowOf(a).getNextStartedActivity()).setup().get();
		TabChild.start(host, BrowserHistoryPage.class);
		Shadows.shadowOf(host).clickMenuItem(2000);
		Cursor c = a.getContentResolver().query(ABrowser.BOOKMARKS_URI, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void searchWordsBecomeSuggestionsAndASearchPage() {
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "angel wings");
		MySearchActivity s = Robolectric.buildActivity(MySearchActivity.class, search).create().get();
		Intent toAngel = Shadows.shadowOf(s).getNextStartedActivity();
		Angel a = Robolectric.buildActivity(Angel.class, toAngel).setup().get();
		assertEquals("http://www.google.com/m?q=angel+wings", Shadows.shadowOf(a.getCurrentWebView()).getLastLoadedUrl());

		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://" + MySuggestionProvider.AUTHORITY + "/search_suggest_query"), null, " ?", new String[] { "angel" }, null);
		assertTrue(c.moveToFirst());
		assertEquals("angel wings", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		c.close();
	}
}
