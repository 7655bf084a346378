/*
 * Fills one list row per comment from a JSONObject item, showing the content, user name, time,
 * like count and avatar. Rows are inflated from the constructor's layout id into a LinearLayout
 * wrapper, and recycled rows are refilled in place.
 */
package com.drarivel.news;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivel.annex.DataApplication;
import com.drarivel.app.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentArrayAdapter extends ArrayAdapter {
	public static final int NEWS_ITEM = 0;
	public static final int PICTURE_ITEM = 1;
	public static final int LIST_ITEM = 2;
	public static final int XIANGCE_ITEM = 3;
	/**
	 * Static, so every instance inflates the layout id passed to the most recently constructed
	 * adapter.
	 */
	public static int RESOURCEID;
	private TextView tv_title;
	private ViewPager viewPager;
	private List<ImageView> imageViews;
	private ArrayList newsList;
	private List<View> dots;
	private String[] titles;
	Context _context;
	protected DataApplication dataApp;

	public CommentArrayAdapter(Context context, int resource, ArrayList items) {
		super(context, resource, items);
		_context = context;
		RESOURCEID = resource;
		// The context must be an Activity, or this cast throws ClassCastException; the application
		// object supplies the image cache used for avatars.
		dataApp = (DataApplication) ((Activity) _context).getApplication();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout newsView = null;
		// A recycled row is cast straight to LinearLayout, which matches rows built here because
		// inflate attaches the layout to the new wrapper instead of returning the layout root.
		if (convertView == null) {
			newsView = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi;
			vi = (LayoutInflater) getContext()
					.getSystemService(inflater);
			vi.inflate(RESOURCEID, newsView, true);
		} else {
			newsView = (LinearLayout) convertView;
		}
		try {
			// A missing key throws JSONException, which is printed and stops filling at that
			// field; the row is still returned.
			JSONObject news = (JSONObject) getItem(position);
			((TextView) newsView.findViewById(R.id.comment_count))
					.setText(news.getString("comment_content"));

			((TextView) newsView.findViewById(R.id.comment_title))
			.setText(news.getString("user_name"));
			((TextView) newsView.findViewById(R.id.datelab)).setText(news
					.getString("comment_time"));

			((Button) newsView.findViewById(R.id.dianzan_button)).setText("赞 "+
					news.getString("favorite_count"));
			
			// The like button carries the comment id as a String tag, so code handed the button
			// can tell which comment it belongs to.
			newsView.findViewById(R.id.dianzan_button).setTag(String.valueOf(news.getInt("comment_id")));

			ImageView news_face = (ImageView) newsView
					.findViewById(R.id.comment_face);
			dataApp.IMAGE_CACHE.get(news.getString("head_url"), news_face);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return newsView;
	}
}
