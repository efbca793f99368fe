package net.allavan.angel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReadLaterAndMemoTest {

	/**
	 * Makes each test wait at its end for background threads and AsyncTasks to finish, so one
	 * test's work cannot spill into the next.
	 */
	@Rule
	public final TestRule background = Run.backgroundDone();

	private Angel angel;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(PrivateFileProvider.class, "net.allavan.angel");
		// The tests later compare Angel's last loaded URL with this start address, to prove that a
		// saved item leads back to its page.
		angel = Run.angelAt("http://article.example/").get();
	}

	@Test
	public void savedPageIsReadOfflineAndOpensItsOriginal() throws Exception {
		angel.ppmenu(11);
		// The evaluated script's result arrives as a JSON-quoted string, so the test answers the
		// callback with the page HTML wrapped in quote marks, as a WebView would.
		Shadows.shadowOf(angel.getCurrentWebView()).getLastEvaluatedJavascriptCallback()
				.onReceiveValue("\"<head><title>Story</title></head><body>Offline words</body>\"");

		// Leaving the article first gives the final assertion its meaning: Angel shows
		// article.example again only if the saved entry sends it back.
		angel.loadUrl("http://elsewhere.example/");
		angel.ppmenu(8);
		Intent open = Shadows.shadowOf(angel).getNextStartedActivityForResult().intent;
		ReadLater later = Robolectric.buildActivity(ReadLater.class, open).setup().get();
		ListView list = (ListView) later.findViewById(R.id.list1);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		for (int id : new int[] { R.id.nametext, R.id.tagtext }) {
			int color = ((android.widget.TextView) row.findViewById(id)).getCurrentTextColor();
			// Each text colour must be darker than mid grey, meaning red plus green plus blue
			// stays under 384; black (sum 0) passes and white (sum 765) fails.
			assertTrue(android.graphics.Color.red(color) + android.graphics.Color.green(color) + android.graphics.Color.blue(color) < 3 * 128);
		}

		Shadows.shadowOf(list).performItemClick(0);
		Intent detail = Shadows.shadowOf(later).getNextStartedActivityForResult().intent;
		DevicePaths.link(angel);
		LaterDetail d = Robolectric.buildActivity(LaterDetail.class, detail).setup().get();
		// LaterDetail shows the stored copy through loadDataWithBaseURL rather than fetching the
		// page, so the offline text is read from that call's data.
		String shown = Shadows.shadowOf(firstWebView(d.getWindow().getDecorView())).getLastLoadDataWithBaseURL().data;
		assertTrue(shown.contains("Offline words"));

		// The menu item reports row 0 as its context target, as a long press on the first saved
		// entry would.
		later.onContextItemSelected(new RoboMenuItem(11) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});
		// Hands ReadLater's result intent to Angel under the original request, as if ReadLater had
		// finished.
		Shadows.shadowOf(angel).receiveResult(open, Activity.RESULT_OK, Shadows.shadowOf(later).getResultIntent());
		assertEquals("http://article.example/", Shadows.shadowOf(angel.getCurrentWebView()).getLastLoadedUrl());
	}

	/**
	 * Searches the view tree depth first and returns the first WebView met in child order, or null
	 * when the tree holds none.
	 */
	private static android.webkit.WebView firstWebView(android.view.View v) {
		if (v instanceof android.webkit.WebView) {
			return (android.webkit.WebView) v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.webkit.WebView w = firstWebView(((android.view.ViewGroup) v).getChildAt(i));
				if (w != null) {
					return w;
				}
			}
		}
		return null;
	}

	@Test
	public void screenMemoIsKeptShownAndOpensItsPage() throws Exception {
		angel.ppmenu(10);
		// ppmenu(10) is expected to write the capture as 1.jpg in the app's files directory; a
		// non-empty file proves that bytes were written.
		File jpg = new File(angel.getFilesDir(), "1.jpg");
		assertTrue(jpg.length() > 0);

		angel.loadUrl("http://elsewhere.example/");
		angel.ppmenu(7);
		Intent open = Shadows.shadowOf(angel).getNextStartedActivityForResult().intent;
		Memo memo = Robolectric.buildActivity(Memo.class, open).setup().get();
		GridView grid = (GridView) memo.findViewById(R.id.gridview);
		assertEquals(1, grid.getAdapter().getCount());
		memo.onItemClick(grid, null, 0, 0);
		Intent view = Shadows.shadowOf(memo).getNextStartedActivityForResult().intent;
		Memo2 m2 = Robolectric.buildActivity(Memo2.class, view).setup().get();
		String shown = Shadows.shadowOf(firstWebView(m2.getWindow().getDecorView())).getLastLoadedUrl();
		// Memo2 shows the capture through the provider registered in setUp, not through a file
		// path.
		assertEquals("content://net.allavan.angel/1.jpg", shown);
		try (InputStream in = angel.getContentResolver().openInputStream(Uri.parse(shown))) {
			// JPEG data begins with the byte 0xFF, so reading it back through the content resolver
			// checks that the provider serves the file's real bytes.
			assertEquals(0xFF, in.read());
		}

		// The result chain runs backwards: Memo2 answers Memo, then Memo's result answers Angel,
		// each under the intent that started it.
		Shadows.shadowOf(m2).clickMenuItem(android.view.Menu.FIRST + 1);
		Shadows.shadowOf(memo).receiveResult(view, Activity.RESULT_OK, Shadows.shadowOf(m2).getResultIntent());
		Shadows.shadowOf(angel).receiveResult(open, Activity.RESULT_OK, Shadows.shadowOf(memo).getResultIntent());
		assertEquals("http://article.example/", Shadows.shadowOf(angel.getCurrentWebView()).getLastLoadedUrl());
	}

	@Test
	public void noteIsExportedToTheDownloadFolder() throws Exception {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		File dir = new File(angel.getFilesDir(), "dl");
		// Points the download folder at a directory inside the app's files, so the exported note
		// can be read back by path.
		android.preference.PreferenceManager.getDefaultSharedPreferences(angel).edit().putString("DL_DIR2", dir.getPath()).commit();
		angel.ppmenu(34);
		Intent open = Shadows.shadowOf(angel).getNextStartedActivity();
		NoteEditor note = Robolectric.buildActivity(NoteEditor.class, open).setup().get();
		((EditText) note.findViewById(R.id.note)).setText("buy milk");
		note.save_sd("list.txt", 0);
		File out = new File(dir, "list.txt");
		// save_sd writes in the background, so the loop idles the main looper every 20 ms for at
		// most 100 rounds (two seconds) until the file has content.
		for (int i = 0; i < 100 && out.length() == 0; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		// trim tolerates a line ending written after the note text.
		assertEquals("buy milk", new String(java.nio.file.Files.readAllBytes(out.toPath()), "UTF-8").trim());
	}

	/**
	 * Builds a context-menu item that names row 0 of whichever list receives it.
	 */
	private static RoboMenuItem row(int id) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		};
	}

	@Test
	public void savedPageMovesToFavouritesAndIsDeletedWithItsFile() throws Exception {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// With this setting the saved page is expected under angel/readlater on external storage,
		// which is why storage is marked mounted first.
		android.preference.PreferenceManager.getDefaultSharedPreferences(angel).edit().putString("pre_rlater_sd", "B").commit();
		angel.ppmenu(11);
		Shadows.shadowOf(angel.getCurrentWebView()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"<html><body>kept</body></html>\"");
		File dir = new File(android.os.Environment.getExternalStorageDirectory(), "angel/readlater");
		assertEquals(1, dir.list().length);
		// The callback received the HTML inside quote marks, while the stored file must hold the
		// same HTML without them.
		assertEquals("<html><body>kept</body></html>", new String(java.nio.file.Files.readAllBytes(dir.listFiles()[0].toPath()), "UTF-8"));

		angel.ppmenu(8);
		ReadLater later = Robolectric.buildActivity(ReadLater.class, Shadows.shadowOf(angel).getNextStartedActivityForResult().intent).setup().get();
		// Item 10 moves the entry from list1 to list2; item 17 then deletes it from list2 together
		// with its file, leaving the readlater directory empty.
		later.onContextItemSelected(row(10));
		assertEquals(0, ((ListView) later.findViewById(R.id.list1)).getAdapter().getCount());
		assertEquals(1, ((ListView) later.findViewById(R.id.list2)).getAdapter().getCount());
		later.onContextItemSelected(row(17));
		assertEquals(0, ((ListView) later.findViewById(R.id.list2)).getAdapter().getCount());
		assertEquals(0, dir.list().length);
	}
}
