package net.allavan.angel;

import android.content.Context;

/**
 * The history row view: BookmarkItem2 under the name BrowserHistoryPage and copyTo use.
 */
class BookmarkItem extends BookmarkItem2 {

	BookmarkItem(Context context) {
		super(context);
	}
}
