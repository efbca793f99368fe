/*
 * Exercises two features reached from Angel's menu: launcher slots that start other apps, and
 * drawn gestures that open URLs. A fake app is installed in the shadow package manager so the app
 * list has a row to pick. Gestures are built from fixed points, not touch events. Each hosted
 * screen is built from the intent that started it, and its result intent is handed back to Angel
 * or to the screen that asked, which is what makes the app act.
 */
package net.allavan.angel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.gesture.Gesture;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LauncherAndGesturesTest {

	@Rule
	public final TestRule background = Run.backgroundDone();

	private Angel angel;

	@Before
	public void setUp() {
		angel = Run.angelAt("http://page.example/").get();
	}

	@Test
	public void launcherSlotIsSetToAnAppAndStartsIt() throws Exception {
		// A launcher activity labelled Notes; its package is also installed, and the info is
		// registered for the MAIN/LAUNCHER query so the app list can find it.
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.example.notes";
		ri.activityInfo.name = "com.example.notes.Main";
		ri.activityInfo.applicationInfo = new ApplicationInfo();
		ri.activityInfo.applicationInfo.packageName = "com.example.notes";
		ri.nonLocalizedLabel = "Notes";
		android.content.pm.PackageInfo pi = new android.content.pm.PackageInfo();
		pi.packageName = "com.example.notes";
		pi.applicationInfo = ri.activityInfo.applicationInfo;
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setApplicationIcon("com.example.notes", new android.graphics.drawable.ColorDrawable(0xff336699));
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);

		angel.ppmenu(17);
		Intent open = Shadows.shadowOf(angel).getNextStartedActivityForResult().intent;
		AppLauncher launcher = Robolectric.buildActivity(AppLauncher.class, open).setup().get();
		// A long click on slot apl3 asks for an app to fill it by starting OthBrowser2 for a
		// result.
		launcher.findViewById(R.id.apl3).performLongClick();
		Intent pick = Shadows.shadowOf(launcher).getNextStartedActivityForResult().intent;
		Shadows.shadowOf(launcher).getNextStartedActivity();
		final OthBrowser2 apps = Robolectric.buildActivity(OthBrowser2.class, pick).setup().get();
		// The list fills in the background; rows below index 3 are not searched, so the wait needs
		// more than three rows.
		Run.waitFor(() -> apps.getListAdapter() != null && apps.getListAdapter().getCount() > 3);
		int row = -1;
		for (int i = 3; i < apps.getListAdapter().getCount(); i++) {
			if (apps.getListView().getAdapter().getView(i, null, apps.getListView()).findViewWithTag("text").toString().length() > 0
					&& String.valueOf(((android.widget.TextView) apps.getListView().getAdapter().getView(i, null, apps.getListView()).findViewWithTag("text")).getText()).equals("Notes")) {
				row = i;
			}
		}
		Shadows.shadowOf(apps.getListView()).performItemClick(row);
		// Returning the pick to the launcher stores Notes in slot apl3.
		Shadows.shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK, Shadows.shadowOf(apps).getResultIntent());

		launcher = Robolectric.buildActivity(AppLauncher.class, open).setup().get();
		launcher.findViewById(R.id.apl3).performClick();
		// A plain click on the filled slot returns a result that makes Angel start the app's
		// activity by class name.
		Shadows.shadowOf(angel).receiveResult(open, Activity.RESULT_OK, Shadows.shadowOf(launcher).getResultIntent());
		Intent started = Shadows.shadowOf(angel).getNextStartedActivity();
		assertEquals("com.example.notes.Main", started.getComponent().getClassName());

		launcher = Robolectric.buildActivity(AppLauncher.class, open).setup().get();
		// apl0's result leaves Angel where it was; after ppmenu(26) the last loaded URL is still
		// the start page.
		launcher.findViewById(R.id.apl0).performClick();
		Shadows.shadowOf(angel).receiveResult(open, Activity.RESULT_OK, Shadows.shadowOf(launcher).getResultIntent());
		angel.ppmenu(26);
		assertEquals("http://page.example/", Shadows.shadowOf(angel.getCurrentWebView()).getLastLoadedUrl());

		launcher = Robolectric.buildActivity(AppLauncher.class, open).setup().get();
		// The menu key's result must start nothing; Angel's queue is cleared before the result
		// arrives, so a null start proves it.
		launcher.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MENU));
		Shadows.shadowOf(angel).clearNextStartedActivities();
		Shadows.shadowOf(angel).receiveResult(open, Activity.RESULT_OK, Shadows.shadowOf(launcher).getResultIntent());
		assertEquals(null, Shadows.shadowOf(angel).getNextStartedActivity());

		// Storage is reported mounted and DL_DIR2 points into the files dir. Menu item 2 then
		// writes installmyapps.htm there after OK, and the test waits until the file has content.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		final java.io.File dir = new java.io.File(angel.getFilesDir(), "dl");
		android.preference.PreferenceManager.getDefaultSharedPreferences(angel).edit().putString("DL_DIR2", dir.getPath()).commit();
		final OthBrowser2 list = Robolectric.buildActivity(OthBrowser2.class, pick).setup().get();
		Run.waitFor(() -> list.getListAdapter() != null);
		Shadows.shadowOf(list).clickMenuItem(2);
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final java.io.File out = new java.io.File(dir, "installmyapps.htm");
		Run.waitFor(() -> out.length() > 0);
		assertTrue(new String(java.nio.file.Files.readAllBytes(out.toPath()), "UTF-8").contains("Notes"));
	}

	private static Gesture zigzag() {
		return zigzag(0);
	}

	/** A zigzag drawn from points; wobble moves every other point a little, as a second hand would. */
	private static Gesture zigzag(int wobble) {
		ArrayList<GesturePoint> points = new ArrayList<GesturePoint>();
		for (int i = 0; i < 20; i++) {
			// x steps 20 per point plus wobble on odd points, y alternates 0 and 200, times 10 ms
			// apart; with wobble 6 point 1 is (26, 200) instead of (20, 200).
			points.add(new GesturePoint(i * 20 + (i % 2) * wobble, (i % 2) * 200, i * 10L));
		}
		Gesture g = new Gesture();
		g.addStroke(new GestureStroke(points));
		return g;
	}

	@Test
	public void drawnGestureOpensItsUrlAndCanBeRenamedAndDeleted() throws Exception {
		angel.ppmenu(46);
		Intent ges = Shadows.shadowOf(angel).getNextStartedActivityForResult().intent;
		// Built without ges, which is kept for GesView later.
		GestureBuilderActivity builder = Robolectric.buildActivity(GestureBuilderActivity.class).setup().get();
		builder.findViewById(R.id.addButton).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) d.findViewById(R.id.ges_select)).setSelection(0);
		((EditText) d.findViewById(R.id.ges_url)).setText("http://zigzag.example/");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent create = Shadows.shadowOf(builder).getNextStartedActivityForResult().intent;
		CreateGestureActivity c = Robolectric.buildActivity(CreateGestureActivity.class, create).setup().get();
		// Setting mGesture directly skips drawing; addGesture(null) then stores it.
		ReflectionHelpers.setField(c, "mGesture", zigzag());
		c.addGesture(null);

		GesView view = Robolectric.buildActivity(GesView.class, ges).setup().get();
		// The shifted zigzag must still match the stored one well enough that Angel opens its URL
		// once it gets the result.
		view.onGesturePerformed(null, zigzag(6));
		Shadows.shadowOf(angel).receiveResult(ges, Activity.RESULT_OK, Shadows.shadowOf(view).getResultIntent());
		assertEquals("http://zigzag.example/", Shadows.shadowOf(angel.getCurrentWebView()).getLastLoadedUrl());

		builder = Robolectric.buildActivity(GestureBuilderActivity.class).setup().get();
		assertEquals(1, builder.getListAdapter().getCount());
		// Context item 1 on row 0 opens a rename dialog whose view is the text field; item 2 then
		// deletes the row.
		builder.onContextItemSelected(menuItem(1));
		((EditText) Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("zz");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("zz", builder.getListAdapter().getItem(0));
		builder.onContextItemSelected(menuItem(2));
		assertEquals(0, builder.getListAdapter().getCount());
	}

	/**
	 * Builds a context menu item whose info names list position 0 with no target view, which the
	 * handlers read to pick the row.
	 */
	private static org.robolectric.fakes.RoboMenuItem menuItem(int id) {
		return new org.robolectric.fakes.RoboMenuItem(id) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return new android.widget.AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		};
	}
}
