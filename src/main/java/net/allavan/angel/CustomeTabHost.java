/*
 * A TabHost subclass adding no behavior; the context-only constructor passes null attributes on.
 */
package net.allavan.angel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

public class CustomeTabHost extends TabHost {
	public CustomeTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomeTabHost(Context context) {
		this(context, null);
	}
}
