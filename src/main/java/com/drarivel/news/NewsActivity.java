/*
 * Builds a news article screen: onCreate routes touches on the article web view and on both
 * XListViews to this activity, asks the server for the article, and fills the views from its
 * reply. It then calls initCommentList without waiting for that reply. The reply fills the title
 * and the source-time-count line twice, once over the article and once over the comment panel. It
 * then hands the content, related news and hot comments to their show methods, in that order.
 * onTouch passes each touch to slide before the inherited handler.
 */
package com.drarivel.news;

import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.drarivel.annex.NewsContentActivity;
import com.drarivel.annex.ParentActivity;
import com.drarivel.annex.TwitterRestClient;
import com.drarivel.app.R;
import com.drarivel.newslistview.XListView;
import com.drarivel.video.ReArrayAdapter;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文字新闻页面: the news's title, source and time, its article, related news and hot comments,
 * and its comment panel.
 */
public class NewsActivity extends NewsContentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news);

		// Each of these three views gets a distinct string tag and this activity as its touch
		// listener, so onTouch receives all of their touches.
		View webView = findViewById(R.id.webView);
		webView.setTag("news_webView");
		webView.setOnTouchListener(this);
		XListView xlv = (XListView) findViewById(R.id.news_hot_list);
		xlv.setTag("news_hot_list");
		xlv.setOnTouchListener(this);
		XListView xl = (XListView) findViewById(R.id.commentlist);
		xl.setTag("commentlist");
		xl.setOnTouchListener(this);

		mHandler = new Handler();
		DisplayMetrics metric = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);
		// The screen width in pixels goes with the request as img_width.
		TwitterRestClient.get("get_news&news_id=" + news_id + "&img_width=" + metric.widthPixels + "&type_id=" + type_id, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// Any other status leaves the views as the layout made them.
					if (response.getInt("status") == 200) {
						JSONObject result = response.getJSONObject("result");
						news_title = result.getString("news_title");
						String news_time = result.getString("news_source") + "   " + result.getString("news_time") + "   " + result.getString("comment_count") + "评";
						((TextView) findViewById(R.id.news_title)).setText(news_title);
						((TextView) findViewById(R.id.news_time)).setText(news_time);
						((TextView) findViewById(R.id.news_title_comment)).setText(news_title);
						((TextView) findViewById(R.id.news_time_comment)).setText(news_time);
						((Button) findViewById(R.id.comment_count_button)).setText(result.getString("comment_count"));
						showContent(result.getString("news_content"));
						showRelatedNews(result.getJSONArray("news_rel"));
						showHotComments(result.getJSONArray("news_comment"));
					}
				} catch (Exception e) {
					// A missing key or a wrong type ends the whole update, so later steps are
					// skipped: with no news_rel array, the hot comments are never shown.
					e.printStackTrace();
				}
			}
		});

		initCommentList();
	}

	/** 相关新闻: a tap on one opens it by its news_type. */
	private void showRelatedNews(JSONArray news_rels) throws JSONException {
		// An empty array leaves the label and the list as the layout set them and attaches no
		// adapter.
		if (news_rels.length() > 0) {
			findViewById(R.id.news_rel_lab).setVisibility(View.VISIBLE);
			ListView news_rel_list = (ListView) findViewById(R.id.news_rel_list);
			ViewGroup.LayoutParams params = news_rel_list.getLayoutParams();
			// The list is made tall enough to show every row at once: three related items give
			// three times dip2px(this, 43) pixels.
			params.height = news_rels.length() * ParentActivity.dip2px(this, 43);
			news_rel_list.setLayoutParams(params);
			ArrayList<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = 0; i < news_rels.length(); i++) {
				list.add(news_rels.getJSONObject(i));
			}
			news_rel_list.setAdapter(new ReArrayAdapter(this, R.layout.rel_item, list));
			news_rel_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// the row's button carries its news as its tag
					renews(view.findViewById(R.id.news_title));
				}
			});
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		slide(v, event);
		return super.onTouch(v, event);
	}
}
