/*
 * Builds a tab indicator by inflating the tabwidget1 layout, setting its text view to the title
 * and its image view to the icon resource, then adding it as this frame's child.
 */
package net.allavan.angel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomTabContentView extends FrameLayout {
	LayoutInflater inflater;
	
	/**
	 * Only prepares the inflater; no child view is added.
	 */
	public CustomTabContentView(Context context) {
		super(context);
		inflater = LayoutInflater.from(context);
	}
	
	public CustomTabContentView(Context context, String title, int icon) {
		this(context);
		inflater = LayoutInflater.from(context);
		View childview1 = inflater.inflate(R.layout.tabwidget1, null);
		TextView tv1 = (TextView) childview1.findViewById(R.id.textview);
		ImageView iv1 = (ImageView) childview1.findViewById(R.id.imageview);
		tv1.setText(title);
		iv1.setImageResource(icon);
		addView(childview1);
	}
}
