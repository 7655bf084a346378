/*
 * The shared base of the news, picture and video detail screens. onCreate reads the news
 * identifiers from the intent, and every later request and the favorite key use them. Subclasses
 * call showContent with the article HTML, showHotComments for the hot list, and initCommentList
 * for the paged comment panel. Comment loading runs from onRefresh, onLoadMore and reloadComment
 * into loadNewsComment, which keeps its paging state in each XListView's own page_num, page_size
 * and newsArr. slide turns swipes into switching panels or leaving the screen.
 */
package com.drarivel.annex;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.drarivel.app.R;
import com.drarivel.news.CommentArrayAdapter;
import com.drarivel.news.NewsActivity;
import com.drarivel.newslistview.XListView;
import com.drarivel.picture.PictureActivity;
import com.drarivel.video.VideoActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the news, picture set and video screens: the news they show (news_id, type_id and
 * news_type from the intent), its comment panel with posting and paging, saving it as a favorite,
 * and its article's HTML.
 */
public class NewsContentActivity extends ParentActivity implements View.OnTouchListener, XListView.IXListViewListener {
	protected int news_id;
	protected int type_id;
	protected int news_type;
	/** set by the screen once its news has loaded */
	protected String news_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// A missing extra gives 0, and that 0 then goes into every request made for this screen.
		news_id = intent.getIntExtra("news_id", 0);
		type_id = intent.getIntExtra("type_id", 0);
		news_type = intent.getIntExtra("news_type", 0);
	}

	/** Shows the comment panel in place of the content. */
	public void showcommentrl(View v) {
		// The content and the panel are always toggled together, so only one of them shows.
		findViewById(R.id.sl1).setVisibility(View.GONE);
		findViewById(R.id.commentrl).setVisibility(View.VISIBLE);
	}

	/** Back from the comment panel to the content. */
	public void commentback(View v) {
		findViewById(R.id.commentrl).setVisibility(View.GONE);
		findViewById(R.id.sl1).setVisibility(View.VISIBLE);
	}

	/** Consumes nothing: the swipes of the screens only watch the touches. */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	public static boolean isWifi(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo returns null, which counts as not Wi-Fi.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** Posts the comment panel's text as the logged-in user's comment, then reloads the comments. */
	public void sendcomment(View v) throws JSONException {
		final EditText comment_edit = (EditText) findViewById(R.id.comment_edit);
		// The login check comes first, so getLoginUser is non-null in the request branch below.
		if (dataApp.getLoginUser() == null) {
			Toast.makeText(this, "您还没有登录！", Toast.LENGTH_LONG).show();
		} else if (comment_edit.getText().toString().trim().equals("")) {
			Toast.makeText(this, "请输入评论内容!", Toast.LENGTH_LONG).show();
		} else {
			RequestParams params = new RequestParams();
			params.put("news_id", String.valueOf(news_id));
			params.put("type_id", String.valueOf(type_id));
			params.put("user_id", dataApp.getLoginUser().getString("user_id"));
			// The blank check trims the text, but the untrimmed text is what gets posted.
			params.put("comment_content", comment_edit.getText().toString());
			final NewsContentActivity activity = this;
			TwitterRestClient.post("add_comment", params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					try {
						// Only a 200 status clears the box and reloads the comments; the server's
						// message is shown in either case.
						if (response.getInt("status") == 200) {
							comment_edit.setText("");
							// reloadComment does nothing until initCommentList has set mListView.
							reloadComment();
						}
						Toast.makeText(activity, response.getString("message"), Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/** Keeps this news in the "favorites" preferences under type_id_news_id. */
	public void favorite(View v) throws JSONException {
		JSONObject news = new JSONObject();
		news.put("news_id", news_id);
		news.put("news_type", news_type);
		news.put("type_id", type_id);
		// org.json drops a key whose value is null, so a favorite saved before news_title is set
		// has no title.
		news.put("news_title", news_title);
		news.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
		// Saving the same news again overwrites the earlier entry under the same key, with a new
		// date; commit writes synchronously.
		getSharedPreferences("favorites", MODE_PRIVATE).edit().putString(type_id + "_" + news_id, news.toString()).commit();
		Toast.makeText(this, "收藏成功！", Toast.LENGTH_LONG).show();
	}

	/** Shows the article's HTML at the chosen font size; off Wi-Fi with "Wi-Fi only" on, without its images. */
	protected void showContent(String content) {
		final NewsContentActivity activity = this;
		WebView contentWebView = (WebView)activity.findViewById(R.id.webView);
		// The chosen font size goes into a CSS rule for every element, and images are stretched to
		// the full width.
		String news_content ="<style>img{width:100%;border:0;background:url('http://static.news.example/statics/images/defaultimg.png') center center no-repeat;}*{font-size:"+dataApp.getFontSize()+"px;letter-spacing:3px;line-height:%dpx;color: #444444;}</style>"+content;
		// Strips width and height attributes from img tags so that the CSS width decides; `<img
		// width="300" src=a>` becomes `<img src=a>`. The reluctant match stays inside one tag.
		news_content = news_content.replaceAll("(<img[^>]*?)\\s+width\\s*=\\s*\\S+", "$1");
		news_content = news_content.replaceAll("(<img[^>]*?)\\s+height\\s*=\\s*\\S+", "$1");
		// Images are removed only when the device is off Wi-Fi and the Wi-Fi-only download setting
		// is on.
		if(!isWifi(activity) && dataApp.getDownloadInWifi()){
			news_content = news_content.replaceAll("<IMG.*src=(.*?)[^>]*?>", "");
		}else {
			// Turns every _lazysrc attribute into src, so the WebView loads images that the page
			// marked for lazy loading.
			news_content = news_content.replaceAll("_lazysrc", "src");
		}
		contentWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// JavaScript is needed for the tap script that MyWebViewClient injects after each page
		// load.
		contentWebView.getSettings().setJavaScriptEnabled(true);
		contentWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		// The name must match window.imagelistner in that injected script.
		contentWebView.addJavascriptInterface(new JavascriptInterface(activity), "imagelistner");
		contentWebView.setWebViewClient(new MyWebViewClient());
		contentWebView.loadDataWithBaseURL(null, news_content, "text/html", "UTF-8","");
	}

	/** Fills the hot comment list and gives it the height of its rows. */
	protected void showHotComments(JSONArray news_comment) throws JSONException {
		final NewsContentActivity activity = this;
		// An empty array leaves the hot list untouched.
		if(news_comment.length()>0){
			activity.findViewById(R.id.news_hot_lab).setVisibility(View.VISIBLE);

			XListView news_hot_list = (XListView)activity.findViewById(R.id.news_hot_list);
			ArrayList<JSONObject>   newsArr = new ArrayList<JSONObject>();
			for(int i=0;i<news_comment.length();i++){
				JSONObject nobj = news_comment.getJSONObject(i);
				newsArr.add(nobj);
			}

			// Rows are appended, so calling this again adds the same comments a second time.
			news_hot_list.newsArr.addAll(newsArr);
			news_hot_list.page_num = 1;
			news_hot_list.page_size = 20;
			news_hot_list.setPullLoadEnable(true);
			// Load-more on the hot list goes through this activity's onLoadMore, and so to the
			// same comment request as the panel.
			news_hot_list.setXListViewListener(activity);
			CommentArrayAdapter mAdapter = new CommentArrayAdapter(activity, R.layout.comment_item, news_hot_list.newsArr);

			news_hot_list.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();

			// Adds up each row's measured height so the list can take its full height instead of
			// scrolling inside the page; rows are measured at most as wide as the list's current
			// width.
			int totalHeight = 0;
			for (int i = 0; i < mAdapter.getCount(); i++) {
				View mView = mAdapter.getView(i, null, news_hot_list);
				int desiredWidth = View.MeasureSpec.makeMeasureSpec(news_hot_list.getWidth(), View.MeasureSpec.AT_MOST);
				mView.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
				totalHeight += mView.getMeasuredHeight();
			}
			// 获取listview的布局参数
			ViewGroup.LayoutParams params = news_hot_list.getLayoutParams();
			// 设置高度
			params.height = totalHeight;
			news_hot_list.setLayoutParams(params);
			news_hot_list.requestLayout(); //令其重新布局
			Button getall = ((Button)activity.findViewById(R.id.getall));
			getall.setVisibility(View.INVISIBLE);
		}
	}

	/** The comment panel's list, 20 comments a page, and its first page. */
	protected void initCommentList() {
		mListView = (XListView) findViewById(R.id.commentlist);
		mListView.page_num = 1;
		mListView.page_size = 20;
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		CommentArrayAdapter mAdapter = new CommentArrayAdapter(this, R.layout.comment_item, mListView.newsArr);
		mListView.setAdapter(mAdapter);
		// The first page is fetched through onRefresh, which clears the list before loading.
		onRefresh(mListView); //加载数据
	}

	public void reloadComment(){
		// mListView is null until initCommentList has run, so reloading does nothing before then.
		if(mListView!=null){
			mListView.page_num = 1;
			loadNewsComment(mListView);
		}
	}
	
	/************** 相关新闻处理 ****************************************/ 
	protected void openNews(int newId,int newsType , int typeId){	
		Log.e("openNews",String.valueOf(newId)+"   "+ String.valueOf(newsType));
		// Type 1 opens a news screen, 2 a video screen and 3 a picture set; any other type opens
		// nothing.
		switch(newsType){
			case 1:
				Intent intent = new Intent(this, NewsActivity.class);
				intent.putExtra("news_id", newId);
				intent.putExtra("type_id", typeId);
				intent.putExtra("news_type", newsType);
				startActivity(intent);
				break;
			case 2:
				Intent intent1 = new Intent(this, VideoActivity.class);
				intent1.putExtra("news_id", newId);
				intent1.putExtra("type_id", typeId);
				intent1.putExtra("news_type", newsType);
				startActivity(intent1);
				break;
			case 3:
				Intent intent2 = new Intent(this, PictureActivity.class);
				intent2.putExtra("news_id", newId);
				intent2.putExtra("type_id", typeId);
				intent2.putExtra("news_type", newsType);
				startActivity(intent2);
				break;
		}
	}
	
	/************** 新闻列表处理 ****************************************/ 
	protected XListView mListView;
	protected Handler mHandler;
	@Override
	public void onRefresh(XListView mListView) {
		final XListView _mListView = mListView;
		// Posting to mHandler runs the reload on the handler's thread after the current event;
		// mHandler must be set before this runs.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 刷新处理...
				_mListView.newsArr.clear();
				((CommentArrayAdapter) ((HeaderViewListAdapter) _mListView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
				_mListView.page_num = 1;
				loadNewsComment(_mListView);
			}
		}, 0);
	}
	@Override
	public void onLoadMore(XListView mListView) {
		final XListView _mListView = mListView;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 加载处理...
				_mListView.page_num ++;
				loadNewsComment(_mListView);
			}
		}, 0);
	}
	
	private void loadNewsComment(final XListView _mListView){
		final NewsContentActivity activity = this;
    	// The query is built by appending the news ids and the list's paging state to the action
    	// name.
    	TwitterRestClient.get("get_newscomment&news_id="+news_id+"&type_id="+type_id+"&page_size="+_mListView.page_size+"&page_num="+_mListView.page_num, new JsonHttpResponseHandler() {
    	    @Override
    	    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    	    	try {
        	    	if( response.getInt("status")==200){
    	    	      	JSONArray result = response.getJSONArray("result");
        	    		try {
        	    			Button comment_count_button = (Button)activity.findViewById(R.id.comment_count_button);
        	    			// only a first page shorter than a full page holds every comment; else the screen's total stays
        	    			if(_mListView.page_num==1 && result.length()<_mListView.page_size){
        	    				comment_count_button.setText(String.valueOf(result.length()));
        	    			}
        	    			if(result.length()>0){
        	    				JSONObject pagenav = response.getJSONObject("page");
            	    			// The server's page number decides whether rows are replaced: page
            	    			// 1 clears first, so a refresh replaces the list and later pages
            	    			// append.
            	    			if(pagenav.getInt("page_num")==1){
		        	    			_mListView.newsArr.clear();
		        	    		}
            	    			
	        	    			ArrayList<JSONObject>   newsArr = new ArrayList<JSONObject>();
	    	    				for(int i=0;i<result.length();i++){
	    	    					JSONObject nobj = result.getJSONObject(i);
	        	    				newsArr.add(nobj);
	    	    				}
	    	    				_mListView.newsArr.addAll(newsArr);
	    	    				// With four comments or fewer, load-more is turned off; for
	    	    				// example, a first page of three comments hides it.
	    	    				if(_mListView.newsArr.size()<=4){
	    	    					_mListView.setPullLoadEnable(false);
	    	    				}
	    	    				HeaderViewListAdapter listAdapter = (HeaderViewListAdapter)_mListView.getAdapter();
	           					CommentArrayAdapter adapter = (CommentArrayAdapter) listAdapter.getWrappedAdapter(); 
	           					adapter.notifyDataSetChanged();
	    	        			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");       
			        			_mListView.setRefreshTime(formatter.format(new Date(System.currentTimeMillis())));
        	    			}
        	    		} catch(Exception e) {
        	    			e.printStackTrace();
        	    		}
        	    	}else {
    	    			Toast.makeText(activity, response.getString("massage"), Toast.LENGTH_LONG).show();
    	    		}
        	    	
        	    } catch(Exception e) {
        			e.printStackTrace();
        		}
    	    	
    	    	// Both indicators are stopped whatever the status, including after an exception.
    	    	_mListView.stopLoadMore();
    			_mListView.stopRefresh();
    	    }
    	    @Override
    	    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
    	    	Toast.makeText(activity, "网络连接失败！", Toast.LENGTH_LONG).show();
    	    	// a failed load-more gives its page back
    	    	if(_mListView.page_num>1){
    	    		_mListView.page_num--;
    	    	}
    	    	_mListView.stopLoadMore();
    			_mListView.stopRefresh();
    	    }
    	});
	}
	
	public void renews(View v){
		// The tag holds the related news as a JSONObject with news_id, type_id and news_type.
		JSONObject obj = (JSONObject)v.getTag();
		try {			
			int newId = obj.getInt("news_id");
			// This local type_id hides the field, so the related news opens with its own type.
			int type_id = obj.getInt("type_id");
			openNews(newId, obj.getInt("news_type"), type_id);
	
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private float xDown, xMove;
	private static final int XDISTANCE_MIN = 150;
	private static final int XSPEED_MIN = 200;
	float x_tmp1,y_tmp1;
	float x_tmp2,y_tmp2;
	/**
	 * Tracks the gesture's speed from its down to its up.
	 */
	private VelocityTracker mVelocityTracker;
	/** A left swipe opens the comment panel; a right swipe leaves the content or the panel. */
	protected void slide(View v, MotionEvent event) {
		createVelocityTracker(event);
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				x_tmp1 = x;
				y_tmp1 = y;
				xDown = event.getRawX();
				break;
			case MotionEvent.ACTION_MOVE:
				xMove = event.getRawX();
				int distanceX = (int) (xMove - xDown);
				int xSpeed = getScrollVelocity();
				x_tmp2 = x;
				y_tmp2 = y;
				// The swipe tests run only after a down has recorded a nonzero start point.
				if (x_tmp1 != 0 && y_tmp1 != 0) {
					// 限定左滑速度和距离
					if (x_tmp1 - x_tmp2 > 8 && distanceX < 0 && xSpeed > XSPEED_MIN) {
						showcommentrl(v);
					}
					// 右滑，切回上个activity
					if (x_tmp2 - x_tmp1 > 8 && distanceX > XDISTANCE_MIN && xSpeed > XSPEED_MIN) {
						// The view's tag chooses the action: the content views close the screen
						// with a slide-out animation, and the comment list goes back to the
						// content.
						if(v.getTag()=="news_webView" || v.getTag()=="news_hot_list"){
							finish();
							overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
						}else if( v.getTag()=="commentlist"){
							commentback(v);
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				// The tracker is released only on an up; any other ending of the gesture keeps it
				// and its movements for the next touch.
				recycleVelocityTracker();
				break;
		}
	}
	/**
	* 创建VelocityTracker对象
	*/

	private void createVelocityTracker(MotionEvent event) {
		if (mVelocityTracker == null) {
			// Obtained lazily on the first event after a recycle, then fed every event.
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
	}
	
	/**
	* 回收VelocityTracker对象
	*/
	private void recycleVelocityTracker() {
		mVelocityTracker.recycle();
		mVelocityTracker = null;
	}
	
	/**
	* 获取手指在content界面滑动的速度
	* @return速度
	*/
	private int getScrollVelocity() {
		// The units of 1000 give pixels per second; the absolute value drops the direction, which
		// distanceX supplies.
		mVelocityTracker.computeCurrentVelocity(1000);
		int velocity = (int) mVelocityTracker.getXVelocity();
		return Math.abs(velocity);
	}
	
	/** After a page has loaded, each <img> of it tells "imagelistner" its src when tapped. */
	public class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Runs after each page load and gives every img an onclick that passes its src to
			// imagelistner.openImage.
			view.loadUrl("javascript:(function(){var objs=document.getElementsByTagName(\"img\");"
					+ "for(var i=0;i<objs.length;i++){objs[i].onclick=function(){window.imagelistner.openImage(this.src);}}})()");
		}
	}
}
