/*
 * STAND-IN for Google Maps (com.google.android.maps), which cannot be had: an overlay of items
 * that the subclass creates; a tap near an item goes to onTap(index).
 */
package com.google.android.maps;

import java.util.ArrayList;
import java.util.List;

import android.graphics.drawable.Drawable;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	/** How near (in microdegrees on each axis) a tap must fall to hit an item. */
	private static final int HIT = 2000;
	private final List<Item> items = new ArrayList<Item>();

	/**
	 * The default marker is ignored and this class draws no items, unlike Google Maps, whose
	 * ItemizedOverlay draws each item with its own marker or this default.
	 */
	public ItemizedOverlay(Drawable defaultMarker) {
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Asks the subclass for its items again. */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		for (int i = 0; i < items.size(); i++) {
			GeoPoint p = items.get(i).getPoint();
			if (Math.abs(p.getLatitudeE6() - point.getLatitudeE6()) <= HIT && Math.abs(p.getLongitudeE6() - point.getLongitudeE6()) <= HIT) {
				return onTap(i);
			}
		}
		return false;
	}

	/** The marker with its bounds put so that its bottom middle is the point. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}
}
