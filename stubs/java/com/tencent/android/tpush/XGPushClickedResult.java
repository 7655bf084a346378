/*
 * Stand-in for the Tencent push service (XG push), which is not rebuilt here: written from the
 * app's calls, it registers at once with a token that stays the same for this installation.
 */
package com.tencent.android.tpush;

/**
 * The notification a user tapped to open an activity.
 */
public class XGPushClickedResult {
	private final String customContent;

	XGPushClickedResult(String customContent) {
		this.customContent = customContent;
	}

	/**
	 * Only the custom content is kept; the library's result also carries the title, content and
	 * message id.
	 */
	public String getCustomContent() {
		return customContent;
	}
}
