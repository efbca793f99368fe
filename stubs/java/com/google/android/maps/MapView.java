/*
 * STAND-IN for Google Maps (com.google.android.maps), which cannot be had: no map is drawn. It
 * keeps the centre, zoom, satellite flag and overlays, draws the overlays, and hands a tap to
 * them (last added first) as the point under the finger.
 */
package com.google.android.maps;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private boolean satellite;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setClickable(true);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	/**
	 * Does nothing here; in Google Maps, true shows the built-in zoom controls.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	/** The point at pixel (x, y): the centre at the middle, 2^(21 - zoom) microdegrees a pixel. */
	public GeoPoint pointAt(float x, float y) {
		int scale = 1 << Math.max(0, 21 - zoom);
		return new GeoPoint(center.getLatitudeE6() - (int) ((y - getHeight() / 2f) * scale),
				center.getLongitudeE6() + (int) ((x - getWidth() / 2f) * scale));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay o : overlays) {
			o.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = pointAt(event.getX(), event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(p, this)) {
					return true;
				}
			}
		}
		return true;
	}
}
