/*
 * Robolectric tests of backup and restore. Without the GAGAGA flag, the backup screen sends the
 * user to a store page. A full round trip writes one zip into DL_DIR2, changes a bookmark row and
 * a preference, and restores both from the zip. A missing zip, or a download folder that cannot be
 * created, is reported with a toast and changes nothing. setUp mounts external storage, starts
 * Angel at one page and points DL_DIR2 at a folder inside the files directory.
 */
package net.allavan.angel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	@Rule
	public final TestRule background = Run.backgroundDone();

	private Angel angel;
	private SharedPreferences prefs;
	private File dir;

	@Before
	public void setUp() throws Exception {
		// External storage is reported as mounted for every test, before any screen is built.
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		angel = Run.angelAt("http://keep.example/").get();
		DevicePaths.link(angel);
		prefs = PreferenceManager.getDefaultSharedPreferences(angel);
		dir = new File(angel.getFilesDir(), "backups");
		// DL_DIR2 points into the app's files directory, so the test can list the written zips
		// there.
		prefs.edit().putString("DL_DIR2", dir.getPath()).commit();
	}

	/**
	 * Counts the bookmarks2 rows holding the page Angel started at; the round trip expects 0 after
	 * the deletion and 1 after the restore.
	 */
	private int kept() {
		Cursor c = new OrochiDb(angel).getReadableDatabase().rawQuery("select count(*) from bookmarks2 where url = ?", new String[] { "http://keep.example/" });
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void withoutTheAddOnBackupSendsToTheStore() throws Exception {
		// GAGAGA is not set here, so the backup screen is expected to finish after starting a
		// store details page instead of writing anything.
		final AngelBackup b = Robolectric.buildActivity(AngelBackup.class).setup().get();
		Run.waitFor(() -> b.isFinishing());
		assertEquals("market://details?id=net.allavan.zohar", Shadows.shadowOf(b).getNextStartedActivity().getDataString());
	}

	@Test
	public void restoreBringsBackABookmarkAndAPreference() throws Exception {
		prefs.edit().putBoolean("GAGAGA", true).putString("Home", "http://mine.example/").commit();
		// The backup runs after this command. The later counts of 0 and then 1 depend on the start
		// page's row already being in bookmarks2 when the zip is written.
		angel.ppmenu(9);

		Setting2 s2 = Robolectric.buildActivity(Setting2.class).setup().get();
		Intent backup = null;
		// Walks the settings screen's root adapter to find the preference whose intent targets
		// AngelBackup, so the backup starts with the same intent that settings would send. If
		// several match, the last one wins; if none does, backup stays null.
		for (int i = 0; i < s2.getPreferenceScreen().getRootAdapter().getCount(); i++) {
			Object p = s2.getPreferenceScreen().getRootAdapter().getItem(i);
			if (p instanceof android.preference.Preference && ((android.preference.Preference) p).getIntent() != null
					&& AngelBackup.class.getName().equals(((android.preference.Preference) p).getIntent().getComponent().getClassName())) {
				backup = ((android.preference.Preference) p).getIntent();
			}
		}
		final AngelBackup b = Robolectric.buildActivity(AngelBackup.class, backup).setup().get();
		Run.waitFor(() -> b.isFinishing());
		// Exactly one file must have been written, with the angel_backup_ name prefix.
		File[] zips = dir.listFiles();
		assertEquals(1, zips.length);
		assertTrue(zips[0].getName().startsWith("angel_backup_"));

		// The row is deleted and Home is changed so that the restore has something visible to
		// undo.
		new OrochiDb(angel).getWritableDatabase().delete("bookmarks2", "url = ?", new String[] { "http://keep.example/" });
		prefs.edit().putString("Home", "http://changed.example/").commit();
		assertEquals(0, kept());

		// Menu command 14 starts the preferences page for a result. Picking the zip in its
		// Setting2 tab sets that page's result, and handing the result back to Angel must make
		// Angel start AngelRestore with DIR set to the zip path.
		angel.ppmenu(14);
		Intent settings = Shadows.shadowOf(angel).getNextStartedActivityForResult().intent;
		BrowserPreferencesPage page = Robolectric.buildActivity(BrowserPreferencesPage.class, settings).setup().get();
		Setting2 restore = TabChild.start(page, Setting2.class);
		restore.onClickFileList(zips[0].getPath());
		Shadows.shadowOf(angel).receiveResult(settings, Activity.RESULT_OK, Shadows.shadowOf(page).getResultIntent());
		Intent run = Shadows.shadowOf(angel).getNextStartedActivity();
		assertEquals(zips[0].getPath(), run.getStringExtra("DIR"));
		final AngelRestore r = Robolectric.buildActivity(AngelRestore.class, run).setup().get();
		Run.waitFor(() -> r.isFinishing());
		// Both the deleted row and the Home value saved at backup time come back.
		assertEquals(1, kept());
		assertEquals("http://mine.example/", prefs.getString("Home", ""));

		prefs.edit().putString("Home", "http://changed.example/").commit();
		// The restore intent is reused with DIR pointing at a file that does not exist.
		final AngelRestore missing = Robolectric.buildActivity(AngelRestore.class, new Intent(run).putExtra("DIR", dir + "/gone.zip")).setup().get();
		Run.waitFor(() -> missing.isFinishing());
		// A missing zip is reported with the bkmk_add_10 text, and Home keeps the value set just
		// before.
		assertEquals(angel.getString(R.string.bkmk_add_10), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals("http://changed.example/", prefs.getString("Home", ""));
	}

	@Test
	public void backupToAFolderThatCannotBeMadeSaysSo() throws Exception {
		// blocker is a plain file, so a folder cannot be created beneath it. GAGAGA is set so that
		// the backup gets past the store step and reaches the folder check.
		File blocker = new File(angel.getFilesDir(), "blocker");
		blocker.createNewFile();
		prefs.edit().putBoolean("GAGAGA", true).putString("DL_DIR2", blocker + "/dl").commit();
		final AngelBackup b = Robolectric.buildActivity(AngelBackup.class).setup().get();
		Run.waitFor(() -> b.isFinishing());
		// Only the start of the toast is compared, because the message begins with set_sd_txt4 and
		// may continue with more text.
		assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith(angel.getString(R.string.set_sd_txt4)));
	}
}
