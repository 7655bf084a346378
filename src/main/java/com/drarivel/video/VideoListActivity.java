/*
 * Shows video channels as tabs over a swipeable pager, each page a pull-to-refresh XListView of
 * video items loaded page by page from a REST endpoint, with one shared Player moved into
 * whichever item is tapped. onCreate fetches the channel titles, then initTitle builds a tab and a
 * list per channel and initList attaches the pager and selects the first tab. Each list loads
 * through onRefresh or onLoadMore, then loadNewsWithXListView, then fillingList, and the "videosp"
 * preferences cache the titles and each channel's first page for offline fallback. Fullscreen
 * needs full() to run first, because it records the row and layout that onConfigurationChanged and
 * unFull use.
 */
package com.drarivel.video;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.drarivel.annex.ParentActivity;
import com.drarivel.annex.TwitterRestClient;
import com.drarivel.app.R;
import com.drarivel.news.MainActivity;
import com.drarivel.newslistview.XListView;
import com.drarivel.subscription.ChannelItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosted by a MainActivity parent, whose bottom bar it hides in fullscreen. It is also the click
 * listener for tab titles and the refresh and load-more listener for every channel list.
 */
public class VideoListActivity extends ActivityGroup implements
		View.OnClickListener, XListView.IXListViewListener {
	/**
	 * Its scrolling is switched off while fullscreen so a swipe cannot change the page under the
	 * expanded player.
	 */
	private CustomViewPager viewPager;
	/**
	 * Channels in server order; index i matches tab textViews[i] and pager page pageViews[i].
	 */
	private ArrayList<ChannelItem> titleArr;
	/**
	 * Index of the highlighted tab and page; click and page-change handlers skip work when it
	 * already matches.
	 */
	private int selectId = 0;
	/**
	 * One XListView per channel, served by MyPagerAdapter by index.
	 */
	private ArrayList<View> pageViews;
	/**
	 * Tab labels whose view ids equal their indexes, so onClick can use getId as a page index.
	 */
	private ArrayList<TextView> textViews;
	/**
	 * Refresh and load-more work is posted here rather than run inside the list callbacks.
	 */
	private Handler mHandler;
	private HorizontalScrollView horizontalScrollView;
	private LinearLayout linearLayout;
	/**
	 * Key "info" holds the title array; the key String.valueOf(type_id) holds that channel's
	 * first-page response.
	 */
	private SharedPreferences newssp;
	/**
	 * Time of the last back press, used for the press-twice-to-exit check.
	 */
	private long mkeyTime;
	/**
	 * A single player shared by all rows; playVideo moves it into the tapped row.
	 */
	private Player videoView;
	/**
	 * True from landscape expansion until unFull; it decides what full() and the back key do.
	 */
	private boolean videoViewFull;
	/**
	 * The player's layout params captured in full(), restored in unFull.
	 */
	private RelativeLayout.LayoutParams playerParams;
	/**
	 * The row's width and height when full() ran, put back by unFull.
	 */
	private AbsListView.LayoutParams inParams;
	/**
	 * The row that holds the player, two parents above it.
	 */
	private ViewGroup playerItem;
	private XListView playerListView;
	/**
	 * Adapter position of the player row, used to scroll it into view before rotating.
	 */
	private int selectIndex = 1;
	/**
	 * Data index of the playing item, taken from the play button's tag; -1 while nothing has
	 * played.
	 */
	private int position = -1;
	private String videoPath;
	/**
	 * Play button hidden for the current video; shown again on the next play or on cancel.
	 */
	private View buttonView;
	/**
	 * Thumbnail in the playing row, hidden while the video plays.
	 */
	private ImageView video_player_image;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_list);
		
		videoView = (Player) findViewById(R.id.video_view);		
		DisplayMetrics dm =  this.getResources().getDisplayMetrics();
		ViewGroup.LayoutParams vpparams = videoView.getLayoutParams();
		// Gives a 16:9 box from the screen width, with integer division first: a width of 1080
		// gives 1080/16 = 67, then 67*9 = 603 px.
		vpparams.height = dm.widthPixels / 16 * 9;
		videoView.setLayoutParams(vpparams);

		
		newssp = getSharedPreferences("videosp", Context.MODE_PRIVATE);
		videoViewFull = false;

		pageViews = new ArrayList<View>();
		mHandler = new Handler();
		linearLayout = (LinearLayout) findViewById(R.id.title_ll);
		viewPager = (CustomViewPager) findViewById(R.id.viewPager);
		horizontalScrollView = (HorizontalScrollView) findViewById(R.id.titleHorizontalScrollView);

		titleArr = new ArrayList<ChannelItem>();

		final VideoListActivity activity = this;
		// On status 200 each title becomes a ChannelItem with order i+1 before tabs and pages are
		// built. Any other status builds no tabs, and parsing errors are only printed.
		TwitterRestClient.get("second_title&type_id=2",
				new JsonHttpResponseHandler() {
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							if (response.getInt("status") == 200) {
								JSONArray titles = response
										.getJSONArray("result");
								for (int i = 0; i < titles.length(); i++) {
									JSONObject title = titles.getJSONObject(i);
									ChannelItem channelItem = new ChannelItem();
									channelItem.setId(title.getInt("id"));
									channelItem.setName(title
											.getString("title"));
									channelItem.setOrderId(i + 1);
									titleArr.add(channelItem);
								}
								// The raw title array is kept under "info" so getCache can rebuild
								// the tabs when the request fails.
								SharedPreferences.Editor editor = newssp.edit();
								editor.putString("info", titles.toString());
								editor.commit();
								initTitle();
								initList();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Shows a network-failure toast, then rebuilds the tabs from the cached "info"
					// array if one exists.
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						Toast.makeText(activity, "网络连接失败！",
								Toast.LENGTH_LONG).show();
						try {
							getCache();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

		// Keeps the tab strip drawn above its siblings.
		horizontalScrollView.getParent().bringChildToFront(horizontalScrollView);
	}
	
	// 配置改变
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only landscape is handled. The player row is stretched to the display size and the
		// player fills it, tabs and the parent's bottom bar are hidden, and list scrolling and
		// paging are locked so the row stays in place. It uses the playerItem and playerListView
		// set by full().
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			WindowManager windowManager = getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			AbsListView.LayoutParams plp = (AbsListView.LayoutParams) playerItem.getLayoutParams();
			plp.width = display.getWidth();
			plp.height = display.getHeight();
			playerItem.setLayoutParams(plp);	
			videoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			videoViewFull = true;
			horizontalScrollView.setVisibility(View.GONE);
			((MainActivity) getParent()).hiddenBottomBar(true);
			videoView.showFullButton(videoViewFull);
			videoView.setVideoViewBackgroundColor(Color.BLACK);
			playerListView.setScrollable(false);
			viewPager.setScrollable(false);
			playerItem.setBackgroundColor(Color.BLACK);
		}
	}
	
	// 全屏
	public void full(View view) {	
		// When not fullscreen, this only records state and requests landscape; the expansion
		// itself happens in onConfigurationChanged.
		if (!videoViewFull) {
			playerParams = (RelativeLayout.LayoutParams) videoView
					.getLayoutParams();
			// The player sits in a RelativeLayout inside the row, so two parents up is the row,
			// and the row's parent is the list.
			playerItem = (ViewGroup) videoView.getParent().getParent();
			playerListView = (XListView) playerItem.getParent();
			// indexOfChild counts only visible rows, so the first visible position is added to get
			// an adapter position. For example, child 2 with row 7 first visible gives 9.
			selectIndex = playerListView.indexOfChild(playerItem)
					+ playerListView.getFirstVisiblePosition();
			inParams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.MATCH_PARENT);
			inParams.width = playerItem.getWidth();
			inParams.height = playerItem.getHeight();
			playerListView.setSelection(selectIndex);
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		} else {
			unFull();
		}
	};
	
	// 取消全屏
	public void unFull() {
		// Reverses onConfigurationChanged and requests portrait. The saved params exist only after
		// full() has run.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		playerItem.setLayoutParams(inParams);
		playerListView.setScrollable(true);
		viewPager.setScrollable(true);
		videoView.setLayoutParams(playerParams);
		horizontalScrollView.setVisibility(View.VISIBLE);
		((MainActivity) getParent()).hiddenBottomBar(false);
		videoViewFull = false;
		videoView.showFullButton(videoViewFull);
		videoView.setVideoViewBackgroundColor(Color.BLACK);
		playerItem.setBackgroundColor(Color.WHITE);
	}
	
	/**
	 * The button's tag is a list of the data index and the item's JSON. The previous row is
	 * restored, the player is stopped and moved beside the tapped button, then it plays the item's
	 * news_url from the start.
	 */
	public void playVideo(View view) throws JSONException {
		// The button's third ancestor is the list, which onScroll compares against.
		playerListView = (XListView) view.getParent().getParent().getParent();
		videoView.setVideoViewBackgroundColor(Color.BLACK);
		// Puts back the previous row's button and thumbnail before the player leaves that row.
		if (buttonView != null) {
			buttonView.setVisibility(View.VISIBLE);
			((ViewGroup) buttonView.getParent()).findViewById(
					R.id.video_player_image).setVisibility(View.VISIBLE);
		}
		videoView.stop();
		videoView.setVisibility(View.INVISIBLE);
		view.setVisibility(View.GONE);
		ArrayList<?> pararr = (ArrayList<?>) view.getTag();
		JSONObject video = new JSONObject(pararr.get(1).toString());
		videoPath = video.getString("news_url");
		videoView.setPath(videoPath);
		((RelativeLayout) videoView.getParent()).removeView(videoView);
		RelativeLayout parent = (RelativeLayout) view.getParent();
		parent.addView(videoView);
		video_player_image = (ImageView) parent
				.findViewById(R.id.video_player_image);
		video_player_image.setVisibility(View.INVISIBLE);
		videoView.setVisibility(View.VISIBLE);
		videoView.play(0);
		videoView.requestFocus();
		// Saved for onScroll, which stops playback once this row leaves the screen.
		position = Integer.parseInt(pararr.get(0).toString());
		buttonView = view;

	}

	/**
	 * Stops and hides the player and shows the last play button and thumbnail again; the null
	 * checks let it run before any video was played.
	 */
	public void cancelVideo() {

		videoView.stop();
		videoView.setVisibility(View.GONE);
		if (buttonView != null) {
			buttonView.setVisibility(View.VISIBLE);
		}
		if (video_player_image != null) {
			video_player_image.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Rebuilds the channels from the cached "info" array; an empty stored string means nothing was
	 * cached, and nothing happens.
	 */
	public void getCache() throws JSONException {
		String newsCache = newssp.getString("info", "");
		if (!newsCache.equals("")) {
			JSONArray titles = new JSONArray(newsCache);
			for (int i = 0; i < titles.length(); i++) {
				JSONObject title = (JSONObject) titles.get(i);
				ChannelItem channelItem = new ChannelItem();
				channelItem.setId(title.getInt("id"));
				channelItem.setName(title.getString("title"));
				titleArr.add(channelItem);
			}
			initTitle();
			initList();
		}
	}

	/**
	 * The first call sets the adapter and later calls only notify it. The page listener is reset
	 * each time, and the first tab is selected.
	 */
	private void initList() {
		viewPager.clearAnimation();
		if (viewPager.getAdapter() == null) {
			viewPager.setAdapter(new MyPagerAdapter());
		} else {
			viewPager.getAdapter().notifyDataSetChanged();
		}

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int id) {
				// A swipe to another page highlights its tab and stops any playing video.
				if (selectId != id) {
					setSelector(id);
					cancelVideo();
				}

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		setSelector(0);
	}

	/**
	 * Appends one tab and one list per channel to the existing strip and page list. Tab ids run 0
	 * to n-1 in channel order.
	 */
	void initTitle() {
		textViews = new ArrayList<TextView>();
		for (int i = 0; i < titleArr.size(); i++) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			params.setMargins(ParentActivity.sp2px(this, 10), 0,
					ParentActivity.sp2px(this, 10), 0);

			TextView textView = new TextView(this);
			String name = titleArr.get(i).getName();
			textView.setText(name);
			textView.setLayoutParams(params);
			textView.setTextSize(18);
			textView.setTextColor(Color.rgb(4, 4, 4));
			textView.setPadding(10, 0, 10, 0);
			textView.setHeight(ParentActivity.dip2px(this, 50));
			textView.setGravity(Gravity.CENTER);
			// This id is what onClick passes to setSelector as the page index.
			textView.setId(i);
			textView.setOnClickListener(this);

			textViews.add(textView);
			linearLayout.addView(textView);

			XListView mListView = new XListView(this);

			mListView.page_num = 1;
			mListView.type_id = titleArr.get(i).getId();
			// The list's id is its type_id: its first page is cached in newssp under that id, so
			// each channel keeps its own page for offline use.
			mListView.setId(mListView.type_id);
			mListView.setVerticalScrollBarEnabled(false);
			mListView.setSelector(new ColorDrawable(Color.parseColor("#ffffff")));
			mListView.setPullLoadEnable(true);
			mListView.setXListViewListener(this);
			mListView.setCacheColorHint(Color.TRANSPARENT);
			mListView.setFadingEdgeLength(0);
			mListView.setOnScrollListener(onScrollListener);
			mListView.setDividerHeight(0);
			mListView.setScrollingCacheEnabled(false);
			// onRefresh posts its work to the handler, so the load runs after this loop has
			// finished and the adapter below is set; the refresh and fillingList depend on it.
			onRefresh(mListView);

			pageViews.add(mListView);

			// The adapter wraps the list's own newsArr, so fillingList can change that array and
			// notify the adapter to show new rows.
			VideoArrayAdapter mAdapter = new VideoArrayAdapter(this,
					R.layout.video_item, mListView.newsArr);
			mListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the activity stops playback.
		cancelVideo();
	}

	/**
	 * Highlights tab id with a red bottom border and moves the pager to it; all other tabs are
	 * reset. An id outside 0..size-1 leaves every tab plain and the pager where it was.
	 */
	public void setSelector(int id) {
		for (int i = 0; i < titleArr.size(); i++) {
			if (id == i) {
				// Set before setCurrentItem so the page-change listener sees equal ids and does
				// not run setSelector a second time.
				selectId = id;
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(ParentActivity.sp2px(this, 10), 0,
						ParentActivity.sp2px(this, 10), 0);

				TextView titleView = textViews.get(id);
				titleView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.bottom_red_border));
				titleView.setTextColor(Color.RED);
				titleView.setLayoutParams(params);
				titleView.setPadding(10, 0, 10, 0);

				viewPager.setCurrentItem(i);

			} else {
				textViews.get(i).setBackgroundColor(Color.TRANSPARENT);
				textViews.get(i).setTextColor(Color.rgb(0, 0, 0));
			}
		}
		

		if (videoView != null) {
			// stops, not the toggling pause, which would start a paused video
			cancelVideo();
		}

	}

	public void newsClick(View view) {

		// The row's tag holds the news id as a string.
		openNews(Integer.parseInt((String) view.getTag()));
	}

	void openNews(int newId) {
		// Opens the detail screen with fixed type and news-type values of 2.
		Intent intent = new Intent(this, VideoActivity.class);
		intent.putExtra("news_id", newId);
		intent.putExtra("type_id", 2);
		intent.putExtra("news_type", 2);
		startActivity(intent);

	}

	void loadNewsWithXListView(final XListView listView) {
		// A playing video is paused while a list loads.
		if (videoView != null) {
			if (videoView.isPlaying()) {
				videoView.pause();

			}
		}
		final VideoListActivity activity = this;

		// On success it fills the list and caches the response under the list id when the server
		// reports page 1. A non-200 status shows the server's "massage" text. Every path ends by
		// stopping both loading indicators.
		TwitterRestClient.get("video_list&type_id=" + listView.type_id
				+ "&page_size=" + listView.page_size + "&page_num="
				+ listView.page_num, new JsonHttpResponseHandler() {

			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					if (response.getInt("status") == 200) {
						fillingList(response, listView);

						// Uses the page number from the response, not the list's own counter, to
						// decide whether to cache.
						int page_num = response.getJSONObject("page").getInt(
								"page_num");
						if (page_num == 1) {
							SharedPreferences.Editor editor = newssp.edit();
							editor.putString(String.valueOf(listView.getId()),
									response.toString());
							editor.commit();
						}
					} else {
						Toast.makeText(activity, response.getString("massage"),
								Toast.LENGTH_LONG).show();

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached even after an exception, so the indicators never stay spinning.
				listView.stopLoadMore();
				listView.stopRefresh();
			}

			// Each failure overload covers one kind of error body (JSON object, JSON array or
			// plain string); all three show a toast and fill the list from its cached first page.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(activity, "网络连接失败！", Toast.LENGTH_LONG).show();
				String newsCache = newssp.getString(
						String.valueOf(listView.getId()), "");
				if (!newsCache.equals("")) {
					try {
						fillingList(new JSONObject(newsCache), listView);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				listView.stopLoadMore();
				listView.stopRefresh();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONArray errorResponse) {
				Toast.makeText(activity, "网络连接失败！", Toast.LENGTH_LONG).show();
				String newsCache = newssp.getString(
						String.valueOf(listView.getId()), "");
				if (!newsCache.equals("")) {
					try {
						fillingList(new JSONObject(newsCache), listView);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				listView.stopLoadMore();
				listView.stopRefresh();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				Toast.makeText(activity, "网络连接失败！", Toast.LENGTH_LONG).show();
				String newsCache = newssp.getString(
						String.valueOf(listView.getId()), "");
				if (!newsCache.equals("")) {
					try {
						fillingList(new JSONObject(newsCache), listView);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				listView.stopLoadMore();
				listView.stopRefresh();
			}

		});

	}

	/**
	 * Adds a page of results to the list and updates the refresh time. On the last page, extra
	 * footer padding marks the end.
	 */
	public void fillingList(JSONObject response, XListView listView)
			throws JSONException {
		JSONArray result = response.getJSONArray("result");
		if (result.length() > 0) {
			int page_num = response.getJSONObject("page").getInt("page_num");
			int count = response.getJSONObject("page").getInt("count");
			int page_size = response.getJSONObject("page").getInt("page_size");

			// Page one replaces the list contents and sets the list's page back to one (a failed
			// load-more shows the cached page one); later pages append. An empty result leaves
			// the list untouched.
			if (page_num == 1) {
				listView.newsArr.clear();
				listView.page_num = 1;
			}

			for (int i = 0; i < result.length(); i++) {
				listView.newsArr.add(result.getJSONObject(i));
			}

			// XListView adds a header and footer, so getAdapter returns a HeaderViewListAdapter
			// and the VideoArrayAdapter has to be unwrapped.
			HeaderViewListAdapter listAdapter = (HeaderViewListAdapter) listView
					.getAdapter();

			VideoArrayAdapter adapter = (VideoArrayAdapter) listAdapter
					.getWrappedAdapter();

			adapter.notifyDataSetChanged();

			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			listView.setRefreshTime(formatter.format(new Date(System
					.currentTimeMillis())));
			// Last-page check: with page_num 3, page_size 10 and count 25, 30 >= 25, so the footer
			// gets bottom padding of a third of the screen height.
			if (page_num * page_size >= count) {
				WindowManager wm = this.getWindowManager();
				listView.mFooterView.setPadding(0, 0, 0, wm
						.getDefaultDisplay().getHeight() / 3);
			}

		}

	}

	/**
	 * Expands a nested subject list to its full height: 142 dp per item whose news_type is 3 and
	 * 84 dp otherwise. For example, one of each gives 226 dp. Any exception adds one more 84 dp.
	 * The container gets at least 42 dp plus that total, and the tapped button is hidden.
	 */
	public void moreSubject(View view) {

		ListView listView = (ListView) ((RelativeLayout) view.getParent()
				.getParent()).findViewById(R.id.subject_list);
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		int count = 0;

		try {
			for (int i = 0; i < listView.getAdapter().getCount(); i++) {
				JSONObject obj = (JSONObject) listView.getAdapter().getItem(i);
				if (obj.getInt("news_type") == 3) {
					count += ParentActivity.dip2px(this, 142);
				} else {
					count += ParentActivity.dip2px(this, 84);
				}
			}
		} catch (Exception e) {
			count += ParentActivity.dip2px(this, 84);
		}

		params.height = count;
		listView.setLayoutParams(params);

		((RelativeLayout) view.getParent().getParent())
				.setMinimumHeight(ParentActivity.dip2px(this, 42) + count);

		view.setVisibility(View.GONE);
	}

	/**
	 * Pages are the prebuilt channel lists: instantiateItem adds the list at that index and
	 * returns it, and destroyItem removes it. A page is matched by identity, since the returned
	 * object is the view itself.
	 */
	class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {

			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {

			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {

			// The default result, POSITION_UNCHANGED, means notifyDataSetChanged keeps the pages
			// that already exist.
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(View container, int position,
				Object object) {

			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}
	}

	@Override
	public void onClick(View v) {
		// Tab ids equal their indexes, so a tap on the current tab does nothing.
		if (selectId != v.getId()) {
			setSelector(v.getId());
		}

	}



	@Override
	public void onRefresh(final XListView listView) {
		// Posted with no delay, so the work runs after the current callback returns.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// A refresh empties the list, tells its adapter so, and restarts from page one
				// before loading.
				listView.newsArr.clear();
				((VideoArrayAdapter) ((HeaderViewListAdapter) listView.getAdapter())
						.getWrappedAdapter()).notifyDataSetChanged();
				listView.page_num = 1;
				loadNewsWithXListView(listView);
			}
		}, 0);

	}

	@Override
	public void onLoadMore(final XListView listView) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// If this page fails to load, the cached fallback is page one, and fillingList
				// resets page_num to 1.
				listView.page_num++;
				loadNewsWithXListView(listView);
			}
		}, 0);

	}

	/**
	 * Shared by every channel list.
	 */
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// stop playback once the playing item scrolls out of view
			if (videoView != null) {
				// Stays -1 until the first video is played, so scrolling before that never cancels
				// anything.
				if (position != -1) {
					// Stored position is a data index, compared as list position position+1.
					// E.g. position 3, visible rows 5..9: 4 < 5, so playback stops; so does a
					// lower row once the list is back at its top. Only the list that holds the
					// player counts.
					if ((position + 1) < view.getFirstVisiblePosition()
							|| (position + 1) > view
									.getLastVisiblePosition()) {
						if (view == playerListView) {

							cancelVideo();
						}

					}

				}

			}

		}

	};

	// 重写捕获返回键的操作方法
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In fullscreen, back only leaves fullscreen. Otherwise the first press records the time
		// and shows a toast, and a second press within 2000 ms exits. Presses at 0 and 1500 ms
		// exit; presses at 0 and 2500 ms show the toast again.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (videoViewFull) {
				unFull();
			} else {
				if ((System.currentTimeMillis() - mkeyTime) > 2000) {
					mkeyTime = System.currentTimeMillis();
					Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				} else {
					// onTerminate is called directly, then System.exit ends the whole process, not
					// just this activity.
					getApplication().onTerminate();
					System.exit(0);
				}
			}

			// Back is always consumed here and never passed to the superclass.
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

}
