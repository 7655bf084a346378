/*
 * Shows picture news as channel tabs above swipeable lists. On creation it fetches the channel
 * titles and stores the raw array in the "photosp" preferences; if the request fails it reads that
 * array back. initTitle then builds one title TextView and one XListView per channel, and initList
 * attaches the ViewPager and selects the first tab. Each list loads pages through
 * loadNewsWithXListView, with refresh and load-more posted through mHandler, and page 1 of each
 * channel is cached under the list's id for use after a failed request. setSelector and selectId
 * keep the tab strip and the pager in step.
 */
package com.drarivel.picture;

import android.app.Activity;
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
import android.widget.HeaderViewListAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.drarivel.annex.ParentActivity;
import com.drarivel.annex.TwitterRestClient;
import com.drarivel.app.R;
import com.drarivel.newslistview.XListView;
import com.drarivel.subscription.ChannelItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureListActivity extends ActivityGroup implements View.OnClickListener, XListView.IXListViewListener{

	/** 栏目标题布局 */
	private LinearLayout linearLayout;
	/** 多页面 */
	private ViewPager viewPager;
	/** 横向滚动条 */
	private HorizontalScrollView horizontalScrollView;
	/** 多页面嵌套数组 */
	private ArrayList<View> pageViews;
	/** 获取的栏目数据 */
	private ArrayList<ChannelItem> titleArr;
	/** 栏目title view， titleView */
	private ArrayList<TextView> textViews;
	/** 选择的titleview id值 */
	private  int selectId = 0;
	/** 退出程序倒计时时间*/
	private long mkeyTime;
	/**缓存新闻数据*/
	private SharedPreferences newssp;
	/**
	 * Posts refresh and load-more work to this thread's message queue, so it runs after the
	 * current call returns.
	 */
	private Handler mHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_list);
		pageViews  = new ArrayList<View>();
		
		/**缓存新闻数据*/
		newssp= getSharedPreferences("photosp", MODE_PRIVATE);
		mHandler=new Handler();
		//新闻栏目标题布局
		linearLayout = (LinearLayout) findViewById(R.id.title_ll);
		//定义新闻栏目滑动页
		viewPager = (ViewPager) findViewById(R.id.pager);
		//栏目滑动条
		horizontalScrollView = (HorizontalScrollView) findViewById(R.id.titleHorizontalScrollView);
		//获取栏目数据
		titleArr = new ArrayList<ChannelItem>();
	

		// Kept so the anonymous response handlers can show toasts, since inside them "this" is the
		// handler.
		final Activity activity = this;
		//请求栏目数据
		TwitterRestClient.get("second_title&type_id=3", new JsonHttpResponseHandler() {
			@Override 
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) { 
				
				try {
					// A status other than 200 is ignored here, so no titles or pages are built.
					if (response.getInt("status") == 200) {
						JSONArray newstitle = response.getJSONArray("result");
						for(int i=0; i < newstitle.length(); i++){
							JSONObject aNews = newstitle.getJSONObject(i);
							ChannelItem aChannelItem = new ChannelItem();
							aChannelItem.setId(aNews.getInt("id"));
							aChannelItem.setName(aNews.getString("title"));
							// orderId is the 1-based position in the response: the first channel
							// gets 1.
							aChannelItem.setOrderId(i+1);
							titleArr.add(aChannelItem);
						}
						
						/**缓存新闻数据*/
						SharedPreferences.Editor editor =newssp.edit();
						// The raw "result" array is stored under "info" so that getCache can
						// rebuild the titles when the request fails.
						editor.putString("info", newstitle.toString());
						editor.commit();
						// initTitle must run before initList, because setSelector(0) in initList
						// reads textViews and the pager reads pageViews.
						initTitle();
						initList();
						
						}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
			@Override 
			public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
				Toast.makeText(activity, "网络连接失败！", Toast.LENGTH_LONG).show();
                try {
					getCache();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

			}
			@Override 
			public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray errorResponse) {
				Toast.makeText(activity, "网络连接失败！", Toast.LENGTH_LONG).show();
                try {
					getCache();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

			}
			@Override 
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
				Toast.makeText(activity, "网络连接失败！", Toast.LENGTH_LONG).show();
                try {
					getCache();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

			} 
		});
	
	}

	/**
	 * 初始化新闻页view数据
	 */
	private void initList() {
		//加入滑动页数据
		viewPager.clearAnimation();
		if (viewPager.getAdapter() == null) {
			viewPager.setAdapter(new MyPagerAdapter());
			
		} else
			viewPager.getAdapter().notifyDataSetChanged();
		//新闻滑动页切换
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}
			@Override
			public void onPageSelected(int index) {
	
				if(selectId != index)
					setSelector(index);
			}
			
		});
		setSelector(0);
	}
	
	/**
	 * Rebuilds the channel titles from the array cached under "info", then builds the tabs and
	 * pages as the success path does. If nothing was cached, the stored value is "" and nothing is
	 * built.
	 */
	public void getCache() throws JSONException{
        String info= newssp.getString("info", "");
        if(!info.equals("")){
    		JSONArray newstitle =new JSONArray(info);
    		for(int i=0; i < newstitle.length(); i++){
    			JSONObject aNews = (JSONObject) newstitle.get(i);
    			ChannelItem aChannelItem = new ChannelItem();
    			aChannelItem.setId(aNews.getInt("id"));
    			aChannelItem.setName(aNews.getString("title"));
    			titleArr.add(aChannelItem);
    		}
    		initTitle();
    		initList();
        }
	}
	
	void initTitle(){
		// Makes a fresh list of title views on each call. The title views and list pages are
		// appended in index order, so textViews, pageViews and titleArr line up by index.
		textViews = new ArrayList<TextView>();
		for(int i = 0; i < titleArr.size(); i++){
			//初始化title view数据
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			layoutParams.setMargins(ParentActivity.sp2px(this, 10), 0, ParentActivity.sp2px(this, 10), 0);
			TextView titleView = new TextView(this);
			String titleString = titleArr.get(i).getName();
			titleView.setText(titleString);
			titleView.setLayoutParams(layoutParams);
			titleView.setTextSize(18);
			titleView.setTextColor(Color.rgb(4, 4, 4));
			titleView.setPadding(10, 0, 10, 0);
			titleView.setHeight(ParentActivity.dip2px(this, 50));
			titleView.setGravity(Gravity.CENTER);
			// The view id is the channel's index, so onClick can pass v.getId() straight to
			// setSelector as a page index.
			titleView.setId(i);
			
			titleView.setOnClickListener(this);
			
			textViews.add(titleView);
			linearLayout.addView(titleView);
			//初始化新闻列表数据
			final XListView mListView = new XListView(this);
			// Each list starts on page 1; onLoadMore raises this before each further request.
			mListView.page_num = 1;
			mListView.setVerticalScrollBarEnabled(false);
			mListView.type_id = titleArr.get(i).getId();
			// The list's id is the channel id, and loadNewsWithXListView uses it as the cache key
			// for page 1.
			mListView.setId(mListView.type_id);
			mListView.setSelector(new ColorDrawable(Color.parseColor("#ffffff")));
			mListView.setPullLoadEnable(true);
			mListView.setXListViewListener(this);
			mListView.setDividerHeight(0);
			// The load is only posted through mHandler, so it runs after initTitle returns. By
			// then setAdapter below has run, and the adapter casts in onRefresh and fillingList
			// find a HeaderViewListAdapter.
			onRefresh(mListView);
			pageViews.add(mListView);
			// The adapter is built over mListView.newsArr. fillingList and onRefresh change that
			// list and then call notifyDataSetChanged on this adapter.
			PictureArrayAdapter mAdapter = new PictureArrayAdapter(this, R.layout.photo_item, mListView.newsArr);
			mListView.setAdapter(mAdapter);
			
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> arg0, View view, int index, long arg3) {

					XListView mListView = (XListView) arg0;
					// Position 0 is taken by the list header, so row index maps to
					// newsArr[index-1]. For example, the first item (index 1) opens newsArr[0],
					// and positions past the data, such as the footer, are ignored.
					if(index > 0 && index <= mListView.newsArr.size()){
						try {
							JSONObject obj = (JSONObject) mListView.newsArr.get(index-1);
							openNews(obj.getInt("news_id"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}
	/**
	 * 打开新闻
	 * @param newId 新闻id
	 */
	void openNews(int newId){
		// The type and news-type extras are both fixed at 3, matching the type_id=3 used for the
		// channel request.
		Intent intent = new Intent(PictureListActivity.this, PictureActivity.class);
		intent.putExtra("news_id", newId);//传递新闻id
		intent.putExtra("type_id", 3);//传递栏目id
		intent.putExtra("news_type", 3);//传递新闻类型
		startActivity(intent);
	}
	/**
	 * 加载新闻列表数据
	 * @param mListView 获取当前新闻分类列表数据
	 */
	void loadNewsWithXListView(final XListView mListView){
		final Activity activity = this;
		final XListView _mListView = mListView;
		// Builds the page request from the list's own state. For example, a list with type_id 7 on
		// page 2 requests "picture_list&type_id=7&page_size=<page_size>&page_num=2".
		TwitterRestClient.get("picture_list&type_id=" + mListView.type_id + "&page_size=" + mListView.page_size + "&page_num=" + mListView.page_num, new JsonHttpResponseHandler() {
			@Override 
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) { 
				try {
					if (response.getInt("status") == 200){
						fillingList(response, _mListView);	
						// The page number is read from the response, not from the list, and only
						// page 1 is written to the cache. The cache therefore always holds a
						// channel's first page.
						int page_num=response.getJSONObject("page").getInt("page_num");
						if(page_num ==1){
							SharedPreferences.Editor editor =newssp.edit();
							editor.putString(String.valueOf(_mListView.getId()), response.toString());
							editor.commit();
						}
					}
					else
						Toast.makeText(activity, response.getString("massage"), Toast.LENGTH_LONG).show();
				} catch (Exception e) {
						e.printStackTrace();
				}
				// Runs after both branches and after any caught exception, so the refresh and
				// load-more indicators always stop.
				_mListView.stopLoadMore();
				_mListView.stopRefresh();
			}  
			
			@Override 
			public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {  //用缓存数据填充列表
				Toast.makeText(activity, "网络连接失败！", Toast.LENGTH_LONG).show();
				// The cached response has page_num 1, so fillingList clears anything already
				// loaded before filling from the cache, and load-more goes on from page 1.
				String info= newssp.getString(String.valueOf(_mListView.getId()), "");
		        if(!info.equals("")){
		            try {
						fillingList(new JSONObject(info),_mListView);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
		        }
				_mListView.stopLoadMore();
				_mListView.stopRefresh();
			}
			
			@Override 
			public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray errorResponse) {  //用缓存数据填充列表
				Toast.makeText(activity, "网络连接失败！", Toast.LENGTH_LONG).show();
				// Same cache fallback as the JSONObject failure above.
				String info= newssp.getString(String.valueOf(_mListView.getId()), "");
		        if(!info.equals("")){
		            try {
						fillingList(new JSONObject(info),_mListView);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
		        }
				_mListView.stopLoadMore();
				_mListView.stopRefresh();
			} 
			@Override 
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {  //用缓存数据填充列表
				Toast.makeText(activity, "网络连接失败！", Toast.LENGTH_LONG).show();
				// Same cache fallback as the JSONObject failure above.
				String info= newssp.getString(String.valueOf(_mListView.getId()), "");
		        if(!info.equals("")){
		            try {
						fillingList(new JSONObject(info),_mListView);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
		        }
				_mListView.stopLoadMore();
				_mListView.stopRefresh();
			} 
			
		});
	}
	/**
	 * 填充列表
	 * @param response 新闻列表数据
	 * @param _mListView 要填充的列表
	 * @throws JSONException
	 */
	public void fillingList(JSONObject response , final XListView _mListView) throws JSONException{
		
		JSONArray arr = response.getJSONArray("result");
		if(arr.length()>0){
		    // Page 1 replaces the list contents and sets the list's page back to 1 (a failed
		    // load-more shows the cached page 1); later pages append. An empty result leaves the
		    // list and its refresh time unchanged.
		    if (response.getJSONObject("page").getInt("page_num")==1){   
				_mListView.newsArr.clear();
				_mListView.page_num=1;
			}
			for(int i = 0; i < arr.length(); i++)
				 _mListView.newsArr.add(arr.getJSONObject(i));
			// XListView wraps the adapter set in initTitle in a HeaderViewListAdapter, so the
			// PictureArrayAdapter must be unwrapped before it is notified.
			HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) _mListView.getAdapter();
			PictureArrayAdapter mAdapter = (PictureArrayAdapter) headerViewListAdapter.getWrappedAdapter();
			mAdapter.notifyDataSetChanged();
			// The refresh time is shown in "yyyy-MM-dd HH:mm:ss" form and is updated only when
			// rows were added.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			_mListView.setRefreshTime(fmt.format(new Date(System.currentTimeMillis())));
		}
	}
	
	/**
	 * Expands the subject list to fit all its rows and then hides the clicked "more" view. The
	 * view's grandparent must be a RelativeLayout that contains R.id.subject_list.
	 */
	public void moreSubject(View view){ //相关专题点击更多时显示专表数据
		RelativeLayout parent = (RelativeLayout) view.getParent().getParent();
		ListView mListView = (ListView) parent.findViewById(R.id.subject_list);
		ViewGroup.LayoutParams mLayoutParams = mListView.getLayoutParams();
		int height = 0;
		try {
			// Rows with news_type 3 take 142dp and all others take 84dp. For example, one type-3
			// row and one other row give 142+84 = 226dp, and the parent's minimum height becomes
			// 42+226 = 268dp (in pixels).
			for(int i = 0; i < mListView.getAdapter().getCount(); i++){
				JSONObject obj = (JSONObject) mListView.getAdapter().getItem(i);
				if(obj.getInt("news_type") == 3){
					height += ParentActivity.dip2px(this, 142);
				}
				else
					height += ParentActivity.dip2px(this, 84);
			}
		} catch (Exception e) { 
			// If an item cannot be read, one more 84dp row is added and the loop stops there.
			height += ParentActivity.dip2px(this, 84);
		}
		mLayoutParams.height = height;
		mListView.setLayoutParams(mLayoutParams);
		parent.setMinimumHeight(ParentActivity.dip2px(this, 42)+height);
		view.setVisibility(View.GONE);
	}
	/**
	 * Highlights tab id and shows the matching page, and resets every other tab to black on a
	 * transparent background.
	 */
	public void setSelector(int id) {
		for (int i = 0; i < titleArr.size(); i++) {
			if (id == i) {
				// selectId is updated before setCurrentItem. When the pager then reports
				// onPageSelected, the selectId != index check fails, so setSelector is not entered
				// again.
				selectId = id;
				// The selected tab gets WRAP_CONTENT height, while initTitle gave MATCH_PARENT.
				// Deselecting a tab changes only its background and text color, not these layout
				// params.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(ParentActivity.sp2px(this, 10), 0, ParentActivity.sp2px(this, 10), 0);
				// textViews and titleArr are built in step by initTitle, so id is a valid index
				// into both.
				TextView titleView = textViews.get(id);
				titleView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_red_border));
				titleView.setTextColor(Color.RED);
				titleView.setLayoutParams(layoutParams);
				titleView.setPadding(10, 0, 10, 0);
				viewPager.setCurrentItem(i);
			} else {
				textViews.get(i).setBackgroundColor(Color.TRANSPARENT);
				textViews.get(i).setTextColor(Color.rgb(0, 0, 0));
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if (selectId != v.getId())
			setSelector(v.getId());
		
	}
	/**
	 * Serves the prebuilt XListViews as pages. A page is added to the pager when it is needed and
	 * removed when it is dropped.
	 */
	class MyPagerAdapter extends PagerAdapter {
		 
		@Override
		public int getCount() {
			return pageViews.size();
		}
	 
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself, so the view and its key are the same
			// object.
			return arg0 == arg1;
		}
	 
		@Override
		public int getItemPosition(Object object) {
			// PagerAdapter's default reports every page as unchanged, so notifyDataSetChanged in
			// initList keeps existing pages and only picks up a new count.
			return super.getItemPosition(object);
		}
	 
		 @Override
		 public void destroyItem(View arg0, int arg1, Object arg2) {
			 ((ViewPager) arg0).removeView(pageViews.get(arg1));
		 }
	 
		 @Override
		 public Object instantiateItem(View arg0, int arg1) {
			 ((ViewPager) arg0).addView(pageViews.get(arg1));
			 return pageViews.get(arg1);
		 }

	}

	@Override
	public void onRefresh(XListView mListView) {
		final XListView _mListView = mListView;
		mHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				// Clears the rows and updates the adapter before the request, so the list shows
				// empty until page 1 arrives or the cache is used.
				_mListView.newsArr.clear();
				((PictureArrayAdapter) ((HeaderViewListAdapter) _mListView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
				_mListView.page_num=1;
				loadNewsWithXListView(_mListView);
			}
		}, 0);
		
	}
	@Override
	public void onLoadMore(XListView mListView) {
		final XListView _mListView = mListView;
		mHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				// page_num is incremented before the request; onRefresh, and a failure that shows
				// the cached first page, reset it to 1.
				_mListView.page_num++;
				loadNewsWithXListView(_mListView);
			}
		}, 0);
	}
	public void titleClick(View view){
		// Logs only the id of the tapped view.
		Log.e("",String.valueOf(view.getId()));
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// mkeyTime starts at 0, so the first back press always shows the toast. For example,
			// presses at t and t+1500 ms exit the app, while a second press at t+2500 ms restarts
			// the 2-second window and shows the toast again.
			if(System.currentTimeMillis() - mkeyTime > 2000){
				mkeyTime = System.currentTimeMillis();
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();                                   
			} else {
				
				getApplication().onTerminate();
			
			    System.exit(0);  
			
			}
			// Back is always consumed here, so the default back handling never runs.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
