/*
 * Opens files from the app's private files directory for reading, chosen by the last segment of
 * the requested URI, and reports a MIME type from that name. The other provider operations do
 * nothing and report no rows.
 */
package net.allavan.angel;

import java.io.File;
import java.io.FileNotFoundException;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

/**
 * Serves the app's private files read-only as content://net.allavan.angel/<file>, which
 * ReadLater and Memo2 share and show.
 */
public class PrivateFileProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		// Returning true reports that setup succeeded; nothing is prepared ahead, because each
		// openFile call resolves its own file.
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only the last path segment is used, so segments before it never select a subfolder.
		File file = new File(getContext().getFilesDir(), uri.getLastPathSegment());
		// Directories and absent names both fail here, so callers get FileNotFoundException rather
		// than a descriptor for a non-file.
		if (!file.isFile()) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// Any name not ending in .jpg, for example one ending in .png, is reported as text/html.
		return uri.getLastPathSegment().endsWith(".jpg") ? "image/jpeg" : "text/html";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
