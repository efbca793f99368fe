/*
 * Robolectric tests of the bookmark screens, driven from Angel. They cover adding and opening
 * bookmarks; folders and their link on the page built by menu command 5; export and import of an
 * HTML file; opening several bookmarks as tabs; drag reordering; QR images; copying to the phone
 * browser; home shortcuts; and import, upload and failure replies from GoogleBookmarksServer. Most
 * tests open the list through openBookmarks and act on it through menu ids or context ids. They
 * confirm the latest dialog with positive(), then check bookmarks2 rows, or check what Angel's
 * current web view loaded after backToAngel hands the result back.
 */
package net.allavan.angel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(HttpClientRunner.class)
public class BookmarksTest {

	@Rule
	public final TestRule background = Run.backgroundDone();

	private Angel angel;
	private CombinedBookmarks host;
	private Intent hostIntent;

	@Before
	public void setUp() {
		// BrowserProvider is registered under the browser authority before Angel starts, so
		// browser bookmark queries in these tests reach it.
		Robolectric.setupContentProvider(net.allavan.angel.stub.BrowserProvider.class, "browser");
		angel = Run.angelAt("http://page.example/").get();
	}

	/**
	 * Menu command 6 makes Angel start CombinedBookmarks. The host is set up with that intent and
	 * Bookmark is started as its tab child. host and hostIntent stay in fields, so this must run
	 * before backToAngel.
	 */
	private Bookmark openBookmarks() {
		angel.ppmenu(6);
		hostIntent = Shadows.shadowOf(angel).getNextStartedActivity();
		host = Robolectric.buildActivity(CombinedBookmarks.class, hostIntent).setup().get();
		return TabChild.start(host, Bookmark.class);
	}

	private void backToAngel() {
		// Delivers the host's result to Angel as the reply to hostIntent, as if the bookmark
		// screen had returned.
		Shadows.shadowOf(angel).receiveResult(hostIntent, Activity.RESULT_OK, Shadows.shadowOf(host).getResultIntent());
	}

	/**
	 * Builds each adapter row to compare titles: bookmark rows by getName, folder labels by their
	 * text1 view. It returns the first matching position, or -1. The tests look added pages up by
	 * their URL.
	 */
	private static int row(Bookmark b, String title) {
		ListView list = (ListView) b.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (v instanceof BookmarkItem2 && ((BookmarkItem2) v).getName().equals(title)) {
				return i;
			}
			if (v instanceof LabelItem && ((android.widget.TextView) v.findViewById(R.id.text1)).getText().toString().equals(title)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Fakes a context-menu choice: a menu item with the given id whose menu info carries only the
	 * list position, with a null view and row id 0.
	 */
	private static void context(Bookmark b, int id, final int position) {
		b.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		});
	}

	/**
	 * Idling first lets a dialog that was posted get shown. Idling after the click runs whatever
	 * the positive button posted, so later checks see its effect.
	 */
	private static void positive() {
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void addedPageOpensFromTheBookmarksInAngel() {
		// Whatever these commands do, the query below expects exactly one row that is either this
		// page or an about: page, so repeating them must not leave duplicates.
		angel.loadUrl("http://saved.example/");
		angel.ppmenu(9);
		angel.ppmenu(9);
		angel.ppmenu(5);
		angel.ppmenu(9);
		Cursor rows = new OrochiDb(angel).getReadableDatabase().rawQuery("select url from bookmarks2 where url = ? or url like 'about:%'",
				new String[] { "http://saved.example/" });
		assertEquals(1, rows.getCount());
		rows.close();
		angel.loadUrl("http://elsewhere.example/");
		Bookmark b = openBookmarks();
		int r = row(b, "http://saved.example/");
		assertTrue(r >= 0);
		// Clicking the saved row and returning to Angel must load that page in the current web
		// view.
		b.onItemClick(null, null, r, 0);
		backToAngel();
		assertEquals("http://saved.example/", Shadows.shadowOf(angel.getCurrentWebView()).getLastLoadedUrl());
	}

	@Test
	public void newFolderEditAndDelete() {
		angel.ppmenu(9);
		Bookmark b = openBookmarks();
		// Menu id 11 opens a dialog with a title field, and confirming it with Work must add a row
		// labelled Work.
		b.onItemSelected(11);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.title_edit)).setText("Work");
		positive();
		assertTrue(row(b, "Work") >= 0);

