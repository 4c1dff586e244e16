/*
 * Lets the user pick a season: either the one stored in the "background_data" preferences ("auto"
 * mode) or one of four mutually exclusive season checkboxes. Two fields hold the state: mode for
 * auto and value for the season code, one of "SUMMER", "AUTUMN", "WINTER" or "SPRING". onCreate
 * sets both from the intent extras or the stored season, and checkbox changes update them. Back or
 * home returns mode, value and a localized summary with result code 5.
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
public class Sub_act_book_cond_season extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	
	/**
	 * auto switches to the stored season; the other four act like a radio group, with at most one
	 * checked.
	 */
	private CheckBoxPreference auto, summer, autumn, winter, spring;
	/**
	 * Season code, not display text; getSummary turns it into the localized name.
	 */
	private String value;
	private boolean mode;
	
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.sub_activity_book_cond_season);
   
		if (android.os.Build.VERSION.SDK_INT >= 14) {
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
		
		Bundle bundle = getIntent().getExtras();
		
		// Phones are held in portrait; tablets, flagged by the isTablet resource, may rotate.
		if(!getResources().getBoolean(R.bool.isTablet))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getListView().setCacheColorHint(Color.TRANSPARENT);
		
		// Each checkbox reports to this activity, which sets its checked state itself in
		// onPreferenceChange.
		auto = (CheckBoxPreference) findPreference("b_auto_season");
		auto.setOnPreferenceChangeListener(this);
		summer = (CheckBoxPreference) findPreference("b_season_summer");
	   	summer.setOnPreferenceChangeListener(this);
	   	autumn = (CheckBoxPreference) findPreference("b_season_autumn");
	   	autumn.setOnPreferenceChangeListener(this);
	   	winter = (CheckBoxPreference) findPreference("b_season_winter");
	   	winter.setOnPreferenceChangeListener(this);
	   	spring = (CheckBoxPreference) findPreference("b_season_spring");
	   	spring.setOnPreferenceChangeListener(this);
		
		SharedPreferences back_prefs = getSharedPreferences("background_data", MODE_PRIVATE);
		// Without extras the screen starts in auto mode with the stored season. With extras the
		// caller's mode is used, and its value in manual mode; auto mode takes the stored season,
		// which the auto summary shows.
		if (bundle == null) {
			mode = true;
			auto.setChecked(true);
			value = back_prefs.getString("season", "SUMMER");
			auto.setSummary(getSummary(value));
		}
		else {
			mode = bundle.getBoolean("mode");
			value = mode ? back_prefs.getString("season", "SUMMER") : bundle.getString("value");
			// The auto summary always shows the stored season, even in manual mode, so the user
			// sees what auto would pick.
			auto.setSummary(getSummary(back_prefs.getString("season", "SUMMER")));
		}
		
		// In auto mode the four season boxes are disabled and cleared, so only auto appears
		// chosen.
		if(mode) {
			auto.setChecked(true);
   			summer.setEnabled(false);
   			summer.setChecked(false);
   			autumn.setEnabled(false);
   			autumn.setChecked(false);
   			winter.setEnabled(false);
   			winter.setChecked(false);
   			spring.setEnabled(false);
   			spring.setChecked(false);
   		}
		else {
			auto.setChecked(false);
			// In manual mode only the box matching value is checked, e.g. "WINTER" checks winter
			// alone.
			setCheckBoxes(value);
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	// Back and home both return the same three extras, so leaving by either path gives
	        	// the caller the same result.
	        	Intent intent = new Intent(getApplicationContext(), Act_book_cond.class);
	        	intent.putExtra("mode", mode);
	        	intent.putExtra("value", value);
	        	intent.putExtra("summary", getSummary(value));
	        	setResult(5, intent);
  				this.finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode== KeyEvent.KEYCODE_BACK)
        {
            Intent intent = new Intent(getApplicationContext(), Act_book_cond.class);
        	intent.putExtra("mode", mode);
        	intent.putExtra("value", value);
        	intent.putExtra("summary", getSummary(value));
        	setResult(5, intent);
  			this.finish();
            return(true);
        }
        return false;
	}


	// Checkbox states are set by hand here, so the change itself is not persisted
	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		if(pref.getKey().equals("b_auto_season")) {
			// Because false is returned, the framework has not toggled the box, so its current
			// state tells which way the user switched.
			if(auto.isChecked()) {
				auto.setChecked(false);
				mode = false;
				// Turning auto off enables the season boxes but checks none, and value keeps the
				// last season until a box is picked.
				summer.setEnabled(true);
				summer.setSelectable(true);
				autumn.setEnabled(true);
				autumn.setSelectable(true);	
				winter.setEnabled(true);
				winter.setSelectable(true);	
				spring.setEnabled(true);
				spring.setSelectable(true);	
			}
			else {
				auto.setChecked(true);
				mode = true;
				
				SharedPreferences prefs = getSharedPreferences("background_data", MODE_PRIVATE);
				// Turning auto on reloads the stored season, "SUMMER" when none is saved, so value
				// matches what auto shows.
				value = prefs.getString("season", "SUMMER");
				auto.setSummary(getSummary(value));
				
   				summer.setEnabled(false);
   				summer.setChecked(false);
   				autumn.setEnabled(false);
   				autumn.setChecked(false);
   				winter.setEnabled(false);
   				winter.setChecked(false);
   				spring.setEnabled(false);
   				spring.setChecked(false);
			}
		}
		
		// A season box click sets value and checks only that box; clicking an already checked box
		// leaves it checked, since it is set to true here rather than toggled.
		if (pref.getKey().equals("b_season_summer")) {
			value = "SUMMER";
			summer.setChecked(true);
    		autumn.setChecked(false);
    		winter.setChecked(false);
    		spring.setChecked(false);
    	}
    	if (pref.getKey().equals("b_season_autumn")) {
    		value = "AUTUMN";
    		autumn.setChecked(true);
    		summer.setChecked(false);
    		winter.setChecked(false);
    		spring.setChecked(false);
    	}
    	if (pref.getKey().equals("b_season_winter")) {
    		value = "WINTER";
    		winter.setChecked(true);
    		autumn.setChecked(false);
    		summer.setChecked(false);
    		spring.setChecked(false);
    	}
    	if (pref.getKey().equals("b_season_spring")) {
    		value = "SPRING";
    		spring.setChecked(true);
    		autumn.setChecked(false);
    		summer.setChecked(false);
    		winter.setChecked(false);
    	}
		return false;
	}
	
	
	/**
	 * Maps a season code to its localized string resource; any other code gives null, and a null
	 * code throws.
	 */
	public String getSummary(String value) {
		String summary = null;
		
		if(value.equals("SUMMER")) summary = getString(R.string.summer);
		else if(value.equals("AUTUMN")) summary = getString(R.string.autumn);
		else if(value.equals("WINTER")) summary = getString(R.string.winter);
		else if(value.equals("SPRING")) summary = getString(R.string.spring);
		
		return summary;
	}
	
	/**
	 * Checks the box matching value and clears the rest; a code matching none leaves all four
	 * unchecked.
	 */
	public void setCheckBoxes(String value) {
		if (value.equals("SUMMER")) summer.setChecked(true);
		else summer.setChecked(false);
	   	if (value.equals("AUTUMN")) autumn.setChecked(true);
	   	else autumn.setChecked(false);
	   	if (value.equals("WINTER")) winter.setChecked(true);
	   	else winter.setChecked(false);	   	
	   	if (value.equals("SPRING")) spring.setChecked(true);
	   	else spring.setChecked(false);
	}

}
