/*
 * Stand-in for the image library cn.trinea.android.common, which no registry serves: written from
 * the app's calls (DataApplication), not from the library.
 */
package cn.trinea.android.common.service.impl;

/**
 * When the cache is full, the entry used longest ago is removed first.
 */
public class RemoveTypeLastUsedTimeFirst<V> {

	/**
	 * Below zero when the entry used at usedTime1 goes before the one used at usedTime2.
	 */
	public int compare(long usedTime1, long usedTime2) {
		return Long.compare(usedTime1, usedTime2);
	}
}
