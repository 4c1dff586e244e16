package it.ixroto.inbooki.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import it.ixroto.inbooki.R;
import it.ixroto.inbooki.controllers.Contr_map_overlay;

import java.util.List;

/**
 * Map screen with two pins, one for the destination passed in the extras and one for the user. The
 * user pin moves on each location fix.
 */
public class Act_book_map extends MapActivity
{
	private MapView mapView;

	private LocationManager locManager;
	private LocationListener locListener;

	private GeoPoint dest;
	private GeoPoint user;
	
	private double Dlatitude;
	private double Dlongitude;
	private double uLat;
	private double uLong;
	
	private boolean firstTime = true;
	private boolean followUser = true;

	// inflate the layout and display the map
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_book_map);

		// Set up the action bar
		if(android.os.Build.VERSION.SDK_INT >= 11)
		{
			ActionBar bar = getActionBar();
			
			// Title style
			TextView title = (TextView) findViewById(Resources.getSystem().getIdentifier("action_bar_title", "id", "android"));
			if (title != null)
			{
				title.setTextColor(Color.WHITE);
			}
	
			// Only for icecream sandwich
			if(android.os.Build.VERSION.SDK_INT >= 14)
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

		Bundle extras = getIntent().getExtras(); 
		if(extras != null)
		{
			Dlatitude  = extras.getDouble("latitude");
			Dlongitude = extras.getDouble("longitude");
			
			// Stored geolocalization data
			SharedPreferences prefs = getSharedPreferences("background_data", Context.MODE_PRIVATE);

			// Only tablets may rotate; phones are held in portrait.
			if(!getResources().getBoolean(R.bool.isTablet))
				setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
			
			// Create the points 
			dest = new GeoPoint((int)(Dlatitude*1E6),(int)(Dlongitude*1E6));
			
			// Act_book_wait.control stores these as strings in "background_data". Before any fix
			// has been stored, the default "0" puts the user pin at 0,0.
			uLat = Double.parseDouble(prefs.getString("latitude", "0"));
			uLong = Double.parseDouble(prefs.getString("longitude", "0"));
			user = new GeoPoint((int)(uLat*1E6),(int)(uLong*1E6));
			
			mapView = (MapView) findViewById(R.id.mapview);
			
			createOverlays();
			
			initLocationManager();
		}
	}
	

	// Icons settings
	public boolean onCreateOptionsMenu (Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_book_map, menu);
		
		if(android.os.Build.VERSION.SDK_INT < 11) // Below Honeycomb
		{
			menu.findItem(R.id.follow).setIcon(R.drawable.user_pos_old);
			menu.findItem(R.id.show_dest).setIcon(R.drawable.dest_pos_old);
			menu.findItem(R.id.gmaps).setIcon(R.drawable.gmaps_old);
		}
		
		return true;
	}

	// ActionBar icons click management
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home: // back button
				finish();
			break;
			
			case R.id.show_dest: // show destination
				mapView.getController().animateTo(dest); // Just center on the destination
				
				followUser = false;
			break;
			
			case R.id.follow: // follow user position
				mapView.getController().animateTo(user);	// Just center on the user
				
				followUser = true;
			break;
		
			case R.id.gmaps: // directions loading 
				// The start point is uLat/uLong, read in onCreate and moved by each fix. With no
				// position known yet it is left empty, so the maps page starts from where the user is.
				Intent intent = new Intent(Intent.ACTION_VIEW,
			        Uri.parse("http://maps.google.com/maps?saddr="+(uLat == 0 && uLong == 0 ? "" : Double.toString(uLat)+","+Double.toString(uLong))+"&daddr="+Double.toString(Dlatitude)+","+Double.toString(Dlongitude)));
				startActivity(intent);
			break;
			
			default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/* MapView handling */
	@Override
	protected boolean isRouteDisplayed()
	{
		return false;
	}

	// Create the two pin color for the user and the destination position
	public void createOverlays()
	{
		List<Overlay> mapOverlays = mapView.getOverlays();
		
		Contr_map_overlay itemizedDestination = new Contr_map_overlay(getResources().getDrawable(R.drawable.marker_dest));
		Contr_map_overlay itemizedUser = new Contr_map_overlay(getResources().getDrawable(R.drawable.marker_user));
		
		OverlayItem overlayitemDest = new OverlayItem(dest, "Destination", "Destination");	
		OverlayItem overlayitemUser = new OverlayItem(user, "User", "User");
		
		itemizedDestination.addOverlay(overlayitemDest);
		itemizedUser.addOverlay(overlayitemUser);		
		// Destination must be added before user. createAndShowMyItemizedOverlay removes them by
		// position.
		mapOverlays.add(itemizedDestination);
		mapOverlays.add(itemizedUser);
	}
	
	// Redraw the overlays with the new user position
	protected void createAndShowMyItemizedOverlay(Location newLocation)
	{
		List<Overlay> overlays = mapView.getOverlays();
		
		// Index 1 is removed first so index 0 still names the same overlay. This relies on
		// createOverlays having added exactly the destination (index 0) and then the user (index
		// 1) as the only overlays.
		overlays.remove(1);
		overlays.remove(0);	
		
		user = new GeoPoint((int) (newLocation.getLatitude() * 1E6), (int) (newLocation.getLongitude() * 1E6));
		uLat = newLocation.getLatitude();
		uLong = newLocation.getLongitude();
	
		createOverlays();
		
		// The first fix centres on the destination. Later fixes recentre on the user only while
		// followUser is set. The show_dest menu item clears followUser and follow sets it.
		if (firstTime)
		{
			mapView.getController().animateTo(dest);
			firstTime = false;
		}
		else
		{
			if(followUser)
				mapView.getController().animateTo(user);
		}
		
		mapView.postInvalidate();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// The listener is an inner class of this activity. Updates would keep calling into it
		// after it is gone. Without extras no updates were requested.
		if(locManager != null)
			locManager.removeUpdates(locListener);
	}
	
	// Simple location manager initialization
	private void initLocationManager()
	{
		locManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		locListener = new LocationListener()
		{
			public void onLocationChanged(Location newLocation)
			{
				createAndShowMyItemizedOverlay(newLocation);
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
		
		// GPS is used if it is enabled, otherwise the network provider. Zero time and distance ask
		// for every update.
		if(locManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			locManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, locListener);
		else
			locManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0, locListener);
	}	
}
