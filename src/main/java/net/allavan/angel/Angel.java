/*
 * Runs the browser activity. Each tab is an OrochiWebView in webs, paired by index with a
 * title/url map in tabs, and cur indexes both. Only the current tab's view is attached to the
 * frame, beneath the pie menu. readPrefs and applySettings push the preferences onto every view,
 * and applySite picks the user agent and JavaScript from the OrochiDb tables on each load. Quick
 * actions arrive as numbers at ppmenu from gestures, the pie and a list dialog. The screens they
 * start report back through onActivityResult, which turns the returned extras into loads, new tabs
 * or further actions.
 */
package net.allavan.angel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.TextSize;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import net.allavan.angel.feed.FeedUtil;

/**
 * The browser: up to nine tabs of OrochiWebView in one frame, the pie menu over them, and the
 * results of the screens it opens.
 */
public class Angel extends Activity {

	/** Double-tap action, Setting3's pre_st_02 (A-J). */
	public String doubleTapAction = "C";
	/** p_flags[10] is FLGN (page width fitted to the screen). */
	public boolean[] p_flags = new boolean[11];

	/**
	 * Upper bound on open tabs. Every caller of newTab checks webs.size() against it, and the slot
	 * loops of openStart and speedDial also run to it.
	 */
	private static final int MAX_TAB = 9;
	/** The quick action (ppmenu) of each gesture action of R.array.gesmenu; 0 opens the gesture's URL. */
	private static final int[] GESTURE_ACTIONS = { 0, 2, 3, 4, 5, 6, 56, 51, 25, 26, 21, 22 };
	/**
	 * REQ_SETTING is used only for the preferences page. onActivityResult never looks at the
	 * request code, so both codes are handled alike.
	 */
	private static final int REQ_SCREEN = 1;
	private static final int REQ_SETTING = 2;

	/** User agents by the position of Setting1's and OthBrowser5's list; 4 keeps the WebView's own, 7 is typed. */
	private static final String[] UA_LIST = {
		"Mozilla/5.0 (iPhone; CPU iPhone OS 6_0 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10A5376e Safari/8536.25",
		"Mozilla/5.0 (Linux; U; Android 2.3.5; ja-jp; SC-02C Build/GINGERBREAD) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1",
		"DoCoMo/2.0 P903i(c100;TB;W24H12)",
		"Mozilla/5.0 (Android; Mobile; rv:14.0) Gecko/14.0 Firefox/14.0",
		null,
		"Mozilla/5.0 (iPad; CPU OS 6_0 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10A5376e Safari/8536.25",
		"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.101 Safari/537.36",
		null };

