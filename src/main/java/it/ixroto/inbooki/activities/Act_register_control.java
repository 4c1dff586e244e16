/*
 * Shows the registration data received from Act_register for confirmation and sends it on request.
 * onCreate reads the intent extras and turns the year-month-day birth string into day/month/year.
 * It also turns the "M"/"F" and "it"/"en" codes into localized labels. The send button opens a
 * progress dialog and starts Contr_register_task. getResultsFromRegister or timeout then closes
 * that dialog and reports with a toast. The redo button reopens an empty registration form.
 */
package it.ixroto.inbooki.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import it.ixroto.inbooki.R;
import it.ixroto.inbooki.controllers.Contr_register_task;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Act_register_control extends Activity implements OnClickListener {

	private Button send, redo;

	private TextView control_email, control_pass, control_name,
			control_surname, control_birth, control_sex, control_language;

	private String email, pass, name, surname, birth, sex, lang;

	private ProgressDialog pD;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_control);

		if (Build.VERSION.SDK_INT >= 11) {
			ActionBar bar = getActionBar();

			bar.setTitle("Inbooki");

			TextView textView = (TextView) findViewById(Resources.getSystem()
					.getIdentifier("action_bar_title", "id", "android"));
			if (textView != null) {
				textView.setTextColor(android.graphics.Color.WHITE);
			}

			if (Build.VERSION.SDK_INT >= 14) {
				bar.setHomeButtonEnabled(true);
				bar.setIcon(R.drawable.abar_logo);
				bar.setTitle("");
			}

			bar.setDisplayShowHomeEnabled(true);
			bar.setDisplayHomeAsUpEnabled(true);

			// background
			Drawable backgr = getResources().getDrawable(R.drawable.abar);
			bar.setBackgroundDrawable(backgr);

		}

		// Requires the extras Act_register puts in its intent; all seven keys are read as strings.
		Bundle extras = getIntent().getExtras();
		email = extras.getString("email");
		pass = extras.getString("pass");
		name = extras.getString("name");
		surname = extras.getString("surname");
		birth = extras.getString("birth");
		sex = extras.getString("sex");
		lang = extras.getString("lang");

		if (!getResources().getBoolean(R.bool.isTablet)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		control_email = (TextView) findViewById(R.id.reg_email_u);
		control_email.setText(email);

		control_pass = (TextView) findViewById(R.id.reg_passw_u);
		control_pass.setText(pass);

		control_name = (TextView) findViewById(R.id.reg_name_u);
		control_name.setText(name);

		control_surname = (TextView) findViewById(R.id.reg_surname_u);
		control_surname.setText(surname);

		control_birth = (TextView) findViewById(R.id.reg_birth_u);

		// Parses the unpadded form, e.g. 1990-9-22 shows as 22/9/1990; on a parse failure the
		// stack trace is printed and the view keeps its layout text.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date date = format.parse(birth);
			control_birth.setText(Integer.toString(date.getDate()) + "/"
					+ Integer.toString(date.getMonth() + 1) + "/"
					+ Integer.toString(date.getYear() + 1900));

		} catch (ParseException e) {
			e.printStackTrace();
		}

		control_sex = (TextView) findViewById(R.id.reg_sex_u);

		// Codes other than "M"/"F", and below other than "it"/"en", leave the label as laid out.
		if (sex.equals("M")) {
			control_sex.setText(getString(R.string.male));
		} else if (sex.equals("F")) {
			control_sex.setText(getString(R.string.female));
		}

		control_language = (TextView) findViewById(R.id.reg_lang_u);
		if (lang.equals("it")) {
			control_language.setText(getString(R.string.it));
		} else if (lang.equals("en")) {
			control_language.setText(getString(R.string.en));
		}

		send = (Button) findViewById(R.id.btn_ok_infos);
		send.setOnClickListener(this);

		redo = (Button) findViewById(R.id.btn_redo);
		redo.setOnClickListener(this);
		
		if(Build.VERSION.SDK_INT >= 11){
			send.setTextColor(Color.WHITE);
			redo.setTextColor(Color.WHITE);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		// Handles no menu item; false is returned for every item.
		switch (id) {
		}

		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reports every key as unhandled without passing it to the base class.
		return false;
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == send.getId()) {
			// pD is created here, before the task starts; both result methods below close it, so
			// they need send to have been pressed first.
			pD = new ProgressDialog(this);
			pD.setIndeterminate(true);
			pD.setTitle(getString(R.string.hint_register));
			pD.setMessage(getString(R.string.hint_wait));
			pD.show();

			Contr_register_task tsk = new Contr_register_task(email, pass,
					name, surname, sex, birth, lang, this);
			tsk.execute(new Void[0]);
		}

		// Starts a new registration screen without extras, so its fields start empty, and closes
		// this one.
		if (v.getId() == redo.getId()) {
			Intent returnInt = new Intent();
			returnInt.setClass(this, Act_register.class);
			startActivity(returnInt);
			finish();
		}

	}

	public void getResultsFromRegister(String res) {

		// Only the exact string "OK" counts as success and closes the screen; any other result
		// keeps it open so the user can send again or redo.
		if (res.equals("OK")) {
			pD.cancel();

			Toast.makeText(this, "Registrato", Toast.LENGTH_LONG).show();

			finish();
		} else {
			pD.cancel();

			Toast.makeText(this, "Errore!", Toast.LENGTH_LONG).show();
		}

	}

	public void timeout() {
		// Closes the progress dialog and leaves the screen open so the user can retry.
		pD.dismiss();

		Toast.makeText(this, "Server timeout", Toast.LENGTH_LONG).show();
	}

}
