package com.drarivel.video;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.drarivel.annex.DataApplication;
import com.drarivel.annex.JavascriptInterface;
import com.drarivel.annex.NewsContentActivity;
import com.drarivel.annex.ParentActivity;
import com.drarivel.annex.TwitterRestClient;
import com.drarivel.app.R;
import com.drarivel.news.CommentArrayAdapter;
import com.drarivel.news.NewsActivity;
import com.drarivel.newslistview.XListView;
import com.drarivel.picture.PictureActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoActivity extends NewsContentActivity implements XListView.IXListViewListener {
	private ViewGroup parentView;
	private RelativeLayout rl1,rl2;
	private CustomScrollView sl1;
	private Player videoView;
	private boolean videoViewFull;
	private int oldParentHeight;
	private int oldSlHeight;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.video);
        
        rl1 = (RelativeLayout) findViewById(R.id.rl1);
		rl2 = (RelativeLayout) findViewById(R.id.rl2);
        sl1 = (CustomScrollView) findViewById(R.id.sl1);
        parentView = (ViewGroup) findViewById(R.id.parentview);
        
        WebView webView = (WebView)findViewById(R.id.webView);
        webView.setTag("news_webView");
        webView.setOnTouchListener( this);
        
        XListView xlv = (XListView) findViewById(R.id.news_hot_list);
        xlv.setTag("news_hot_list");
        xlv.setOnTouchListener( this);
        XListView xl = (XListView) findViewById(R.id.commentlist);
        xl.setTag("commentlist");
        xl.setOnTouchListener( this);
        
        videoViewFull = false;
        mHandler = new Handler();
        DisplayMetrics metric = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metric);
        final int img_width = metric.widthPixels;
        
        final VideoActivity activity = this;
    	TwitterRestClient.get("get_video&news_id="+news_id+"&img_width="+img_width+"&type_id="+type_id, new JsonHttpResponseHandler() {
    	    @Override
    	    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    	    	try {
        	    	if( response.getInt("status")==200){
        	    		try {
        	    			JSONObject result = response.getJSONObject("result");
        	    			news_title = result.getString("news_title");
	        	    		((TextView)activity.findViewById(R.id.news_title)).setText(result.getString("news_title"));
		        			((TextView)activity.findViewById(R.id.news_time)).setText(result.getString("news_source") +"   "+result.getString("news_time")+"   "+result.getString("comment_count")+"评");
		        			
		        			videoView = (Player)findViewById(R.id.videoplayer);
		        			videoView.setPath(result.getString("news_video_url"));
		        			Button comment_count_button = (Button)activity.findViewById(R.id.comment_count_button);
		        			comment_count_button.setText(result.getString("comment_count"));
		        			((TextView)activity.findViewById(R.id.news_title_comment)).setText(result.getString("news_title"));
		        			((TextView)activity.findViewById(R.id.news_time_comment)).setText(result.getString("news_source") +"   "+result.getString("news_time")+"   "+result.getString("comment_count")+"评");
		        			
		        			ImageView playerbg = (ImageView)findViewById(R.id.playerbg);
		        			DataApplication.IMAGE_CACHE.get(result.getString("thumb"),playerbg);
		        			
		        			WebView contentWebView = (WebView)activity.findViewById(R.id.webView);
        	    			String news_content ="<style>img{width:100%;border:0;background:url('http://static.news.example/statics/images/defaultimg.png') center center no-repeat;}*{font-size:"+dataApp.getFontSize()+"px;letter-spacing:3px;line-height:%dpx;color: #444444;}</style>"+result.getString("news_content");
        	    			news_content = news_content.replaceAll("(<img[^>]*?)\\s+width\\s*=\\s*\\S+", "$1");
        	    	        news_content = news_content.replaceAll("(<img[^>]*?)\\s+height\\s*=\\s*\\S+", "$1");
        	    	        if(!isWifi(activity) && dataApp.getDownloadInWifi()){
        	    	        	news_content = news_content.replaceAll("<IMG.*src=(.*?)[^>]*?>", "");
        	    	        }else {
        	    	        	news_content = news_content.replaceAll("_lazysrc", "src");
        	    	        }
		        			contentWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		        	    	contentWebView.getSettings().setJavaScriptEnabled(true);
		        	    	contentWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		        	    	contentWebView.addJavascriptInterface(new JavascriptInterface(activity), "imagelistner"); 
		        	    	contentWebView.setWebViewClient(new MyWebViewClient());
		        	    	contentWebView.loadDataWithBaseURL(null, news_content, "text/html", "UTF-8",""); 
		        	    	
		        	    	// 相关新闻
		        			JSONArray news_rels = result.getJSONArray("news_rel");
		        			
		        			if(news_rels.length()>0){
		        				activity.findViewById(R.id.news_rel_lab).setVisibility(View.VISIBLE);
		        				
		        				ListView news_rel_list = (ListView)activity.findViewById(R.id.news_rel_list);
		                        ViewGroup.LayoutParams params = news_rel_list.getLayoutParams();
		                        params.height = news_rels.length()*ParentActivity.dip2px(activity, 43);//设置参数高度值                  
		                        news_rel_list.setLayoutParams(params);                     
		        				
		        				ArrayList<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
		    					for(int i=0;i<news_rels.length();i++){		 
		    						Map<String, Object> map = new HashMap<String, Object>();
		    						map.put("news_id",news_rels.getJSONObject(i).getInt("news_id"));
		    						map.put("news_type",news_rels.getJSONObject(i).getInt("news_type"));
		    						map.put("type_id",news_rels.getJSONObject(i).getInt("type_id"));
		    						map.put("news_title",news_rels.getJSONObject(i).getString("news_title"));
		    						list.add(map);
		    					}
		    					SimpleAdapter adapter = new SimpleAdapter(activity, list,R.layout.rel_item, 	   
		    						      new String[] { "news_title","news_id","news_type","type_id"}, 	      
		    						      new int[] { R.id.news_title }); 
		    					news_rel_list.setAdapter(adapter);
		    					news_rel_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									public void onItemClick(AdapterView<?> adapterView, View view,int position, long id) {
										try{
											HashMap<String, Object> item = (HashMap<String, Object>) adapterView.getItemAtPosition(position);
											int newsId = Integer.parseInt(item.get("news_id").toString());
											int typeId = Integer.parseInt(item.get("type_id").toString());
											int newsType = Integer.parseInt(item.get("news_type").toString());
											openNews(newsId,newsType,typeId);
				 						} catch(Exception e) {
				 							e.printStackTrace();
				 						}
									}
		    					});
		        			}
		        			
		        			// 热点评论
		        			JSONArray news_comment = result.getJSONArray("news_comment");
		        			
		        			if(news_comment.length()>0){
		        				activity.findViewById(R.id.news_hot_lab).setVisibility(View.VISIBLE);
		        				
		        				XListView news_hot_list = (XListView)activity.findViewById(R.id.news_hot_list);
		        				ArrayList<JSONObject>   newsArr = new ArrayList<JSONObject>();
		    					for(int i=0;i<news_comment.length();i++){
		    						JSONObject nobj = news_comment.getJSONObject(i);
		    						newsArr.add(nobj);
		    					}
		    					
		    					news_hot_list.newsArr.addAll(newsArr);
		    	    	        news_hot_list.page_num = 1;
		    					news_hot_list.page_size = 20;
		    					news_hot_list.setPullLoadEnable(true);
		    					news_hot_list.setXListViewListener(activity);
		    					CommentArrayAdapter mAdapter = new CommentArrayAdapter(VideoActivity.this, R.layout.comment_item, news_hot_list.newsArr);

		    					news_hot_list.setAdapter(mAdapter);
		    					mAdapter.notifyDataSetChanged();
		    					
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
		        			videoView.setVisibility(View.VISIBLE);

		        		} catch(Exception e) {
		        			e.printStackTrace();
		        		}
        	    	}
    	    		
        	    } catch(Exception e) {
        			e.printStackTrace();
        		}
    	    	
    	    }
    	    
    	    
    	});
    	
    	mListView = (XListView) findViewById(R.id.commentlist);
    	mListView.page_num = 1;
    	mListView.page_size = 20;
    	mListView.setPullLoadEnable(true);
    	mListView.setXListViewListener(this);
    	CommentArrayAdapter mAdapter = new CommentArrayAdapter(this, R.layout.comment_item, mListView.newsArr);
        mListView.setAdapter(mAdapter);
    	onRefresh(mListView); //加载数据    
	} 
	
	public void play(View view) throws JSONException{
        videoView.play(0);
        findViewById(R.id.video_play_button).setVisibility(View.GONE);
        findViewById(R.id.playerbg).setVisibility(View.GONE);
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	   if (this.getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE)
	   {  
	    WindowManager wm = getWindowManager();
	    Display display = wm.getDefaultDisplay();  //获取宽高
	    
	    LinearLayout.LayoutParams plp = (android.widget.LinearLayout.LayoutParams) parentView.getLayoutParams();
	    plp.width = display.getWidth();   //全屏宽度
	    plp.height = display.getHeight();   //全屏高度
	    
	    parentView.setLayoutParams(plp);
	    
	    rl1.setVisibility(View.GONE);
		rl2.setVisibility(View.GONE);
	    
	    videoView.showFullButton(videoViewFull);
	    videoView.setVideoViewBackgroundColor(0xFF000000);	
	    
	    sl1.fullScroll(View.FOCUS_UP);
	    
	   }   
	  }
	
	public void full(View view){
		if(!videoViewFull){ //全屏
			sl1.fullScroll(View.FOCUS_UP);
			sl1.setScrollable(false);
			
			//记录一下原来的高度等参数
			oldParentHeight = parentView.getLayoutParams().height;
			oldSlHeight = sl1.getLayoutParams().height;
			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			videoViewFull = true;
		}else{
			unFull();
		}
	}
	
	public void unFull(){
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		parentView.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,oldParentHeight ));
		
		rl1.setVisibility(View.VISIBLE);
		rl2.setVisibility(View.VISIBLE);
		sl1.fullScroll(View.FOCUS_UP);
		sl1.setScrollable(true);
		videoViewFull = false;
		videoView.showFullButton(videoViewFull);
		
		android.view.WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}
	
	@Override
	public void reloadComment(){
		if(mListView!=null){
			mListView.page_num = 1;
			loadNewsComment(mListView);
		}
	}
	
	//在离开本页时关闭播放器
	@Override
	protected void onPause() {
		super.onPause();
		if(videoView!=null){
			videoView.stop();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean ret;
		
		if(keyCode == KeyEvent.KEYCODE_BACK && videoViewFull){
			unFull();
			ret = true;
		}else
			ret = super.onKeyDown(keyCode, event);
		
		return ret;
	}

	/************** 相关新闻处理 ****************************************/ 
	void openNews(int newId,int newsType , int typeId){	
		Log.e("openNews",String.valueOf(newId)+"   "+ String.valueOf(newsType));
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
	XListView mListView;
	private Handler mHandler;
	@Override
	public void onRefresh(XListView mListView) {
		final XListView _mListView = mListView;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 刷新处理...
				_mListView.newsArr.clear();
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
	
	void loadNewsComment(final XListView mListView){
		final NewsContentActivity activity = this;
		final XListView _mListView = mListView;
    	TwitterRestClient.get("get_newscomment&news_id="+news_id+"&type_id="+type_id+"&page_size="+mListView.page_size+"&page_num="+mListView.page_num, new JsonHttpResponseHandler() {
    	    @Override
    	    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    	    	try {
        	    	if( response.getInt("status")==200){
    	    	      	JSONArray result = response.getJSONArray("result");
        	    		try {
        	    			Button comment_count_button = (Button)((NewsContentActivity) activity).findViewById(R.id.comment_count_button);
        	    			comment_count_button.setText(String.valueOf(result.length()));
        	    			if(result.length()>0){
        	    				JSONObject pagenav = response.getJSONObject("page");
            	    			if(pagenav.getInt("page_num")==1){
		        	    			_mListView.newsArr.clear();
		        	    		}
            	    			
	        	    			ArrayList<JSONObject>   newsArr = new ArrayList<JSONObject>();
	    	    				for(int i=0;i<result.length();i++){
	    	    					JSONObject nobj = result.getJSONObject(i);
	        	    				newsArr.add(nobj);
	    	    				}
	    	    				if(_mListView.newsArr.size()<=4){
	    	    					_mListView.setPullLoadEnable(false);
	    	    				}
	    	    				_mListView.newsArr.addAll(newsArr);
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
    	    			Toast.makeText(( NewsContentActivity) activity, response.getString("massage"), Toast.LENGTH_LONG).show();
    	    		}
        	    	
        	    } catch(Exception e) {
        			e.printStackTrace();
        		}
    	    	
    	    	_mListView.stopLoadMore();
    			_mListView.stopRefresh();
    	    }
    	});
	}
	
	public void renews(View v){
		JSONObject obj = (JSONObject)v.getTag();
		try {			
			int newId = obj.getInt("news_id");
			int type_id = obj.getInt("type_id");
			switch(obj.getInt("news_type")){
				case 1:
					Intent intent = new Intent(this, NewsActivity.class);
					intent.putExtra("new_id", newId);
					intent.putExtra("type_id", type_id);
					startActivity(intent);
					break;
				case 2:
					Intent intent2 = new Intent(this, PictureActivity.class);
					intent2.putExtra("new_id", newId);
					intent2.putExtra("type_id", type_id);
					startActivity(intent2);
					break;
				case 3:
					Intent intent1 = new Intent(this, VideoActivity.class);
					intent1.putExtra("new_id", newId);
					intent1.putExtra("type_id", type_id);
					startActivity(intent1);
					break;
			}
	
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	void openNews(int newId,int newsType){	
		Log.e("openNews",String.valueOf(newId)+"   "+ String.valueOf(newsType));
		switch(newsType){
			case 1:
				Intent intent = new Intent(this, NewsActivity.class);
				intent.putExtra("new_id", newId);
				intent.putExtra("type_id", 1);
				startActivity(intent);
				break;
			case 2:
				Intent intent1 = new Intent(this, PictureActivity.class);
				intent1.putExtra("new_id", newId);
				intent1.putExtra("type_id", 1);
				startActivity(intent1);
				break;
			case 3:
				Intent intent2 = new Intent(this, VideoActivity.class);
				intent2.putExtra("new_id", newId);
				intent2.putExtra("type_id", 1);
				startActivity(intent2);
				break;
		}
	}
	
	private float xDown, xMove;
	private static final int XDISTANCE_MIN = 150;
	private static final int XSPEED_MIN = 200;
	float x_tmp1,y_tmp1;
	float x_tmp2,y_tmp2;
	private VelocityTracker mVelocityTracker;
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean ret;
		
		if(videoViewFull){
			ret = true;
			unFull();
		}else{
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
				if (x_tmp1 != 0 && y_tmp1 != 0) {
					// 限定左滑速度和距离
					if (x_tmp1 - x_tmp2 > 8 && distanceX < 0 && xSpeed > XSPEED_MIN) {
						showcommentrl(v);
					}
					// 右滑，切回上个activity
					if (x_tmp2 - x_tmp1 > 8 && distanceX > XDISTANCE_MIN && xSpeed > XSPEED_MIN) {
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
				recycleVelocityTracker();
				break;
			}
			ret = super.onTouch(v, event);
		}
		
		return ret;
	}
	/**
	* 创建VelocityTracker对象
	*/

	private void createVelocityTracker(MotionEvent event) {
		if (mVelocityTracker == null) {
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
		mVelocityTracker.computeCurrentVelocity(1000);
		int velocity = (int) mVelocityTracker.getXVelocity();
		return Math.abs(velocity);
	}
	
}
