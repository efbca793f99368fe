/*
 * Lists the packages that hold preferred (default) activities and opens the system app-details
 * screen, where those defaults can be cleared. loadList reads preferred activities on a worker
 * thread and groups their intent filters by package into PackageInfo entries. It then posts the
 * result back through a Handler to replace mDefaultApps and invalidate the adapter.
 * ActivityListAdapter reads mDefaultApps through getDefaultApps whenever it counts or draws rows.
 * mState decides whether resuming reloads: a tap leaves it DEFAULT so the list is read again,
 * while a long press to the info screen sets SHOWING_DETAILS so the next resume skips the reload
 * once.
 */
package net.allavan.angel;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.TreeMap;

public class PriApplist extends ListActivity {

	public static final int DIALOG_ID_ABOUT = 1;

	/**
	 * Values for mState, which onResume reads to decide whether to reload the list.
	 */
	enum State {
		DEFAULT, CLEARING_DEFAULTAPPS, SHOWING_DETAILS,
	}

	/**
	 * Two class names for the Settings app-details screen; startApplicationDetails tries the one
	 * matching the running SDK first and the other on failure.
	 */
	private static final String INSTALLEDAPPDEFAILTS_CLASSNAME_FROYO = "com.android.settings.InstalledAppDetails";
	private static final String INSTALLEDAPPDEFAILTS_CLASSNAME_GINGERBREAD = "com.android.settings.applications.InstalledAppDetails";
	private static final String INSTALLEDAPPDEFAILTS_PACKAGENAME = "com.android.settings";
	/**
	 * Request code for both app-details launches.
	 */
	private static final int SETTINGS_INSTALLED_APP_DETAULS = 1;

	private PackageManager mPm;
	/**
	 * Shared with the adapter through getDefaultApps and changed only on the main thread: the
	 * clear in loadList and the Runnable posted from the worker.
	 */
	private ArrayList<PackageInfo> mDefaultApps;
	private Handler mHandler = new Handler();
	private State mState = State.DEFAULT;
	private ActivityListAdapter mAdapter;
	private TextView pri_main_text;

	public ArrayList<PackageInfo> getDefaultApps() {
		return mDefaultApps;
	}

	/**
	 * Takes a string resource id; 0 or a negative id clears the text. Nothing happens if the empty
	 * view is not a TextView, including when there is none, since instanceof is false for null.
	 */
	protected void setEmptyViewText(int id) {
		View emptyView = getListView().getEmptyView();
		if (emptyView instanceof TextView) {
			TextView textView = (TextView) emptyView;
			if (id > 0) {
				textView.setText(id);
			} else {
				textView.setText(null);
			}
		}
	}

	/**
	 * Keeps a copy of the current list so clear flags set before the reload can be carried over.
	 * The list is emptied at once and refilled with the worker thread's result.
	 */
	public void loadList(final Handler handler) {
		// Clears any earlier no-default message so it does not show while the reload runs.
		setEmptyViewText(0);
		// The snapshot is needed because the worker reads the old clear flags after mDefaultApps
		// has been emptied.
		@SuppressWarnings("unchecked")
		final ArrayList<PackageInfo> oldDefaultApps = (ArrayList<PackageInfo>) mDefaultApps
				.clone();
		mDefaultApps.clear();

		new Thread(new Runnable() {
			public void run() {
				ArrayList<IntentFilter> intentFilters = new ArrayList<IntentFilter>();
				ArrayList<ComponentName> componentNames = new ArrayList<ComponentName>();
				// Fills both lists in parallel, so entry i of intentFilters belongs to entry i of
				// componentNames; the null package name asks for every package.
				mPm.getPreferredActivities(intentFilters, componentNames, null);
				// Keyed by package name, so filters from one package merge into one entry: two
				// filters from the same package give a single PackageInfo holding both. The result
				// is sorted by package name.
				TreeMap<String, PackageInfo> apps = new TreeMap<String, PackageInfo>();
				for (int i = 0; i < componentNames.size(); ++i) {
					ComponentName c = componentNames.get(i);
					IntentFilter f = intentFilters.get(i);
					String packageName = c.getPackageName();
					PackageInfo pkgInfo = apps.get(packageName);
					if (pkgInfo == null) {
						pkgInfo = new PackageInfo();

						pkgInfo.init(getBaseContext(), packageName);
						pkgInfo.add(f);
						apps.put(packageName, pkgInfo);
					} else {
						pkgInfo.add(f);
					}
				}

				// Clear flags carry over by package name only. Packages that no longer have
				// defaults drop out, and no flag is switched off here.
				for (PackageInfo oldPkgInfo : oldDefaultApps) {
					if (oldPkgInfo.getClearFlag()) {
						PackageInfo pkgInfo = apps.get(oldPkgInfo
								.getPackageName());
						if (pkgInfo != null) {
							pkgInfo.setClearFlag(true);
						}
					}
				}

				// The list and the view change on the handler's thread. Each result replaces the
				// list, so overlapping reloads add nothing twice. An empty result hides the header
				// text and shows the no-default message instead.
				handler.post(new Runnable() {
					public void run() {
						mDefaultApps.clear();
						mDefaultApps.addAll(apps.values());
						if (mDefaultApps.size() == 0) {
							pri_main_text.setVisibility(View.GONE);
							setEmptyViewText(R.string.no_default_action);
						} else {
							pri_main_text.setVisibility(View.VISIBLE);
						}
						mAdapter.notifyDataSetInvalidated();
					}
				});
			}
		}).start();
	}

