/*
 * Tests, under Robolectric, how an open book picks its next chapter from the stored reading
 * history. open writes reader conditions and a bookmark into the library database, taps the first
 * library row and waits until the pager has pages. swipe then moves to a blank edge page, and the
 * outcome is read back: forkChoices reads the chapters offered by a fork screen, history reads the
 * stored chapter ids, and text reads what the pager shows. Each test first calls
 * Library.takeFreeBook, because open reads and updates that book's row and clicks row 0 of the
 * list.
 */
package it.ixroto.inbooki.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import it.ixroto.inbooki.AppTest;
import it.ixroto.inbooki.Library;
import it.ixroto.inbooki.R;
import it.ixroto.inbooki.activities.Act_book;
import it.ixroto.inbooki.activities.Act_book_fork;
import it.ixroto.inbooki.activities.Act_end_book;
import it.ixroto.inbooki.activities.Act_lib;
import it.ixroto.inbooki.data_structures.Db_library_global;
import it.ixroto.inbooki.data_structures.data_book_cond;
import it.ixroto.inbooki.data_structures.data_reading_conds;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class BranchingTest extends AppTest {

	/**
	 * Book used by every test here; open, history and the direct Chapters.sqlite edit all key on
	 * it.
	 */
	public static final String ID = "lighthouse-001";

	/**
	 * Reaches the library database helper by casting the activity's application to
	 * Db_library_global.
	 */
	public static Contr_library_db db(Act_lib lib) {
		return ((Db_library_global) lib.getApplication()).getLibDBHelper();
	}

	/** Stores a bookmark at the last chapter of the history (age and, if given, a manual daytime), then opens the book from its library row. */
	public static Act_book open(Act_lib lib, int age, String daytime, int... history) throws Exception {
		data_book_cond c = db(lib).retrieveBookConds(ID);
		data_reading_conds r = c.getReading_conds();
		// Age is stored with mode true and daytime with mode false, which the condition tests read
		// as a live value and a chosen value respectively.
		r.setAge(new JSONObject().put("mode", true).put("value", age));
		if (daytime != null) r.setDaytime(new JSONObject().put("mode", false).put("value", daytime));
		db(lib).updateConditions(c);
		// The bookmark points at the last chapter of the history, so history 1,3 reopens chapter 3
		// with both chapters recorded as already read.
		db(lib).updateBookmark(ID, history[history.length - 1], 0, entries(r, history), "2020-01-01 10:00:00");
		db(lib).setState(ID, 1);
		// Row 0 of lstDown is taken to be this book, so the tap opens the book directly.
		shadowOf((ListView) lib.findViewById(R.id.lstDown)).performItemClick(0);
		// After the book is launched, the loop drains every remaining started activity, so later
		// getNextStartedActivity checks only see what the book itself starts.
		Act_book book = launch(shadowOf(lib).getNextStartedActivity());
		while (nextStarted() != null || shadowOf(lib).getNextStartedActivityForResult() != null);
		// The adapter is set once the chapter's pages are built; until then the pager has nothing
		// to swipe.
		waitFor(() -> book.getPager().getAdapter() != null);
		return book;
	}

	/** History entries for the chapters, each with the reader's conditions. */
	public static JSONArray entries(data_reading_conds r, int... ids) throws Exception {
		JSONArray h = new JSONArray();
		for (int id : ids) {
			// Every entry copies all seven reader conditions, as if each chapter had been read
			// under the current settings.
			h.put(new JSONObject().put("ChapterID", id).put("Conditions", new JSONObject().put("sex", r.getSex())
					.put("age", r.getAge()).put("weather", r.getWeather()).put("localization", r.getLocalization())
					.put("daytime", r.getDaytime()).put("season", r.getSeason()).put("temperature", r.getTemperature())));
		}
		return h;
	}

	/** Swipes to the blank page after the last one (or before the first) and waits for a chapter if one is shown. */
	public static void swipe(Act_book book, boolean onward, boolean newChapter) {
		Object old = book.getPager().getAdapter();
		// Page count-1 is the blank page after the chapter and page 0 the blank page before it;
		// landing on either makes the book move on or back.
		book.getPager().setCurrentItem(onward ? book.getPager().getAdapter().getCount() - 1 : 0);
		// A new chapter replaces the adapter, so waiting for a different adapter object detects
		// it; with newChapter false the method returns at once, so the caller can inspect which
		// activity was started.
		if (newChapter) waitFor(() -> book.getPager().getAdapter() != old);
	}

	public static String text(View v) {
		// Walks the view tree depth first and appends each TextView's text plus a newline; other
		// leaf views add nothing.
		if (v instanceof TextView) return ((TextView) v).getText() + "\n";
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += text(((ViewGroup) v).getChildAt(i));
		return s;
	}

	public static String history(Act_lib lib) throws Exception {
		JSONArray h = db(lib).retrieveBookConds(ID).getHistory();
		String s = "";
		// Joins the ChapterID of each entry with commas, e.g. "1,3,5"; an empty history gives "".
		for (int i = 0; i < h.length(); i++) s += (i == 0 ? "" : ",") + h.getJSONObject(i).getInt("ChapterID");
		return s;
	}

	static Object forkChoices(Act_book book) {
		// Swipes without waiting because a fork opens another activity instead of loading pages.
		swipe(book, true, false);
		Intent fork = shadowOf(book).getNextStartedActivityForResult().intent;
		assertEquals(Act_book_fork.class.getName(), fork.getComponent().getClassName());
		// The offered chapter ids travel in the "verifiedIds" extra of the intent started for
		// result.
		return fork.getIntegerArrayListExtra("verifiedIds");
	}

	@Test
	public void nextChapterChoiceFollowsAgeFreeBlindChaptersAndTheFallback() throws Exception {
		Act_lib lib = Library.takeFreeBook(ID);
		// A 13-year-old after chapter 1 is offered chapters 3 and 4, and a 30-year-old after 1 and
		// 4 is offered 2 and 3.
		assertEquals(Arrays.asList(3, 4), forkChoices(open(lib, 13, null, 1)));
		assertEquals(Arrays.asList(2, 3), forkChoices(open(lib, 30, null, 1, 4)));
		// With daytime chosen as EVENING after chapters 1 and 3, no fork opens: chapter 5 is shown
		// directly and appended to the history.
		Act_book book = open(lib, 30, "EVENING", 1, 3);
		swipe(book, true, true);
		assertTrue(text(book.getPager()).contains("Appendix: The Old Map"));
		assertEquals("1,3,5", history(lib));
	}

	@Test
	public void aChapterWithoutSuccessorsEndsTheBook() throws Exception {
		Act_lib lib = Library.takeFreeBook(ID);
		// Histories ending in chapter 2 and in chapter 5 both lead to the end screen when the
		// reader swipes past the last page.
		for (int[] h : new int[][] {{1, 2}, {1, 3, 5}}) {
			Act_book book = open(lib, 30, "EVENING", h);
			swipe(book, true, false);
			assertEquals(Act_end_book.class.getName(), shadowOf(book).getNextStartedActivity().getComponent().getClassName());
			assertTrue(book.isFinishing());
		}
	}

	@Test
	public void leavingABlindDetourGoesOnFromTheNearestChapterBeforeIt() throws Exception {
		Act_lib lib = Library.takeFreeBook(ID);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Environment.getExternalStorageDirectory() + "/Android/data/it.ixroto.inbooki/files/" + ID
				+ "/Chapters.sqlite", null, SQLiteDatabase.OPEN_READWRITE);
		// Clearing chapter 3's conditions in the book's own Chapters.sqlite changes how that
		// chapter is treated when the next chapter is chosen.
		db.execSQL("UPDATE CHAPTERS SET conditions='' WHERE chapter_id=3");
		db.close();
		// After reading 1, 3 and 4 in that state, the next chapter is 5, and the stored history
		// grows to 1,3,4,5.
		Act_book book = open(lib, 30, "EVENING", 1, 3, 4);
		swipe(book, true, true);
		assertTrue(text(book.getPager()).contains("Appendix: The Old Map"));
		assertEquals("1,3,4,5", history(lib));
	}

	@Test
	public void historyIsReplayedBackAndForth() throws Exception {
		Act_lib lib = Library.takeFreeBook(ID);
		Act_book book = open(lib, 30, null, 1, 3);
		swipe(book, false, true);
		// Going back opens the previous history chapter on count-2, its last content page, just
		// before the trailing blank page.
		assertEquals(book.getPager().getAdapter().getCount() - 2, book.getPager().getCurrentItem());
		assertTrue(text(book.getPager()).contains("sequel"));
		swipe(book, true, true);
		assertTrue(text(book.getPager()).contains("Behind the door"));
		// Moving forward again replays chapter 3 from the history: no fork or end screen is
		// started and the stored history stays 1,3.
		assertEquals(null, shadowOf(book).getNextStartedActivity());
		assertEquals("1,3", history(lib));
	}
}
