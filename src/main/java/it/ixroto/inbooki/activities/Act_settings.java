/*
 * Settings screen that keeps user choices in the "userPrefs" preferences and drives login, logout
 * and push registration. Checkbox listeners write their flags straight away, and login runs as a
 * chain: onClick starts Contr_login_task, which calls getResultsFromLogin, which starts
 * Contr_profile_task, which calls getResultsFromProfile. Both a finished login and a logout wipe
 * the local "library.db" database and the app's external files folder, then close the screen with
 * a result code for Act_lib. The stored "authToken" with its "dummy" default decides whether the
 * logged-out login form is shown.
 */
package it.ixroto.inbooki.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import it.ixroto.inbooki.R;
import it.ixroto.inbooki.controllers.Contr_login_task;
import it.ixroto.inbooki.controllers.Contr_logout_task;
import it.ixroto.inbooki.controllers.Contr_profile_task;
import it.ixroto.inbooki.controllers.Custom_functions;
import it.ixroto.inbooki.data_structures.Db_library_global;
import it.ixroto.inbooki.gcm.GCMregisterForPush;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

public class Act_settings extends Activity implements OnClickListener{

	private CheckBox ch_loc, ch_l_not, ch_p_not;
	/**
	 * Created once in onCreate and shared by all three checkbox listeners; each listener commits
	 * its own change.
	 */
	private Editor editor;
	private SharedPreferences prefs;
	private EditText email, passw;
	private Button login, register, logout, link_my_inbooks, changeAccount, send_feed;
	/**
	 * authToken is read once in onCreate and keeps "dummy" as the logged-out marker; the logout
	 * click and onActivityResult rely on that value.
	 */
	private String authToken, senderId = "YOUR_GCM_SENDER_ID";
	/**
	 * Only the login click creates this dialog, while getResultsFromLogin's failure branch and
	 * getResultsFromProfile cancel it, so those callbacks expect a login click to have come first.
	 */
	private ProgressDialog pD;
	private TextView txt_logged_as;
	
	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_settings);	
		
		prefs = getSharedPreferences("userPrefs", MODE_PRIVATE);
		editor = prefs.edit();
		
		// Phones are locked to portrait; where the isTablet resource is true, rotation is left
		// free.
		if(!getResources().getBoolean(R.bool.isTablet)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// If I am logged in load profile info if not load the profile with test id
		authToken = prefs.getString("authToken", "dummy");
		
		// Logged as
		String f_name = prefs.getString("first_name", "-1");
		String l_name = prefs.getString("last_name", "-1");
		
		txt_logged_as = (TextView)findViewById(R.id.txt_logged_as);
		
		// The "-1" defaults mark a name that was never stored; only when both are missing does the
		// label switch to no_login, otherwise the name is added in italics under the existing
		// label text.
		if(f_name.equals("-1") && l_name.equals("-1")){
			txt_logged_as.setText(getString(R.string.no_login));
		}else{
			String label = txt_logged_as.getText().toString();
			txt_logged_as.setText(Html.fromHtml(label + "<br>"+"<i>"+f_name+" "+l_name+"</i>"));
		}
		
		// set the button for the link to my inbooks
		link_my_inbooks = (Button)findViewById(R.id.my_inbooks_link);
		link_my_inbooks.setOnClickListener(this);
		
		// set the button for change user
		changeAccount = (Button)findViewById(R.id.btn_settings_ch_acc_info);
		changeAccount.setOnClickListener(this);
		
		// set the button for logout
		logout = (Button)findViewById(R.id.btn_settings_logout);
		logout.setOnClickListener(this);
		
		// Login form EditText and Buttons
		email = (EditText)findViewById(R.id.login_settings_email);
		passw = (EditText)findViewById(R.id.login_settings_passw);
		
		login = (Button)findViewById(R.id.btn_settings_login);
		login.setOnClickListener(this);
		register = (Button)findViewById(R.id.btn_settings_register);
		register.setOnClickListener(this);
		send_feed = (Button)findViewById(R.id.btn_settings_feedback);
		send_feed.setOnClickListener(this);
		
		//location check
		ch_loc = (CheckBox)findViewById(R.id.chkLocalization);
		// A missing key counts as true, so a new install starts with location, notifications and
		// push all on.
		if(prefs.getBoolean("localization", true)){
			ch_loc.setChecked(true);
		}else{
			ch_loc.setChecked(false);
		}
		
		ch_loc.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				editor.putBoolean("localization", isChecked);
				editor.commit();
			}
		});
		
		//notifications check
		ch_l_not = (CheckBox)findViewById(R.id.chkNotifications);
		if(prefs.getBoolean("notifications", true)){
			ch_l_not.setChecked(true);
		}else{
			ch_l_not.setChecked(false);
		}
		
		ch_l_not.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				editor.putBoolean("notifications", isChecked);
				editor.commit();
			}
		});
		
		//push notifications check
		ch_p_not = (CheckBox)findViewById(R.id.chkPushNotifications);
		if(prefs.getBoolean("pushOn", true)){
			ch_p_not.setChecked(true);
		}else{
			ch_p_not.setChecked(false);
		}
		
		ch_p_not.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				editor.putBoolean("pushOn", isChecked);
				// The new flag is put first, but the commit comes after the register or unregister
				// call; setPushOff commits its own separate edit.
				if(isChecked)
					setPushOn();
				else
					setPushOff();
				
				editor.commit();
			}
		});
		
		// While offline, the push toggle is disabled so it cannot start a GCM registration or
		// unregistration.
		if(!Custom_functions.isOnline(getApplicationContext())){
			ch_p_not.setEnabled(false);
	        Toast toast = Toast.makeText(this, getString(R.string.to_change_push_internet), Toast.LENGTH_LONG);
	        toast.setGravity(Gravity.CENTER, 0, 0);
	        toast.show();
		}
		
		// If I am not logged in show the login form, otherwise show the logged in form.
		if(authToken.equals("dummy")){
			changeAccount.setVisibility(View.GONE);
			logout.setVisibility(View.GONE);
			link_my_inbooks.setVisibility(View.GONE);
			
			email.setVisibility(View.VISIBLE);
			passw.setVisibility(View.VISIBLE);
			login.setVisibility(View.VISIBLE);
			register.setVisibility(View.VISIBLE);
		}
		
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			ActionBar ac = getActionBar();
			// The system action bar title view is looked up by its resource name so its text can
			// be made white; it may not exist, hence the null check.
			TextView textView = (TextView) findViewById(Resources.getSystem().getIdentifier("action_bar_title", "id", "android"));
				if (textView != null)textView.setTextColor(Color.WHITE); 
			ac.setTitle("Inbooki");
			// From API 14 the text title is replaced by the logo icon, and the home button is
			// enabled so onOptionsItemSelected receives it.
			if(Build.VERSION.SDK_INT>=14){
				ac.setHomeButtonEnabled(true);
				ac.setIcon(R.drawable.abar_logo);
				ac.setTitle("");
			}
			ac.setDisplayShowHomeEnabled(true);
			ac.setDisplayHomeAsUpEnabled(true);
			Drawable backgr = getResources().getDrawable(R.drawable.abar);
			ac.setBackgroundDrawable(backgr);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	     switch (item.getItemId()) {
	         case android.R.id.home:
	            finish();
	            return true;
	         default:
	            return false;
	     }
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result codes 4 and 1 from child screens are passed back to this screen's caller and
		// close it. The two checks are not chained, but a single resultCode can match only one.
		// For these codes, data must be non-null.
		if(resultCode == 4){
			Intent intent = new Intent(this, Act_lib.class);
			intent.putExtra("bookId", data.getStringExtra("bookId"));
			intent.putExtra("update", data.getBooleanExtra("update", false));
			setResult(4, intent);
			finish();
		}if(resultCode == 1){
			Intent intent = new Intent(this, Act_lib.class);
			intent.putExtra("book_id", data.getStringExtra("book_id"));
			// The extra tells the receiver that the book was opened without a logged-in account.
			if(authToken.equals("dummy"))
				intent.putExtra("dummy", true);
			setResult(1, intent);
        	finish();
        }
	}
	
 	public void onClick(View v) {
 		// Login 
 		if(v.getId()== login.getId()){
 			// The dialog is shown before the online check, so the offline branch must cancel it
 			// again.
 			pD = new ProgressDialog(this);		
			pD.setIndeterminate(true);
			pD.setTitle("Login");
			pD.setMessage(getString(R.string.hint_login));
			pD.show();
			
 			if(!Custom_functions.isOnline(getApplicationContext())){
 				Toast.makeText(this, getString(R.string.result_internet_nc), Toast.LENGTH_LONG).show();
 				pD.cancel();
 		    	return;
 			}else{
 				String mail = email.getText().toString();
 				String password = passw.getText().toString();
 				// The device's ANDROID_ID is sent along with the credentials; logout sends the
 				// same id.
 				String deviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID); 				
 				Contr_login_task tsk = new Contr_login_task(mail, password, deviceId, this);
 				tsk.execute();
 			}
 		}
 		
 		// Logout
 		if(v.getId() == logout.getId()){
 			if(Custom_functions.isOnline(getApplicationContext())){
 				String deviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID); 				
 				Contr_logout_task tsk = new Contr_logout_task(authToken,deviceId,this);
				tsk.execute();
 			}else{
 				// Without a connection, logout skips the server call and only clears local state.
 				clearProfile();
 			}
 		}
 		
 		// Change user account info
 		if(v.getId() == changeAccount.getId()){
 			Intent intent = new Intent(this,Act_acc_settings.class);
			startActivity(intent);
 		}
 		
 		// Link to my inbooks
 		if(v.getId() == link_my_inbooks.getId()){
 			Intent intent = new Intent(this,Act_market.class);
 			intent.putExtra("fromSettings", true);
 			// Request code 3 is not checked in onActivityResult; only the result codes 4 and 1
 			// coming back are acted on.
 			startActivityForResult(intent,3);
 		}
 		
 		// Register action
 		if(v.getId()==register.getId()){
 			Intent i = new Intent(this, Act_register.class);
 	    	startActivity(i);
 		}
 		
 		if(v.getId() == send_feed.getId()){
 	 		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			
			String[] aEmailList = {"feedback@example.com"};
			 
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback (Android)");
			emailIntent.setType("plain/text");
			
			startActivity(emailIntent);
 		}
 	}
 	
 	/**
 	 * Callback from Contr_login_task. On "OK" the progress dialog stays open while the profile is
 	 * fetched with the new token; any other value ends the login with an error toast.
 	 */
 	public void getResultsFromLogin(String res, String authToken){
 		if(res.equals("OK")){
			//Hide the soft keyboard
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden through whichever login field holds focus, using that field's
			// window token.
			if (imm.isActive()) {
			       if (passw.isFocused()) {
			    	   imm.hideSoftInputFromWindow(passw.getWindowToken(), 0);
			       }
			       if (email.isFocused()) {
			    	   imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
			       }
				}
 			Contr_profile_task tsk = new Contr_profile_task(authToken,this);
 			tsk.execute();
 		}else{
 			pD.cancel();
 			Toast.makeText(this, getString(R.string.result_login_wrong), Toast.LENGTH_LONG).show();
 		}
 	}
 	
 	/**
 	 * Callback from Contr_profile_task. On success it saves the profile, closes the library
 	 * database helper before deleting "library.db", and removes the external files folder, so the
 	 * new account starts with an empty local library. It returns result 3 to the caller. The local
 	 * authToken hides the field, which keeps its old value, but the screen finishes right after.
 	 * On failure the screen stays open.
 	 */
 	public void getResultsFromProfile(Map<String,Object> res){
 		pD.cancel();
 		String result = (String)res.get("result");
 		if(result.equals("OK")){
 			String lang = (String)res.get("lang");
 			String birth_date = (String)res.get("birth_date");
 			String sex = (String)res.get("sex");
 			String authToken = (String)res.get("authToken");
 			String first_name = (String)res.get("first_name");
 			String last_name = (String)res.get("last_name");
 			saveProfile(first_name, last_name, lang, birth_date, sex, authToken);
			((Db_library_global)getApplication()).getLibDBHelper().close();
			deleteDatabase("library.db");
			File fileDir = new File(Environment.getExternalStorageDirectory()+"/Android/data/it.ixroto.inbooki/files");
			DeleteRecursive(fileDir);
			
			// this call will register the device to push just in case is turned on
			if(prefs.getBoolean("pushOn", true))
				setPushOn();
			
			Intent intent = new Intent(this, Act_lib.class);
 			setResult(3, intent);
 			finish();
 		}else{
 			Toast.makeText(this, getString(R.string.result_login_wrong), Toast.LENGTH_LONG).show();
 		}
 	}
 	
 	public void saveProfile(String first_name, String last_name, String lang, String birth_date, String sex, String authToken){
 		SharedPreferences prefs = getSharedPreferences("userPrefs", MODE_PRIVATE);
 		Editor editor = prefs.edit();
 		
 		editor.putString("first_name", first_name);
 		editor.putString("last_name", last_name);
 		editor.putString("lang", lang);
 		editor.putString("birth_date", birth_date);
 		// The birth date must be in yyyy-MM-dd form. If parsing fails, the "age" key is left as it
 		// was and the other keys are still saved.
 		SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd");
 		try {
			Date birthDateObj = curFormater.parse(birth_date);
			
			// Date.getYear counts from 1900 and getMonth is 0-based, which matches Calendar. For
			// example, "1990-03-15" gives bYear 1990, bMonth 2 and bDay 15.
			int bYear = birthDateObj.getYear()+1900;
			int bMonth = birthDateObj.getMonth();
			int bDay = birthDateObj.getDate();
			int age = getAge(bYear, bMonth, bDay);
			
			editor.putInt("age", age);
		} catch (ParseException e) {
			e.printStackTrace();
		}
 		editor.putString("sex", sex);
 		editor.putString("authToken", authToken);
 		// New profiles start with sound on, nDesc on and dDesc off.
 		editor.putBoolean("sound", true);
 		editor.putBoolean("nDesc", true);
 		editor.putBoolean("dDesc", false);
 		editor.commit();
 	}
 	
 	public void getResultsFromLogout(String res){
 		// A logout reply other than "OK" leaves the stored profile and the screen unchanged.
 		if(res.equals("OK")){
 			clearProfile();
 		}
 	}
 	public void clearProfile(){
 		Editor editor = prefs.edit();
 		// Clearing removes every key, including authToken, pushOn and pushRegistrationId. A later
 		// read of pushOn therefore falls back to its default of true.
 		editor.clear();
 		
 		editor.putBoolean("sound", true);
 		editor.putBoolean("nDesc", true);
 		// Unlike saveProfile, this sets dDesc to true. On the next start, Act_splash sees nDesc
 		// and dDesc both true and resets dDesc to false.
 		editor.putBoolean("dDesc", true);
 		editor.putBoolean("firstRun", false);
 		
 		editor.commit();
 		
 		((Db_library_global)getApplication()).getLibDBHelper().close();
		deleteDatabase("library.db");
		File fileDir = new File(Environment.getExternalStorageDirectory()+"/Android/data/it.ixroto.inbooki/files");
		DeleteRecursive(fileDir);
 		
		// this call will register the device to push just in case is turned on
		setPushOn();
		
 		Intent intent = new Intent(this, Act_lib.class);
 		// RESULT_OK (-1) tells the caller a logout happened, which differs from the 3 used after a
 		// login.
 		setResult(RESULT_OK, intent);
 		finish();
 	}
 	
 	/**
 	 * Deletion is depth-first: children are handled before their parent, so a directory is empty
 	 * by the time its own delete runs. Each entry is renamed to its path with the current
 	 * millisecond count appended, then deleted.
 	 */
 	public void DeleteRecursive(File fileOrDirectory) {
 	    if (fileOrDirectory.isDirectory())
 	        for (File child : fileOrDirectory.listFiles())
 	        	DeleteRecursive(child);
 	    // rename before deleting so the old path is freed immediately
 	    File to = new File(fileOrDirectory.getAbsolutePath()+System.currentTimeMillis());
        fileOrDirectory.renameTo(to);
        to.delete();
 	}
 	
 	public void timeout(){
		Toast.makeText(this, "Server timeout", Toast.LENGTH_LONG).show();
 	}
 	 
 	/**
 	 * Today's date is read first, then the same calendar is set to the birth date. One year is
 	 * subtracted if today falls before the birthday within the year. For example, a year gap of
 	 * 30, with today on day 10 and the birthday on day 20 of the same month, gives 29. Months are
 	 * 0-based on both sides. A birth date in the future makes the result negative and throws an
 	 * exception.
 	 */
 	public int getAge(int _year, int _month, int _day) {

        GregorianCalendar cal = new GregorianCalendar();
        int y, m, d, a;

        y = cal.get(Calendar.YEAR);
        m = cal.get(Calendar.MONTH);
        d = cal.get(Calendar.DAY_OF_MONTH);
        cal.set(_year, _month, _day);
        a = y - cal.get(Calendar.YEAR);
        if ((m < cal.get(Calendar.MONTH))
                        || ((m == cal.get(Calendar.MONTH)) && (d < cal
                                        .get(Calendar.DAY_OF_MONTH)))) {
                --a;
        }
        if(a < 0)
                throw new IllegalArgumentException("Age < 0");
        return a;
	}
 	
 	private void setPushOn(){
 		// GCM code
 		GCMRegistrar.checkDevice(this);
 		GCMRegistrar.checkManifest(this);
 		String regId = GCMRegistrar.getRegistrationId(this);
 		// Check if is already registered
 		if (regId.equals("")) {
 		  // Registration is not present, register now with GCM		
 		  GCMRegistrar.register(this, senderId);
 		}else {
 		  // Device is already registered on GCM	
 			Log.v("PUSH","Already registered");
 			
 			Editor editor = prefs.edit();
 			editor.putString("pushRegistrationId", regId);
 			editor.commit();
 			
 			// this call will register the device to push just in case is turned on
 			GCMregisterForPush thread = new GCMregisterForPush(getApplicationContext(), prefs.getString("authToken", "dummy"), regId, "it");
			thread.execute();
 		}	
		
		// Send the registration intent
 		final Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
 		// The empty broadcast PendingIntent goes in the "app" extra of the registration request.
 		registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0)); 
 		registrationIntent.putExtra("sender",senderId);
 		registrationIntent.setPackage("com.google.android.gsf"); // a service intent must be explicit
 		startService(registrationIntent);
 	}
 	
 	private void setPushOff(){
 		// Unregistering stores the string "null" as the id. Act_splash reads that value as not
 		// registered and registers again at startup if pushOn is true.
 		GCMRegistrar.unregister(this);
 		prefs.edit().putString("pushRegistrationId", "null").commit();
 	}
}
