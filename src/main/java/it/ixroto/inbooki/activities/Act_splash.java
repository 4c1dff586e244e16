package it.ixroto.inbooki.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import it.ixroto.inbooki.R;
import it.ixroto.inbooki.controllers.Contr_getBookmark_task;
import it.ixroto.inbooki.controllers.Custom_functions;
import it.ixroto.inbooki.data_structures.Db_library_global;
import it.ixroto.inbooki.data_structures.data_book;
import it.ixroto.inbooki.gcm.GCMregisterForPush;

import java.io.File;
import java.util.ArrayList;

public class Act_splash extends Activity {

	private boolean firstRun = false;
	private String bookId=null, action;
	private long SPLASHTIME = 3000;
	private String name, sex, pushRegId, senderId = "YOUR_GCM_SENDER_ID";
	private SharedPreferences prefs;
	private boolean pushOn;

	private static final int STOPSPLASH = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		Bundle extras = getIntent().getExtras(); 
		if (extras != null) {
			bookId = extras.getString("bookId");
			action = extras.getString("action");
		}
		
		prefs = getSharedPreferences("userPrefs", MODE_PRIVATE);
		
		if(!getResources().getBoolean(R.bool.isTablet)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		firstRun = prefs.getBoolean("firstRun", true);
		// verify if the user has update anddesc and descr checkbox checked, if yes delete one because they are mutual exclusive
		if(prefs.getBoolean("nDesc", true) && prefs.getBoolean("dDesc", false)){
			Editor editor = prefs.edit();
			editor.putBoolean("nDesc", true);
			editor.putBoolean("dDesc", false);
			editor.commit();
		}
		
		// If the cache directory exists delete all the child files inside
		if(getCacheDir().exists()){
			// The app cache is emptied on every launch.
			deleteRecursive(getCacheDir());
		}
		
		// check if I am logged in; if I am, retrieve the logged info and clear the first run flag
		if(!isLoggedOutElseLoadProfile()){
			Editor editor = prefs.edit();
			editor.putBoolean("firstRun", false);
			editor.commit();
		}
		// if the first run and user not online give a message
		if(prefs.getBoolean("firstRun", true) && !Custom_functions.isOnline(getApplicationContext())){
			alertNotOnlineFirstRun();
		// if you're here you should have the net, if he didn't activate the location alert him, otherwise start the process
		}else if(!isLocationServiceAvaiable(this)){
			//Make an alert
			alertLocalization();
		}else{
			// Push registration and the welcome run only on a fresh start; a recreated splash only
			// schedules the timed jump to the library again.
			if (savedInstanceState == null) {
				//GCM code
				pushOn = prefs.getBoolean("pushOn", true);
				pushRegId = prefs.getString("pushRegistrationId", "null");
				// Registration is attempted only when push is on and no id has been stored yet
				// ("null").
				if(pushOn && pushRegId.equals("null")){
					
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
			 		registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0)); 
			 		registrationIntent.putExtra("sender",senderId);
			 		registrationIntent.setPackage("com.google.android.gsf"); // a service intent must be explicit
			 		startService(registrationIntent);
				}
				
				startProcedure();
			}else{
				splashHandler.sendEmptyMessageDelayed(STOPSPLASH, SPLASHTIME);
			}
		}
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// All of this app's notifications are cleared on every splash start, whichever branch was
		// taken above.
		nm.cancelAll();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The jump belongs to this instance; a recreated splash schedules its own.
		splashHandler.removeMessages(STOPSPLASH);
	}
	
	public boolean isLoggedOutElseLoadProfile(){
		boolean result;
		
		String authToken = prefs.getString("authToken", "dummy");
		
		if(authToken.equals("dummy")){
			result = true;
		}else{
			// Retrieve profile info
			String f_name = prefs.getString("first_name", "-1");
			String l_name = prefs.getString("last_name", "-1");
			name = f_name+" "+l_name;
			sex = prefs.getString("sex", "M");
			result = false;
		}
		return result;
	}
	public void alertLocalization(){
		//Make an alert
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// set title
		alertDialogBuilder.setTitle(getString(R.string.warning));
		// set dialog message
		alertDialogBuilder
			.setMessage(getString(R.string.no_localization))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.localization),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d,int arg1) {
					 Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
					 startActivity(intent);
					 finish();
				}
			  })
			.setNegativeButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d,int arg1) {
					d.dismiss();
					startProcedure();
				}
			});
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	public void alertNotOnlineFirstRun(){
		//Make an alert
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// set title
		alertDialogBuilder.setTitle(getString(R.string.warning));
		// set dialog message
		alertDialogBuilder
			.setMessage(getString(R.string.no_firstrun_online))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d,int arg1) {
					 finish();
				}
			});
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	public boolean isLocationServiceAvaiable(Context con) {
		
		String provider = Settings.Secure.getString(con.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
	    // A null or empty provider list means no location provider is enabled.
	    if(provider != null && !provider.equals("")) {
	        return true;
	    }
	    return false;
    }
	
	public void startProcedure(){
		// first run splash handling
		if(!isLoggedOutElseLoadProfile()){
			if(sex.equals("M"))
				Toast.makeText(this, getString(R.string.text_welcome_back_m)+" "+name+"!", Toast.LENGTH_LONG).show();
			else
				Toast.makeText(this, getString(R.string.text_welcome_back_f)+" "+name+"!", Toast.LENGTH_LONG).show();
			if(Custom_functions.isOnline(getApplicationContext())){
				// A logged-in user who is online gets 5000 ms instead of 3000 ms while the
				// bookmark sync for downloaded books starts.
				SPLASHTIME = 5000;
				((Db_library_global)getApplication()).initialize(getApplicationContext());
				((Db_library_global)getApplication()).getLibDBHelper().open();
				// check the one's that you already bought to sync the downloaded books
				ArrayList<data_book> books = ((Db_library_global)getApplication()).getLibDBHelper().retrieveDownloadedBooks();
				ArrayList<String> bookIds = new ArrayList<String>();
				for(int i=0; i<books.size(); i++){
					bookIds.add(books.get(i).getBook_uniqueid());
				}
				
				SharedPreferences prefs = getSharedPreferences("userPrefs", MODE_PRIVATE);
				// This branch runs only when a token other than "dummy" is stored, so the "-1"
				// default is not used here.
				String authToken = prefs.getString("authToken", "-1");
				Contr_getBookmark_task tsk = new Contr_getBookmark_task(this, bookIds, authToken, false);
				tsk.execute();
			}
		}else if(firstRun){
			// For a first run without login, the default sound and description flags are written.
			Editor editor = prefs.edit();
			editor.putBoolean("sound", true);
			editor.putBoolean("nDesc", true);
			editor.putBoolean("dDesc", false);
			editor.commit();
		}
		
		Message msg = new Message();
		msg.what = STOPSPLASH;
		splashHandler.sendMessageDelayed(msg, SPLASHTIME);
	}

	private Handler splashHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case STOPSPLASH:
					Intent i = new Intent(Act_splash.this, Act_lib.class);
					// bookIdNotif is set whenever bookId is present. When an action is present, it
					// is written again alongside it, even if bookId is null.
					if(bookId!=null)
						i.putExtra("bookIdNotif", bookId);
					if(action!=null){
						i.putExtra("action", action);
						i.putExtra("bookIdNotif", bookId);
					}
					startActivity(i);
					finish();
					break;
			}
			
			super.handleMessage(msg);
		}
	};

	/**
	 * Children are deleted first. The cache directory itself is deleted too.
	 */
	public void deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            deleteRecursive(child);

	    fileOrDirectory.delete();
	}
}
