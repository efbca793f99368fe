/*
 * Collects the intent filters one app has registered and turns them into readable summaries: a
 * label and description from the package manager, plus sorted sets of categories, URI schemes,
 * host authorities, data-path patterns and MIME types. init must run first, because it creates the
 * list that add fills. Each set getter builds its set on first call and caches it. checkDetails
 * fills categories, schemes and authorities together, checkPatterns reuses those sets, and
 * checkDetails may in turn fill the MIME-type set. Filters added after a getter has run are not
 * reflected, since the cached set is then non-null.
 */
package net.allavan.angel;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.PatternMatcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

public class PackageInfo {
	private Context mContext = null;
	private PackageManager mPm = null;
	private ArrayList<IntentFilter> mIntentFilters = null;
	private String mPackageName = null;
	private String mLabel = null;
	private String mDescription = null;
	/**
	 * Null means not yet computed; an empty set means computed with nothing found.
	 */
	private TreeSet<String> mCategories = null;
	private TreeSet<String> mSchemes = null;
	private TreeSet<String> mAuthorities = null;
	private TreeSet<String> mDataPaths = null;
	private TreeSet<String> mDataTypes = null;
	private boolean mClearFlag = false;

	public void init(Context context, String packageName) {
		this.mContext = context;
		this.mPm = context.getPackageManager();
		this.mPackageName = packageName;
		this.mIntentFilters = new ArrayList<IntentFilter>();
		try {
			// If the package is not installed, the label falls back to the package name itself.
			ApplicationInfo appInfo = this.mPm.getApplicationInfo(packageName, 0);
			this.mLabel = appInfo.loadLabel(this.mPm).toString();
		} catch (PackageManager.NameNotFoundException e) {
			this.mLabel = packageName;
		}
	}

	public void add(IntentFilter filter) {
		this.mIntentFilters.add(filter);
	}

	public boolean getClearFlag() {
		return this.mClearFlag;
	}

	public void setClearFlag(boolean isClear) {
		this.mClearFlag = isClear;
	}

	public ArrayList<IntentFilter> getIntentFilters() {
		return this.mIntentFilters;
	}

	public String getPackageName() {
		return this.mPackageName;
	}

	public String getLabel() {
		return this.mLabel;
	}

	public String getDescription() {
		if (this.mDescription != null) {
			return this.mDescription;
		}

		// Looked up once and cached; a missing package and an app without a description both give
		// an empty string rather than null.
		try {
			ApplicationInfo appInfo = this.mPm.getApplicationInfo(this.mPackageName, 0);
			CharSequence cs = appInfo.loadDescription(this.mPm);
			this.mDescription = (cs == null) ? "" : cs.toString();
		} catch (PackageManager.NameNotFoundException e) {
			this.mDescription = "";
		}

		return this.mDescription;
	}

	public TreeSet<String> getCategories() {
		if (this.mCategories == null) {
			checkDetails();
		}
		return this.mCategories;
	}

	public TreeSet<String> getSchemes() {
		if (this.mSchemes == null) {
			checkDetails();
		}
		return this.mSchemes;
	}

	public TreeSet<String> getAuthorities() {
		if (this.mAuthorities == null) {
			checkDetails();
		}
		return this.mAuthorities;
	}

	public TreeSet<String> getDataPaths() {
		if (this.mDataPaths == null) {
			checkPatterns();
		}
		return this.mDataPaths;
	}

	public TreeSet<String> getDataTypes() {
		if (this.mDataTypes == null) {
			checkDataTypes();
		}
		return this.mDataTypes;
	}

	/**
	 * Joins the categories with commas, or the schemes if there are no categories, then adds " - "
	 * and the comma-joined authorities when any exist. For example, categories {"A","B"} with
	 * authorities {"h:80"} give "A,B - h:80", and all three sets empty give "".
	 */
	public String toSimpleString() {
		String ret = "";

		if (this.mCategories == null || this.mSchemes == null || this.mAuthorities == null) {
			checkDetails();
		}

		int index = 0;
		int cnt = 0;
		Iterator<String> it = null;

		if (this.mCategories.size() > 0) {
			cnt = this.mCategories.size();
			it = this.mCategories.iterator();
		} else if (this.mSchemes.size() > 0) {
			cnt = this.mSchemes.size();
			it = this.mSchemes.iterator();
		}

		if (it != null) {
			// Puts a comma after every item but the last; it is only set when the set has at least
			// one element, so the final next() always has one.
			for (index = 0; index < (cnt - 1); index++) {
				ret += it.next() + ",";
			}
			ret += it.next();
		}

		String authorities = "";
		if (this.mAuthorities.size() > 0) {
			cnt = this.mAuthorities.size();
			it = this.mAuthorities.iterator();
			for (index = 0; index < (cnt - 1); index++) {
				authorities += it.next() + ",";
			}
			authorities += it.next();
		}

		if (authorities.length() > 0) {
			ret += " - " + authorities;
		}

		return ret;
	}

	/**
	 * Rebuilds all three sets from scratch over every filter and assigns them together, so the
	 * three getters then all find non-null values.
	 */
	private void checkDetails() {
		TreeSet<String> categories = new TreeSet<String>();
		TreeSet<String> schemes = new TreeSet<String>();
		TreeSet<String> authorities = new TreeSet<String>();

		for (IntentFilter intentFilter : this.mIntentFilters) {
			checkDetails(intentFilter, categories, schemes, authorities);
		}

		this.mCategories = categories;
		this.mSchemes = schemes;
		this.mAuthorities = authorities;
	}

