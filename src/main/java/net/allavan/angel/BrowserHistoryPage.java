/*
 * Lists browser history rows with at least one visit as an expandable list, with one group per
 * DateSorter day bin that has rows. HistoryAdapter keeps a single cursor sorted newest first and
 * an array of row counts per bin. Group positions are mapped to bins by skipping empty bins, and a
 * child's cursor row is found by adding the counts of the earlier bins. A ContentObserver on the
 * cursor requeries, rebuilds the counts and notifies the list whenever the data changes. Picking a
 * row hands its URL back as the activity result and finishes.
 */
package net.allavan.angel;

import android.app.ExpandableListActivity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DateSorter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.Vector;

public class BrowserHistoryPage extends ExpandableListActivity {
    /**
     * The Handler is created on the thread that builds the adapter in onCreate, so onChange runs
     * on that thread.
     */
    private class ChangeObserver extends ContentObserver {
        public ChangeObserver() {
            super(new Handler());
        }
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
        @Override
        public void onChange(boolean selfChange) {
            mAdapter.refreshData();
        }
    }
    
    private class HistoryAdapter implements ExpandableListAdapter {
        /**
         * Cursor over the matching history rows, newest first: column 1 is the URL, 3 the date and
         * 5 the name shown.
         */
        Cursor mCursor;
        Vector<DataSetObserver> mObservers;
        /**
         * Row count for each DateSorter bin, indexed by bin rather than by group position.
         */
        int[] mItemMap;
        /**
         * Number of bins holding at least one row, which is also the group count.
         */
        int mNumberOfBins;
        
        HistoryAdapter() {
           mObservers = new Vector<DataSetObserver>();
            // managedQuery ties the cursor to the activity lifecycle, and "date DESC" keeps each
            // bin's rows contiguous, which buildMap and getChildView rely on.
            mCursor = managedQuery(ABrowser.BOOKMARKS_URI, ABrowser.HISTORY_PROJECTION,
                    "visits > 0 ", null,
                    "date DESC");
            buildMap();
            mCursor.registerContentObserver(new ChangeObserver());
        }
        
        void refreshData() {
        	try {
        		// Exceptions are caught, so the observers are not notified when the requery or the
        		// rebuild fails.
        		mCursor.requery();
        		buildMap();
        		for (DataSetObserver o : mObservers) {
        			o.onChanged();
        		}
        	} catch (Exception e) {}
        }
        
        /**
         * Counts the rows per bin in one pass. Because rows come newest first, the bin index never
         * decreases, so a higher index starts a new group. On reaching the last bin, every
         * remaining row belongs there: with 10 rows and the cursor at position 6, that bin gets 10
         * - 6 = 4 rows and the loop stops.
         */
        private void buildMap() {
            int[] itemMap = new int[DateSorter.DAY_COUNT];
            for (int i = 0; i < DateSorter.DAY_COUNT; i++) {
                itemMap[i] = 0;
            }
            mNumberOfBins = 0;
            int savedSection = -1;
            if (mCursor.moveToFirst() && mCursor.getCount() > 0) {
                while (mCursor.isAfterLast() == false) {
                    long date = mCursor.getLong(3);
                    int section = mDateSorter.getIndex(date);
                    if (section > savedSection) {
                        mNumberOfBins++;
                        if (section == DateSorter.DAY_COUNT - 1) {
                            itemMap[section] = mCursor.getCount() -
                                    mCursor.getPosition();
                            break;
                        }
                        savedSection = section;
                    }
                    // The first row always enters the branch above, so savedSection is a valid bin
                    // index by this point.
                    itemMap[savedSection]++;
                    mCursor.moveToNext();
                }
            }
            mItemMap = itemMap;
        }

        /**
         * Converts a visible group index to a bin index, and throws AssertionError outside 0 to
         * DAY_COUNT - 1. When every bin has rows, or none does, the two indexes are equal.
         * Otherwise empty bins are skipped: with counts 3, 0, 2 at the start, group 1 counts bin
         * 0, skips empty bin 1 and returns bin 2.
         */
        private int groupPositionToArrayPosition(int groupPosition) {
            if (groupPosition < 0 || groupPosition >= DateSorter.DAY_COUNT) {
                throw new AssertionError("group position out of range");
            }
            
            int arrayPosition;
            if (DateSorter.DAY_COUNT == mNumberOfBins || mNumberOfBins == 0) {
                arrayPosition = groupPosition;
            } else {
                arrayPosition = -1;
                while (groupPosition > -1) {
                    arrayPosition++;
                    if (mItemMap[arrayPosition] != 0) {
                        groupPosition--;
                    }
                }
            }
            return arrayPosition;
        }

