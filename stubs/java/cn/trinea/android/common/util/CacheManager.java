/*
 * Stand-in for the image library cn.trinea.android.common, which no registry serves: written from
 * the app's calls (DataApplication), not from the library.
 */
package cn.trinea.android.common.util;

import cn.trinea.android.common.service.impl.ImageSDCardCache;

public class CacheManager {

	private static ImageSDCardCache imageSDCardCache;

	/**
	 * The one image cache of the process.
	 */
	public static synchronized ImageSDCardCache getImageSDCardCache() {
		if (imageSDCardCache == null) {
			imageSDCardCache = new ImageSDCardCache();
		}
		return imageSDCardCache;
	}
}
