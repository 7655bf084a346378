/*
 * Hosts four tabs under a start overlay (map_rl) whose ViewPager pages through images from a
 * "get_map" request. When SharedPreferences "boot" holds a saved answer under "wait", its images
 * are shown, the tabs are added at once, the overlay closes after 4000 ms, and map() fetches a
 * fresh answer for the next launch. With nothing saved, the answer is fetched and saved, three
 * built-in introduction pages come before its images, and the tabs are added only on the last page
 * or when closemap runs. A null mTabHost means the tabs are not added yet, and both closemap and
 * the page listener test it so that addTabHost runs once.
 */
package com.drarivel.news;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;
import com.drarivel.annex.DataApplication;
import com.drarivel.annex.TwitterRestClient;
import com.drarivel.app.R;
import com.drarivel.picture.PictureListActivity;
import com.drarivel.set.SetActivity;
import com.drarivel.video.VideoListActivity;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends TabActivity implements View.OnTouchListener {
	/**
	 * Index of the selected pager page, kept by MyPageChangeListener and read by onTouch.
	 */
	int currentview = 0;
	public TabHost mTabHost;
	public RadioGroup radioGroup;
	protected DataApplication dataApp;
	private ArrayList<ImageView> imageViews;
	private ViewPager viewPager;
	/**
	 * The start overlay, moved aside by closemap.
	 */
	private RelativeLayout map_rl;
	/**
	 * Key "wait" holds the last "get_map" answer with status 200, which decides the start path.
	 */
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		dataApp = (DataApplication) getApplication();
		radioGroup = (RadioGroup) findViewById(R.id.main_tab_group);

		sp = getSharedPreferences("boot", Context.MODE_PRIVATE);
		String wait = sp.getString("wait", "");
		map_rl = (RelativeLayout) this.findViewById(R.id.map_rl);
		imageViews = new ArrayList<ImageView>();

		if (!wait.equals("")) {
			// The cached answer drives this launch; map() only saves a newer answer for the next
			// one.
			map();
			try {
				JSONObject _json = new JSONObject(wait);
				JSONArray images = _json.getJSONArray("images");
				for (int i = 0; i < images.length(); i++) {
					ImageView waitimg = new ImageView(this);
					waitimg.setScaleType(ImageView.ScaleType.CENTER_CROP);
					String imageURL = ((JSONObject) images.get(i))
							.getString("image_url");
					dataApp.IMAGE_CACHE.get(imageURL, waitimg);
					imageViews.add(waitimg);
					waitimg.setTag(R.id.listimg, "no");
				}
				viewPager = (ViewPager) this.findViewById(R.id.map_vp);
				viewPager.setAdapter(new MyAdapter());
				viewPager.setOnPageChangeListener(new MyPageChangeListener());
				handler = new Handler();
				runnable = new Runnable() {
					@Override
					public void run() {
						closemap(null);
					}
				};
				handler.postDelayed(runnable, 4000);
				// The tabs are added now so they are ready when the overlay moves aside.
				addTabHost();
			} catch (JSONException e) {
				e.printStackTrace();
				// With unreadable cached JSON the overlay closes at once, and closemap adds the
				// tabs because mTabHost is still null.
				closemap(null);
			}
		} else {
			WindowManager wm = this.getWindowManager();
			// Width chooses the size parameter; for example, 800 fails every test up to 720 and
			// passes 1080, so size is 6, and widths above 1080 keep the default 4.
			int size = 4;
			int width = wm.getDefaultDisplay().getWidth();
			if (width <= 320) {
				size = 2;
			} else if (width <= 480) {
				size = 3;
			} else if (width <= 640) {
				size = 1;
			} else if (width <= 720) {
				size = 4;
			} else if (width <= 1080) {
				size = 6;
			}
			// Kept because inside the anonymous handler "this" is the handler, not the activity.
			final MainActivity activity = this;
			TwitterRestClient.get("get_map&size=" + size,
				new JsonHttpResponseHandler(){
					@Override
					public void onSuccess(int statusCode,
							Header[] headers, JSONObject _json) {
						try {
							// Pages are built only for status 200. Any other status, an answer
							// without images or a failed request closes the overlay at once.
							int status = _json.getInt("status");
							switch (status) {
							case 200:
								SharedPreferences.Editor editor = sp
										.edit();
								// Saving the answer makes the next launch take the cached path.
								editor.putString("wait", _json.toString());
								editor.commit();
								try {
									// Pages run introduction0, introduction1, introduction2 and
									// then the server images, so with two images the last page is
									// index 4.
									ImageView introduction0 = new ImageView(
											activity);
									introduction0
											.setImageResource(R.drawable.introduction0);
									imageViews.add(introduction0);
									ImageView introduction1 = new ImageView(
											activity);
									introduction1
											.setImageResource(R.drawable.introduction1);
									imageViews.add(introduction1);
									ImageView introduction2 = new ImageView(
											activity);
									introduction2
											.setImageResource(R.drawable.introduction2);
									imageViews.add(introduction2);

									JSONArray images = _json
											.getJSONArray("images");
									for (int i = 0; i < images.length(); i++) {
										ImageView waitimg = new ImageView(
												activity);
										waitimg.setScaleType(ImageView.ScaleType.CENTER_CROP);
										String imageURL = ((JSONObject) images
												.get(i))
												.getString("image_url");
										dataApp.IMAGE_CACHE.get(imageURL,
												waitimg);
										imageViews.add(waitimg);
									}
									viewPager = (ViewPager) findViewById(R.id.map_vp);
									viewPager.setAdapter(new MyAdapter());
									viewPager
											.setOnPageChangeListener(new MyPageChangeListener());
									// Only this path gets the touch listener, so only here does
									// onTouch block swiping on the last page.
									viewPager
											.setOnTouchListener(activity);
								} catch (JSONException e) {
									e.printStackTrace();
									closemap(null);
								}
								break;
							default:
								closemap(null);
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// A failed request closes the overlay, which also adds the tabs.
						closemap(null);
					}
				});
		}
	}

	// 添加底部按钮
	public void addTabHost() {
		// Assigning mTabHost marks the tabs as added for closemap and onPageSelected.
		mTabHost = this.getTabHost();
		TabHost.TabSpec tab;
		// 1.加：今日最新
		tab = mTabHost
				.newTabSpec("1")
				.setIndicator("")
				.setContent(
						new Intent(MainActivity.this, NewsListActivity.class));
		// Indicators are empty because the RadioGroup is the visible bar; its buttons map to tab
		// indices 0 to 3 below.
		mTabHost.addTab(tab);
		// 2.加：今日图片
		tab = mTabHost
				.newTabSpec("2")
				.setIndicator("")
				.setContent(
						new Intent(MainActivity.this,
								PictureListActivity.class));
		mTabHost.addTab(tab);
		// 3.加：视频动画
		tab = mTabHost
				.newTabSpec("3")
				.setIndicator("")
				.setContent(
						new Intent(MainActivity.this, VideoListActivity.class));
		mTabHost.addTab(tab);
		// 4.加：设置
		tab = mTabHost.newTabSpec("4").setIndicator("")
				.setContent(new Intent(MainActivity.this, SetActivity.class));
		mTabHost.addTab(tab);

		mTabHost.setCurrentTab(0);

		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.new_task_activity:
							mTabHost.setCurrentTab(0);
							break;
						case R.id.handling_task_activity:
							mTabHost.setCurrentTab(1);
							break;
						case R.id.shuaxin:
							mTabHost.setCurrentTab(2);
							break;
						case R.id.return_task_activity:
							mTabHost.setCurrentTab(3);
							break;
						// Any other id leaves the current tab unchanged.
						default:
							break;
						}
					}
				});
	}

	/**
	 * Each page is the ImageView itself: instantiateItem adds it to the pager and returns it as
	 * the key, so isViewFromObject is an identity test and destroyItem removes that same view.
	 */
	private class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Read live, so the count follows imageViews as it was filled before setAdapter.
			return imageViews.size();
		}

		@Override
		public Object instantiateItem(View v, int position) {
			((ViewPager) v).addView(imageViews.get(position));
			return imageViews.get(position);
		}

		@Override
		public void destroyItem(View v, int position, Object arg2) {
			((ViewPager) v).removeView((View) arg2);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, so nothing is restored either.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {

		}

		@Override
		public void finishUpdate(View arg0) {

		}

	}
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a pending closemap so it cannot run after the activity is gone; handler stays
		// null if no timer was ever posted.
		if (handler != null) {
			handler.removeCallbacks(runnable);
		}
	}
	/**
	 * 当ViewPager中页面的状态发生改变时调用
	 * 
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			Log.e("", String.valueOf(position));
			currentview = position;
			// Reaching the last page while the tabs are not there yet adds them, sends the push
			// token and schedules the overlay to close 4000 ms later.
			if (position == imageViews.size() - 1 && mTabHost == null) {
				handler = new Handler();
				runnable = new Runnable() {
					@Override
					public void run() {
						closemap(null);
					}
				};
				handler.postDelayed(runnable, 4000);
				addTabHost();
				// The token is sent only when present and not empty; the answer's status is parsed
				// but changes nothing.
				if (dataApp.getToken() != null && !dataApp.getToken().equals("")) {
					TwitterRestClient.get("token&token="
							+ dataApp.getToken() + "&push_enabled=1&type=1",
							new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject json) {
							try {
								int status = json.getInt("status");
								switch (status) {
								case 200:
									break;
								default:
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

	}

	/**
	 * Timer that runs closemap; each post replaces these, and onDestroy cancels the last one.
	 */
	private Handler handler;
	private Runnable runnable;

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		// Returning true consumes the touch on the last page, so the pager no longer swipes from
		// there; on other pages false lets it handle the gesture.
		return currentview == imageViews.size() - 1;
	}

	/**
	 * 关闭地图
	 * 
	 * @param v
	 */
	public void closemap(View v) {
		// Moves the overlay aside with a 2000-pixel right margin in its FrameLayout parent instead
		// of changing its visibility, and adds the tabs if none were added yet. v is ignored, so
		// null is accepted.
		ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(map_rl
				.getLayoutParams());
		margin.setMargins(0, 0, 2000, 0);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(margin);
		map_rl.setLayoutParams(layoutParams);
		// 跳过 before the last start page: the tabs were never added
		if (mTabHost == null) {
			addTabHost();
		}
	}

	/**
	 * Repeats the width-to-size choice of onCreate and, on status 200, saves the answer under
	 * "wait"; it does not touch the pager or the overlay.
	 */
	public void map() {
		WindowManager wm = this.getWindowManager();
		int size = 4;
		int width = wm.getDefaultDisplay().getWidth();
		if (width <= 320) {
			size = 2;
		} else if (width <= 480) {
			size = 3;
		} else if (width <= 640) {
			size = 1;
		} else if (width <= 720) {
			size = 4;
		} else if (width <= 1080) {
			size = 6;
		}
		TwitterRestClient.get("get_map&size=" + size,
			new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject _json) {
					try {
						int status = _json.getInt("status");
						switch (status) {
						case 200:
							SharedPreferences.Editor editor = sp.edit();
							editor.putString("wait", _json.toString());
							editor.commit();
						default:
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
	}
	
	 @Override
	 protected void onResume() {
	 super.onResume();				
	 // A non-null result carries the notification's custom content, which is only parsed and
	 // logged here.
	 XGPushClickedResult click = XGPushManager.onActivityStarted(this);
	 if (click != null) {
		 String customContent = click.getCustomContent();
		 if (customContent != null && customContent.length() != 0) {
			 // 完整解析方法
			 JSONObject jb;
			try {
				jb = new JSONObject(customContent);
				Log.d("TPush", "自定义key-value:" + jb);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		 }
	 }
	 }
	 
	 // 配置改变: a tab's activity hears of it only from here
	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
		 super.onConfigurationChanged(newConfig);
		 // getCurrentActivity needs the tabs, so nothing is forwarded before addTabHost has run.
		 if (mTabHost != null) {
			 getCurrentActivity().onConfigurationChanged(newConfig);
		 }
	 }

	 /**
	  * Hiding removes the radio bar and sets fullscreen; showing brings the bar back and clears
	  * both FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS from the window.
	  */
	 public void hiddenBottomBar(boolean isHidden) {
			if (isHidden) {
				findViewById(R.id.main_tab_group).setVisibility(View.GONE);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);// 去掉Activity上面的状态栏
			} else {
	            findViewById(R.id.main_tab_group).setVisibility(View.VISIBLE);
				WindowManager.LayoutParams attr = getWindow().getAttributes();
	            // Clears only the FLAG_FULLSCREEN bit and keeps every other flag set.
	            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
	            getWindow().setAttributes(attr);
	            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			}
		}
 
}
