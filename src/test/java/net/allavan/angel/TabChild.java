package net.allavan.angel;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Robolectric starts no activities inside a TabActivity; this starts a tab's activity with the
 * host as its parent, as the host's LocalActivityManager does on a phone.
 */
final class TabChild {

	private TabChild() {
	}

	static <T extends Activity> T start(Activity host, Class<T> cls) {
		ActivityController<T> c = Robolectric.buildActivity(cls, new Intent(host, cls));
		org.robolectric.Shadows.shadowOf(c.get()).setParent(host);
		return c.setup().get();
	}
}
