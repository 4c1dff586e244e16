/*
 * Lets the user view and edit one book's six reading conditions (sex, age, weather, time of day,
 * season, temperature) as a preference list, and saves them to the library database. Each
 * condition is a JSONObject holding a boolean "mode" (true for automatic, false for manual) and a
 * "value". onCreate builds these objects either from defaults in "userPrefs" and "background_data"
 * or from the stored record, then hides conditions the book does not list among its features.
 * Tapping a condition opens its own sub-activity, and onActivityResult writes the answer back into
 * the same JSONObject and preference summary. Leaving by back, home or the go-on action wraps the
 * objects in a data_reading_conds and passes it to updateConditions.
 */
package it.ixroto.inbooki.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import it.ixroto.inbooki.R;
import it.ixroto.inbooki.controllers.Contr_chapters_db;
import it.ixroto.inbooki.controllers.Translator;
import it.ixroto.inbooki.data_structures.Db_library_global;
import it.ixroto.inbooki.data_structures.data_book_cond;
import it.ixroto.inbooki.data_structures.data_reading_conds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for every condition preference and for the pre-3.0 start button.
 */
public class Act_book_cond extends PreferenceActivity implements Preference.OnPreferenceClickListener {
	
	/**
	 * Set from the "fromInfos" extra. It decides whether going on opens the book in Act_book or
	 * returns with RESULT_CANCELED, and whether the go_on menu item is shown.
	 */
	private boolean fromInfos = false;
	/**
	 * Last record built for updateConditions; it is rebuilt on every save.
	 */
	private data_book_cond cond;
	private Contr_chapters_db book_dbHelper;
	/**
	 * Passed to data_reading_conds on save. It stays 1 unless the "localization" entry in
	 * userPrefs is false, in which case it is 0.
	 */
	private int localization = 1; 
	
	// PREFS
	private Preference btn_start;
	private Preference btn_sex;
	private Preference btn_age;
	private Preference btn_weather;
	private Preference btn_time;
	private Preference btn_temperature;
	private Preference btn_season; 

	/**
	 * Condition state shared by onCreate, the click handler, onActivityResult and the save paths.
	 * Each object keeps "mode" and "value"; the value is a String, or an int for age when it is
	 * set here.
	 */
	private JSONObject jsex;
	private JSONObject jage;
	private JSONObject jweather;
	private JSONObject jtime;
	private JSONObject jseason;
	private JSONObject jtemperature;
	
	/**
	 * Screen the preferences belong to; controlFeatures removes unused conditions from it.
	 */
	private PreferenceScreen p_screen;
	
	/**
	 * Book identifier from the "id" extra; it keys every database call and the chapters helper.
	 */
	private String id;
	
	private Translator translator;
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		// Initialization
		super.onCreate(savedInstanceState); 
		// Retrieve sharedprefs
		SharedPreferences prf = getSharedPreferences("userPrefs", MODE_PRIVATE);	
		
		// Phones are locked to portrait; devices where R.bool.isTablet is true may rotate.
		if(!getResources().getBoolean(R.bool.isTablet))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// The default is true, so a missing key keeps localization at 1.
		if(!prf.getBoolean("localization", true))
			localization = 0;
		
		// Check extras
		Bundle extras = getIntent().getExtras();
		if (extras != null) {	
			id = extras.getString("id");
			fromInfos = extras.getBoolean("fromInfos");
		}else{
			// Without extras, onCreate stops here, before any preference XML is loaded, so none of
			// the condition fields are set.
			return;
		}
		
		
		// Set preference configuration
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			// Android 3.0 and above
			addPreferencesFromResource(R.layout.activity_book_cond_11);
			
			// ActionBar
			final ActionBar bar = getActionBar();
				
