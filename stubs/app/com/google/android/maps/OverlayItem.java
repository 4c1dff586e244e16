/*
 * STAND-IN for com.google.android.maps.OverlayItem (Google Maps add-on for Android, API v1),
 * which can't be had here. Not the real thing: written from the app's calls only.
 */
package com.google.android.maps;

/**
 * A pin: a point with a title and a snippet.
 */
public class OverlayItem {

    private final GeoPoint point;
    private final String title;
    private final String snippet;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
        this.title = title;
        this.snippet = snippet;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
