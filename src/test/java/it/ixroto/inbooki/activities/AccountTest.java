/*
 * Drives the account screens as a user would: the register wizard and its confirmation screen,
 * log-in from settings, and log-out online and offline, against the backend that the test runner
 * starts. Helpers idle the main looper before each view lookup, so work the pager posts has run,
 * and openSettings keeps the intent it started in opened, so that the settings result can later be
 * handed back to the same library. Emails carry System.nanoTime(), so each registration is new
 * unless a test reuses one on purpose; the app's state is read back from "userPrefs", the book
 * folder on external storage and the library database.
 */
package it.ixroto.inbooki.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.ixroto.inbooki.Account;
import it.ixroto.inbooki.AppTest;
import it.ixroto.inbooki.Library;
import it.ixroto.inbooki.R;
import it.ixroto.inbooki.data_structures.Db_library_global;

import java.io.File;
import java.time.LocalDate;
import java.time.Period;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

	/**
	 * Set by openSettings and used by receiveResult, which matches the result to the request that
	 * started settings.
	 */
	private Intent opened;

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("userPrefs", 0);
	}

	private static File bookDir(String id) {
		// A taken book's files are expected in this folder under its id, so its existence shows
		// whether the book is still on disk.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/it.ixroto.inbooki/files/" + id);
	}

	private static View find(Activity act, int id) {
		// Pages and views that the wizard posts to the main looper exist only after it idles, so
		// each lookup idles first.
		shadowOf(Looper.getMainLooper()).idle();
		return act.findViewById(id);
	}

	private static void type(Activity act, int id, String text) {
		((EditText) find(act, id)).setText(text);
	}

	private static void tap(View v) {
		// A single ACTION_UP at 0,0 with zero times is sent, without a matching ACTION_DOWN.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	private Act_settings openSettings(Act_lib lib) {
		shadowOf(lib).clickMenuItem(R.id.settings);
		// The started intent is kept in opened before the screen is launched, because Robolectric
		// hands it out only once.
		opened = shadowOf(lib).getNextStartedActivityForResult().intent;
		return launch(opened);
	}

	@Test
	public void registerWizardOpensItsPagesAndSendsTheNewAccount() {
		Act_settings settings = Robolectric.buildActivity(Act_settings.class).setup().get();
		settings.findViewById(R.id.btn_settings_register).performClick();
		Act_register reg = launch(nextStarted());
		String email = "wizard" + System.nanoTime() + "@example.com";
		type(reg, R.id.register_email, email);
		type(reg, R.id.register_pass, "secret1");
		// A password that differs from the first one keeps the wizard at one page.
		type(reg, R.id.register_pass_again, "secret2");
		assertEquals(1, reg.getSwitcher().getAdapter().getCount());
		type(reg, R.id.register_pass_again, "secret1");
		// Matching passwords unlock the second page and a toast invites the user on.
		assertEquals(2, reg.getSwitcher().getAdapter().getCount());
		assertEquals(reg.getString(R.string.reg_next_phase), ShadowToast.getTextOfLatestToast());
		find(reg, R.id.nextPhase1).performClick();
		assertEquals(1, reg.getSwitcher().getCurrentItem());

		type(reg, R.id.register_name, "Anna");
		type(reg, R.id.register_surname, "Neri");
		find(reg, R.id.radioFemale).performClick();
		tap(find(reg, R.id.btn_birth));
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A name, a sex and a birth date alone do not add the third page.
		assertEquals(2, reg.getSwitcher().getAdapter().getCount());
		tap(find(reg, R.id.btn_language));
		((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(null, 0, 0);
		// Choosing the first language makes the page count 3, so the last page can be reached.
		assertEquals(3, reg.getSwitcher().getAdapter().getCount());
		find(reg, R.id.nextPhase2).performClick();
		find(reg, R.id.check_conditions).performClick();
		// Accepting the conditions ends the wizard and starts the confirmation screen, which is
		// launched next.
		assertTrue(reg.isFinishing());

		Act_register_control control = launch(nextStarted());
		assertEquals(email, ((TextView) control.findViewById(R.id.reg_email_u)).getText().toString());
		assertEquals("Anna", ((TextView) control.findViewById(R.id.reg_name_u)).getText().toString());
		// The confirmation screen shows the birth date as day/month/year without leading zeros.
		assertEquals("22/9/1990", ((TextView) control.findViewById(R.id.reg_birth_u)).getText().toString());
		assertEquals(control.getString(R.string.female), ((TextView) control.findViewById(R.id.reg_sex_u)).getText().toString());
		assertEquals(control.getString(R.string.it), ((TextView) control.findViewById(R.id.reg_lang_u)).getText().toString());
		control.findViewById(R.id.btn_ok_infos).performClick();
		// The toast comes from the backend's answer, so the test waits for it on the task thread.
		waitFor(() -> "Registrato".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(control.isFinishing());
	}

	@Test
	public void registerWizardKeepsItsPagesWhenRecreated() {
		ActivityController<Act_register> controller = Robolectric.buildActivity(Act_register.class).setup();
		Act_register reg = controller.get();
		type(reg, R.id.register_email, "turn" + System.nanoTime() + "@example.com");
		type(reg, R.id.register_pass, "secret1");
		type(reg, R.id.register_pass_again, "secret1");
		find(reg, R.id.nextPhase1).performClick();
		// Recreating the activity, as on a configuration change, must keep both the page count and
		// the page in view.
		reg = controller.recreate().get();
		assertEquals(2, reg.getSwitcher().getAdapter().getCount());
		assertEquals(1, reg.getSwitcher().getCurrentItem());
	}

	@Test
	public void aRegisteredEmailGivesAnErrorAndRedoStartsAgain() {
		// The email is registered first, so the second attempt with other data must be refused.
		String email = Account.register("M");
		Intent data = new Intent(RuntimeEnvironment.getApplication(), Act_register_control.class)
				.putExtra("email", email).putExtra("pass", "other1").putExtra("name", "Ugo")
				.putExtra("surname", "Rossi").putExtra("birth", "1980-1-2").putExtra("sex", "M").putExtra("lang", "en");
		Act_register_control control = Robolectric.buildActivity(Act_register_control.class, data).setup().get();
		control.findViewById(R.id.btn_ok_infos).performClick();
		waitFor(() -> "Errore!".equals(ShadowToast.getTextOfLatestToast()));
		// After an error the screen stays open so the user can press redo, which restarts the
		// wizard.
		assertFalse(control.isFinishing());
		control.findViewById(R.id.btn_redo).performClick();
		assertEquals(Act_register.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(control.isFinishing());
	}

	@Test
	public void logInSavesTheProfileClearsTheLibraryAndShowsLoginDone() {
		String email = Account.register("F");
		// A book is taken before logging in, so the test can show that logging in clears it.
		Library.takeFreeBook("racconti-004");
		assertTrue(bookDir("racconti-004").exists());
		Act_lib lib = Account.logIn(email, Account.PASSWORD);
		SharedPreferences p = prefs();
		assertEquals("Anna", p.getString("first_name", null));
		assertEquals("Neri", p.getString("last_name", null));
		assertEquals("F", p.getString("sex", null));
		// The profile comes back from the backend with a zero-padded date, although the account
		// was registered with "1990-9-22".
		assertEquals("1990-09-22", p.getString("birth_date", null));
		// Age is expected in whole years up to today, so a birthday not yet reached this year is
		// not counted.
		assertEquals(Period.between(LocalDate.of(1990, 9, 22), LocalDate.now()).getYears(), p.getInt("age", -1));
		assertEquals("it", p.getString("lang", null));
		// The fallback "dummy" is used only to show that some token was saved.
		assertNotEquals("dummy", p.getString("authToken", "dummy"));
		assertFalse(bookDir("racconti-004").exists());
		// Both the files and the database rows of books taken before the log-in are gone.
		assertTrue(((Db_library_global) lib.getApplication()).getLibDBHelper().retrieveAllBookIds().isEmpty());
	}

	@Test
	public void wrongPasswordOrOfflineKeepsTheUserOut() {
		String email = Account.register("M");
		Act_settings settings = Robolectric.buildActivity(Act_settings.class).setup().get();
		((EditText) settings.findViewById(R.id.login_settings_email)).setText(email);
		((EditText) settings.findViewById(R.id.login_settings_passw)).setText("wrong1");
		settings.findViewById(R.id.btn_settings_login).performClick();
		// A wrong password leaves settings open and saves no token.
		waitFor(() -> settings.getString(R.string.result_login_wrong).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(settings.isFinishing());
		assertNull(prefs().getString("authToken", null));

		ConnectivityManager cm = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		((EditText) settings.findViewById(R.id.login_settings_passw)).setText(Account.PASSWORD);
		settings.findViewById(R.id.btn_settings_login).performClick();
		// Offline the toast appears at once, without any wait, so the check is made before any
		// network work.
		assertEquals(settings.getString(R.string.result_internet_nc), ShadowToast.getTextOfLatestToast());
		assertFalse(settings.isFinishing());
	}

	@Test
	public void loginScreenSaysNotConnectedOnlyOffline() {
		Act_login login = Robolectric.buildActivity(Act_login.class).setup().get();
		login.findViewById(R.id.btn_login_send).performClick();
		// Online, pressing send must not give the not-connected toast.
		assertNotEquals(login.getString(R.string.result_internet_nc), ShadowToast.getTextOfLatestToast());
		ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		login.findViewById(R.id.btn_login_send).performClick();
		assertEquals(login.getString(R.string.result_internet_nc), ShadowToast.getTextOfLatestToast());
		// The latest dialog, from the first press, is no longer showing after the offline press.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void logOutClearsTheAccountAndTheLibraryIsNotLoggedIn() {
		Act_lib lib = Account.logIn(Account.register("M"), Account.PASSWORD);
		Act_settings settings = openSettings(lib);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.btn_settings_logout).getVisibility());
		settings.findViewById(R.id.btn_settings_logout).performClick();
		// The online log-out finishes settings only after its task answers, hence the wait.
		waitFor(settings::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertNull(prefs().getString("authToken", null));
		assertNull(prefs().getString("first_name", null));
		// firstRun is kept false after a log-out.
		assertFalse(prefs().getBoolean("firstRun", true));
		// The result goes back to the library as Android would, so the next settings screen
		// reflects the logged-out state.
		shadowOf(lib).receiveResult(opened, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
		Act_settings again = openSettings(lib);
		assertEquals(again.getString(R.string.no_login), ((TextView) again.findViewById(R.id.txt_logged_as)).getText().toString());
		assertEquals(View.VISIBLE, again.findViewById(R.id.btn_settings_login).getVisibility());
	}

	@Test
	public void logOutOfflineClearsAtOnce() {
		Act_lib lib = Library.takeFreeBook("racconti-004");
		// A token and a name written straight into the preferences make settings treat the user as
		// logged in without the backend.
		prefs().edit().putString("authToken", "offline-token").putString("first_name", "Anna").commit();
		Act_settings settings = openSettings(lib);
		ConnectivityManager cm = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		settings.findViewById(R.id.btn_settings_logout).performClick();
		// Offline, the log-out finishes at once, with no wait, and still clears the account and
		// the taken book's files.
		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertNull(prefs().getString("authToken", null));
		assertNull(prefs().getString("first_name", null));
		assertFalse(bookDir("racconti-004").exists());
		shadowOf(lib).receiveResult(opened, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
		// Once the result is back, the library's database no longer lists the book either.
		assertFalse(Library.isDownloaded(lib, "racconti-004"));
	}
}
