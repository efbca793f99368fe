/*
 * Runs as a JUnit test so that Robolectric can host the app. After the servers and the browser
 * provider are up, it builds the intent the launcher would send, starts that activity visibly,
 * renders its window into a 480 by 800 bitmap and reports what the current tab shows.
 */
package net.allavan.angel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not a test: starts the stand-in servers of stubs/, does the
 * launcher's part (the MAIN/LAUNCHER activity of the manifest, or a VIEW of -Durl through Anzel),
 * writes target/angel.png and prints the URL the current tab loaded.
 */
@RunWith(HttpClientRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMain {

	@Test
	public void start() throws Exception {
		Robolectric.setupContentProvider(net.allavan.angel.stub.BrowserProvider.class, "browser");
		net.allavan.angel.stub.QrChartServer.start();
		net.allavan.angel.stub.GoogleBookmarksServer.start();
		net.allavan.angel.stub.HatenaServer.start();
		net.allavan.angel.stub.TranslatorServer.start();
		net.allavan.angel.stub.ChatBackendServer.start();
		net.allavan.angel.stub.FoursquareServer.start();
		String url = System.getProperty("url", "");
		Intent intent;
		if (url.length() > 0) {
			Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// Only create runs on Anzel; the activity it starts next carries the intent that Angel
			// receives.
			Activity anzel = Robolectric.buildActivity(Anzel.class, view).create().get();
			intent = Shadows.shadowOf(anzel).getNextStartedActivity();
		} else {
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("net.allavan.angel");
			// The launcher activity is looked up rather than named; the first match is taken and
			// made explicit.
			List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
			intent = main.setClassName("net.allavan.angel", found.get(0).activityInfo.name);
		}
		// The activity class is loaded by name from the resolved intent, and the cast fails unless
		// that class is Angel.
		Angel angel = (Angel) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().visible().get();
		View root = angel.getWindow().getDecorView();
		// Nothing lays out the window without a screen, so it is measured and laid out at exactly
		// 480 by 800 before drawing; native graphics mode makes the draw produce real pixels.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File png = new File("target/angel.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		String loaded = Shadows.shadowOf(angel.getCurrentWebView()).getLastLoadedUrl();
		// A null last URL means the page came through loadDataWithBaseURL, so that call's history
		// URL is printed instead.
		System.out.println("Angel loaded: " + (loaded != null ? loaded : "(page data) " + Shadows.shadowOf(angel.getCurrentWebView()).getLastLoadDataWithBaseURL().historyUrl));
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