	/**
	 * Returns 1 after launching the details screen and posting a toast hint 500 ms later, or 0
	 * when the list is empty. Resetting mState to DEFAULT makes the next onResume reload the list.
	 */
	public int clearDefaultApps(PackageInfo pkgInfo) {
		final PriApplist applist = this;
		if (mDefaultApps.size() > 0) {
			mState = State.DEFAULT;
			startApplicationDetails(pkgInfo.getPackageName());
			mHandler.postDelayed(new Runnable() {
				public void run() {
					Toast.makeText(applist, R.string.toast_cleardefaultapp,
							Toast.LENGTH_LONG).show();
				}
			}, 500);
			return 1;
		}

		return 0;
	}

	/**
	 * If both launches fail, the second ActivityNotFoundException is not caught and reaches the
	 * caller.
	 */
	private void startApplicationDetails(String packageName) {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			try {
				startApplicationDetailsForFroyo(packageName);
			} catch (ActivityNotFoundException e) {
				startApplicationDetailsForGingerbread(packageName);
			}
		} else { // Gingerbread or later
			try {
				startApplicationDetailsForGingerbread(packageName);
			} catch (ActivityNotFoundException e) {
				startApplicationDetailsForFroyo(packageName);
			}
		}
	}

	private void startApplicationDetailsForFroyo(String packageName)
			throws ActivityNotFoundException {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName(INSTALLEDAPPDEFAILTS_PACKAGENAME,
				INSTALLEDAPPDEFAILTS_CLASSNAME_FROYO);
		// The older details screen takes the package name as the "pkg" extra.
		intent.putExtra("pkg", packageName);
		startActivityForResult(intent, SETTINGS_INSTALLED_APP_DETAULS);
	}

	private void startApplicationDetailsForGingerbread(String packageName)
			throws ActivityNotFoundException {
		// The later details screen takes the package name as a package: URI instead of an extra.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts(
				"package", packageName, null));
		intent.setClassName(INSTALLEDAPPDEFAILTS_PACKAGENAME,
				INSTALLEDAPPDEFAILTS_CLASSNAME_GINGERBREAD);
		startActivityForResult(intent, SETTINGS_INSTALLED_APP_DETAULS);
	}

	private void startDefaultAppInfoActivity(PackageInfo pkgInfo) {
		// Hands the entry over through PriAppinfo's static field, not through an intent extra.
		PriAppinfo.sPackageInfo = pkgInfo;
		Intent intent = new Intent(this, PriAppinfo.class);
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pri_main);
		pri_main_text = (TextView) findViewById(R.id.pri_main_text);

		mPm = getPackageManager();
		mDefaultApps = new ArrayList<PackageInfo>();

		mAdapter = new ActivityListAdapter(this);
		setListAdapter(mAdapter);
		listView = getListView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View view, int position,
					long id) {
				// clearDefaultApps puts this back to DEFAULT when it launches the details screen.
				mState = State.SHOWING_DETAILS;
				Object selectedItem = av.getItemAtPosition(position);
				if (selectedItem instanceof PackageInfo) {
					clearDefaultApps((PackageInfo) selectedItem);
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> av, View view,
					int position, long id) {
				Object selectedItem = av.getItemAtPosition(position);
				if (selectedItem instanceof PackageInfo) {
					mState = State.SHOWING_DETAILS;
					startDefaultAppInfoActivity((PackageInfo) selectedItem);
					return true;
				}
				// Not consuming the long press lets rows without a PackageInfo behave as usual.
				return false;
			}
		});
	}
	ListView listView;

	@Override
	protected void onResume() {
		super.onResume();
		// The first resume after onCreate finds DEFAULT and does the initial load. SHOWING_DETAILS
		// skips one reload and resets the state. CLEARING_DEFAULTAPPS falls to default and does
		// nothing.
		switch (mState) {
		case DEFAULT:
			loadList(mHandler);
			break;
		case SHOWING_DETAILS:
			mState = State.DEFAULT;
			break;
		default:
			break;
		}
	}

	/**
	 * Holds no copy of the data; rows come straight from the activity's list, so the adapter must
	 * be notified after that list changes.
	 */
	class ActivityListAdapter extends BaseAdapter {
		private PriApplist mContext;
		private LayoutInflater mInflater;

		class Holder {
			ImageView icon;
			TextView packagename;
			TextView category;
		}

		public ActivityListAdapter(PriApplist context) {
			mContext = context;
			mInflater = mContext.getLayoutInflater();
			// Assigns the outer activity's mPm, the same field onCreate sets.
			mPm = mContext.getPackageManager();
		}

		public int getCount() {
			return mContext.getDefaultApps().size();
		}

		public Object getItem(int position) {
			int count = mContext.getDefaultApps().size();
			// A position at or past the end gives null, which the click listeners reject through
			// their instanceof checks.
			if (count >= 0 && position < count) {
				return mContext.getDefaultApps().get(position);
			}
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			Holder holder;
			// Reused rows keep their Holder as the view tag, so findViewById runs only when a row
			// is first inflated.
			if (convertView == null) {
				v = mInflater.inflate(R.layout.pri_item, null);
				holder = new Holder();
				holder.icon = (ImageView) v.findViewById(R.id.icon);
				holder.packagename = (TextView) v
						.findViewById(R.id.packagename);
				holder.category = (TextView) v.findViewById(R.id.category);
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (Holder) v.getTag();
			}

			PackageInfo pkgInfo = mContext.getDefaultApps().get(position);
			holder.packagename.setText(pkgInfo.getLabel());
			holder.category.setText(pkgInfo.toSimpleString());
			try {
				holder.icon.setImageDrawable(mPm.getApplicationIcon(pkgInfo
						.getPackageName()));
			} catch (PackageManager.NameNotFoundException e) {
				holder.icon.setImageResource(android.R.drawable.sym_def_app_icon);
			}
			return v;
		}

	}

}
