/*
 * Shows the image whose URL arrives in the "image" extra by loading it through the shared image
 * cache into a ZoomableImageView, and closes the screen as soon as the image is touched.
 */
package com.drarivel.annex;

import android.os.Bundle;

import com.drarivel.app.R;

public class ShowWebImageActivity extends ParentActivity {
	// 接收参数
	private String imagePath = null;
	// 附件视图
	private ZoomableImageView show_webimage_imageview = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_webimage);
		// 获取传递过来的参数
		imagePath = getIntent().getStringExtra("image");

		// 加载视图
		show_webimage_imageview = (ZoomableImageView) findViewById(R.id.show_webimage_imageview);
		// 异步加载图片
		DataApplication.IMAGE_CACHE.get(imagePath, show_webimage_imageview);
		show_webimage_imageview.setOnImageTouchedListener(new OnImageTouchedListener() {
			@Override
			public void onImageTouched() {
				finish();
			}
		});
	}
}
