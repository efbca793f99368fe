/*
 * Builds a vertical bar of two single-line text views on a dark background, a white title above a
 * smaller light-grey URL. Both lines cut long text at the end with an ellipsis. The bar reports
 * its own height so the page below it can be offset even before the bar has been laid out.
 */
package net.allavan.angel;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The bar that OrochiWebView embeds above its page: the page title over its URL.
 */
public class TitleBar extends LinearLayout {

	private final TextView mTitle;
	private final TextView mUrl;

	public TitleBar(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.rgb(32, 32, 48));
		mTitle = new TextView(context);
		mTitle.setTextColor(Color.WHITE);
		mTitle.setSingleLine(true);
		mTitle.setEllipsize(TextUtils.TruncateAt.END);
		mUrl = new TextView(context);
		mUrl.setTextColor(Color.LTGRAY);
		mUrl.setTextSize(12);
		mUrl.setSingleLine(true);
		mUrl.setEllipsize(TextUtils.TruncateAt.END);
		addView(mTitle);
		addView(mUrl);
	}

	public void setTitleAndUrl(String title, String url) {
		// A null or empty title shows the URL in its place, so the top line is blank only when
		// both are empty.
		mTitle.setText(title == null || title.length() == 0 ? url : title);
		mUrl.setText(url);
	}

	/**
	 * Returns the text as shown, which may be the URL that setTitleAndUrl put in place of an empty
	 * title.
	 */
	public CharSequence getTitle() {
		return mTitle.getText();
	}

	/** The height the bar takes above the page, measured when it was not laid out yet. */
	public int getEmbeddedHeight() {
		// Before the first layout getHeight is 0, so the bar is measured with no size limit to get
		// its natural height. Measuring does not lay the bar out, so every call measures again
		// until layout happens.
		if (getHeight() == 0) {
			measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			return getMeasuredHeight();
		}
		return getHeight();
	}
}
