package net.allavan.angel;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric starts no activities inside a TabActivity; this starts a tab's activity with the
 * host as its parent, as the host's LocalActivityManager does on a phone.
 */
final class TabChild {

	private TabChild() {
	}

	static <T extends Activity> T start(Activity host, Class<T> cls) {
		ActivityController<T> c = Robolectric.buildActivity(cls, new Intent(host, cls));
		ReflectionHelpers.setField(c.get(), "mParent", host);
		return c.setup().get();
	}
}
