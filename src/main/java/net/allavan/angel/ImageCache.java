package net.allavan.angel;

/**
 * What the map empties when it closes. Its images are cached in files by ImageManager; none is
 * held in memory, so there is nothing to drop.
 */
public final class ImageCache {

	private ImageCache() {
	}

	public static void clearCache() {
	}
}
