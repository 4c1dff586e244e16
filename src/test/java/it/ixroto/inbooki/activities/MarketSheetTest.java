/*
 * Robolectric tests for the store's book sheet and its full review list, run against a backend
 * that the tests also write to over HTTP. postRatings seeds reviews that carry a unique tag, so
 * assertions can pick out exactly the comments one test posted even when older reviews exist.
 * openSheet and shown launch a sheet and return only once its review progress view is gone.
 * openRateDialog, send and waitForSent drive the rating dialog through to its confirmation alert.
 * Reviews posted by one test stay on the server for that book, which is why vote counts are read
 * at the start or checked with a lower bound.
 */
package it.ixroto.inbooki.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import it.ixroto.inbooki.Account;
import it.ixroto.inbooki.AppTest;
import it.ixroto.inbooki.R;
import it.ixroto.inbooki.controllers.Contr_rate_book_task;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MarketSheetTest extends AppTest {

	/** Posts ratings "<tag>1".."<tag>n" (oldest first) as other readers would. */
	static String postRatings(String bookId, int n) throws Exception {
		// System.nanoTime makes the prefix differ from the prefixes of earlier calls and runs, so
		// an assertion cannot match a leftover review.
		String tag = "Commento " + System.nanoTime() + " n.";
		for (int i = 1; i <= n; i++) {
			// The inner digest covers the same token, book id, rating and comment that the body
			// sends below, so a change to any of those values in the body needs the same change
			// here.
			String comment = tag + i, sig = Contr_rate_book_task.md5("rateBook"
					+ Contr_rate_book_task.md5("dummy" + bookId + "4" + comment) + "SIGNATURE_SALT_PLACEHOLDER");
			HttpURLConnection c = (HttpURLConnection) new URL("https://market.bookservice.example/api/rateBook").openConnection();
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				// Only the comment is URL-encoded, because the tag contains spaces; the other
				// fields are fixed values with nothing to escape.
				out.write(("authToken=dummy&bookUniqueId=" + bookId + "&ratingValue=4&nickname=Lettore&signature=" + sig
						+ "&ratingComment=" + URLEncoder.encode(comment, "UTF-8")).getBytes("UTF-8"));
			}
			// A rejected post stops the test here, rather than later at a count assertion whose
			// failure would be harder to read.
			assertEquals(200, c.getResponseCode());
			// Opening and closing the response body completes each exchange before the next post
			// starts, which keeps the posting order oldest first.
			c.getInputStream().close();
		}
		return tag;
	}

	static Act_market_sheet shown(Act_market_sheet sheet) {
		// The sheet hides this progress view only when review loading has ended, so any assertion
		// after this point sees the finished screen.
		waitFor(() -> sheet.findViewById(R.id.sh_prog_revs).getVisibility() == View.GONE);
		return sheet;
	}

	static Act_market_sheet openSheet(String bookId, int price) {
		// The activity is addressed by package and class name, and the extras "id" and "price" are
		// the only inputs the sheet receives here.
		return shown(launch(new Intent().setClassName("it.ixroto.inbooki", Act_market_sheet.class.getName())
				.putExtra("id", bookId).putExtra("price", price)));
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/**
	 * Assumes the view with this id is a TextView; any other view type makes the cast throw.
	 */
	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void storePageShowsTheSheetLastFiveReviewsShareAndMoreReviews() throws Exception {
		// Six reviews are posted against a sheet that shows five, so the oldest one must be
		// dropped: child 0 holds tag + 6 and child 4 holds tag + 2.
		String tag = postRatings("bosco-002", 6);
		Act_market market = MarketTest.openMarket();
		// Row 0 of the featured list is the book that the reviews were just posted to; the next
		// assertion checks this through the started intent.
		shadowOf(MarketTest.loaded(market, R.id.lstFtrd)).performItemClick(0);
		Intent open = shadowOf(market).getNextStartedActivity();
		assertEquals("bosco-002", open.getStringExtra("id"));
		Act_market_sheet sheet = shown(launch(open));
		assertEquals(View.VISIBLE, sheet.findViewById(R.id.sh).getVisibility());
		assertEquals("Il bosco delle lanterne", text(sheet, R.id.sh_title));
		assertEquals("Luca Ferri", text(sheet, R.id.sh_author));
		assertTrue(((ImageView) sheet.findViewById(R.id.sh_cover)).getDrawable() instanceof BitmapDrawable);
		assertEquals("1/9/2013", text(sheet, R.id.sh_date_t));
		assertEquals("Mistero", text(sheet, R.id.sh_category_t));
		assertEquals(sheet.getString(R.string.it), text(sheet, R.id.sh_lang_t));
		assertTrue(text(sheet, R.id.sh_desc).startsWith("Una lanterna accesa in mezzo al bosco"));
		// The label reads like "(7)". The parentheses are stripped before parsing, and the check
		// is ">= 6" because reviews from earlier tests or runs may already be counted.
		assertTrue(Integer.parseInt(text(sheet, R.id.sh_rating_number).replaceAll("[()]", "")) >= 6);
		assertEquals(View.VISIBLE, sheet.findViewById(R.id.sh_ratingStar).getVisibility());
		assertEquals(sheet.getString(R.string.buy) + ": 2,69€", text(sheet, R.id.sh_buy));
		ViewGroup reviews = (ViewGroup) sheet.findViewById(R.id.sh_ratings);
		assertEquals(5, reviews.getChildCount());
		assertEquals(tag + 6, text(reviews.getChildAt(0), R.id.rating_book_comment));
		assertEquals("Lettore", text(reviews.getChildAt(0), R.id.rating_book_nickname));
		assertEquals(tag + 2, text(reviews.getChildAt(4), R.id.rating_book_comment));

		sheet.findViewById(R.id.sh_share).performClick();
		// Sharing goes through a chooser intent, and the actual ACTION_SEND intent travels inside
		// it as EXTRA_INTENT.
		Intent chooser = shadowOf(sheet).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Il bosco delle lanterne", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/bosco-002"));

		// The full review list expects the key "bookUniqueId", not the key "id" that the sheet
		// itself uses.
		sheet.findViewById(R.id.sh_more_ratings).performClick();
		Intent more = shadowOf(sheet).getNextStartedActivity();
		assertEquals(Act_market_sheet_reviews.class.getName(), more.getComponent().getClassName());
		assertEquals("bosco-002", more.getStringExtra("bookUniqueId"));
	}

	@Test
	public void storePageOfAnUnknownBookOrOfflineToastsAnErrorAndStaysHidden() {
		// For an unknown id the error comes back asynchronously, so the test waits for the toast
		// and then checks that the sheet body stayed hidden and that no progress dialog is left
		// showing.
		Act_market_sheet sheet = launch(new Intent().setClassName("it.ixroto.inbooki", Act_market_sheet.class.getName())
				.putExtra("id", "no-such-book").putExtra("price", 0));
		waitFor(() -> "Error".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, sheet.findViewById(R.id.sh).getVisibility());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Clearing the toast record stops the offline assertion below from passing on the toast
		// left by the unknown-book case.
		ShadowToast.reset();
		ConnectivityManager cm = (ConnectivityManager) sheet.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the sheet reports the error without waiting, which is why the
		// assertion after the launch needs no waitFor.
		shadowOf(cm).setActiveNetworkInfo(null);
		Act_market_sheet offline = launch(new Intent().setClassName("it.ixroto.inbooki", Act_market_sheet.class.getName())
				.putExtra("id", "bosco-002").putExtra("price", 3));
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, offline.findViewById(R.id.sh).getVisibility());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void storePageAsksTheServerAgainAfterAFailureOrAnUnreadableCache() throws Exception {
		// The finally block ends the outage even when the wait fails, so later tests do not start
		// against a failing backend.
		MarketTest.outage(true);
		try {
			launch(new Intent().setClassName("it.ixroto.inbooki", Act_market_sheet.class.getName())
					.putExtra("id", "bosco-002").putExtra("price", 3));
			waitFor(() -> "Error".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			MarketTest.outage(false);
		}
		// The sheet loads here right after the failed attempt, which shows that the failure was
		// not cached as an answer.
		Act_market_sheet sheet = openSheet("bosco-002", 3);
		assertEquals("Il bosco delle lanterne", text(sheet, R.id.sh_title));
		// Every file in the cache directory is overwritten with text that is not a sheet. The
		// reopen that follows must still show the title, which it can only get from the server.
		for (File cached : sheet.getCacheDir().listFiles())
			Files.write(cached.toPath(), "not a sheet".getBytes("UTF-8"));
		assertEquals("Il bosco delle lanterne", text(openSheet("bosco-002", 3), R.id.sh_title));
	}

	@Test
	public void allReviewsLoadTenAtATimeWithLoadMore() throws Exception {
		// With 11 reviews the first page holds tag + 11 down to tag + 2. The load-more press then
		// adds tag + 1 at position 10 and removes the footer, because no further reviews remain.
		String tag = postRatings("keepers-return-003", 11);
		Act_market_sheet_reviews reviews = launch(new Intent().setClassName("it.ixroto.inbooki",
				Act_market_sheet_reviews.class.getName()).putExtra("bookUniqueId", "keepers-return-003"));
		ListView list = reviews.getListView();
		waitFor(() -> list.getAdapter() != null);
		// The load-more button is a list footer, so footers are subtracted from the adapter count
		// to get the number of review rows.
		assertEquals(10, list.getAdapter().getCount() - list.getFooterViewsCount());
		assertEquals(tag + 11, text(list.getAdapter().getView(0, null, list), R.id.rating_book_comment));
		// Position 10 is the footer itself, the button that follows the ten review rows.
		View loadMore = list.getAdapter().getView(10, null, list);
		assertEquals(reviews.getString(R.string.load_more), ((TextView) loadMore).getText().toString());
		loadMore.performClick();
		waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() > 10);
		assertEquals(tag + 1, text(list.getAdapter().getView(10, null, list), R.id.rating_book_comment));
		// No footer is left after the last page, which means the screen keeps no load-more button
		// once the reviews run out.
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void reviewsComeBackWithTheirLoadMoreButtonWhenTheScreenIsRecreated() throws Exception {
		// Exactly ten reviews fill the first page, and a full page is what makes the screen add a
		// load-more footer (eleven adapter items).
		postRatings("racconti-004", 10);
		// Holding the serial executor keeps the review fetch from finishing before recreate runs,
		// so the recreated screen has to pick up a load that started in the old instance.
		ActivityController<Act_market_sheet_reviews> screen = MarketTest.withTasksHeld(() -> Robolectric.buildActivity(
				Act_market_sheet_reviews.class, new Intent().putExtra("bookUniqueId", "racconti-004")).setup().recreate());
		waitFor(() -> screen.get().getListView().getAdapter() != null);
		assertEquals(11, screen.get().getListView().getAdapter().getCount());
		// A second recreation after loading must bring back the same ten rows and the load-more
		// footer, not an empty list.
		ListView list = screen.recreate().get().getListView();
		assertEquals(10, list.getAdapter().getCount() - list.getFooterViewsCount());
		assertEquals(screen.get().getString(R.string.load_more), ((TextView) list.getAdapter().getView(10, null, list)).getText().toString());
	}

	static Dialog openRateDialog(Act_market_sheet sheet) {
		// The rate button opens a dialog, and that dialog is then the latest one the shadow has
		// recorded.
		sheet.findViewById(R.id.sh_rate).performClick();
		return ShadowDialog.getLatestDialog();
	}

	static void send(Dialog dialog, float stars, String comment) {
		((RatingBar) dialog.findViewById(R.id.rating_stars)).setRating(stars);
		((EditText) dialog.findViewById(R.id.rating_comment)).setText(comment);
		// The stars and the comment are set before the click, because the send button validates
		// them at the moment it is pressed.
		dialog.findViewById(R.id.send_btn).performClick();
	}

	static void waitForSent(Act_market_sheet sheet) {
		// The null check is needed because no alert may exist yet; the wait ends only on an alert
		// whose title is the sent_rate string.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& sheet.getString(R.string.sent_rate).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
	}

	@Test
	public void ratingNeedsStarsAndACommentOfFiveCharactersAndShowsOnceSent() {
		// An anonymous reader sees the nickname field. Zero stars and an empty comment each give
		// the leave_rate toast, a four-character comment gives the comment_too_short alert, and a
		// longer comment is sent.
		Act_market_sheet sheet = openSheet("racconti-004", 0);
		// Votes are read before posting, so the later check is relative: with "(6)" shown here,
		// "(7)" is expected after the send.
		int votes = Integer.parseInt(text(sheet, R.id.sh_rating_number).replaceAll("[()]", ""));
		Dialog dialog = openRateDialog(sheet);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.rating_nickname).getVisibility());
		send(dialog, 0, "Bel racconto");
		assertEquals(sheet.getString(R.string.leave_rate), ShadowToast.getTextOfLatestToast());
		// Clearing the toast record makes the next assertion depend on the empty-comment case
		// alone, not on the toast left by the zero-star case.
		ShadowToast.reset();
		send(dialog, 4, "");
		assertEquals(sheet.getString(R.string.leave_rate), ShadowToast.getTextOfLatestToast());
		send(dialog, 4, "abcd");
		assertEquals(sheet.getString(R.string.comment_too_short), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		String comment = "Bel racconto " + System.nanoTime();
		((EditText) dialog.findViewById(R.id.rating_nickname)).setText("Marinaio");
		send(dialog, 4, comment);
		waitForSent(sheet);

		// The splash activity is set up before the sheet is reopened, and only then is the sheet
		// checked for the new vote and review.
		Robolectric.buildActivity(Act_splash.class).setup();
		Act_market_sheet again = openSheet("racconti-004", 0);
		assertEquals("(" + (votes + 1) + ")", text(again, R.id.sh_rating_number));
		assertEquals(View.VISIBLE, again.findViewById(R.id.sh_ratingStar).getVisibility());
		// Child 0 is the newest review, so the one just sent must appear first, under the nickname
		// typed into the dialog.
		View last = ((ViewGroup) again.findViewById(R.id.sh_ratings)).getChildAt(0);
		assertEquals("Marinaio", text(last, R.id.rating_book_nickname));
		assertEquals(comment, text(last, R.id.rating_book_comment));
	}

	@Test
	public void aLoggedInReaderRatesUnderTheAccountName() {
		// A logged-in reader gets no nickname field, and the posted review appears under the
		// registered account's display name instead.
		Account.logIn(Account.register("F"), Account.PASSWORD);
		Act_market_sheet sheet = openSheet("lighthouse-001", 0);
		Dialog dialog = openRateDialog(sheet);
		assertEquals(View.GONE, dialog.findViewById(R.id.rating_nickname).getVisibility());
		String comment = "Un faro nella notte " + System.nanoTime();
		send(dialog, 5, comment);
		waitForSent(sheet);
		Robolectric.buildActivity(Act_splash.class).setup();
		View last = ((ViewGroup) openSheet("lighthouse-001", 0).findViewById(R.id.sh_ratings)).getChildAt(0);
		assertEquals("Anna N.", text(last, R.id.rating_book_nickname));
		assertEquals(comment, text(last, R.id.rating_book_comment));
	}
}
