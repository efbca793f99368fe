/*
 * Tests the map screens and venue check-in against a local FoursquareServer, run with
 * HttpClientRunner so HttpClient's own org.apache.http classes are used. Location is faked twice:
 * the shadow LocationManager delivers a GPS fix, and PlaceNames answers Geocoder lookups with the
 * list a test sets. openMap builds the AbcMap host with its chizu and timeline tabs and waits
 * until the map centres on the fix. Memos are read straight from OrochiDb.
 */
package net.allavan.angel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Locale;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import net.allavan.angel.stub.FoursquareServer;

@RunWith(HttpClientRunner.class)
@Config(shadows = MapTest.PlaceNames.class)
public class MapTest {

	@Rule
	public final TestRule background = Run.backgroundDone();

	/** The phone's geocoder: every Geocoder made answers with the addresses the test gives. */
	@Implements(android.location.Geocoder.class)
	public static class PlaceNames {
		/**
		 * Static, so every Geocoder shares it; empty by default, so lookups made before a test
		 * sets it find nothing.
		 */
		static java.util.List<Address> found = Collections.emptyList();

		@Implementation
		protected java.util.List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return found;
		}
	}

	private ActivityController<Angel> angelController;
	private Angel angel;
	private FoursquareServer fs;

	@Before
	public void setUp() throws Exception {
		// v1 lies about 0.2 km from the fix openMap gives and has one tip; v2 is in Tokyo, far
		// away.
		fs = FoursquareServer.start();
		fs.addVenue("v1", "Kyoto Tower", 34.9875, 135.7594, "Shimogyo", "Great view at night");
		fs.addVenue("v2", "Far Away Cafe", 35.6812, 139.7671, "Tokyo");
		angelController = Run.angelAt("http://page.example/");
		angel = angelController.get();
	}

	private String token() {
		return PreferenceManager.getDefaultSharedPreferences(angel).getString("accessToken", "");
	}

	/** Opens the map from Angel, with the tabs it shows, and gives it a fix at Kyoto Station. */
	private AbcChizu openMap(AbcMap[] host) throws Exception {
		LocationManager lm = (LocationManager) angel.getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Address a = new Address(Locale.JAPAN);
		a.setCountryName("Japan");
		a.setAdminArea("Kyoto");
		a.setLocality("Shimogyo");
		a.setAddressLine(0, "Japan");
		a.setAddressLine(1, "Kyoto Station");
		angel.ppmenu(16);
		Intent open = Shadows.shadowOf(angel).getNextStartedActivity();
		assertEquals(AbcMap.class.getName(), open.getComponent().getClassName());
		host[0] = Robolectric.buildActivity(AbcMap.class, open).setup().get();
		AbcChizu chizu = TabChild.start(host[0], AbcChizu.class, "chizu");
		TabChild.start(host[0], AbcTimeLine.class, "timeline");
		// The address is set before the fix arrives so any lookup for that fix finds Kyoto
		// Station.
		PlaceNames.found = Collections.singletonList(a);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(34.9858);
		here.setLongitude(135.7588);
		Shadows.shadowOf(lm).simulateLocation(here);
		final MapView map = (MapView) chizu.findViewById(R.id.MapView);
		// GeoPoint holds microdegrees: 34.9858 becomes 34985800 and 135.7588 becomes 135758800,
		// and the wait ends when the map has moved there.
		Run.waitFor(() -> map.getMapCenter().equals(new GeoPoint(34985800, 135758800)));
		return chizu;
	}

	@Test
	public void foursquareLoginThroughAngelThenLogout() throws Exception {
		Activity login = Robolectric.buildActivity(FoursquareLogin.class).setup().get();
		((FoursquareLogin) login).login(null);
		Intent authorize = Shadows.shadowOf(login).getNextStartedActivity();
		angelController.newIntent(authorize);
		String page = Shadows.shadowOf(angel.getCurrentWebView()).getLastLoadedUrl();
		assertTrue(page.startsWith("https://ja.foursquare.com/oauth2/authorize"));

		// The test plays the page redirecting to the app's callback scheme with a code from the
		// stub, and Angel turns that into a start of FoursquareLogin.
		Shadows.shadowOf(angel.getCurrentWebView()).getWebViewClient().shouldOverrideUrlLoading(angel.getCurrentWebView(),
				"net.allavan.angel.foursquare://callback?code=" + fs.approve());
		Intent callback = Shadows.shadowOf(angel).getNextStartedActivity();
		final FoursquareLogin back = Robolectric.buildActivity(FoursquareLogin.class, callback).setup().get();
		// The code is exchanged for a token in the background, so the test waits for the token to
		// be saved and for the screen to finish.
		Run.waitFor(() -> token().length() > 0);
		Run.waitFor(() -> back.isFinishing());

		AbcMap[] host = new AbcMap[1];
		openMap(host);
		// Host menu item 11 logs out, and accessToken reads back empty.
		Shadows.shadowOf(host[0]).clickMenuItem(11);
		assertEquals("", token());
	}

	@Test
	public void positionSetByHandStopsTheFixRequests() throws Exception {
		LocationManager lm = (LocationManager) angel.getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		angel.ppmenu(16);
		AbcMap map = Robolectric.buildActivity(AbcMap.class, Shadows.shadowOf(angel).getNextStartedActivity()).setup().get();
		TabChild.start(map, AbcChizu.class, "chizu");
		TabChild.start(map, AbcTimeLine.class, "timeline");
		// Opening the map registers at least one location listener; setting the position by hand
		// must remove them all.
		assertTrue(!Shadows.shadowOf(lm).getLocationUpdateListeners().isEmpty());
		map.setLocation(new GeoPoint(34985800, 135758800));
		assertTrue(Shadows.shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void memoIsPostedListedAndShown() throws Exception {
		AbcMap[] host = new AbcMap[1];
		AbcChizu chizu = openMap(host);
		// Host menu item 0 opens AbcTimePost for a result, and the memo is handled once that
		// result reaches the host.
		Shadows.shadowOf(host[0]).clickMenuItem(0);
		Intent post = Shadows.shadowOf(host[0]).getNextStartedActivityForResult().intent;
		AbcTimePost p = Robolectric.buildActivity(AbcTimePost.class, post).setup().get();
		((EditText) p.findViewById(R.id.abc_post_com)).setText("Meet at the tower");
		p.findViewById(R.id.abc_postgo_button).performClick();
		Shadows.shadowOf(host[0]).receiveResult(post, Activity.RESULT_OK, Shadows.shadowOf(p).getResultIntent());
		Cursor c = new OrochiDb(angel).getReadableDatabase().rawQuery("select memo, location, lat from chizu_memo", null);
		assertTrue(c.moveToFirst());
		assertEquals("Meet at the tower", c.getString(0));
		assertEquals(34985800, c.getInt(2));
		c.close();
		// A trigger that aborts every insert with a disk-full message makes the next save fail,
		// and the post screen must stay open. It is dropped right after so later steps can write.
		new OrochiDb(angel).getWritableDatabase().execSQL("create trigger full before insert on chizu_memo begin select raise(abort, 'database or disk is full'); end");
		AbcTimePost again = Robolectric.buildActivity(AbcTimePost.class, post).setup().get();
		((EditText) again.findViewById(R.id.abc_post_com)).setText("Not kept");
		again.findViewById(R.id.abc_postgo_button).performClick();
		assertTrue(!again.isFinishing());
		new OrochiDb(angel).getWritableDatabase().execSQL("drop trigger full");

		MapView map = (MapView) chizu.findViewById(R.id.MapView);
		// Tapping the fix point on overlay 1 hits the memo and starts AbcUserOne for it.
		assertTrue(map.getOverlays().get(1).onTap(new GeoPoint(34985800, 135758800), map));
		Intent one = Shadows.shadowOf(chizu).getNextStartedActivityForResult().intent;
		Activity memo = Robolectric.buildActivity(AbcUserOne.class, one).setup().get();
		assertEquals("Meet at the tower", ((android.widget.TextView) memo.findViewById(R.id.abc_one_txt)).getText().toString());

		AbcTimeLine timeline = (AbcTimeLine) host[0].getLocalActivityManager().getActivity("timeline");
		ListView list = (ListView) timeline.findViewById(R.id.list_tl);
		assertEquals(1, list.getAdapter().getCount());
		// The centre is moved away first so the timeline click visibly recentres the map on the
		// memo.
		map.getController().setCenter(new GeoPoint(0, 0));
		Shadows.shadowOf(list).performItemClick(0);
		assertEquals(new GeoPoint(34985800, 135758800), map.getMapCenter());
		timeline.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(1) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return new android.widget.AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});
		Cursor left = new OrochiDb(angel).getReadableDatabase().rawQuery("select count(*) from chizu_memo", null);
		left.moveToFirst();
		assertEquals(0, left.getInt(0));
		left.close();
	}

	@Test
	public void venuesNearbyShowTipsAndCheckIn() throws Exception {
		String code = fs.approve();
		// The token is taken from the stub directly, so the map opens already logged in without
		// the login screens.
		PreferenceManager.getDefaultSharedPreferences(angel).edit()
				.putString("accessToken", net.allavan.angel.oauth.OAuthClient.getTokenFromAuthorizationCode(code)).commit();
		AbcMap[] host = new AbcMap[1];
		final AbcChizu chizu = openMap(host);
		final MapView map = (MapView) chizu.findViewById(R.id.MapView);
		// Venue markers arrive after a background search, so the test waits for more than three
		// overlays before tapping overlay 3.
		Run.waitFor(() -> map.getOverlays().size() > 3);
		// The icon is cached in a file whose name DatabaseHelper derives from its URL, and a
		// non-empty file shows it was downloaded.
		String icon = new DatabaseHelper(chizu).getFilename(FoursquareServer.ICON_URL);
		assertTrue(chizu.getFileStreamPath(icon).length() > 0);
		assertTrue(map.getOverlays().get(3).onTap(new GeoPoint(34987500, 135759400), map));
		Intent venue = Shadows.shadowOf(chizu).getNextStartedActivity();
		assertEquals("v1", venue.getStringExtra("VENUE_ID"));

		final VenueDetail detail = Robolectric.buildActivity(VenueDetail.class, venue).setup().get();
		final ListView tips = (ListView) detail.findViewById(R.id.venue_tips);
		Run.waitFor(() -> tips.getAdapter() != null);
		assertEquals("Great view at night", ((android.widget.TextView) tips.getAdapter().getView(0, null, tips).findViewById(R.id.text)).getText().toString());

		detail.findViewById(R.id.btn_checkin).performClick();
		final CheckInFragment checkin = Robolectric.buildActivity(CheckInFragment.class, Shadows.shadowOf(detail).getNextStartedActivity()).setup().get();
		((EditText) checkin.findViewById(R.id.shout)).setText("Here!");
		checkin.findViewById(R.id.btn_checkin).performClick();
		// The check-in is sent in the background; once the screen finishes, the stub holds the
		// venue id and shout.
		Run.waitFor(() -> checkin.isFinishing());
		assertEquals("v1", fs.checkins.get(0).get("venueId"));
		assertEquals("Here!", fs.checkins.get(0).get("shout"));
	}
}
