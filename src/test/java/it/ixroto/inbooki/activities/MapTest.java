/*
 * Robolectric tests of location-gated reading: the wait screen Act_book_wait, which holds a fork
 * choice until its conditions are met, and the map screen Act_book_map, which pins the destination
 * and the reader and starts directions. gpsOn enables the GPS provider before each test. moveTo
 * feeds a fix through the shadow LocationManager, after which the app's last latitude and
 * longitude can be read from the background_data preferences. Map pins are compared as microdegree
 * integers.
 */
package it.ixroto.inbooki.activities;

import static it.ixroto.inbooki.activities.ForkTest.fork;
import static it.ixroto.inbooki.activities.WaitTest.choose;
import static it.ixroto.inbooki.activities.WaitTest.opened;
import static it.ixroto.inbooki.activities.WaitTest.row;
import static it.ixroto.inbooki.controllers.BranchingTest.db;
import static it.ixroto.inbooki.controllers.BranchingTest.history;
import static it.ixroto.inbooki.controllers.BranchingTest.open;
import static it.ixroto.inbooki.controllers.BranchingTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import it.ixroto.inbooki.AppTest;
import it.ixroto.inbooki.Library;
import it.ixroto.inbooki.R;
import it.ixroto.inbooki.controllers.Contr_map_overlay;
import it.ixroto.inbooki.data_structures.data_book_cond;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MapTest extends AppTest {

	LocationManager gps;

	@Before
	public void gpsOn() {
		gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	void moveTo(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		shadowOf(gps).simulateLocation(l);
		// Idling lets the app's location listeners handle the new fix before the test reads
		// anything.
		idleFor(0);
	}

	static String stored(String key) {
		// Returns null for a key the app has not written yet.
		return RuntimeEnvironment.getApplication().getSharedPreferences("background_data", 0).getString(key, null);
	}

	static String pin(MapView map, int overlay) {
		// Reads the first item of the given overlay and joins its microdegrees, e.g. 45.0, 9.0
		// gives 45000000,9000000.
		GeoPoint p = ((Contr_map_overlay) map.getOverlays().get(overlay)).getItem(0).getPoint();
		return p.getLatitudeE6() + "," + p.getLongitudeE6();
	}

	@Test
	public void lighthouseOpensWhenTheReaderArrives() throws Exception {
		Act_lib lib = Library.takeFreeBook("lighthouse-001");
		// The first fix is far from the lighthouse, so choosing it leaves the wait screen waiting.
		moveTo(45.0, 9.0);
		assertEquals("45.0", stored("latitude"));
		Act_book book = open(lib, 30, null, 1);
		Act_book_fork fork = fork(book);
		Act_book_wait wait = choose(fork, 0);
		// Arriving beside the lighthouse meets its condition, so the wait closes and the reader
		// opens chapter 2, making the history 1,2.
		moveTo(44.4043, 8.9049);
		assertEquals("44.4043", stored("latitude"));
		assertEquals("8.9049", stored("longitude"));
		opened(book, fork, wait);
		assertTrue(text(book.getPager()).contains("You climb the 365 steps"));
		assertEquals("1,2", history(lib));
	}

	@Test
	public void mapShowsTheDestinationAndTheReaderAndOffersDirections() throws Exception {
		Act_lib lib = Library.takeFreeBook("lighthouse-001");
		moveTo(45.0, 9.0);
		Act_book_wait wait = choose(fork(open(lib, 30, null, 1)), 0);
		row(wait, 0).findViewById(R.id.item_force_btn).performClick();
		Act_book_map act = launch(shadowOf(wait).getNextStartedActivityForResult().intent);
		MapView map = (MapView) act.findViewById(R.id.mapview);
		// The destination is truncated to microdegrees the same way as the pin values it is
		// compared with.
		String dest = (int) (44.4041 * 1E6) + "," + (int) (8.9047 * 1E6);
		// Overlay 0 pins the destination and overlay 1 the reader's last fix.
		assertEquals(2, map.getOverlays().size());
		assertEquals(dest, pin(map, 0));
		assertEquals("45000000,9000000", pin(map, 1));
		shadowOf(act).clickMenuItem(R.id.show_dest);
		assertEquals(dest, map.getMapCenter().getLatitudeE6() + "," + map.getMapCenter().getLongitudeE6());
		shadowOf(act).clickMenuItem(R.id.follow);
		assertEquals("45000000,9000000", map.getMapCenter().getLatitudeE6() + "," + map.getMapCenter().getLongitudeE6());
		shadowOf(act).clickMenuItem(R.id.gmaps);
		Intent directions = nextStarted();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		// saddr is the reader's last fix and daddr the destination, both in degrees.
		assertEquals("http://maps.google.com/maps?saddr=45.0,9.0&daddr=44.4041,8.9047", directions.getDataString());
		// A new fix moves only the reader's pin; the overlay count stays at two.
		moveTo(44.5, 8.95);
		assertEquals(2, map.getOverlays().size());
		assertEquals("44500000,8950000", pin(map, 1));
		assertEquals(dest, pin(map, 0));
		shadowOf(act).clickMenuItem(R.id.gmaps);
		assertEquals("http://maps.google.com/maps?saddr=44.5,8.95&daddr=44.4041,8.9047", nextStarted().getDataString());
	}

	@Test
	public void mapWithoutExtrasClosesAndWithoutAFixLeavesTheDirectionsStartOpen() {
		// Building and destroying the map without extras must not throw.
		Robolectric.buildActivity(Act_book_map.class).setup().destroy();
		Act_book_map act = Robolectric.buildActivity(Act_book_map.class,
				new Intent().putExtra("latitude", 44.4041).putExtra("longitude", 8.9047)).setup().get();
		shadowOf(act).clickMenuItem(R.id.gmaps);
		// With no fix stored, saddr is left empty in the directions link.
		assertEquals("http://maps.google.com/maps?saddr=&daddr=44.4041,8.9047", nextStarted().getDataString());
	}

	@Test
	public void aWaitScreenWithTwoPlacesListensOnceUntilItCloses() throws Exception {
		Act_lib lib = Library.takeFreeBook("lighthouse-001");
		int before = shadowOf(gps).getLocationUpdateListeners().size();
		// Template for a LOCATION condition; the two %s hold the latitude and the address.
		String place = "{\"type\":\"LOCATION\",\"lat\":%s,\"long\":8.9,\"radius\":300,\"locationAddress\":\"%s\"}";
		ActivityController<Act_book_wait> wait = Robolectric.buildActivity(Act_book_wait.class, new Intent(lib, Act_book_wait.class)
				.putExtra("book_id", "lighthouse-001").putExtra("chapter_id", 2)
				.putExtra("chapter_conds", "[" + String.format(place, "44.4", "A") + "," + String.format(place, "44.5", "B") + "]")).setup();
		// Two places still add just one location listener, and destroying the screen removes it.
		assertEquals(before + 1, shadowOf(gps).getLocationUpdateListeners().size());
		wait.destroy();
		assertEquals(before, shadowOf(gps).getLocationUpdateListeners().size());
	}

	@Test
	public void waitScreenListsTheMetPlaceBesideAnUnmetCondition() throws Exception {
		Act_lib lib = Library.takeFreeBook("lighthouse-001");
		data_book_cond c = db(lib).retrieveBookConds("lighthouse-001");
		// Stored conditions set a manual MORNING daytime, which fails the EVENING condition in row
		// 1.
		c.getReading_conds().setDaytime(new JSONObject("{\"mode\":false,\"value\":\"MORNING\"}"));
		db(lib).updateConditions(c);
		// The fix lies within the 300 radius of the place, so row 0 gets the ok icon.
		moveTo(44.4043, 8.9049);
		Act_book_wait wait = launch(new Intent(lib, Act_book_wait.class).putExtra("book_id", "lighthouse-001").putExtra("chapter_id", 2)
				.putExtra("chapter_conds", "[{\"type\":\"LOCATION\",\"lat\":44.4041,\"long\":8.9047,\"radius\":300,\"locationAddress\":\"Lanterna di Genova, Genoa\"},"
						+ "{\"type\":\"DAYTIME\",\"daytime\":[\"EVENING\"]}]"));
		assertEquals(2, ((ListView) wait.findViewById(R.id.list_force)).getAdapter().getCount());
		assertEquals("Lanterna di Genova, Genoa", text(row(wait, 0).findViewById(R.id.item_force_cond)).trim());
		assertEquals(R.drawable.ok, WaitTest.icon(row(wait, 0)));
		assertEquals(R.drawable.not_ok, WaitTest.icon(row(wait, 1)));
	}
}
