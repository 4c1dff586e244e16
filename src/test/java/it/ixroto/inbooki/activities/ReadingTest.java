/*
 * Robolectric tests of reading a downloaded book: the info screen, the reading-conditions screens,
 * the pager reader with its menus, links, media and sound, bookmarks saved locally and online, and
 * the end screen. Screens are driven by hand: a child activity is launched from the intent its
 * parent started, back is pressed on it, and its result is handed back to the parent with
 * receiveResult. Some tests edit Chapters.sqlite in the book's folder to change a book's feature
 * list or a chapter's sound while the app is running. Pages are read from the pager by their
 * horizontal position, and rendered waits for the pager's adapter to be replaced after a change.
 */
package it.ixroto.inbooki.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import it.ixroto.inbooki.Account;
import it.ixroto.inbooki.AppTest;
import it.ixroto.inbooki.Library;
import it.ixroto.inbooki.R;
import it.ixroto.inbooki.data_structures.Db_library_global;
import it.ixroto.inbooki.data_structures.data_book_cond;
import it.ixroto.inbooki.data_structures.data_reading_conds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class ReadingTest extends AppTest {

	/**
	 * Most tests here read this free book, taking it first through Library.takeFreeBook.
	 */
	static final String LH = "lighthouse-001";

	@Test
	public void firstOpeningGoesFromTheInfoScreenThroughTheConditionsToChapterOne() throws Exception {
		// Taking the book leaves it as row 0 of the library, and tapping that row opens its info
		// screen.
		Act_book_info info = tapRow(Library.takeFreeBook(LH));
		assertEquals("The Lighthouse Keeper", text(info.findViewById(R.id.info_title)));
		assertEquals("di Anna Neri", text(info.findViewById(R.id.info_author)));
		assertTrue(((ImageView) info.findViewById(R.id.info_cover)).getDrawable() instanceof BitmapDrawable);
		info.findViewById(R.id.info_btn_start_reading).performClick();
		// Pressing start reading records state 1 in the bookmark before the conditions screen
		// opens.
		assertEquals(1, bookmark(LH).getState());
		Intent open = nextStarted();
		assertTrue(open.getBooleanExtra("fromInfos", false));
		Act_book_cond cond = launch(open);
		// All six condition rows are shown on the first opening, before the reader goes on to
		// chapter one.
		assertEquals(6, cond.getPreferenceScreen().getPreferenceCount());
		Act_book book = goOn(cond);
		assertTrue(page(book, 1).startsWith("1. The Station"));
		assertEquals("1/1", text(book.findViewById(R.id.position_11)));
		assertEquals("Meteo: Nevoso, Piovoso, Nuvoloso, Sereno", ShadowToast.getTextOfLatestToast());
		// The reading history holds only chapter 1 after the first page is shown.
		assertEquals("[1]", history(LH));
	}

	@Test
	public void manualConditionsAreSavedOnLeavingAndChooseTheTextShown() throws Exception {
		Act_book_cond cond = firstConditions();
		// Each pick first unticks the auto box and then picks a value, which stores that condition
		// as manual.
		pick(cond, "b_sex", "b_auto_sex", "b_sex_female");
		Intent open = tapPref(cond, "b_age");
		PreferenceActivity age = launch(open);
		tapPref(age, "b_auto_age");
		tapPref(age, "age");
		NumberPicker np = (NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.num_pick);
		// The picker's listener is called directly to move the age from 13 to 10, without
		// simulating a scroll.
		shadowOf(np).getOnValueChangeListener().onValueChange(np, 13, 10);
		back(cond, age, open);
		pick(cond, "b_weather", "b_auto_weather", "b_weather_rainy");
		pick(cond, "b_time", "b_auto_time", "b_time_evening");
		// The season's auto box is tapped again at the end, so the season goes back to automatic;
		// the mode check below expects true.
		pick(cond, "b_season", "b_auto_season", "b_season_winter", "b_auto_season");
		pick(cond, "b_temperature", "b_auto_temp", "b_temp_icy");
		back(cond);
		data_reading_conds r = bookmark(LH).getReading_conds();
		// manual gives null for a condition in auto mode and its value otherwise, so all five here
		// are manual; the icy choice is stored as FREEZY.
		assertEquals("[F, 10, RAINY, EVENING, FREEZY]", manual(r.getSex(), r.getAge(), r.getWeather(), r.getDaytime(), r.getTemperature()));
		assertTrue(r.getSeason().getBoolean("mode"));

		// Reopening with the same intent must show the saved age as the "Manuale: 10" summary.
		Act_book_cond again = launch(cond.getIntent());
		assertEquals("Manuale: 10", again.findPreference("b_age").getSummary());
		String shown = page(goOn(again), 1);
		// The chapter text depends on the chosen conditions: rain, cold, evening, a female reader
		// and a child are shown, and the other variants are not.
		assertTrue(shown, shown.contains("Rain drums") && shown.contains("breath turns to smoke"));
		assertTrue(shown, shown.contains("last train of the evening") && shown.contains("madam") && shown.contains("little one"));
		assertFalse(shown, shown.contains("sir") || shown.contains("quiet") || shown.contains("mild"));
	}

	@Test
	public void theSexPickerOpensOnTheStoredManualChoice() throws Exception {
		Act_lib lib = Library.takeFreeBook(LH);
		data_book_cond c = bookmark(LH);
		// A manual "M" is written straight to the database, so the sex picker has to open with
		// auto unticked and male ticked.
		c.getReading_conds().setSex(new JSONObject("{\"mode\":false,\"value\":\"M\"}"));
		((Db_library_global) lib.getApplication()).getLibDBHelper().updateConditions(c);
		Act_book_cond cond = launch(new Intent(lib, Act_book_cond.class).putExtra("id", LH).putExtra("fromInfos", true));
		PreferenceActivity sex = launch(tapPref(cond, "b_sex"));
		assertFalse(((CheckBoxPreference) sex.findPreference("b_auto_sex")).isChecked());
		assertTrue(((CheckBoxPreference) sex.findPreference("b_sex_male")).isChecked());
		assertFalse(((CheckBoxPreference) sex.findPreference("b_sex_female")).isChecked());
	}

	@Test
	public void swipeTapAndTheHistorySeekBar() throws Exception {
		Act_book book = firstBook();
		ViewPager pager = book.getPager();
		// Pager item 1 is the first content page, so one swipe leads to item 2.
		swipe(pager);
		assertEquals(2, pager.getCurrentItem());
		assertTrue(page(book, 2).contains("old map of the coast"));
		// A tap shows the footer and the action bar, and while they are shown a swipe leaves the
		// page at 2; a second tap hides them again.
		tap(pager);
		assertEquals(View.VISIBLE, book.findViewById(R.id.book_footer_11).getVisibility());
		assertTrue(book.getActionBar().isShowing());
		swipe(pager);
		assertEquals(2, pager.getCurrentItem());
		tap(pager);
		assertEquals(View.GONE, book.findViewById(R.id.book_footer_11).getVisibility());
		swipe(pager);
		assertEquals(3, pager.getCurrentItem());

		// Moving to item 4 starts the fork screen for a result. Answering it with chapter 4 makes
		// the history [1, 4], so the label reads "2/2".
		pager.setCurrentItem(4);
		Intent fork = shadowOf(book).getNextStartedActivityForResult().intent;
		rendered(book, () -> shadowOf(book).receiveResult(fork, Activity.RESULT_FIRST_USER, new Intent().putExtra("chapter_id", 4)));
		assertEquals("2/2", text(book.findViewById(R.id.position_11)));
		SeekBar seek = (SeekBar) book.findViewById(R.id.book_seek_chapters_11);
		// Dragging the seek bar to 0 only updates the label to "1/2". The chapter is loaded on
		// onStopTrackingTouch, and the history stays [1, 4].
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 0, true);
		assertEquals("1/2", text(book.findViewById(R.id.position_11)));
		rendered(book, () -> shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek));
		assertTrue(page(book, 1).startsWith("1. The Station"));
		assertEquals("[1, 4]", history(LH));
	}

	@Test
	public void visualSettingsChangeFontPaperAndBrightness() throws Exception {
		Act_book book = firstBook();
		shadowOf(book).clickMenuItem(R.id.visual);
		assertEquals(View.VISIBLE, book.findViewById(R.id.visual_11).getVisibility());
		book.getPager().setCurrentItem(2);
		String top = page(book, 2).substring(0, 20);
		// One font step goes from 16 to 18, and the current page must still contain the text that
		// was at the top before, so the reading position survives the relayout.
		rendered(book, () -> book.findViewById(R.id.font_plus).performClick());
		assertEquals(18, book.getSharedPreferences("userPrefs", 0).getInt("font_int", 0));
		assertTrue(page(book, book.getPager().getCurrentItem()).contains(top));
		// Each minus press lowers the size by 2 down to a floor of 14, so the third press leaves
		// it at 14.
		for (int size : new int[] {16, 14, 14}) {
			book.findViewById(R.id.font_minus).performClick();
			waitFor(() -> book.getPager().getAdapter() != null);
			assertEquals(size, book.getSharedPreferences("userPrefs", 0).getInt("font_int", 0));
		}
		book.findViewById(R.id.paper_black).performClick();
		// Black paper switches the page text to gray, and white paper switches it to black.
		assertEquals(Color.BLACK, ((ColorDrawable) book.getPager().getBackground()).getColor());
		assertEquals(Color.GRAY, textWith(book, "").getCurrentTextColor());
		book.findViewById(R.id.paper_white).performClick();
		assertEquals(Color.WHITE, ((ColorDrawable) book.getPager().getBackground()).getColor());
		assertEquals(Color.BLACK, textWith(book, "").getCurrentTextColor());
		book.findViewById(R.id.paper_default).performClick();
		assertTrue(book.getPager().getBackground() instanceof BitmapDrawable);
		book.findViewById(R.id.paper_author).performClick();
		assertEquals("author", book.getSharedPreferences("userPrefs", 0).getString("paper", ""));
		assertTrue(book.getPager().getBackground() instanceof BitmapDrawable);
		((SeekBar) book.findViewById(R.id.seekBright)).setProgress(118);
		assertEquals(128f / 255, book.getWindow().getAttributes().screenBrightness, 0.001);

		ActivityController<Act_book> c = Robolectric.buildActivity(Act_book.class, book.getIntent());
		// The mapping is checked backwards: a window brightness of 0.5 set before setup gives 0.5
		// × 255 = 127.5, which becomes 128 and, minus 10, a progress of 118.
		WindowManager.LayoutParams lp = c.get().getWindow().getAttributes();
		lp.screenBrightness = 0.5f;
		c.get().getWindow().setAttributes(lp);
		assertEquals(118, ((SeekBar) c.setup().get().findViewById(R.id.seekBright)).getProgress());
	}

	@Test
	public void readerMenuConditionsForTheBookFeaturesIndexAndRestarts() throws Exception {
		Act_book book = firstBook();
		assertFalse(page(book, 1).contains("breath turns to smoke"));
		// The book's feature list is rewritten to SEX and TEMPERATURE, so the conditions screen
		// opened from the reader shows only those two rows and hides its go_on item.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(bookDir(LH) + "Chapters.sqlite", null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("UPDATE BOOK SET features=?", new Object[] {"[\"SEX\",\"TEMPERATURE\"]"});
		db.close();
		shadowOf(book).clickMenuItem(R.id.reading_cond);
		Intent open = shadowOf(book).getNextStartedActivityForResult().intent;
		Act_book_cond cond = launch(open);
		assertFalse(menu(cond).findItem(R.id.go_on).isVisible());
		assertEquals(2, cond.getPreferenceScreen().getPreferenceCount());
		assertNotNull(cond.findPreference("b_sex"));
		pick(cond, "b_temperature", "b_auto_temp", "b_temp_icy");
		rendered(book, () -> {
			back(book, cond, open);
			book.getPager().setCurrentItem(2);
			// Restarting the chapter reloads it with the new temperature, puts the pager back on
			// item 1, leaves the history at [1] and resets the location to 0.
			restart(book, R.id.restart_chapter);
		});
		assertTrue(page(book, 1).contains("breath turns to smoke"));
		assertEquals(1, book.getPager().getCurrentItem());
		assertEquals("[1]", history(LH));
		assertEquals(0, bookmark(LH).getLocation());

		assertTrue(menu(book).findItem(R.id.index).isVisible());
		book.getPager().setCurrentItem(3);
		// The index lists the chapter titles, and choosing the first one returns the reader to
		// chapter 1 without adding to the history.
		shadowOf(book).clickMenuItem(R.id.index);
		Intent index = shadowOf(book).getNextStartedActivityForResult().intent;
		Act_book_index list = launch(index);
		ListAdapter titles = ((ListView) list.findViewById(R.id.index_list)).getAdapter();
		assertEquals("1. The Station", titles.getItem(0));
		assertEquals("Appendix: The Old Map", titles.getItem(1));
		shadowOf((ListView) list.findViewById(R.id.index_list)).performItemClick(0);
		rendered(book, () -> result(book, list, index));
		assertEquals(1, book.getPager().getCurrentItem());
		assertEquals("[1]", history(LH));

		// Restarting the book finishes the reader, empties the history, sets the chapter id to 0
		// and reopens the info screen with firstTime set.
		restart(book, R.id.restart_book);
		assertTrue(book.isFinishing());
		assertEquals("[]", history(LH));
		assertEquals(0, bookmark(LH).getChapter_id());
		Intent info = nextStarted();
		assertEquals(Act_book_info.class.getName(), info.getComponent().getClassName());
		assertTrue(info.getBooleanExtra("firstTime", false));
	}

	@Test
	public void linksOpenAPreviewOrTheStoreAndMediaOpenTheirViews() throws Exception {
		Act_book_cond cond = firstConditions();
		// An evening reading time makes the linked chapter readable, so the map link becomes a
		// clickable span; the morning test below gets plain text.
		pick(cond, "b_time", "b_auto_time", "b_time_evening");
		Act_book book = goOn(cond);
		book.getPager().setCurrentItem(2);
		TextView linked = textWith(book, "old map of the coast");
		assertEquals(1, spans(linked).length);
		spans(linked)[0].onClick(linked);
		Intent preview = nextStarted();
		// A chapter link opens a preview of chapter 5, while the sequel link opens the store sheet
		// for another book with price -2.
		assertEquals(5, preview.getIntExtra("chapId", 0));
		assertTrue(page(shown(preview), 1).startsWith("Appendix: The Old Map"));
		TextView sequel = textWith(book, "See also the sequel");
		spans(sequel)[0].onClick(sequel);
		Intent sheet = shadowOf(book).getNextStartedActivityForResult().intent;
		assertEquals(Act_market_sheet.class.getName(), sheet.getComponent().getClassName());
		assertEquals("keepers-return-003", sheet.getStringExtra("id"));
		assertEquals(-2, sheet.getIntExtra("price", 0));

		// The first child of page 2 is a picture, and tapping it opens the zoom screen with that
		// image's name.
		pageView(book, 2).getChildAt(0).performClick();
		Intent zoom = nextStarted();
		assertEquals("harbour.png", zoom.getStringExtra("image"));
		ViewGroup zoomView = (ViewGroup) ((ViewGroup) ((Act_zoomable_image) launch(zoom)).findViewById(R.id.layout)).getChildAt(0);
		assertTrue(zoomView instanceof pl.polidea.view.ZoomView);
		assertNotNull(((ImageView) zoomView.getChildAt(0)).getDrawable());
		book.getPager().setCurrentItem(3);
		pageView(book, 3).getChildAt(0).performClick();
		// On page 3 the first child opens a video through an ACTION_VIEW intent.
		Intent video = nextStarted();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("vnd.youtube:abcdefghijk", video.getDataString());
	}

	@Test
	public void aChapterLinkStaysPlainWhileItsChapterIsNotReadable() throws Exception {
		Act_book_cond cond = firstConditions();
		// With a morning reading time the linked chapter is not readable, so the same sentence
		// carries no clickable span.
		pick(cond, "b_time", "b_auto_time", "b_time_morning");
		Act_book book = goOn(cond);
		book.getPager().setCurrentItem(2);
		assertEquals(0, spans(textWith(book, "old map of the coast")).length);
	}

	@Test
	public void theChapterPlaylistPlaysInALoopAndFollowsTheReaderAcrossRotationAndChapters() throws Exception {
		String sounds = bookDir(LH) + "sounds/";
		// Each track is given a 60000 ms duration so the shadow players can prepare and play it;
		// idleFor(60000) then runs one track to its end.
		for (String track : new String[] {"rain_loop.wav", "wind_loop.wav", "gull.wav"}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sounds + track), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		List<MediaPlayer> players = new ArrayList<>();
		// Every player the app creates is collected, and the first one is the chapter's background
		// player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		shadowOf(firstConditions()).clickMenuItem(R.id.go_on);
		ActivityController<Act_book> c = Robolectric.buildActivity(Act_book.class, nextStarted()).setup();
		waitFor(() -> c.get().getPager().getAdapter() != null);
		MediaPlayer back = players.get(0);
		// Over three 60-second steps the track goes rain, wind, rain, so the list loops. The
		// screen is recreated at the wind step, and the same player object must still be playing.
		for (String track : new String[] {"rain_loop.wav", "wind_loop.wav", "rain_loop.wav"}) {
			if (track.startsWith("wind")) c.recreate();
			assertTrue(back.isPlaying());
			assertEquals(DataSource.toDataSource(sounds + track), shadowOf(back).getDataSource());
			idleFor(60000);
		}
		SQLiteDatabase db = SQLiteDatabase.openDatabase(bookDir(LH) + "Chapters.sqlite", null, SQLiteDatabase.OPEN_READWRITE);
		// Chapter 4's playlist is changed to a single gull track, which must then loop on the same
		// player after the fork leads to chapter 4.
		db.execSQL("UPDATE CHAPTERS SET sound=? WHERE chapter_id=4", new Object[] {"[\"gull.wav\"]"});
		db.close();
		Act_book book = c.get();
		waitFor(() -> book.getPager().getAdapter() != null);
		// Moving to the last pager item starts the fork screen, the same way item 4 does in the
		// swipe test.
		book.getPager().setCurrentItem(book.getPager().getAdapter().getCount() - 1);
		Intent fork = shadowOf(book).getNextStartedActivityForResult().intent;
		rendered(book, () -> shadowOf(book).receiveResult(fork, Activity.RESULT_FIRST_USER, new Intent().putExtra("chapter_id", 4)));
		for (int i = 0; i < 2; i++) {
			assertTrue(back.isPlaying());
			assertEquals(DataSource.toDataSource(sounds + "gull.wav"), shadowOf(back).getDataSource());
			idleFor(60000);
		}
	}

	@Test
	public void closingSavesTheBookmarkAndReopeningReturnsToThePage() throws Exception {
		Act_book book = firstBook();
		book.getPager().setCurrentItem(2);
		// Back saves the bookmark locally with the saved_locally toast. Reopening the book from
		// the library then returns to pager item 2.
		back(book);
		assertTrue(book.isFinishing());
		assertEquals(book.getString(R.string.saved_locally), ShadowToast.getTextOfLatestToast());
		assertEquals(1, bookmark(LH).getChapter_id());
		assertTrue(bookmark(LH).getLocation() > 0);
		Act_lib lib = Robolectric.buildActivity(Act_lib.class).setup().get();
		while (nextStarted() != null);
		shadowOf((ListView) lib.findViewById(R.id.lstDown)).performItemClick(0);
		assertEquals(2, shown(nextStarted()).getPager().getCurrentItem());
	}

	@Test
	public void aLoggedInReaderSavesTheBookmarkOnline() throws Exception {
		Act_lib lib = Account.logIn(Account.register("F"), Account.PASSWORD);
		shadowOf(lib).clickMenuItem(R.id.market);
		Intent market = shadowOf(lib).getNextStartedActivityForResult().intent;
		// The first result carries the dummy flag and only creates the book's settings. The second
		// one adds the book to the downloaded list.
		shadowOf(lib).receiveResult(market, 1, new Intent().putExtra("book_id", LH).putExtra("dummy", true));
		waitFor(() -> hasSettings(LH));
		shadowOf(lib).receiveResult(market, 1, new Intent().putExtra("book_id", LH));
		waitFor(() -> ((ListView) lib.findViewById(R.id.lstDown)).getCount() == 1);
		((Act_book_info) tapRow(lib)).findViewById(R.id.info_btn_start_reading).performClick();
		Act_book book = goOn(launch(nextStarted()));
		back(book);
		// For a logged-in reader, closing the book also saves the bookmark online, confirmed by
		// the ok_save_online_bookmark toast.
		waitFor(() -> book.getString(R.string.ok_save_online_bookmark).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aBookIsReadToItsEndAndTheEndScreenOffersShareRateRestartAndClose() throws Exception {
		((Act_book_info) tapRow(Library.takeFreeBook("racconti-004"))).findViewById(R.id.info_btn_start_reading).performClick();
		Intent open = nextStarted();
		assertEquals(Act_book.class.getName(), open.getComponent().getClassName());
		Act_book book = shown(open);
		assertFalse(menu(book).findItem(R.id.index).isVisible());
		rendered(book, () -> swipe(book.getPager()));
		assertTrue(page(book, 1).startsWith("2. La burrasca"));
		swipe(book.getPager());
		Intent end = nextStarted();
		assertEquals(Act_end_book.class.getName(), end.getComponent().getClassName());
		assertTrue(book.isFinishing());

		Act_end_book endBook = launch(end);
		// The end screen opens an alert straight away, and its positive button starts the share
		// chooser.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/racconti-004"));

		// Sending with nothing filled in gives leave_rate, and a three-character comment gives
		// comment_too_short. Without a network the send gives no_internet; once the network is
		// restored the rating goes through.
		endBook.findViewById(R.id.review_b).performClick();
		android.app.Dialog rate = ShadowDialog.getLatestDialog();
		View sendBtn = rate.findViewById(R.id.send_btn);
		sendBtn.performClick();
		assertEquals(endBook.getString(R.string.leave_rate), ShadowToast.getTextOfLatestToast());
		((TextView) rate.findViewById(R.id.rating_nickname)).setText("Lettore");
		((TextView) rate.findViewById(R.id.rating_comment)).setText("bel");
		sendBtn.performClick();
		assertEquals(endBook.getString(R.string.comment_too_short), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		((TextView) rate.findViewById(R.id.rating_comment)).setText("Bella storia di mare");
		ConnectivityManager cm = (ConnectivityManager) endBook.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		sendBtn.performClick();
		assertEquals(endBook.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(network);
		sendBtn.performClick();
		waitFor(() -> endBook.getString(R.string.sent_rate).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));

		// Restart empties this book's history and opens its info screen. Close, on a fresh end
		// screen, only finishes it.
		endBook.findViewById(R.id.restart_b).performClick();
		assertEquals(Act_book_info.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("[]", history("racconti-004"));
		Act_end_book other = launch(end);
		other.findViewById(R.id.close_b).performClick();
		assertTrue(other.isFinishing());
	}

	// helpers

	public static <T extends Activity> T tapRow(Act_lib lib) {
		// Row 0 of the downloaded list is tapped, and the activity it started is launched and
		// returned, cast to the caller's type.
		shadowOf((ListView) lib.findViewById(R.id.lstDown)).performItemClick(0);
		return launch(shadowOf(lib).getNextStartedActivity());
	}

	/**
	 * Takes the free book, opens its info screen, starts reading and returns the conditions screen
	 * that this opens.
	 */
	static Act_book_cond firstConditions() {
		((Act_book_info) tapRow(Library.takeFreeBook(LH))).findViewById(R.id.info_btn_start_reading).performClick();
		return launch(nextStarted());
	}

	static Act_book firstBook() {
		return goOn(firstConditions());
	}

	static Act_book goOn(Act_book_cond cond) {
		shadowOf(cond).clickMenuItem(R.id.go_on);
		// The go_on menu item starts the reader, and shown waits for its first chapter.
		return shown(nextStarted());
	}

	public static Act_book shown(Intent intent) {
		Act_book book = launch(intent);
		// The pager gets its adapter only when the chapter has been built, so this wait means the
		// page is ready.
		waitFor(() -> book.getPager().getAdapter() != null);
		return book;
	}

	static void rendered(Act_book book, Runnable action) {
		// The current adapter is captured before the action; a new adapter object is the sign that
		// the chapter was built again.
		Object old = book.getPager().getAdapter();
		action.run();
		waitFor(() -> book.getPager().getAdapter() != old);
	}

	static MenuBuilder menu(Activity act) {
		// onCreateOptionsMenu is called on a fresh menu so the visibility of its items can be read
		// directly.
		MenuBuilder menu = new MenuBuilder(act);
		act.onCreateOptionsMenu(menu);
		return menu;
	}

	static void click(android.app.AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs the work posted by the button click before the caller makes
		// its checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void restart(Act_book book, int item) {
		shadowOf(book).clickMenuItem(item);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
	}

	static data_book_cond bookmark(String id) throws Exception {
		// Reads the book's saved conditions from the library database, that is the bookmark with
		// its chapter, location, history and reading conditions.
		return ((Db_library_global) RuntimeEnvironment.getApplication()).getLibDBHelper().retrieveBookConds(id);
	}

	static boolean hasSettings(String id) {
		try {
			// Any failure to read counts as "not there yet", so waitFor can poll this until the
			// settings exist.
			return bookmark(id) != null;
		} catch (Exception e) {
			return false;
		}
	}

	static String history(String id) throws Exception {
		List<Integer> ids = new ArrayList<>();
		// Collects the ChapterID of each history entry, for example "[1, 4]" after the fork to
		// chapter 4.
		for (int i = 0; i < bookmark(id).getHistory().length(); i++) ids.add(bookmark(id).getHistory().getJSONObject(i).getInt("ChapterID"));
		return ids.toString();
	}

	static String manual(JSONObject... conds) throws Exception {
		List<Object> values = new ArrayList<>();
		// A condition in auto mode gives null, and a manual one gives its stored value.
		for (JSONObject c : conds) values.add(c.getBoolean("mode") ? null : c.get("value"));
		return values.toString();
	}

	static String bookDir(String id) {
		// The book's files live in this folder on external storage, which is where Chapters.sqlite
		// and the sounds folder are found.
		return Environment.getExternalStorageDirectory() + "/Android/data/it.ixroto.inbooki/files/" + id + "/";
	}

	/** Opens a conditions row, taps the picker's rows in order and brings its result back. */
	static void pick(Act_book_cond cond, String row, String... keys) {
		Intent open = tapPref(cond, row);
		PreferenceActivity sub = launch(open);
		for (String key : keys) tapPref(sub, key);
		back(cond, sub, open);
	}

	/** Presses back on a child screen and hands its result to the parent. */
	static void back(Activity parent, Activity child, Intent open) {
		// Only the back key's down event is sent before the child's result code and intent are
		// read.
		back(child);
		result(parent, child, open);
	}

	static void result(Activity parent, Activity child, Intent open) {
		shadowOf(parent).receiveResult(open, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	static Intent tapPref(PreferenceActivity act, String key) {
		// The adapter is matched by the Preference object itself, because list positions do not
		// map to keys. The row whose item is the preference with this key is clicked.
		waitFor(() -> act.getListView().getAdapter() != null);
		ListAdapter adapter = act.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == act.findPreference(key)) shadowOf(act.getListView()).performItemClick(i);
		}
		// The intent started for a result is kept, and nextStarted is then called until it returns
		// null, so later checks see only new intents; the result is null when nothing was started.
		ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
		while (nextStarted() != null);
		return started == null ? null : started.intent;
	}

	static void back(Activity act) {
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static void swipe(View pager) {
		// Seven events over 60 ms move x from 300 down to 30 (300 − 6 × 45), a leftward drag that
		// turns the page forward; idleFor(1000) lets the scroll settle.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 6; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, 300 - i * 45, 200, 0));
		}
		idleFor(1000);
	}

	static void tap(View pager) {
		long t = SystemClock.uptimeMillis();
		// Down and up are 50 ms apart and only 2 px and 1 px apart, so the pager reads them as a
		// tap and not a drag.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 460, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 162, 461, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The page at a pager position (content pages start at 1). */
	static ViewGroup pageView(Act_book book, int item) {
		ViewPager pager = book.getPager();
		// Pages are found by their left edge being item × width, because the pager's children are
		// not stored in item order; the result is null if that page is not laid out.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == item * pager.getWidth()) return (ViewGroup) pager.getChildAt(i);
		}
		return null;
	}

	public static String page(Act_book book, int item) {
		return text(pageView(book, item));
	}

	static TextView textWith(Act_book book, String part) {
		// Returns the first TextView on the current page that contains part. An empty part matches
		// the first TextView, which is how the colour checks reach the page text.
		ViewGroup page = pageView(book, book.getPager().getCurrentItem());
		for (int i = 0; i < page.getChildCount(); i++) {
			if (page.getChildAt(i) instanceof TextView && text(page.getChildAt(i)).contains(part)) return (TextView) page.getChildAt(i);
		}
		return null;
	}

	static ClickableSpan[] spans(TextView t) {
		Spanned s = (Spanned) t.getText();
		return s.getSpans(0, s.length(), ClickableSpan.class);
	}

	static String text(View v) {
		// A view that is not a TextView and has no children gives "". For a group, each child's
		// text is followed by a newline, recursively.
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		String all = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) all += text(((ViewGroup) v).getChildAt(i)) + "\n";
		return all;
	}
}
