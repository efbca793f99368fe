package net.allavan.angel.view;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The pie: a layer over the page that, when open, puts its items on two rings around the point
 * it was opened at (level 1 inside, level 2 outside). A tap beside the items closes it.
 */
public class PieMenu extends FrameLayout {

	private final List<PieItem> mItems = new ArrayList<PieItem>();
	private final int mRadius;

	public PieMenu(Context context) {
		super(context);
		mRadius = (int) (72 * context.getResources().getDisplayMetrics().density);
		setBackgroundColor(Color.argb(64, 0, 0, 0));
		setVisibility(View.GONE);
	}

	public void addItem(PieItem item) {
		mItems.add(item);
		addView(item.getView(), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void removeItem(PieItem item) {
		mItems.remove(item);
		removeView(item.getView());
	}

	/** Shows the icon iconRes on the item added index-th. */
	public void setView(int index, int iconRes) {
		((ImageView) mItems.get(index).getView()).setImageResource(iconRes);
	}

	public List<PieItem> getItems() {
		return mItems;
	}

	public boolean isOpen() {
		return getVisibility() == View.VISIBLE;
	}

	/** Lays the items out on their rings, each ring a half circle towards the screen's middle. */
	public void show(float x, float y) {
		float cx = getWidth() > 0 ? getWidth() / 2f : x;
		float cy = getHeight() > 0 ? getHeight() / 2f : y;
		double base = Math.atan2(cy - y, cx - x);
		for (int level = 1; level <= 2; level++) {
			List<PieItem> ring = new ArrayList<PieItem>();
			for (PieItem item : mItems) {
				if (item.getLevel() == level) {
					ring.add(item);
				}
			}
			for (int i = 0; i < ring.size(); i++) {
				double a = base - Math.PI / 2 + Math.PI * (i + 0.5) / ring.size();
				View v = ring.get(i).getView();
				v.setTranslationX((float) (x + Math.cos(a) * mRadius * level) - mRadius / 4f);
				v.setTranslationY((float) (y + Math.sin(a) * mRadius * level) - mRadius / 4f);
			}
		}
		setVisibility(View.VISIBLE);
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
		return true;
	}
}
