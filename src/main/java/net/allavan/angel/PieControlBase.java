package net.allavan.angel;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.allavan.angel.view.PieItem;
import net.allavan.angel.view.PieMenu;

/**
 * Puts the pie over the activity's content and opens it from the screen edges chosen in SetQc
 * (QC_FLG turns it on; qc_rrr, qc_lll, qc_uuu, qc_ddd the right, left, top and bottom edge).
 */
public abstract class PieControlBase {

	protected final Activity mActivity;
	protected PieMenu mPie;
	private final View[] mEdges = new View[4];
	private static final String[] EDGE_KEYS = { "qc_rrr", "qc_lll", "qc_uuu", "qc_ddd" };
	private static final int[] EDGE_GRAVITY = { Gravity.RIGHT, Gravity.LEFT, Gravity.TOP, Gravity.BOTTOM };

	public PieControlBase(Activity activity) {
		mActivity = activity;
	}

	/** Builds the pie into container, with a touch strip on each edge. */
	public void attachToContainer(FrameLayout container) {
		if (mPie != null) {
			return;
		}
		String[] names = mActivity.getResources().getStringArray(R.array.qcmenu);
		SparseArray<CharSequence> words = new SparseArray<CharSequence>();
		for (int c = 0; c < names.length; c++) {
			words.put(iconOf(c), names[c]);
		}
		mPie = new PieMenu(mActivity, words);
		populateMenu();
		int strip = (int) (16 * mActivity.getResources().getDisplayMetrics().density);
		for (int i = 0; i < 4; i++) {
			View edge = new View(mActivity);
			boolean side = i < 2;
			container.addView(edge, new FrameLayout.LayoutParams(side ? strip : FrameLayout.LayoutParams.MATCH_PARENT,
					side ? FrameLayout.LayoutParams.MATCH_PARENT : strip, EDGE_GRAVITY[i]));
			edge.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						open(v.getLeft() + event.getX(), v.getTop() + event.getY());
					}
					return true;
				}
			});
			mEdges[i] = edge;
		}
		container.addView(mPie, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		applySettings();
	}

	/** Shows the edge strips that the settings turn on. */
	public void applySettings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		boolean on = prefs.getBoolean("QC_FLG", true);
		for (int i = 0; i < 4; i++) {
			if (mEdges[i] != null) {
				mEdges[i].setVisibility(on && prefs.getBoolean(EDGE_KEYS[i], true) ? View.VISIBLE : View.GONE);
				mEdges[i].bringToFront();
			}
		}
	}

	public void open(float x, float y) {
		if (onOpen()) {
			mPie.show(x, y);
		}
	}

	protected PieItem makeItem(int iconRes, int level) {
		TextView view = new TextView(mActivity);
		view.setGravity(Gravity.CENTER);
		view.setTextColor(Color.WHITE);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
		view.setMaxLines(2);
		view.setEllipsize(TextUtils.TruncateAt.END);
		mPie.showIcon(view, iconRes);
		GradientDrawable back = new GradientDrawable();
		back.setCornerRadius(12 * mActivity.getResources().getDisplayMetrics().density);
		back.setColor(level == 1 ? Color.rgb(40, 60, 110) : Color.rgb(30, 90, 60));
		view.setBackground(back);
		view.setClickable(true);
		return new PieItem(view, level);
	}

	/** A click on any of the items closes the pie and goes on to listener. */
	protected void setClickListener(final View.OnClickListener listener, PieItem... items) {
		for (PieItem item : items) {
			item.getView().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mPie.hide();
					listener.onClick(v);
				}
			});
		}
	}

	protected boolean onOpen() {
		return true;
	}

	protected abstract void populateMenu();

	/** The icon that quick action choice shows; its entry of R.array.qcmenu is its word. */
	protected abstract int iconOf(int choice);
}
