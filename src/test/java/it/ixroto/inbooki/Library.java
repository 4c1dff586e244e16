package it.ixroto.inbooki;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import it.ixroto.inbooki.activities.Act_lib;
import it.ixroto.inbooki.data_structures.Db_library_global;
import it.ixroto.inbooki.data_structures.data_book;

import org.robolectric.Robolectric;

/** Test fixture: the library as a user not logged in leaves it after taking a free book in the market. */
public class Library {

	/** Opens the library, goes to the market from its menu, and comes back with a free book taken. */
	public static Act_lib takeFreeBook(String bookId) {
		Act_lib lib = Robolectric.buildActivity(Act_lib.class).setup().get();
		shadowOf(lib).clickMenuItem(R.id.market);
		Intent market = shadowOf(lib).getNextStartedActivityForResult().intent;
		shadowOf(lib).receiveResult(market, 1, new Intent().putExtra("book_id", bookId).putExtra("dummy", true));
		AppTest.waitFor(() -> isDownloaded(lib, bookId));
		return lib;
	}

	public static boolean isDownloaded(Act_lib lib, String bookId) {
		for (data_book book : ((Db_library_global) lib.getApplication()).getLibDBHelper().retrieveDownloadedBooks()) {
			if (book.getBook_uniqueid().equals(bookId)) return true;
		}
		return false;
	}
}
