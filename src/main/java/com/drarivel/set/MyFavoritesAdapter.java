/*
 * Binds list rows for saved news items, each item being a map of strings whose "content" entry
 * holds a JSON object. getView reuses or inflates the row layout passed to the constructor. It
 * fills the title and date from that JSON and tags the row checkbox with the item's type and news
 * ids. It shows that checkbox only in edit mode, checked from the map's "flag".
 */
package com.drarivel.set;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivel.app.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFavoritesAdapter extends ArrayAdapter {
	/** the row layout this adapter was built with */
	public int RESOURCEID = 0;
	Context _context;

	public MyFavoritesAdapter(Context context, int textViewResourceId,
			ArrayList objects) {
		super(context, textViewResourceId, objects);
		_context = context;
		RESOURCEID = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout newsView;
		// Only a new row inflates the layout, attached as a child of a fresh RelativeLayout; a
		// recycled row is cast back and refilled.
		if (convertView == null) {
			newsView = new RelativeLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(inflater);
			vi.inflate(RESOURCEID, newsView, true);
		} else {
			newsView = (RelativeLayout) convertView;
		}
		try {
			// Each item must be a map holding "content" and "isedit", plus "flag" whenever
			// "isedit" is "true".
			HashMap<String, String> map = (HashMap<String, String>) getItem(position);
			JSONObject news = new JSONObject(map.get("content"));
			((TextView) newsView.findViewById(R.id.news_title)).setText(news
					.getString("news_title"));
			((TextView) newsView.findViewById(R.id.date)).setText(news
					.getString("date"));
			// Type and news ids are joined with an underscore, so type 3 and news 17 give the tag
			// "3_17".
			newsView.findViewById(R.id.item_cb).setTag(
					String.valueOf(news.getInt("type_id"))
							+ "_"
							+ String.valueOf(news.getInt("news_id")));
			// Only the exact string "true" counts as edit mode.
			if (map.get("isedit").equals("true")) {
				newsView.findViewById(R.id.item_cb).setVisibility(
						CheckBox.VISIBLE);
				((CheckBox) newsView.findViewById(R.id.item_cb))
						.setChecked(map.get("flag").equals("true"));
			} else {
				newsView.findViewById(R.id.item_cb).setVisibility(
						CheckBox.GONE);
			}
		} catch (JSONException e) {
			// Bad JSON or a missing key skips the remaining fields, so a recycled row keeps its
			// earlier values for them.
			e.printStackTrace();
		}
		return newsView;
	}
}
