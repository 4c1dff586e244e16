/*
 * Login screen: email and password fields, a send button that shows a progress dialog and checks
 * connectivity, and a register button that opens Act_register. getResultsFromLogin reacts to the
 * login answer and getResultsFromProfile to the profile answer; they share the pD dialog created
 * on send. A good profile is saved to the "userPrefs" preferences (where Act_end_book reads
 * authToken), the local "library.db" database and the app's external files folder are deleted, and
 * the screen closes with result code 3.
 */
package it.ixroto.inbooki.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import it.ixroto.inbooki.R;
import it.ixroto.inbooki.controllers.Contr_library_db;
import it.ixroto.inbooki.controllers.Custom_functions;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

/**
 * Allows the API-11 action bar calls, which run only behind the version check in onCreate.
 */
@SuppressLint("NewApi")

public class Act_login extends Activity implements OnClickListener{
	
	private Button btn_register;
	private Button btn_send;
	private EditText edt_email;
	private EditText edt_passw;
	
	/**
	 * Created on each send click; cancelled when offline, on a failed login, or in
	 * getResultsFromProfile.
	 */
	private ProgressDialog pD;
	
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		// The keyboard starts hidden until a field is tapped.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		edt_email = (EditText) findViewById(R.id.login_email);
		
		edt_passw = (EditText) findViewById(R.id.login_passw);
		
		btn_send = (Button) findViewById(R.id.btn_login_send);
		btn_send.setOnClickListener(this);
		
		btn_register = (Button) findViewById(R.id.btn_login_register);
		btn_register.setOnClickListener(this);
		
