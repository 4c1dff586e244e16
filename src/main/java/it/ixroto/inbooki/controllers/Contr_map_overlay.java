package it.ixroto.inbooki.controllers;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * A map layer of pins that share one marker, drawn with its bottom centre on the point. The map
 * screen uses one layer for the destination and one for the user.
 */
public class Contr_map_overlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

	/**
	 * @param defaultMarker the marker drawn for every pin of this layer
	 */
	public Contr_map_overlay(Drawable defaultMarker) {
		super(boundCenterBottom(defaultMarker));
	}

	/**
	 * Adds a pin to the layer and refreshes the layer's items.
	 */
	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}
}
