/*
 * Robolectric tests for the store screen: the featured, category and search tabs, buying a free
 * book, and how the screen handles being offline, backend errors and answers that arrive after it
 * has closed. openMarket opens the store the way the library's menu does, and loaded waits for a
 * list's adapter before rows are read. outage switches the test backend between normal and error
 * answers. withTasksHeld blocks the AsyncTask serial executor while a step runs, so the test
 * controls when queued background work is allowed to finish.
 */
package it.ixroto.inbooki.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import it.ixroto.inbooki.Account;
import it.ixroto.inbooki.AppTest;
import it.ixroto.inbooki.R;
import it.ixroto.inbooki.data_structures.Db_library_global;

import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MarketTest extends AppTest {

	static Act_market openMarket() {
		// The store is opened from the library's menu item, which starts it for a result; launch
		// then builds the store from that very intent.
		Act_lib lib = Robolectric.buildActivity(Act_lib.class).setup().get();
		shadowOf(lib).clickMenuItem(R.id.market);
		return launch(shadowOf(lib).getNextStartedActivityForResult().intent);
	}

	/** Starts or ends an outage of the backend replacement: while it lasts, every API call answers an error. */
	static void outage(boolean on) throws Exception {
		// The stream is opened and closed so that the request has completed before the method
		// returns, and the very next API call sees the new mode.
		new URL("http://127.0.0.1/stub/outage?on=" + (on ? 1 : 0)).openStream().close();
	}

	/** Runs a step while the app's AsyncTasks, which run one at a time, wait; they go on once it is done. */
	static <T> T withTasksHeld(Supplier<T> step) {
		// The task queued below blocks the serial executor on this latch, so every task that step
		// submits waits in line behind it.
		CountDownLatch hold = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				// An interrupt is rethrown unchecked, because the Runnable passed to execute
				// cannot throw checked exceptions.
				throw new RuntimeException(e);
			}
		});
		try {
			// The finally block counts the latch down even if step throws; otherwise the blocker
			// never ends and every later serial task waits for good.
			return step.get();
		} finally {
			hold.countDown();
		}
	}

	static ListView loaded(Act_market market, int id) {
		ListView list = (ListView) market.findViewById(id);
		// A list gets its adapter only after its data has arrived, so rows are not read before
		// this wait ends.
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	static View row(ListView list, int pos) {
		// Builds a fresh row view for the position, without relying on what the list has laid out
		// on screen.
		return list.getAdapter().getView(pos, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void featuredTabListsTheFeaturedBooksWithTitleAuthorAndPrice() {
		Act_market market = openMarket();
		ListView list = loaded(market, R.id.lstFtrd);
		// Two featured books are listed, and the free one shows the free string where a price
		// would be.
		assertEquals(2, list.getAdapter().getCount());
		View bosco = row(list, 0), lighthouse = row(list, 1);
		assertEquals("Il bosco delle lanterne", text(bosco, R.id.item_title));
		assertEquals("Luca Ferri", text(bosco, R.id.item_author));
		assertEquals("2,69€", text(bosco, R.id.item_price));
		assertEquals("The Lighthouse Keeper", text(lighthouse, R.id.item_title));
		assertEquals("Anna Neri", text(lighthouse, R.id.item_author));
		assertEquals(market.getString(R.string.free), text(lighthouse, R.id.item_price));
	}

	@Test
	public void featuredMarksTheBooksOfALoggedInOwnerAsPurchased() {
		// A logged-in reader takes the free book from row 1. On the next visit that row's button
		// reads al_purchased and is disabled, while row 0 stays enabled.
		Account.logIn(Account.register("F"), Account.PASSWORD);
		row(loaded(openMarket(), R.id.lstFtrd), 1).findViewById(R.id.item_price).performClick();
		GetBooksTest.alert("Acquisto effettuato con successo");
		Act_market market = openMarket();
		ListView list = loaded(market, R.id.lstFtrd);
		Button price = (Button) row(list, 1).findViewById(R.id.item_price);
		assertEquals(market.getString(R.string.al_purchased), price.getText().toString());
		assertFalse(price.isEnabled());
		assertTrue(row(list, 0).findViewById(R.id.item_price).isEnabled());
		// The purchase also has to reach the local library database, not only the store's row
		// display.
		assertTrue(((Db_library_global) market.getApplication()).getLibDBHelper().retrieveAllBookIds().contains("lighthouse-001"));
	}

	static Act_market openTab(int tab) {
		Act_market market = openMarket();
		((TabHost) market.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		idleFor(100);
		return market;
	}

	@Test
	public void searchFindsBooksByTypedTextOrShowsNothingFound() {
		Act_market market = openTab(2);
		EditText field = (EditText) market.findViewById(R.id.sTxt);
		field.setText("lanterna");
		market.findViewById(R.id.sBut).performClick();
		ListView list = loaded(market, R.id.lstSrc);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Il bosco delle lanterne", text(row(list, 0), R.id.item_title));
		field.setText("zeppelin");
		// Pressing the keyboard's search action runs the same search as the button, and a text
		// with no match ends in the nothing_found alert.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		GetBooksTest.alert(market.getString(R.string.nothing_found));
	}

	@Test
	public void categoriesShowCountsWarnWhenEmptyAndListTheirBooksInSearch() {
		Act_market market = openTab(1);
		ListView cats = loaded(market, android.R.id.list);
		// Each category shows its book count in parentheses. A category with 0 books only warns
		// with no_cat_books, while one with books switches to search tab 2 and lists them there.
		assertEquals(3, cats.getAdapter().getCount());
		assertEquals("Avventura (2)", text(row(cats, 0), R.id.item_cat_txt));
		assertEquals("Mistero (2)", text(row(cats, 1), R.id.item_cat_txt));
		assertEquals("Poesia (0)", text(row(cats, 2), R.id.item_cat_txt));
		shadowOf(cats).performItemClick(2);
		assertEquals(market.getString(R.string.no_cat_books), alertMessage());
		shadowOf(cats).performItemClick(1);
		assertEquals(2, ((TabHost) market.findViewById(android.R.id.tabhost)).getCurrentTab());
		idleFor(100);
		ListView list = loaded(market, R.id.lstSrc);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Il bosco delle lanterne", text(row(list, 0), R.id.item_title));
		assertEquals("Racconti del porto", text(row(list, 1), R.id.item_title));
	}

	@Test
	public void offlineMarketWarnsAndCloses() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removing the active network makes the store show its no-connection alert as soon as it
		// opens.
		shadowOf(cm).setActiveNetworkInfo(null);
		Act_market market = openMarket();
		assertEquals(market.getString(R.string.no_connection_market), alertMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idleFor(0) runs work posted by the button click, after which the store must be
		// finishing.
		idleFor(0);
		assertTrue(market.isFinishing());
	}

	@Test
	public void aFailedFetchOrRefreshToastsAnErrorAndFreesTheScreen() throws Exception {
		// Under an outage the progress dialog has to be dismissed, not left blocking the screen,
		// and an "Error" toast appears. The second half checks the same for the refresh menu of a
		// logged-in reader.
		outage(true);
		try {
			openMarket();
			Dialog progress = ShadowDialog.getLatestDialog();
			waitFor(() -> !progress.isShowing());
			assertEquals("Error", ShadowToast.getTextOfLatestToast());
		} finally {
			outage(false);
		}
		Account.logIn(Account.register("M"), Account.PASSWORD);
		Act_market market = openMarket();
		loaded(market, R.id.lstFtrd);
		outage(true);
		try {
			shadowOf(market).clickMenuItem(R.id.menu_refresh);
			Dialog refreshing = ShadowDialog.getLatestDialog();
			waitFor(() -> !refreshing.isShowing());
			assertEquals("Error", ShadowToast.getTextOfLatestToast());
		} finally {
			outage(false);
		}
	}

	@Test
	public void answersToAMarketSinceClosedAreDroppedQuietly() throws Exception {
		// The library steps are repeated here instead of calling openMarket, because the same
		// intent is needed to build two store instances.
		Act_lib lib = Robolectric.buildActivity(Act_lib.class).setup().get();
		shadowOf(lib).clickMenuItem(R.id.market);
		Intent open = shadowOf(lib).getNextStartedActivityForResult().intent;
		Dialog progress = withTasksHeld(() -> {
			// The store is destroyed while its fetch is still held, so the answer arrives only
			// after the screen is gone. It must then close the progress dialog without showing a
			// toast.
			Robolectric.buildActivity(Act_market.class, open).setup().pause().stop().destroy();
			return ShadowDialog.getLatestDialog();
		});
		waitFor(() -> !progress.isShowing());
		assertNull(ShadowToast.getTextOfLatestToast());
		outage(true);
		try {
			// The same is done under an outage, so that an error answer also arrives after the
			// store is destroyed.
			withTasksHeld(() -> Robolectric.buildActivity(Act_market.class, open).setup().pause().stop().destroy());
			CountDownLatch done = new CountDownLatch(1);
			// Because the executor runs one task at a time, this marker completes only after the
			// store's task. idleFor(0) then runs any callback that task posted; the test passes if
			// none of them throws.
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			waitFor(() -> done.getCount() == 0);
			idleFor(0);
		} finally {
			outage(false);
		}
	}
}
