/*
 * Stand-in for the image library cn.trinea.android.common, which no registry serves: written from
 * the app's calls (DataApplication), not from the library.
 */
package cn.trinea.android.common.service.impl;

/**
 * Names an image's cache file after its URL: every character that can't stand in a file name
 * becomes '_', so each URL has a file of its own.
 */
public class FileNameRuleImageUrl {

	public String getFileName(String imageUrl) {
		return imageUrl.replaceAll("[^A-Za-z0-9._-]", "_");
	}
}
