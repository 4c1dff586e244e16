/*
 * STAND-IN for com.google.android.maps.ItemizedOverlay (Google Maps add-on for Android, API v1),
 * which can't be had here. Not the real thing: it keeps its items and marker, draws nothing.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay made of items that share a default marker. Subclasses supply the items through
 * createItem and size; populate() reads them in.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /**
     * Sets the marker's bounds so its bottom centre sits on the point.
     */
    protected static Drawable boundCenterBottom(Drawable balloon) {
        int w = balloon.getIntrinsicWidth();
        int h = balloon.getIntrinsicHeight();
        balloon.setBounds(-w / 2, -h, w - w / 2, 0);
        return balloon;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /**
     * Reads every item from createItem(0 .. size()-1).
     */
    protected final void populate() {
        items.clear();
        int n = size();
        for (int i = 0; i < n; i++) {
            items.add(createItem(i));
        }
    }

    public Item getItem(int position) {
        return items.get(position);
    }

    public Drawable getDefaultMarker() {
        return defaultMarker;
    }
}
