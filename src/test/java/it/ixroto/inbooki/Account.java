package it.ixroto.inbooki;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import it.ixroto.inbooki.activities.Act_lib;
import it.ixroto.inbooki.activities.Act_register_control;
import it.ixroto.inbooki.activities.Act_settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Test fixture: a new account made through the app's register screen, and a login from the settings. */
public class Account {

	public static final String PASSWORD = "secret1";

	/** Sends the register wizard's last screen for a new email and returns that email. */
	public static String register(String sex) {
		String email = "reader" + System.nanoTime() + "@example.com";
		Intent data = new Intent(RuntimeEnvironment.getApplication(), Act_register_control.class)
				.putExtra("email", email).putExtra("pass", PASSWORD).putExtra("name", "Anna")
				.putExtra("surname", "Neri").putExtra("birth", "1990-9-22").putExtra("sex", sex).putExtra("lang", "it");
		Robolectric.buildActivity(Act_register_control.class, data).setup().get()
				.findViewById(R.id.btn_ok_infos).performClick();
		AppTest.waitFor(() -> "Registrato".equals(ShadowToast.getTextOfLatestToast()));
		return email;
	}

	/** Logs in from the library's settings screen; the library gets its result and syncs the account (login_done). */
	public static Act_lib logIn(String email, String password) {
		Act_lib lib = Robolectric.buildActivity(Act_lib.class).setup().get();
		shadowOf(lib).clickMenuItem(R.id.settings);
		Intent open = shadowOf(lib).getNextStartedActivityForResult().intent;
		Act_settings settings = Robolectric.buildActivity(Act_settings.class, open).setup().get();
		((EditText) settings.findViewById(R.id.login_settings_email)).setText(email);
		((EditText) settings.findViewById(R.id.login_settings_passw)).setText(password);
		settings.findViewById(R.id.btn_settings_login).performClick();
		AppTest.waitFor(settings::isFinishing);
		shadowOf(lib).receiveResult(open, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		AppTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && lib.getString(R.string.login_done)
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return lib;
	}
}
