/*
 * Robolectric tests of Angel's web-service features against stub HTTP servers that each test
 * starts and fills; every test begins with an Angel at page.example. Robolectric only records
 * started activities, so each test builds the started one from its recorded intent. Results that
 * come later are awaited with Run.waitFor.
 */
package net.allavan.angel;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import net.allavan.angel.stub.ChatBackendServer;
import net.allavan.angel.stub.HatenaServer;
import net.allavan.angel.stub.TranslatorServer;

@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {

	@Rule
	public final TestRule background = Run.backgroundDone();

	private Angel angel;

	@Before
	public void setUp() {
		angel = Run.angelAt("http://page.example/").get();
	}

	@Test
	public void hatenaCommentsAreShownAndCopied() throws Exception {
		HatenaServer hatena = HatenaServer.start();
		// alice's bookmark has a comment and bob's an empty one. From these, the title must read
		// 2(1) users, and row 0 must copy alice's comment.
		hatena.bookmark("http://page.example/", "alice", "great read", "news", "web");
		hatena.bookmark("http://page.example/", "bob", "");
		angel.ppmenu(13);
		final Hatebu h = Robolectric.buildActivity(Hatebu.class, Shadows.shadowOf(angel).getNextStartedActivity()).setup().get();
		Run.waitFor(() -> h.getListAdapter() != null);
		assertEquals("2(1) users", h.getTitle().toString());
		Shadows.shadowOf(h.getListView()).performItemClick(0);
		ClipboardManager cm = (ClipboardManager) angel.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("great read", cm.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void pageTranslationOpensInAngel() {
		angel.ppmenu(60);
		Intent open = Shadows.shadowOf(angel).getNextStartedActivityForResult().intent;
		Trans t = Robolectric.buildActivity(Trans.class, open).setup().get();
		((Spinner) t.findViewById(R.id.to_language)).setSelection(1);
		ShadowLooper.idleMainLooper();
		t.findViewById(R.id.go_language).performClick();
		Shadows.shadowOf(angel).receiveResult(open, Activity.RESULT_OK, Shadows.shadowOf(t).getResultIntent());
		assertEquals("http://translate.google.com/translate?sl=auto&tl=ja&u=http%3A%2F%2Fpage.example%2F",
				Shadows.shadowOf(angel.getCurrentWebView()).getLastLoadedUrl());
	}

	@Test
	public void typedTextIsTranslatedAndAFailureIsShown() throws Exception {
		TranslatorServer.start();
		final Trans t = Robolectric.buildActivity(Trans.class, new Intent(angel, Trans.class).putExtra("URL15", "")).setup().get();
		((EditText) t.findViewById(R.id.original_text)).setText("Hello & world");
		((Spinner) t.findViewById(R.id.to_language)).setSelection(2);
		// Idling lets the spinner selection reach Trans before Go is clicked.
		ShadowLooper.idleMainLooper();
		t.findViewById(R.id.go_language).performClick();
		final TextView out = (TextView) t.findViewById(R.id.translated_text);
		// The & must come back unchanged in the result.
		Run.waitFor(() -> out.getText().toString().equals("bonjour & monde"));
		t.findViewById(R.id.share_btn).performClick();
		Intent share = Shadows.shadowOf(t).getNextStartedActivity();
		assertEquals("bonjour & monde", share.getStringExtra(Intent.EXTRA_TEXT));

		((Spinner) t.findViewById(R.id.to_language)).setSelection(12);
		ShadowLooper.idleMainLooper();
		t.findViewById(R.id.go_language).performClick();
		// Row 12 must end in the translation_error text rather than a translation.
		Run.waitFor(() -> out.getText().toString().equals(t.getString(R.string.translation_error)));
	}

	@Test
	public void sharedPostImageIsShownAndSaved() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A real 20×10 JPEG, so the image served for id 42 can be decoded.
		Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		ChatBackendServer.start().store("42", jpeg.toByteArray());
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		File dir = new File(angel.getFilesDir(), "dl");
		android.preference.PreferenceManager.getDefaultSharedPreferences(angel).edit().putString("DL_DIR2", dir.getPath()).commit();

		final AbcLink link = Robolectric.buildActivity(AbcLink.class, new Intent(angel, AbcLink.class).putExtra("LIB", "42")).setup().get();
		Run.waitFor(() -> org.robolectric.util.ReflectionHelpers.getField(link, "image") != null);
		link.save_sd("post.jpg", 0);
		final File saved = new File(dir, "post.jpg");
		// Waited for, since the file need not have content when save_sd returns.
		Run.waitFor(() -> saved.length() > 0);
		// A name under a folder missing from dl must fail, and its toast is read right after
		// save_sd returns, with no wait.
		link.save_sd("missing/post.jpg", 0);
		assertEquals(angel.getString(R.string.set_sd_txt4), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