	/**
	 * Only HOME, DEFAULT and BROWSABLE categories are recognised, and authorities, schemes and
	 * types are examined only when DEFAULT or BROWSABLE is present. The sets passed in are shared
	 * across filters, so results build up over the whole list.
	 */
	private void checkDetails(IntentFilter intentFilter, TreeSet<String> categories, TreeSet<String> schemes,
			TreeSet<String> authorities) {
		boolean checkDetails = false;

		Iterator<String> categoryIterator = intentFilter.categoriesIterator();
		if (categoryIterator != null) {
			while (categoryIterator.hasNext()) {
				String cat = categoryIterator.next();
				if (cat.equals("android.intent.category.HOME")) {
					categories.add(this.mContext.getString(R.string.category_homelauncher));
				} else if (cat.equals("android.intent.category.DEFAULT")) {
					// A DEFAULT filter whose actions include WEB_SEARCH is also tagged as a
					// web-search app.
					if (0 < intentFilter.countActions()) {
						Iterator<String> actionIterator = intentFilter.actionsIterator();
						if (actionIterator != null) {
							while (actionIterator.hasNext()) {
								String action = actionIterator.next();
								if (action.equals("android.intent.action.WEB_SEARCH")) {
									categories.add(this.mContext.getString(R.string.category_websearch));
								}
							}
						}
					}
					checkDetails = true;
				} else if (cat.equals("android.intent.category.BROWSABLE")) {
					checkDetails = true;
				}
			}
		}

		if (checkDetails) {
			Iterator<IntentFilter.AuthorityEntry> authorityIterator = intentFilter.authoritiesIterator();
			if (authorityIterator != null) {
				while (authorityIterator.hasNext()) {
					IntentFilter.AuthorityEntry entry = authorityIterator.next();
					String auth = entry.getHost();
					int port = entry.getPort();
					// getPort returns -1 when the filter gives no port, so only explicit ports are
					// appended, e.g. host "h" with port 8080 becomes "h:8080".
					if (0 <= port) {
						auth = auth + ":" + port;
					}

					authorities.add(auth);
				}
			}

			Iterator<String> schemeIterator = intentFilter.schemesIterator();
			if (schemeIterator != null) {
				while (schemeIterator.hasNext()) {
					String scheme = schemeIterator.next();
					schemes.add(scheme);
					// Web client versus web browser depends on the authorities gathered so far,
					// including those from earlier filters.
					if (scheme.equals("http") || scheme.equals("https")) {
						if (0 < authorities.size()) {
							categories.add(this.mContext.getString(R.string.category_webclient));
						} else {
							categories.add(this.mContext.getString(R.string.category_webbrowser));
						}
					} else if (scheme.equals("ftp")) {
						categories.add(this.mContext.getString(R.string.category_ftpclient));
					} else if (scheme.equals("ssh")) {
						categories.add(this.mContext.getString(R.string.category_sshclient));
					} else if (scheme.equals("mailto")) {
						categories.add(this.mContext.getString(R.string.category_mailer));
					}
				}
			}

			// With no scheme gathered yet, the category comes from the MIME types of all filters;
			// a negative resource id from MimeType adds nothing.
			if (schemes.size() == 0) {
				checkDataTypes();
				MimeType mimetype = MimeType.getSingleton();
				int resId = mimetype.getCategoryResId(this.mDataTypes);
				if (0 <= resId) {
					categories.add(this.mContext.getString(resId));
				}
			}
		}
	}

	private void checkPatterns() {
		TreeSet<String> patterns = new TreeSet<String>();
		for (IntentFilter intentFilter : this.mIntentFilters) {
			checkPatterns(intentFilter, patterns);
		}
		this.mDataPaths = patterns;
	}

	/**
	 * Combines this filter's paths with the schemes and authorities gathered over all filters, not
	 * just this one, so nothing is produced when no scheme was found anywhere.
	 */
	private void checkPatterns(IntentFilter intentFilter, TreeSet<String> patterns) {
		if (this.mCategories == null || this.mSchemes == null || this.mAuthorities == null) {
			checkDetails();
		}

		if (mSchemes.size() > 0) {
			Iterator<PatternMatcher> pathIterator = intentFilter.pathsIterator();
			if (pathIterator != null) {
				while (pathIterator.hasNext()) {
					PatternMatcher patternMatcher = pathIterator.next();
					String pattern = patternMatcher.getPath();
					switch (patternMatcher.getType()) {
					case PatternMatcher.PATTERN_LITERAL:
						pattern = "*" + pattern + "*";
						break;
					default:
						break;
					}

					Iterator<String> schemeIterator = mSchemes.iterator();
					if (schemeIterator != null) {
						while (schemeIterator.hasNext()) {
							String prefix = schemeIterator.next() + "://";

							if (this.mAuthorities.size() == 0) {
								if (pattern.startsWith("*")) {
									patterns.add(prefix + "*/" + pattern);
								} else {
									patterns.add(prefix + "*" + pattern);
								}
							} else {
								Iterator<String> authorityIterator = this.mAuthorities.iterator();
								if (authorityIterator != null) {
									while (authorityIterator.hasNext()) {
										patterns.add(prefix + authorityIterator.next() + pattern);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	private void checkDataTypes() {
		TreeSet<String> types = new TreeSet<String>();
		for (IntentFilter intentFilter : this.mIntentFilters) {
			checkDataTypes(intentFilter, types);
		}
		this.mDataTypes = types;
	}

	private void checkDataTypes(IntentFilter intentFilter, TreeSet<String> types) {
		Iterator<String> typeIterator = intentFilter.typesIterator();
		if (typeIterator != null) {
			while (typeIterator.hasNext()) {
				types.add(typeIterator.next());
			}
		}
	}
}
