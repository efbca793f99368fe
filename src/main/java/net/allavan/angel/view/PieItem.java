/*
 * Pairs an item's view with the ring number that PieMenu reads when it places the view; both are
 * fixed at construction.
 */
package net.allavan.angel.view;

import android.view.View;

/**
 * One button of the pie: its view and the ring (level 1 inner, 2 outer) it sits on.
 */
public class PieItem {

	private final View mView;
	private final int mLevel;

	public PieItem(View view, int level) {
		mView = view;
		mLevel = level;
	}

	public View getView() {
		return mView;
	}

	public int getLevel() {
		return mLevel;
	}
}
