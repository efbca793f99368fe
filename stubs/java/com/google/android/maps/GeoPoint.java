/*
 * STAND-IN for Google Maps (com.google.android.maps), which cannot be had: a point in
 * microdegrees, equal to another with the same coordinates.
 */
package com.google.android.maps;

public class GeoPoint {

	private final int lat;
	private final int lng;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		lat = latitudeE6;
		lng = longitudeE6;
	}

	public int getLatitudeE6() {
		return lat;
	}

	public int getLongitudeE6() {
		return lng;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GeoPoint && ((GeoPoint) o).lat == lat && ((GeoPoint) o).lng == lng;
	}

	@Override
	public int hashCode() {
		return lat * 31 + lng;
	}

	@Override
	public String toString() {
		return lat + "," + lng;
	}
}
