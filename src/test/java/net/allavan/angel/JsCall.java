/*
 * Looks the bridge method up by name with one String parameter, so a wrong name throws
 * NoSuchMethodException, then invokes it.
 */
package net.allavan.angel;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Calls a method of the object that Angel's tab hands to page scripts as "android", as a page would. */
final class JsCall {

	private JsCall() {
	}

	static void call(Angel angel, String method, String arg) throws Exception {
		Object bridge = Shadows.shadowOf(angel.getCurrentWebView()).getJavascriptInterface("android");
		java.lang.reflect.Method m = bridge.getClass().getMethod(method, String.class);
		m.setAccessible(true);
		m.invoke(bridge, arg);
		// Lets work posted to the main looper finish before the caller asserts.
		ShadowLooper.idleMainLooper();
	}
}
