/*
 * Robolectric tests that drive Angel through ppmenu calls, its dialogs, the pie control and raw
 * touch events. They read the outcome from the current web view's shadow (last loaded URL, goBack
 * and reload counts), its settings and the default shared preferences. Each test starts its own
 * Angel. countTabs always returns with the tab it began on current.
 */
package net.allavan.angel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class TabsAndPieTest {

	@Rule
	public final TestRule background = Run.backgroundDone();

	private Angel start(String url) {
		return Run.angelAt(url).get();
	}

	private static String url(Angel a) {
		return Shadows.shadowOf(a.getCurrentWebView()).getLastLoadedUrl();
	}

	@Test
	public void tabsOpenSwitchDuplicateAndClose() {
		Angel a = start("http://one.example/");
		a.ppmenu(57);
		assertEquals("http://one.example/", url(a));
		a.loadUrl("http://two.example/");
		a.ppmenu(56);
		// By the asserts, after these calls tab 0 shows one.example and a single ppmenu(25) step
		// from it shows two.example.
		a.ac_tab(0);
		assertEquals("http://one.example/", url(a));
		a.ppmenu(25);
		assertEquals("http://two.example/", url(a));

		a.ppmenu(49);
		Dialog list = ShadowDialog.getLatestDialog();
		list.findViewById(R.id.close1).performClick();
		assertEquals("http://two.example/", url(a));
		list.findViewById(R.id.ll2).performClick();
		assertEquals(2, countTabs(a));
		a.ppmenu(51);
		// Two ppmenu(51) calls from two tabs must leave one, so the second call may not remove the
		// last tab.
		a.ppmenu(51);
		assertEquals(1, countTabs(a));
	}

	/**
	 * Steps with ppmenu(25) until the first web view is current again, so that step must go round
	 * every tab in a ring, or the loop never ends. Example: with tabs A and B and A current, one
	 * step gives B (n = 2), the next gives A, and it returns 2.
	 */
	private static int countTabs(Angel a) {
		int n = 1;
		View first = a.getCurrentWebView();
		for (a.ppmenu(25); a.getCurrentWebView() != first; a.ppmenu(25)) {
			n++;
		}
		return n;
	}

	@Test
	public void tabHistoryGoesToTheChosenEntry() {
		Angel a = start("http://one.example/");
		Shadows.shadowOf(a.getCurrentWebView()).pushEntryToHistory("http://one.example/");
		Shadows.shadowOf(a.getCurrentWebView()).pushEntryToHistory("http://two.example/");
		// Two pushed entries leave two.example current; picking row 0 of the two-row list must
		// cost exactly one goBack.
		a.ppmenu(39);
		ListView lv = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertEquals(2, lv.getCount());
		Shadows.shadowOf(lv).performItemClick(0);
		assertEquals(1, Shadows.shadowOf(a.getCurrentWebView()).getGoBackInvocations());
	}

	@Test
	public void choiceSetInSetQcShowsItsIconAndRunsItsAction() {
		ActivityController<SetQc> qc = Robolectric.buildActivity(SetQc.class).setup();
		((Spinner) qc.get().findViewById(R.id.qc_setmenu0)).setSelection(56);
		// Idling runs the main looper so the spinner's selection reaches its listener before the
		// activity is torn down and PPMENU0 is read.
		ShadowLooper.idleMainLooper();
		qc.pause().stop().destroy();
		assertEquals(56, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("PPMENU0", 0));

		Angel a = start("http://one.example/");
		PieControlPhone pie = pieOf(a);
		pie.open(10, 10);
		TextView first = (TextView) pie.mPie.getItems().get(0).getView();
		// Element 1 of getCompoundDrawables is the top drawable, so the icon must sit above the
		// label.
		assertEquals(R.drawable.qc_newtab, Shadows.shadowOf(first.getCompoundDrawables()[1]).getCreatedFromResId());
		assertEquals("New tab", first.getText().toString());
		first.performClick();
		assertEquals(2, countTabs(a));
	}

	@Test
	public void pieOpenedFirstFromTheRightEdgeStaysOnTheScreen() {
		PieControlPhone pie = pieOf(start("http://one.example/"));
		View shownIn = (View) pie.mPie.getParent();
		// A touch 4 px from the right edge leaves almost no room on that side, yet every item must
		// lie fully inside the parent. The check uses layout-params sizes, which are pixels only
		// while they are not MATCH_PARENT or WRAP_CONTENT.
		pie.open(shownIn.getWidth() - 4, shownIn.getHeight() / 2);
		assertEquals(7, pie.mPie.getItems().size());
		for (net.allavan.angel.view.PieItem item : pie.mPie.getItems()) {
			View v = item.getView();
			assertTrue(v.getTranslationX() >= 0 && v.getTranslationX() + v.getLayoutParams().width <= shownIn.getWidth());
			assertTrue(v.getTranslationY() >= 0 && v.getTranslationY() + v.getLayoutParams().height <= shownIn.getHeight());
		}
	}

	private static boolean titleShown(Angel a) {
		OrochiWebView wv = a.getCurrentWebView();
		return wv.getChildCount() > 0 && wv.getChildAt(0) instanceof TitleBar;
	}

	@Test
	public void imagesJavaScriptAndTitleChoicesHoldUntilTheirSettingChanges() {
		ActivityController<Angel> c = Run.angelAt("http://one.example/");
		Angel a = c.get();
		// ws is fetched once, so the asserts need the same web view to stay current through the
		// resumes and the load.
		WebSettings ws = a.getCurrentWebView().getSettings();
		a.ppmenu(58);
		a.ppmenu(59);
		a.ppmenu(61);
		c.pause().resume();
		a.loadUrl("http://two.example/");
		assertFalse(ws.getLoadsImagesAutomatically());
		assertFalse(ws.getJavaScriptEnabled());
		assertFalse(titleShown(a));

		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		// This write and resume give the app a baseline. The next write changes all three values,
		// and that change must override the choices made through ppmenu above.
		prefs.edit().putBoolean("FLG0", false).putInt("JS_SET", 1).putBoolean("SHOW_TITLEBAR", false).commit();
		c.pause().resume();
		prefs.edit().putBoolean("FLG0", true).putInt("JS_SET", 0).putBoolean("SHOW_TITLEBAR", true).commit();
		c.pause().resume();
		assertTrue(ws.getLoadsImagesAutomatically());
		assertTrue(ws.getJavaScriptEnabled());
		assertTrue(titleShown(a));
	}

	/**
	 * Depth-first search of v's tree, v included, for the first ListView; null when there is none.
	 */
	private static ListView listIn(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				ListView found = listIn(g.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Any reflection failure, such as a renamed field or a value of another type, fails the test
	 * as an AssertionError.
	 */
	private static PieControlPhone pieOf(Angel a) {
		try {
			java.lang.reflect.Field f = Angel.class.getDeclaredField("pie");
			f.setAccessible(true);
			return (PieControlPhone) f.get(a);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void touch(View v, int action, long down, long at, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void doubleTapFlingAndPullDownRunTheirActions() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pre_st_02", "I").commit();
		Angel a = start("http://one.example/");
		OrochiWebView wv = a.getCurrentWebView();
		long t = SystemClock.uptimeMillis();
		touch(wv, MotionEvent.ACTION_DOWN, t, t, 100, 300);
		touch(wv, MotionEvent.ACTION_UP, t, t + 30, 100, 300);
		touch(wv, MotionEvent.ACTION_DOWN, t + 100, t + 100, 100, 300);
		touch(wv, MotionEvent.ACTION_UP, t + 100, t + 130, 100, 300);
		assertEquals(2, countTabs(a));

		wv = a.getCurrentWebView();
		Shadows.shadowOf(wv).setCanGoBack(true);
		// Starting 500 ms later keeps this gesture apart from the taps above. All four events
		// share down time t: a 300 px swipe to the right in 30 ms that must go back once.
		t = SystemClock.uptimeMillis() + 500;
		touch(wv, MotionEvent.ACTION_DOWN, t, t, 100, 300);
		touch(wv, MotionEvent.ACTION_MOVE, t, t + 10, 200, 300);
		touch(wv, MotionEvent.ACTION_MOVE, t, t + 20, 300, 300);
		touch(wv, MotionEvent.ACTION_UP, t, t + 30, 400, 300);
		assertEquals(1, Shadows.shadowOf(wv).getGoBackInvocations());

		// With the page scrolled 200 px above its top, a still press held for 400 ms must reload
		// once.
		wv.scrollTo(0, -200);
		t = SystemClock.uptimeMillis() + 1000;
		touch(wv, MotionEvent.ACTION_DOWN, t, t, 100, 300);
		touch(wv, MotionEvent.ACTION_UP, t, t + 400, 100, 300);
		assertEquals(1, Shadows.shadowOf(wv).getReloadInvocations());
	}
}
