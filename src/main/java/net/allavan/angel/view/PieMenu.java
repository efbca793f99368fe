/*
 * Builds a translucent overlay that holds item views, places them on rings around a touch point
 * when shown, and hides itself at the next finger lift. Items must be added before show, because
 * show only moves views that are already children. Items with a level other than 1 or 2 are added
 * to the overlay but never positioned. setView and showIcon put an icon above each view with its
 * word taken from the words array.
 */
package net.allavan.angel.view;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The pie: a layer over the page that, when open, puts its items on two rings around the point
 * it was opened at (level 1 inside, level 2 outside). A tap beside the items closes it.
 */
public class PieMenu extends FrameLayout {

	private final List<PieItem> mItems = new ArrayList<PieItem>();
	private final int mRadius;
	private final int mSize;
	private final SparseArray<CharSequence> mWords;

	/** words gives the word shown under each icon. */
	public PieMenu(Context context, SparseArray<CharSequence> words) {
		super(context);
		// The radius is 72 dp converted to pixels. At density 2 this gives 144 px, and mSize, five
		// sixths of it, gives 120 px.
		mRadius = (int) (72 * context.getResources().getDisplayMetrics().density);
		mSize = mRadius * 5 / 6;
		mWords = words;
		setBackgroundColor(Color.argb(64, 0, 0, 0));
		// The overlay starts hidden, and isOpen reports this visibility.
		setVisibility(View.GONE);
	}

	public void addItem(PieItem item) {
		mItems.add(item);
		// Every item gets the same square of mSize by mSize pixels.
		addView(item.getView(), new LayoutParams(mSize, mSize));
	}

	public void removeItem(PieItem item) {
		mItems.remove(item);
		removeView(item.getView());
	}

	/** Shows the icon iconRes and its word on the item added index-th. */
	public void setView(int index, int iconRes) {
		// index counts items in the order they were added, including removals; the item's view
		// must be a TextView or the cast fails.
		showIcon((TextView) mItems.get(index).getView(), iconRes);
	}

	public void showIcon(TextView view, int iconRes) {
		view.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
		// The icon resource id is also the key into the words array, so an id with no entry shows
		// null text.
		view.setText(mWords.get(iconRes));
	}

	public List<PieItem> getItems() {
		return mItems;
	}

	public boolean isOpen() {
		return getVisibility() == View.VISIBLE;
	}

	/** Lays the items out on their rings, each ring a half circle towards the screen's middle. */
	public void show(float x, float y) {
		// The parent must already be attached and laid out, because its width and height give the
		// centre the rings face.
		View shownIn = (View) getParent();
		float cx = shownIn.getWidth() / 2f;
		float cy = shownIn.getHeight() / 2f;
		// base is the angle from the touch point towards the parent's centre, so each half ring
		// opens towards the middle of the screen.
		double base = Math.atan2(cy - y, cx - x);
		for (int level = 1; level <= 2; level++) {
			List<PieItem> ring = new ArrayList<PieItem>();
			for (PieItem item : mItems) {
				if (item.getLevel() == level) {
					ring.add(item);
				}
			}
			for (int i = 0; i < ring.size(); i++) {
				// Each item takes the middle of an equal slice of a half circle centred on base.
				// With two items the slices are 90° wide and the items sit at base − 45° and base
				// + 45°; a single item sits at base itself.
				double a = base - Math.PI / 2 + Math.PI * (i + 0.5) / ring.size();
				View v = ring.get(i).getView();
				// The level multiplies the radius, so ring 2 is twice as far out. Half of mSize is
				// subtracted so that the view's centre, not its corner, lands on the point.
				v.setTranslationX((float) (x + Math.cos(a) * mRadius * level) - mSize / 2f);
				v.setTranslationY((float) (y + Math.sin(a) * mRadius * level) - mSize / 2f);
			}
		}
		setVisibility(View.VISIBLE);
		// Bringing the overlay to the front keeps it above siblings that were added after it.
		bringToFront();
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			hide();
		}
		// Every touch is consumed, so while the overlay is open none reaches the page beneath it.
		return true;
	}
}
