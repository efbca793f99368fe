/*
 * Row view that inflates simple_list_item_2 into itself and shows a name and a URL in its two text
 * views.
 */
package net.allavan.angel;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

class BookmarkItem2 extends LinearLayout {

	protected TextView mTextView;
	protected TextView mUrlText;
	/**
	 * Kept apart from the text view, so getUrl returns exactly what setUrl received.
	 */
	protected String mUrl;

	BookmarkItem2(Context context) {
		super(context);

		LayoutInflater.from(context).inflate(R.layout.simple_list_item_2, this);

		mTextView = (TextView) findViewById(android.R.id.text1);
		mUrlText = (TextView) findViewById(android.R.id.text2);
	}

	/**
	 * Copies only the two shown texts; the target's mUrl is left as it was.
	 */
	void copyTo(BookmarkItem item) {
		item.mTextView.setText(mTextView.getText());
		item.mUrlText.setText(mUrlText.getText());
	}

	String getName() {
		return mTextView.getText().toString();
	}

	TextView getNameTextView() {
		return mTextView;
	}

	String getUrl() {
		return mUrl;
	}

	void setName(String name) {
		mTextView.setText(name);
	}

	void setUrl(String url) {
		mUrlText.setText(url);
		mUrl = url;
	}

}
