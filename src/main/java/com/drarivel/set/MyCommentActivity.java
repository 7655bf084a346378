/*
 * Shows the logged-in user's own comments in a pull-to-refresh, load-more list fetched page by
 * page from the server, and deletes a comment when its holder view is clicked. onRefresh and
 * onLoadMore set the page number kept on the CommentListView and then call loadNewsComment. That
 * method requests the page and either replaces or extends the list's newsArr before notifying the
 * wrapped MyCommentArrayAdapter. Both list callbacks post their work through mHandler, so it runs
 * after the current call returns. Slide callbacks close the previously opened item when another
 * one slides.
 */
package com.drarivel.set;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.drarivel.annex.CommentListView;
import com.drarivel.annex.MyCommentArrayAdapter;
import com.drarivel.annex.MyCommentItem;
import com.drarivel.annex.ParentActivity;
import com.drarivel.annex.TwitterRestClient;
import com.drarivel.app.R;
import com.drarivel.newslistview.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCommentActivity extends ParentActivity implements XListView.IXListViewListener,AdapterView.OnItemClickListener,View.OnClickListener, MyCommentItem.OnSlideListener {
	
	/**
	 * Holds the rows (newsArr) and the paging state (page_num, page_size) that every request
	 * reads.
	 */
	private CommentListView mListView;
    /**
     * Used only to post refresh and load-more work onto the main thread.
     */
    private Handler mHandler;
    /**
     * Stays 0 if the login user object has no integer user_id, because the JSONException is
     * caught.
     */
    private int userId;
	/**
	 * The item last reported as slid open, so it can be shrunk when a different item opens.
	 */
	private MyCommentItem mLastSlideViewWithStatusOn;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_comment);
		mHandler = new Handler();
		try {
			userId= dataApp.getLoginUser().getInt("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mListView = (CommentListView) findViewById(R.id.mycommentlist);
		mListView.page_num=1;
		mListView.page_size=20;
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		// onRefresh only posts a task, so it runs after onCreate returns and the adapter below is
		// already attached when it calls getAdapter.
		onRefresh(mListView);
		MyCommentArrayAdapter mAdapter = new MyCommentArrayAdapter(this, R.layout.my_comment_item, mListView.newsArr);
		// 将新数据绑定到adapter上
		mListView.setAdapter(mAdapter);
		loadNewsComment(mListView);
		mListView.setOnItemClickListener(this);
	}
   /**
    * Requests page page_num of size page_size for userId. On status 200 it uses the page number
    * the server returns, not the local one, to decide between replacing and appending. An empty
    * result leaves the rows untouched. Any other status toasts the server message. The refresh and
    * load-more indicators are stopped on every success path, including when parsing throws.
    */
   void loadNewsComment(XListView _mListView) {
	   final XListView mListView=_mListView;
	   final Activity activity = this;
	   TwitterRestClient.get("get_mycomment&user_id="+userId+"&page_size="+mListView.page_size+"&page_num="+mListView.page_num, new JsonHttpResponseHandler() {
	        @Override
	        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
      	         try {
					if(response.getInt("status")==200){
						 JSONArray result=response.getJSONArray("result");
						 if(result.length()>0){
						   int page_num=response.getJSONObject("page").getInt("page_num");
						   // Page 1 replaces the list, and later pages append to it.
						   if(page_num==1){
						     mListView.newsArr.clear();
						   }
						   ArrayList<JSONObject> newsArr=new ArrayList<JSONObject>();
						   for (int i = 0; i < result.length(); i++) {
							   newsArr.add(result.getJSONObject(i));
						   }
						   mListView.newsArr.addAll(newsArr);
						   // With 4 or fewer rows shown, pull-load is turned off.
						   if(mListView.newsArr.size()<=4){
							   mListView.setPullLoadEnable(false);
						   }
				           // The list wraps the adapter in a HeaderViewListAdapter, so the inner
				           // adapter must be unwrapped to notify it.
				           HeaderViewListAdapter headerViewListAdapter =(HeaderViewListAdapter) mListView.getAdapter();
				           MyCommentArrayAdapter mAdapter=(MyCommentArrayAdapter) headerViewListAdapter.getWrappedAdapter();
				           mAdapter.notifyDataSetChanged();
						   SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");   
						   mListView.setRefreshTime(formatter.format(new Date(System.currentTimeMillis())));
					   }
					}else{
						Toast.makeText(activity,response.getString("message"), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				mListView.stopLoadMore();
	  		    mListView.stopRefresh();
	        }
	        @Override
	        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
				Toast.makeText(activity, "网络连接失败！", Toast.LENGTH_LONG).show();
				// A failed load-more gives its page back, so the next one asks for it again.
				if(mListView.page_num>1){
					mListView.page_num--;
				}
				mListView.stopLoadMore();
	  		    mListView.stopRefresh();
	        }
	    });
   }
	@Override
	public void onClick(View v) {
		// Only clicks on a holder view delete. Its tag carries the comment id, which must parse as
		// an integer or parseInt throws before any request is sent.
		if(v.getId()==R.id.holder){
			Log.e("","onClick v="+v);
			final int tag=Integer.parseInt(v.getTag().toString());
			  final Activity activity = this;
			  TwitterRestClient.get("del_mycomment&comment_id="+ v.getTag(), new JsonHttpResponseHandler() {
		        @Override
		        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
      	              try {
      	            	  if(response.getInt("status")==200){
      	            		// The list is rebuilt without every row whose "id" equals the tag. For
      	            		// example, tag 42 drops all rows with id 42 and keeps the rest in
      	            		// order.
      	            		ArrayList<JSONObject> newsArr=new ArrayList<JSONObject>();
  	                      for (Object obj : mListView.newsArr) {
  	                    	JSONObject item=(JSONObject) obj;
  	                    	  if(item.getInt("id")!=tag){
  	    	                     newsArr.add(item);
  	                    	  }
  	                      }
  	                      mListView.newsArr.clear();
  	                      mListView.newsArr.addAll(newsArr);
  	             		  HeaderViewListAdapter headerViewListAdapter =(HeaderViewListAdapter) mListView.getAdapter();
  	        	          MyCommentArrayAdapter mAdapter=(MyCommentArrayAdapter) headerViewListAdapter.getWrappedAdapter();
  	        	          mAdapter.notifyDataSetChanged();
      	            	  }else{
  						    Toast.makeText(activity,response.getString("message"), Toast.LENGTH_LONG).show();
  					      }
					} catch (Exception e) {
						e.printStackTrace();
					}
		        }
			  });
		}
	}
	/**
	 * Resets to page 1 and clears the shown rows before reloading, so the list is empty until the
	 * reply arrives.
	 */
	@Override
	public void onRefresh(XListView _mListView) {
		final XListView mListView=_mListView;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
						mListView.newsArr.clear();
						((MyCommentArrayAdapter) ((HeaderViewListAdapter) mListView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
						mListView.page_num=1;
						loadNewsComment(mListView);
            }
        }, 0);
	}
	
    @Override
	public void onLoadMore(XListView _mListView) {
	    final XListView mListView=_mListView;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	    // page_num advances before the reply arrives and stays advanced even if that
            	    // page comes back empty; only a failed request gives it back.
            	    mListView.page_num++;
					loadNewsComment(mListView);
            }
        }, 0);
	}
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.e("","onItemClick position="+position);
	}
	/**
	 * Shrinks the previously opened item when a different one reports a slide. Only a slide to
	 * SLIDE_STATUS_ON updates the remembered item.
	 */
	@Override
	public void onSlide(View view, int status) {
		if(mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view){
			mLastSlideViewWithStatusOn.shrink();
		}
		// the item has been slid open
		if(status == MyCommentItem.SLIDE_STATUS_ON){
			mLastSlideViewWithStatusOn = (MyCommentItem) view;
		}
	}

}
