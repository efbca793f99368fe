/*
 * Carries one drawable as a message payload, or null when no image was found.
 */
package net.allavan.angel;

import android.graphics.drawable.Drawable;

/**
 * What ImageManager hands back in a message: the image it found, or null.
 */
public class TagDrawable {

	public Drawable drawable;
}
