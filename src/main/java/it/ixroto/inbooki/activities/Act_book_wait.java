/*
 * Shows a waiting screen for a locked chapter, listing its conditions with whether each is met,
 * and closes with a result for the caller once the chapter may be read, the user forces it or goes
 * back. onCreate parses the chapter's JSON conditions from the extras, checks each one through
 * Contr_conditions_controller and builds the data_text_cond list that Item_wait_adapter shows. An
 * unmet LOCATION condition starts location updates, which go to control(); control() saves each
 * fix and re-checks every condition. When daytime is the only shown condition, an alarm is set for
 * the nearest listed part of the day. Going back returns RESULT_OK with chapter_id; being allowed
 * in or forcing returns RESULT_FIRST_USER.
 */
package it.ixroto.inbooki.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.ixroto.inbooki.R;
import it.ixroto.inbooki.controllers.Contr_conditions_controller;
import it.ixroto.inbooki.controllers.Item_wait_adapter;
import it.ixroto.inbooki.controllers.Notification_daytime;
import it.ixroto.inbooki.data_structures.Db_library_global;
import it.ixroto.inbooki.data_structures.data_book_cond;
import it.ixroto.inbooki.data_structures.data_text_cond;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Act_book_wait extends Activity implements View.OnClickListener
{
	private ArrayList<data_text_cond> items;
	private ListView force_list;
	private Button b_force;

	private LocationListener locListener;
	private LocationManager locManager;

	private Contr_conditions_controller controller;

	private data_book_cond book_settings;
	private String book_id;
	private int chapter_id;

	private double latitude;
	private double longitude;

	/**
	 * Counts only conditions that are both met and shown; controlForPassw compares it with the
	 * list size.
	 */
	private int conditionsOk = 0;
	private JSONArray chapter_conds;

	/**
	 * Set through setHasChild; makes control() close the child activity started with request code
	 * 21 before finishing.
	 */
	private boolean hasChild = false;
	private boolean localizationEnabled = true;
	/**
	 * Keeps controlForPassw from showing the force button again after a CANNOTFORCE condition hid
	 * it.
	 */
	private boolean cannotforce = false;

	// Foreground/start gps handle;
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		SharedPreferences user_prefs = getSharedPreferences("userPrefs",Context.MODE_PRIVATE);
		localizationEnabled = user_prefs.getBoolean("localization", true);

		setContentView(R.layout.activity_wait);

		// On big tablets the theme and action bar set-up are skipped.
		if (!getResources().getBoolean(R.bool.isBigTablet))
		{
			setTheme(R.style.AppTheme);

			
			// Set up the action bar
			if (android.os.Build.VERSION.SDK_INT >= 11)
			{
				ActionBar bar = getActionBar();

				// Title style
				TextView title = (TextView) findViewById(Resources.getSystem().getIdentifier("action_bar_title", "id", "android"));
				if (title != null)
				{
					title.setTextColor(Color.WHITE);
				}

				// Only for icecream sandwich
				if (android.os.Build.VERSION.SDK_INT >= 14)
				{
					bar.setHomeButtonEnabled(true);
					bar.setIcon(R.drawable.abar_logo);
					bar.setTitle("");
				}

				bar.setDisplayShowHomeEnabled(true);
				bar.setDisplayHomeAsUpEnabled(true);

				Drawable backgr = getResources().getDrawable(R.drawable.abar);
				bar.setBackgroundDrawable(backgr);
			}
		}

		Bundle extras = getIntent().getExtras();
		
		// Without extras nothing below runs, so no list, button listener or location updates are
		// set up.
		if (extras != null)
		{
			book_id = extras.getString("book_id");
			chapter_id = extras.getInt("chapter_id");

			if (!getResources().getBoolean(R.bool.isTablet))
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			try
			{
				book_settings = ((Db_library_global) getApplication()).getLibDBHelper().retrieveBookConds(book_id);
				chapter_conds = new JSONArray(extras.getString("chapter_conds"));
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}

			controller = new Contr_conditions_controller(this);

			items = new ArrayList<data_text_cond>();
			force_list = (ListView) findViewById(R.id.list_force);
			force_list.setCacheColorHint(Color.TRANSPARENT);
			b_force = (Button) findViewById(R.id.b_force);
			b_force.setOnClickListener(this);

			// Only on a first creation, so recreating the activity after a configuration change
			// does not schedule the alarm again.
			if (savedInstanceState == null)
			{
				try
				{		
					JSONArray times = new JSONArray();
					
					boolean hasDaytime = false;
					boolean hasOnlyDaytime = true;
					
					// Keeps the times of the first DAYTIME condition and notes whether any other
					// shown type exists. Types that are never shown, such as PASSWORD or
					// CANNOTFORCE, do not count: [DAYTIME, PASSWORD] still schedules, [DAYTIME,
					// WEATHER] does not.
					for(int i=0; i<chapter_conds.length(); i++)
					{
						JSONObject cur_cond = chapter_conds.getJSONObject(i);
						String type = cur_cond.getString("type");
						
						if (!hasDaytime && type.equals("DAYTIME"))
						{
							hasDaytime = true;
							times = cur_cond.getJSONArray(type.toLowerCase());
						}
				
						if (isViewableCondition(type) && !type.equals("DAYTIME"))
							hasOnlyDaytime = false;
					}
					
					if (hasDaytime && hasOnlyDaytime && user_prefs.getBoolean("notifications", true))
					{		
						Toast.makeText(this, getString(R.string.on_notif), Toast.LENGTH_LONG).show();
						
						createNotification(times);
					}		
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			
			// Met shown conditions go in with the met flag true and are counted; unmet ones go in
			// with it false. Password items are put at index 0, so they come first in the list.
			for (int i = 0; i < chapter_conds.length(); i++)
			{
				try
				{
					JSONObject cur_cond = chapter_conds.getJSONObject(i);

					// The button can be shown again by controlForPassw once the answer is right,
					// unless cannotforce is set.
					if (cur_cond.getString("type").equals("PASSWORD"))
					{
						// password conditions cannot be forced
						b_force.setEnabled(false);
						b_force.setVisibility(View.INVISIBLE);
					}
					
					if (cur_cond.getString("type").equals("CANNOTFORCE"))
					{
						// cannot use override conditions
						b_force.setEnabled(false);
						b_force.setVisibility(View.INVISIBLE);
						
						cannotforce = true;
					}

					// If the conditions is OK
					if (controller.isCondVerified(book_settings, cur_cond, chapter_id))
					{
						String type = cur_cond.getString("type");
						
						if (isViewableCondition(type))
						{
							// A place is listed by its address, as in the unmet branch below.
							String content = type.equals("LOCATION") ? new JSONArray().put(cur_cond.get("locationAddress")).toString()
									: cur_cond.getJSONArray(type.toLowerCase()).toString();
							
							items.add(new data_text_cond(0, type, content, true, false));
							conditionsOk++;
						}
					}
					else // ..otherwise
					{
						String type = cur_cond.getString("type");

						// latitude and longitude are overwritten by each unmet location, so the
						// adapter gets the last one; they stay 0 when none is unmet.
						if (type.equals("LOCATION"))
						{
							JSONArray cont = new JSONArray();
							
							cont.put(cur_cond.get("locationAddress"));
							
							latitude = cur_cond.getDouble("lat");
							longitude = cur_cond.getDouble("long");
							
							items.add(new data_text_cond(0, type, cont.toString(), false, false));

							// Updates are requested once, for the first unmet location condition,
							// with a provider allowed and the user's "localization" setting on.
							if (isLocationServiceAvaiable(this) && localizationEnabled && locManager == null)
							{				
								initLocationManager();
							}
						}
						else if (isViewableCondition(type))
						{
							String content = cur_cond.getJSONArray(type.toLowerCase()).toString();
							
							items.add(new data_text_cond(0, type, content, false, false));
						}					
						else if (type.equals("PASSWORD"))
						{
							type = "PASSWORD:!?"+ cur_cond.getString("question"); // the question is appended to display it
							
							Object answer = cur_cond.get("answer");

							// The answer may be an array of accepted answers or a single string;
							// with any other JSON type no item is added for the password.
							if (answer.getClass().equals(JSONArray.class))
							{
								JSONArray answers = cur_cond.getJSONArray("answer");
								
								items.add(0, new data_text_cond(0, type, answers, false, false));
							}
							else if (answer.getClass().equals(String.class))
							{
								String answers = cur_cond.getString("answer");

								items.add(0, new data_text_cond(0, type, answers, false, false));
							}
						}
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

			// Built after the loop, so it sees the whole list, including password items moved to
			// the top.
			Item_wait_adapter adapter = new Item_wait_adapter(this, items, latitude, longitude);
			force_list.setAdapter(adapter);
		}
	}

	// Icon settings 
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home: // back
				// Updates are only removed here when GPS is on; onDestroy removes them whenever a
				// manager exists.
				if (locManager != null && locManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
					locManager.removeUpdates(locListener);

				Intent intent = new Intent(this, Act_book.class);
				intent.putExtra("chapter_id", chapter_id);
				
				setResult(Activity.RESULT_OK, intent);
				
				finish();
			break;
		
			default:
			break;
		}
		// Returning false for every item, home included, after handling it here.
		return false;
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == b_force.getId()) // condition force
		{
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.cancelAll();
			
			Intent intent = new Intent(this, Act_book.class);
			intent.putExtra("chapter_id", chapter_id);
			
			// RESULT_FIRST_USER tells the caller to open chapter_id even though conditions are
			// unmet; pending notifications are cleared first, including the daytime one.
			setResult(Activity.RESULT_FIRST_USER, intent);
			
			finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (locManager != null)
			locManager.removeUpdates(locListener);
	}

	/* Back button handling */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back does the same as the home icon: returns RESULT_OK with chapter_id and finishes. The
		// method returns false for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (locManager != null && locManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
				locManager.removeUpdates(locListener);

			Intent intent = new Intent(this, Act_book.class);
			intent.putExtra("chapter_id", chapter_id);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
		return false;
	}

	/* Location service init + listeners */
	private void initLocationManager()
	{
		locManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		locListener = new LocationListener()
		{
			public void onLocationChanged(Location newLocation)
			{
				control(newLocation);
			}

			public void onProviderDisabled(String provider)
			{
				
			}

			public void onProviderEnabled(String provider)
			{
				
			}

			public void onStatusChanged(String provider, int status, Bundle extras)
			{
				
			}
		};

		// GPS when enabled, otherwise the network provider; 0 ms and 0 m ask for every update with
		// no minimum time or distance.
		if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locListener);
		else
			locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locListener);
	}

	// called whenever the position changes
	public void control(Location newLocation) // Every time the location changes
	{
		if (newLocation != null)
		{
			// we save our updated location
			SharedPreferences prefs = getSharedPreferences("background_data",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();

			editor.putString("latitude", Double.toString(newLocation.getLatitude()));
			editor.putString("longitude", Double.toString(newLocation.getLongitude()));
			editor.commit();

			try 
			{
				// Re-checks every condition with the new position, not just the location one.
				if (controller.isReadable(book_settings, chapter_conds, chapter_id)) 
				{
					
					if (hasChild) // Password activity
						finishActivity(21);

					Intent intent = new Intent(Act_book_wait.this, Act_book.class);
					intent.putExtra("chapter_id", chapter_id);
					setResult(Activity.RESULT_FIRST_USER, intent);
					finish();
				}
			} 
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/* Validate password (to control if a chapter can be read or not) */
	public void controlForPassw()
	{
		// If all the other conditions are ok, let the user read the chapter
		if (chapter_conds.length() == 1 || conditionsOk + 1 == items.size())
		{
			Intent intent = new Intent(this, Act_book.class);
			intent.putExtra("chapter_id", chapter_id);
			setResult(Activity.RESULT_FIRST_USER, intent);
			finish();
		}
		else
		{
			if(!cannotforce)
			{
				b_force.setEnabled(true);
				b_force.setVisibility(View.VISIBLE);
			}
		}
	}

	/* Dialog to understand if the answer was correct or not */
	public void showPasswordDialog(final boolean ok)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.answer));

		if (ok)
			alertDialogBuilder.setMessage(getString(R.string.answer_true));
		else
			alertDialogBuilder.setMessage(getString(R.string.answer_wrong));

		// Not cancelable, so the dialog only closes through its button; a right answer runs
		// controlForPassw, which may finish the activity.
		alertDialogBuilder.setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				if (ok)
				{
					controlForPassw();
					dialog.dismiss();
				}
				else
					dialog.dismiss();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/* check if the location service is available or not */
	public boolean isLocationServiceAvaiable(Context context)
	{
		// The setting is a list of allowed providers; null or empty means none is allowed, so no
		// updates are requested.
		String providers = Settings.Secure.getString(context.getContentResolver(),  Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

		if (providers == null || providers.equals(""))
			return false;
		else
			return true;
	}

	/* check if a condition will be shown to the user reader or not */
	public boolean isViewableCondition(String cond)
	{
		// PASSWORD and CANNOTFORCE are not in this set, so they are never counted in conditionsOk
		// or listed through the viewable branches.
		return cond.equals("WEATHER") || cond.equals("TIMESLOT")
				|| cond.equals("SEASON") || cond.equals("TEMPERATURE")
				|| cond.equals("DAYTIME") || cond.equals("AGE")
				|| cond.equals("LOCATION");
	}

	public void setHasChild()
	{
		hasChild = true;
	}

	// Notification handling 
	public int getHourFromString(String period)
	{
		// Start hour of each part of the day; any other string gives 0, treated as midnight by
		// createNotification.
		if(period.equals("NIGHT"))
			return 22; 
		else if (period.equals("MORNING"))
			return 4;
		else if (period.equals("AFTERNOON"))
			return 12;
		else if (period.equals("EVENING"))
			return 18;
	
		return 0;
	}

	// Schedules a notification at the nearest of the given times of the day
	public void createNotification(JSONArray times) throws JSONException
	{  
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, Notification_daytime.class);
        
        String title = ((Db_library_global) getApplication()).getLibDBHelper().retrieveBookTitle(book_id);
        
        intent.putExtra("book", title);
        intent.putExtra("bookId", book_id);

		// generate an unique id 		
		int requestCode = 0;
		// Same arithmetic as String.hashCode; int overflow wraps. The same title gives the same
		// code, so FLAG_UPDATE_CURRENT reuses that book's pending broadcast instead of adding one.
		for (int i = 0; i< title.length(); i++)
		{
		   char c =  title.charAt(i);
		   requestCode = 31 * requestCode + c; // each character weighed by its place, so anagram titles differ
		}
		
        Calendar c = Calendar.getInstance();
        int nowMinutes = c.get(Calendar.MINUTE);
        int nowHour = c.get(Calendar.HOUR_OF_DAY);

        // Every real difference is 0 to 23, so the first time in the array always beats 24. An
        // empty array leaves nearestHour at 0.
        int oldDiff = 24;
        int nearestHour = 0;
        
		for(int i=0; i< times.length(); i++)
        {
			int toHour = getHourFromString(times.getString(i));

			// A time earlier than now is taken as tomorrow. Example at 10:15 with [MORNING,
			// AFTERNOON]: MORNING gives 4 + 24 - 10 = 18, AFTERNOON gives 2, so nearestHour is 12.
			if(toHour < nowHour)
			{
				int diff = ((toHour+24)-nowHour);
				
				// find the minimum difference
				if(diff < oldDiff)
				{
					nearestHour = toHour;
					oldDiff = diff;
				}
			}
			else
			{
				int diff = (toHour-nowHour);
				
				if(diff < oldDiff)
				{
					nearestHour = toHour;
					oldDiff = diff;
				}				
			}
        }
 		
		// estimated minutes left (based on hour) 
		int leftMinutes = 60-nowMinutes;
		int leftHours;
		
		// Hours are counted to the start of nearestHour and one is taken off because leftMinutes
		// already covers the rest of the current hour. At 10:15 for 12: leftHours 2 becomes 1,
		// leftMinutes 45, so the alarm is 1 h 45 min later, at 12:00. When nearestHour equals the
		// current hour, leftHours stays 0 and the alarm falls at the start of the next hour.
		if(nearestHour < nowHour)
			leftHours = (nearestHour+24)-nowHour;
		else 
			leftHours = (nearestHour-nowHour);
		
		if(leftHours != 0)
			leftHours = leftHours-1;
		
        // Each term fits in int: at most 23 h is 82,800,000 ms and 60 min is 3,600,000 ms.
        long millisecs = ((leftHours*3600*1000)+(leftMinutes*60*1000));
        
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // RTC_WAKEUP uses wall-clock time and wakes the device to deliver the broadcast to
        // Notification_daytime.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (millisecs), pendingIntent); 
	}
}
