package net.allavan.angel;

import java.util.HashMap;
import java.util.Map;

import android.graphics.drawable.Drawable;

/**
 * Images kept in memory while the map is open; the map empties it when it closes.
 */
public final class ImageCache {

	private static final Map<String, Drawable> CACHE = new HashMap<String, Drawable>();

	private ImageCache() {
	}

	public static void clearCache() {
		synchronized (CACHE) {
			CACHE.clear();
		}
	}
}
