/*
 * Lets the user pick male or female: either taken from the stored user profile ("auto" mode) or
 * from two mutually exclusive checkboxes. mode and value hold the choice, with value being "M" or
 * "F". onCreate fills them from the intent extras or the "userPrefs" preferences, and checkbox
 * changes update them. Back or home returns both with result code 1.
 */
package it.ixroto.inbooki.activities;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;

import it.ixroto.inbooki.R;

@SuppressWarnings("deprecation")
public class Sub_act_book_cond_sex extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	
	private CheckBoxPreference auto, b_m, b_f;
	private String value;
	private boolean mode;
	
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.sub_activity_book_cond_sex);
   
		// Unlike the age and season screens, the action bar here is styled from API 11.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			ActionBar bar = getActionBar();
    		TextView action_bar_title = (TextView) findViewById(
			    			Resources.getSystem().getIdentifier(
                            "action_bar_title", "id", "android"));
    		if (action_bar_title != null) action_bar_title.setTextColor(Color.WHITE);
    		bar.setTitle("Inbooki");
    		
    		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {	
    			bar.setHomeButtonEnabled(true);
        		bar.setIcon(R.drawable.abar_logo);
    			bar.setTitle("");
    		}
    			
    		bar.setDisplayShowHomeEnabled(true);
    		bar.setDisplayHomeAsUpEnabled(true);

    		Drawable backgr = getResources().getDrawable(R.drawable.abar);
    		bar.setBackgroundDrawable(backgr);
 		}	
		
		if(!getResources().getBoolean(R.bool.isTablet))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
		getListView().setCacheColorHint(Color.TRANSPARENT);
		
		auto = (CheckBoxPreference) findPreference("b_auto_sex");
		auto.setOnPreferenceChangeListener(this);
		b_m = (CheckBoxPreference) findPreference("b_sex_male");
		b_m.setOnPreferenceChangeListener(this);
	   	b_f = (CheckBoxPreference) findPreference("b_sex_female");
	   	b_f.setOnPreferenceChangeListener(this);
		
	   	Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			mode = true;
			auto.setChecked(true);
			value = getSharedPreferences("userPrefs", MODE_PRIVATE).getString("sex", "M");
			// This raw "M" or "F" summary is replaced just below by the localized hint, since mode
			// is true.
			auto.setSummary(value);
		}
		else {
			// With extras, both mode and value come from the caller; in auto mode the summary then
			// follows the passed value, not the stored one.
			mode = bundle.getBoolean("mode");
			value = bundle.getString("value");
		}
		
		if(mode) {
			auto.setChecked(true);
			// Only the first character is tested, so value must be non-empty; any code not
			// starting with 'M' shows the female hint.
			if(value.charAt(0) == 'M') auto.setSummary(getString(R.string.hint_male));
			else auto.setSummary(getString(R.string.hint_female));
   			b_m.setEnabled(false);
   			b_m.setChecked(false);
    		b_f.setEnabled(false);
    		b_f.setChecked(false);
    		
   		}
		else {
			auto.setChecked(false);
			// In manual mode a value other than "M" or "F" leaves both boxes unchecked.
			b_m.setChecked(value.equals("M"));
			b_f.setChecked(value.equals("F"));
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	Intent intent = new Intent(getApplicationContext(), Act_book_cond.class);
	        	// The same two extras the screen was started with go back to the caller.
	        	intent.putExtra("mode", mode);
	        	intent.putExtra("value", value);
	        	setResult(1, intent);
  				this.finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK)
        {
            Intent intent = new Intent(getApplicationContext(), Act_book_cond.class);
        	intent.putExtra("mode", mode);
        	intent.putExtra("value", value);
        	setResult(1, intent);
        	this.finish();
            return(true);
        }
        return false;
	}
	

	// Checkbox states are set by hand here, so the change itself is not persisted
	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		if(pref.getKey().equals("b_auto_sex")) {
			// False is returned below, so the framework has not applied the change and the current
			// checked state tells which way auto was switched.
			if(auto.isChecked()) {
				auto.setChecked(false);
				mode = false;
				// Switching auto off enables both boxes but leaves them unchecked; value keeps its
				// previous code until one is chosen.
				b_m.setEnabled(true);
				b_m.setSelectable(true);
    			b_f.setEnabled(true);
    			b_f.setSelectable(true);
			}
			else {
				auto.setChecked(true);
				mode = true;
				
				SharedPreferences prefs = getSharedPreferences("userPrefs", MODE_PRIVATE);
				// Switching auto on reloads the stored sex, "M" if none is saved; any stored code
				// other than "M" shows as female.
				value = prefs.getString("sex", "M");
				if(value.equals("M")) auto.setSummary(getString(R.string.hint_male));
				else auto.setSummary(getString(R.string.hint_female));
				
   				b_m.setEnabled(false);
   				b_m.setChecked(false);
    			b_f.setEnabled(false);
    			b_f.setChecked(false);
			}
		}
		
		// The boxes are matched by their own keys; each click checks the chosen box, clears the
		// other and sets value, so the pair acts like a radio group.
		if(pref.getKey().equals(b_m.getKey())) {
			value = "M";
			b_m.setChecked(true);
			b_f.setChecked(false);
		}
		if(pref.getKey().equals(b_f.getKey())) {
			value = "F";
			b_m.setChecked(false);
			b_f.setChecked(true);
		}
		return false;
	}

}
