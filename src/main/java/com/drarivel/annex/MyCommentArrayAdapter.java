/*
 * Lists the logged-in user's comments, one JSONObject per row, showing the comment text, time,
 * like count, the user's name and avatar, and a button labelled with the commented news title.
 * Rows are MyCommentItem views filled from the layout resource. Clicks on a row's holder go to the
 * hosting MyCommentActivity, and the title button opens the matching news, video or picture screen
 * through openNews. The comment id is stored as a string tag on both the like button and the
 * holder, so click handlers can tell which row was pressed.
 */
package com.drarivel.annex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivel.app.R;
import com.drarivel.news.NewsActivity;
import com.drarivel.picture.PictureActivity;
import com.drarivel.set.MyCommentActivity;
import com.drarivel.video.VideoActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCommentArrayAdapter extends ArrayAdapter {
	Context _context;
	/**
	 * Static, so every instance inflates the layout passed to the most recently constructed
	 * adapter.
	 */
	public static int RESOURCEID;
	protected DataApplication dataApp;

	@SuppressWarnings("unchecked")
	public MyCommentArrayAdapter(Context context, int resource, ArrayList objects) {
		super(context, resource, objects);
		_context = context;
		RESOURCEID = resource;
		// The context must be an Activity whose application is a DataApplication; getView further
		// casts it to MyCommentActivity.
		dataApp = (DataApplication)((Activity)_context).getApplication(); 
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyCommentItem newsView;
		// Only new rows are inflated and given the holder listener; recycled rows keep theirs and
		// are just refilled below.
		if (convertView == null) {
			newsView = new MyCommentItem(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
			vi.inflate(RESOURCEID, newsView, true);
			RelativeLayout holder = (RelativeLayout) newsView.findViewById(R.id.holder);
			holder.setOnClickListener((MyCommentActivity) _context);
		} else {
			newsView = (MyCommentItem) convertView;
		}

		try {
			JSONObject user = dataApp.getLoginUser();
			// Each item must hold comment_content, comment_time, favorite_count, id, news_title,
			// news_type, news_id and type_id; a missing key throws, and the exception is printed,
			// leaving the row partly filled.
			JSONObject news = (JSONObject) getItem(position);
			((TextView) newsView.findViewById(R.id.comment_count)).setText(news.getString("comment_content"));
			((TextView) newsView.findViewById(R.id.comment_title)).setText(user.getString("username"));
			((TextView) newsView.findViewById(R.id.datelab)).setText(news.getString("comment_time"));
			((Button) newsView.findViewById(R.id.dianzan_button)).setText("赞 " + news.getString("favorite_count"));
			((Button) newsView.findViewById(R.id.dianzan_button)).setTag(String.valueOf(news.getInt("id")));
			((RelativeLayout) newsView.findViewById(R.id.holder)).setTag(String.valueOf(news.getInt("id")));

			final Button newstitlebutton = ((Button) newsView.findViewById(R.id.newstitlebutton));
			newstitlebutton.setText(news.getString("news_title"));
			// The whole item is kept as the tag so openNews can read the news keys from the
			// clicked view.
			newstitlebutton.setTag(news);
			newstitlebutton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						openNews(v);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			ImageView news_face=(ImageView) newsView.findViewById(R.id.comment_face);
			// The avatar comes from the logged-in user, not the item, so every row shows the same
			// face.
			DataApplication.IMAGE_CACHE.get(user.getString("userface"),news_face);
			newsView.shrink();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return newsView;
	}
	
	/**
	 * Picks the screen by news_type (1 news, 2 video, 3 picture; any other value does nothing) and
	 * passes news_id, type_id and news_type as int extras. For example, a tag with news_type 2,
	 * news_id 7 and type_id 3 starts VideoActivity with those three values.
	 */
	void openNews(View v) throws JSONException
	{
		JSONObject dict = (JSONObject)v.getTag();
		int news_type = dict.getInt("news_type");
		int news_id = dict.getInt("news_id");
		int type_id = dict.getInt("type_id");
		switch (news_type) {
		case 1:
			Intent intent = new Intent(_context, NewsActivity.class);
			intent.putExtra("news_id", news_id);
			intent.putExtra("type_id", type_id);
			intent.putExtra("news_type", news_type);
			_context.startActivity(intent);
			break;
		case 2:
			Intent intent2 = new Intent(_context, VideoActivity.class);
			intent2.putExtra("news_id", news_id);
			intent2.putExtra("type_id", type_id);
			intent2.putExtra("news_type", news_type);
			_context.startActivity(intent2);
			break;
		case 3:
			Intent intent3 = new Intent(_context, PictureActivity.class);
			intent3.putExtra("news_id", news_id);
			intent3.putExtra("type_id", type_id);
			intent3.putExtra("news_type", news_type);
			_context.startActivity(intent3);
			break;
		}
	}
}
