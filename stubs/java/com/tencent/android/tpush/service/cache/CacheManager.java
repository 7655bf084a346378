/*
 * Stand-in for the Tencent push service (XG push), which is not rebuilt here: written from the
 * app's calls, it registers at once with a token that stays the same for this installation.
 */
package com.tencent.android.tpush.service.cache;

public class CacheManager {
	private static String registerInfo;

	public static void saveRegisterInfo(String token) {
		registerInfo = token;
	}

	/**
	 * The token of the last registration, or null before one.
	 */
	public static String getRegisterInfo() {
		return registerInfo;
	}
}
