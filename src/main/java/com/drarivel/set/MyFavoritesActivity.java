/*
 * Lists favorites saved in the "favorites" preferences file, pages them locally 20 at a time into
 * the XListView, and lets the user open, select and delete them. onCreate turns each stored value
 * into a row map with content, isedit and flag keys in list. loadFavorites then copies one page of
 * those same map objects into mListView.newsArr, which backs MyFavoritesAdapter, so flag changes
 * made through either collection are seen by the adapter. The edit button's label decides whether
 * a row tap opens the item or toggles its flag. Confirm-delete removes flagged entries from the
 * preferences, rebuilds list and reloads from page 1.
 */
package com.drarivel.set;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.drarivel.annex.ParentActivity;
import com.drarivel.app.R;
import com.drarivel.news.NewsActivity;
import com.drarivel.newslistview.XListView;
import com.drarivel.picture.PictureActivity;
import com.drarivel.video.VideoActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFavoritesActivity extends ParentActivity implements View.OnClickListener,XListView.IXListViewListener {
	private Handler mHandler;
	private XListView mListView;
	private MyFavoritesAdapter mAdapter;
	private Button bt_selectall,bt_cancel,bt_deselectall,bt_confirmdelete,bt_edit;
	/**
	 * Every favorite, in the iteration order of the map getAll returned. The first newsArr.size()
	 * entries are the loaded rows, because pages are copied from index 0 upward.
	 */
	private ArrayList<HashMap<String, String>> list;
	private LinearLayout editll;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_favorites);
		mHandler = new Handler();
		bt_selectall=(Button) findViewById(R.id.bt_selectall);
		bt_cancel=(Button) findViewById(R.id.bt_cancelselectall);
		bt_deselectall=(Button) findViewById(R.id.bt_deselectall);
		bt_confirmdelete=(Button) findViewById(R.id.bt_confirmdelete);
		bt_edit=(Button) findViewById(R.id.bt_edit);
		editll=(LinearLayout) findViewById(R.id.editll);
		list = new ArrayList<HashMap<String,String>>();  
		final SharedPreferences sp = this.getSharedPreferences("favorites", MODE_PRIVATE);
		// Each value is the favorite's JSON as a string. Its key is type_id and news_id joined by
		// "_", as the delete step rebuilds it.
		Map<String, String> maps = (Map<String, String>) sp.getAll();
		for(Map.Entry<String,String> entry:maps.entrySet()){
			HashMap<String, String> map=new HashMap<>();
			map.put("content", entry.getValue());
			map.put("isedit", "false");
			map.put("flag", "false");
			list.add(map);
		}
		mListView = (XListView) findViewById(R.id.favorites_listview);
		mListView.page_num=1;
		mListView.page_size=20;
		// pull-load is enabled only for more than 14 favorites
		if(list.size()>14){
		   mListView.setPullLoadEnable(true);
		}else{
		   mListView.setPullLoadEnable(false);
		}
		mListView.setXListViewListener(this);
		// The reload is only posted, so it runs after mAdapter is assigned below, which
		// loadFavorites needs.
		onRefresh(mListView);
		mAdapter = new MyFavoritesAdapter(this, R.layout.my_favorites_item, mListView.newsArr);
		mListView.setAdapter(mAdapter);
		bt_selectall.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Indexing list by the loaded-row count works because loaded rows are list's first
				// entries. Only loaded rows get flagged.
				for(int i=0;i<mListView.newsArr.size();i++){
					list.get(i).put("flag", "true");
				}
				mAdapter.notifyDataSetChanged();
			}
		});
		bt_cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				for(int i=0;i<list.size();i++){
					if(list.get(i).get("flag").equals("true")){
						list.get(i).put("flag", "false"); 
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		});
		// Despite the button's name, this inverts every row's flag: selected rows become
		// unselected and the rest become selected.
		bt_deselectall.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				for(int i=0;i<list.size();i++){
					if(list.get(i).get("flag").equals("true")){
						list.get(i).put("flag", "false"); 
					}else{
						list.get(i).put("flag", "true"); 
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		});
		bt_confirmdelete.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SharedPreferences sp = getSharedPreferences("favorites", MODE_PRIVATE);
				ArrayList newsArr=mListView.newsArr;
				// Only loaded rows are checked. For a flagged row with type_id 3 and news_id 105,
				// the key "3_105" is removed. A row whose content isn't valid JSON is skipped and
				// its stack trace printed.
				for(int i=0;i<newsArr.size();i++){
					if(((HashMap<String, String>) newsArr.get(i)).get("flag").equals("true")){
						try{
							JSONObject obj = new JSONObject(((HashMap<String, String>) mListView.newsArr.get(i)).get("content"));
							sp.edit().remove(String.valueOf(obj.getInt("type_id"))+"_"+String.valueOf(obj.getInt("news_id"))).commit();
						}catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// The rebuilt rows get isedit "true" so the screen stays in edit mode, and all
				// flags are cleared.
				list.clear();
				Map<String, String> maps = (Map<String, String>) sp.getAll();
				for(Map.Entry<String,String> entry:maps.entrySet()){
					HashMap<String, String> map=new HashMap<>();
					map.put("content", entry.getValue());
					map.put("isedit", "true");
					map.put("flag", "false");
					list.add(map);
				}
				onRefresh(mListView);
				mAdapter.notifyDataSetChanged();
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				XListView _mListView = (XListView) parent; 
				// The button label is the edit-mode state: "编辑" means normal mode, where a tap
				// opens the item. Positions are shifted by one header row, so position-1 indexes
				// newsArr.
				if(bt_edit.getText().equals("编辑")){
					try {
						JSONObject obj = new JSONObject(((HashMap<String, String>) _mListView.newsArr.get(position-1)).get("content"));
						openNews(obj.getInt("news_id"),obj.getInt("news_type"),obj.getInt("type_id"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					Map<String, String> map=(HashMap<String, String>) _mListView.newsArr.get(position-1);
					if(map.get("flag").equals("true")){
						map.put("flag", "false");
					}else{
						map.put("flag", "true"); 
					}
					// The map was already changed in place. This set stores the same object back.
					_mListView.newsArr.set(position-1, map);
					mAdapter.notifyDataSetChanged();
				}
			}
		});
		bt_edit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(bt_edit.getText().equals("编辑")){
					for(int i=0;i<mListView.newsArr.size();i++){
						list.get(i).put("isedit", "true");
					}
					bt_edit.setText("完成");
					editll.setVisibility(View.VISIBLE);
				}else{
					for(int i=0;i<mListView.newsArr.size();i++){
						list.get(i).put("isedit", "false");
					}
					bt_edit.setText("编辑");
					editll.setVisibility(View.GONE);
				}
				mAdapter.notifyDataSetChanged();
			}
		});
		loadFavorites(mListView);
	}
	
	/**
	 * news_type 1 opens an article, 2 a video and 3 a picture set, each with the same three
	 * extras. Any other value opens nothing.
	 */
	void openNews(int newId,int newsType,int type_id){
		Log.e("openNews",String.valueOf(newId)+"   "+String.valueOf(newsType));
		switch (newsType) {
		case 1:
		   Intent newWindow = new Intent(this, NewsActivity.class);
		   newWindow.putExtra("news_id", newId);
		   newWindow.putExtra("type_id",type_id);
		   newWindow.putExtra("news_type",newsType);
		   startActivity(newWindow);
		   break;
		case 2:
		   Intent videoIntent = new Intent(this, VideoActivity.class);
		   videoIntent.putExtra("news_id", newId);
		   videoIntent.putExtra("type_id",type_id);
		   videoIntent.putExtra("news_type",newsType);
		   startActivity(videoIntent);
		   break;
		case 3:
		   Intent imageIntent = new Intent(this,PictureActivity.class);
		   imageIntent.putExtra("news_id", newId);
		   imageIntent.putExtra("type_id",type_id);
		   imageIntent.putExtra("news_type",newsType);
		   startActivity(imageIntent);
		   break;
		}
	}
	
	/**
	 * Copies indices from (page_num-1)*page_size up to page_num*page_size or the end of list,
	 * whichever comes first. For example, page 2 with size 20 takes indices 20 to 39. A page past
	 * the end adds nothing but still stops the indicators.
	 */
	void loadFavorites(XListView _mListView) {
		ArrayList<HashMap<String, String>> newsArr=new ArrayList<HashMap<String, String>>();
		if(_mListView.page_num==1){
		    _mListView.newsArr.clear();
	    }	
		for(int i=(_mListView.page_num-1)*_mListView.page_size;i<list.size()&&i<(_mListView.page_num*_mListView.page_size);i++){
			newsArr.add(list.get(i));
		}
		_mListView.newsArr.addAll(newsArr);
		// The list wraps the adapter in a HeaderViewListAdapter, so the adapter itself is notified.
		mAdapter.notifyDataSetChanged();
	    SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");   
	    _mListView.setRefreshTime(formatter.format(new Date(System.currentTimeMillis())));
		_mListView.stopLoadMore();
  		_mListView.stopRefresh();
    }
	@Override
	public void onClick(View v) {}
	@Override
	public void onRefresh(XListView _mListView) {
		final XListView mListView=_mListView;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
						mListView.newsArr.clear();
						mListView.page_num=1;
						loadFavorites(mListView);
            }
        }, 0);
	}
	/**
	 * page_num advances even when no favorites remain, so repeated pulls past the end keep raising
	 * it.
	 */
	@Override
	public void onLoadMore(XListView _mListView) {
		final XListView mListView=_mListView;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	    mListView.page_num++;
					loadFavorites(mListView);
            }
        }, 0);
	}
}
