/*
 * Robolectric tests of how the splash screen reconciles a book's local bookmark with the one saved
 * on the server. Each test logs a reader in, takes The Lighthouse Keeper from the market, saves a
 * server bookmark through Contr_setBookmark_task, then writes a local bookmark or makes one
 * offline and starts Act_splash. sync() waits for a marker task on the serial AsyncTask queue
 * before the test reads the database. The book ID and the database and history helpers come from
 * BranchingTest. libraryAfter must follow a splash, because it launches the library that splash
 * started and taps its first downloaded row.
 */
package it.ixroto.inbooki.activities;

import static it.ixroto.inbooki.controllers.BranchingTest.ID;
import static it.ixroto.inbooki.controllers.BranchingTest.db;
import static it.ixroto.inbooki.controllers.BranchingTest.entries;
import static it.ixroto.inbooki.controllers.BranchingTest.history;
import static it.ixroto.inbooki.controllers.BranchingTest.open;
import static it.ixroto.inbooki.controllers.BranchingTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.ListView;

import it.ixroto.inbooki.Account;
import it.ixroto.inbooki.AppTest;
import it.ixroto.inbooki.R;
import it.ixroto.inbooki.controllers.Contr_setBookmark_task;
import it.ixroto.inbooki.data_structures.data_book_cond;

