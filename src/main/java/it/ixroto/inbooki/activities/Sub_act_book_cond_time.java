/*
 * Lets the user set the daytime condition for a booking to automatic or to one of MORNING,
 * AFTERNOON, EVENING or NIGHT, and returns that choice to the calling activity. onCreate takes the
 * starting mode and code from the launching intent, or from the stored daytime in the shared
 * preferences file "background_data" when no extras came. onPreferenceChange then keeps the four
 * manual boxes acting as one choice and switches them on and off with the auto box, updating the
 * fields mode and value. The home button and the back key both send mode, value and the getSummary
 * text back under result code 4.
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

public class Sub_act_book_cond_time extends PreferenceActivity implements Preference.OnPreferenceChangeListener{

	private CheckBoxPreference auto;
	private CheckBoxPreference morning;
	private CheckBoxPreference afternoon;
	private CheckBoxPreference evening;
	private CheckBoxPreference night;
	/**
	 * The daytime code. In auto mode it is the stored daytime; in manual mode it is the last code
	 * picked or the one passed in.
	 */
	private String value;
	/**
	 * True while the auto box is checked; the four manual boxes are then disabled and unchecked.
	 */
	private boolean mode;
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // Load preferences from XML file
	    addPreferencesFromResource(R.xml.sub_activity_book_cond_time);
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
	    	/* ACTION BAR */
			ActionBar bar = getActionBar();
			
			// When the platform has no view by that id name, tv is null and the white title colour
			// is skipped.
			TextView tv = (TextView) findViewById(Resources.getSystem().getIdentifier("action_bar_title", "id", "android"));
			if(tv != null) tv.setTextColor(0xFFFFFFFF);
			
			bar.setTitle("Inbooki");
			
			/* Only on android 4.0+ */
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				bar.setHomeButtonEnabled(true);
				bar.setIcon(R.drawable.abar_logo);
				// Clears the title set a few lines above, so only the logo icon shows in the bar.
				bar.setTitle("");
			}
			bar.setDisplayShowHomeEnabled(true);
			bar.setDisplayHomeAsUpEnabled(true);
			Drawable backgr=getResources().getDrawable(R.drawable.abar);
	    	bar.setBackgroundDrawable(backgr);
		}
	    Bundle extras = getIntent().getExtras();

		// Phones are held in portrait; devices whose isTablet resource is true may rotate.
		if(!getResources().getBoolean(R.bool.isTablet)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// A transparent cache color hint stops the list from painting a solid color behind
		// its rows while scrolling.
		getListView().setCacheColorHint(Color.TRANSPARENT);
		
		auto = (CheckBoxPreference) findPreference("b_auto_time");
		auto.setOnPreferenceChangeListener(this);
		
		morning = (CheckBoxPreference) findPreference("b_time_morning");
		morning.setOnPreferenceChangeListener(this);
		
		afternoon = (CheckBoxPreference) findPreference("b_time_afternoon");
		afternoon.setOnPreferenceChangeListener(this);
		
		evening = (CheckBoxPreference) findPreference("b_time_evening");
		evening.setOnPreferenceChangeListener(this);
		
		night = (CheckBoxPreference) findPreference("b_time_night");
		night.setOnPreferenceChangeListener(this);
		
		// Without extras the screen opens in auto mode and shows the stored daytime, or MORNING
		// when none is stored.
		if(extras==null){
			mode=true;
			auto.setChecked(true);
			
			SharedPreferences back_prefs = getSharedPreferences("background_data", MODE_PRIVATE);
			this.value = back_prefs.getString("daytime", "MORNING");
			auto.setSummary(getSummary(value));
		}else{
			SharedPreferences back_prefs = getSharedPreferences("background_data", MODE_PRIVATE);
			
			// With extras, the caller's mode is used, and its value in manual mode; auto mode takes
			// the stored daytime, which the auto summary shows. A missing "mode" reads as false.
			mode = extras.getBoolean("mode");
			value = mode ? back_prefs.getString("daytime", "MORNING") : extras.getString("value");
			auto.setSummary(getSummary(back_prefs.getString("daytime", "MORNING")));
		}
		
		// Auto mode disables and clears every manual box. Manual mode enables them and checks the
		// one that matches value, which must not be null because setCheckBoxes calls equals on it.
		if(mode){
			auto.setChecked(true);
			
			morning.setEnabled(false);
			morning.setChecked(false);
			afternoon.setEnabled(false);
			afternoon.setChecked(false);
			evening.setEnabled(false);
			evening.setChecked(false);
			night.setEnabled(false);
			night.setChecked(false);
		}else{
			auto.setChecked(false);
			morning.setEnabled(true);
			afternoon.setEnabled(true);
			evening.setEnabled(true);
			night.setEnabled(true);
			
			setCheckBoxes(value);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled=false;	
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent intent = new Intent(getApplicationContext(), Act_book_cond.class);
				intent.putExtra("mode", mode);
				intent.putExtra("value", value);
				intent.putExtra("summary", getSummary(value));
				
				// The caller receives result code 4 from this daytime screen; the weather and
				// temperature screens here return 3 and 6. The summary is null when value is not
				// one of the four codes.
				setResult(4, intent);
				finish();
				handled=true;
				break;
			default:
				handled=super.onOptionsItemSelected(item);
		}
		
		// If the event was handled - return 'true', to tell the system that we have handled
        // the selection, and consume the event.
        // Otherwise, we return 'false' to tell the system that we then need to pass the 
        // selection to other callbacks in the hierarchy.
        return handled;
	}
	
	/**
	 * Back returns the same result as the home button. Any other key returns false and does not
	 * reach the superclass handler.
	 */
	public boolean onKeyDown (int keyCode, KeyEvent msg){
        if (keyCode == KeyEvent.KEYCODE_BACK){ 
        	Intent intent = new Intent(getApplicationContext(), Act_book_cond.class);
        	intent.putExtra("mode", mode);
        	intent.putExtra("value", value);
        	intent.putExtra("summary", getSummary(value));
			
			setResult(4, intent);
			finish();
            
        	return true;
        }
        return false;
	}

	/**
	 * Because the method returns false, the framework does not apply the change, so no box toggles
	 * by itself and every checked state is set here by hand. auto.isChecked() therefore still
	 * shows the state from before the click. For example, with auto on and EVENING stored, a click
	 * on auto sets mode to false and enables the boxes, but value stays EVENING and no box is
	 * checked until one is picked.
	 */
	@Override
	public boolean onPreferenceChange(Preference pref, Object arg1) {
		if (pref.getKey().equals("b_auto_time")){
			if(auto.isChecked()){
				auto.setChecked(false);
				mode=false;
				
				morning.setEnabled(true);
				morning.setSelectable(true);
				afternoon.setEnabled(true);
				afternoon.setSelectable(true);
				evening.setEnabled(true);
				evening.setSelectable(true);
				night.setEnabled(true);
				night.setSelectable(true);
			}else{
				auto.setChecked(true);
				mode=true;
				
				// Turning auto back on drops any manual pick and reloads the stored daytime, or
				// MORNING by default.
				SharedPreferences back_prefs = getSharedPreferences("background_data", MODE_PRIVATE);
				this.value = back_prefs.getString("daytime", "MORNING");
				auto.setSummary(getSummary(value));
				
				morning.setEnabled(false);
				morning.setChecked(false);
				afternoon.setEnabled(false);
				afternoon.setChecked(false);
				evening.setEnabled(false);
				evening.setChecked(false);
				night.setEnabled(false);
				night.setChecked(false);
			}
		}	
		
		// Each manual box sets its own code and unchecks the other three, so at most one is
		// checked at a time.
		if (pref.getKey().equals("b_time_morning")){
			value="MORNING";
			morning.setChecked(true);
			afternoon.setChecked(false);
			evening.setChecked(false);
			night.setChecked(false);
		}
		
		if (pref.getKey().equals("b_time_afternoon")){
			value="AFTERNOON";
			afternoon.setChecked(true);
			morning.setChecked(false);
			evening.setChecked(false);
			night.setChecked(false);
		}
		
		if (pref.getKey().equals("b_time_evening")){
			value="EVENING";
			evening.setChecked(true);
			afternoon.setChecked(false);
			morning.setChecked(false);
			night.setChecked(false);
		}
		
		if (pref.getKey().equals("b_time_night")){
			value="NIGHT";
			night.setChecked(true);
			afternoon.setChecked(false);
			morning.setChecked(false);
			evening.setChecked(false);
		}
		return false;
	}

	/**
	 * Maps a code to its display string. Any other code returns null, and code must not be null.
	 */
	public String getSummary(String code) {
		String summ = null;
		
		// Matching is exact and case-sensitive, unlike the weather screen, so "morning" gives
		// null.
		if(code.equals("MORNING")){
			summ = getString(R.string.morning);
		}else if(code.equals("AFTERNOON")){
			summ = getString(R.string.afternoon);
		}else if(code.equals("EVENING")){
			summ = getString(R.string.evening);
		}else if(code.equals("NIGHT")){
			summ = getString(R.string.night);
		}
		
		return summ;
	}
	
	/**
	 * Checks only the box whose code equals value exactly and unchecks the rest. An unknown code
	 * leaves all four unchecked, and a null value throws.
	 */
	public void setCheckBoxes(String value){
		if(value.equals("MORNING")){
			morning.setChecked(true);
		}else{
			morning.setChecked(false);
		}
		
		if(value.equals("AFTERNOON")){
			afternoon.setChecked(true);
		}else{
			afternoon.setChecked(false);
		}
		
		if(value.equals("EVENING")){
			evening.setChecked(true);
		}else{
			evening.setChecked(false);
		}
		
		if(value.equals("NIGHT")){
			night.setChecked(true);
		}else{
			night.setChecked(false);
		}
	}
}
