/*
 * Binds HatebuStatus items to rows of the given layout, reusing recycled views. Each row shows the
 * user name in bold, the tags, and the comment in bold italic serif. The comment is red when
 * Midoku is "0" and black otherwise. Rows alternate between two background drawables by even and
 * odd position.
 */
package net.allavan.angel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class HatebuAdapter extends ArrayAdapter<HatebuStatus> {
	
//	項目リスト
	private ArrayList<HatebuStatus> items;
	
//	Row layoutのID
	private int textViewResourceId;
	
//	Row layoutを展開するため
	private LayoutInflater inflater;
	
// コンストラクタ	
	public HatebuAdapter(Context context, int textViewResourceId, ArrayList<HatebuStatus> items) {
		// The caller's list is kept as items, so getView reads whatever that list holds at the
		// time.
		super(context, textViewResourceId, items);
		this.items = items;
		this.textViewResourceId = textViewResourceId;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
	}	
	
// getView()のオーバーライド	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view;
		
		if (convertView != null) {
			view = convertView;
		} else {	    
			view = inflater.inflate(textViewResourceId, null);
		}	  
		HatebuStatus contact = items.get(position);
		
		
		if (contact != null) {
			TextView nameText = (TextView)view.findViewById(R.id.nametext);
			nameText.setTypeface(Typeface.DEFAULT_BOLD);
			if (nameText != null) {
				nameText.setText(contact.getName());
			}
			TextView tagText = (TextView)view.findViewById(R.id.tagtext);
			if (tagText != null) {
				tagText.setText(contact.getTag());
			}
			TextView comText = (TextView)view.findViewById(R.id.comtext);
			comText.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC));
			// Hatebu never calls setMidoku, so its comments keep the default "1" and show in
			// black.
			if (contact.getMidoku().equals("0")) {
				comText.setTextColor(Color.RED);
			} else {
				comText.setTextColor(Color.BLACK);
			}
			if (comText != null) {
				comText.setText(contact.getCom());
			}
		}

		// e.g. position 4 gets boo_back6 and position 3 gets boo_back7.
		if (position % 2 == 0) {
			view.setBackgroundResource(R.drawable.boo_back6);
		} else {
			view.setBackgroundResource(R.drawable.boo_back7);
		}
		return view;	
	}
}
