/*
 * Holds process-wide state: settings read from the "set" preferences, the logged-in user restored
 * from the "loginuser" preferences, the push token and a lazily created SQLHelper, all reachable
 * through the static getApp once onCreate has run. A static initializer configures the shared
 * SD-card image cache and its callback before any instance exists. onCreate then binds the cache
 * to this context and folder, and onTerminate closes the database helper and saves cache data
 * under the same tag. Every caller of IMAGE_CACHE.get relies on the callback here to decode and
 * show the file or to set a placeholder.
 */
package com.drarivel.annex;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import cn.trinea.android.common.entity.FailedReason;
import cn.trinea.android.common.service.impl.FileNameRuleImageUrl;
import cn.trinea.android.common.service.impl.ImageSDCardCache;
import cn.trinea.android.common.service.impl.RemoveTypeLastUsedTimeFirst;
import cn.trinea.android.common.util.CacheManager;

import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.drarivel.app.R;
import com.drarivel.subscription.SQLHelper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class DataApplication extends Application {
	/**
	 * Set in onCreate; getApp returns null before that has run.
	 */
	private static DataApplication mAppApplication;

	private SQLHelper sqlHelper;

	private boolean push;
	private boolean downloadInWifi;
	public static final String TAG_CACHE = "image_sdcard_cache";
	/**
	 * Shared by the whole app; configured in the static block and bound to a context and folder in
	 * onCreate.
	 */
	public static final ImageSDCardCache IMAGE_CACHE = CacheManager.getImageSDCardCache();
	public static final String DEFAULT_CACHE_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "xinhua";
	private int fontSize;
	private boolean isQQUser;
	private String version;
	private String token;

	/**
	 * Null when no user was stored or the stored string failed to parse; adapters read fields such
	 * as username and userface from it.
	 */
	private JSONObject user;

	public JSONObject getLoginUser() {
		return user;
	}

	public void setUser(JSONObject _user) {
		this.user = _user;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setDownloadInWifi(boolean downloadInWifi) {
		this.downloadInWifi = downloadInWifi;
	}

	public boolean getDownloadInWifi() {
		return downloadInWifi;
	}

	public void setPush(boolean push) {
		this.push = push;
	}

	public boolean getPush() {
		return push;
	}

	public void setIsQQUser(boolean isQQUser) {
		this.isQQUser = isQQUser;
	}

	public boolean getIsQQUser() {
		return isQQUser;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	static {
		// The cache calls this for every get, passing back the view that was given to
		// IMAGE_CACHE.get.
		ImageSDCardCache.OnImageSDCallbackListener imageCallBack = new ImageSDCardCache.OnImageSDCallbackListener() {

			public void onGetSuccess(String imageUrl, String imagePath, View view, boolean isInCache) {
				// The cast is unconditional, so every view handed to the cache must be an
				// ImageView.
				ImageView imageView = (ImageView) view;
				BitmapFactory.Options option = new BitmapFactory.Options();
				option.inSampleSize = getImageScale(imagePath);
				Bitmap bm = BitmapFactory.decodeFile(imagePath, option);
				// decodeFile returns null for an unreadable file; the view then keeps whatever it
				// already showed.
				if (bm != null) {
					imageView.setImageBitmap(bm);
					// Only freshly downloaded images fade in, so cached images appear at once; the
					// fade lasts 1 ms.
					if (!isInCache) {
						imageView.startAnimation(getInAlphaAnimation(1));
					}
				}
			}

			public void onPreGet(String imageUrl, View view) {

			}

			public void onGetNotInCache(String imageUrl, View view) {
				if (view != null && view instanceof ImageView) {
					Log.d("++++++", String.valueOf(view.getWidth()));
					// The tag under R.id.listimg picks the placeholder shown while loading:
					// "listimg" and "sethead" pick their own drawables, "no" leaves the view
					// untouched, and anything else, including no tag, uses the img drawable.
					if (view.getTag(R.id.listimg) != null && view.getTag(R.id.listimg).toString().equals("listimg"))
						((ImageView) view).setImageResource(R.drawable.listimg);
					else if (view.getTag(R.id.listimg) != null && view.getTag(R.id.listimg).toString().equals("no"))
						;
					else if (view.getTag(R.id.listimg) != null && view.getTag(R.id.listimg).toString().equals("sethead")) {
						((ImageView) view).setImageResource(R.drawable.sethead);
					} else
						((ImageView) view).setImageResource(R.drawable.img);
				}
			}

			public void onGetFailed(String imageUrl, String imagePath, View view, FailedReason failedReason) {
				// Failures are only logged; the view keeps the placeholder set in onGetNotInCache.
				Log.e(TAG_CACHE, new StringBuilder(128).append("get image ").append(imageUrl).append(" error, failed type is: ").append(failedReason.getFailedType()).append(", failed reason is: ").append(failedReason.getCause().getMessage())
						.toString());

			}
		};
		IMAGE_CACHE.setOnImageSDCallbackListener(imageCallBack);
		// When the cache is full, the entries used least recently are removed first.
		IMAGE_CACHE.setCacheFullRemoveType(new RemoveTypeLastUsedTimeFirst<String>());
		// Cache file names are derived from the image URL.
		IMAGE_CACHE.setFileNameRule(new FileNameRuleImageUrl());
		// Read timeout in milliseconds.
		IMAGE_CACHE.setHttpReadTimeOut(10000);
		IMAGE_CACHE.setOpenWaitingQueue(true);
		IMAGE_CACHE.setValidTime(-1);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mAppApplication = this;
		// Defaults when a key is absent: push on, Wi-Fi-only download off, font size 18.
		SharedPreferences sp = getSharedPreferences("set", MODE_PRIVATE);
		this.setPush(sp.getBoolean("ispush", true));
		this.setDownloadInWifi(sp.getBoolean("isdownloadInWifi", false));
		this.setVersion("1.0");
		this.setToken("");
		this.setFontSize(sp.getInt("fontsize", 18));
		try {
			SharedPreferences loginssp = getSharedPreferences("loginuser", MODE_PRIVATE);
			// The user is restored only when a string is stored; a malformed string throws
			// JSONException, which is printed and leaves user null.
			if (loginssp.getString("info", null) != null) {
				JSONObject u = new JSONObject(loginssp.getString("info", null));
				this.setUser(u);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// initData and saveDataToDb in onTerminate both use TAG_CACHE, so the two calls must keep
		// the same tag.
		IMAGE_CACHE.initData(this, TAG_CACHE);
		IMAGE_CACHE.setContext(this);
		IMAGE_CACHE.setCacheFolder(DEFAULT_CACHE_FOLDER);

		// Registration completes asynchronously, so until onSuccess runs, getToken returns the
		// value set earlier in this method.
		XGPushManager.registerPush(getApplicationContext(), new XGIOperateCallback() {
			@Override
			public void onSuccess(Object data, int flag) {
				Log.w("TPush", "+++ register push sucess. token:" + data);
				DataApplication.this.setToken(data.toString());
				com.tencent.android.tpush.service.cache.CacheManager.getRegisterInfo();
			}

			@Override
			public void onFail(Object data, int errCode, String msg) {
				Log.w("TPush", "+++ register push fail. token:" + data + ", errCode:" + errCode + ",msg:" + msg);
			}
		});
	}

	public static DataApplication getApp() {
		return mAppApplication;
	}

	/**
	 * Created on first call and reused afterwards; it is built from mAppApplication, so it needs
	 * onCreate to have run.
	 */
	public SQLHelper getSQLHelper() {
		if (sqlHelper == null) {
			sqlHelper = new SQLHelper(mAppApplication);
		}
		return sqlHelper;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		if (sqlHelper != null) {
			sqlHelper.close();
		}
		// Saves cache data under the tag that initData used in onCreate.
		IMAGE_CACHE.saveDataToDb(this, TAG_CACHE);
	}

	/**
	 * Fades from fully transparent to fully opaque over durationMillis.
	 */
	public static AlphaAnimation getInAlphaAnimation(long durationMillis) {
		AlphaAnimation inAlphaAnimation = new AlphaAnimation(0f, 1f);
		inAlphaAnimation.setDuration(durationMillis);
		return inAlphaAnimation;
	}

	/**
	 * inJustDecodeBounds makes decodeFile read only the image dimensions into option, without
	 * allocating pixels.
	 */
	private static int getImageScale(String imagePath) {
		int scale = 1;
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, option);
		return scale;
	}
}
