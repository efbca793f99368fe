package net.allavan.angel;

import java.util.ArrayList;
import java.util.List;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Picks the app that opens the URL given in URL (OthBrowser3's rule at POSITION): the first row
 * is "none", the others the apps that take VIEW of a web page. The result carries URL, POSITION,
 * TEXT1 (package, "" for none), TEXT2 (activity class) and TEXT3 (title).
 */
public class OthBrowser4 extends ListActivity {

	private final List<ResolveInfo> apps = new ArrayList<ResolveInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PackageManager pm = getPackageManager();
		String url = getIntent().getStringExtra("URL");
		Uri uri = Uri.parse(url.contains("://") ? url : "http://" + url);
		apps.addAll(pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW, uri), 0));
		List<String> labels = new ArrayList<String>();
		labels.add(getString(R.string.pt_title3));
		for (ResolveInfo ri : apps) {
			labels.add(ri.loadLabel(pm).toString());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = new Intent();
		i.putExtra("URL", getIntent().getStringExtra("URL"));
		i.putExtra("POSITION", getIntent().getIntExtra("POSITION", 0));
		if (position == 0) {
			i.putExtra("TEXT1", "");
			i.putExtra("TEXT2", "");
			i.putExtra("TEXT3", getString(R.string.pt_title3));
		} else {
			ResolveInfo ri = apps.get(position - 1);
			i.putExtra("TEXT1", ri.activityInfo.packageName);
			i.putExtra("TEXT2", ri.activityInfo.name);
			i.putExtra("TEXT3", ri.loadLabel(getPackageManager()).toString());
		}
		setResult(RESULT_OK, i);
		finish();
	}
}
