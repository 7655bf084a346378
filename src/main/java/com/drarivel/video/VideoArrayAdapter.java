/*
 * Builds list rows for video news, each backed by a JSONObject with title, id, minute and thumb
 * fields. getView fills in the title and time, sizes a 16:9 thumbnail loaded through the shared
 * image cache, and stores the row position and its JSON on the play button's tag for whatever
 * handles its clicks.
 */
package com.drarivel.video;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivel.annex.DataApplication;
import com.drarivel.app.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoArrayAdapter extends ArrayAdapter<JSONObject> {
	Context _context;
	private int _resourceId;
	protected DataApplication dataApp;
	public static final int VIDEO_ITEM = 0;
    public static final int PICTURE_ITEM = 1;
	public VideoArrayAdapter(Context context, int resourceId, ArrayList<JSONObject> objects)
	{
		super(context, resourceId, objects);
		_resourceId = resourceId;
		_context = context;
		// Casting the context to Activity requires the adapter to be built with an Activity rather
		// than another Context.
		dataApp = (DataApplication)((Activity) _context).getApplication();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		JSONObject news = getItem(position);
		RelativeLayout newsView;
		// A fresh row is a RelativeLayout holding the inflated video_item; recycled rows are
		// reused as they are and refilled below.
		if(convertView == null)
		{
			newsView = new RelativeLayout(getContext()); 
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi;
			vi = (LayoutInflater)getContext().getSystemService(inflater);
			vi.inflate(R.layout.video_item, newsView, true);
		}else {
			newsView = (RelativeLayout)convertView;
	    }		
		
		try {
			TextView news_title = (TextView)newsView.findViewById(R.id.news_title);
			news_title.setText(news.getString("news_title"));
			// The title view's tag carries the news id as a string.
			news_title.setTag(String.valueOf(news.getInt("news_id")));
			
			((TextView)newsView.findViewById(R.id.time_text)).setText(news.getString("news_minute"));
			
			ImageButton video_player_button = (ImageButton)newsView.findViewById(R.id.video_player_button);
			ArrayList<Object> pararr = new ArrayList<Object>();
			// The button tag is a two-element list: index 0 holds the row position and index 1
			// holds that row's JSON.
			pararr.add(0,position);
			pararr.add(1,news);
			Log.e("",pararr.toString());
			video_player_button.setTag(pararr);
			ImageView video_player_image = (ImageView)newsView.findViewById(R.id.video_player_image);
			DisplayMetrics dm = this._context.getResources().getDisplayMetrics(); 
			ViewGroup.LayoutParams vpparams = video_player_image.getLayoutParams();
			// Integer division happens before the multiplication: a 1080-pixel width gives 1080/16
			// = 67, times 9 = 603, slightly under the exact 607.
			vpparams.height = dm.widthPixels/16*9;
			video_player_image.setLayoutParams(vpparams);
			video_player_image.setTag(R.id.listimg,"listimg");
			DataApplication.IMAGE_CACHE.get(news.getString("thumb"),video_player_image);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return newsView;
	}
	
}