import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BookmarkSyncTest extends AppTest {

	/** A logged-in user who took the book from the market. */
	static Act_lib readerWithTheBook() {
		Act_lib lib = Account.logIn(Account.register("F"), Account.PASSWORD);
		Intent result = GetBooksTest.takeLighthouse(lib);
		// Returns the market's result to the library with result code 1, the code takeLighthouse
		// checks, so the library downloads the book; downloadedAlert then blocks until the
		// completion alert appears.
		shadowOf(lib).receiveResult(GetBooksTest.marketIntent, 1, result);
		GetBooksTest.downloadedAlert(lib);
		return lib;
	}

	/** Saves a bookmark on the server, as the reader does when closing the book online, with a manual temperature. */
	static void saveOnline(Act_lib lib, int... history) throws Exception {
		data_book_cond c = db(lib).retrieveBookConds(ID);
		// A manual COLD temperature gives the saved conditions a recognisable value, so a test can
		// tell through getTemperature that the server's conditions were adopted.
		c.getReading_conds().setTemperature(new JSONObject("{\"mode\":false,\"value\":\"COLD\"}"));
		c.setHistory(entries(c.getReading_conds(), history));
		// The last history entry becomes the bookmark's chapter, e.g. history 1,3 saves chapter 3;
		// calling with no history would index -1 and throw.
		c.setChapter_id(history[history.length - 1]);
		// The auth token is read from userPrefs under authToken. execute runs the task
		// asynchronously, so its end is detected by the success toast and not by this call
		// returning.
		new Contr_setBookmark_task(lib.getApplication(), ID, lib.getSharedPreferences("userPrefs", 0).getString("authToken", null), c).execute();
		waitFor(() -> lib.getString(R.string.ok_save_online_bookmark).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Stores the local bookmark at chapter 1 with the given time, then starts the app and lets the sync end. */
	static Act_splash startWithLocalBookmark(Act_lib lib, String timestamp) throws Exception {
		// Chapter 1 with a one-entry history is stored under the given timestamp, which is
		// compared with the server's save: 2000-01-01 loses to the save just made, 2099-01-01
		// wins.
		db(lib).updateBookmark(ID, 1, 0, entries(db(lib).retrieveBookConds(ID).getReading_conds(), 1), timestamp);
		db(lib).setState(ID, 1);
		return sync();
	}

	/** Starts the app and lets its bookmark sync end. */
	static Act_splash sync() {
		while (nextStarted() != null);
		// With earlier started intents drained above, a later nextStarted returns only what this
		// splash starts.
		Act_splash splash = Robolectric.buildActivity(Act_splash.class).setup().get();
		AtomicBoolean synced = new AtomicBoolean();
		// SERIAL_EXECUTOR runs its tasks one at a time in order, so this marker runs only after
		// every task queued there before it; its flag is how the test knows the sync has ended.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> synced.set(true));
		waitFor(synced::get);
		return splash;
	}

	static Act_lib libraryAfter(Act_splash splash) {
		// Advancing five seconds lets the splash move on and start the library. Clicking row 0 of
		// lstDown then either starts the book or shows an alert.
		idleFor(5000);
		Act_lib lib = launch(nextStarted());
		shadowOf((ListView) lib.findViewById(R.id.lstDown)).performItemClick(0);
		return lib;
	}

	@Test
	public void splashTakesTheNewerServerBookmarkWithItsConditions() throws Exception {
		Act_lib lib = readerWithTheBook();
		saveOnline(lib, 1, 3);
		// The 2000 local stamp is older than the server save, so chapter 3, history 1,3 and the
		// COLD temperature all come from the server, and the book opens on the cellar chapter.
		Act_splash splash = startWithLocalBookmark(lib, "2000-01-01 10:00:00");
		assertEquals(3, db(lib).retrieveBookConds(ID).getChapter_id());
		assertEquals("1,3", history(lib));
		assertEquals("COLD", db(lib).retrieveBookConds(ID).getReading_conds().getTemperature().getString("value"));
		libraryAfter(splash);
		Act_book book = launch(nextStarted());
		waitFor(() -> book.getPager().getAdapter() != null);
		assertTrue(text(book.getPager()).contains("The Cellar"));
	}

	@Test
	public void bookmarkClosedOfflineAfterTheServersStaysAtTheSplash() throws Exception {
		Act_lib lib = readerWithTheBook();
		saveOnline(lib, 1, 3);
		// Stamps have one-second resolution, so sleeping more than a second makes the offline save
		// strictly newer than the server's.
		Thread.sleep(1100);
		ConnectivityManager cm = (ConnectivityManager) lib.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// Without an active network, closing the book can only save locally.
		shadowOf(cm).setActiveNetworkInfo(null);
		ReadingTest.back(open(lib, 30, null, 1));
		String stamp = db(lib).retrieveBookTimestamp(ID);
		SimpleDateFormat rule = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Formatting the parsed stamp must give back the same string, which holds only if it is
		// exactly yyyy-MM-dd HH:mm:ss.
		assertEquals(stamp, rule.format(rule.parse(stamp)));
		shadowOf(cm).setActiveNetworkInfo(network);
		// With the network restored, the newer local bookmark at chapter 1 outlives the server's
		// chapter 3.
		sync();
		assertEquals(1, db(lib).retrieveBookConds(ID).getChapter_id());
		assertEquals("1", history(lib));
	}

	@Test
	public void newerLocalBookmarkStaysAndEveryHistoryChapterMustExist() throws Exception {
		Act_lib lib = readerWithTheBook();
		saveOnline(lib, 1, 3);
		// A local stamp of 2099 is newer than the server's, so chapter 1 stays and tapping the row
		// starts Act_book.
		libraryAfter(startWithLocalBookmark(lib, "2099-01-01 10:00:00"));
		assertEquals(1, db(lib).retrieveBookConds(ID).getChapter_id());
		assertEquals("1", history(lib));
		assertEquals(Act_book.class.getName(), nextStarted().getComponent().getClassName());

		// This server history passes through chapter 9. Once the older local bookmark yields to
		// it, tapping the book starts nothing and shows the has_to_restart alert instead.
		saveOnline(lib, 1, 9, 3);
		Act_lib again = libraryAfter(startWithLocalBookmark(lib, "2000-01-01 10:00:00"));
		assertEquals("1,9,3", history(lib));
		assertEquals(null, nextStarted());
		assertEquals(again.getString(R.string.has_to_restart), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