		int r = row(b, "http://page.example/");
		// Context id 101 on the page's row opens an edit dialog, which renames the bookmark to
		// Search.
		context(b, 101, r);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.title_edit)).setText("Search");
		positive();
		r = row(b, "Search");
		assertTrue(r >= 0);
		// Context id 106, once confirmed, must remove the renamed row.
		context(b, 106, r);
		positive();
		assertEquals(-1, row(b, "Search"));

		// Context id 101 on the folder shows a dial_select spinner; choosing index 0 is expected
		// to put the folder on the page that menu command 5 loads.
		context(b, 101, row(b, "Work"));
		((android.widget.Spinner) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dial_select)).setSelection(0);
		positive();
		angel.ppmenu(5);
		String dial = Shadows.shadowOf(angel.getCurrentWebView()).getLastLoadDataWithBaseURL().data;
		// Captures the href of the anchor whose text is exactly Work in the loaded HTML.
		java.util.regex.Matcher link = java.util.regex.Pattern.compile("href=\"([^\"]+)\">Work<").matcher(dial);
		assertTrue(link.find());
		// Passing that href to the web view client must make Angel start CombinedBookmarks for the
		// folder. The host's title is acbar_book1 followed by the folder name.
		Shadows.shadowOf(angel.getCurrentWebView()).getWebViewClient().shouldOverrideUrlLoading(angel.getCurrentWebView(), link.group(1));
		CombinedBookmarks inFolder = Robolectric.buildActivity(CombinedBookmarks.class, Shadows.shadowOf(angel).getNextStartedActivity()).setup().get();
		Bookmark folderTab = TabChild.start(inFolder, Bookmark.class);
		assertEquals(angel.getString(R.string.acbar_book1) + "Work", inFolder.getTitle().toString());
	}

	@Test
	public void exportThenImportBookmarksFile() throws Exception {
		// Storage is mounted and DL_DIR2 is pointed at files/dl, where the export must write
		// marks.html.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dl");
		PreferenceManager.getDefaultSharedPreferences(angel).edit().putString("DL_DIR2", dir.getPath()).commit();
		// A row with accented letters in its title is inserted directly, to check that non-ASCII
		// text survives the export and import round trip.
		android.content.ContentValues cv = new android.content.ContentValues();
		cv.put("istype", "B");
		cv.put("parent", 0);
		cv.put("position", 0);
		cv.put("url", "http://food.example/");
		cv.put("title", "Cr\u00e8me br\u00fbl\u00e9e");
		new OrochiDb(angel).getWritableDatabase().insert("bookmarks2", null, cv);
		final Bookmark b = openBookmarks();
		// Menu id 6 opens the export dialog; the file name is set and jis_select is set to index 0
		// before confirming.
		b.onItemSelected(6);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.export_edit)).setText("marks.html");
		((android.widget.Spinner) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.jis_select)).setSelection(0);
		positive();
		final File file = new File(dir, "marks.html");
		// The export runs in the background, so the test waits for a toast starting with
		// set_sd_txt3 before reading the file.
		Run.waitFor(() -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).startsWith(angel.getString(R.string.set_sd_txt3)));
		// ISO-8859-1 maps every byte to one character, so an ASCII URL can be found whatever
		// encoding the export used. The expected URL was never inserted by this test.
		String html = new String(java.nio.file.Files.readAllBytes(file.toPath()), "ISO-8859-1");
		assertTrue(html.contains("http://www.google.com/"));

		// The table is emptied first, so the row counted below can only come from the import that
		// menu id 5 and dialog item 1 start.
		new OrochiDb(angel).getWritableDatabase().delete("bookmarks2", null, null);
		b.onItemSelected(5);
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Run.waitFor(() -> count("http://food.example/") > 0);
		Cursor c = new OrochiDb(angel).getReadableDatabase().rawQuery("select title from bookmarks2 where url = ?", new String[] { "http://food.example/" });
		assertTrue(c.moveToFirst());
		// The title read back must equal the inserted one, accents included.
		assertEquals("Cr\u00e8me br\u00fbl\u00e9e", c.getString(0));
		c.close();
	}

	@Test
	public void multiSelectOpensTheChosenAsTabs() {
		// The table is emptied so that the list holds only the two pages bookmarked in the loop,
		// at positions 0 and 1.
		new OrochiDb(angel).getWritableDatabase().execSQL("delete from bookmarks2");
		for (String u : new String[] { "http://a.example/", "http://b.example/" }) {
			angel.loadUrl(u);
			angel.ppmenu(9);
		}
		Bookmark b = openBookmarks();
		// Menu id 12 starts BookList for a result. Its first two rows are checked, button 1 is
		// clicked, and its result is handed to the host under request code 12, the same id.
		b.onItemSelected(12);
		Intent pick = Shadows.shadowOf(host).getNextStartedActivityForResult().intent;
		BookList list = Robolectric.buildActivity(BookList.class, pick).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.ListView);
		lv.setItemChecked(0, true);
		lv.setItemChecked(1, true);
		list.findViewById(R.id.booklist_btn1).performClick();
		host.onActivityResult(12, Activity.RESULT_OK, Shadows.shadowOf(list).getResultIntent());
		backToAngel();
		// The test does not fix which chosen page becomes current, so the two loaded URLs are
		// compared as a set. Menu command 26 must show the other one.
		String first = Shadows.shadowOf(angel.getCurrentWebView()).getLastLoadedUrl();
		angel.ppmenu(26);
		String second = Shadows.shadowOf(angel.getCurrentWebView()).getLastLoadedUrl();
		assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("http://a.example/", "http://b.example/")),
				new java.util.HashSet<String>(java.util.Arrays.asList(first, second)));
	}

	@Test
	public void reorderSavesTheNewOrder() throws Exception {
		Bookmark b = openBookmarks();
		// Menu id 4 starts DragnDropActivity for a result.
		b.onItemSelected(4);
		Intent sort = Shadows.shadowOf(host).getNextStartedActivityForResult().intent;
		final DragnDropActivity dd = Robolectric.buildActivity(DragnDropActivity.class, sort).setup().get();
		ListView lv = (ListView) dd.findViewById(R.id.list);
		// Measuring and laying out at 480 by 800 px creates child rows with positions; without
		// this, getChildAt would return null.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		Object first = lv.getAdapter().getItem(0);
		@SuppressWarnings("unchecked")
		android.widget.ArrayAdapter<Object> ad = (android.widget.ArrayAdapter<Object>) lv.getAdapter();
		View row0 = lv.getChildAt(0);
		View row2 = lv.getChildAt(2);
		long t = android.os.SystemClock.uptimeMillis();
		float y0 = row0.getTop() + row0.getHeight() / 2f;
		float y2 = row2.getTop() + row2.getHeight() / 2f;
		// A synthetic drag: down at the centre of row 0, then move and up at the centre of row 2,
		// 50 ms later, with x at 470, near the right edge of the 480 px list. The item that was
		// first must end up at position 2.
		for (int[] step : new int[][] { { android.view.MotionEvent.ACTION_DOWN, 0 }, { android.view.MotionEvent.ACTION_MOVE, 1 }, { android.view.MotionEvent.ACTION_UP, 1 } }) {
			android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t + step[1] * 50, step[0], 470, step[1] == 0 ? y0 : y2, 0);
			lv.onTouchEvent(e);
			e.recycle();
		}
		assertEquals(first, ad.getItem(2));
		// Menu item 1 is expected to save the new order and close the screen.
		Shadows.shadowOf(dd).clickMenuItem(1);
		Run.waitFor(() -> dd.isFinishing());
		// Top-level rows in st_no order must match the adapter, so the third saved title equals
		// the text shown at position 2.
		Cursor c = new OrochiDb(angel).getReadableDatabase().rawQuery("select title from bookmarks2 where parent=0 and position=0 order by st_no", null);
		c.moveToPosition(2);
		assertEquals(((android.widget.TextView) ad.getView(2, null, lv).findViewById(android.R.id.text1)).getText().toString(), c.getString(0));
		c.close();
	}

	@Test
	public void qrCodeOfABookmarkComesFromTheChartServer() throws Exception {
		// MakeQr fetches its image from QrChartServer. The test polls the private image field
		// until the image arrives, then expects it to be 300 px wide.
		net.allavan.angel.stub.QrChartServer.start();
		Intent qr = new Intent(angel, MakeQr.class).putExtra("url", "http://saved.example/");
		final MakeQr m = Robolectric.buildActivity(MakeQr.class, qr).setup().get();
		Run.waitFor(() -> imageOf(m) != null);
		assertEquals(300, imageOf(m).getWidth());
	}

	@Test
	public void qrProgressClosesWithTheScreen() throws Exception {
		// The handler blocks every request until the latch is released, so the screen is destroyed
		// while its request is still pending.
		final java.util.concurrent.CountDownLatch slow = new java.util.concurrent.CountDownLatch(1);
		net.allavan.angel.stub.StubServers.serve("chart.apis.google.com", ex -> {
			try {
				slow.await();
			} catch (InterruptedException e) {
			}
			net.allavan.angel.stub.StubServers.reply(ex, 404, "text/plain", "");
		});
		org.robolectric.android.controller.ActivityController<MakeQr> qr = Robolectric.buildActivity(MakeQr.class,
				new Intent(angel, MakeQr.class).putExtra("url", "http://saved.example/")).setup();
		android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		qr.pause().stop().destroy();
		// The dialog state is read before the latch is released, so the result cannot depend on
		// the request finishing. Destroying the screen must already have closed the progress
		// dialog.
		boolean open = progress.isShowing();
		// Releasing the latch lets the blocked handler reply 404 and return.
		slow.countDown();
		assertTrue(!open);
	}

	private static android.graphics.Bitmap imageOf(MakeQr m) {
		// Reads the private image field by reflection, giving null until MakeQr has stored a
		// bitmap.
		return org.robolectric.util.ReflectionHelpers.getField(m, "image");
	}

	@Test
	public void phoneBrowserCopyImportAndHomeShortcut() throws Exception {
		angel.loadUrl("http://phone.example/");
		angel.ppmenu(9);
		final Bookmark b = openBookmarks();
		int r = row(b, "http://phone.example/");
		// Context id 103 must put the bookmark into the browser bookmarks, so the query for
		// bookmark = 1 returns exactly one row.
		context(b, 103, r);
		Cursor c = angel.getContentResolver().query(ABrowser.BOOKMARKS_URI, null, "bookmark = 1", null, null);
		assertEquals(1, c.getCount());
		c.close();

		// The row is deleted from bookmarks2 so that only the import started by menu id 2 can
		// bring it back to the list.
		new OrochiDb(angel).getWritableDatabase().delete("bookmarks2", "url = ?", new String[] { "http://phone.example/" });
		b.onItemSelected(2);
		Run.waitFor(() -> row(b, "http://phone.example/") >= 0);

		// Context id 104 must send a broadcast carrying a shortcut intent, and the test reads the
		// first broadcast sent. Starting Angel with that shortcut intent must load the bookmarked
		// URL.
		context(b, 104, row(b, "http://phone.example/"));
		Intent shortcut = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0)
				.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		Angel fromHome = Robolectric.buildActivity(Angel.class, shortcut).setup().get();
		assertEquals("http://phone.example/", Shadows.shadowOf(fromHome.getCurrentWebView()).getLastLoadedUrl());
	}

	@Test
	public void googleBookmarksImportAndUpload() throws Exception {
		// The server holds one account with two bookmarks, one of them untitled, and the stored
		// account preferences match that account.
		net.allavan.angel.stub.GoogleBookmarksServer google = net.allavan.angel.stub.GoogleBookmarksServer.start();
		google.addAccount("angel@example.com", "secret99");
		google.addBookmark("angel@example.com", "From Google", "http://from-google.example/", "news");
		google.addBookmark("angel@example.com", "", "http://untitled.example/", "");
		PreferenceManager.getDefaultSharedPreferences(angel).edit().putString("google-id", "angel@example.com").putString("google-pass", "secret99").commit();

		final Bookmark b = openBookmarks();
		// Menu id 1 starts GBook for a result; a GBR of 0 in its result means the import
		// succeeded.
		b.onItemSelected(1);
		Intent get = Shadows.shadowOf(host).getNextStartedActivityForResult().intent;
		final GBook g = Robolectric.buildActivity(GBook.class, get).setup().get();
		Run.waitFor(() -> g.isFinishing());
		assertEquals(0, Shadows.shadowOf(g).getResultIntent().getIntExtra("GBR", -1));
		// The imported entry counts if it shows in the list or is stored once in bookmarks2.
		assertTrue(row(b, "From Google") >= 0 || count("http://from-google.example/") == 1);
		// An entry with an empty title must still be imported exactly once.
		assertEquals(1, count("http://untitled.example/"));

		angel.loadUrl("http://to-google.example/");
		angel.ppmenu(9);
		b.onItemSelected(12);
		BookList list = Robolectric.buildActivity(BookList.class, Shadows.shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.ListView);
		// Only the row whose second line equals the new page's URL is checked; every other row is
		// unchecked.
		for (int i = 0; i < lv.getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			lv.setItemChecked(i, "http://to-google.example/".equals(((android.widget.TextView) v.findViewById(android.R.id.text2)).getText().toString()));
		}
		// Button 4 opens a choice dialog, and its item 0 starts GBook2 to upload the checked row.
		list.findViewById(R.id.booklist_btn4).performClick();
		ShadowLooper.idleMainLooper();
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		final GBook2 up = Robolectric.buildActivity(GBook2.class, Shadows.shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
		Run.waitFor(() -> up.isFinishing());
		// The server's third entry for the account, after the two added at the start, must carry
		// the uploaded URL.
		assertEquals("http://to-google.example/", google.bookmarksOf("angel@example.com").get(2)[1]);
	}

	@Test
	public void googleSignInAndErrorPagesAreReportedAsFailures() throws Exception {
		net.allavan.angel.stub.GoogleBookmarksServer google = net.allavan.angel.stub.GoogleBookmarksServer.start();
		google.addAccount("angel@example.com", "secret99");
		// A wrong password must give a GBR of 1 for the import screen, and the same extras must
		// give 1 for the upload screen.
		Intent wrong = new Intent(angel, GBook.class).putExtra("google_id", "angel@example.com").putExtra("google_pass", "wrong99")
				.putExtra("google_parent", "0").putExtra("google_position", 0);
		assertEquals(1, gbr(Robolectric.buildActivity(GBook.class, wrong).setup().get()));
		Intent up = new Intent(angel, GBook2.class).putExtras(wrong).putExtra("google_string", new String[] { "http://x.example/" })
				.putExtra("google_title", new String[] { "X" }).putExtra("google_tag", "");
		assertEquals(1, gbr(Robolectric.buildActivity(GBook2.class, up).setup().get()));
		// Once every request is answered with an ordinary HTML page, the correct password must
		// still give a GBR of 1.
		net.allavan.angel.stub.StubServers.serve("www.google.com", ex -> net.allavan.angel.stub.StubServers.reply(ex, 200, "text/html", "<html><body>Unavailable<br></body></html>"));
		assertEquals(1, gbr(Robolectric.buildActivity(GBook.class, new Intent(wrong).putExtra("google_pass", "secret99")).setup().get()));
	}

	private static int gbr(Activity a) throws InterruptedException {
		// Waits for background work, then idles the main looper so that a result posted there is
		// set. It returns GBR, or -1 when the extra is absent.
		Run.waitFor(Run::noBackgroundWork);
		ShadowLooper.idleMainLooper();
		return Shadows.shadowOf(a).getResultIntent().getIntExtra("GBR", -1);
	}

	@Test
	public void folderPickerReopensAfterATakenName() {
		FileListDialog5 dlg = new FileListDialog5(angel, "Bookmarks", 0, 0);
		dlg.show();
		// The negative button opens the dialog for naming a new folder.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.title_edit)).setText("..");
		positive();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("..", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
	}

	@Test
	public void filePickersNameTheClickedEntry() throws Exception {
		// The folder holds a subfolder b and a file a.html. Each picker variant is expected to
		// list b at index 1, and clicking it must record b as the selected name.
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pick");
		new File(dir, "b").mkdirs();
		new File(dir, "a.html").createNewFile();
		FileListDialog html = new FileListDialog(angel);
		html.setOnFileListDialogListener(path -> { });
		html.show(dir.getPath(), dir.getPath());
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("b", html.getSelectedFileName());
		FileListDialog9 any = new FileListDialog9(angel);
		any.setOnFileListDialogListener(path -> { });
		any.show(dir.getPath(), dir.getPath());
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("b", any.getSelectedFileName());
		FileListDialog2 folder = new FileListDialog2(angel);
		folder.show(dir.getPath(), dir.getPath());
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("b", folder.getSelectedFileName());
		FileListDialog4 download = new FileListDialog4(angel);
		download.show(dir.getPath(), dir.getPath());
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("b", download.getSelectedFileName());
	}

	/**
	 * Counts the bookmarks2 rows that hold the given URL.
	 */
	private int count(String url) {
		Cursor c = new OrochiDb(angel).getReadableDatabase().rawQuery("select count(*) from bookmarks2 where url = ?", new String[] { url });
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void bookmarkSettingsKeepTheGoogleAccount() {
		Bookmark b = openBookmarks();
		// Menu id 0 starts BookSetting for a result.
		b.onItemSelected(0);
		BookSetting set = Robolectric.buildActivity(BookSetting.class, Shadows.shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
		android.preference.Preference google = set.findPreference("book_google");
		// Calling the book_google preference's click listener opens the account dialog.
		google.getOnPreferenceClickListener().onPreferenceClick(google);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.google_id)).setText("me@example.com");
		((EditText) d.findViewById(R.id.google_pass)).setText("secret99");
		positive();
		// Confirming the dialog must store the entered account under google-id in the default
		// preferences.
		assertEquals("me@example.com", PreferenceManager.getDefaultSharedPreferences(angel).getString("google-id", ""));
	}
}
