/*
 * Checks how the app handles push: registering the device from the splash screen, the settings
 * checkbox, keeping push off through a log-in, and which screen a notification's tap opens.
 * Robolectric only records services that the app starts, so deliverToService takes each recorded
 * GCMIntentService intent and runs it by hand, and notify builds a receive intent directly. The
 * tests share state through the "userPrefs" preferences (pushOn, pushRegistrationId) and the
 * backend's list of registrations, and waitFor polls both while the real task threads work.
 */
package it.ixroto.inbooki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.CheckBox;

import com.google.android.gcm.GCMRegistrar;

import it.ixroto.inbooki.activities.Act_lib;
import it.ixroto.inbooki.activities.Act_market_sheet;
import it.ixroto.inbooki.activities.Act_settings;
import it.ixroto.inbooki.activities.Act_splash;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PushTest extends AppTest {

	/**
	 * Mode 0 is the private mode, the same file the app writes its push flags to.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("userPrefs", 0);
	}

	/** Runs the GCMIntentService intents the app started (Robolectric only records started services). */
	private static void deliverToService() {
		Application app = RuntimeEnvironment.getApplication();
		// Each call to getNextStartedService removes one recorded intent, so the loop ends when
		// the record is empty; intents for other services are dropped unrun.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
			if (i.getComponent() != null && i.getComponent().getClassName().equals(GCMIntentService.class.getName()))
				deliver(i);
	}

	private static void deliver(Intent intent) {
		// The service is only created, so onStartCommand is called directly with flags 0 and start
		// id 1.
		Robolectric.buildService(GCMIntentService.class, intent).create().get().onStartCommand(intent, 0, 1);
	}

	private static String registrations() {
		// The backend's registration list is read as plain text; any failure becomes unchecked so
		// the call can sit inside a BooleanSupplier lambda.
		try (InputStream in = new URL("http://127.0.0.1/stub/pushRegistrations").openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void waitForRegistration() {
		// Both must hold: the app saved an id with the expected prefix (the default "null" never
		// matches), and the backend has that same id.
		waitFor(() -> prefs().getString("pushRegistrationId", "null").startsWith("standin-")
				&& registrations().contains(prefs().getString("pushRegistrationId", "")));
	}

	@Test
	public void splashRegistersTheDeviceForPush() {
		Robolectric.buildActivity(Act_splash.class).setup();
		// Creating the splash screen only queues the service intent; it runs here.
		deliverToService();
		waitForRegistration();
	}

	@Test
	public void settingsCheckboxTurnsPushOffAndOnAndIsDisabledOffline() {
		Act_settings settings = Robolectric.buildActivity(Act_settings.class).setup().get();
		CheckBox push = settings.findViewById(R.id.chkPushNotifications);
		// Push starts on by default, so the first click turns it off.
		assertTrue(push.isChecked());
		push.performClick();
		deliverToService();
		assertFalse(prefs().getBoolean("pushOn", true));
		// When push is off, the saved id is reset to the string "null", which
		// waitForRegistration's prefix check rejects.
		assertEquals("null", prefs().getString("pushRegistrationId", ""));
		push.performClick();
		deliverToService();
		assertTrue(prefs().getBoolean("pushOn", false));
		waitForRegistration();

		ConnectivityManager cm = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, a new settings screen is expected to disable the checkbox and
		// explain why in a toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		Act_settings offline = Robolectric.buildActivity(Act_settings.class).setup().get();
		assertFalse(offline.findViewById(R.id.chkPushNotifications).isEnabled());
		assertEquals(offline.getString(R.string.to_change_push_internet), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pushTurnedOffStaysOffThroughALogIn() {
		String email = Account.register("F");
		// A fresh settings screen still has push on, so this single click turns it off before the
		// log-in.
		Robolectric.buildActivity(Act_settings.class).setup().get().findViewById(R.id.chkPushNotifications).performClick();
		Account.logIn(email, Account.PASSWORD);
		assertFalse(prefs().getBoolean("pushOn", true));
		// An empty id from GCMRegistrar shows that the log-in did not register the device again.
		assertEquals("", GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication()));
	}

	/** Delivers a push message and returns the intent its notification opens. */
	private static Intent notify(String message) {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification under id 0 is noted before delivery (null on a first call), so the wait
		// below ends only when a different notification object is posted there.
		Notification shown = shadowOf(nm).getNotification(0);
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").setClassName(app, GCMIntentService.class.getName())
				.putExtra("contentText", "A new story").putExtra("message", message));
		waitFor(() -> shadowOf(nm).getNotification(0) != shown);
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("A new story", shadowOf(n).getContentText().toString());
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// The saved intent of the notification's PendingIntent is what a tap would start.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void pushMessageOpensTheStorePageOfItsBook() {
		// An earlier message for another book comes first, so the checks below show that the tap
		// follows the latest message.
		notify("{\"action\":\"openBook\",\"param\":\"lighthouse-001\"}");
		launch(notify("{\"action\":\"openBook\",\"param\":\"bosco-002\"}"));
		// The opened screen starts the library only after a delay; moving the clock 3.5 s runs
		// that step.
		idleFor(3500);
		Intent lib = nextStarted();
		assertEquals(Act_lib.class.getName(), lib.getComponent().getClassName());
		// The library, launched from that intent, is expected to start the store sheet at once.
		launch(lib);
		Intent sheet = nextStarted();
		assertEquals(Act_market_sheet.class.getName(), sheet.getComponent().getClassName());
		assertEquals("bosco-002", sheet.getStringExtra("id"));
		assertEquals(-2, sheet.getIntExtra("price", 0));
	}

	@Test
	public void pushMessageWithAnotherActionOrNoneOnlyOpensTheApp() {
		notify("{\"action\":\"openBook\",\"param\":\"lighthouse-001\"}");
		// A message with no payload gives a tap intent without any action extra.
		assertNull(notify(null).getStringExtra("action"));
		Intent tap = notify("{\"action\":\"news\",\"param\":\"bosco-002\"}");
		// An unknown action still opens the splash screen, with no action passed on.
		assertEquals(Act_splash.class.getName(), tap.getComponent().getClassName());
		assertNull(tap.getStringExtra("action"));
		launch(tap);
		idleFor(3500);
		launch(nextStarted());
		// Launching the library that the splash started leads to no further screen, so no store
		// sheet is opened.
		assertNull(nextStarted());
	}
}
