/*
 * Robolectric tests of the library screen Act_lib and of the market's Purchased tab: deleting and
 * re-downloading a book, row recycling in the downloaded list, the GPS listener count across
 * recreation, and downloading or updating owned books, including offline, refused and unwritable
 * cases. The helpers read the library database owned by the Db_library_global application, switch
 * the market's TabHost to the Purchased tab and tap its rows. The market's result intent is then
 * returned to the library against GetBooksTest.marketIntent with result code 4.
 */
package it.ixroto.inbooki.activities;

import static it.ixroto.inbooki.activities.GetBooksTest.alert;
import static it.ixroto.inbooki.activities.GetBooksTest.bookDir;
import static it.ixroto.inbooki.activities.GetBooksTest.downloadedAlert;
import static it.ixroto.inbooki.activities.GetBooksTest.find;
import static it.ixroto.inbooki.activities.GetBooksTest.ok;
import static it.ixroto.inbooki.activities.GetBooksTest.openMarket;
import static it.ixroto.inbooki.activities.GetBooksTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import it.ixroto.inbooki.Account;
import it.ixroto.inbooki.AppTest;
import it.ixroto.inbooki.Library;
import it.ixroto.inbooki.R;
import it.ixroto.inbooki.data_structures.Db_library_global;
import it.ixroto.inbooki.data_structures.data_book;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LibraryTest extends AppTest {

	static data_book stored(Act_lib lib, String id) {
		// Scans every stored book, so a row left after deletion is still found. It returns null
		// for an unknown id, and callers that dereference it would then throw.
		for (data_book b : ((Db_library_global) lib.getApplication()).getLibDBHelper().retrieveBooks())
			if (b.getBook_uniqueid().equals(id))
				return b;
		return null;
	}

	/** Opens the market's Purchased tab and returns the row of the book. */
	static View purchasedRow(Act_market market, String title) {
		((TabHost) market.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		// Idling lets the tab change load the purchased list before polling for the row.
		idleFor(0);
		waitFor(() -> row(market, R.id.lstPur, R.id.item_pur_title, title) != null);
		return row(market, R.id.lstPur, R.id.item_pur_title, title);
	}

	static Intent tap(Act_market market, View row) {
		ListView lst = (ListView) find(market, R.id.lstPur);
		lst.performItemClick(row, lst.indexOfChild(row), 0);
		// The result intent is read straight away; it stays null if the tap did not finish the
		// market.
		return shadowOf(market).getResultIntent();
	}

	static int icon(View row) {
		// Returns the resource id the row's icon was made from, so tests can compare it with
		// R.drawable values.
		return shadowOf(((ImageView) row.findViewById(R.id.item_pur_image)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void deleteADownloadedBookKeepsItsRowAndItCanBeDownloadedAgain() {
		Act_lib lib = Library.takeFreeBook("lighthouse-001");
		ListView down = (ListView) find(lib, R.id.lstDown);
		View book = row(lib, R.id.lstDown, R.id.item_lib_title, "The Lighthouse Keeper");
		while (nextStarted() != null);
		// The touch lands 10 pixels inside the row's left edge, at its vertical middle.
		float x = book.getLeft() + 10, y = book.getTop() + book.getHeight() / 2f;
		down.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding past the tap timeout plus the long-press timeout, with 100 ms spare, turns the
		// press into a long press, which asks about deleting and opens nothing.
		idleFor(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
		down.dispatchTouchEvent(MotionEvent.obtain(0, 900, MotionEvent.ACTION_UP, x, y, 0));
		AlertDialog ask = alert(lib.getString(R.string.text_deleting));
		assertNull(nextStarted());
		assertEquals(lib.getString(R.string.title_delete), shadowOf(ask).getTitle().toString());
		ok(ask);
		assertEquals(lib.getString(R.string.text_deleted), ShadowToast.getTextOfLatestToast());
		assertFalse(bookDir("lighthouse-001").exists());
		assertEquals(View.VISIBLE, find(lib, R.id.empty_library).getVisibility());
		// Deletion removes the folder and shows the empty view, but the book's database row stays
		// with downloaded 0.
		assertEquals(0, stored(lib, "lighthouse-001").getDownloaded());

		shadowOf(lib).clickMenuItem(R.id.market);
		Intent market = shadowOf(lib).getNextStartedActivityForResult().intent;
		// A dummy take returned straight to the library downloads the deleted book again.
		shadowOf(lib).receiveResult(market, 1, new Intent().putExtra("book_id", "lighthouse-001").putExtra("dummy", true));
		downloadedAlert(lib);
		assertTrue(new File(bookDir("lighthouse-001"), "Chapters.sqlite").isFile());
		assertNotNull(row(lib, R.id.lstDown, R.id.item_lib_title, "The Lighthouse Keeper"));
	}

	@Test
	public void aRecycledRowShowsTheReadingIconOfItsOwnBook() {
		Library.takeFreeBook("lighthouse-001");
		Act_lib lib = Library.takeFreeBook("racconti-004");
		((Db_library_global) lib.getApplication()).getLibDBHelper().updateBookmark("racconti-004", 1, 0, new JSONArray(), "2020-01-01 10:00:00");
		lib.getBooksFromDownloading();
		ListView down = (ListView) find(lib, R.id.lstDown);
		// Adapter order is not fixed here, so the bookmarked book's index is found: 0 when it
		// comes first, otherwise 1.
		int reading = ((data_book) down.getAdapter().getItem(0)).getBook_uniqueid().equals("racconti-004") ? 0 : 1;
		View row = down.getAdapter().getView(reading, null, down);
		assertNotNull(((ImageView) row.findViewById(R.id.item_lib_state)).getDrawable());
		// Handing the reading row back as convertView for the other book must clear its state
		// icon, not keep the recycled one.
		row = down.getAdapter().getView(1 - reading, row, down);
		assertNull(((ImageView) row.findViewById(R.id.item_lib_state)).getDrawable());
	}

	@Test
	public void aRecreatedLibraryKeepsOneGpsListener() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		ActivityController<Act_lib> lib = Robolectric.buildActivity(Act_lib.class).setup();
		int listeners = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size();
		assertTrue(listeners > 0);
		// Recreating the activity must leave the GPS request count unchanged, so the old listener
		// is removed as the new one registers.
		lib.recreate();
		assertEquals(listeners, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
	}

	@Test
	public void purchasedTabDownloadsAndUpdatesABook() throws IOException {
		Act_lib lib = Account.logIn(Account.register("F"), Account.PASSWORD);
		Intent took = GetBooksTest.takeLighthouse(lib);
		shadowOf(lib).receiveResult(GetBooksTest.marketIntent, 1, took);
		ok(alert(lib.getString(R.string.text_downloaded)));
		// A marker file in the book folder; its absence after the update shows the folder was
		// rewritten.
		File mark = new File(bookDir("lighthouse-001"), "mark");
		assertTrue(mark.createNewFile());

		Act_market market = openMarket(lib);
		View owned = purchasedRow(market, "The Lighthouse Keeper");
		assertEquals("Anna Neri", ((TextView) owned.findViewById(R.id.item_pur_author)).getText().toString());
		assertEquals(R.drawable.downloaded_book, icon(owned));
		Intent update = tap(market, owned);
		assertTrue(market.isFinishing());
		// Tapping a downloaded purchase finishes the market with code 4 and update true.
		assertEquals(4, shadowOf(market).getResultCode());
		assertTrue(update.getBooleanExtra("update", false));
		// Resetting clears the earlier downloaded alert, so the wait below matches only the new
		// one.
		ShadowAlertDialog.reset();
		shadowOf(lib).receiveResult(GetBooksTest.marketIntent, 4, update);
		downloadedAlert(lib);
		assertFalse(mark.exists());
		assertTrue(new File(bookDir("lighthouse-001"), "Chapters.sqlite").isFile());
		assertEquals(1, stored(lib, "lighthouse-001").getDownloaded());

		lib.deleteBook("lighthouse-001");
		market = openMarket(lib);
		View notDownloaded = purchasedRow(market, "The Lighthouse Keeper");
		// After deletion the purchase row shows the download icon, and tapping it sends update
		// false.
		assertEquals(R.drawable.download_book, icon(notDownloaded));
		Intent download = tap(market, notDownloaded);
		assertFalse(download.getBooleanExtra("update", true));
		ShadowAlertDialog.reset();
		shadowOf(lib).receiveResult(GetBooksTest.marketIntent, 4, download);
		downloadedAlert(lib);
		assertTrue(bookDir("lighthouse-001").isDirectory());
	}

	@Test
	public void purchasedTabOfflineARefusedDownloadAndOneThatCannotBeWritten() {
		Act_lib lib = Account.logIn(Account.register("M"), Account.PASSWORD);
		shadowOf(lib).receiveResult(GetBooksTest.marketIntent, 1, GetBooksTest.takeLighthouse(lib));
		ok(alert(lib.getString(R.string.text_downloaded)));
		Act_market market = openMarket(lib);
		View owned = purchasedRow(market, "The Lighthouse Keeper");
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		// With no active network the tap toasts no_internet and the market stays open.
		tap(market, owned);
		assertEquals(lib.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		assertFalse(market.isFinishing());

		// A book that was never taken yields the download error and leaves no folder behind.
		shadowOf(lib).receiveResult(GetBooksTest.marketIntent, 4,
				new Intent().putExtra("bookId", "keepers-return-003").putExtra("update", false));
		ok(alert(lib.getString(R.string.text_error_in_download)));
		assertFalse(bookDir("keepers-return-003").exists());

		lib.deleteBook("lighthouse-001");
		File zip = new File(bookDir("lighthouse-001") + ".zip");
		assertTrue(zip.mkdirs()); // a folder where the archive is to be written
		ShadowAlertDialog.reset();
		shadowOf(lib).receiveResult(GetBooksTest.marketIntent, 4,
				new Intent().putExtra("bookId", "lighthouse-001").putExtra("update", false));
		ok(alert(lib.getString(R.string.text_error_in_download)));
		// The failed write leaves the stored book at downloaded 0; removing the blocking folder
		// restores the storage afterwards.
		assertEquals(0, stored(lib, "lighthouse-001").getDownloaded());
		assertTrue(zip.delete());
	}
}
