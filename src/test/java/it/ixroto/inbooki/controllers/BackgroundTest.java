/*
 * Tests the background task that stores season, weather, temperature, daytime and location in the
 * "background_data" preferences and copies them into the stored reading conditions of books. The
 * weather comes from stubs/weather.properties, which some tests rewrite with a temperature and a
 * weather code and always restore in a finally block. The device location is simulated beforehand.
 * Other checks call the task's mapping methods directly at the edges of each hour band and each
 * weather-code group.
 */
package it.ixroto.inbooki.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import it.ixroto.inbooki.AppTest;
import it.ixroto.inbooki.Library;
import it.ixroto.inbooki.R;
import it.ixroto.inbooki.activities.Act_book_cond;
import it.ixroto.inbooki.activities.Act_book_info;
import it.ixroto.inbooki.activities.Act_lib;
import it.ixroto.inbooki.activities.ReadingTest;
import it.ixroto.inbooki.data_structures.Db_library_global;
import it.ixroto.inbooki.data_structures.data_reading_conds;

import java.io.File;
import java.nio.file.Files;
import java.time.MonthDay;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class BackgroundTest extends AppTest {

	/**
	 * Shared with other tests, so any change made here is written back in a finally block.
	 */
	private static final File WEATHER = new File("stubs/weather.properties");

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences back = app.getSharedPreferences("background_data", 0);

	private void locateDevice() {
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		// The latitude is later expected in the preferences as the string "45.46".
		here.setLatitude(45.46);
		here.setLongitude(9.19);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
	}

	private static void setWeather(int tempC, int code) throws Exception {
		Files.write(WEATHER.toPath(), ("# Stand-in weather written by BackgroundTest, restored after it\ntemp_C=" + tempC
				+ "\nweatherCode=" + code + "\n").getBytes("UTF-8"));
	}

	private static String seasonToday() {
		MonthDay d = MonthDay.now();
		// Each date is tested against the next boundary in turn; for example, 21 March is not
		// before 21 March, so it falls through to SPRING, while 20 December is before 21 December
		// and gives AUTUMN.
		return d.isBefore(MonthDay.of(3, 21)) ? "WINTER" : d.isBefore(MonthDay.of(6, 21)) ? "SPRING"
				: d.isBefore(MonthDay.of(9, 23)) ? "SUMMER" : d.isBefore(MonthDay.of(12, 21)) ? "AUTUMN" : "WINTER";
	}

	@Test
	public void libraryStoresSeasonWeatherAndDaytimeAndUpdatesTheAutoBooks() throws Exception {
		locateDevice();
		Library.takeFreeBook("lighthouse-001");
		// The task runs asynchronously after the library opens, so the test waits until a weather
		// value appears.
		waitFor(() -> back.getString("weather", null) != null);
		assertEquals("SUNNY", back.getString("weather", null));
		assertEquals("NICE", back.getString("temperature", null));
		assertEquals(seasonToday(), back.getString("season", null));
		byte[] saved = Files.readAllBytes(WEATHER.toPath());
		try {
			setWeather(10, 296);
			Act_lib rainy = Robolectric.buildActivity(Act_lib.class).setup().get();
			// A new library activity starts another run, which reads the rewritten file; the wait
			// ends once that run has stored RAINY.
			waitFor(() -> "RAINY".equals(back.getString("weather", null)));
			((Act_book_info) ReadingTest.tapRow(rainy)).findViewById(R.id.info_btn_start_reading).performClick();
			Act_book_cond cond = launch(nextStarted());
			shadowOf(cond).clickMenuItem(R.id.go_on);
			String shown = ReadingTest.page(ReadingTest.shown(nextStarted()), 1);
			// Passing shown as the message prints the page text if the check fails.
			assertTrue(shown, shown.contains("Rain drums") && !shown.contains("quiet"));
		} finally {
			Files.write(WEATHER.toPath(), saved);
		}
		// After the rewrite to 10 °C, the temperature band is COLD.
		assertEquals("COLD", back.getString("temperature", null));
		data_reading_conds conds = ((Db_library_global) app).getLibDBHelper().retrieveBookConds("lighthouse-001").getReading_conds();
		assertEquals("RAINY", conds.getWeather().getString("value"));
		assertEquals("COLD", conds.getTemperature().getString("value"));
		// The book's stored conditions are expected to match whatever daytime the task stored.
		assertEquals(back.getString("daytime", null), conds.getDaytime().getString("value"));
	}

	@Test
	public void taskMapsHoursAndWeatherCodesAtTheirEdges() {
		Background_task task = new Background_task(app, app, false, false);
		TimeZone zone = TimeZone.getDefault();
		String[] daytimes = {"NIGHT", "MORNING", "MORNING", "AFTERNOON", "AFTERNOON", "EVENING", "EVENING", "NIGHT", "NIGHT"};
		int[] hours = {3, 4, 11, 12, 17, 18, 21, 22, 0};
		try {
			for (int i = 0; i < hours.length; i++) {
				// Picks a zone offset that puts local time at half past the target hour, well away
				// from the band edges. Example: target 3, UTC time of day 10:00, which is 36000000
				// ms. Then 12600000 - 36000000 + 172800000 = 149400000, and mod 86400000 that is
				// 63000000. The two added days keep the sum positive before the modulo.
				long offset = (hours[i] * 3600000L + 1800000L - System.currentTimeMillis() % 86400000L + 86400000L * 2) % 86400000L;
				// Offsets above 12 h are moved into the negative range; 63000000 becomes
				// -23400000, which is -6.5 h, and 10:00 UTC becomes 03:30 local.
				TimeZone.setDefault(new SimpleTimeZone((int) (offset > 43200000L ? offset - 86400000L : offset), "test"));
				// The hour pairs 3/4, 11/12, 17/18 and 21/22 sit on each side of a band edge, and
				// hour 0 checks the wrap of night past midnight.
				assertEquals("hour " + hours[i], daytimes[i], task.getDaytime());
			}
		} finally {
			TimeZone.setDefault(zone);
		}
		for (int code : new int[] {113, 116})
			assertEquals("SUNNY", task.getWeatherFromCode(code));
		for (int code : new int[] {119, 122, 143, 248})
			assertEquals("CLOUDY", task.getWeatherFromCode(code));
		for (int code : new int[] {176, 200, 389})
			assertEquals("RAINY", task.getWeatherFromCode(code));
		for (int code : new int[] {179, 230, 395})
			assertEquals("SNOWY", task.getWeatherFromCode(code));
		// Codes outside the known groups give null rather than a default weather.
		for (int code : new int[] {0, 112, 396})
			assertNull(task.getWeatherFromCode(code));
	}

	@Test
	public void taskPutsTemperaturesInBandsAndSkipsTheWeatherWithLocalizationOff() throws Exception {
		locateDevice();
		((Db_library_global) app).initialize(app);
		((Db_library_global) app).getLibDBHelper().open();
		Background_task task = new Background_task(app, app, false, false);
		app.getSharedPreferences("userPrefs", 0).edit().putBoolean("localization", false).commit();
		task.doInBackground();
		// With localization off, no weather is stored, yet the daytime is still stored.
		assertNull(back.getString("weather", null));
		assertNotNull(back.getString("daytime", null));
		app.getSharedPreferences("userPrefs", 0).edit().putBoolean("localization", true).commit();

		int[] temps = {6, 7, 17, 18, 24, 25};
		// The temperatures come in pairs around each band edge: 6 FREEZY and 7 COLD, 17 COLD and
		// 18 NICE, 24 NICE and 25 HOT.
		String[] bands = {"FREEZY", "COLD", "COLD", "NICE", "NICE", "HOT"};
		byte[] saved = Files.readAllBytes(WEATHER.toPath());
		try {
			for (int i = 0; i < temps.length; i++) {
				setWeather(temps[i], 338);
				task.doInBackground();
				assertEquals(temps[i] + " C", bands[i], back.getString("temperature", null));
			}
		} finally {
			Files.write(WEATHER.toPath(), saved);
		}
		// The weather code written in the loop is expected to map to SNOWY.
		assertEquals("SNOWY", back.getString("weather", null));
		assertEquals("45.46", back.getString("latitude", null));
	}
}