	/**
	 * Parallel lists: entry i of tabs holds the "title" and "url" of view i in webs. closeTab and
	 * the tab page remove the tabs entry before dc_tab removes the view, so the sizes briefly
	 * differ.
	 */
	private final List<OrochiWebView> webs = new ArrayList<OrochiWebView>();
	private final List<Map<String, String>> tabs = new ArrayList<Map<String, String>>();
	private int cur = 0;
	private FrameLayout frame;
	private PieControlPhone pie;
	private Dialog tabDialog;
	/**
	 * Half-transparent black overlay added and removed by quick action 54; null while off.
	 */
	private View darkView;
	private OrochiDb odb;
	/**
	 * Default user agent of a fresh WebView, refreshed at each newTab. applySite falls back to it
	 * when no agent string is chosen.
	 */
	private String defaultUa;
	/**
	 * Toggles that quick actions flip. readPrefs overwrites showTitle and imagesOn only when their
	 * stored setting has changed, so a toggle survives onResume.
	 */
	private boolean fullScreen = false;
	private boolean zoomed = false;
	private boolean showTitle = true;
	private boolean imagesOn = true;
	/** JavaScript as quick action 59 last set it; null follows JS_SET. */
	private Boolean jsChoice;
	/**
	 * Tab shown before the last switch, for quick action 52.
	 */
	private int prevTab = 0;
	/** The settings as readPrefs last read them, so that a quick action's choice holds until its setting changes. */
	private final Map<String, Object> readValues = new HashMap<String, Object>();
	/** Speed dial links to a bookmark folder (SPEED_TYPE F) are this and the folder's id. */
	private static final String FOLDER_LINK = "angel-folder:";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here. odb must exist before readPrefs and applySettings reach the
		// database. The pie must attach before openIntent creates the first tab; each tab's view
		// then goes in at child index 0, below the pie.
		super.onCreate(savedInstanceState);
		odb = new OrochiDb(this);
		MySingleton.getInstance().setTabControl(this);
		frame = new FrameLayout(this);
		setContentView(frame);
		readPrefs();
		pie = new PieControlPhone(this);
		pie.attachToContainer(frame);
		openIntent(getIntent(), false);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		openIntent(intent, true);
	}

	@Override
	protected void onResume() {
		// A settings screen may have changed preferences while this activity was paused, so every
		// tab's view is updated, not only the attached one.
		super.onResume();
		MySingleton.getInstance().setTabControl(this);
		readPrefs();
		for (OrochiWebView wv : webs) {
			applySettings(wv);
		}
		pie.applySettings();
	}

	/** Keeps the pages of the open tabs for START_SET 1 (LAST_PAGES, one URL a line). */
	@Override
	protected void onPause() {
		super.onPause();
		// Each tab's stored url is written, including "" for a tab that never loaded. openStart
		// turns such lines, and about: lines, into home pages.
		StringBuilder urls = new StringBuilder();
		for (Map<String, String> tab : tabs) {
			urls.append(tab.get("url")).append('\n');
		}
		// commit writes synchronously, so the list is stored before pausing goes on.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("LAST_PAGES", urls.toString()).commit();
	}

	@Override
	protected void onDestroy() {
		// Every tab's view is destroyed, including the detached ones.
		for (OrochiWebView wv : webs) {
			wv.destroy();
		}
		webs.clear();
		MySingleton.dispose();
		odb.close();
		super.onDestroy();
	}

	/** A URL from the intent opens in a tab (a new one when running already); none opens the start page. */
	private void openIntent(Intent intent, boolean running) {
		Uri data = intent == null ? null : intent.getData();
		String url = data == null ? null : data.toString();
		// URLs in the app's own callback scheme are passed to this package's handler. If no tab
		// exists yet, the start page still opens afterwards.
		if (url != null && url.startsWith("net.allavan.angel.foursquare://")) {
			handOn(url);
			if (!webs.isEmpty()) {
				return;
			}
			url = null;
		}
		if (url == null || url.equals("about:blank")) {
			if (!running) {
				openStart();
			}
			return;
		}
		// The first URL always makes a tab. A later intent opens a new tab while fewer than nine
		// are open; otherwise it replaces the current tab's page.
		if (webs.isEmpty() || (running && webs.size() < MAX_TAB)) {
			newTab(url);
		} else {
			loadUrl(url);
		}
	}

	private void readPrefs() {
		// doubleTapAction and p_flags[10] are taken on every call. The other settings go through
		// changed(), so a state set by a quick action is overwritten only when the stored
		// preference itself differs from the last read. On the first call every changed() is true,
		// so everything applies.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		doubleTapAction = prefs.getString("pre_st_02", "C");
		p_flags[10] = prefs.getBoolean("FLGN", true);
		boolean title = prefs.getBoolean("SHOW_TITLEBAR", true);
		if (changed("SHOW_TITLEBAR", title)) {
			showTitle = title;
		}
		boolean images = prefs.getBoolean("FLG0", true);
		if (changed("FLG0", images)) {
			imagesOn = images;
		}
		// A changed JS_SET drops quick action 59's choice, so applySite follows the setting again.
		if (changed("JS_SET", prefs.getInt("JS_SET", 0))) {
			jsChoice = null;
		}
		boolean locked = prefs.getBoolean("FLGO", false);
		if (changed("FLGO", locked)) {
			setRequestedOrientation(locked ? ActivityInfo.SCREEN_ORIENTATION_LOCKED : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		boolean keepOn = prefs.getBoolean("SET_KEEPS", false);
		if (changed("SET_KEEPS", keepOn)) {
			setWindowFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, keepOn);
		}
		boolean statusBar = prefs.getBoolean("SHOW_STBAR", true);
		if (changed("SHOW_STBAR", statusBar)) {
			fullScreen = !statusBar;
			setWindowFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN, fullScreen);
		}
		// The platform WebView has no proxy call; the app's own connections take SetPro's proxy.
		if (prefs.getBoolean("PRO_FLG", false) && prefs.getString("PRO_HOST", "").length() > 0) {
			System.setProperty("http.proxyHost", prefs.getString("PRO_HOST", ""));
			System.setProperty("http.proxyPort", prefs.getString("PRO_PORT", "80"));
		} else {
			// Without the switch or a host, both properties are removed, so no earlier proxy stays
			// set.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	private void setWindowFlag(int flag, boolean on) {
		if (on) {
			getWindow().addFlags(flag);
		} else {
			getWindow().clearFlags(flag);
		}
	}

	/** True when key's setting reads otherwise than at the last readPrefs, or is read for the first time. */
	private boolean changed(String key, Object value) {
		// Map.put returns the previous value, which is null on the first read, and
		// value.equals(null) is false. For example, FLG0 read as true and then true again returns
		// false the second time.
		return !value.equals(readValues.put(key, value));
	}

	// ---------------------------------------------------------------- start page

	/**
	 * START_SET 0 opens the home page, 1 the pages of the tabs open when Angel last closed, 2 a
	 * blank tab, 3 OthBrowser6's slots as tabs.
	 */
	private void openStart() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int start = prefs.getInt("START_SET", 0);
		if (start == 1) {
			// Each saved line becomes a tab, up to nine. An empty or about: line opens at the home
			// page, because newTab(null) loads nothing. An empty LAST_PAGES splits into one empty
			// string, which gives one home tab.
			for (String url : prefs.getString("LAST_PAGES", "").split("\n")) {
				boolean home = url.length() == 0 || url.startsWith("about:");
				if (webs.size() < MAX_TAB) {
					newTab(home ? null : url);
					if (home) {
						goHome();
					}
				}
			}
		} else if (start == 2) {
			newTab("about:blank");
		} else if (start == 3) {
			for (int s = 0; s < MAX_TAB; s++) {
				// Slot 0 defaults to type 1 (speed dial) and later slots to type 4, which ends the
				// list. With nothing set, only one speed dial tab opens.
				int type = prefs.getInt("CS_HOME_TYPE" + s, s == 0 ? 1 : 4);
				if (type == 4) {
					break;
				}
				newTab(null);
				openHomeType(type, prefs.getString("CS_HOME_URL" + s, "about:blank"));
			}
		}
		// Any choice that opened nothing, such as START_SET 0 or a slot 0 of type 4, ends here
		// with one tab at the home page.
		if (webs.isEmpty()) {
			newTab(null);
			goHome();
		}
	}

	/** HOME_SET: 0 blank, 1 speed dial, 2 the Home URL, 3 all feeds. */
	private void goHome() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int set = prefs.getInt("HOME_SET", 1);
		// Only types 2 and 3 use the URL passed here; types 0 and 1 ignore it.
		openHomeType(set, set == 2 ? prefs.getString("Home", "http://") : set == 3 ? "feed://all" : "about:blank");
	}

	/** The slot types of OthBrowser6: 0 blank, 1 speed dial, 2 a URL or feed, 3 all feeds. */
	private void openHomeType(int type, String url) {
		// Types 2 and 3, and any unknown type, differ only in the url the caller passes.
		if (type == 1) {
			speedDial();
		} else if (type == 0) {
			loadUrl("about:blank");
		} else {
			loadUrl(url);
		}
	}

	/** The nine speed dial slots (SPEED_URL/TITLE0-8) as a page of links. */
	private void speedDial() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The page is built in memory and loaded with about:blank as its history URL. Clicks on
		// its links pass through AngelClient.shouldOverrideUrlLoading.
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>")
			.append(getString(R.string.setting_home_x4)).append("</title></head><body style=\"background:#202020\">");
		for (int s = 0; s < MAX_TAB; s++) {
			String url = prefs.getString("SPEED_URL" + s, "");
			String title = prefs.getString("SPEED_TITLE" + s, "");
			// A folder slot's URL holds the folder id. The prefix lets the click be told apart and
			// sent to openFolder.
			if (prefs.getString("SPEED_TYPE" + s, "B").equals("F")) {
				url = FOLDER_LINK + url;
			}
			sb.append("<div style=\"float:left;width:30%;height:80px;margin:1%;background:#3c4a6e;color:#fff;overflow:hidden\">");
			// Both href and link text are HTML-escaped. An untitled slot shows its URL; an empty
			// slot shows its number, 1 to 9.
			if (url.length() > 0) {
				sb.append("<a style=\"color:#fff\" href=\"").append(android.text.TextUtils.htmlEncode(url)).append("\">")
					.append(android.text.TextUtils.htmlEncode(title.length() > 0 ? title : url)).append("</a>");
			} else {
				sb.append(s + 1);
			}
			sb.append("</div>");
		}
		sb.append("</body></html>");
		getCurrentWebView().loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", "about:blank");
	}

	// ---------------------------------------------------------------- tabs

	public OrochiWebView getCurrentWebView() {
		// null when no tabs exist. loadUrl, ppmenu and others dereference the result directly, so
		// they need at least one tab.
		return webs.isEmpty() ? null : webs.get(cur);
	}

	private OrochiWebView newTab(String url) {
		// Each tab gets its own clients and a JsBridge under the script name "android". Settings
		// are applied before the tab is shown and its first URL loads, so that load already uses
		// them. A null url leaves the tab empty for the caller to fill.
		final OrochiWebView wv = new OrochiWebView(this);
		// Overwritten with each new view's default agent; applySite uses it for pages without a
		// chosen agent.
		defaultUa = wv.getSettings().getUserAgentString();
		wv.setWebViewClient(new AngelClient());
		wv.setWebChromeClient(new AngelChrome());
		wv.addJavascriptInterface(new JsBridge(), "android");
		applySettings(wv);
		Map<String, String> map = new HashMap<String, String>();
		map.put("title", "");
		map.put("url", url == null ? "" : url);
		webs.add(wv);
		tabs.add(map);
		showTab(webs.size() - 1);
		if (url != null) {
			loadUrl(url);
		}
		return wv;
	}

	private void showTab(int i) {
		// prevTab records the tab being left when switching to a different one.
		if (!webs.isEmpty() && cur < webs.size() && cur != i) {
			prevTab = cur;
		}
		cur = i;
		// Every view is detached, then tab i goes in at child index 0, which keeps the pie and any
		// dark overlay above it.
		for (OrochiWebView wv : webs) {
			if (wv.getParent() != null) {
				((ViewGroup) wv.getParent()).removeView(wv);
			}
		}
		frame.addView(webs.get(i), 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setTitle(tabs.get(i).get("title"));
	}

	/** Switches to tab i; i equal to the number of tabs opens a new one at the home page. */
	public void ac_tab(int i) {
		// Quick action 56 and launch code 1 call this with webs.size(). At nine tabs that only
		// closes the tab dialog.
		dismissTabs();
		if (i >= webs.size()) {
			if (webs.size() < MAX_TAB) {
				newTab(null);
				goHome();
			}
		} else {
			showTab(i);
		}
	}

	/**
	 * Closes tab i. ActiveTabsPage has taken its entry out of the list already, except for the
	 * only tab, which stays and goes back to the home page.
	 */
	public void dc_tab(int i) {
		// Equal sizes mean no tabs entry was removed first. For the only tab, the tab is kept,
		// cleared of history and sent home; with more tabs, the call returns without closing
		// anything.
		if (webs.size() == tabs.size()) {
			if (webs.size() == 1) {
				webs.get(0).clearHistory();
				goHome();
			}
			return;
		}
		OrochiWebView wv = webs.remove(i);
		frame.removeView(wv);
		wv.destroy();
		// Tabs after the closed one shift down by one; otherwise cur is clamped to the new last
		// index. With four tabs: closing tab 2 while on tab 3 shows 2; closing tab 3 while on tab
		// 3 also shows 2.
		int next = cur > i ? cur - 1 : Math.min(cur, webs.size() - 1);
		cur = -1;
		showTab(next);
		if (tabs.isEmpty() || webs.isEmpty()) {
			dismissTabs();
		}
	}

	private void closeTab(int i) {
		// The tabs entry is removed first, except for the last tab, so that dc_tab sees unequal
		// sizes and destroys the view.
		if (webs.size() > 1) {
			tabs.remove(i);
		}
		dc_tab(i);
	}

	private void showTabs() {
		tabDialog = new Dialog(this);
		tabDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		// The tab page gets the live tabs list, the number of views, and 1 when another tab may
		// still be opened.
		tabDialog.setContentView(new ActiveTabsPage(this, tabs, webs.size(), webs.size() < MAX_TAB ? 1 : 0));
		tabDialog.show();
	}

	private void dismissTabs() {
		if (tabDialog != null) {
			tabDialog.dismiss();
			tabDialog = null;
		}
	}

	/** The back/forward list of the current tab; a tap goes to that entry. */
	private void showTabHistory() {
		final WebView wv = getCurrentWebView();
		WebBackForwardList list = wv.copyBackForwardList();
		final List<HashMap<String, String>> maps = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < list.getSize(); i++) {
			HashMap<String, String> m = new HashMap<String, String>();
			m.put("tabhistory_title", list.getItemAtIndex(i).getTitle());
			m.put("tabhistory_url", list.getItemAtIndex(i).getUrl());
			// Step count relative to the current entry. For example, entry 1 with current index 3
			// gives -2, which goBackOrForward turns into two steps back.
			m.put("tabhistory_ct", String.valueOf(i - list.getCurrentIndex()));
			m.put("tabhistory_current", i == list.getCurrentIndex() ? "YES" : "NO");
			maps.add(m);
		}
		final HistoryAdapter adapter = new HistoryAdapter(this, maps);
		ListView lv = new ListView(this);
		lv.setAdapter(adapter);
		final Dialog d = new AlertDialog.Builder(this).setTitle(R.string.tab_history).setView(lv).create();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				wv.goBackOrForward(Integer.parseInt(adapter.getCt(position)));
				d.dismiss();
			}
		});
		d.show();
	}

	// ---------------------------------------------------------------- loading and settings

	/** Loads url in the current tab: feed:// pages through FeedUtil, the rest with the site's user agent. */
	public void loadUrl(String url) {
		OrochiWebView wv = getCurrentWebView();
		if (url.startsWith("feed://")) {
			FeedUtil.get_start_feed(url.substring(7), this, wv, this);
			return;
		}
		applySite(wv, url);
		wv.loadUrl(url);
	}

	/** The settings that LaterDetail gives its WebView, read the same way. */
	private void applySettings(OrochiWebView wv) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		WebSettings ws = wv.getSettings();
		// FLGENC indexes enc, with out-of-range values clamped to 0..4. The default is SHIFT_JIS
		// when the app's language string is JA, and Latin-1 otherwise.
		int tmp_enc = prefs.getInt("FLGENC", getString(R.string.app_lng).equals("JA") ? 3 : 0);
		String[] enc = { "Latin-1", "UTF-8", "ISO-2022-JP", "SHIFT_JIS", "EUC-JP" };
		ws.setDefaultTextEncodingName(enc[Math.min(Math.max(tmp_enc, 0), 4)]);
		TextSize[] sizes = { TextSize.LARGEST, TextSize.LARGER, TextSize.NORMAL, TextSize.SMALLER, TextSize.SMALLEST };
		// TS and ZOOM values outside their arrays leave the view's current setting.
		int ts = prefs.getInt("TS", 2);
		if (ts >= 0 && ts < 5) {
			ws.setTextSize(sizes[ts]);
		}
		ws.setLoadsImagesAutomatically(imagesOn);
		ws.setBlockNetworkImage(!imagesOn);
		ws.setSaveFormData(prefs.getBoolean("FLG2", true));
		ws.setSavePassword(prefs.getBoolean("FLG3", true));
		// With FLGN on, the wide viewport is off so the page fits the screen. Overview mode is set
		// only while FLGN is off.
		ws.setUseWideViewPort(!p_flags[10]);
		if (!p_flags[10]) {
			ws.setLoadWithOverviewMode(prefs.getBoolean("SET_OVERVIEW", false));
		}
		ws.setSupportZoom(true);
		ws.setBuiltInZoomControls(true);
		ws.setDisplayZoomControls(false);
		ws.setGeolocationEnabled(prefs.getBoolean("FLGF", true));
		ws.setDomStorageEnabled(true);
		ws.setDatabaseEnabled(true);
		ws.setAllowFileAccess(true);
		ws.setSupportMultipleWindows(false);
		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		String plug = prefs.getString("pre_plug_flg", "A");
		ws.setPluginState(plug.equals("A") ? PluginState.ON : plug.equals("B") ? PluginState.ON_DEMAND : PluginState.OFF);
		ZoomDensity[] zooms = { ZoomDensity.FAR, ZoomDensity.MEDIUM, ZoomDensity.CLOSE };
		int zoom = prefs.getInt("ZOOM", 1);
		if (zoom >= 0 && zoom < 3) {
			ws.setDefaultZoom(zooms[zoom]);
		}
		wv.setOverScrollMode(prefs.getBoolean("SET_OSCROOL", false) ? View.OVER_SCROLL_NEVER : View.OVER_SCROLL_ALWAYS);
		// A TitleBar is embedded only when none is present (title height 0), and removed when
		// titles are off.
		if (showTitle && wv.getTitleHeight() == 0) {
			wv.onSetEmbeddedTitleBar(new TitleBar(this));
		} else if (!showTitle) {
			wv.onSetEmbeddedTitleBar2(null);
		}
		// A settings pass also refreshes the user agent and JavaScript for the page shown, using
		// "" before any load.
		String url = wv.getUrl();
		applySite(wv, url == null ? "" : url);
	}

	/**
	 * The user agent (UA, or a pri_ua row whose URL the page contains) and JavaScript (JS_SET 0
	 * on, 1 off, 2 only for the sites of the javas list) for url.
	 */
	private void applySite(WebView wv, String url) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int no = prefs.getInt("UA", 4);
		String custom = prefs.getString("MYU2", "");
		// MYU2 takes precedence over MYUA, whose "NA" means no custom agent.
		if (custom.length() == 0 && !prefs.getString("MYUA", "NA").equals("NA")) {
			custom = prefs.getString("MYUA", "NA");
		}
		SQLiteDatabase db = odb.getReadableDatabase();
		// A pri_ua row matches when its url is a substring of the page URL. The longest match
		// comes first, so a path-specific row beats its host's row. Its no replaces UA, and a
		// non-empty ua replaces the custom agent.
		Cursor c = db.rawQuery("select no, ua from pri_ua where ? like '%' || url || '%' order by length(url) desc", new String[] { url });
		if (c.moveToFirst()) {
			no = c.getInt(0);
			if (c.getString(1) != null && c.getString(1).length() > 0) {
				custom = c.getString(1);
			}
		}
		c.close();
		// no 7 takes the custom string; other in-range numbers take the list entry. A null result
		// (entries 4 and 7, an empty custom string, or an unknown number) falls back to defaultUa.
		// For example, UA 7 with MYU2 empty and MYUA "NA" gives defaultUa.
		String ua = no == 7 ? (custom.length() > 0 ? custom : null) : (no >= 0 && no < UA_LIST.length ? UA_LIST[no] : null);
		wv.getSettings().setUserAgentString(ua == null ? defaultUa : ua);
		int js = prefs.getInt("JS_SET", 0);
		boolean jsOn = js == 0;
		// With JS_SET 2, scripts are on only when some javas url is a substring of the page URL.
		// jsChoice, when set, overrides all of this.
		if (js == 2) {
			Cursor cj = db.rawQuery("select count(*) from javas where ? like '%' || url || '%'", new String[] { url });
			jsOn = cj.moveToFirst() && cj.getInt(0) > 0;
			cj.close();
		}
		wv.getSettings().setJavaScriptEnabled(jsChoice != null ? jsChoice : jsOn);
	}

	/** Starts the app that a yusen row names for url; false when no row or this browser takes it. */
	private boolean routeToApp(String url) {
		// The first matching yusen row wins, with no ordering. A missing or empty package, this
		// app's own package, or a missing activity keeps the load in the browser.
		Cursor c = odb.getReadableDatabase().rawQuery("select pkg1, pkg2 from yusen where ? like '%' || url || '%'", new String[] { url });
		String pkg = null;
		String cls = null;
		if (c.moveToFirst()) {
			pkg = c.getString(0);
			cls = c.getString(1);
		}
		c.close();
		if (pkg == null || pkg.length() == 0 || pkg.equals(getPackageName())) {
			return false;
		}
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			i.setClassName(pkg, cls);
			startActivity(i);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** The bookmarks at the folder of that id, as Bookmark opens a folder (LABEL, POSITION of its rows). */
	private void openFolder(String id) {
		// POSITION is the folder's stored position plus one, passed as a string. Nothing opens
		// when no bookmarks2 row has that id.
		Cursor c = odb.getReadableDatabase().rawQuery("select position from bookmarks2 where _id = ?", new String[] { id });
		if (c.moveToFirst()) {
			startActivityForResult(new Intent(this, CombinedBookmarks.class).putExtra("TAB", 0).putExtra("LABEL", id)
					.putExtra("POSITION", String.valueOf(c.getInt(0) + 1)), REQ_SCREEN);
		}
		c.close();
	}

	private void handOn(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Limited to this package, so only its own activities receive the URL. A missing handler
		// is ignored.
		i.setPackage(getPackageName());
		try {
			startActivity(i);
		} catch (ActivityNotFoundException e) {
		}
	}

	private class AngelClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("net.allavan.angel.foursquare://")) {
				handOn(url);
				return true;
			}
			if (url.startsWith("feed://")) {
				loadUrl(url);
				return true;
			}
			if (url.startsWith(FOLDER_LINK)) {
				openFolder(url.substring(FOLDER_LINK.length()));
				return true;
			}
			if (routeToApp(url)) {
				return true;
			}
			if (!url.startsWith("http") && !url.startsWith("about:") && !url.startsWith("file:") && !url.startsWith("javascript:")) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
				}
				return true;
			}
			applySite(view, url);
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The title is not known when the page starts, so only the url is updated.
			updateTab(view, url, null);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			String title = view.getTitle();
			updateTab(view, url, title);
			// Only http(s) pages enter the provider's history, titled by their URL when they have
			// no title. A provider failure is swallowed so browsing goes on.
			if (url != null && url.startsWith("http")) {
				try {
					ABrowser.updateVisitedHistory(getContentResolver(), url, title == null || title.length() == 0 ? url : title);
				} catch (Exception e) {
				}
			}
		}
	}

	private class AngelChrome extends WebChromeClient {
		@Override
		public void onReceivedTitle(WebView view, String title) {
			updateTab(view, view.getUrl(), title);
		}
	}

	private void updateTab(WebView view, String url, String title) {
		// The tab is found by its view. A view already gone from webs, or whose tabs entry is
		// gone, is ignored. A null url or title keeps the stored value.
		int i = webs.indexOf(view);
		if (i < 0 || i >= tabs.size()) {
			return;
		}
		Map<String, String> map = tabs.get(i);
		if (url != null) {
			map.put("url", url);
		}
		if (title != null) {
			map.put("title", title);
		}
		OrochiWebView wv = webs.get(i);
		if (wv.getChildCount() > 0 && wv.getChildAt(0) instanceof TitleBar) {
			((TitleBar) wv.getChildAt(0)).setTitleAndUrl(map.get("title"), map.get("url"));
		}
		if (i == cur) {
			setTitle(map.get("title"));
		}
	}

	/** The page's own script calls: feed items (callFeed) and the feed link that get_rss looks for (callgetrss). */
	private class JsBridge {
		@JavascriptInterface
		public void callFeed(final String url) {
			// Script calls arrive off the UI thread, so the tab work is posted to it. B opens a
			// new tab, falling back to the current tab at nine tabs; C sends a VIEW intent to
			// another activity; any other value loads in the current tab.
			runOnUiThread(new Runnable() {
				public void run() {
					String where = PreferenceManager.getDefaultSharedPreferences(Angel.this).getString("feedcn_new_tab", "B");
					if (where.equals("B") && webs.size() < MAX_TAB) {
						newTab(url);
					} else if (where.equals("C")) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} else {
						loadUrl(url);
					}
				}
			});
		}

		@JavascriptInterface
		public void callgetrss(final String feedUrl) {
			runOnUiThread(new Runnable() {
				public void run() {
					// Only http feeds can be kept (feed:// plus the address after "http://").
					if (feedUrl == null || !feedUrl.startsWith("http://")) {
						set_ctoast(getString(R.string.rss_msg_x01));
					} else {
						// Passes the feed address along with the current tab's page URL and title.
						FeedUtil.set_rss_title(Angel.this, feedUrl, getCurrentWebView().getUrl(), tabs.get(cur).get("title"), null);
					}
				}
			});
		}
	}

	public void set_ctoast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	// ---------------------------------------------------------------- page gestures

	/** Pull-down past the top reloads. */
	public void over_ref() {
		getCurrentWebView().reload();
	}

	public void full_10() {
		// The full-screen toggle, quick action 33.
		ppmenu(33);
	}

	/** Double tap zooms in, the next one back out. */
	public void double_10() {
		// The zoom out repeats until zoomOut returns false, which returns to the smallest zoom.
		// zoomed tracks only this gesture, so zooming by other means does not reset it.
		WebView wv = getCurrentWebView();
		if (zoomed) {
			while (wv.zoomOut()) {
			}
		} else {
			wv.zoomIn();
		}
		zoomed = !zoomed;
	}

	/**
	 * Tab-bar gestures mapped to quick actions: next tab, previous tab, back, reload, tab list,
	 * new tab and close tab.
	 */
	public void tab_1d() { ppmenu(25); }
	public void tab_1e() { ppmenu(26); }
	public void tab_1f() { ppmenu(2); }
	public void tab_1g() { ppmenu(4); }
	public void tab_1h() { ppmenu(49); }
	public void tab_1i() { ppmenu(56); }
	public void tab_1j() { ppmenu(51); }

	public void fling_left() {
		ppmenu(2);
	}

	public void fling_right() {
		ppmenu(3);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the current tab's history first; with none left, the default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && getCurrentWebView() != null && getCurrentWebView().canGoBack()) {
			getCurrentWebView().goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// ---------------------------------------------------------------- the quick actions

	private void startScreen(Class<?> cls) {
		startActivityForResult(new Intent(this, cls), REQ_SCREEN);
	}

	/** Runs quick action n, the entry n of R.array.qcmenu. */
	public void ppmenu(int n) {
		final OrochiWebView wv = getCurrentWebView();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// wv is used without a null check, so a tab must exist. step is (PINSEEK + 50) percent of
		// the view height, used by actions 23 and 24; for example, 50 gives the full height and 0
		// gives half.
		int step = wv.getHeight() * (prefs.getInt("PINSEEK", 50) + 50) / 100;
		switch (n) {
		case 1:
			startActivityForResult(new Intent(this, CombinedBookmarks.class).putExtra("TAB", 1), REQ_SCREEN);
			break;
		case 2:
			if (wv.canGoBack()) wv.goBack();
			break;
		case 3:
			if (wv.canGoForward()) wv.goForward();
			break;
		case 4:
			wv.reload();
			break;
		case 5:
			goHome();
			break;
		case 6:
			startActivityForResult(new Intent(this, CombinedBookmarks.class).putExtra("TAB", 0), REQ_SCREEN);
			break;
		case 7:
			startScreen(Memo.class);
			break;
		case 8:
			startScreen(ReadLater.class);
			break;
		case 9:
			addBookmark(wv.getUrl(), tabs.get(cur).get("title"));
			break;
		case 10:
			saveMemo(wv);
			break;
		case 11:
			saveForLater(wv);
			break;
		case 12: {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_SUBJECT, tabs.get(cur).get("title"));
			i.putExtra(Intent.EXTRA_TEXT, wv.getUrl());
			try {
				startActivity(Intent.createChooser(i, getString(R.string.share_with_friends)));
			} catch (ActivityNotFoundException e) {
			}
			break;
		}
		case 13:
			startActivity(new Intent(this, Hatebu.class).putExtra("URL10", wv.getUrl()));
			break;
		case 14:
			startActivityForResult(new Intent(this, BrowserPreferencesPage.class), REQ_SETTING);
			break;
		case 15:
			startActivityForResult(new Intent(this, CombinedBookmarks.class).putExtra("TAB", 2), REQ_SCREEN);
			break;
		case 16:
			startActivity(new Intent(this, AbcMap.class));
			break;
		case 17:
			startActivityForResult(new Intent(this, AppLauncher.class).putExtra("F5", !fullScreen), REQ_SCREEN);
			break;
		case 18:
			startScreen(Bookmarklet.class);
			break;
		case 19:
			wv.zoomIn();
			break;
		case 20:
			wv.zoomOut();
			break;
		case 21:
			wv.pageUp(true);
			break;
		case 22:
			wv.pageDown(true);
			break;
		case 23:
			wv.pinScrollTo(-step);
			break;
		case 24:
			wv.pinScrollTo(step);
			break;
		case 25:
			// Cycles forward: with 3 tabs, tab 2 goes to 0. Action 26 adds the size before the
			// modulo, so tab 0 goes to 2.
			if (webs.size() > 1) showTab((cur + 1) % webs.size());
			break;
		case 26:
			if (webs.size() > 1) showTab((cur + webs.size() - 1) % webs.size());
			break;
		case 27:
			wv.scrollBy(0, -wv.getHeight() / 4);
			break;
		case 28:
			wv.scrollBy(0, wv.getHeight() / 4);
			break;
		case 29:
			wv.scrollBy(-wv.getWidth() / 2, 0);
			break;
		case 30:
			wv.scrollBy(wv.getWidth() / 2, 0);
			break;
		case 31:
			enterUrl(wv.getUrl(), false);
			break;
		case 32:
			// The picked position in qcmenu is itself the action number, so it feeds straight back
			// into ppmenu.
			new AlertDialog.Builder(this).setItems(R.array.qcmenu, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ppmenu(which);
				}
			}).show();
			break;
		case 33:
			fullScreen = !fullScreen;
			setWindowFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN, fullScreen);
			break;
		case 34:
			startActivity(new Intent(this, NoteEditor.class));
			break;
		case 35: {
			ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			if (cm.hasPrimaryClip() && cm.getPrimaryClip().getItemCount() > 0) {
				enterUrl(cm.getPrimaryClip().getItemAt(0).coerceToText(this).toString(), false);
			}
			break;
		}
		case 36:
			wv.stopLoading();
			break;
		case 37:
			// The loop walks from the end so that the indices still to visit stay valid as tabs
			// close.
			for (int i = webs.size() - 1; i >= 0; i--) {
				if (i != cur) closeTab(i);
			}
			break;
		case 38:
			try {
				startActivity(new Intent(android.app.DownloadManager.ACTION_VIEW_DOWNLOADS));
			} catch (ActivityNotFoundException e) {
			}
			break;
		case 39:
			showTabHistory();
			break;
		case 40:
			wv.showFindDialog(null, true);
			break;
		case 41:
			set_ctoast(getString(R.string.app_name));
			break;
		case 42:
			finish();
			break;
		case 43:
			MySingleton.getInstance().clearCache(this);
			MySingleton.getInstance().clearHistory(this);
			finish();
			break;
		case 44:
			// Switches between locked and unspecified orientation; any other requested orientation
			// becomes unspecified.
			setRequestedOrientation(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
					? ActivityInfo.SCREEN_ORIENTATION_LOCKED : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			break;
		case 45:
			startScreen(SetQc.class);
			break;
		case 46:
			startActivityForResult(new Intent(this, GesView.class).putExtra("F5", !fullScreen).putExtra("MSG", true)
					.putExtra("REC", 1).putExtra("STR", 2), REQ_SCREEN);
			break;
		case 47:
			onSearchRequested();
			break;
		case 48: {
			Intent i = new Intent(this, MakeQr.class);
			i.putExtra("url", wv.getUrl());
			startActivity(i);
			break;
		}
		case 49:
			showTabs();
			break;
		case 50:
			pageInfo(wv);
			break;
		case 51:
			closeTab(cur);
			break;
		case 52:
			if (prevTab < webs.size() && prevTab != cur) showTab(prevTab);
			break;
		case 53:
			enterUrl("", true);
			break;
		case 54:
			// The overlay is disabled and neither clickable nor focusable, so touches reach the
			// page beneath it.
			if (darkView == null) {
				darkView = new View(this);
				darkView.setBackgroundColor(Color.argb(128, 0, 0, 0));
				darkView.setClickable(false);
				darkView.setFocusable(false);
				darkView.setEnabled(false);
				frame.addView(darkView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			} else {
				frame.removeView(darkView);
				darkView = null;
			}
			break;
		case 55: {
			String plug = prefs.getString("pre_plug_flg", "A");
			// Writes the stored preference itself: C becomes A, and A or B becomes C. It is then
			// reapplied to this view.
			prefs.edit().putString("pre_plug_flg", plug.equals("C") ? "A" : "C").commit();
			applySettings(wv);
			break;
		}
		case 56:
			ac_tab(webs.size());
			break;
		case 57:
			if (webs.size() < MAX_TAB && wv.getUrl() != null) {
				newTab(wv.getUrl());
			}
			break;
		case 58:
			// Applies to the current view now, and to other tabs at their next applySettings.
			// readPrefs keeps the flip until FLG0 changes.
			imagesOn = !imagesOn;
			wv.getSettings().setLoadsImagesAutomatically(imagesOn);
			wv.getSettings().setBlockNetworkImage(!imagesOn);
			break;
		case 59:
			// jsChoice overrides applySite for every tab from the next load on, until JS_SET
			// changes.
			jsChoice = !wv.getSettings().getJavaScriptEnabled();
			wv.getSettings().setJavaScriptEnabled(jsChoice);
			wv.reload();
			break;
		case 60:
			startActivityForResult(new Intent(this, Trans.class).putExtra("URL15", wv.getUrl() == null ? "" : wv.getUrl()), REQ_SCREEN);
			break;
		case 61:
			// applySettings then adds or removes the embedded TitleBar on this view.
			showTitle = !showTitle;
			applySettings(wv);
			break;
		case 62:
			startScreen(OthBrowser7.class);
			break;
		case 63: {
			ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			cm.setPrimaryClip(android.content.ClipData.newPlainText("url", wv.getUrl()));
			break;
		}
		case 64: {
			int ua = prefs.getInt("UA", 4);
			// Stores UA 6, or 4 when it was 6, and reloads. A pri_ua row for the site still takes
			// precedence.
			prefs.edit().putInt("UA", ua == 6 ? 4 : 6).commit();
			applySite(wv, wv.getUrl() == null ? "" : wv.getUrl());
			wv.reload();
			break;
		}
		case 65:
			FeedUtil.get_rss(wv);
			break;
		case 66:
			loadUrl("feed://all");
			break;
		case 67:
			for (OrochiWebView w : webs) {
				w.reload();
			}
			break;
		default:
			break;
		}
	}

	/** An app launcher slot: 1 this browser (a new tab), 2 mail with the page, others the app's activity. */
	private void launch(int code, String pkg, String cls) {
		// Codes arrive from the app launcher screen via BK_CD. A missing target shows a toast
		// instead.
		try {
			if (code == 1) {
				ppmenu(56);
			} else if (code == 2) {
				Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
				i.putExtra(Intent.EXTRA_SUBJECT, tabs.get(cur).get("title"));
				i.putExtra(Intent.EXTRA_TEXT, getCurrentWebView().getUrl());
				startActivity(i);
			} else if (pkg != null && cls != null) {
				Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
				i.setClassName(pkg, cls);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
		} catch (ActivityNotFoundException e) {
			set_ctoast(getString(R.string.app_l0));
		}
	}

	/**
	 * Updates the bookmark of the page's URL, or puts the page at the top level of the bookmarks,
	 * as Bookmark's own adds do. The start page (about:) is no bookmark.
	 */
	private void addBookmark(String url, String title) {
		if (url == null || url.length() == 0 || url.startsWith("about:")) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("url", url);
		cv.put("title", title == null || title.length() == 0 ? url : title);
		// An existing bookmark row (istype B) with this URL gets the new title. Otherwise a row is
		// inserted at parent 0, position 0. The toast shows in both cases.
		if (odb.getWritableDatabase().update("bookmarks2", cv, "istype='B' and url = ?", new String[] { url }) == 0) {
			cv.put("istype", "B");
			cv.put("parent", 0);
			cv.put("position", 0);
			cv.put("last_time", now());
			cv.put("st_no", 0);
			odb.getWritableDatabase().insert("bookmarks2", null, cv);
		}
		set_ctoast(getString(R.string.bmn_msg8));
	}

	/** Title and URL of the page, with a button to its source (SrcView, with this tab's user agent). */
	private void pageInfo(final WebView wv) {
		View v = getLayoutInflater().inflate(R.layout.dialog_page_info, null);
		((android.widget.TextView) v.findViewById(R.id.title)).setText(tabs.get(cur).get("title"));
		((android.widget.TextView) v.findViewById(R.id.url)).setText(wv.getUrl());
		// The OK button has no listener; it only closes the dialog.
		final Dialog d = new AlertDialog.Builder(this).setView(v).setPositiveButton(R.string.ok, null).show();
		v.findViewById(R.id.src_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View b) {
				d.dismiss();
				startActivity(new Intent(Angel.this, SrcView.class).putExtra("SRC_URL", wv.getUrl())
						.putExtra("SRC_MYU", wv.getSettings().getUserAgentString()));
			}
		});
	}

	/** Where saved pages (sdKey pre_rlater_sd) or memos (pre_memo_sd) go: "B" is external storage. */
	private boolean onSd(String key) {
		// A "B" setting still falls back to internal storage when external storage is not mounted.
		return PreferenceManager.getDefaultSharedPreferences(this).getString(key, "A").equals("B")
				&& android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	}

	private java.io.OutputStream openOut(boolean sd, String dir, String name) throws java.io.IOException {
		// Internal files go flat into the app's private directory; external ones go under
		// angel/<dir>, which is created as needed. The caller closes the stream.
		if (!sd) {
			return openFileOutput(name, MODE_PRIVATE);
		}
		java.io.File d = new java.io.File(android.os.Environment.getExternalStorageDirectory().getPath() + "/angel/" + dir);
		d.mkdirs();
		return new java.io.FileOutputStream(new java.io.File(d, name));
	}

	private static String now() {
		// The last_time format these rows use: four-digit year, slashes, then 24-hour time with
		// seconds.
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
	}

	/** The page as it is drawn, as <_id>.jpg of a new memo row. */
	private void saveMemo(WebView wv) {
		boolean sd = onSd("pre_memo_sd");
		ContentValues cv = new ContentValues();
		cv.put("url", wv.getUrl() == null ? "" : wv.getUrl());
		cv.put("sd", sd ? 1 : 0);
		cv.put("last_time", now());
		// The row is inserted first so its _id can name the file. If writing fails, the row is
		// deleted again. A zero-sized view still gives a 1x1 bitmap.
		long id = odb.getWritableDatabase().insert("memo", null, cv);
		Bitmap bmp = Bitmap.createBitmap(Math.max(wv.getWidth(), 1), Math.max(wv.getHeight(), 1), Bitmap.Config.RGB_565);
		wv.draw(new android.graphics.Canvas(bmp));
		try {
			java.io.OutputStream out = openOut(sd, "memo", id + ".jpg");
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			set_ctoast(getString(R.string.bmn_a22));
		} catch (java.io.IOException e) {
			odb.getWritableDatabase().delete("memo", "_id = ?", new String[] { String.valueOf(id) });
			set_ctoast(getString(R.string.set_sd_txt4));
		}
	}

	/** The page's HTML as a new unread readlater row and its file (UTF-8, named by the time). */
	private void saveForLater(final WebView wv) {
		final String url = wv.getUrl();
		final String title = tabs.get(cur).get("title");
		if (url == null) {
			return;
		}
		// The result comes back JSON-encoded, so JSONTokener unquotes the string. A non-string
		// result fails the cast, and an empty page is saved. The file is written before the row,
		// so a failed write leaves no row.
		wv.evaluateJavascript("document.documentElement.outerHTML", new android.webkit.ValueCallback<String>() {
			public void onReceiveValue(String json) {
				String html;
				try {
					html = (String) new org.json.JSONTokener(json).nextValue();
				} catch (Exception e) {
					html = "";
				}
				boolean sd = onSd("pre_rlater_sd");
				// The file is named by the current time in milliseconds.
				String filename = "rl" + System.currentTimeMillis() + ".html";
				try {
					java.io.OutputStream out = openOut(sd, "readlater", filename);
					out.write(html.getBytes("UTF-8"));
					out.close();
				} catch (java.io.IOException e) {
					set_ctoast(getString(R.string.set_sd_txt4));
					return;
				}
				ContentValues cv = new ContentValues();
				cv.put("moji", "UTF-8");
				cv.put("filename", filename);
				cv.put("title", title == null || title.length() == 0 ? url : title);
				cv.put("url", url);
				cv.put("sd", sd ? 1 : 0);
				cv.put("midoku", 0);
				cv.put("arg", 0);
				cv.put("last_time", now());
				cv.put("flg", 0);
				odb.getWritableDatabase().insert("readlater", null, cv);
				set_ctoast(getString(R.string.bmn_a22));
			}
		});
	}

	/** A box for a URL (or words to search); find=true searches the page for the text instead. */
	private void enterUrl(String text, final boolean find) {
		final EditText edit = new EditText(this);
		edit.setSingleLine(true);
		edit.setText(text == null ? "" : text);
		new AlertDialog.Builder(this).setTitle(find ? R.string.search : R.string.inputurl_title).setView(edit)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Blank input does nothing. Find mode highlights every match in the current
					// tab.
					String s = edit.getText().toString().trim();
					if (s.length() == 0) {
						return;
					}
					if (find) {
						getCurrentWebView().findAllAsync(s);
					} else {
						loadUrl(toUrl(s));
					}
				}
			}).setNegativeButton(R.string.cancel, null).show();
	}

	/** Words that are no URL become a search with the engine SENGINE names. */
	private String toUrl(String s) {
		if (s.contains("://") || s.startsWith("about:")) {
			return s;
		}
		if (android.util.Patterns.WEB_URL.matcher(s).matches()) {
			return "http://" + s;
		}
		int eng = PreferenceManager.getDefaultSharedPreferences(this).getInt("SENGINE", 0);
		String q = Uri.encode(s);
		return eng == 1 ? "http://m.yahoo.com/search/?q=" + q : eng == 2 ? "http://m.bing.com/search/?q=" + q : "http://www.google.com/m?q=" + q;
	}

	// ---------------------------------------------------------------- results of the screens

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each extra is checked on its own, so one result can trigger several of the steps below
		// in this order.
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null || data.getExtras() == null) {
			return;
		}
		Bundle b = data.getExtras();
		if (b.getString("let_flg") != null) {
			// The bookmarklet's src is loaded straight into the current tab, bypassing loadUrl's
			// feed and site handling.
			Cursor c = odb.getReadableDatabase().rawQuery("select src from booklet where _id = ?", new String[] { b.getString("let_flg") });
			if (c.moveToFirst() && c.getString(0).length() > 0) {
				getCurrentWebView().loadUrl(c.getString(0));
			}
			c.close();
		}
		if (b.getInt("RESTORE") == 1) {
			Intent i = new Intent(this, AngelRestore.class);
			i.putExtra("DIR", b.getString("FILE"));
			startActivity(i);
		}
		if (b.containsKey("BK_CD")) {
			launch(b.getInt("BK_CD"), b.getString("BK_PKG"), b.getString("BK_CLASS"));
		}
		if (b.getString("G_NAME") != null) {
			// Action 0 loads atr1 as a URL. Actions 1 to 11 map through GESTURE_ACTIONS to a quick
			// action; for example, 6 runs 56, a new tab. Larger numbers do nothing.
			Cursor c = odb.getReadableDatabase().rawQuery("select action, atr1 from gesture_db where name = ?", new String[] { b.getString("G_NAME") });
			if (c.moveToFirst()) {
				int action = c.getInt(0);
				if (action == 0) {
					loadUrl(c.getString(1));
				} else if (action < GESTURE_ACTIONS.length) {
					ppmenu(GESTURE_ACTIONS[action]);
				}
			}
			c.close();
		}
		if (b.getString("TRANS_URL") != null) {
			loadUrl(b.getString("TRANS_URL"));
		}
		if (b.getString("URL") != null) {
			// RTF 1 asks for a new tab; at nine tabs the page replaces the current one.
			if (b.getInt("RTF") == 1 && webs.size() < MAX_TAB) {
				newTab(b.getString("URL"));
			} else {
				loadUrl(b.getString("URL"));
			}
		}
		String url = b.getString("BACK_URL");
		if (url != null) {
			if (url.equals("RESULT_01")) {
				String[] urls = b.getStringArray("book_urls");
				// Each of book_urls gets its own tab until nine are open; the rest are dropped.
				for (int i = 0; urls != null && i < urls.length && webs.size() < MAX_TAB; i++) {
					newTab(urls[i]);
				}
			} else if (b.getBoolean("NEW_TAB") && webs.size() < MAX_TAB) {
				newTab(url);
			} else {
				loadUrl(url);
			}
		}
	}
}
