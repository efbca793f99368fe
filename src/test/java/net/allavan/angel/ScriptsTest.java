/*
 * Tests the bookmarklet list and the user-script list. Bookmarklets are added through Booknote and
 * chosen so that Angel loads the script URL. They are then removed from a fresh Bookmarklet
 * screen, which proves the entry was stored. The script test seeds the script database directly,
 * then toggles a row, opens its source view and deletes it through a real context menu.
 */
package net.allavan.angel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
public class ScriptsTest {

	@Rule
	public final TestRule background = Run.backgroundDone();

	private Angel start() {
		return Run.angelAt("http://page.example/").get();
	}

	/**
	 * The position doubles as the row id and is the row the activity reads from getMenuInfo.
	 */
	private static RoboMenuItem item(int id, final int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	@Test
	public void addedBookmarkletRunsOnTheCurrentPageAndCanBeDeleted() {
		Angel a = start();
		a.ppmenu(18);
		Intent open = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
		Bookmarklet lets = Robolectric.buildActivity(Bookmarklet.class, open).setup().get();
		ListView list = (ListView) lets.findViewById(R.id.list);
		// Row 0 opens Booknote to create an entry, as the next started activity shows.
		Shadows.shadowOf(list).performItemClick(0);
		Intent note = Shadows.shadowOf(lets).getNextStartedActivityForResult().intent;
		Booknote bn = Robolectric.buildActivity(Booknote.class, note).setup().get();
		((EditText) bn.findViewById(R.id.sc_ti)).setText("Shout");
		((EditText) bn.findViewById(R.id.sc_note)).setText("javascript:alert('hi');");
		bn.findViewById(R.id.sc_go_button).performClick();
		Shadows.shadowOf(lets).receiveResult(note, Activity.RESULT_OK, Shadows.shadowOf(bn).getResultIntent());

		int shout = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView t = (TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1);
			if (t.getText().toString().equals("Shout")) {
				shout = i;
			}
		}
		// The new entry must lie past row 0, which this test clicks to add entries; if several
		// rows read Shout, the last one is kept.
		assertTrue(shout > 0);
		Shadows.shadowOf(list).performItemClick(shout);
		Shadows.shadowOf(a).receiveResult(open, Activity.RESULT_OK, Shadows.shadowOf(lets).getResultIntent());
		assertEquals("javascript:alert('hi');", Shadows.shadowOf(a.getCurrentWebView()).getLastLoadedUrl());

		// A second Bookmarklet built from the same intent reads the list back from storage, so the
		// deletion check does not rest on the first screen's state.
		Bookmarklet again = Robolectric.buildActivity(Bookmarklet.class, open).setup().get();
		int before = ((ListView) again.findViewById(R.id.list)).getAdapter().getCount();
		again.onContextItemSelected(item(1, shout));
		assertEquals(before - 1, ((ListView) again.findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void scriptListTogglesShowsSourceAndDeletes() throws Exception {
		// The served body echoes the request's User-Agent header, so the source view's text
		// reveals which agent the fetch sent.
		net.allavan.angel.stub.StubServers.serve("scripts.example", ex ->
				net.allavan.angel.stub.StubServers.reply(ex, 200, "text/javascript", "// for " + ex.getRequestHeaders().getFirst("User-Agent")));
		ScriptDatabase db = new ScriptDatabase(org.robolectric.RuntimeEnvironment.getApplication());
		db.getWritableDatabase().execSQL("insert into scripts (title, descrip, enabled, url, ua) values (?, ?, 1, ?, ?)",
				new Object[] { "Dark", "dark pages", "http://scripts.example/dark.user.js", "AngelUA" });
		ScriptListActivity s = Robolectric.buildActivity(ScriptListActivity.class).setup().get();
		ListView list = s.getListView();
		Shadows.shadowOf(list).performItemClick(0);
		Cursor c = db.getScripts();
		c.moveToFirst();
		// The row was inserted with enabled set to 1; a single click is expected to leave 0 in
		// column 3 of getScripts.
		assertEquals(0, c.getInt(3));
		c.close();

		// A real ContextMenuBuilder lets onCreateContextMenu add its items, so the test can fire
		// them by index: item 0 opens SrcView and item 1 deletes.
		com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(s);
		s.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, 0, 1));
		menu.performItemAction(menu.getItem(0), 0);
		Intent src = Shadows.shadowOf(s).getNextStartedActivity();
		final SrcView view = Robolectric.buildActivity(SrcView.class, src).setup().get();
		final TextView text = (TextView) view.findViewById(R.id.src_no_txt);
		// The source is fetched off the main thread; the loop waits up to 100 rounds of 50 ms for
		// text to appear.
		for (int i = 0; i < 100 && text.getText().length() == 0; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		// AngelUA exists only in the ua column, so this text proves the fetch used the stored
		// agent.
		assertEquals("// for AngelUA", text.getText().toString());

		menu.performItemAction(menu.getItem(1), 0);
		assertEquals(0, list.getAdapter().getCount());
	}
}
