/*
 * STAND-IN for com.google.android.maps.Overlay (Google Maps add-on for Android, API v1), which
 * can't be had here. Not the real thing: nothing is drawn.
 */
package com.google.android.maps;

/**
 * Something shown on top of a MapView. The stand-in draws nothing.
 */
public abstract class Overlay {
}