			// Get the ActionBar title Id
		    int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		    // Change action bar title color
		    TextView actionBarTitle = (TextView) findViewById( titleId );
		    // The system title view is looked up by its platform id and may not be found, hence
		    // the null check.
		    if( actionBarTitle != null )
		       actionBarTitle.setTextColor(0xffffffff);
		    
			// Instal ActionBar logo
		    if(android.os.Build.VERSION.SDK_INT >= 14){
		    	// From API 14 the logo stands in for the title, which is blanked.
		    	bar.setHomeButtonEnabled(true);
		    	bar.setIcon(R.drawable.abar_logo);
		    	bar.setTitle("");
		    }
				
			// Set back button
			bar.setDisplayShowHomeEnabled(true); // show home icon in ABar
			bar.setDisplayHomeAsUpEnabled(true);
			
			// Instal ActionBar background
			Drawable backgr = getResources().getDrawable(R.drawable.abar);
			bar.setBackgroundDrawable(backgr);
			
		}else{
			// Pre-3.0 layout. Only here is a b_start preference looked up; it calls goOn, which
			// later versions reach through the go_on menu item.
			addPreferencesFromResource(R.layout.activity_book_cond_7);
			
			// Considera cacheHint et draw on android < 3.0
			getListView().setCacheColorHint(Color.TRANSPARENT);
			
			btn_start = findPreference("b_start");
			btn_start.setOnPreferenceClickListener(this);
		}
		// Pointing the manager at "userPrefs" makes the getSharedPreferences call in the
		// first-boot branch read the same file as prf.
		getPreferenceManager().setSharedPreferencesName("userPrefs");
		
		btn_sex = findPreference("b_sex");
		btn_sex.setOnPreferenceClickListener(this);
		btn_age = findPreference("b_age");
		btn_age.setOnPreferenceClickListener(this);
		btn_weather = findPreference("b_weather");
		btn_weather.setOnPreferenceClickListener(this);
		btn_time = findPreference("b_time");
		btn_time.setOnPreferenceClickListener(this);
		btn_season = findPreference("b_season");
		btn_season.setOnPreferenceClickListener(this);
		btn_temperature = findPreference("b_temperature");
		btn_temperature.setOnPreferenceClickListener(this);
		
		// Initialize book chapters database
		book_dbHelper = new Contr_chapters_db(this, id);
		
		// Initialize Translator (for labels translation)
		translator = new Translator(this);
		
		// Insert data
		try {
			
			// A null record means no conditions have been saved yet for this book, so defaults are
			// built below.
			data_book_cond b_cond = ((Db_library_global)this.getApplication()).getLibDBHelper().retrieveBookConds(id);
			
			if(b_cond == null){
				// First boot
				
				/* Initialize preferences */
				SharedPreferences prefs = getPreferenceManager().getSharedPreferences();   
				SharedPreferences back_prefs = getSharedPreferences("background_data", MODE_PRIVATE);
				
				// Mode = true means auto, Mode = false means manual
				
				// Initialize conditions
				jsex = new JSONObject();
				// All six start in automatic mode. Sex and age come from userPrefs, defaulting to
				// "M" and 21, while the four environment values come from "background_data".
				jsex.put("mode", true);
				jsex.put("value", prefs.getString("sex", "M"));
				
				jage = new JSONObject();
				jage.put("mode", true);
				jage.put("value", prefs.getInt("age", 21));
				
				jweather = new JSONObject();
				jweather.put("mode", true);
				jweather.put("value", back_prefs.getString("weather", "SUNNY"));
				
				jtime = new JSONObject();
				jtime.put("mode", true);
				jtime.put("value", back_prefs.getString("daytime", "MORNING"));
				
				jseason = new JSONObject();
				jseason.put("mode", true);
				jseason.put("value", back_prefs.getString("season", "SUMMER"));
				
				jtemperature = new JSONObject();
				jtemperature.put("mode", true);
				jtemperature.put("value", back_prefs.getString("temperature", "HOT"));
				
				// Active statement
				btn_sex.setSummary(getString(R.string.auto) + " " + prefs.getString("sex", "M"));
				btn_age.setSummary(getString(R.string.auto) + " " + prefs.getInt("age", 21));
				// Environment values pass through Translator for display only; the JSON keeps the
				// raw key.
				btn_weather.setSummary(getString(R.string.auto) + " " + translator.translate(jweather.getString("value"), false));
				btn_time.setSummary(getString(R.string.auto) + " " + translator.translate(jtime.getString("value"), false));
				btn_season.setSummary(getString(R.string.auto) + " " + translator.translate(jseason.getString("value"), false));
				btn_temperature.setSummary(getString(R.string.auto) + " " + translator.translate(jtemperature.getString("value"), false));
			}else{
				
				SharedPreferences back_prefs = getSharedPreferences("background_data", MODE_PRIVATE);
				
				
				/* Initialize conditions */
				jsex = b_cond.getReading_conds().getSex();	
				jage = b_cond.getReading_conds().getAge();	
				jweather = b_cond.getReading_conds().getWeather();	
				// Stored objects are reused. For each environment condition still in automatic
				// mode, the saved value is replaced by the current background_data value, while
				// manual values and sex and age keep what was stored.
				if(jweather.getBoolean("mode"))
					jweather.put("value", back_prefs.getString("weather", "SUNNY"));	
				jtime = b_cond.getReading_conds().getDaytime();
				if(jtime.getBoolean("mode"))
					jtime.put("value", back_prefs.getString("daytime", "MORNING"));
				jseason = b_cond.getReading_conds().getSeason();	
				if(jseason.getBoolean("mode"))
					jseason.put("value", back_prefs.getString("season", "SUMMER"));
				jtemperature = b_cond.getReading_conds().getTemperature();
				if(jtemperature.getBoolean("mode"))
					jtemperature.put("value", back_prefs.getString("temperature", "HOT"));	
				
				
			
				/* Configure layout */
				btn_sex.setSummary(getString(R.string.actual) + " " + jsex.getString("value"));
				// Sex above is labelled with R.string.actual whatever its mode; the other five go
				// through setSummaries, which picks the manual or auto label.
				this.setSummaries(btn_age, jage.getBoolean("mode"), jage.getString("value"));
				this.setSummaries(btn_weather, jweather.getBoolean("mode"), translator.translate(jweather.getString("value"), false));
				this.setSummaries(btn_time, jtime.getBoolean("mode"), translator.translate(jtime.getString("value"), false));
				this.setSummaries(btn_season, jseason.getBoolean("mode"), translator.translate(jseason.getString("value"), false));
				this.setSummaries(btn_temperature, jtemperature.getBoolean("mode"), translator.translate(jtemperature.getString("value"), false));
				
			}
			
			// Manage, on the basis of the epub features, which conditions are to show
			p_screen = this.getPreferenceScreen();
			
			// Needs p_screen to be set first, since it removes preferences from it.
			controlFeatures();
			
		} catch (JSONException e) {
			// A JSONException, such as a stored object lacking "mode", is only logged, and the
			// setup after the failing call is skipped.
			e.printStackTrace();
		}
		
	}
	
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_book_cond, menu);
		// go_on is shown only when fromInfos is true; otherwise the screen is left through back or
		// home.
		if(!fromInfos)
			menu.findItem(R.id.go_on).setVisible(false);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // Saves the conditions and continues exactly as the b_start preference does.
	    case R.id.go_on:
	    	goOn();
	    	return true;
	    // Home/up saves exactly like the back key. When fromInfos is true it just finishes;
	    // otherwise the caller gets RESULT_CANCELED.
	    case android.R.id.home:
	        // If from infos, then only store data in the db for next use
	        if(fromInfos){
	        	// The book's sound setting is read from the database and passed straight through,
	        	// so saving conditions keeps it. Only the id and the six condition objects come
	        	// from this screen.
	        	data_reading_conds tmp = new data_reading_conds(jsex, jage, jweather, localization, jtime, jseason, jtemperature, ((Db_library_global)this.getApplication()).getLibDBHelper().retrieveBookSound(id));
				cond = new data_book_cond(id, -1, 0, null, new JSONArray(), 1, tmp);
				((Db_library_global)this.getApplication()).getLibDBHelper().updateConditions(cond);
	        	finish();
	        }else{
	        	// Return to Book preferences
	        	data_reading_conds tmp = new data_reading_conds(jsex, jage, jweather, localization, jtime, jseason, jtemperature, ((Db_library_global)this.getApplication()).getLibDBHelper().retrieveBookSound(id));
				cond = new data_book_cond(id, -1, 0, null, new JSONArray(), 1, tmp);
				((Db_library_global)this.getApplication()).getLibDBHelper().updateConditions(cond);
	    		Intent intent = new Intent(getApplicationContext(), Act_book.class);
	    		// The conditions reach the caller through the database; the result intent carries
	    		// no extras.
	    		setResult(RESULT_CANCELED, intent);
	    		finish();
	        }
	        return true;
	    default:
	        // Other items fall back to the default handling.
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back performs the same save-and-leave as home. Any other key returns false without
        // calling the superclass, reporting it as unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
	        // If from infos, then only store data in the db for next use
	        if(fromInfos){
	        	data_reading_conds tmp = new data_reading_conds(jsex, jage, jweather, localization, jtime, jseason, jtemperature, ((Db_library_global)this.getApplication()).getLibDBHelper().retrieveBookSound(id));
				cond = new data_book_cond(id, -1, 0, null, new JSONArray(), 1, tmp);
				((Db_library_global)this.getApplication()).getLibDBHelper().updateConditions(cond);
	        	finish();
	        }else{
	        	// Return to Book preferences
	        	data_reading_conds tmp = new data_reading_conds(jsex, jage, jweather, localization, jtime, jseason, jtemperature, ((Db_library_global)this.getApplication()).getLibDBHelper().retrieveBookSound(id));
				cond = new data_book_cond(id, -1, 0, null, new JSONArray(), 1, tmp);
	    		((Db_library_global)this.getApplication()).getLibDBHelper().updateConditions(cond);
	    		Intent intent = new Intent(getApplicationContext(), Act_book.class);
	    		setResult(RESULT_CANCELED, intent);
	    		finish();
	        }
	    	// Returning true consumes the back key, so the default back handling does not also
	    	// run.
	    	return true;
        }else{
        	// fai default
        	return false;
        }
	}
	
	/**
	 * Each condition key opens its own sub-activity seeded with the current mode and value.
	 * Request codes run 1 to 6 in the order sex, age, weather, time, season, temperature, the same
	 * numbers onActivityResult checks as result codes.
	 */
	public boolean onPreferenceClick(Preference preference) {
		// Manage clicks
    	if(preference.getKey().equals("b_start")){
    		// b_start is only wired up by the pre-3.0 layout branch.
    		goOn();
    	}
    	if(preference.getKey().equals("b_sex")){
    		Intent i = new Intent(this, Sub_act_book_cond_sex.class);
    		try {
				i.putExtra("value", jsex.getString("value"));
				i.putExtra("mode", jsex.getBoolean("mode"));
			} catch (JSONException e) {
				// On a JSON error the sub-activity still starts, just without the missing extras.
				e.printStackTrace();
			}
    		startActivityForResult(i, 1);
    	}
    	if(preference.getKey().equals("b_age")){
    		Intent i = new Intent(this, Sub_act_book_cond_age.class);
    		try {
				// Age is read with getInt, so its extra is an int while the other five are
				// Strings.
				i.putExtra("value", jage.getInt("value"));
				i.putExtra("mode", jage.getBoolean("mode"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		startActivityForResult(i, 2);
    	}
    	if(preference.getKey().equals("b_weather")){
    		Intent i = new Intent(this, Sub_act_book_cond_weather.class);
    		try {
				i.putExtra("value", jweather.getString("value"));
				i.putExtra("mode", jweather.getBoolean("mode"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		startActivityForResult(i, 3);
    	}
    	if(preference.getKey().equals("b_time")){
    		Intent i = new Intent(this, Sub_act_book_cond_time.class);
    		try {
				i.putExtra("value", jtime.getString("value"));
				i.putExtra("mode", jtime.getBoolean("mode"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		startActivityForResult(i, 4);
    	}
    	if(preference.getKey().equals("b_season")){
    		Intent i = new Intent(this, Sub_act_book_cond_season.class);
    		try {
				i.putExtra("value", jseason.getString("value"));
				i.putExtra("mode", jseason.getBoolean("mode"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		startActivityForResult(i, 5);
    	}
    	if(preference.getKey().equals("b_temperature")){
    		Intent i = new Intent(this, Sub_act_book_cond_temperature.class);
    		try {
				i.putExtra("value", jtemperature.getString("value"));
				i.putExtra("mode", jtemperature.getBoolean("mode"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		startActivityForResult(i, 6);
    	}
		// Returning false leaves the click unconsumed, so the preference's default handling can
		// still run.
		return false;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Branches on resultCode, not requestCode. A canceled sub-activity returns RESULT_CANCELED
		// (0) and RESULT_OK is -1, so neither matches 1 to 6 and nothing changes.
		if(resultCode == 1){
			// SEX
			boolean mode = data.getBooleanExtra("mode", true);
			String value = data.getStringExtra("value");
			setJSON(jsex, mode, value);
			// Sex and age show the raw value as their summary.
			setSummaries(btn_sex, mode, value);
		}
		
		if(resultCode == 2){
			// AGE 
			boolean mode = data.getBooleanExtra("mode", true);
			// 21 is the fallback when the age extra is absent, the same as the first-boot default.
			int value = data.getIntExtra("value", 21);
			setJSON(jage, mode, value);
			setSummaries(btn_age, mode, Integer.toString(value));
		}
		
		if(resultCode == 3){
			// WEATHER 
			boolean mode = data.getBooleanExtra("mode", true);
			String value = data.getStringExtra("value");
			// The four environment screens return a separate display summary: the raw value goes
			// into the JSON and the summary only onto the preference.
			String summary = data.getStringExtra("summary");
			setJSON(jweather, mode, value);
			setSummaries(btn_weather, mode, summary);
			
		}
		
		if(resultCode == 4){
			// TIME 
			boolean mode = data.getBooleanExtra("mode", true);
			String value = data.getStringExtra("value");
			String summary = data.getStringExtra("summary");
			setJSON(jtime, mode, value);
			setSummaries(btn_time, mode, summary);
		}
		
		if(resultCode == 5){
			// SEASON 
			boolean mode = data.getBooleanExtra("mode", true);
			String value = data.getStringExtra("value");
			String summary = data.getStringExtra("summary");
			setJSON(jseason, mode, value);
			setSummaries(btn_season, mode, summary);
		}
		
		if(resultCode == 6){
			// TEMPERATURE 
			boolean mode = data.getBooleanExtra("mode", true);
			String value = data.getStringExtra("value");
			String summary = data.getStringExtra("summary");
			setJSON(jtemperature, mode, value);
			setSummaries(btn_temperature, mode, summary);
		}
		
	}
	
	
	/**
	 * Overwrites both keys in the shared object in place, so the next save carries the change
	 * without rebuilding anything.
	 */
	public void setJSON(JSONObject json, boolean mode, Object value){
		try {
			json.put("mode", mode);
			json.put("value", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Prefixes the value with the manual label when mode is false, otherwise with the auto label.
	 * For example, mode true and "21" gives the auto string, a space, then 21.
	 */
	public void setSummaries(Preference p, boolean mode, String value){
    	if(!mode){
    		p.setSummary(getString(R.string.manual)+" "+value);
    	}else{
    		p.setSummary(getString(R.string.auto)+" "+value);
    	}
    }
	
	/**
	 * From the info screen, saves and opens Act_book on this book, passing the id, and finishes so
	 * back does not return here. Otherwise it saves and returns with RESULT_CANCELED, like back.
	 */
	public void goOn(){
		// If from infos, store data in the db and open the book
        if(fromInfos){
        	data_reading_conds tmp = new data_reading_conds(jsex, jage, jweather, localization, jtime, jseason, jtemperature, ((Db_library_global)this.getApplication()).getLibDBHelper().retrieveBookSound(id));
			cond = new data_book_cond(id, -1, 0, null, new JSONArray(), 1, tmp);
			((Db_library_global)this.getApplication()).getLibDBHelper().updateConditions(cond);
        	Intent intent = new Intent(getApplicationContext(), Act_book.class);
			intent.putExtra("id", id);
			startActivity(intent);
			finish();
        }else{
        	// Return to Book preferences
        	data_reading_conds tmp = new data_reading_conds(jsex, jage, jweather, localization, jtime, jseason, jtemperature, ((Db_library_global)this.getApplication()).getLibDBHelper().retrieveBookSound(id));
			cond = new data_book_cond(id, -1, 0, null, new JSONArray(), 1, tmp);
			((Db_library_global)this.getApplication()).getLibDBHelper().updateConditions(cond);
    		Intent intent = new Intent(getApplicationContext(), Act_book.class);
    		setResult(RESULT_CANCELED, intent);
    		finish();
        }
	}
	
	/**
	 * Reads the book's features as a JSON array of strings and keeps only the conditions named
	 * there. A null or empty string leaves all six shown, as does an array with no recognised
	 * names, since noConds then stays 6.
	 */
	public void controlFeatures() throws JSONException{
		String features = book_dbHelper.getBookFeatures();
        boolean a_age = false, a_sex = false, a_weather = false;
		boolean a_time = false, a_season = false, a_temperature = false;
		int noConds = 6;
		
		if(features == null || features.length() == 0)
			return;
		
		JSONArray fArr = new JSONArray(features);
		
		for(int i = 0; i < fArr.length(); i++){
			// AGE matches any entry that contains that substring; the other five need an exact
			// name.
			if(fArr.getString(i).contains("AGE")){
			   a_age = true;
			   // A duplicate entry decrements noConds again, which is harmless because only the
			   // comparison with 6 is used.
			   noConds--;
			}
			if(fArr.getString(i).equals("SEX")){
			   a_sex = true;
			   noConds--;
			}
			if(fArr.getString(i).equals("WEATHER")){
			   a_weather = true;
			   noConds--;
			}
			if(fArr.getString(i).equals("DAYTIME")){
			   a_time = true;
			   noConds--;
			}
			if(fArr.getString(i).equals("SEASON")){
			   a_season = true;
			   noConds--;
			}
			if(fArr.getString(i).equals("TEMPERATURE")){
			   a_temperature = true;
			   noConds--;
			}
		}
		
		// Update settings
		if(noConds != 6){
			// Worked example: features ["SEX","WEATHER"] leave noConds at 4, so age, time, season
			// and temperature are removed and only sex and weather remain.
			if(!a_age)
			   this.p_screen.removePreference(btn_age);
			if(!a_sex)
			   this.p_screen.removePreference(btn_sex);
			if(!a_weather)
			   this.p_screen.removePreference(btn_weather);	
			if(!a_time)
			   this.p_screen.removePreference(btn_time);
			if(!a_season)
			   this.p_screen.removePreference(btn_season);
			if(!a_temperature)
			   this.p_screen.removePreference(btn_temperature);	
		}
	}
}
