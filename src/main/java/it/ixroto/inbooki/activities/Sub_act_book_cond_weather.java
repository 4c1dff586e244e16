/*
 * Lets the user set the weather condition for a booking to automatic or to one of SUNNY, CLOUDY,
 * RAINY or SNOWY, and returns that choice to the calling activity. onCreate takes the starting
 * mode and code from the launching intent, or from the stored weather in the shared preferences
 * file "background_data" when no extras came. onPreferenceChange then keeps the manual boxes
 * mutually exclusive and switches them with the auto box, updating the fields mode and value.
 * Leaving by the home button or the back key sends both back, together with their summary, under
 * result code 3.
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

public class Sub_act_book_cond_weather extends PreferenceActivity implements Preference.OnPreferenceChangeListener{

	private CheckBoxPreference auto;
	private CheckBoxPreference sunny;
	private CheckBoxPreference cloudy;
	private CheckBoxPreference rainy;
	private CheckBoxPreference snowy;
	/**
	 * The weather code to return. It holds the stored weather while auto is on, and the picked or
	 * passed-in code in manual mode.
	 */
	private String value;
	/**
	 * Mirrors the auto box: when it is true, the four manual boxes are disabled and cleared.
	 */
	private boolean mode;
	private String summary;
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // Load preferences from XML file
	    addPreferencesFromResource(R.xml.sub_activity_book_cond_weather);
	    // Below API level 14 the whole action bar block is skipped.
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
	    	/* ACTION BAR */
			ActionBar bar = getActionBar();
			
			TextView tv = (TextView) findViewById(Resources.getSystem().getIdentifier("action_bar_title", "id", "android"));
			if(tv != null) tv.setTextColor(0xFFFFFFFF);
			
			bar.setTitle("Inbooki");
			
			/* Only on android 4.0+ */
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				bar.setHomeButtonEnabled(true);
				bar.setIcon(R.drawable.abar_logo);
				bar.setTitle("");
			}
			bar.setDisplayShowHomeEnabled(true);
			bar.setDisplayHomeAsUpEnabled(true);
			Drawable backgr=getResources().getDrawable(R.drawable.abar);
	    	bar.setBackgroundDrawable(backgr);
		}
	    Bundle extras = getIntent().getExtras();

		// Only devices whose isTablet resource is true may rotate; phones are held in portrait.
		if(!getResources().getBoolean(R.bool.isTablet)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// A transparent cache color hint stops the list from painting a solid color behind
		// its rows while scrolling.
		getListView().setCacheColorHint(Color.TRANSPARENT);
		
		auto = (CheckBoxPreference) findPreference("b_auto_weather");
		auto.setOnPreferenceChangeListener(this);	
		
		sunny = (CheckBoxPreference) findPreference("b_weather_sunny");
		sunny.setOnPreferenceChangeListener(this);
		
		cloudy = (CheckBoxPreference) findPreference("b_weather_cloudy");
		cloudy.setOnPreferenceChangeListener(this);
		
		rainy = (CheckBoxPreference) findPreference("b_weather_rainy");
		rainy.setOnPreferenceChangeListener(this);	
		
		snowy = (CheckBoxPreference) findPreference("b_weather_snowy");
		snowy.setOnPreferenceChangeListener(this);
		
		// With no extras the screen starts in auto mode, using the stored weather or SUNNY by
		// default.
		if(extras==null){
			mode=true;
			auto.setChecked(true);
			
			SharedPreferences back_prefs = getSharedPreferences("background_data", MODE_PRIVATE);
			this.value = back_prefs.getString("weather", "SUNNY");
			auto.setSummary(getSummary(value));
		}else{
			SharedPreferences back_prefs = getSharedPreferences("background_data", MODE_PRIVATE);
			
			// With extras, the caller's mode is used, and its value in manual mode; auto mode takes
			// the stored weather, which the auto summary shows. A missing "mode" reads as false.
			mode = extras.getBoolean("mode");
			value = mode ? back_prefs.getString("weather", "SUNNY") : extras.getString("value");
			// The auto row's summary shows the stored weather in both modes.
			auto.setSummary(getSummary(back_prefs.getString("weather", "SUNNY")));
		}
		
		// In manual mode the boxes are enabled and setCheckBoxes checks the one that matches
		// value, so value must not be null here.
		if(mode){
			auto.setChecked(true);
			
			sunny.setEnabled(false);
			sunny.setChecked(false);
			cloudy.setEnabled(false);
			cloudy.setChecked(false);
			rainy.setEnabled(false);
			rainy.setChecked(false);
			snowy.setEnabled(false);
			snowy.setChecked(false);
		}else{
			auto.setChecked(false);
			sunny.setEnabled(true);
			cloudy.setEnabled(true);
			rainy.setEnabled(true);
			snowy.setEnabled(true);
			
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
				
				// Result code 3 marks this weather screen to the caller. The returned summary is
				// null for a code that getSummary does not know.
				setResult(3, intent);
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
	 * Back builds the same result as the home button. Other keys return false without calling the
	 * superclass.
	 */
	public boolean onKeyDown (int keyCode, KeyEvent msg){
        if (keyCode == KeyEvent.KEYCODE_BACK){ 
        	Intent intent = new Intent(getApplicationContext(), Act_book_cond.class);
			intent.putExtra("mode", mode);
			intent.putExtra("value", value);
			intent.putExtra("summary", getSummary(value));
			
			setResult(3, intent);
			finish();
            
        	return true;
        }
        return false;
	}

	/**
	 * The false return stops the framework from applying the change, so each checked state below
	 * is set by hand and auto.isChecked() still reads the value from before the click. For
	 * example, with auto on and RAINY stored, unchecking auto sets mode to false and enables the
	 * boxes while value stays RAINY until a box is picked.
	 */
	@Override
	public boolean onPreferenceChange(Preference pref, Object arg1) {
		if (pref.getKey().equals("b_auto_weather")){
			if(auto.isChecked()){
				auto.setChecked(false);
				mode=false;
				
				sunny.setEnabled(true);
				sunny.setSelectable(true);
				cloudy.setEnabled(true);
				cloudy.setSelectable(true);
				rainy.setEnabled(true);
				rainy.setSelectable(true);
				snowy.setEnabled(true);
				snowy.setSelectable(true);
			}else{
				auto.setChecked(true);
				mode=true;
				
				SharedPreferences back_prefs = getSharedPreferences("background_data", MODE_PRIVATE);
				// Turning auto back on replaces any manual pick with the stored weather.
				this.value = back_prefs.getString("weather", "SUNNY");
				auto.setSummary(getSummary(value));
				
				sunny.setEnabled(false);
				sunny.setChecked(false);
				cloudy.setEnabled(false);
				cloudy.setChecked(false);
				rainy.setEnabled(false);
				rainy.setChecked(false);
				snowy.setEnabled(false);
				snowy.setChecked(false);
			}
		}	
		
		// Each manual box stores its code and unchecks the other three, so one box at most is
		// checked.
		if (pref.getKey().equals("b_weather_sunny")){
			value="SUNNY";
			sunny.setChecked(true);
			cloudy.setChecked(false);
			rainy.setChecked(false);
			snowy.setChecked(false);
		}
		
		if (pref.getKey().equals("b_weather_cloudy")){
			value="CLOUDY";
			cloudy.setChecked(true);
			sunny.setChecked(false);
			rainy.setChecked(false);
			snowy.setChecked(false);
		}
		
		if (pref.getKey().equals("b_weather_rainy")){
			value="RAINY";
			rainy.setChecked(true);
			cloudy.setChecked(false);
			sunny.setChecked(false);
			snowy.setChecked(false);
		}
		
		if (pref.getKey().equals("b_weather_snowy")){
			value="SNOWY";
			snowy.setChecked(true);
			cloudy.setChecked(false);
			sunny.setChecked(false);
			rainy.setChecked(false);
		}
		return false;
	}

	/**
	 * Matching ignores case, so a stored "sunny" still gives the sunny string. Any other code
	 * returns null, and code must not be null.
	 */
	public String getSummary(String code) {
		String summ = null;
		
		// getSummary upper-cases the code before matching, but setCheckBoxes does not, so "sunny"
		// gets the sunny summary while no box is checked.
		if(code.toUpperCase().equals("SUNNY")){
			summ = getString(R.string.sunny);
		}else if(code.toUpperCase().equals("CLOUDY")){
			summ = getString(R.string.cloudy);
		}else if(code.toUpperCase().equals("RAINY")){
			summ = getString(R.string.rainy);
		}else if(code.toUpperCase().equals("SNOWY")){
			summ = getString(R.string.snowy);
		}
		return summ;
	}
	
	/**
	 * Checks the one box whose code equals value exactly, case included, and unchecks the others.
	 * Any other code leaves all four unchecked.
	 */
	public void setCheckBoxes(String value){
		if(value.equals("SUNNY")){
			sunny.setChecked(true);
		}else{
			sunny.setChecked(false);
		}
		
		if(value.equals("CLOUDY")){
			cloudy.setChecked(true);
		}else{
			cloudy.setChecked(false);
		}
		
		if(value.equals("RAINY")){
			rainy.setChecked(true);
		}else{
			rainy.setChecked(false);
		}
		
		if(value.equals("SNOWY")){
			snowy.setChecked(true);
		}else{
			snowy.setChecked(false);
		}
	}
}