        public int getGroupCount() {
            return mNumberOfBins;
        }

        public int getChildrenCount(int groupPosition) {
            return mItemMap[groupPositionToArrayPosition(groupPosition)];
        }

        public Object getGroup(int groupPosition) {
            // we don't use this
            return null;
        }

        public Object getChild(int groupPosition, int childPosition) {
            // we don't use this
            return null;
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public long getChildId(int groupPosition, int childPosition) {
            // Packs both positions into one id: child 2 in group 1 gives (2 << 3) + 1 = 17, and
            // the ids stay distinct while groupPosition is below 8.
            return (childPosition << 3) + groupPosition;
        }

        public boolean hasStableIds() {
            return true;
        }        
        public void registerDataSetObserver(DataSetObserver observer) {
            mObservers.add(observer);
        }
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mObservers.remove(observer);
        }
        public void onGroupExpanded(int groupPosition) {
        }
        public void onGroupCollapsed(int groupPosition) {
        }        
        public long getCombinedChildId(long groupId, long childId) {
            return childId;
        }
        public long getCombinedGroupId(long groupId) {
            return groupId;
        }
        public boolean isEmpty() {
            // Empty means the cursor has no rows at all, which lets the list show the empty view
            // set in onCreate.
            return mCursor.getCount() == 0;
        }
        
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            int arrayPosition = groupPositionToArrayPosition(groupPosition);
            BookmarkItem item;
            if (convertView != null && convertView instanceof BookmarkItem) {
                item = (BookmarkItem) convertView;
            } else {
                item = new BookmarkItem(BrowserHistoryPage.this);
                // Extra left padding is added only when the view is first created, so recycled
                // views do not build up indentation.
                item.setPadding(item.getPaddingLeft() + 10,
                        item.getPaddingTop(),
                        item.getPaddingRight(),
                        item.getPaddingBottom());
            }

            // The cursor row is the child index plus the counts of all earlier bins: child 1 of
            // bin 2, with counts 3 and 0 before it, is row 3 + 0 + 1 = 4.
            int offset = childPosition;
            for (int i = 0; i < arrayPosition; i++) {
                offset += mItemMap[i];
            }
            mCursor.moveToPosition(offset);
            item.setName(mCursor.getString(5));
            String url = mCursor.getString(1);
            item.setUrl(url);
            // Backgrounds alternate by child index within the group.
            if ( (childPosition % 2) == 0 ) {
                item.setBackgroundResource(R.drawable.boo_back4);
            } else {
                item.setBackgroundResource(R.drawable.boo_back5);
            }
            return item;
        }

        public boolean areAllItemsEnabled() {
            return true;
        }

        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            int arrayPosition = groupPositionToArrayPosition(groupPosition);
            TextView item;
            if (convertView != null && convertView instanceof TextView) {
                item = (TextView) convertView;
            } else {
              item = (TextView) LayoutInflater.from(BrowserHistoryPage.this)
                        .inflate(R.layout.history_header, null);
            }
            // The header label comes from the bin index, so a group keeps its own day label when
            // earlier bins are empty.
            item.setText(mDateSorter.getLabel(arrayPosition));
            return item;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    private DateSorter mDateSorter;
    private HistoryAdapter mAdapter;

    /**
     * Returns the URL as BACK_URL and the new-tab flag as NEW_TAB in the result, then closes.
     */
    private void loadUrl(String url,boolean tab) {
        Intent intent = new Intent();
        intent.putExtra("BACK_URL", url);
        intent.putExtra("NEW_TAB", tab);
        setResultToParent(RESULT_OK, intent);
        finish();
    }
    
