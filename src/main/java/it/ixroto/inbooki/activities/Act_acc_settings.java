/*
 * Shows account settings backed by the "userPrefs" preferences and collects the user's edits in
 * fields: the language from a list, and an old and new password returned by Sub_act_change_pass.
 * Choosing "send" hands these, with the stored sex, birth date and auth token, to
 * Contr_update_profile_task. The result comes back through getResultsFromUpdate or timeout, and
 * only an "OK" result saves the language locally and closes the screen. While edits are pending,
 * Back and the Up button ask for confirmation before discarding them.
 */
package it.ixroto.inbooki.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import it.ixroto.inbooki.R;
import it.ixroto.inbooki.controllers.Contr_update_profile_task;

@SuppressWarnings("deprecation")
public class Act_acc_settings extends PreferenceActivity implements OnPreferenceChangeListener, OnPreferenceClickListener{

	private ListPreference lstLang;
	private Preference bPassw, bSend;
	
	/**
	 * Sex and birth date are only loaded from preferences and sent back unchanged, while the two
	 * passwords stay null until the password screen returns OK.
	 */
	private String newSex, newBirth, newLang, oldPass, newPass;
	
	/**
	 * Set by any preference change or by a returned password, and it decides whether leaving the
	 * screen asks for confirmation.
	 */
	private boolean changed = false;
	/**
	 * Tells the update task whether to include the password pair.
	 */
	private boolean chPass = false;
	
	@SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
	
        super.onCreate(savedInstanceState);
        
        // Must come before addPreferencesFromResource so the preferences read from and write to
        // "userPrefs", the same file GCMIntentService uses.
        getPreferenceManager().setSharedPreferencesName("userPrefs");
        addPreferencesFromResource(R.layout.activity_acc_settings);
        
    	if(Build.VERSION.SDK_INT >= 11){	
    	
        	ActionBar bar = getActionBar();
        	
        	// Looks up the platform's internal id for the title view, which may not exist, hence
        	// the null check.
        	int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");

        	TextView title = (TextView) findViewById(actionBarTitleId);
        	            
        	if (title != null) {
        	        
        	    title.setTextColor(Color.WHITE);
        	}
        	
			bar.setTitle("Inbooki");
        	
        	// From API 14 the logo icon replaces the text title and the icon acts as a home
        	// button.
        	if(Build.VERSION.SDK_INT >= 14){
        		
        		bar.setHomeButtonEnabled(true);
        		bar.setIcon(R.drawable.abar_logo);
        		bar.setTitle("");
        	}
        	
        	bar.setDisplayShowHomeEnabled(true);
        	bar.setDisplayHomeAsUpEnabled(true);
        	
        	Drawable backgr = getResources().getDrawable(R.drawable.abar);
        	
        	bar.setBackgroundDrawable(backgr);
    	}
    	
        // These keys must exist in the preference resource, or findPreference returns null and
        // registering the listeners below throws.
        lstLang = (ListPreference) findPreference("lang");
        bPassw = findPreference("changePassword");
        bSend = findPreference("send");
        
        lstLang.setOnPreferenceChangeListener(this);
        bPassw.setOnPreferenceClickListener(this);
        bSend.setOnPreferenceClickListener(this);
        
		// Phones are locked to portrait, while devices where the isTablet resource is true may
		// rotate.
		if(!getResources().getBoolean(R.bool.isTablet)){
			
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

        // Must run after lstLang is assigned, because it sets that preference's summary.
        getSettings();
        
    }
	
	/**
	 * Only Sub_act_change_pass is started for a result here, so the request code is not checked.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	     
	    // Only with RESULT_OK are the passwords taken and a password change
	    // requested.
	    if(resultCode == RESULT_OK){
	    	
	    	chPass = true;
			changed = true;
			// Password changes are kept only in fields and are sent when "send" is clicked.
			oldPass = data.getStringExtra("oldP");
			newPass = data.getStringExtra("newP");
	    }

	}
	
	/**
	 * Missing keys give the defaults "M", "0-0-0" and "it", and the summary shows the raw language
	 * code.
	 */
	public void getSettings(){
		
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		
		newSex = prefs.getString("sex", "M");
		newBirth = prefs.getString("birth_date", "0-0-0");
		
		String lang = prefs.getString("lang", "it");
		
		lstLang.setSummary(lang);
		
		newLang = lang;
	}
	
