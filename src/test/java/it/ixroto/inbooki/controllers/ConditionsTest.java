/*
 * Tests Contr_conditions_controller on condition lists for chapter 7. reader builds a book state
 * with fixed reader values and a given history. passes runs five checks on the same list and turns
 * each result into one letter, so a single string shows which checks accept it. Live environment
 * and position values are written into the "background_data" preferences, and the tests show that
 * conditions on auto follow them.
 */
package it.ixroto.inbooki.controllers;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import it.ixroto.inbooki.AppTest;
import it.ixroto.inbooki.data_structures.data_book_cond;
import it.ixroto.inbooki.data_structures.data_reading_conds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ConditionsTest extends AppTest {

	private final Contr_conditions_controller controller = new Contr_conditions_controller(RuntimeEnvironment.getApplication());
	/**
	 * Tests write weather, temperature, season, daytime, latitude and longitude here to play the
	 * part of live readings.
	 */
	private final SharedPreferences background = RuntimeEnvironment.getApplication().getSharedPreferences("background_data", 0);

	/**
	 * Builds a reader setting: mode true follows the live value, mode false keeps the given value,
	 * as the tests below show.
	 */
	static JSONObject value(boolean auto, Object value) throws Exception {
		return new JSONObject().put("mode", auto).put("value", value);
	}

	/** A male reader of 30 with every environment condition on auto, localization off, and the given history. */
	static data_book_cond reader(int... history) throws Exception {
		JSONArray h = new JSONArray();
		// History entries carry only a ChapterID, which is all the history conditions need.
		for (int id : history) h.put(new JSONObject().put("ChapterID", id));
		// The int 0 after the weather value is the localization switch, off here; the location
		// test turns it on with setLocalization(1).
		return new data_book_cond("b", -1, 0, null, h, 1, new data_reading_conds(value(true, "M"), value(true, 30),
				value(true, "SUNNY"), 0, value(true, "MORNING"), value(true, "SUMMER"), value(true, "HOT"), 1));
	}

	/** Which checks pass for chapter 7: V isVisible, M isMinimumAccepted, R isReadable, I the item check, W the wait-screen check of the first condition. */
	String passes(data_book_cond b, String conditions) throws Exception {
		JSONArray c = new JSONArray(conditions);
		return (controller.isVisible(b, c, 7) ? "V" : ".") + (controller.isMinimumAccepted(b, c) ? "M" : ".")
				+ (controller.isReadable(b, c, 7) ? "R" : ".") + (controller.isReadable(b, b.getReading_conds(), c, 7) ? "I" : ".")
				+ (controller.isCondVerified(b, c.getJSONObject(0), 7) ? "W" : ".");
	}

	@Test
	public void ageBoundsAreInclusiveAndSexMustMatch() throws Exception {
		data_book_cond b = reader();
		// The reader is 30, so agefrom 30 and ageto 30 both pass and 31 or 29 fail: both bounds
		// are inclusive.
		assertEquals("VMRIW", passes(b, "[{'type':'AGEFROM','agefrom':30}]"));
		assertEquals(".....", passes(b, "[{'type':'AGEFROM','agefrom':31}]"));
		assertEquals("VMRIW", passes(b, "[{'type':'AGETO','ageto':30}]"));
		assertEquals(".....", passes(b, "[{'type':'AGETO','ageto':29}]"));
		assertEquals("VMRIW", passes(b, "[{'type':'SEX','sex':'M'}]"));
		assertEquals(".....", passes(b, "[{'type':'SEX','sex':'F'}]"));
		data_reading_conds replay = new data_reading_conds(value(true, "F"), value(true, 12), null, 0, null, null, null, 1);
		// The four-argument isReadable judges against the given conditions (female, 12) rather
		// than the stored male reader of 30, so this list passes.
		assertEquals(true, controller.isReadable(b, replay, new JSONArray("[{'type':'SEX','sex':'F'},{'type':'AGETO','ageto':13}]"), 7));
	}

	@Test
	public void environmentConditionsReadTheLiveValueOnAutoAndTheChosenOneOnManual() throws Exception {
		data_book_cond b = reader();
		// All four match the reader's starting auto values, so nothing needs to be written to the
		// preferences yet.
		assertEquals("VMRIW", passes(b, "[{'type':'WEATHER','weather':['SUNNY']},{'type':'TEMPERATURE','temperature':['HOT']},"
				+ "{'type':'SEASON','season':['SUMMER']},{'type':'DAYTIME','daytime':['MORNING']}]"));
		background.edit().putString("weather", "RAINY").putString("temperature", "COLD").putString("season", "WINTER")
				.putString("daytime", "NIGHT").commit();
		for (String c : new String[] {"WEATHER','weather':['RAINY']", "TEMPERATURE','temperature':['COLD']",
				"SEASON','season':['WINTER']", "DAYTIME','daytime':['NIGHT','EVENING']"}) {
			assertEquals(c, "VMRIW", passes(b, "[{'type':'" + c + "}]"));
		}
		// SUNNY is no longer the live weather, so only the minimum check still accepts the list.
		assertEquals(".M...", passes(b, "[{'type':'WEATHER','weather':['SUNNY','CLOUDY']}]"));
		b.getReading_conds().setTemperature(value(false, "FREEZY"));
		b.getReading_conds().setSeason(value(false, "SPRING"));
		// A manual FREEZY temperature wins over the live COLD, so this list passes, while a manual
		// SPRING season fails WINTER even though WINTER is live.
		assertEquals("VMRIW", passes(b, "[{'type':'TEMPERATURE','temperature':['COLD','FREEZY']}]"));
		assertEquals(".M...", passes(b, "[{'type':'SEASON','season':['WINTER']}]"));
	}

	@Test
	public void aTimeslotHoldsFromItsStartToItsEndOnTheSameDay() throws Exception {
		Calendar now = Calendar.getInstance();
		// Minutes since midnight, e.g. 10:00 gives 600, so the slots below are 09:59–10:01 and
		// 10:02–10:03.
		int t = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		data_book_cond b = reader();
		assertEquals("VMRIW", passes(b, slot(Math.max(0, t - 1), Math.min(1439, t + 1))));
		// Near the end of the day the slot goes two minutes back instead, so it never runs past
		// 23:59 (1439).
		assertEquals(".M...", passes(b, t < 1436 ? slot(t + 2, t + 3) : slot(t - 3, t - 2)));
		// A slot from 23:59 to 00:00 fails because slots do not wrap past midnight.
		assertEquals(".M...", passes(b, slot(1439, 0)));
	}

	static String slot(int from, int to) {
		// Splits minutes into hours and minutes, e.g. 605 becomes 10:05.
		return String.format("[{'type':'TIMESLOT','timeslot':[{'from':'%02d:%02d','to':'%02d:%02d'}]}]", from / 60, from % 60, to / 60, to % 60);
	}

	@Test
	public void locationCountsOnlyWithLocalizationOnAndVisibilityWidensTheOffer() throws Exception {
		data_book_cond b = reader();
		String near = "[{'type':'LOCATION','lat':44.40,'long':8.90,'radius':300,'visibility':0,'locationAddress':'x'}]";
		String seen = "[{'type':'LOCATION','lat':44.40,'long':8.90,'radius':300,'visibility':5000,'locationAddress':'x'}]";
		// With localization off, a location condition does not block anything.
		assertEquals("VMRIW", passes(b, near));
		b.getReading_conds().setLocalization(1);
		// With localization on and no position stored, the chapter is still visible but not
		// readable.
		assertEquals("VM...", passes(b, near));
		assertEquals(".M...", passes(b, seen));
		background.edit().putString("latitude", "44.42").putString("longitude", "8.90").commit();
		// 44.42 is about 2.2 km north of the point: inside the 5000 visibility, outside the 300
		// radius, so the chapter is visible but not readable.
		assertEquals("VM...", passes(b, seen));
		background.edit().putString("latitude", "44.401").putString("longitude", "8.901").commit();
		// 0.001° of latitude and longitude here is roughly 111 m by 79 m, about 136 m away and
		// inside the radius, so every check passes.
		assertEquals("VMRIW", passes(b, seen));
		String blank = "[{'type':'LOCATION','lat':44.40,'long':8.90,'radius':'','visibility':'','locationAddress':'x'}";
		assertEquals("VMRIW", passes(b, blank + "]"));
		// W still passes because it checks only the first, location, condition, while the failing
		// SEX condition rejects the rest.
		assertEquals("....W", passes(b, blank + ",{'type':'SEX','sex':'F'}]"));
	}

	@Test
	public void historyConditionsRequireAvoidAndForbidRepeating() throws Exception {
		String rules = "[{'type':'CHAPTERREQUIRED','chapterrequired':[1]},{'type':'CHAPTERAVOIDED','chapteravoided':[2,3]}]";
		assertEquals("VMRIW", passes(reader(1), rules));
		// With an empty history, required chapter 1 is missing; with history 1,3, avoided chapter
		// 3 was read; either way only W accepts.
		assertEquals("....W", passes(reader(), rules));
		assertEquals("....W", passes(reader(1, 3), rules));
		assertEquals("VMRIW", passes(reader(1, 4), "[{'type':'REPEATABLE'}]"));
		// REPEATABLE only matters once chapter 7 itself is in the history.
		assertEquals(".M...", passes(reader(1, 7), "[{'type':'REPEATABLE'}]"));
		assertEquals("....W", passes(reader(1, 4, 1), "[{'type':'CHAPTERREQUIRED','chapterrequired':[1,2]}]"));
		// A repeated 1 does no harm: 1 is present and neither 2 nor 3 was read.
		assertEquals("VMRIW", passes(reader(1, 4, 1), rules));
	}

	@Test
	public void aSavedStateKeepsItsHistoryAndChoicesThroughSerialization() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Writes the state to bytes and reads it back, so the copy has to carry the history and
		// the reader values.
		new ObjectOutputStream(bytes).writeObject(reader(1, 4));
		data_book_cond copy = (data_book_cond) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("VMRIW", passes(copy, "[{'type':'CHAPTERREQUIRED','chapterrequired':[1,4]},{'type':'SEX','sex':'M'},"
				+ "{'type':'AGEFROM','agefrom':30},{'type':'TEMPERATURE','temperature':['HOT']}]"));
	}

	@Test
	public void forkOnlyAndPasswordChaptersAndTheWeatherOverlay() throws Exception {
		data_book_cond b = reader();
		// A fork-only chapter passes every check except visibility.
		assertEquals(".MRIW", passes(b, "[{'type':'ISINFORKS'}]"));
		// A password chapter is visible but not readable.
		assertEquals("VM...", passes(b, "[{'type':'PASSWORD','question':'q','answer':'a'}]"));
		assertEquals(0, controller.getVisualWeather(null));
		// getVisualWeather gives 0 for null, 2 for this two-condition list and 1 for the single
		// four-weather condition.
		assertEquals(2, controller.getVisualWeather(new JSONArray("[{'type':'WEATHER','weather':['SUNNY','RAINY']},{'type':'WEATHER','weather':['SNOWY']}]")));
		assertEquals(1, controller.getVisualWeather(new JSONArray("[{'type':'WEATHER','weather':['SNOWY','RAINY','CLOUDY','SUNNY']}]")));
	}
}
