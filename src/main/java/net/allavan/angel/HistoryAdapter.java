/*
 * Shows tab history entries held as string maps, one row per map, with the entry's title and URL.
 * The keys read are tabhistory_title, tabhistory_url, tabhistory_current and tabhistory_ct, and
 * getUrl, getCt and getCu return those values by position. A row whose tabhistory_current is "YES"
 * gets a dark blue background; every other row is black.
 */
package net.allavan.angel;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater inflater;
	/**
	 * The caller's list is used as given, not copied, so later changes to it appear when the list
	 * view asks again.
	 */
	private List<HashMap<String, String>> fillMaps;

// コンストラクタ	
	public HistoryAdapter(Context context, List<HashMap<String, String>> tmpMaps) {
		mContext = context;
		fillMaps = tmpMaps;
		this.inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
	}	

	public int getCount() {
		return fillMaps.size();
	}
	
	public Object getItem(int position) {
		return fillMaps.get(position);
	}	
	
	public String getUrl(int position) {
		return fillMaps.get(position).get("tabhistory_url");
	}	
	
	public String getCt(int position) {
		return fillMaps.get(position).get("tabhistory_ct");
	}	
	
	public String getCu(int position) {
		return fillMaps.get(position).get("tabhistory_current");
	}
	
	/**
	 * The position serves as the id, so an entry's id changes when entries move.
	 */
	public long getItemId(int position) {
		return position;
	}
		
	/**
	 * Reuses convertView when given and inflates tab_history only otherwise.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
	    View v;  
	    if (convertView != null) {
	        v = convertView;
	    } else {
	    	v = inflater.inflate(R.layout.tab_history, null);
	    }
	    
		Map<String, String> data = fillMaps.get(position);
		
        TextView p_tv1 = (TextView) v.findViewById(R.id.tabhistory_title); 
        p_tv1.setText(data.get("tabhistory_title")); 		
		
        TextView p_tv2 = (TextView) v.findViewById(R.id.tabhistory_url); 
        p_tv2.setText(data.get("tabhistory_url")); 
        
        // Every map must hold tabhistory_current, because equals is called on its value. Both
        // branches set the color, so a recycled row does not keep an old highlight.
        if (data.get("tabhistory_current").equals("YES")) {
        	v.setBackgroundColor(Color.rgb( 0, 0, 64));
        } else {
        	v.setBackgroundColor(Color.BLACK);
        }
	    return v;
	}
}
