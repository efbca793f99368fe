/*
 * Fills a row_tips row for each tip JSON object: the tip text goes in one view, and the author's
 * name followed by a localized date goes in another. Missing fields give empty text rather than an
 * exception, because only the opt accessors are used.
 */
package net.allavan.angel.adapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import net.allavan.angel.R;

/**
 * The tips of a venue: each one's text, with who left it and when.
 */
public class TipsAdapter extends ArrayAdapter<JSONObject> {

	public TipsAdapter(Context context, ArrayList<JSONObject> tips) {
		super(context, R.layout.row_tips, tips);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is, and its two text views are always overwritten below.
		View v = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.row_tips, parent, false);
		JSONObject tip = getItem(position);
		JSONObject user = tip.optJSONObject("user");
		((TextView) v.findViewById(R.id.text)).setText(tip.optString("text"));
		// Without a user object the name is empty. trim drops the joining space when one part of
		// the name is missing, so a lone first name shows without a trailing space.
		String who = user == null ? "" : (user.optString("firstName") + " " + user.optString("lastName")).trim();
		// createdAt is taken as seconds since the epoch and multiplied by 1000 for Date. For
		// example 86400 becomes 86,400,000 ms, one day after the epoch. A missing value or 0 shows
		// the name alone.
		long at = tip.optLong("createdAt", 0);
		((TextView) v.findViewById(R.id.created_at)).setText(at == 0 ? who
				: who + " " + DateFormat.getDateInstance().format(new Date(at * 1000)));
		return v;
	}
}
