/*
 * Shows one video news item: onCreate requests the item's data from the server, and the response
 * fills the title, the source line, the thumbnail, the HTML body, the related-news list and the
 * hot comments, then shows the Player. The Player stays null until that response arrives, so play,
 * onPause and the fullscreen path all depend on it having loaded. Fullscreen is a small state
 * machine on videoViewFull: full saves the portrait heights and forces landscape,
 * onConfigurationChanged stretches the container to the display and hides the surrounding layouts,
 * and unFull reverses both. While fullscreen, Back or any touch routed to onTouch leaves
 * fullscreen instead of doing its usual action.
 */
package com.drarivel.video;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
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
	/**
	 * True between full() and unFull(); onKeyDown and onTouch read it to decide whether to leave
	 * fullscreen.
	 */
	private boolean videoViewFull;
	/**
	 * Container height saved by full() and restored by unFull(), so unFull only restores a
	 * meaningful height after full has run.
	 */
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
        // Each of the three scrollable views gets a tag and this activity as its touch listener,
        // so touches on any of them reach onTouch below.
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
        // Screen width in pixels is sent as img_width, for example 1080 on a 1080-pixel-wide
        // portrait screen, along with the inherited news_id and type_id.
        final int img_width = metric.widthPixels;
        
        final VideoActivity activity = this;
    	TwitterRestClient.get("get_video&news_id="+news_id+"&img_width="+img_width+"&type_id="+type_id, new JsonHttpResponseHandler() {
    	    @Override
    	    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    	    	try {
        	    	// Only a status of 200 fills the page; any other status leaves the inflated
        	    	// layout as it is, with the player hidden.
        	    	if( response.getInt("status")==200){
        	    		try {
        	    			JSONObject result = response.getJSONObject("result");
        	    			news_title = result.getString("news_title");
	        	    		((TextView)activity.findViewById(R.id.news_title)).setText(result.getString("news_title"));
		        			((TextView)activity.findViewById(R.id.news_time)).setText(result.getString("news_source") +"   "+result.getString("news_time")+"   "+result.getString("comment_count")+"评");
		        			
		        			// The player is bound only here, which is why play,
		        			// onConfigurationChanged and onPause check it for null.
		        			videoView = (Player)findViewById(R.id.videoplayer);
		        			videoView.setPath(result.getString("news_video_url"));
		        			Button comment_count_button = (Button)activity.findViewById(R.id.comment_count_button);
		        			comment_count_button.setText(result.getString("comment_count"));
		        			((TextView)activity.findViewById(R.id.news_title_comment)).setText(result.getString("news_title"));
		        			((TextView)activity.findViewById(R.id.news_time_comment)).setText(result.getString("news_source") +"   "+result.getString("news_time")+"   "+result.getString("comment_count")+"评");
		        			
		        			ImageView playerbg = (ImageView)findViewById(R.id.playerbg);
		        			DataApplication.IMAGE_CACHE.get(result.getString("thumb"),playerbg);
		        			
		        			showContent(result.getString("news_content"));
		        	    	
		        	    	// 相关新闻
		        			JSONArray news_rels = result.getJSONArray("news_rel");
		        			
		        			// The related-news label and list are shown only when the server
		        			// returned at least one entry.
		        			if(news_rels.length()>0){
		        				activity.findViewById(R.id.news_rel_lab).setVisibility(View.VISIBLE);
		        				
		        				ListView news_rel_list = (ListView)activity.findViewById(R.id.news_rel_list);
		                        ViewGroup.LayoutParams params = news_rel_list.getLayoutParams();
		                        // Height is fixed to the row count times 43dp converted to pixels;
		                        // for example, three entries give three times dip2px(activity,
		                        // 43).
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
		    					// Only news_title is bound to a view because the to-array has one
		    					// id; the id and type values stay in each map for the click
		    					// handler.
		    					SimpleAdapter adapter = new SimpleAdapter(activity, list,R.layout.rel_item, 	   
		    						      new String[] { "news_title","news_id","news_type","type_id"}, 	      
		    						      new int[] { R.id.news_title }); 
		    					news_rel_list.setAdapter(adapter);
		    					news_rel_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									public void onItemClick(AdapterView<?> adapterView, View view,int position, long id) {
										try{
											// The adapter returns the HashMap built above, so the
											// ids come back as boxed Integers and are parsed
											// through their string form.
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
		        			showHotComments(result.getJSONArray("news_comment"));
		        			// Reached only if every field above parsed; a JSONException anywhere
		        			// earlier skips this, and the player stays hidden.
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
    	
    	// Runs right after the request is queued, not after it completes, so the comment list is
    	// set up before the video data arrives.
    	initCommentList();
	} 
	
	/**
	 * Starts playback from position 0 and removes the play overlay and thumbnail so the video
	 * surface is visible.
	 */
	public void play(View view) throws JSONException{
        //视频数据到达之前还没有播放器
        if(videoView==null) return;
        videoView.play(0);
        findViewById(R.id.video_play_button).setVisibility(View.GONE);
        findViewById(R.id.playerbg).setVisibility(View.GONE);
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	   // Reads the orientation from the current resources rather than from newConfig; only
	   // landscape is handled, because unFull does the return to portrait itself.
	   if (this.getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE)
	   {  
	    WindowManager wm = getWindowManager();
	    Display display = wm.getDefaultDisplay();  //获取宽高
	    
	    LinearLayout.LayoutParams plp = (LinearLayout.LayoutParams) parentView.getLayoutParams();
	    // Display width and height are in pixels, so the container covers the whole landscape
	    // screen.
	    plp.width = display.getWidth();   //全屏宽度
	    plp.height = display.getHeight();   //全屏高度
	    
	    parentView.setLayoutParams(plp);
	    
	    rl1.setVisibility(View.GONE);
		rl2.setVisibility(View.GONE);
	    
	    if(videoView!=null){
	    	// Updates the player's fullscreen button to match videoViewFull.
	    	videoView.showFullButton(videoViewFull);
	    	videoView.setVideoViewBackgroundColor(Color.BLACK);	
	    }
	    
	    sl1.fullScroll(View.FOCUS_UP);
	    
	   }   
	  }
	
	public void full(View view){
		if(!videoViewFull){ //全屏
			// The scroll view is moved to its top and locked, so the page cannot scroll while
			// fullscreen.
			sl1.fullScroll(View.FOCUS_UP);
			sl1.setScrollable(false);
			
			//记录一下原来的高度等参数
			oldParentHeight = parentView.getLayoutParams().height;
			oldSlHeight = sl1.getLayoutParams().height;
			
			// The resizing and hiding happen in onConfigurationChanged once the rotation arrives;
			// this method only records state and requests it.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			videoViewFull = true;
		}else{
			unFull();
		}
	}
	
	public void unFull(){
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Rebuilds the container's params with the height saved by full(), replacing the
		// display-sized ones set on rotation.
		parentView.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,oldParentHeight ));
		
		rl1.setVisibility(View.VISIBLE);
		rl2.setVisibility(View.VISIBLE);
		sl1.fullScroll(View.FOCUS_UP);
		sl1.setScrollable(true);
		videoViewFull = false;
		videoView.showFullButton(videoViewFull);
		
		// Clears FLAG_FULLSCREEN through the window attributes and also clears
		// FLAG_LAYOUT_NO_LIMITS so the window returns to its normal layout.
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}
	
	//在离开本页时关闭播放器
	@Override
	protected void onPause() {
		super.onPause();
		// Null until the server response has bound the player.
		if(videoView!=null){
			videoView.stop();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean ret;
		
		// In fullscreen, Back only restores the portrait layout and is consumed; otherwise the
		// default handling applies.
		if(keyCode == KeyEvent.KEYCODE_BACK && videoViewFull){
			unFull();
			ret = true;
		}else
			ret = super.onKeyDown(keyCode, event);
		
		return ret;
	}

	/**
	 * Picks the activity from newsType: 1 opens NewsActivity, 2 PictureActivity and 3
	 * VideoActivity, and any other value does nothing; the type_id extra is always 1 here.
	 */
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
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean ret;
		
		// While fullscreen, any touch on the tracked views only leaves fullscreen and is consumed,
		// so it never reaches slide or the parent handler.
		if(videoViewFull){
			ret = true;
			unFull();
		}else{
			// slide sees the event first, then the parent's handler decides the return value.
			slide(v, event);
			ret = super.onTouch(v, event);
		}
		
		return ret;
	}

}
