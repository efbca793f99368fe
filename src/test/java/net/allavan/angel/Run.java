package net.allavan.angel;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import android.content.Intent;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** What the tests share: Angel started on a URL as Anzel starts it, and waiting for background work. */
final class Run {

	private Run() {
	}

	static ActivityController<Angel> angelAt(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		i.setClassName("net.allavan.angel", "net.allavan.angel.Angel");
		return Robolectric.buildActivity(Angel.class, i).setup();
	}

	/** Runs the main looper until done holds, for up to five seconds. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}
}
