/*
 * STAND-IN for com.google.android.maps.MapView (Google Maps add-on for Android, API v1), which
 * can't be had here. Not the real thing: a plain FrameLayout that keeps its centre and overlays;
 * no tiles, nothing drawn.
 */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A map view. It keeps the centre set through its controller and a live list of overlays.
 */
public class MapView extends FrameLayout {

    private final MapController controller = new MapController(this);
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private GeoPoint mapCenter = new GeoPoint(0, 0);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return controller;
    }

    /**
     * @return the overlays list itself; changes to it change the map
     */
    public List<Overlay> getOverlays() {
        return overlays;
    }

    public GeoPoint getMapCenter() {
        return mapCenter;
    }

    void setMapCenter(GeoPoint point) {
        this.mapCenter = point;
    }
}
