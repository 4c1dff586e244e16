/*
 * Robolectric tests of the fork screen Act_book_fork, which the reader opens for result when
 * swiped past a chapter's end, using The Lighthouse Keeper. fork() performs the swipe and launches
 * that intent, and the test acts on the fork list. back() delivers the fork's result code and
 * intent to Act_book, after which the test waits for the pager adapter to be replaced and checks
 * the text and reading history. The last test edits the book's Chapters.sqlite directly and feeds
 * a cancelled result and then RESULT_FIRST_USER to the reader.
 */
package it.ixroto.inbooki.activities;

import static it.ixroto.inbooki.controllers.BranchingTest.history;
import static it.ixroto.inbooki.controllers.BranchingTest.open;
import static it.ixroto.inbooki.controllers.BranchingTest.swipe;
import static it.ixroto.inbooki.controllers.BranchingTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import it.ixroto.inbooki.AppTest;
import it.ixroto.inbooki.Library;
import it.ixroto.inbooki.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ForkTest extends AppTest {

	/** Swipes past the chapter's end and opens the fork screen that the reader starts. */
	static Act_book_fork fork(Act_book book) {
		swipe(book, true, false);
		// The intent comes from the reader's start-for-result record, so back() can later return
		// the fork's result against it.
		return launch(shadowOf(book).getNextStartedActivityForResult().intent);
	}

	/** Passes the result of a finished child screen back to the screen that started it. */
	static void back(android.app.Activity parent, android.app.Activity child) {
		// Robolectric's receiveResult finds the pending request by its intent, so the child's own
		// starting intent is passed along with its result code and data.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	static View row(Act_book_fork fork, int pos) {
		ListView list = (ListView) fork.findViewById(R.id.fork_list);
		// The row is built straight from the adapter with no recycled view, so no layout pass is
		// needed.
		return list.getAdapter().getView(pos, null, list);
	}

	@Test
	public void forkListsTheChoicesAndOpensTheReadableOne() throws Exception {
		Act_lib lib = Library.takeFreeBook("lighthouse-001");
		Act_book book = open(lib, 30, null, 1);
		Act_book_fork fork = fork(book);
		// Four rows: the lighthouse walk with its place, the password cellar, a separator at
		// position 2 without description, and the pier detour.
		assertEquals(4, ((ListView) fork.findViewById(R.id.fork_list)).getAdapter().getCount());
		assertEquals("Walk to the lighthouse (you have to be there)\nLuogo: Lanterna di Genova, Genoa", text(row(fork, 0)).trim());
		assertEquals("Go down to the cellar (needs a password)", text(row(fork, 1)).trim());
		assertEquals(View.VISIBLE, row(fork, 2).findViewById(R.id.item_fork_separator).getVisibility());
		assertEquals(View.GONE, row(fork, 2).findViewById(R.id.item_fork_desc).getVisibility());
		assertEquals("Take a detour along the pier", text(row(fork, 3)).trim());

		// Back finishes the fork without a choice, and back() then passes on whatever result it
		// set.
		fork.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The current adapter is kept so the wait below can notice when the reader rebuilds its
		// pages.
		Object pages = book.getPager().getAdapter();
		back(book, fork);
		waitFor(() -> book.getPager().getAdapter() != pages);
		// After a cancelled fork the reader sits on the second-to-last page, e.g. index 3 of 5
		// pages, showing the sequel text, and the history is still just 1.
		assertEquals(book.getPager().getAdapter().getCount() - 2, book.getPager().getCurrentItem());
		assertTrue(text(book.getPager()).contains("sequel"));
		assertEquals("1", history(lib));

		fork = fork(book);
		// Tapping row 3 chooses the pier detour, so the reader loads chapter 4 and the history
		// grows to 1,4.
		shadowOf((ListView) fork.findViewById(R.id.fork_list)).performItemClick(3);
		assertTrue(fork.isFinishing());
		Object before = book.getPager().getAdapter();
		back(book, fork);
		waitFor(() -> book.getPager().getAdapter() != before);
		assertTrue(text(book.getPager()).contains("Gulls wheel over the fishing boats"));
		assertEquals("1,4", history(lib));
	}

	@Test
	public void withoutDescriptionsTheForkListsTheChoicesAndOpensTheTappedOne() throws Exception {
		Act_lib lib = Library.takeFreeBook("lighthouse-001");
		// With nDesc false the list holds three plain strings and no separator, so position 2 is
		// the detour and the fork returns chapter 4 in chapter_id.
		lib.getSharedPreferences("userPrefs", 0).edit().putBoolean("nDesc", false).commit();
		Act_book_fork fork = fork(open(lib, 30, null, 1));
		ListView list = (ListView) fork.findViewById(R.id.fork_list);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Take a detour along the pier", list.getAdapter().getItem(2));
		shadowOf(list).performItemClick(2);
		assertTrue(fork.isFinishing());
		assertEquals(4, shadowOf(fork).getResultIntent().getIntExtra("chapter_id", 0));
	}

	@Test
	public void aForkLeftWithoutAChapterLetsANewBookCloseAndEndsAReadOneCleanly() throws Exception {
		Act_book_cond cond = ReadingTest.firstConditions();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ReadingTest.bookDir("lighthouse-001") + "Chapters.sqlite", null, SQLiteDatabase.OPEN_READWRITE);
		// Setting chapter 3's parent_id to -1 leaves the fork one chapter short. The database is
		// closed before the app opens the same file.
		db.execSQL("UPDATE PARENTS SET parent_id=-1 WHERE chapter_id=3");
		db.close();
		shadowOf(cond).clickMenuItem(R.id.go_on);
		Act_book book = launch(nextStarted());
		Intent fork = shadowOf(book).getNextStartedActivityForResult().intent;
		assertEquals(Act_book_fork.class.getName(), fork.getComponent().getClassName());
		// A cancelled fork on a newly started book still lets back finish the reader, with the
		// saved_locally toast.
		shadowOf(book).receiveResult(fork, Activity.RESULT_CANCELED, null);
		ReadingTest.back(book);
		assertTrue(book.isFinishing());
		assertEquals(book.getString(R.string.saved_locally), ShadowToast.getTextOfLatestToast());

		Act_lib lib = Robolectric.buildActivity(Act_lib.class).setup().get();
		book = open(lib, 30, null, 1);
		swipe(book, true, false);
		// RESULT_FIRST_USER with an empty intent ends a book already being read: Act_end_book
		// starts, the reader finishes, no dialog stays open and history remains 1.
		shadowOf(book).receiveResult(shadowOf(book).getNextStartedActivityForResult().intent, Activity.RESULT_FIRST_USER, new Intent());
		assertEquals(Act_end_book.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(book.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("1", history(lib));
	}
}
