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

/**
 * Lets the user pick a temperature or leave it on auto. This class listens to all five checkboxes
 * and turns down every change, so only its own setChecked calls change what is shown. That keeps
 * auto and the four choices behaving as one single-choice group.
 */
public class Sub_act_book_cond_temperature extends PreferenceActivity implements Preference.OnPreferenceChangeListener{

	private CheckBoxPreference auto;
	private CheckBoxPreference hot;
	private CheckBoxPreference nice;
	private CheckBoxPreference cold;
	private CheckBoxPreference icy;
	/**
	 * value holds the chosen code (HOT, NICE, COLD or FREEZY) and mode is true while auto is on. Both
	 * go back to the caller on exit.
	 */
	private String value;
	private boolean mode;
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // Load preferences from XML file
	    addPreferencesFromResource(R.xml.sub_activity_book_cond_temperature);
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
	    	/* ACTION BAR */
			ActionBar bar = getActionBar();
			
			// The framework's own title view is looked up by name and may not exist, hence the
			// null check.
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

		if(!getResources().getBoolean(R.bool.isTablet)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// A transparent cache color hint stops the list from painting a solid color behind
		// its rows while scrolling.
		getListView().setCacheColorHint(Color.TRANSPARENT);
		
		auto = (CheckBoxPreference) findPreference("b_auto_temp");
		auto.setOnPreferenceChangeListener(this);	
		
		hot = (CheckBoxPreference) findPreference("b_temp_hot");
		hot.setOnPreferenceChangeListener(this);
		
		nice = (CheckBoxPreference) findPreference("b_temp_nice");
		nice.setOnPreferenceChangeListener(this);
		
		cold = (CheckBoxPreference) findPreference("b_temp_cold");
		cold.setOnPreferenceChangeListener(this);	
		
		icy = (CheckBoxPreference) findPreference("b_temp_icy");
		icy.setOnPreferenceChangeListener(this);	
		
		// Started without extras, the screen defaults to auto and reads value from the stored
		// "temperature", falling back to HOT.
		if(extras==null){
			mode=true;
			auto.setChecked(true);
			
			SharedPreferences back_prefs = getSharedPreferences("background_data", MODE_PRIVATE);
			this.value = back_prefs.getString("temperature", "HOT");
			auto.setSummary(getSummary(value));
		}else{
			SharedPreferences back_prefs = getSharedPreferences("background_data", MODE_PRIVATE);
			
			// With extras, the caller's mode is used, and its value in manual mode; auto mode takes
			// the stored temperature, which the auto summary shows. A missing "mode" reads as false.
			mode = extras.getBoolean("mode");
			value = mode ? back_prefs.getString("temperature", "HOT") : extras.getString("value");
			auto.setSummary(getSummary(back_prefs.getString("temperature", "HOT")));
		}
		
		if(mode){
			auto.setChecked(true);
			
			hot.setEnabled(false);
			hot.setChecked(false);
			nice.setEnabled(false);
			nice.setChecked(false);
			cold.setEnabled(false);
			cold.setChecked(false);
			icy.setEnabled(false);
			icy.setChecked(false);
		}else{
			auto.setChecked(false);
			// value must not be null here, because setCheckBoxes calls equals on it.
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
				
				// This screen always finishes with result code 6. The Act_book_cond component does
				// not route the result; it goes to the activity that started this one.
				setResult(6, intent);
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
	 * Back sends the same result as the home button, so either way out reports the selection.
	 */
	public boolean onKeyDown (int keyCode, KeyEvent msg){
        if (keyCode == KeyEvent.KEYCODE_BACK){ 
        	Intent intent = new Intent(getApplicationContext(), Act_book_cond.class);
			intent.putExtra("mode", mode);
			intent.putExtra("value", value);
			intent.putExtra("summary", getSummary(value));
			
			setResult(6, intent);
			finish();
            
        	return true;
        }
        return false;
	}

	@Override
	public boolean onPreferenceChange(Preference pref, Object arg1) {
		if (pref.getKey().equals("b_auto_temp")){
			// Checked before the click means the user is turning auto off. The manual choices are
			// enabled and the current value is kept.
			if(auto.isChecked()){
				auto.setChecked(false);
				mode=false;
				
				hot.setEnabled(true);
				hot.setSelectable(true);
				nice.setEnabled(true);
				nice.setSelectable(true);
				cold.setEnabled(true);
				cold.setSelectable(true);
				icy.setEnabled(true);
				icy.setSelectable(true);
			}else{
				// Turning auto on reloads value from stored data and clears every manual choice.
				auto.setChecked(true);
				mode=true;
				
				SharedPreferences back_prefs = getSharedPreferences("background_data", MODE_PRIVATE);
				this.value = back_prefs.getString("temperature", "HOT");
				auto.setSummary(getSummary(value));
				
				hot.setEnabled(false);
				hot.setChecked(false);
				nice.setEnabled(false);
				nice.setChecked(false);
				cold.setEnabled(false);
				cold.setChecked(false);
				icy.setEnabled(false);
				icy.setChecked(false);
			}
		}	
		
		// Picking a choice checks it and unchecks the other three. Clicking the box that is
		// already checked keeps it checked.
		if (pref.getKey().equals("b_temp_hot")){
			value="HOT";
			hot.setChecked(true);
			nice.setChecked(false);
			cold.setChecked(false);
			icy.setChecked(false);
		}
		
		if (pref.getKey().equals("b_temp_nice")){
			value="NICE";
			nice.setChecked(true);
			hot.setChecked(false);
			cold.setChecked(false);
			icy.setChecked(false);
		}
		
		if (pref.getKey().equals("b_temp_cold")){
			value="COLD";
			cold.setChecked(true);
			nice.setChecked(false);
			hot.setChecked(false);
			icy.setChecked(false);
		}
		
		if (pref.getKey().equals("b_temp_icy")){
			value="FREEZY";
			icy.setChecked(true);
			nice.setChecked(false);
			hot.setChecked(false);
			cold.setChecked(false);
		}
		return false;
	}

	/**
	 * Maps a code to its display string, with FREEZY and ICY giving the same text. Any other code
	 * returns null, and code must not be null.
	 */
	public String getSummary(String code) {
		String summ = null;
		
		if(code.equals("HOT")){
			summ = getString(R.string.hot);
		}else if(code.equals("NICE")){
			summ = getString(R.string.nice);
		}else if(code.equals("COLD")){
			summ = getString(R.string.cold);
		}else if(code.equals("FREEZY") || code.equals("ICY")){
			summ = getString(R.string.freezy);
		}
		return summ;
	}
	
	/**
	 * Checks only the box matching value. An unknown code leaves all four unchecked.
	 */
	public void setCheckBoxes(String value){
		if(value.equals("HOT")){
			hot.setChecked(true);
		}else{
			hot.setChecked(false);
		}
		
		if(value.equals("NICE")){
			nice.setChecked(true);
		}else{
			nice.setChecked(false);
		}
		
		if(value.equals("COLD")){
			cold.setChecked(true);
		}else{
			cold.setChecked(false);
		}
		
		if(value.equals("FREEZY")){
			icy.setChecked(true);
		}else{
			icy.setChecked(false);
		}
	}
}
