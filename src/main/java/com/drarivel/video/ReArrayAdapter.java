/*
 * Shows each JSONObject as a row whose button carries the item's news_title as its label. The
 * button's tag holds the object itself, so a click handler can read the whole item back from the
 * view.
 */
package com.drarivel.video;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.drarivel.app.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ReArrayAdapter extends ArrayAdapter<JSONObject> {
	int _resourceId;

	public ReArrayAdapter(Context context, int textViewResourceId,
			ArrayList<JSONObject> objects) {
		super(context, textViewResourceId, objects);
		_resourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject news = getItem(position);
		RelativeLayout newsView;
		// Only a new row inflates the layout, attached as a child of a fresh RelativeLayout; a
		// recycled row is reused.
		if (convertView == null) {
			newsView = new RelativeLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(inflater);
			vi.inflate(_resourceId, newsView, true);
		} else {
			newsView = (RelativeLayout) convertView;
		}

		try {
			Button news_title = (Button) newsView.findViewById(R.id.news_title);
			news_title.setText(news.getString("news_title"));
			// The tag is the same object as the list entry, giving click handlers every field of
			// the item.
			news_title.setTag(news);
		} catch (JSONException e) {
			// A missing news_title logs the error, and a recycled row keeps its earlier label and
			// tag.
			e.printStackTrace();
		}

		return newsView;
	}
}
