/*
 * Manages the news channels. It fetches all channels of type 1, puts the user's chosen ones in the
 * upper grid and the rest in the lower grid, and a tap moves a channel from one grid to the end of
 * the other. Leaving through finishChannel or the back button saves the user's list in its current
 * order, but only once the server's channels have arrived. It then returns result 10 so the news
 * tab rebuilds its channels.
 */
package com.drarivel.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.drarivel.annex.ParentActivity;
import com.drarivel.annex.TwitterRestClient;
import com.drarivel.app.R;
import com.drarivel.subscription.ChannelItem;
import com.drarivel.subscription.ChannelManage;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 频道管理: the user's news channels and the others; a tap moves one between the two, and leaving
 * saves the user's channels in their order and asks the news tab to rebuild.
 */
public class ChannelActivity extends ParentActivity {
	/**
	 * These lists back the two adapters, so every change to them is followed by notifying both
	 * adapters.
	 */
	private ArrayList<ChannelItem> userList = new ArrayList<ChannelItem>();
	private ArrayList<ChannelItem> otherList = new ArrayList<ChannelItem>();
	private ArrayAdapter<ChannelItem> userAdapter;
	private ArrayAdapter<ChannelItem> otherAdapter;
	/** the server's channels have arrived, so the lists are whole and may be saved */
	private boolean loaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channel);
		userAdapter = new ArrayAdapter<ChannelItem>(this, android.R.layout.simple_list_item_1, userList);
		otherAdapter = new ArrayAdapter<ChannelItem>(this, android.R.layout.simple_list_item_1, otherList);
		GridView userGrid = (GridView) findViewById(R.id.user_grid);
		GridView otherGrid = (GridView) findViewById(R.id.other_grid);
		userGrid.setAdapter(userAdapter);
		otherGrid.setAdapter(otherAdapter);
		userGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// remove returns the tapped channel, which is then appended to the end of the
				// other list.
				otherList.add(userList.remove(position));
				userAdapter.notifyDataSetChanged();
				otherAdapter.notifyDataSetChanged();
			}
		});
		otherGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				userList.add(otherList.remove(position));
				userAdapter.notifyDataSetChanged();
				otherAdapter.notifyDataSetChanged();
			}
		});

		final ChannelActivity activity = this;
		TwitterRestClient.get("second_title&type_id=1", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response.getInt("status") == 200) {
						JSONArray result = response.getJSONArray("result");
						// The user's channels come from NewsListActivity.filterChannelList applied
						// to the server's list.
						userList.addAll(NewsListActivity.filterChannelList(result));
						// Every server channel whose id is not already in userList goes to
						// otherList.
						for (int i = 0; i < result.length(); i++) {
							JSONObject obj = result.getJSONObject(i);
							boolean chosen = false;
							for (ChannelItem channel : userList) {
								chosen = chosen || channel.getId() == obj.getInt("id");
							}
							if (!chosen) {
								ChannelItem channel = new ChannelItem();
								channel.setId(obj.getInt("id"));
								channel.setName(obj.getString("title"));
								// The order id is the channel's 1-based position in the server's
								// list; channel 3 in the result gets order 3.
								channel.setOrderId(i + 1);
								channel.setSelected(0);
								otherList.add(channel);
							}
						}
						// Set only after both lists are filled; after a failure or another status
						// it stays false, so leaving saves nothing.
						loaded = true;
						userAdapter.notifyDataSetChanged();
						otherAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(activity, "网络连接失败！", Toast.LENGTH_LONG).show();
			}
		});
	}

	/** 完成: saves the user's channels and goes back to the news tab, which rebuilds them. */
	public void finishChannel(View v) {
		// The guard keeps an empty or half-filled list from replacing the saved channels.
		if (loaded) {
			ChannelManage.getManage(dataApp.getSQLHelper()).saveUserChannel(userList);
		}
		Intent intent = new Intent();
		intent.putExtra("titleChanged", "true");
		// Result code 10 with titleChanged set to the string "true" is sent even when nothing was
		// saved.
		setResult(10, intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back does the same as the done button, so every way of leaving saves and returns the
		// same result.
		finishChannel(null);
	}
}
