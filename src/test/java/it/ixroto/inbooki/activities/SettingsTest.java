/*
 * Covers the settings screens: changing the password and language in account settings, a rejected
 * old password, and the app-level checkboxes and feedback button. Helpers chain the steps: log in,
 * open settings, open account settings, then open the password screen. The password screen's
 * result is handed back by hand, because Robolectric does not return activity results on its own.
 * The checks read the "userPrefs" shared preferences, where the settings are stored.
 */
package it.ixroto.inbooki.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.ixroto.inbooki.Account;
import it.ixroto.inbooki.AppTest;
import it.ixroto.inbooki.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

	private static SharedPreferences prefs() {
		// The mode 0 argument means private mode; every test here reads the same "userPrefs" file.
		return RuntimeEnvironment.getApplication().getSharedPreferences("userPrefs", 0);
	}

	/** Logs in and, once the library has synced the account, opens its settings. */
	private static Act_settings logInAndOpenSettings(String email) {
		Act_lib lib = Account.logIn(email, Account.PASSWORD);
		shadowOf(lib).clickMenuItem(R.id.settings);
		return launch(shadowOf(lib).getNextStartedActivityForResult().intent);
	}

	private static void clickPreference(Act_acc_settings acc, String key) {
		// Idling first lets any posted work run before the rows are counted, so the list matches
		// what a user would see.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = acc.getListView();
		ListAdapter rows = list.getAdapter();
		// Every row whose key matches is clicked, with a null view, in list order.
		for (int i = 0; i < rows.getCount(); i++)
			if (key.equals(((Preference) rows.getItem(i)).getKey()))
				list.performItemClick(null, i, rows.getItemId(i));
	}

	/** Logs a new user in, opens the account settings and changes the password from old to new. */
	private static Act_acc_settings changePassword(String email, String oldP, String newP) {
		Act_settings settings = logInAndOpenSettings(email);
		// The account-info button must be visible after login, or the account settings cannot be
		// reached.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.btn_settings_ch_acc_info).getVisibility());
		settings.findViewById(R.id.btn_settings_ch_acc_info).performClick();
		Act_acc_settings acc = launch(nextStarted());
		clickPreference(acc, "changePassword");
		Intent open = shadowOf(acc).getNextStartedActivityForResult().intent;
		Sub_act_change_pass pass = launch(open);
		((EditText) pass.findViewById(R.id.oldP)).setText(oldP);
		((EditText) pass.findViewById(R.id.newP)).setText(newP);
		pass.findViewById(R.id.bSendPass).performClick();
		// The password screen finishes on send even when the old password is wrong; the server's
		// answer only shows after "send" in account settings.
		assertTrue(pass.isFinishing());
		// The password screen's result is passed to account settings, standing in for
		// onActivityResult.
		shadowOf(acc).receiveResult(open, shadowOf(pass).getResultCode(), shadowOf(pass).getResultIntent());
		return acc;
	}

	@Test
	public void accountSettingsChangeTheLanguageAndThePassword() {
		String email = Account.register("M");
		Act_acc_settings acc = changePassword(email, Account.PASSWORD, "newpass2");
		clickPreference(acc, "lang");
		AlertDialog langs = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the language list is the one expected to give the summary "en".
		shadowOf(langs).clickOnItem(1);
		langs.dismiss(); // ListPreference posts this dismiss through the dialog decor, a post that does not run here
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("en", acc.findPreference("lang").getSummary().toString());
		clickPreference(acc, "send");
		waitFor(acc::isFinishing);
		assertEquals(acc.getString(R.string.updated), ShadowToast.getTextOfLatestToast());
		assertEquals("en", prefs().getString("lang", null));
		// Logging in with the new password shows that the change was saved on the account.
		Account.logIn(email, "newpass2");
	}

	@Test
	public void aWrongOldPasswordGivesError() {
		Act_acc_settings acc = changePassword(Account.register("F"), "notmine", "newpass2");
		clickPreference(acc, "send");
		waitFor(() -> "Error".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(acc.isFinishing());
		// A failed send leaves the stored language at "it", so nothing is written locally when the
		// server refuses.
		assertEquals("it", prefs().getString("lang", null));
	}

	@Test
	public void appSettingsStoreTheChecksShowTheNameAndSendFeedback() {
		Act_settings settings = logInAndOpenSettings(Account.register("F"));
		assertTrue(((TextView) settings.findViewById(R.id.txt_logged_as)).getText().toString().endsWith("Anna Neri"));
		settings.findViewById(R.id.chkLocalization).performClick();
		settings.findViewById(R.id.chkNotifications).performClick();
		// The default here is true, so false can only come from a stored value that the checkbox
		// click wrote.
		assertFalse(prefs().getBoolean("localization", true));
		assertFalse(prefs().getBoolean("notifications", true));
		// A newly built activity has to read the stored values back, which proves they persist
		// beyond the first instance.
		Act_settings again = Robolectric.buildActivity(Act_settings.class).setup().get();
		assertFalse(((CheckBox) again.findViewById(R.id.chkLocalization)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.chkNotifications)).isChecked());
		again.findViewById(R.id.btn_settings_feedback).performClick();
		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}
}
