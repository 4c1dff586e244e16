/*
 * Handles push-messaging callbacks from the GCM client library. On registration it stores the
 * registration id in the "userPrefs" preferences and, when the device is online, starts
 * GCMregisterForPush with that id and the saved auth token. On a message it reads the notification
 * text and an optional JSON payload, then posts one status-bar notification that opens Act_splash.
 * The remaining callbacks only log.
 */
package it.ixroto.inbooki;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import it.ixroto.inbooki.activities.Act_splash;
import it.ixroto.inbooki.controllers.Custom_functions;
import it.ixroto.inbooki.gcm.GCMregisterForPush;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService{

	private static final String TAG = "GCMIntentService";
		private static String senderId = "YOUR_GCM_SENDER_ID";
		/**
		 * The base service class must be given the sender id when it is constructed.
		 */
		public GCMIntentService() {
			super(senderId);
	}
	@Override
	protected void onRegistered(Context context, String registrationId) {
	    Log.i(TAG, "Device registered: regId = " + registrationId);
	    
	    SharedPreferences prefs = getSharedPreferences("userPrefs", MODE_PRIVATE);
	    // Falls back to "dummy" when no token has been saved yet, and the registration task still
	    // runs with that value.
	    String authToken = prefs.getString("authToken", "dummy");
	    	    
		// The id is saved before the online check, so it is kept even when the device is offline
		// and the server is not told.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pushRegistrationId", registrationId);
		editor.commit();
		
		if(Custom_functions.isOnline(context)){
			GCMregisterForPush task = new GCMregisterForPush(context, authToken, registrationId, "it");
			task.execute();
		}
	}
	@Override
	protected void onUnregistered(Context context, String registrationId) {
	    Log.i(TAG, "Device unregistered");
	}
	@Override
	protected void onMessage(android.content.Context context, android.content.Intent intent) {
	    Log.i(TAG, "Received message");
	    
	    String contentText = "";
	    
	    JSONObject customNotification = null;
	    
	    try {
	    	
	    	// Is null when the extra is absent, and is passed on as the notification text as it
	    	// is.
	    	contentText = intent.getStringExtra("contentText");
	    	// A "message" extra that is not valid JSON is printed and leaves customNotification
	    	// null, so the notification opens the splash screen with no extras.
	    	if (intent.getStringExtra("message") != null)
	    		customNotification = new JSONObject(intent.getStringExtra("message"));
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
	    
	    generateNotification(context, contentText, customNotification);
	}
	@Override
	protected void onDeletedMessages(Context context, int total) {
	    Log.i(TAG, "Received deleted messages notification");
	}
	@Override
	public void onError(Context context, String errorId) {
	    Log.i(TAG, "Received error: " + errorId);
	}
	
	 /**
     * Issues a notification to inform the user that server has sent a message.
     */
    @SuppressWarnings("deprecation")
	private static void generateNotification(Context context, String notificationText, JSONObject customNotification) {
    	
    	String action = null;
    	String id = null;
    	
    	// getString throws when a key is missing, so a payload without "action" leaves both values
    	// null, and one without "param" keeps the action but leaves id null.
    	if(customNotification != null){
    		
    		try {
				
    			action = customNotification.getString("action");
    			id = customNotification.getString("param");
    			
			} catch (JSONException e) {
				
				e.printStackTrace();
			}    		       
    	}
    	
        int icon = R.drawable.logo;
        long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(icon, notificationText, when);
 
        String title = context.getString(R.string.app_name);
        
        Intent notificationIntent = new Intent(context, Act_splash.class);
        
        // Only "openBook" adds extras; any other action, or none, gives a plain launch of the
        // splash screen.
        if(action != null && action.equals("openBook")){
        	
        	notificationIntent.putExtra("action", action);
        	notificationIntent.putExtra("bookId", id);
        }
        
        // set intent so it does not start a new activity
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so a tap
        // always delivers the extras of the newest message.
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setLatestEventInfo(context, title, notificationText, intent);
        
        // Removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        // The fixed id 0 makes each new message replace the previous notification instead of
        // adding another.
        notificationManager.notify(0, notification); 
    }

}
