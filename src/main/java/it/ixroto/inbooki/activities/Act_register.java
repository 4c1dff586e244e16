/*
 * Runs a three-step sign-up form in a pager. The pager's page list starts with only the account
 * page and grows as each step is filled in. Text watchers, the sex radio group and the date and
 * language pickers all call get_completed_phases. That method checks the fields of the page now
 * shown and, the first time they are complete, appends the next page, records it in lastPage and
 * reveals that page's arrow button. Ticking or unticking the conditions checkbox bundles the
 * entered data and hands it to Act_register_control. Field values, hidden codes and lastPage go
 * through the saved-instance bundle so a recreated activity can rebuild the page list.
 */
package it.ixroto.inbooki.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import it.ixroto.inbooki.R;
import it.ixroto.inbooki.controllers.Activable_pager;
import it.ixroto.inbooki.controllers.Adapt_pager_register;
import it.ixroto.inbooki.controllers.Listener_reg_pager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Act_register extends Activity implements OnTouchListener {

	private EditText edt_email, edt_pass, edt_pass_again;
	private EditText edt_name, edt_surname, btn_birth;
	private RadioButton rSMale, rSFemale;
	private RadioGroup radioSexGroup;
	private EditText btn_lang;

	private CheckBox check_conditions;

	/**
	 * Set once a phase is first found complete, and never reset in this class; they stop
	 * get_completed_phases from appending the same page a second time.
	 */
	private boolean ok_ph1 = false;
	private boolean ok_ph2 = false;

	private TextView warr_txt;

	private Activable_pager switcher;
	private LinearLayout pageAccount, pagePersonal, pageConditions;
	private ArrayList<LinearLayout> list;
	private Adapt_pager_register adapter;
	private Listener_reg_pager listener;

	private ImageView next1, next2;

	/**
	 * Hidden values sent to the next screen: date_birth is year-month-day without zero padding
	 * (e.g. 1990-9-22) and lang is the code "it" or "en". The btn_birth and btn_lang fields show a
	 * readable form instead. Empty means not chosen yet, which keeps phase two incomplete.
	 */
	private String date_birth = "";
	private String lang = "";

	private Dialog langDialog;

	/**
	 * Highest page unlocked, counted from 1; saved in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private int lastPage = 1;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		// action bar
		if (Build.VERSION.SDK_INT >= 11) {
			ActionBar bar = getActionBar();

			// The platform's own title view is looked up by name so its colour can be set; the
			// lookup may find nothing, hence the null check.
			TextView textView = (TextView) findViewById(Resources.getSystem()
					.getIdentifier("action_bar_title", "id", "android"));
			if (textView != null) {
				textView.setTextColor(android.graphics.Color.WHITE);
			}

			bar.setTitle("Inbooki");

			// From API 14 the logo icon replaces the text title set just above.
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

		// Phones are locked to portrait; the isTablet resource leaves tablets free to rotate.
		if (!getResources().getBoolean(R.bool.isTablet)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		switcher = (Activable_pager) findViewById(R.id.reg_switcher);

		// Each page is a plain LinearLayout filled from an XML resource, so every field below is
		// found inside its page view rather than in the activity layout.
		pageAccount = new LinearLayout(this);
		pagePersonal = new LinearLayout(this);
		pageConditions = new LinearLayout(this);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.xml.reg_p1, pageAccount);
		inflater.inflate(R.xml.reg_p2, pagePersonal);
		inflater.inflate(R.xml.reg_p3, pageConditions);

		// Only the account page is in the list handed to the adapter at first; later pages are
		// appended by get_completed_phases once the earlier step is complete.
		list = new ArrayList<LinearLayout>();
		list.add(pageAccount);

		adapter = new Adapt_pager_register(list);
		listener = new Listener_reg_pager(this);

		switcher.setAdapter(adapter);
		switcher.setOnPageChangeListener(listener);

		edt_email = (EditText) pageAccount.findViewById(R.id.register_email);
		edt_email.addTextChangedListener(new CustomTextWatcher(edt_email));

		edt_pass = (EditText) pageAccount.findViewById(R.id.register_pass);
		edt_pass.addTextChangedListener(new CustomTextWatcher(edt_pass));

		edt_pass_again = (EditText) pageAccount
				.findViewById(R.id.register_pass_again);
		edt_pass_again.addTextChangedListener(new CustomTextWatcher(
				edt_pass_again));

		next1 = (ImageView) pageAccount.findViewById(R.id.nextPhase1);
		next1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				nextPhase(v);
			}
		});

		// second phase
		edt_name = (EditText) pagePersonal.findViewById(R.id.register_name);
		edt_name.addTextChangedListener(new CustomTextWatcher(edt_name));

		edt_surname = (EditText) pagePersonal.findViewById(R.id.register_surname);
		edt_surname.addTextChangedListener(new CustomTextWatcher(edt_surname));

		// The birth and language fields are not focusable, so a touch reaches onTouch and opens a
		// picker instead of the keyboard.
		btn_birth = (EditText) pagePersonal.findViewById(R.id.btn_birth);
		btn_birth.setOnTouchListener(this);
		btn_birth.setFocusable(false);

		radioSexGroup = (RadioGroup) pagePersonal.findViewById(R.id.register_radioSex);
		radioSexGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Choosing a sex can be the last input that completes phase two.
						get_completed_phases();
					}
				});
		rSMale = (RadioButton) pagePersonal.findViewById(R.id.radioMale);
		rSFemale = (RadioButton) pagePersonal.findViewById(R.id.radioFemale);

		btn_lang = (EditText) pagePersonal.findViewById(R.id.btn_language);
		btn_lang.setOnTouchListener(this);
		btn_lang.setFocusable(false);

		// third phase
		warr_txt = (TextView) pageConditions.findViewById(R.id.warr_txt);
		warr_txt.setText(Html.fromHtml(getString(R.string.warr_link)));
		warr_txt.setMovementMethod(LinkMovementMethod.getInstance());

		check_conditions = (CheckBox) pageConditions.findViewById(R.id.check_conditions);
		check_conditions
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Runs on any change of the box, ticking or unticking, and moves straight
						// on to the confirmation screen; this screen is finished, so it is not
						// left behind on the back stack.
						Intent controlInt = new Intent();

						Bundle extras = new Bundle();
						extras.putString("email", edt_email.getText()
								.toString());
						extras.putString("pass", edt_pass.getText().toString());
						extras.putString("name", edt_name.getText().toString());
						extras.putString("surname", edt_surname.getText()
								.toString());
						extras.putString("birth", date_birth);

						// Any checked button other than the male one is sent as "F"; phase two
						// already required one of the two to be checked.
						if (radioSexGroup.getCheckedRadioButtonId() == rSMale
								.getId()) {
							extras.putString("sex", "M");
						} else {
							extras.putString("sex", "F");
						}

						extras.putString("lang", lang);

						controlInt.putExtras(extras);
						controlInt.setClass(Act_register.this,
								Act_register_control.class);

						startActivity(controlInt);

						finish();
					}
				});

		next2 = (ImageView) pagePersonal.findViewById(R.id.nextPhase2);
		next2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				nextPhase(v);
			}
		});

		if (Build.VERSION.SDK_INT >= 11) {
			// first phase
			edt_email.setTextColor(android.graphics.Color.WHITE);
			edt_email.setHintTextColor(android.graphics.Color.WHITE);
			edt_pass.setTextColor(android.graphics.Color.WHITE);
			edt_pass.setHintTextColor(android.graphics.Color.WHITE);
			edt_pass_again.setTextColor(android.graphics.Color.WHITE);
			edt_pass_again.setHintTextColor(android.graphics.Color.WHITE);

			// second phase
			edt_name.setTextColor(android.graphics.Color.WHITE);
			edt_name.setHintTextColor(android.graphics.Color.WHITE);
			edt_surname.setTextColor(android.graphics.Color.WHITE);
			edt_surname.setHintTextColor(android.graphics.Color.WHITE);
			btn_birth.setTextColor(android.graphics.Color.WHITE);
			btn_birth.setHintTextColor(android.graphics.Color.WHITE);
			btn_lang.setTextColor(android.graphics.Color.WHITE);
			btn_lang.setHintTextColor(android.graphics.Color.WHITE);

			rSMale.setTextColor(android.graphics.Color.WHITE);
			rSMale.setTextSize(24);
			rSFemale.setTextColor(android.graphics.Color.WHITE);
			rSFemale.setTextSize(24);
		}

		if (savedInstanceState != null) {

			edt_email.setText(savedInstanceState.getString("email"));
			edt_pass.setText(savedInstanceState.getString("password"));
			edt_pass_again.setText(savedInstanceState
					.getString("password_again"));
			edt_name.setText(savedInstanceState.getString("name"));
			edt_surname.setText(savedInstanceState.getString("surname"));
			btn_birth.setText(savedInstanceState.getString("birth"));
			// the displayed date differs from the yyyy-M-d value sent on
			date_birth = savedInstanceState.getString("date_birth", "");
			btn_lang.setText(savedInstanceState.getString("lang"));
			// the displayed language name differs from the language code
			lang = savedInstanceState.getString("lang_code", "");

			// Decodes the 0 none, 1 male, 2 female value written in onSaveInstanceState.
			int sex = savedInstanceState.getInt("sex");

			if (sex == 1) {
				rSMale.setChecked(true);
			}

			if (sex == 2) {
				rSFemale.setChecked(true);
			}

			lastPage = savedInstanceState.getInt("lastPage");

			switch (lastPage) {

			// The list was rebuilt with only page one, so reaching page two must re-append it and
			// re-mark phase one as done. The restored fields above may have appended it already
			// through their watchers.
			case 2:
				ok_ph1 = true;

				if (!list.contains(pagePersonal)) {
					list.add(pagePersonal);
				}
				next1.setVisibility(View.VISIBLE);

				break;

			case 3:
				ok_ph2 = true;

				list.add(pageConditions);
				next2.setVisibility(View.VISIBLE);

				break;
			}

		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Up/home closes the screen; false is returned in every case.
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		}

		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		savedInstanceState.putString("email", edt_email.getText().toString());
		savedInstanceState
				.putString("password", edt_pass.getText().toString());
		savedInstanceState.putString("password_again", edt_pass_again.getText()
				.toString());
		savedInstanceState.putString("name", edt_name.getText().toString());
		savedInstanceState.putString("surname", edt_surname.getText()
				.toString());
		savedInstanceState.putString("birth", btn_birth.getText().toString());
		savedInstanceState.putString("date_birth", date_birth);
		savedInstanceState.putString("lang", btn_lang.getText().toString());
		savedInstanceState.putString("lang_code", lang);

		// Encodes the radio choice as 0 none, 1 male, 2 female for onCreate to read back.
		int sex = 0;
		if (rSMale.isChecked()) {
			sex = 1;
		}
		if (rSFemale.isChecked()) {
			sex = 2;
		}
		savedInstanceState.putInt("sex", sex);

		// Saved so a recreated activity can re-append the pages already unlocked.
		savedInstanceState.putInt("lastPage", lastPage);

		super.onSaveInstanceState(savedInstanceState);
	}

	public Activable_pager getSwitcher() {
		return switcher;
	}

	public void get_completed_phases() {

		switch (switcher.getCurrentItem()) {

		case 0:
			// The repeat must equal a non-empty password, so an empty repeat never passes.
			if (!edt_email.getText().toString().equals("")
					&& !edt_pass.getText().toString().equals("")
					&& edt_pass_again.getText().toString()
							.equals(edt_pass.getText().toString()) && !ok_ph1) {

				ok_ph1 = true;

				Toast.makeText(this, getString(R.string.reg_next_phase),
						Toast.LENGTH_LONG).show();

				list.add(pagePersonal);

				lastPage = 2;

				next1.setVisibility(View.VISIBLE);
			}

			break;

		case 1:

			// All five inputs are needed: both names non-empty, a radio button checked (-1 means
			// none), and the hidden date and language values set through the pickers.
			if (!edt_name.getText().toString().equals("")
					&& !edt_surname.getText().toString().equals("")
					&& radioSexGroup.getCheckedRadioButtonId() != -1
					&& !date_birth.equals("") && !lang.equals("") && !ok_ph2) {

				ok_ph2 = true;

				Toast.makeText(this, getString(R.string.reg_next_phase),
						Toast.LENGTH_LONG).show();

				list.add(pageConditions);

				lastPage = 3;

				next2.setVisibility(View.VISIBLE);
			}

			break;
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Opens a dialog only on ACTION_UP, so a tap opens it once; false is returned so the touch
		// is not consumed.
		if (v.getId() == btn_birth.getId()) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				OnDateSetListener dateListener = new OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {

						// recall that month starts from 0 in java
						String toAdd = Integer.toString(view.getYear()) + "-"
								+ Integer.toString((view.getMonth() + 1)) + "-"
								+ Integer.toString((view.getDayOfMonth()));

						// Stored before parsing, so date_birth keeps the picked value even if
						// parsing fails; month comes from DatePicker zero-based, e.g. index 8 of
						// 1990, day 22 gives 1990-9-22.
						date_birth = toAdd;

						// The two-letter pattern still parses single-digit month and day, so
						// 1990-9-22 parses. The field then shows day/month/year as 22/9/1990,
						// adding 1 to Date's zero-based month and 1900 to its year offset.
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyy-MM-dd");
						try {

							Date date = format.parse(toAdd);

							btn_birth.setText(Integer.toString(date.getDate())
									+ "/"
									+ Integer.toString(date.getMonth() + 1)
									+ "/"
									+ Integer.toString(date.getYear() + 1900));

						} catch (ParseException e) {
							e.printStackTrace();
						}

						// A picked date can be the last input that completes phase two.
						get_completed_phases();

					}
				};

				// Opens preset to day 22 of month index 8 of 1990; DatePickerDialog months are
				// zero-based, so that is September.
				new DatePickerDialog(Act_register.this, dateListener, 1990, 8,
						22).show();
			}
		}

		if (v.getId() == btn_lang.getId()) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				AlertDialog.Builder bDialog = new AlertDialog.Builder(this);

				// This Dialog is replaced by the builder's dialog below; the item listener reads
				// langDialog at click time, so it cancels the dialog actually shown.
				langDialog = new Dialog(this);

				ListView listLang = new ListView(this);
				ArrayList<String> langs = new ArrayList<String>();

				// List order matters: the click handler maps position 0 to "it" and any other
				// position to "en".
				langs.add(getString(R.string.it));
				langs.add(getString(R.string.en));

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_list_item_1, langs);

				adapter.setNotifyOnChange(true);

				listLang.setAdapter(adapter);

				listLang.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int pos, long arg3) {
						if (pos == 0) {
							lang = "it";

							btn_lang.setText(getString(R.string.it));
							get_completed_phases();

							langDialog.cancel();

						} else {
							lang = "en";

							btn_lang.setText(getString(R.string.en));
							get_completed_phases();

							langDialog.cancel();
						}

					}
				});

				bDialog.setView(listLang);

				langDialog = bDialog.create();

				langDialog.show();
			}
		}

		return false;
	}

	/**
	 * Moves the pager one page forward; both arrow buttons call it, and it relies on the next page
	 * having been appended to the list.
	 */
	public void nextPhase(View v) {
		switcher.setCurrentItem(switcher.getCurrentItem() + 1);
	}

	/**
	 * Rechecks phase completion after each edit of a field it is attached to, identifying that
	 * field by view id.
	 */
	private class CustomTextWatcher implements TextWatcher {

		private EditText edt;

		public CustomTextWatcher(EditText e) {
			edt = e;
		}

		/**
		 * Left empty, as is onTextChanged; only afterTextChanged does work.
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			if (edt.getId() == edt_email.getId()) {
				get_completed_phases();
			}
			if (edt.getId() == edt_pass.getId()) {
				get_completed_phases();
			}
			if (edt.getId() == edt_pass_again.getId()) {
				get_completed_phases();
			}
			if (edt.getId() == edt_name.getId()) {
				get_completed_phases();
			}
			if (edt.getId() == edt_surname.getId()) {
				get_completed_phases();
			}

		}

	}

}