    /**
     * Puts the text on the clipboard with MIME type text/uri-list and ignores any failure.
     */
    private void copy(CharSequence text) {
        try {
            ClipData.Item item = new ClipData.Item(text);
	    	String[] mimeType = {"text/uri-list"};
	        ClipData cd = new ClipData(new ClipDescription("text_data", mimeType),item);
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(cd);
        } catch (Exception e) {}
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setTitle(R.string.browser_history);
        mDateSorter = new DateSorter(this);        
        mAdapter = new HistoryAdapter();
        setListAdapter(mAdapter);
        final ExpandableListView list = getExpandableListView();
        list.setOnCreateContextMenuListener(this);
        // The empty view is added over the whole content and registered with the list, which shows
        // it while the adapter is empty.
        View v = LayoutInflater.from(this).inflate(R.layout.empty_history, null);
        addContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        list.setEmptyView(v);

        // Expanding the first group is posted so it runs after the list is laid out, and the count
        // is checked again at that time because a refresh may have changed it.
        if (list.getExpandableListAdapter().getGroupCount() > 0) {
            list.post(new Runnable() {
                public void run() {
                    if (list.getExpandableListAdapter().getGroupCount() > 0) {
                        list.expandGroup(0);
                    }
                }
            });
        }
        // Sets the result to cancelled by default, so leaving without picking a row returns no
        // URL.
        setResultToParent(RESULT_CANCELED, null);
    }
    	
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
	
    public void menu_2000() {
    	// Clears the stored history and searches through ABrowser, then refreshes the adapter
    	// directly.
    	ABrowser.clearHistory(getContentResolver());
		ABrowser.clearSearches(getContentResolver());		
		mAdapter.refreshData();
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
    	ExpandableListView.ExpandableListContextMenuInfo i = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
    	// The menu is built only for child rows, which are BookmarkItem views, and not for group
    	// headers.
    	if (i.targetView instanceof BookmarkItem) {
    		menu.setHeaderTitle(((BookmarkItem) i.targetView).getName());    		
    		menu.add(0, 2100 , 0, R.string.mva_msg1);
    		menu.add(0, 2101, 0, R.string.mva_msg2);
    		menu.add(0, 2102 , 0, R.string.mva_msg3);
    		menu.add(0, 2103, 0, R.string.mva_msg4);    
    		menu.add(0, 2104, 0, R.string.mva_msg5);    		
    		super.onCreateContextMenu(menu, v, menuInfo);
    	}
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ExpandableListView.ExpandableListContextMenuInfo i = (ExpandableListView.ExpandableListContextMenuInfo) item
                .getMenuInfo();
    	// targetView is a BookmarkItem here, because the menu is only built for those rows.
    	String url = ((BookmarkItem)i.targetView).getUrl();
    	String title = ((BookmarkItem)i.targetView).getName();
        switch (item.getItemId()) {
        // 2100 opens the URL in a new tab; 2101 and 2102 copy the URL and the name; 2103 shares
        // the URL as plain text; 2104 removes the URL from history through ABrowser and refreshes
        // the list.
        case 2100:
        	loadUrl(url,true);        	
        	return true;
        case 2101:         
        	copy(url); 
        	return true;
        case 2102:         
        	copy(title); 
        	return true;
        case 2103:
        	Intent share_i = new Intent(Intent.ACTION_SEND);
            share_i.setType("text/plain");            
            share_i.putExtra(Intent.EXTRA_TEXT,url);
            // If no app can handle the share intent, the ActivityNotFoundException is ignored.
            try {
                startActivityForResult(share_i, 9);
            } catch (ActivityNotFoundException e) {}
            return true;  
        case 2104:
        	ABrowser.deleteFromHistory(getContentResolver(), url);
        	mAdapter.refreshData();
        	return true;              	
        }
        return super.onContextItemSelected(item);    	
    }
    
    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
            int groupPosition, int childPosition, long id) {
        if (v instanceof BookmarkItem) {
        	final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(BrowserHistoryPage.this);        
        	// The "alway_new" preference, false by default, decides whether the URL opens in a new
        	// tab.
        	loadUrl(((BookmarkItem) v).getUrl(),prefs.getBoolean("alway_new", false));
            return true;
        }
        return false;
    }
    /**
     * When this activity is embedded in a parent such as a tab host, the result is set on the
     * parent, because the caller receives the parent's result.
     */
    private void setResultToParent(int resultCode, Intent data) {
        (getParent() == null ? this : getParent()).setResult(resultCode,
                data);
    }
}
