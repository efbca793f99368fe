/*
 * Shows a details screen for one app: icon, label and package name, then its categories, URI
 * schemes, MIME types and data-path patterns, one per line. The data comes from the static
 * sPackageInfo, which must be set before the activity starts. Sections with nothing to show are
 * removed from the layout, while an empty category list shows a placeholder text instead.
 */
package net.allavan.angel;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.TreeSet;

public class PriAppinfo extends Activity {
	public static PackageInfo sPackageInfo = null;

	private void loadDetailInfo() {
		loadCategories();
		loadSchemes();
		loadMimeTypes();
		loadDataPaths();
	}

	private void loadCategories() {
		String categories = getStringFromTreeSet(sPackageInfo.getCategories());
		if (categories == null || categories.equals("")) {
			// An empty category set gives null from getStringFromTreeSet, so the placeholder
			// replaces it; -1 as the group id means there is no group row to hide.
			categories = (String)getText(R.string.category_nocategorized);
		}
		setProperty(R.id.category, -1, categories);
	}

	private void loadSchemes() {
		String schemes = getStringFromTreeSet(sPackageInfo.getSchemes());
		setProperty(R.id.schemes, R.id.schemes_group, schemes);
	}

	private void loadMimeTypes() {
		String types = getStringFromTreeSet(sPackageInfo.getDataTypes());
		setProperty(R.id.mime_types, R.id.mime_types_group, types);
	}

	private void loadDataPaths() {
		String pattern = getStringFromTreeSet(sPackageInfo.getDataPaths());
		setProperty(R.id.data_patterns, R.id.data_patterns_group, pattern);
	}

	/**
	 * A non-negative groupViewId names the row's container; null text removes that container from
	 * its parent so the empty section takes no space.
	 */
	private void setProperty(int textViewId, int groupViewId, String text) {
		TextView textView = (TextView)findViewById(textViewId);

		View groupView = null;
		if (groupViewId >= 0) {
			groupView = findViewById(groupViewId);
		}

		textView.setText(text);

		if (groupView != null) {
			if (text == null) {
				ViewGroup parent = (ViewGroup)groupView.getParent();
				parent.removeView(groupView);
			} else {
				groupView.setVisibility(View.VISIBLE);
			}
		}

		if (groupView != null) {
			groupView.setVisibility(text == null ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/**
	 * Returns null for an empty set so callers can tell "nothing" from text; otherwise {"a","b"}
	 * gives "+ a\n+ b" with no trailing newline.
	 */
	private String getStringFromTreeSet(TreeSet<String> treeset) {
		String ret = null;

		Iterator<String> it = null;

		int cnt = 0;
		if (treeset.size() > 0) {
			cnt = treeset.size();
			it = treeset.iterator();
			ret = "";
		}

		if (it != null) {
			for (int i = 0; i < (cnt - 1); i++) {
				ret += "+ " + it.next() + "\n";
			}
			ret += "+ " + it.next();
		}

		return ret;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Checked before super.onCreate, so a missing sPackageInfo fails at once with a
		// RuntimeException.
		if (sPackageInfo == null) {
			throw new RuntimeException();
		}

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pri_info);

		PackageManager pm = this.getPackageManager();

		ImageView appIcon = (ImageView) findViewById(R.id.app_icon);
		try {
			// An app that cannot be found shows the system default app icon instead.
			appIcon.setImageDrawable(pm.getApplicationIcon(sPackageInfo.getPackageName()));
		} catch (PackageManager.NameNotFoundException e) {
			appIcon.setImageResource(android.R.drawable.sym_def_app_icon);
		}

		TextView appName = (TextView) findViewById(R.id.app_name);
		appName.setText(sPackageInfo.getLabel());

		TextView appPackageName = (TextView) findViewById(R.id.app_packagename);
		appPackageName.setText(sPackageInfo.getPackageName());

		Button closeButton = (Button)findViewById(R.id.dialog_close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		loadDetailInfo();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
