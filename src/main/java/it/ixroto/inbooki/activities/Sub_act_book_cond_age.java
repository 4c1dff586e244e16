/*
 * Edits an age setting handed over by a calling screen as a "mode" flag and a "value" age in the
 * intent extras. The age row opens a picker dialog that changes the age and its summary as the
 * user moves it. The auto checkbox locks the row and loads the stored age instead. Back and the
 * action-bar home button both send the current mode and age back with result code 2 and close the
 * screen.
 */
package it.ixroto.inbooki.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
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
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import it.ixroto.inbooki.R;

@SuppressWarnings("deprecation")
public class Sub_act_book_cond_age extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	
	/**
	 * Whether the age comes from the stored user profile rather than the user's own pick; returned
	 * as the "mode" extra.
	 */
	private boolean auto;
	/**
	 * Age returned as the "value" extra; it starts from the caller's extra and is changed by the
	 * picker or by switching to auto.
	 */
	private int age;
	private CheckBoxPreference check_auto;
	private Preference agePref;
	
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.sub_activity_book_cond_age_7);
		
		// Action-bar styling applies only from API 14; below that the screen keeps the platform's
		// default title bar.
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			ActionBar bar = getActionBar();
    		// The platform title view is looked up by its system resource name and may not be
    		// found, hence the null check.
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
		
		// Fields and listeners are wired only when extras are present. Without extras, agePref and
		// check_auto stay null.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if(!getResources().getBoolean(R.bool.isTablet))
  				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
			getListView().setCacheColorHint(Color.TRANSPARENT);
			auto = bundle.getBoolean("mode");
			age = bundle.getInt("value");
		
			agePref = findPreference("age");
			// The row summary shows the current age, e.g. "30" for an extra of 30, and is
			// refreshed wherever age changes.
			agePref.setSummary(Integer.toString(age));
			agePref.setOnPreferenceClickListener(this);
		
			check_auto = (CheckBoxPreference) findPreference("b_auto_age");
			// In auto mode the age row is both disabled and unselectable, so it cannot open the
			// picker.
			if (auto) {
				check_auto.setChecked(true);
				agePref.setEnabled(false);
				agePref.setSelectable(false);
			}
			check_auto.setOnPreferenceChangeListener(this);
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	Intent intent = new Intent(getApplicationContext(), Act_book_cond.class);
	        	intent.putExtra("mode", auto);
	        	intent.putExtra("value", age);
	        	setResult(2, intent);
  				this.finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled like the home button; any other key returns false here without reaching
		// the superclass.
		if(keyCode== KeyEvent.KEYCODE_BACK)
        {
            Intent intent = new Intent(getApplicationContext(), Act_book_cond.class);
        	intent.putExtra("mode", auto);
        	intent.putExtra("value", age);
        	setResult(2, intent);
        	this.finish();
            return(true);
        }
        return false;
	}
	
	
	@SuppressLint("NewApi")
	@Override
	public boolean onPreferenceClick(Preference pref) {
		if(pref.getKey().equals("age")) {	
			// NumberPicker exists only from API 11, so older platforms get the hand-built layout
			// in the else branch.
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				final Dialog dialog = new Dialog(this);
				dialog.setContentView(R.xml.number_picker);
				dialog.setTitle(getString(R.string.title_set_age));
				
				final NumberPicker np = (NumberPicker) dialog.findViewById(R.id.num_pick);
		        // The picker is limited to 1..100; there is no confirm button, so each move is
		        // kept at once and cancelling the dialog does not undo it.
		        np.setMinValue(1);
		        np.setMaxValue(100);
		        np.setValue(age);
		          
		        np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
		        	@Override
		            public void onValueChange(NumberPicker picker, int oldVal, int newVal){
		                age = newVal;
		                np.setValue(age);
		                agePref.setSummary(Integer.toString(age));
		            }
		        });
				dialog.setCancelable(true);
				dialog.show();
			}
			else {
				// Older platforms have no NumberPicker, so a custom +/- layout is used
				final Dialog dialog = new Dialog(this);
				dialog.setContentView(R.xml.custom_num_picker);
				dialog.setTitle(getString(R.string.title_set_age));
				
				LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.c_num_pick);
				
				final TextView t_age = (TextView) dialog.findViewById(R.id.t_age);
				t_age.setText(Integer.toString(age));
				
				Button b_plus = (Button) dialog.findViewById(R.id.b_plus);
				b_plus.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						age += 1;
						// The shown number is parsed from the label and stepped separately from
						// age; both start equal, so they stay in step, e.g. 20 becomes 21 in each.
						// No upper bound applies here, unlike the 1..100 picker.
						int number = Integer.parseInt(t_age.getText().toString());
						number += 1;
						t_age.setText(Integer.toString(number));
						agePref.setSummary(Integer.toString(age));
					}
				});
				
				Button b_minus = (Button) dialog.findViewById(R.id.b_minus);
				b_minus.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Age stays within the picker's range, from 1 up.
						if(age <= 1)
							return;
						age -= 1;
						int number = Integer.parseInt(t_age.getText().toString());
						number -= 1;
						t_age.setText(Integer.toString(number));
						agePref.setSummary(Integer.toString(age));
					}
				});
				dialog.setCancelable(true);
				dialog.show();
			}
		}
		return false;
	}


	// The checkbox state is set by hand here, so the change itself is not persisted
	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		// Returning false makes the framework drop newValue, so the current checked state tells
		// which way the user switched and the box is flipped by hand.
		if(pref.getKey().equals("b_auto_age")) {
			if(check_auto.isChecked()) {
				auto = false;
				check_auto.setChecked(false);
				// Turning auto off re-enables the age row but keeps the current age as it is.
				agePref.setEnabled(true);
				agePref.setSelectable(true);
			}
			else {
				auto = true;
				check_auto.setChecked(true);
				
				// Pointing the preference manager at "userPrefs" makes the following
				// getSharedPreferences read that file; a missing "age" entry gives 21.
				getPreferenceManager().setSharedPreferencesName("userPrefs");
				age = getPreferenceManager().getSharedPreferences().getInt("age", 21);
				agePref.setSummary(Integer.toString(age));
				
				agePref.setEnabled(false);
				agePref.setSelectable(false);
				// The auto checkbox summary also shows the loaded age, e.g. "21" when nothing is
				// stored.
				check_auto.setSummary(Integer.toString(age));
			}
		}
		return false;
	}
	

}
