/*
 * Robolectric tests of getting books from the market: free and paid titles, from the featured list
 * and from the store page Act_market_sheet, for logged-in and anonymous users and with billing
 * unbindable. openMarket clicks the library's market item and keeps the started intent in
 * marketIntent, which tests later hand back to the library with receiveResult so it downloads the
 * book. featuredRow and alert poll with waitFor because lists and dialogs fill asynchronously.
 * find lays the window out at 480 by 800 first, since a ListView has child rows only after layout,
 * and row searches those children by title text. A paid book is reported owned only after
 * recordPurchaseForTest records its product id.
 */
package it.ixroto.inbooki.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import it.ixroto.inbooki.Account;
import it.ixroto.inbooki.AppTest;
import it.ixroto.inbooki.Library;
import it.ixroto.inbooki.R;
import it.ixroto.inbooki.data_structures.Db_library_global;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class GetBooksTest extends AppTest {

	static File bookDir(String id) {
		// Each book has its own folder, named by book id, under the app's files directory on
		// external storage.
		return new File(Environment.getExternalStorageDirectory() + "/Android/data/it.ixroto.inbooki/files/" + id);
	}

	/** Lays the screen out so that lists have their rows, then finds a view. */
	static View find(Activity act, int id) {
		View decor = act.getWindow().getDecorView();
		// EXACTLY specs force a 480 by 800 window, so the measure and layout passes create the
		// visible list rows.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		return act.findViewById(id);
	}

	/** The row of a list whose title view shows the text. */
	static View row(Activity act, int list, int titleId, String title) {
		ListView lst = (ListView) find(act, list);
		// Only children currently laid out are searched, so a row off the 800-pixel screen is not
		// found. Null is returned when the list is absent or no title matches.
		for (int i = 0; lst != null && i < lst.getChildCount(); i++)
			if (title.equals(((TextView) lst.getChildAt(i).findViewById(titleId)).getText().toString()))
				return lst.getChildAt(i);
		return null;
	}

	static View featuredRow(Act_market market, String title) {
		// The row is looked up again after the wait because the polling lambda cannot hand it out.
		waitFor(() -> row(market, R.id.lstFtrd, R.id.item_title, title) != null);
		return row(market, R.id.lstFtrd, R.id.item_title, title);
	}

	static AlertDialog alert(String message) {
		// String.valueOf tolerates a null message. Only the latest dialog is checked, so an
		// earlier dialog with the same message satisfies the wait at once, which is why some tests
		// reset ShadowAlertDialog first.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void ok(AlertDialog alert) {
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idleFor(0) runs whatever the button click posted to the main looper.
		idleFor(0);
	}

	/**
	 * Static and overwritten by each openMarket, so a result must be returned against the market
	 * opened last.
	 */
	static Intent marketIntent;

	static Act_market openMarket(Act_lib lib) {
		shadowOf(lib).clickMenuItem(R.id.market);
		marketIntent = shadowOf(lib).getNextStartedActivityForResult().intent;
		// The market is built from the very intent the library started for result, so its result
		// can be matched back to the library.
		return Robolectric.buildActivity(Act_market.class, marketIntent).setup().get();
	}

	/** A logged-in user presses Free on The Lighthouse Keeper in the featured list and confirms the alert. */
	static Intent takeLighthouse(Act_lib lib) {
		Act_market market = openMarket(lib);
		featuredRow(market, "The Lighthouse Keeper").findViewById(R.id.item_price).performClick();
		ok(alert("Acquisto effettuato con successo"));
		// A confirmed take finishes the market with result code 1 and an intent that carries the
		// book id.
		assertTrue(market.isFinishing());
		assertEquals(1, shadowOf(market).getResultCode());
		return shadowOf(market).getResultIntent();
	}

	static String downloadedAlert(Act_lib lib) {
		return shadowOf(alert(lib.getString(R.string.text_downloaded))).getTitle().toString();
	}

	@Test
	public void loggedInUserTakesAFreeBookFromTheFeaturedList() {
		Act_lib lib = Account.logIn(Account.register("F"), Account.PASSWORD);
		Intent result = takeLighthouse(lib);
		assertEquals("lighthouse-001", result.getStringExtra("book_id"));
		// Only the anonymous take adds the dummy extra, so a logged-in take must not carry it.
		assertFalse(result.hasExtra("dummy"));

		shadowOf(lib).receiveResult(marketIntent, 1, result);
		assertEquals(lib.getString(R.string.title_downloaded), downloadedAlert(lib));
		assertTrue(new File(bookDir("lighthouse-001"), "Chapters.sqlite").isFile());
		assertTrue(new File(bookDir("lighthouse-001"), "cover.png").isFile());
		View book = row(lib, R.id.lstDown, R.id.item_lib_title, "The Lighthouse Keeper");
		assertEquals("Anna Neri", ((TextView) book.findViewById(R.id.item_lib_author)).getText().toString());
		ImageView cover = (ImageView) book.findViewById(R.id.item_lib_cover);
		// The list shows the downloaded cover and not the book_start placeholder.
		assertNotEquals(R.drawable.book_start, shadowOf(cover.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void loggedInUserTakesAFreeBookFromTheStorePage() {
		Account.logIn(Account.register("M"), Account.PASSWORD);
		Act_market market = openMarket(Robolectric.buildActivity(Act_lib.class).setup().get());
		ListView ftrd = (ListView) find(market, R.id.lstFtrd);
		View lighthouse = featuredRow(market, "The Lighthouse Keeper");
		ftrd.performItemClick(lighthouse, ftrd.indexOfChild(lighthouse), 0);
		Intent open = shadowOf(market).getNextStartedActivityForResult().intent;
		// The default of -5 makes a missing price extra fail instead of reading as free.
		assertEquals(0, open.getIntExtra("price", -5));
		Act_market_sheet sheet = Robolectric.buildActivity(Act_market_sheet.class, open).setup().get();
		// The buy button shows the free label only once the sheet has loaded the book.
		waitFor(() -> ((TextView) sheet.findViewById(R.id.sh_buy)).getText().toString().equals(sheet.getString(R.string.free)));
		sheet.findViewById(R.id.sh_buy).performClick();
		ok(alert("Acquisto effettuato con successo"));
		assertTrue(sheet.isFinishing());

		// The sheet's result passes through the market, which finishes with code 1 and forwards
		// the book id.
		shadowOf(market).receiveResult(open, shadowOf(sheet).getResultCode(), shadowOf(sheet).getResultIntent());
		assertTrue(market.isFinishing());
		assertEquals(1, shadowOf(market).getResultCode());
		assertEquals("lighthouse-001", shadowOf(market).getResultIntent().getStringExtra("book_id"));
		assertFalse(shadowOf(market).getResultIntent().hasExtra("dummy"));
	}

	@Test
	public void withoutBillingALoggedInUserGetsNoFreeBook() {
		Act_lib lib = Account.logIn(Account.register("M"), Account.PASSWORD);
		// With billing unbindable, pressing the price shows no alert and the market stays open
		// even after a second of idling.
		shadowOf(lib.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		Act_market market = openMarket(lib);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		featuredRow(market, "The Lighthouse Keeper").findViewById(R.id.item_price).performClick();
		idleFor(1000);
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(market.isFinishing());
	}

	@Test
	public void userNotLoggedInTakesAFreeBookFromTheFeaturedList() {
		Act_lib lib = Robolectric.buildActivity(Act_lib.class).setup().get();
		Act_market market = openMarket(lib);
		featuredRow(market, "The Lighthouse Keeper").findViewById(R.id.item_price).performClick();
		assertTrue(market.isFinishing());
		Intent result = shadowOf(market).getResultIntent();
		assertTrue(result.getBooleanExtra("dummy", false));

		shadowOf(lib).receiveResult(marketIntent, 1, result);
		downloadedAlert(lib);
		assertTrue(Library.isDownloaded(lib, "lighthouse-001"));
		View book = row(lib, R.id.lstDown, R.id.item_lib_title, "The Lighthouse Keeper");
		assertEquals("Anna Neri", ((TextView) book.findViewById(R.id.item_lib_author)).getText().toString());
		assertEquals("en", ((Db_library_global) lib.getApplication()).getLibDBHelper().retrieveBook("lighthouse-001").getLang());
	}

	@Test
	public void paidBookStaysUnboughtUnlessARecordedPurchaseOwnsIt() {
		Act_lib lib = Account.logIn(Account.register("F"), Account.PASSWORD);
		Act_market market = openMarket(lib);
		View price = featuredRow(market, "Il bosco delle lanterne").findViewById(R.id.item_price);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		price.performClick();
		idleFor(0);
		// Without a recorded purchase the paid book's buy ends in a cancel toast and no new alert.
		assertEquals("Acquisto annullato", ShadowToast.getTextOfLatestToast());
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(market.isFinishing());

		IInAppBillingService.StandIn.recordPurchaseForTest("book_bosco_002");
		price.performClick();
		ok(alert(market.getString(R.string.already_owned)));
		assertFalse(market.isFinishing());
		// After the recorded purchase the already_owned alert appears, but the market stays open
		// and the library starts nothing.
		assertNull(shadowOf(lib).getNextStartedActivityForResult());
	}

	@Test
	public void paidBookOnTheStorePageOfAUserNotLoggedIn() {
		// The sheet is opened directly with an id and a price of 3, with no login, to show the
		// same cancel-then-owned behaviour there.
		Intent open = new Intent().putExtra("id", "bosco-002").putExtra("price", 3);
		Act_market_sheet sheet = Robolectric.buildActivity(Act_market_sheet.class, open).setup().get();
		waitFor(() -> ((TextView) sheet.findViewById(R.id.sh_title)).getText().toString().equals("Il bosco delle lanterne"));
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		sheet.findViewById(R.id.sh_buy).performClick();
		idleFor(0);
		assertEquals("Acquisto annullato", ShadowToast.getTextOfLatestToast());
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());

		IInAppBillingService.StandIn.recordPurchaseForTest("book_bosco_002");
		sheet.findViewById(R.id.sh_buy).performClick();
		ok(alert(sheet.getString(R.string.already_owned)));
		assertFalse(sheet.isFinishing());
	}
}
