/*
 * Builds a text-only tab indicator by inflating the tabwidget2 layout, setting its text view to
 * the title and adding it as this frame's child.
 */
package net.allavan.angel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class CustomTabContentView2 extends FrameLayout {
	LayoutInflater inflater;
	
	/**
	 * Only prepares the inflater; no child view is added.
	 */
	public CustomTabContentView2(Context context) {
		super(context);
		inflater = LayoutInflater.from(context);
	}
	
	public CustomTabContentView2(Context context, String title, int icon) {
		this(context);
		inflater = LayoutInflater.from(context);
		View childview1 = inflater.inflate(R.layout.tabwidget2, null);
		TextView tv1 = (TextView) childview1.findViewById(R.id.textview);
		tv1.setText(title);
		addView(childview1);
	}
}