		// Opaque dark blue action bar with white field and button text, only where getActionBar
		// exists (API 11+).
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// API-3.0-Style Support
			ActionBar bar = getActionBar();
			bar.setBackgroundDrawable(new ColorDrawable(Color.argb(255, 40, 75, 111)));
			edt_email.setHintTextColor(Color.WHITE);
			edt_email.setTextColor(Color.WHITE);
			edt_passw.setHintTextColor(Color.WHITE);
			edt_passw.setTextColor(Color.WHITE);
			btn_send.setTextColor(Color.WHITE);
			btn_register.setTextColor(Color.WHITE);
		}
		
	}

	public void onClick(View v) {
		
		if(v.getId() == btn_send.getId())
		{
			// Shown before the connectivity check, so when offline it is cancelled right after the
			// toast.
			pD = new ProgressDialog(Act_login.this);
	    	pD.setIndeterminate(true);
	    	pD.setTitle("Login");
	    	pD.setMessage(Act_login.this.getString(R.string.hint_login));
	    	pD.show();
			
			if(!Custom_functions.isOnline(getApplicationContext()))
			{
				Toast.makeText(Act_login.this, Act_login.this.getString(R.string.result_internet_nc), Toast.LENGTH_LONG).show();
				pD.cancel();
			}						
			else
			{				
				String mail = edt_email.getText().toString();
				String passw = edt_passw.getText().toString();
				String dev_id = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			}
			
		}
		if(v.getId() == btn_register.getId())
		{
			// Register opens on top; this screen stays below it in the back stack.
			Intent i = new Intent(this, Act_register.class);
			startActivity(i);
		}

	}

	/**
	 * Only the exact string "OK" counts as success and then just hides the keyboard, leaving the
	 * spinner up for getResultsFromProfile; otherwise the spinner is cancelled and an error toast
	 * shown.
	 */
	public void getResultsFromLogin(String result, String authToken)
	{
		if(result.equals("OK"))
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			
			if(imm.isActive())
			{
				//nasconde la tastiera
				if(edt_passw.isFocused())
					imm.hideSoftInputFromWindow(edt_passw.getWindowToken(), 0);
				// Both fields sit in the same window, so the password field's token serves for
				// either.
				if(edt_email.isFocused())
					imm.hideSoftInputFromWindow(edt_passw.getWindowToken(), 0);
			}
		}
		else
		{
			pD.cancel();
			Toast.makeText(Act_login.this, Act_login.this.getString(R.string.result_login_wrong), Toast.LENGTH_LONG).show();
		}		
	}

	public void getResultsFromProfile(Map<String, Object> res) {
		// Cancelled before the result check, so the spinner goes away on both outcomes; a missing
		// "result" key throws on equals.
		pD.cancel();
		
		if(((String) res.get("result")).equals("OK"))
		{
			String lang = (String) res.get("lang");
			String birth_date = (String) res.get("birth_date");
			String sex = (String) res.get("sex");
			String authToken = (String) res.get("authToken");

			String first_name = (String) res.get("first_name");
			String last_name = (String)res.get("last_name");
			
			saveProfile(first_name, last_name, lang, birth_date, sex, authToken);
			
			// The profile is saved first; then the local library database and the external files
			// folder are removed.
			Contr_library_db dbHelper = new Contr_library_db(this);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.close();
			deleteDatabase("library.db");
			
			// The app's folder under the external storage root, built from a fixed package path.
			File fileDir = new File(Environment.getExternalStorageDirectory()+"/Android/data/it.ixroto.inbooki/files");
			
			DeleteRecursive(fileDir);
			
			Intent intent = new Intent(this, Act_lib.class);
			// Result code 3 reaches the activity that started this one for a result; setResult
			// must precede finish.
			setResult(3, intent);
			finish();
						
		}
		else
		{
			Toast.makeText(Act_login.this, Act_login.this.getString(R.string.result_login_wrong), Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * Every key goes through one editor and is committed once, synchronously, at the end; if
	 * birth_date does not parse as yyyy-MM-dd, "age" is not written but the other keys still are.
	 */
	public void saveProfile(String first_name, String last_name, String lang, String birth_date, String sex, String authToken)
	{
		SharedPreferences prefs = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putString("first_name", first_name);
		editor.putString("last_name", last_name);
		editor.putString("lang", lang);		
		editor.putString("birth_date", birth_date);
		
		//ottengo l'eta dalla data
		SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd"); 
		Date birthDateObj;
		try {
			birthDateObj = curFormater.parse(birth_date);			
		
			// Date counts years from 1900 and months from 0, the same month base as Calendar;
			// "1990-05-20" gives 1990, 4 and 20.
			int bYear = birthDateObj.getYear()+1900;
			int bMonth = birthDateObj.getMonth();
			int bDay = birthDateObj.getDate();
			// getAge throws IllegalArgumentException for a future birth date, and only
			// ParseException is caught here.
			int age = getAge(bYear, bMonth, bDay);
			
			editor.putInt("age", age);			
		} catch (ParseException e) {
			e.printStackTrace();
		}
			
		editor.putString("sex", sex);
		editor.putString("authToken", authToken);		
		
		// The sound and description preferences are reset to these values on every login.
		editor.putBoolean("sound", true);
		editor.putBoolean("nDesc", true);
		editor.putBoolean("dDesc", false);
		editor.commit();
	}
	
	/**
	 * Month is 0-based; subtracts the years, then one more if this year's birthday is still ahead:
	 * born in May with today in March and a year gap of 30, the age is 29.
	 */
	public int getAge(int _year, int _month, int _day) 
	{
		GregorianCalendar cal = new GregorianCalendar();
	    int y, m, d, a;

	    y = cal.get(Calendar.YEAR);
	    m = cal.get(Calendar.MONTH);
	    d = cal.get(Calendar.DAY_OF_MONTH);
	    // Today's fields are read before the calendar is moved to the birth date, so this order
	    // matters.
	    cal.set(_year, _month, _day);
	    a = y - cal.get(Calendar.YEAR);
	    if ((m < cal.get(Calendar.MONTH)) || ((m == cal.get(Calendar.MONTH)) && (d < cal
	                .get(Calendar.DAY_OF_MONTH)))) {
	        --a;
	    }
	    // A negative age means a birth date in the future.
	    if(a < 0)
	        throw new IllegalArgumentException("Age < 0");
	    return a;
	}
	/**
	 * Deletes children first, because a directory is deleted only once it is empty; a path that
	 * does not exist just fails to delete.
	 */
	public void DeleteRecursive(File fileOrDirectory) 
	{
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            DeleteRecursive(child);

	    fileOrDirectory.delete();
	}

	/**
	 * Shows a fixed "Server timeout" toast.
	 */
	public void timeout()
	{
		Toast.makeText(this, "Server timeout", Toast.LENGTH_LONG).show();
	}
}
