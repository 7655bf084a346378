/*
 * Stand-in for the Tencent push service (XG push), which is not rebuilt here: written from the
 * app's calls, it registers at once with a token that stays the same for this installation.
 */
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.android.tpush.service.cache.CacheManager;

import java.util.UUID;

public class XGPushManager {
	/** The intent extra in which a tapped notification hands its custom content (JSON) on. */
	public static final String CUSTOM_CONTENT = "com.tencent.android.tpush.custom_content";

	/**
	 * Registers this installation and hands its token to callback: made on the first call and
	 * kept in the "tpush" preferences after that.
	 */
	public static void registerPush(Context context, XGIOperateCallback callback) {
		SharedPreferences sp = context.getSharedPreferences("tpush", Context.MODE_PRIVATE);
		String token = sp.getString("token", null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("token", token).commit();
		}
		CacheManager.saveRegisterInfo(token);
		// onFail is never called and flag is always 0; the library gets its token from the push
		// service and reports failures through onFail.
		callback.onSuccess(token, 0);
	}

	/**
	 * The notification that opened activity, or null when it wasn't opened from one.
	 */
	public static XGPushClickedResult onActivityStarted(Activity activity) {
		String customContent = activity.getIntent().getStringExtra(CUSTOM_CONTENT);
		return customContent == null ? null : new XGPushClickedResult(customContent);
	}
}
