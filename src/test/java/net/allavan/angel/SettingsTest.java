/*
 * Checks that the settings screens write values Angel applies. Covered are Setting1's spinners and
 * check boxes, the download folder, the proxy and start slots, and history clearing. Also covered
 * are URL rules that hand pages to another app, per-site user agents with a JavaScript list, and
 * the default-apps list. Settings flow through the application's default SharedPreferences, which
 * the tests also write directly; an Angel built or resumed afterwards reads them. Dialogs are
 * reached as ShadowAlertDialog's latest dialog, so each step must open its dialog just before
 * answering it.
 */
package net.allavan.angel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Rule
	public final TestRule background = Run.backgroundDone();

	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// The browser provider answers the ABrowser content URIs that the history update and the
		// bookmark query use.
		Robolectric.setupContentProvider(net.allavan.angel.stub.BrowserProvider.class, "browser");
		// This is the same store the settings screens and Angel read, so writing it here has the
		// same effect as choosing a setting.
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private ActivityController<Angel> angel(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		i.setClassName("net.allavan.angel", "net.allavan.angel.Angel");
		return Robolectric.buildActivity(Angel.class, i).setup();
	}

	/**
	 * Fills the text field and confirms the latest dialog; idling the main looper lets work posted
	 * by the click handler finish before the test reads its result.
	 */
	private static void ok(EditText edit, String text) {
		edit.setText(text);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void setting1ChangesTakeEffectInAngelOnReturn() {
		ActivityController<Angel> c = angel("http://one.example/");
		c.get().ppmenu(14);
		Intent started = Shadows.shadowOf(c.get()).getNextStartedActivity();
		assertEquals(BrowserPreferencesPage.class.getName(), started.getComponent().getClassName());
		// Pausing Angel while Setting1 runs and resuming it afterwards follows the order of a real
		// return, in which Angel picks up changed settings on resume.
		c.pause();

		ActivityController<Setting1> s = Robolectric.buildActivity(Setting1.class).setup();
		((Spinner) s.get().findViewById(R.id.txt_select)).setSelection(0);
		((Spinner) s.get().findViewById(R.id.browser_select)).setSelection(6);
		((Spinner) s.get().findViewById(R.id.ini_page)).setSelection(2);
		((android.widget.CheckBox) s.get().findViewById(R.id.rotate_checkbox)).setChecked(true);
		((android.widget.CheckBox) s.get().findViewById(R.id.keeps_checkbox)).setChecked(true);
		((android.widget.CheckBox) s.get().findViewById(R.id.show_stbar)).setChecked(false);
		// Runs selection callbacks that the spinners posted, before Setting1 is paused.
		ShadowLooper.idleMainLooper();
		s.pause();

		c.resume();
		WebSettings ws = c.get().getCurrentWebView().getSettings();
		// The assertions pair text choice 0 with the largest text size and browser choice 6 with
		// the agent text checked. They pair the rotate box with a locked orientation, and the
		// keep-screen box and the cleared status-bar box with the two window flags.
		assertEquals(WebSettings.TextSize.LARGEST, ws.getTextSize());
		assertTrue(ws.getUserAgentString().contains("Windows"));
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LOCKED, c.get().getRequestedOrientation());
		int flags = c.get().getWindow().getAttributes().flags;
		// Masking with both flags ignores any other window flags while still requiring both bits
		// to be set.
		assertEquals(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
				flags & (android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN));

		// An Angel started without an intent shows the start-page setting: with choice 2 it loads
		// about:blank and no HTML data.
		Angel blank = Robolectric.buildActivity(Angel.class).setup().get();
		assertEquals("about:blank", Shadows.shadowOf(blank.getCurrentWebView()).getLastLoadedUrl());
		assertEquals(null, Shadows.shadowOf(blank.getCurrentWebView()).getLastLoadDataWithBaseURL());
	}

	@Test
	public void downloadFolderProxyAndStartSlots() {
		Setting2 s2 = Robolectric.buildActivity(Setting2.class).setup().get();
		FileSelectPreference dir = (FileSelectPreference) s2.findPreference("DL_DIR2");
		// Choosing a folder in the file list stores its path under DL_DIR2 at once.
		dir.onClickFileList(new File("/sdcard/mine"));
		assertEquals("/sdcard/mine", prefs.getString("DL_DIR2", ""));

		ActivityController<SetPro> pro = Robolectric.buildActivity(SetPro.class).setup();
		((android.widget.CheckBox) pro.get().findViewById(R.id.enable_pro)).setChecked(true);
		((EditText) pro.get().findViewById(R.id.pro_host)).setText("proxy.example");
		((EditText) pro.get().findViewById(R.id.pro_port)).setText("8080");
		// SetPro is paused before Angel is built, the order in which a user leaves that screen.
		pro.pause();

		prefs.edit().putInt("START_SET", 3).putInt("CS_HOME_TYPE0", 2).putString("CS_HOME_URL0", "http://slot.example/")
			.putInt("CS_HOME_TYPE1", 3).putInt("CS_HOME_TYPE2", 4).commit();
		Angel a = Robolectric.buildActivity(Angel.class).setup().get();
		// Angel applies the proxy as JVM-wide system properties.
		assertEquals("proxy.example", System.getProperty("http.proxyHost"));
		assertEquals("8080", System.getProperty("http.proxyPort"));
		// System properties outlive the test, so clearing them keeps the proxy from reaching tests
		// that run later in the same JVM.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		// With START_SET 3 and slot 0 holding a URL, ppmenu(26) is expected to load that slot's
		// address.
		a.ppmenu(26);
		assertEquals("http://slot.example/", Shadows.shadowOf(a.getCurrentWebView()).getLastLoadedUrl());
	}

	@Test
	public void clearHistoryAsksThenClears() {
		// Records a visited page so the clear has history to remove.
		ABrowser.updateVisitedHistory(RuntimeEnvironment.getApplication().getContentResolver(), "http://seen.example/", "Seen");
		Angel a = angel("http://one.example/").get();
		Setting2 s2 = Robolectric.buildActivity(Setting2.class).setup().get();
		ClearDataPreference p = (ClearDataPreference) s2.findPreference("privacy_clear_history");
		// PreferenceScreen dispatches clicks by adapter position, so the preference is clicked at
		// the index found by indexOf.
		s2.getPreferenceScreen().onItemClick(null, null, indexOf(s2, p), 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		android.database.Cursor cur = a.getContentResolver().query(ABrowser.BOOKMARKS_URI, null, null, null, null);
		// The bookmarks URI must return no rows after the clear, and the WebView's own back list
		// must have been cleared too.
		assertEquals(0, cur.getCount());
		cur.close();
		assertTrue(Shadows.shadowOf(a.getCurrentWebView()).wasClearHistoryCalled());
	}

	/**
	 * Finds a preference in the screen's root adapter by identity; a missing one fails the test
	 * with its key as the message.
	 */
	private static int indexOf(Setting2 s2, android.preference.Preference p) {
		android.widget.ListAdapter ad = s2.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			if (ad.getItem(i) == p) {
				return i;
			}
		}
		throw new AssertionError(p.getKey());
	}

	@Test
	public void urlRuleSendsMatchingPagesToTheChosenApp() {
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.example.video";
		ri.activityInfo.name = "com.example.video.Player";
		ri.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		ri.activityInfo.applicationInfo.packageName = "com.example.video";
		ri.nonLocalizedLabel = "Player";
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://video.example/watch"));
		// Registering a resolver entry for this exact VIEW intent makes the package manager offer
		// the player as a handler for the video URL.
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, ri);

		OthBrowser3 o3 = Robolectric.buildActivity(OthBrowser3.class).setup().get();
		Shadows.shadowOf(o3.getListView()).performItemClick(0);
		// Row 0 of OthBrowser3 asks for a URL in a dialog whose view is the EditText; confirming
		// it starts OthBrowser4 to pick the app.
		ok((EditText) Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), "http://video.example/watch");
		Intent pick = Shadows.shadowOf(o3).getNextStartedActivity();
		assertEquals(OthBrowser4.class.getName(), pick.getComponent().getClassName());
		OthBrowser4 o4 = Robolectric.buildActivity(OthBrowser4.class, pick).setup().get();
		Shadows.shadowOf(o4.getListView()).performItemClick(1);
		// OthBrowser4's own result code and intent are passed back, so OthBrowser3 stores the
		// choice that was returned.
		Shadows.shadowOf(o3).receiveResult(pick, Shadows.shadowOf(o4).getResultCode(), Shadows.shadowOf(o4).getResultIntent());

		Angel a = angel("http://one.example/").get();
		// The rule was entered without a query, yet it must catch a URL that extends it: the
		// WebViewClient claims the load and starts the player instead.
		boolean handled = Shadows.shadowOf(a.getCurrentWebView()).getWebViewClient().shouldOverrideUrlLoading(a.getCurrentWebView(), "http://video.example/watch?v=1");
		assertTrue(handled);
		assertEquals("com.example.video.Player", Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void perSiteUserAgentAndJavaScriptList() {
		OthBrowser5 o5 = Robolectric.buildActivity(OthBrowser5.class).setup().get();
		Shadows.shadowOf(o5.getListView()).performItemClick(0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.priua_url)).setText("ipad.example");
		((Spinner) d.findViewById(R.id.priua_select)).setSelection(5);
		// Confirming stores the host with agent choice 5; the assertions below expect that agent
		// on the ipad.example page only.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// With JS_SET 2, the hosts entered in OthBrowser7 are expected to be the ones where
		// JavaScript runs; other sites start with it off.
		prefs.edit().putInt("JS_SET", 2).commit();
		OthBrowser7 o7 = Robolectric.buildActivity(OthBrowser7.class).setup().get();
		Shadows.shadowOf(o7).clickMenuItem(0);
		ok((EditText) Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), "js.example");

		Angel a = angel("http://ipad.example/page").get();
		WebSettings ws = a.getCurrentWebView().getSettings();
		assertTrue(ws.getUserAgentString().contains("iPad"));
		assertFalse(ws.getJavaScriptEnabled());
		// The same WebSettings object is checked again after loading another host, which shows
		// both settings switch per page: JavaScript turns on and the chosen agent is dropped.
		a.loadUrl("http://js.example/");
		assertTrue(ws.getJavaScriptEnabled());
		assertFalse(ws.getUserAgentString().contains("iPad"));
	}

	@Test
	public void startSlotDoubleTapChoiceAndDefaultApps() throws Exception {
		OthBrowser6 slots = Robolectric.buildActivity(OthBrowser6.class).setup().get();
		Shadows.shadowOf(slots.getListView()).performItemClick(1);
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		prefs.edit().putInt("START_SET", 3).commit();

		Setting3 s3 = Robolectric.buildActivity(Setting3.class).setup().get();
		android.preference.ListPreference tap = (android.preference.ListPreference) s3.findPreference("pre_st_02");
		tap.setValue("E");
		Angel a = Robolectric.buildActivity(Angel.class).setup().get();
		// The double-tap choice written through Setting3 must reach the field Angel fills at
		// startup.
		assertEquals("E", a.doubleTapAction);
		assertEquals("feed://all", Shadows.shadowOf(a.getCurrentWebView()).getLastLoadDataWithBaseURL().historyUrl);

		android.content.IntentFilter f = new android.content.IntentFilter(Intent.ACTION_VIEW);
		f.addCategory(Intent.CATEGORY_BROWSABLE);
		f.addDataScheme("http");
		android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// Two preferred activities, one for browsable http links and one for PNG images, give
		// PriApplist exactly two default apps to list.
		pm.addPreferredActivity(f, android.content.IntentFilter.MATCH_CATEGORY_SCHEME,
				null, new android.content.ComponentName("com.example.other", "com.example.other.Browser"));
		android.content.IntentFilter img = new android.content.IntentFilter(Intent.ACTION_VIEW, "image/png");
		img.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addPreferredActivity(img, android.content.IntentFilter.MATCH_CATEGORY_TYPE,
				null, new android.content.ComponentName("com.example.viewer", "com.example.viewer.View"));
		final PriApplist list = Robolectric.buildActivity(PriApplist.class).setup().get();
		// PriApplist fills its list in the background, so the loop polls up to 100 rounds of 20 ms
		// for both rows.
		for (int i = 0; i < 100 && list.getListAdapter().getCount() < 2; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(2, list.getListAdapter().getCount());
		assertEquals("[Web browser]", list.getDefaultApps().get(0).getCategories().toString());
		assertEquals("[Image viewer]", list.getDefaultApps().get(1).getCategories().toString());
		// Two reloads started back to back must still leave two rows, not duplicates, once the
		// background work ends.
		list.loadList(new android.os.Handler());
		list.loadList(new android.os.Handler());
		Run.waitFor(Run::noBackgroundWork);
		ShadowLooper.idleMainLooper();
		assertEquals(2, list.getListAdapter().getCount());
		Shadows.shadowOf(list.getListView()).performItemClick(0);
		Intent details = Shadows.shadowOf(list).getNextStartedActivity();
		// Clicking a row opens that app's details through a package: URI naming it.
		assertEquals("package:com.example.other", details.getDataString());
	}
}
