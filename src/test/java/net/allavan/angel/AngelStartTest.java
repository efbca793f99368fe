package net.allavan.angel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AngelStartTest {

	@Test
	public void viewIntentThroughAnzelLoadsTheUrlInAngel() {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/page"));
		Anzel anzel = Robolectric.buildActivity(Anzel.class, view).create().get();
		ShadowActivity shadow = Shadows.shadowOf(anzel);
		Intent toAngel = shadow.getNextStartedActivity();
		assertEquals("net.allavan.angel.Angel", toAngel.getComponent().getClassName());
		Angel angel = Robolectric.buildActivity(Angel.class, toAngel).setup().get();
		assertNotNull(angel.getCurrentWebView());
		assertEquals("http://example.com/page", Shadows.shadowOf(angel.getCurrentWebView()).getLastLoadedUrl());
	}
}
