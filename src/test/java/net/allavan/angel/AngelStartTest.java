/*
 * Robolectric tests of how the app starts. An intent goes to Anzel, which must start Angel. Angel
 * is then built with that forwarded intent, and each test checks what its current web view loaded.
 * The cases are a view intent, reopening the tabs' last pages when START_SET is 1, and the start
 * page chosen from preferences when no URL is given.
 */
package net.allavan.angel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AngelStartTest {

	@Rule
	public final TestRule background = Run.backgroundDone();

	private static Angel throughAnzel(Intent in) {
		// Anzel is only created and not resumed. Its first started activity is read back and must
		// name Angel, and Angel is then fully set up with exactly that intent.
		Anzel anzel = Robolectric.buildActivity(Anzel.class, in).create().get();
		Intent toAngel = Shadows.shadowOf(anzel).getNextStartedActivity();
		assertEquals("net.allavan.angel.Angel", toAngel.getComponent().getClassName());
		return Robolectric.buildActivity(Angel.class, toAngel).setup().get();
	}

	@Test
	public void viewIntentThroughAnzelLoadsTheUrlInAngel() {
		Angel angel = throughAnzel(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/page")));
		assertNotNull(angel.getCurrentWebView());
		assertEquals("http://example.com/page", Shadows.shadowOf(angel.getCurrentWebView()).getLastLoadedUrl());
	}

	@Test
	public void lastPagesOfTheTabsReopen() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("START_SET", 1).commit();
		// The first session opens one page, receives a second through a new intent, and is
		// destroyed before the restart. The second Angel therefore has only what the first one
		// left behind.
		org.robolectric.android.controller.ActivityController<Angel> first = Run.angelAt("http://one.example/");
		first.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://two.example/")));
		first.pause().stop().destroy();
		Angel again = throughAnzel(new Intent(Intent.ACTION_MAIN));
		// The page that arrived last must be the current one after reopening.
		assertEquals("http://two.example/", Shadows.shadowOf(again.getCurrentWebView()).getLastLoadedUrl());
		// After menu command 26 the test expects the other tab's page, so both tabs must have been
		// restored.
		again.ppmenu(26);
		assertEquals("http://one.example/", Shadows.shadowOf(again.getCurrentWebView()).getLastLoadedUrl());
	}

	@Test
	public void withoutAUrlTheStartPageOfTheSettingsOpens() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("SPEED_URL0", "http://dial.example/").putString("SPEED_TITLE0", "Dial").commit();
		Angel dial = throughAnzel(new Intent(Intent.ACTION_MAIN));
		// With speed-dial entries and no home setting, the start page is loaded as HTML data
		// rather than by URL, and that HTML must contain the SPEED_URL0 address.
		assertTrue(Shadows.shadowOf(dial.getCurrentWebView()).getLastLoadDataWithBaseURL().data.contains("http://dial.example/"));

		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("HOME_SET", 2).putString("Home", "http://home.example/").commit();
		Angel home = throughAnzel(new Intent(Intent.ACTION_MAIN));
		assertEquals("http://home.example/", Shadows.shadowOf(home.getCurrentWebView()).getLastLoadedUrl());
	}
}
