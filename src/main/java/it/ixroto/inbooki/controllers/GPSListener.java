package it.ixroto.inbooki.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Receives GPS fixes and stores the last one in "background_data" as the strings "latitude" and
 * "longitude" (Double.toString), where the condition checks and the map screen read them.
 */
public class GPSListener implements LocationListener {

	private Context context;

	/**
	 * @param context the context whose preferences are written
	 * @param flag not used: its meaning is not known and the only caller passes false
	 */
	public GPSListener(Context context, boolean flag) {
		this.context = context;
	}

	public void onLocationChanged(Location location) {
		SharedPreferences prefs = context.getSharedPreferences("background_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("latitude", Double.toString(location.getLatitude()));
		editor.putString("longitude", Double.toString(location.getLongitude()));
		editor.commit();
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
