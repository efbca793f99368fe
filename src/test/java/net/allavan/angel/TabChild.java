/*
 * Test helper that builds a tab's activity with Robolectric and hooks it to its host by hand. The
 * parent is set before creation. For an ActivityGroup host, a LocalActivityManager record is
 * written through the framework's private fields, so the group reports the child as current. The
 * two-argument start keys that record by class name.
 */
package net.allavan.angel;

import java.util.Map;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric starts no activities inside a TabActivity; this starts a tab's activity with the
 * intent that the host gave that tab and the host as its parent, and puts it in the host's
 * LocalActivityManager under id as the shown tab, as the host's own start of the tab does on a
 * phone.
 */
final class TabChild {

	private TabChild() {
	}

	static <T extends Activity> T start(Activity host, Class<T> cls) {
		return start(host, cls, cls.getName());
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T start(Activity host, Class<T> cls, String id) {
		Intent intent = new Intent(host, cls);
		// The current tab's intent is reused only when it names cls. Otherwise, or when there is
		// no current tab, a plain intent for cls is used and the tab's extras are lost.
		if (host instanceof TabActivity) {
			android.widget.TabHost.TabSpec shown = org.robolectric.Shadows.shadowOf(((TabActivity) host).getTabHost()).getCurrentTabSpec();
			Intent given = shown == null ? null : org.robolectric.Shadows.shadowOf(shown).getContentAsIntent();
			if (given != null && given.getComponent() != null && given.getComponent().getClassName().equals(cls.getName())) {
				intent = given;
			}
		}
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		// Set before setup, so getParent() already returns host in onCreate.
		org.robolectric.Shadows.shadowOf(c.get()).setParent(host);
		T child = c.setup().get();
		if (host instanceof ActivityGroup) {
			Object lam = ((ActivityGroup) host).getLocalActivityManager();
			try {
				Class<?> recordClass = Class.forName("android.app.LocalActivityManager$LocalActivityRecord");
				java.lang.reflect.Constructor<?> make = recordClass.getDeclaredConstructor(String.class, Intent.class);
				make.setAccessible(true);
				// The record keeps a fresh plain intent, not the one the child was started with.
				Object record = make.newInstance(id, new Intent(host, cls));
				ReflectionHelpers.setField(record, "activity", child);
				((Map<String, Object>) ReflectionHelpers.getField(lam, "mActivities")).put(id, record);
				ReflectionHelpers.setField(lam, "mResumed", record);
				org.robolectric.Shadows.shadowOf((ActivityGroup) host).setCurrentActivity(child);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
		return child;
	}
}
