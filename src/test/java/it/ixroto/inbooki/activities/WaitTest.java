/*
 * Tests the wait screen, which lists a chapter's conditions, marks each one as met or not, and
 * offers a force button. The helpers walk from the fork at the end of chapter 1 to the wait
 * screen, answer password rows, and carry the wait screen's result back through the fork into the
 * reader. The tests then check the resulting chapter text and the reading history. Wait screens
 * can also be launched straight from an intent with hand-written condition JSON.
 */
package it.ixroto.inbooki.activities;

import static it.ixroto.inbooki.activities.ForkTest.back;
import static it.ixroto.inbooki.activities.ForkTest.fork;
import static it.ixroto.inbooki.controllers.BranchingTest.db;
import static it.ixroto.inbooki.controllers.BranchingTest.history;
import static it.ixroto.inbooki.controllers.BranchingTest.open;
import static it.ixroto.inbooki.controllers.BranchingTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import it.ixroto.inbooki.AppTest;
import it.ixroto.inbooki.Library;
import it.ixroto.inbooki.R;
import it.ixroto.inbooki.data_structures.data_book_cond;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class WaitTest extends AppTest {

	/** Taps a choice of the fork at the end of chapter 1 and opens the wait screen it starts. */
	static Act_book_wait choose(Act_book_fork fork, int pos) {
		shadowOf((ListView) fork.findViewById(R.id.fork_list)).performItemClick(pos);
		// The fork starts the wait screen for result, so that intent is launched to get the
		// screen.
		return launch(shadowOf(fork).getNextStartedActivityForResult().intent);
	}

	static View row(Act_book_wait wait, int pos) {
		ListView list = (ListView) wait.findViewById(R.id.list_force);
		// Building the view with a null convertView gives a fresh row for the position, separate
		// from any on-screen recycling.
		return list.getAdapter().getView(pos, null, list);
	}

	static int icon(View row) {
		// The resource id the icon drawable was created from, compared against R.drawable.ok or
		// not_ok.
		return shadowOf(((ImageView) row.findViewById(R.id.item_force_icon)).getDrawable()).getCreatedFromResId();
	}

	/** Types an answer in a password row and confirms; returns the dialog's message. */
	static String answer(View row, String text) {
		((EditText) row.findViewById(R.id.item_force_passw_insert)).setText(text);
		row.findViewById(R.id.item_force_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		// Confirming closes the dialog, and the idle lets any follow-up work run before the caller
		// checks the screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(0);
		return message;
	}

	/** Passes the wait screen's result through the fork to the reader and waits for the chapter. */
	static void opened(Act_book book, Act_book_fork fork, Act_book_wait wait) {
		assertTrue(wait.isFinishing());
		// Result code 1 is what the reader expects when the chapter is allowed to open.
		assertEquals(1, shadowOf(wait).getResultCode());
		back(fork, wait);
		// The adapter is compared by reference, so waiting until it changes means the reader
		// rebuilt its pages for the new chapter.
		Object pages = book.getPager().getAdapter();
		back(book, fork);
		waitFor(() -> book.getPager().getAdapter() != pages);
	}

	@Test
	public void cellarOpensWithTheRightAnswerAndCannotBeForced() throws Exception {
		Act_lib lib = Library.takeFreeBook("lighthouse-001");
		Act_book book = open(lib, 30, null, 1);
		Act_book_fork fork = fork(book);
		Act_book_wait wait = choose(fork, 1);
		// This chapter has no force button, so only a correct answer can open it.
		assertEquals(View.INVISIBLE, wait.findViewById(R.id.b_force).getVisibility());
		View row = row(wait, 0);
		assertEquals("What guides ships at night?", text(row.findViewById(R.id.item_force_type)).trim());
		assertEquals(R.drawable.not_ok, icon(row));
		assertEquals(wait.getString(R.string.answer_wrong), answer(row, "lampione"));
		assertFalse(wait.isFinishing());
		// "FÀRO" is accepted where "lampione" was not, so the check ignores case and at least this
		// accent.
		assertEquals(wait.getString(R.string.answer_true), answer(row, "FÀRO"));
		opened(book, fork, wait);
		assertTrue(text(book.getPager()).contains("Behind the door"));
		// History records chapter 1 and then chapter 3, the one reached through fork choice 1.
		assertEquals("1,3", history(lib));
	}

	@Test
	public void lighthouseAwayListsThePlaceNotMetAndCanBeForced() throws Exception {
		Act_lib lib = Library.takeFreeBook("lighthouse-001");
		Act_book book = open(lib, 30, null, 1);
		Act_book_fork fork = fork(book);
		Act_book_wait wait = choose(fork, 0);
		// Only the location condition is listed, and it is unmet, so forcing is the way on.
		assertEquals(1, ((ListView) wait.findViewById(R.id.list_force)).getAdapter().getCount());
		View row = row(wait, 0);
		assertEquals(wait.getString(R.string.hint_localization), text(row.findViewById(R.id.item_force_type)).trim());
		assertEquals("Lanterna di Genova, Genoa", text(row.findViewById(R.id.item_force_cond)).trim());
		assertEquals(R.drawable.not_ok, icon(row));
		assertEquals(View.VISIBLE, wait.findViewById(R.id.b_force).getVisibility());
		wait.findViewById(R.id.b_force).performClick();
		opened(book, fork, wait);
		assertTrue(text(book.getPager()).contains("You climb the 365 steps"));
		// The forced chapter is recorded as 2.
		assertEquals("1,2", history(lib));
	}

	@Test
	public void conditionsShowAsMetOrNotAndForceFollowsPasswordAndCannotForce() throws Exception {
		Act_lib lib = Library.takeFreeBook("lighthouse-001");
		// The book's stored reading conditions are set to SUNNY and MORNING, so the SUNNY/CLOUDY
		// weather row counts as met and the EVENING row does not.
		data_book_cond c = db(lib).retrieveBookConds("lighthouse-001");
		c.getReading_conds().setWeather(new JSONObject("{\"mode\":false,\"value\":\"SUNNY\"}"));
		c.getReading_conds().setDaytime(new JSONObject("{\"mode\":false,\"value\":\"MORNING\"}"));
		db(lib).updateConditions(c);
		String sunny = "{\"type\":\"WEATHER\",\"weather\":[\"SUNNY\",\"CLOUDY\"]}";
		String evening = "{\"type\":\"DAYTIME\",\"daytime\":[\"EVENING\"]}";
		Act_book_wait wait = launch(new Intent(lib, Act_book_wait.class).putExtra("book_id", "lighthouse-001").putExtra("chapter_id", 2)
				.putExtra("chapter_conds", "[" + sunny + "," + evening + ",{\"type\":\"PASSWORD\",\"question\":\"Q?\",\"answer\":\"Città\"}]"));
		// The password condition is third in the JSON but appears as row 0, so the list orders
		// conditions differently from the JSON.
		assertEquals(R.drawable.ok, icon(row(wait, 1)));
		assertEquals(R.drawable.not_ok, icon(row(wait, 2)));
		assertEquals(View.INVISIBLE, wait.findViewById(R.id.b_force).getVisibility());
		// "CITTA" matches "Città"; the screen stays open because the evening condition is still
		// unmet.
		assertEquals(wait.getString(R.string.answer_true), answer(row(wait, 0), "CITTA"));
		assertFalse(wait.isFinishing());
		// The force button appears only once the password row is answered.
		assertEquals(View.VISIBLE, wait.findViewById(R.id.b_force).getVisibility());
		// No alarm is scheduled for any of these conditions.
		assertEquals(null, shadowOf((AlarmManager) wait.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

		wait = launch(new Intent(lib, Act_book_wait.class).putExtra("book_id", "lighthouse-001").putExtra("chapter_id", 2)
				.putExtra("chapter_conds", "[" + sunny + ",{\"type\":\"CANNOTFORCE\"}," + evening + "]"));
		assertEquals(View.INVISIBLE, wait.findViewById(R.id.b_force).getVisibility());
	}
}
