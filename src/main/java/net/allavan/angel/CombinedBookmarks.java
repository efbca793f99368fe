package net.allavan.angel;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TabHost;

/**
 * Hosts Bookmark, BrowserHistoryPage and FeedActivity as tabs (extra TAB picks the first one
 * shown; LABEL and POSITION go on to Bookmark, which opens at that folder). The options menu
 * runs the menu methods of the tab shown; results of the screens a tab started through this host
 * go back to that tab, and the tab's own result is this host's.
 */
public class CombinedBookmarks extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tabs);

		TabHost tabHost = getTabHost();
		Resources res = getResources();
		tabHost.addTab(tabHost.newTabSpec("bookmark")
				.setIndicator(new CustomTabContentView(this, res.getString(R.string.tab_bookmarks), R.drawable.menu_book))
				.setContent(new Intent(this, Bookmark.class).putExtras(getIntent())));
		tabHost.addTab(tabHost.newTabSpec("history")
				.setIndicator(new CustomTabContentView(this, res.getString(R.string.browser_history), R.drawable.ic_menu_today))
				.setContent(new Intent(this, BrowserHistoryPage.class)));
		tabHost.addTab(tabHost.newTabSpec("feed")
				.setIndicator(new CustomTabContentView(this, res.getString(R.string.rss_msg_x05), R.drawable.ic_menu_agenda))
				.setContent(new Intent(this, FeedActivity.class)));
		tabHost.setCurrentTab(getIntent().getIntExtra("TAB", 0));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		Activity tab = getCurrentActivity();
		if (tab instanceof Bookmark) {
			menu.add(0, 11, 0, R.string.bmn_msg_f2);
			menu.add(0, 4, 0, "Sort");
			menu.add(0, 5, 0, "Import from file");
			menu.add(0, 6, 0, "Export to file");
			menu.add(0, 2, 0, "Import from the phone's browser");
			menu.add(0, 1, 0, "Google Bookmarks");
			menu.add(0, 3, 0, "Reset bookmarks");
			menu.add(0, 0, 0, "Bookmark settings");
		} else if (tab instanceof BrowserHistoryPage) {
			menu.add(0, 2000, 0, R.string.pref_privacy_clear_history);
		} else if (tab instanceof FeedActivity) {
			menu.add(0, 2005, 0, R.string.rss_msg_x06);
			menu.add(0, 2013, 0, R.string.setting_home_x5);
			menu.add(0, 2004, 0, "Sort");
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Activity tab = getCurrentActivity();
		int id = item.getItemId();
		if (tab instanceof Bookmark) {
			((Bookmark) tab).onItemSelected(id);
		} else if (tab instanceof BrowserHistoryPage) {
			((BrowserHistoryPage) tab).menu_2000();
		} else if (id == 2005) {
			((FeedActivity) tab).d2005();
		} else if (id == 2013) {
			((FeedActivity) tab).d2013();
		} else if (id == 2004) {
			((FeedActivity) tab).d2004();
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Activity tab = getCurrentActivity();
		if (tab instanceof Bookmark) {
			((Bookmark) tab).onActivityResult(requestCode, resultCode, data);
		} else if (tab instanceof FeedActivity) {
			((FeedActivity) tab).onActivityResult(requestCode, resultCode, data);
		}
	}
}
