/*
 * STAND-IN for com.google.android.maps.MapActivity (Google Maps add-on for Android, API v1),
 * which can't be had here. Not the real thing: a plain Activity.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * The activity that hosts a MapView. The stand-in adds nothing to Activity but the abstract
 * isRouteDisplayed.
 */
public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
