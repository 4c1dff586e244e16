/*
 * Tests the splash screen on first start. Online, it moves to the library after a delay, and the
 * empty library offers a button to the market. A splash that is recreated midway still starts the
 * library only once. Offline, it shows a warning and closes without starting anything.
 */
package it.ixroto.inbooki.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import it.ixroto.inbooki.AppTest;
import it.ixroto.inbooki.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTest {

	@Test
	public void firstStartLeadsToTheEmptyLibraryAndItsMarketButton() {
		Robolectric.buildActivity(Act_splash.class).setup();
		// The splash waits before moving on; 3500 ms is enough to let that delay pass.
		idleFor(3500);
		Intent next = nextStarted();
		assertEquals(Act_lib.class.getName(), next.getComponent().getClassName());
		Act_lib lib = launch(next);
		assertEquals(View.VISIBLE, lib.findViewById(R.id.empty_library).getVisibility());
		lib.findViewById(R.id.btn_link_download).performClick();
		assertEquals(Act_market.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void aRecreatedSplashLeadsToTheLibraryOnceAndCloses() {
		ActivityController<Act_splash> splash = Robolectric.buildActivity(Act_splash.class).setup();
		// The recreate happens 1000 ms in, while the first instance's delay is still pending.
		idleFor(1000);
		splash.recreate();
		idleFor(3500);
		assertEquals(Act_lib.class.getName(), nextStarted().getComponent().getClassName());
		// A second started intent would mean both the old and the new splash instance went to the
		// library.
		assertNull(nextStarted());
		assertTrue(splash.get().isFinishing());
	}

	@Test
	public void firstStartOfflineWarnsAndCloses() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline from the start.
		shadowOf(cm).setActiveNetworkInfo(null);
		Act_splash splash = Robolectric.buildActivity(Act_splash.class).setup().get();
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(splash.getString(R.string.no_firstrun_online), shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(3500);
		assertTrue(splash.isFinishing());
		// After the warning is confirmed, even 3500 ms later no activity has been started.
		assertEquals(null, nextStarted());
	}
}
