/*
 * Drives the reading-reminder flow end to end under Robolectric. A chapter whose conditions are
 * not met opens the wait screen, which schedules an alarm aimed at Notification_daytime. Firing
 * that alarm posts a notification, and opening the notification leads through the library back
 * into the book at the next chapter. The second test checks that reminders for two books each keep
 * their own book id.
 */
package it.ixroto.inbooki.activities;

import static it.ixroto.inbooki.controllers.BranchingTest.open;
import static it.ixroto.inbooki.controllers.BranchingTest.swipe;
import static it.ixroto.inbooki.controllers.BranchingTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import it.ixroto.inbooki.AppTest;
import it.ixroto.inbooki.Library;
import it.ixroto.inbooki.R;
import it.ixroto.inbooki.controllers.Notification_daytime;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

public class ReminderTest extends AppTest {

	@Test
	public void chapterLockedByTheHourSchedulesTheReminderThatContinuesTheBook() throws Exception {
		Act_lib lib = Library.takeFreeBook("lighthouse-001");
		Act_book book = open(lib, 30, "MORNING", 1, 3);
		swipe(book, true, false);
		// The locked chapter is not opened directly; the reader starts the wait screen for result,
		// and the test follows that intent.
		Intent locked = shadowOf(book).getNextStartedActivityForResult().intent;
		assertEquals(5, locked.getIntExtra("chapter_id", 0));
		Act_book_wait wait = launch(locked);
		// The on_notif toast is the wait screen's sign that a reminder was set instead of the
		// chapter opening.
		assertEquals(wait.getString(R.string.on_notif), ShadowToast.getTextOfLatestToast());

		AlarmManager am = (AlarmManager) wait.getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		Calendar at = Calendar.getInstance();
		// The trigger time must lie in the future and fall on a whole hour, and the test accepts
		// any of four hours.
		assertTrue(alarm.getTriggerAtMs() > at.getTimeInMillis());
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(0, at.get(Calendar.MINUTE));
		assertTrue(Arrays.asList(18, 19, 22, 23).contains(at.get(Calendar.HOUR_OF_DAY)));
		assertEquals(Notification_daytime.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		shadowOf(am).fireAlarm(alarm);
		// Firing only delivers the broadcast; idling the looper lets the receiver run and post its
		// notification.
		idleFor(0);
		NotificationManager nm = (NotificationManager) wait.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification reminder = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("E' ora di continuare a leggere The Lighthouse Keeper", reminder.tickerText.toString());

		launch(shadowOf(reminder.contentIntent).getSavedIntent());
		// The notification's target takes 3500 ms before starting the library, so the clock is
		// advanced past that.
		idleFor(3500);
		Intent toLib = nextStarted();
		assertEquals("continue", toLib.getStringExtra("action"));
		assertEquals("lighthouse-001", toLib.getStringExtra("bookIdNotif"));
		launch(toLib);
		Act_book again = launch(nextStarted());
		waitFor(() -> again.getPager().getAdapter() != null);
		assertTrue(text(again.getPager()).contains("The Cellar"));
	}

	@Test
	public void remindersOfTwoBooksEachContinueTheirOwnBook() {
		Library.takeFreeBook("lighthouse-001");
		Act_lib lib = Library.takeFreeBook("racconti-004");
		for (String id : new String[] {"lighthouse-001", "racconti-004"})
			launch(new Intent(lib, Act_book_wait.class).putExtra("book_id", id).putExtra("chapter_id", 2)
					.putExtra("chapter_conds", "[{\"type\":\"DAYTIME\",\"daytime\":[\"NIGHT\"]}]"));
		AlarmManager am = (AlarmManager) lib.getSystemService(Context.ALARM_SERVICE);
		// Every alarm is fired, in whatever order the shadow returns them; the ticker suffix then
		// tells which book each notification belongs to.
		for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) shadowOf(am).fireAlarm(alarm);
		idleFor(0);
		NotificationManager nm = (NotificationManager) lib.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(2, shadowOf(nm).getAllNotifications().size());
		for (Notification reminder : shadowOf(nm).getAllNotifications())
			assertEquals(reminder.tickerText.toString().endsWith("Racconti del porto") ? "racconti-004" : "lighthouse-001",
					shadowOf(reminder.contentIntent).getSavedIntent().getStringExtra("bookId"));
	}
}
