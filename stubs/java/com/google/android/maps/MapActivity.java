/*
 * STAND-IN for Google Maps (com.google.android.maps), which cannot be had: the activity that
 * holds a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
