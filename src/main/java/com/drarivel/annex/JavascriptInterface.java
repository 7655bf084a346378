/*
 * A bridge that page script calls with an image's source, opening ShowWebImageActivity with that
 * source as the "image" extra.
 */
package com.drarivel.annex;

import android.content.Context;
import android.content.Intent;

/**
 * Given to an article's WebView as "imagelistner": a tapped image opens full screen.
 */
public class JavascriptInterface {
	private final Context context;

	public JavascriptInterface(Context context) {
		this.context = context;
	}

	/**
	 * The annotation makes openImage visible to page script; a WebView hides unannotated methods
	 * from it.
	 */
	@android.webkit.JavascriptInterface
	public void openImage(String img) {
		Intent intent = new Intent(context, ShowWebImageActivity.class);
		intent.putExtra("image", img);
		context.startActivity(intent);
	}
}