	@Override
	public boolean onPreferenceClick(Preference pref) {
		
		if(pref.getKey().equals("changePassword")){
						
			Intent intent = new Intent(getApplicationContext(), Sub_act_change_pass.class);
			startActivityForResult(intent, 0);
		}
		
		if(pref.getKey().equals("send")){
			
	    	SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

	    	// Uses "-1" when no token is stored.
	    	String authToken = prefs.getString("authToken", "-1");

			// The password values are null and chPass is false unless the password screen has
			// returned OK.
			Contr_update_profile_task tsk = new Contr_update_profile_task(authToken, newSex, newBirth, newLang, newPass, oldPass, chPass, this);
			tsk.execute();
		}
		
		return false;
	}

	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {

		// Any change counts, even re-selecting the current value.
		changed = true;
		
		getPreferenceManager().getSharedPreferences();
		
		if(pref.getKey().equals("lang")){
			
			// Every value except "it" maps to "en", so "de" would also become "en".
			if(((String)newValue).equals("it")){

				newLang = "it";
			}
			else{

				newLang = "en";
			}
			
			lstLang.setSummary(newLang);
		}
		
		// Returning false stops the framework from saving the value, so the language is only
		// written in getResultsFromUpdate after the server answers "OK".
		return false;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {

	    boolean handled = false;

	    // With no pending changes, Back goes to the default handling, which closes the screen.
	    if(keyCode == KeyEvent.KEYCODE_BACK && changed){
	    	
	    	AlertDialog.Builder altDial = new AlertDialog.Builder(Act_acc_settings.this);				   
		    
	    	altDial.setIcon(android.R.drawable.ic_dialog_alert);
		    altDial.setTitle(R.string.warning_discard_changes);		    
		    altDial.setMessage(R.string.hint_discard);
		    
		    altDial.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            
		        	finish();
		        }
		    });
		    
		    // A null listener means "No" just closes the dialog and keeps the screen open with the
		    // edits.
		    altDial.setNegativeButton(R.string.no, null);
		    
		    altDial.show();

	    	// Consuming the key keeps the screen open until the user confirms with "Yes".
	    	handled = true;
	    }
	    else{

	        handled = super.onKeyDown(keyCode, event);
	    }

	    return handled;
	}
		
	public boolean onOptionsItemSelected(MenuItem item) {
	    
	    boolean handled = false;
	    
	    switch (item.getItemId()) {
	    
        // Only the Up button is handled, and any other item returns false.
        case android.R.id.home:

           if(changed){

		    	AlertDialog.Builder altDial = new AlertDialog.Builder(Act_acc_settings.this);				   

		    	altDial.setIcon(android.R.drawable.ic_dialog_alert);
			    altDial.setTitle(R.string.warning_discard_changes);		    
			    altDial.setMessage(R.string.hint_discard);

			    altDial.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			        @Override
			        public void onClick(DialogInterface dialog, int which) {

			        	finish();
			        }
			    });

			    altDial.setNegativeButton(R.string.no, null);

			    altDial.show();

		    	handled = true;
		    }
	    	else{
	    		
	    		// With nothing changed, the screen closes straight away and handled stays false.
	    		finish();
	    	}
	    }
	    
	    return handled;
	}
	
	public void getResultsFromUpdate(String results){
 
	    // Only the exact string "OK" counts as success. Any other result shows "Error" and keeps
	    // the screen and the edits so the user can send again.
	    if(results.equals("OK")){
	    	
	    	SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
	    	SharedPreferences.Editor editor = prefs.edit();
	    	
	    	// Only the language is written locally, because sex and birth date are never edited
	    	// here.
	    	editor.putString("lang", newLang);
	    	editor.commit();
	    	
	    	Toast.makeText(this, getString(R.string.updated), Toast.LENGTH_LONG).show();
		    finish();
	    }
	    else{
	    	
	    	Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
	    }
	}
	
	/**
	 * Only informs the user; the screen and the pending edits stay as they are.
	 */
	public void timeout(){
		
		Toast.makeText(this, "Server timeout", Toast.LENGTH_LONG).show();
	}
	
}
