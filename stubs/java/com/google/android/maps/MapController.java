/*
 * STAND-IN for Google Maps (com.google.android.maps), which cannot be had: moves the centre and
 * zoom that its MapView keeps.
 */
package com.google.android.maps;

public class MapController {

	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	/**
	 * Jumps to the point at once here; Google Maps animates the move.
	 */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		map.center = point;
		map.invalidate();
	}

	public int setZoom(int zoom) {
		map.zoom = Math.max(1, Math.min(21, zoom));
		map.invalidate();
		return map.zoom;
	}
}
