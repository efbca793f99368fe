package net.allavan.angel;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * FeedActivity's row: a feed's title over its URL, with the feed's original (site) URL and row id.
 */
class BookmarkItem3 extends LinearLayout {

	private final TextView mTextView;
	private final TextView mUrlText;
	private final ImageView mImageView;
	private String mUrl;
	private String mOurl;
	private String m_id;

	BookmarkItem3(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.history_item, this);
		mTextView = (TextView) findViewById(R.id.title);
		mUrlText = (TextView) findViewById(R.id.url);
		mImageView = (ImageView) findViewById(R.id.favicon);
	}

	String getName() {
		return mTextView.getText().toString();
	}

	String getUrl() {
		return mUrl;
	}

	String getOurl() {
		return mOurl;
	}

	String get_id() {
		return m_id;
	}

	void setName(String name) {
		mTextView.setText(name);
	}

	void setUrl(String url) {
		mUrlText.setText(url);
		mUrl = url;
	}

	void setOurl(String url) {
		mOurl = url;
	}

	void set_id(String id) {
		m_id = id;
	}

	/** Feeds show the feed icon. */
	void setFavicon() {
		mImageView.setImageResource(R.drawable.rss);
	}
}
