/*
 * STAND-IN for com.google.android.maps.MapController (Google Maps add-on for Android, API v1),
 * which can't be had here. Not the real thing: it only moves the view's centre.
 */
package com.google.android.maps;

/**
 * Moves a MapView. animateTo sets the centre at once.
 */
public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        mapView.setMapCenter(point);
    }
}
