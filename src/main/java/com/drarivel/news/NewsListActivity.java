/*
 * Shows a news screen: a scrolling bar of channel titles above a ViewPager whose pages are
 * pull-to-refresh XListViews, one per channel. allTitle fetches the channel titles, filters them
 * against the user's saved channels and caches them in shared preferences. initTitle then builds
 * one title view and one list per channel, and initList attaches the pager adapter and selects
 * page 0. Each list loads pages through loadNewsWithXListView and fillingList; page-1 responses
 * are cached per list, and failed requests fall back to those caches. Title clicks and page swipes
 * both go through setSelector, which keeps selectId, the highlighted title and the pager position
 * in step.
 */
package com.drarivel.news;

import android.app.ActivityGroup;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.drarivel.annex.DataApplication;
import com.drarivel.annex.ParentActivity;
import com.drarivel.annex.TwitterRestClient;
import com.drarivel.app.R;
import com.drarivel.newslistview.XListView;
import com.drarivel.picture.PictureActivity;
import com.drarivel.subscription.ChannelItem;
import com.drarivel.subscription.ChannelManage;
import com.drarivel.video.VideoActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *	新闻列表页面
 */
public class NewsListActivity extends ActivityGroup implements
		View.OnClickListener,XListView.IXListViewListener {

	/**
	 * Scroll view around the title bar; setSelector scrolls it so the chosen title stays in view.
	 */
	private HorizontalScrollView titleSHV;
	/**
	 * Title views by position: index i matches titleArr entry i, pager page i and the view id i
	 * given in initTitle.
	 */
	private ArrayList<TextView> textViews;
	/**
	 * Channels in display order; their count decides how many titles and pages initTitle builds.
	 */
	private ArrayList<ChannelItem> titleArr;
	private LinearLayout title_ll;
	/**
	 * Index of the highlighted title and page; onClick and onPageSelected skip setSelector when
	 * the new index equals it.
	 */
	private int selectId = 0;
	/**
	 * Holds the channel cache under "info" and each list's page-1 response under that list's id as
	 * a string.
	 */
	private SharedPreferences newssp;
	/**
	 * One XListView per channel in titleArr order; MyPagerAdapter reads its pages from here.
	 */
	private ArrayList<View> pageViews;
	private ViewPager viewPager;
	/**
	 * Time in milliseconds of the last back press, used by onKeyDown; it starts at 0.
	 */
	private long mkeyTime;
	/**
	 * Posts refresh and load work so that it runs after the current call has returned.
	 */
	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_list);
		this.newssp = getSharedPreferences("newssp", MODE_PRIVATE);

		this.titleSHV = (HorizontalScrollView) this
				.findViewById(R.id.titleHorizontalScrollView);

		this.pageViews = new ArrayList<View>();
		mHandler = new Handler();
		
		this.title_ll = (LinearLayout) this.findViewById(R.id.title_ll);
		
		// The pager is made in code rather than in the layout so that selecteChanne can remove it
		// and onActivityResult can add a fresh one.
		this.viewPager = new ViewPager(this);
		((RelativeLayout)this.findViewById(R.id.rl)).addView(this.viewPager);
		
		this.titleArr = new ArrayList<ChannelItem>();
		
		// Titles and pages are built only when this request answers, or from the cache if it
		// fails.
		allTitle();
	}

	/**
	 * Empties the titles, the pages and the pager, then opens the channel screen with request code
	 * 1; the screen is rebuilt only in onActivityResult.
	 */
	public void selecteChanne(View v) {
		titleArr.clear();
		pageViews.clear();
		title_ll.removeAllViews();
		if(viewPager!=null)
		{
			((ViewGroup)viewPager.getParent()).removeView(viewPager);
			// With viewPager null, initList and setSelector do nothing until a new pager is added.
			viewPager = null;
		}
		Intent intent = new Intent(NewsListActivity.this, ChannelActivity.class);
		startActivityForResult(intent,1);
		overridePendingTransition(R.anim.in_from_top,R.anim.in_from_top);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Rebuilds only for request 1 with result code 10 and titleChanged "true"; a new pager is
		// needed because selecteChanne removed the old one.
		if(requestCode==1 && resultCode==10){
			if(intent.getStringExtra("titleChanged").equals("true")){
				this.viewPager = new ViewPager(this);
				((RelativeLayout)this.findViewById(R.id.rl)).addView(this.viewPager);
				allTitle();
			}
		}
	}
	
	/**
	 * Asks the server for the channel titles. A 200 status filters, caches and builds them; a
	 * failure shows a toast and builds from the cached titles. Any other status builds nothing.
	 */
	public void allTitle() {

		final NewsListActivity activity = this;

		TwitterRestClient.get("second_title&type_id=1",
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							int responseStatus = response.getInt("status");

							if (responseStatus == 200) {
								
								// The button is shown but stays disabled until a news load
								// re-enables it.
								findViewById(R.id.channel_button).setVisibility(View.VISIBLE);
								findViewById(R.id.channel_button).setEnabled(false);
								
								pageViews = new ArrayList<View>();
								
								// titleArr becomes the filtered list, in saved order or server
								// order as filterChannelList decides.
								titleArr = activity.filterChannelList(response.getJSONArray("result"));
								
								// Only id and title are stored, which are the two fields getCache
								// reads back.
								JSONArray titleJSONArray = new JSONArray();
								JSONObject titleObj;
								for(int i=0;i<titleArr.size();i++)
								{
									ChannelItem channel = titleArr.get(i);
									titleObj = new JSONObject();
									titleObj.put("id", channel.getId());
									titleObj.put("title", channel.getName());
									titleJSONArray.put(titleObj);
								}
								
								// Caches the channel titles for getCache to use when the title
								// request fails.
								SharedPreferences.Editor editor = newssp
										.edit();
								editor.putString("info", titleJSONArray.toString());
								editor.commit();
								
								// initTitle must run first, because initList's setSelector(0)
								// indexes textViews and the adapter counts pageViews.
								initTitle();
								
								initList();

							}

						} catch (Exception e) {
							// Any error, such as a missing JSON field, is only printed and leaves
							// the screen unbuilt.
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						Toast.makeText(activity, "网络连接失败！", Toast.LENGTH_LONG)
								.show();
						try{
							getCache();						
						}
						catch (JSONException e) {
							e.printStackTrace();
						}
					}

					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONArray errorResponse) {
						Toast.makeText(activity, "网络连接失败！", Toast.LENGTH_LONG)
								.show();
						try{
							getCache();						
						}
						catch (JSONException e) {
							e.printStackTrace();
						}
					}

					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Toast.makeText(activity, "网络连接失败！", Toast.LENGTH_LONG)
								.show();
						try{
							getCache();						
						}
						catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
	
	
	/**
	 * Rebuilds the channels from the cached "info" array, appending to titleArr, then builds the
	 * titles and pages. For example, [{"id":3,"title":"A"}] adds one channel with id 3. An empty
	 * string means nothing was cached, so nothing is built.
	 */
	public void getCache() throws JSONException{
		String cacheStr = newssp.getString("info", "");
		if (!cacheStr.equals("")) {
			JSONObject obj;
			
			JSONArray titleList = new JSONArray(cacheStr);
			
			for (int i = 0; i < titleList.length(); i++) {
				obj = (JSONObject) titleList.get(i);
				ChannelItem channel = new ChannelItem();
				channel.setId(obj.getInt("id"));
				channel.setName(obj.getString("title"));
				this.titleArr.add(channel);
			}
			
			this.initTitle();
			
			this.initList();
		}
	}
	
	/**
	 * Attaches the adapter the first time; on later calls it only notifies the existing adapter.
	 * It then registers the swipe listener and selects page 0.
	 */
	private void initList(){
		
		if(viewPager != null)
		{
			viewPager.clearAnimation();
			if(viewPager.getAdapter() == null)
				viewPager.setAdapter(new MyPagerAdapter());
			else
				viewPager.getAdapter().notifyDataSetChanged();
			
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

	    		@Override
	    		public void onPageScrollStateChanged(int state) {
	    			
	    			
	    		}

	    		@Override
	    		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	    			
	    		}

	    		@Override
	    		public void onPageSelected(int id) {

	    			// Selecting the page that is already current would redo the same highlight and
	    			// scroll, so it is skipped.
	    			if (selectId != id) {
	    				setSelector(id);
	    			}

	    		}
	    	});
			
			// With no channels the selector loop never runs, so the pager is not moved.
			this.setSelector(0);
		}
	}

	/**
	 * For each channel, builds a title TextView with id i and an XListView whose id and type_id
	 * are the channel id, then sets the bar's gravity and padding from the channel count.
	 */
	void initTitle() {
		
		this.textViews = new ArrayList<TextView>();
		
		for (int i = 0; i < this.titleArr.size(); i++) {
			LinearLayout.LayoutParams tv_layoutparams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			tv_layoutparams.setMargins(
					ParentActivity.sp2px(this, 10), 0,
							ParentActivity.sp2px(this, 10), 0);
			TextView tv = new TextView(this);
			
			
			String title = this.titleArr.get(i).getName();
			
			tv.setText(title);
			tv.setLayoutParams(tv_layoutparams);
			tv.setTextSize(18);
			tv.setTextColor(Color.rgb(4, 4, 4));
			tv.setPadding(10, 0, 10, 0);
			
			tv.setHeight(ParentActivity.dip2px(this, 40));
			tv.setGravity(Gravity.CENTER);
			// The position used as the id lets onClick pass the view id straight to setSelector as
			// an index.
			tv.setId(i);
			tv.setOnClickListener(this);
			
			this.textViews.add(tv);
			title_ll.addView(tv);
			

			XListView mListView = new XListView(this);
			
			mListView.page_num = 1;
			
			mListView.type_id = this.titleArr.get(i).getId();
			mListView.setVerticalScrollBarEnabled(false);
			// The channel id also names this list's page-1 cache key in newssp, so two channels
			// with the same id would share one cache entry.
			mListView.setId(mListView.type_id);
			mListView.setSelector(new ColorDrawable(Color.parseColor("#ffffff")));
			mListView.setPullLoadEnable(true);
			mListView.setXListViewListener(this);
			mListView.setDivider(new ColorDrawable(Color.parseColor("#eaeaea")));
			mListView.setDividerHeight(1);
			
			// The load is only posted here; the adapter it needs is set a few lines below.
			this.onRefresh(mListView);
			
			pageViews.add(mListView);
			
			
			// The adapter is given the list's own newsArr, so what fillingList adds shows up after
			// a notify.
			NewsArrayAdapter mAdapter = new NewsArrayAdapter(this,
					R.layout.news_item, mListView.newsArr);
			mListView.setAdapter(mAdapter);
			
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// Row 0 is not a news row, so row n maps to newsArr index n - 1; positions
					// past the end and the pinned carousel (a list, whose pictures open their
					// own news) are ignored.
					XListView mListView = (XListView) parent;
					if (position > 0
							&& position <= mListView.newsArr.size()
							&& mListView.newsArr.get(position - 1) instanceof JSONObject) {
						try {
							JSONObject obj = (JSONObject) mListView.newsArr
									.get(position - 1);
							openNews(obj.getInt("news_id"),
									obj.getInt("news_type"));

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}
			});
		}

		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) title_ll.getLayoutParams();

		// Up to 5 titles are centred. More titles, for example 6, start at the left with 120 px of
		// right padding so the last one can scroll clear.
		if (this.titleArr.size() <= 5) {
			layoutParams.gravity = Gravity.CENTER;
			title_ll.setPadding(5, 5, 5, 0);// 以px计
		} else {
			layoutParams.gravity = Gravity.LEFT;
			title_ll.setPadding(5, 5, 120, 0);
		}
		title_ll.setLayoutParams(layoutParams);
	}
	/**
	 * Highlights title id in red with a bottom border, resets the other titles to black on
	 * transparent, moves the pager and scrolls the bar. An id outside titleArr matches no
	 * position, so every title is reset and the pager stays where it is.
	 */
	public void setSelector(int id) {
		if(viewPager!=null){
			for (int i = 0; i < this.titleArr.size(); i++) {
				if (id == i) {					
					selectId = id;
					// Reapplies the same margins and padding as initTitle so the selected title
					// keeps its size.
					LinearLayout.LayoutParams tv_layoutparams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.FILL_PARENT);
					tv_layoutparams.setMargins(ParentActivity.sp2px(this, 10), 0,
							ParentActivity.sp2px(this, 10), 0);
					TextView titleView = this.textViews.get(id);
					
					titleView
							.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.bottom_red_border));
					titleView.setTextColor(Color.RED);
					titleView.setLayoutParams(tv_layoutparams);
					titleView.setPadding(10, 0, 10, 0);
					
					this.viewPager.setCurrentItem(id);
					// keep the selected title visible in the scrolling title bar
					if (titleView.getLeft() - titleSHV.getScrollX() < titleView
							.getWidth()) {

						int scrollX = titleView.getLeft()
								- titleView.getWidth();
						if (scrollX < 0)
							scrollX = 0;

						titleSHV.smoothScrollTo(scrollX, 0);
					} else if (titleView.getLeft() - titleSHV.getScrollX() > ParentActivity
							.dip2px(this, 230)) {

						// A title more than 230 dp into the visible area is brought to 174 dp from
						// the left, capped so the scroll stops 320 dp before the bar's end.
						int scrollX = titleView.getLeft()
								- ParentActivity.dip2px(this, 174);
						if (scrollX > title_ll.getWidth()
								- ParentActivity.dip2px(this, 320)) {
							scrollX = title_ll.getWidth()
									- ParentActivity.dip2px(this, 320);

						}

						titleSHV.smoothScrollTo(scrollX, 0);
					}
				} else {
					this.textViews.get(i).setBackgroundColor(Color.TRANSPARENT);
					this.textViews.get(i).setTextColor(Color.rgb(0, 0, 0));
				}
			}
		}
	}

	/**
	 * Chooses the screen by news type: 1 is text, 2 is video and 3 is pictures. Any other type
	 * opens nothing. Each case passes type_id 1.
	 */
	void openNews(int newId, int newsType) {
		Log.e("openNews", String.valueOf(newId) + "   "
				+ String.valueOf(newsType));
		Intent intent;
		switch (newsType) {
		case 1:
			intent = new Intent(this, NewsActivity.class);
			intent.putExtra("news_id", newId);
			intent.putExtra("news_type", newsType);
			intent.putExtra("type_id", 1);
			startActivity(intent);
			break;
		case 2:
			intent = new Intent(this, VideoActivity.class);
			intent.putExtra("news_id", newId);
			intent.putExtra("news_type", newsType);
			intent.putExtra("type_id", 1);
			startActivity(intent);
			break;
		case 3:
			intent = new Intent(this, PictureActivity.class);
			intent.putExtra("news_id", newId);
			intent.putExtra("news_type", newsType);
			intent.putExtra("type_id", 1);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Requests page page_num of page_size items for the list's type_id. The list's refresh and
	 * load-more indicators are stopped after every answer, even when parsing throws.
	 */
	void loadNewsWithXListView(final XListView _mListView) {
		final NewsListActivity activity = this;
		TwitterRestClient.get("news_list&type_id="
				+ _mListView.type_id + "&page_size=" + _mListView.page_size + "&page_num="
				+ _mListView.page_num, new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					int responseStatus = response.getInt("status");
					if (responseStatus == 200) {
						
						fillingList(response,_mListView);
						
						int page_num = response.getJSONObject("page").getInt(
								"page_num");
						
						// 缓存数据
						if (page_num == 1) {
							SharedPreferences.Editor editor = newssp.edit();
							// The cache key is the list id as a string, for example "7" for
							// channel 7, which is the key the failure handlers read.
							editor.putString(String.valueOf(_mListView.getId()), response.toString());
							editor.commit();
						}
					} else {
						// A non-200 status shows the server's "massage" field and leaves the list
						// unchanged.
						Toast.makeText(activity, response.getString("massage"),
								Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				_mListView.stopLoadMore();
				_mListView.stopRefresh();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(activity, "网络连接失败！",
						Toast.LENGTH_LONG).show();
				// A failed load shows the cached page 1 if one exists. Because that is page 1,
				// fillingList also resets the list to page 1.
				String cacheStr = newssp.getString(String.valueOf(_mListView.getId()), "");
				if (!cacheStr.equals("")) {
					try {
						JSONObject obj = new JSONObject(cacheStr);
						fillingList(obj,_mListView);						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				_mListView.stopLoadMore();
				_mListView.stopRefresh();
				findViewById(R.id.channel_button).setEnabled(true);
			}

			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONArray errorResponse) {
				Toast.makeText(activity, "网络连接失败！",
						Toast.LENGTH_LONG).show();
				String cacheStr = newssp.getString(String.valueOf(_mListView.getId()), "");
				if (!cacheStr.equals("")) {
					try {
						JSONObject obj = new JSONObject(cacheStr);
						fillingList(obj,_mListView);						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				_mListView.stopLoadMore();
				_mListView.stopRefresh();
				findViewById(R.id.channel_button).setEnabled(true);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				Toast.makeText(activity, "网络连接失败！",
						Toast.LENGTH_LONG).show();
				
				// 读取缓存
				String cacheStr = newssp.getString(String.valueOf(_mListView.getId()), "");
				if (!cacheStr.equals("")) {
					try {
						JSONObject obj = new JSONObject(cacheStr);
						fillingList(obj,_mListView);						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				_mListView.stopLoadMore();
				_mListView.stopRefresh();
				findViewById(R.id.channel_button).setEnabled(true);
			}
		});
	}

	/**
	 * Merges one page of results into the list and then enables the channel button. An empty
	 * result changes nothing except the button.
	 */
	public void fillingList(JSONObject response,XListView _mListView) throws JSONException{
		JSONArray result = response.getJSONArray("result");
		
		if(result.length()>0)
		{
			int page_num = response.getJSONObject("page").getInt("page_num");
			
			// Page 1 replaces the list and sets the list's page back to 1 (a failed load-more shows
			// the cached page 1). A first page shorter than page_size means there is nothing more
			// to load, so the footer is removed.
			if (page_num == 1) {
				_mListView.newsArr.clear();
				_mListView.page_num = 1;
				if(result.length()<response.getJSONObject("page").getInt("page_size")){
					_mListView.removeFooterView(_mListView.mFooterView);
				}
			}
			
			ArrayList<JSONObject> stickArr = new ArrayList<JSONObject>();
			ArrayList<JSONObject> newsArr = new ArrayList<JSONObject>();
			for (int i = 0; i < result.length(); i++) {
				JSONObject obj = result.getJSONObject(i);
				// news_stick is compared as the string "1", so items without the key, or with any
				// other value, are ordinary rows.
				if (obj.has("news_stick") && obj.getString("news_stick").equals("1")) {
					stickArr.add(result.getJSONObject(i));
				}
				else
				{
					newsArr.add(result.getJSONObject(i));
				}
			}
			
			// Pinned items become one list entry at the top, and only on page 1; pinned items on
			// later pages are dropped. For example, page 1 with 10 results, 2 of them pinned,
			// gives [list of 2, 8 news]. With a page_size of 20 the footer is also removed.
			if (page_num == 1 && stickArr.size()>0) {
				_mListView.newsArr.add(stickArr);
			}
			
			_mListView.newsArr.addAll(newsArr);
			
			// The list wraps its adapter in a HeaderViewListAdapter, so it is unwrapped to be notified.
			NewsArrayAdapter mAdapter = (NewsArrayAdapter) ((HeaderViewListAdapter) _mListView
					.getAdapter()).getWrappedAdapter();
			mAdapter.notifyDataSetChanged();
			
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			_mListView.setRefreshTime(formatter.format(new Date(System.currentTimeMillis())));
		}
		this.findViewById(R.id.channel_button).setEnabled(true);
	}
	
	/**
	 * Grows the subject list to show every row, then hides the button that was pressed. The
	 * button's grandparent must be the RelativeLayout holding subject_list.
	 */
	public void moreSubject(View view) {

		RelativeLayout rl = (RelativeLayout) view.getParent().getParent();

		ListView subject_list = (ListView) rl.findViewById(R.id.subject_list);

		ViewGroup.LayoutParams layoutParams = subject_list.getLayoutParams();
		int i = 0;
		int h = 0;
		try {
			for (i = 0; i < subject_list.getAdapter().getCount(); i++) {
				JSONObject obj = (JSONObject) subject_list.getAdapter()
						.getItem(i);
				int news_type = obj.getInt("news_type");
				// Type 3 rows get 142 dp and other rows 84 dp. For example, two type 3 rows and
				// one other row give 142+142+84 = 368 dp, and the container's minimum height
				// becomes 42 dp more than that.
				if (news_type == 3) {
					h += ParentActivity.dip2px(this, 142);
				} else {
					h += ParentActivity.dip2px(this, 84);
				}
			}
		} catch (Exception e) {
			// On the first row that fails to read, one 84 dp row is added and counting stops; the
			// rows already counted are kept.
			h += ParentActivity.dip2px(this, 84);
		}
		layoutParams.height = h;
		subject_list.setLayoutParams(layoutParams);
		rl.setMinimumHeight(ParentActivity.dip2px(this, 42) + h);
		view.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		if(v!=null){
			if (selectId != v.getId()) {
				setSelector(v.getId());
			}
		}
		
	}

	@Override
	public void onRefresh(final XListView _mListView) {
		// With a delay of 0 the load runs after the current call returns. So when initTitle calls
		// this, the adapter set a few lines later is already attached before fillingList asks for
		// it.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The list is cleared and set back to page 1 before the request, so old rows
				// vanish at once.
				_mListView.newsArr.clear();
				((NewsArrayAdapter) ((HeaderViewListAdapter) _mListView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
				_mListView.page_num = 1;
				findViewById(R.id.channel_button).setEnabled(false);
				loadNewsWithXListView(_mListView);
			}
		}, 0);
	}

	@Override
	public void onLoadMore(final XListView _mListView) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The page is advanced before the request. If the request fails, the cached page 1
				// sets it back to 1.
				_mListView.page_num ++;
				findViewById(R.id.channel_button).setEnabled(false);
				loadNewsWithXListView(_mListView);
			}
		}, 0);
	}
	
	public void titleClick(View v){
		Log.e("", String.valueOf(v.getId()));
	}
	
	/**
	 * Serves pages straight from pageViews. instantiateItem returns the view itself as the page
	 * key, which is why isViewFromObject compares by identity.
	 */
	class MyPagerAdapter extends PagerAdapter {
    	 
		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return (view == object);
		}

		@Override
		public int getItemPosition(Object object) {
			// The default result keeps each existing page in place, so notifyDataSetChanged does
			// not drop pages that are already shown.
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));

		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}

    }
	/**
	 * With no saved user channels, takes every server title whose display is 1, in server order.
	 * For example, ids 1, 2 and 3 with display 1, 0 and 1 give ids 1 and 3 with order ids 1 and 3.
	 * Otherwise it keeps each saved channel whose id and title both match a server entry.
	 */
	public static ArrayList<ChannelItem> filterChannelList(JSONArray titleList)
			throws JSONException {
		JSONObject obj;

		ArrayList<ChannelItem> userChannelList = (ArrayList<ChannelItem>) ChannelManage
				.getManage(DataApplication.getApp()
						.getSQLHelper()).getUserChannel();

		if (userChannelList.size() == 0) {
			for (int i = 0; i < titleList.length(); i++) {
				obj = (JSONObject) titleList.get(i);
				if (obj.getInt("display") == 1) {
					ChannelItem channel = new ChannelItem();
					channel.setId(obj.getInt("id"));
					channel.setName(obj.getString("title"));
					channel.setOrderId(i + 1);
					channel.setSelected(1);
					userChannelList.add(channel);
				}
			}

		} else {
			Iterator<ChannelItem> iterator = userChannelList.iterator();
			while (iterator.hasNext()) {
				ChannelItem channel = iterator.next();
				boolean hasChannelItem = false;
				for (int i = 0; i < titleList.length(); i++) {
					obj = (JSONObject) titleList.get(i);
					if (obj.getInt("id") == channel
							.getId()
							&& obj.getString("title").equals(channel.getName())) {
						hasChannelItem = true;
					}
				}
				if (!hasChannelItem) {
					iterator.remove();
				}
			}

		}
		return userChannelList;
	}
	/**
	 * A first back press records the time and shows a hint; a second one within 2000 ms ends the
	 * process. Back is always consumed, and other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		boolean next;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (System.currentTimeMillis() - mkeyTime > 2000) {
				mkeyTime = System.currentTimeMillis();
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			} else {
				getApplication().onTerminate();
				System.exit(0);
			}
			next = true;
		}
		else{
			next = super.onKeyDown(keyCode, event);
		}
		return next;
	}
	
}
