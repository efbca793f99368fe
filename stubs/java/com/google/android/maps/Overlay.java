/*
 * STAND-IN for Google Maps (com.google.android.maps), which cannot be had: something drawn on a
 * MapView that may take taps.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** A tap at point; true when this overlay took it. */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
