package com.drarivel.annex;

import android.app.Activity;
import android.os.Bundle;

import com.drarivel.app.R;

public class ShowWebImageActivity extends ParentActivity {
	// 接收参数
	private String imagePath = null;
	// 附件视图
	private ZoomableImageView show_webimage_imageview = null;
	protected DataApplication dataApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_webimage);
		// 获取传递过来的参数
		imagePath = getIntent().getStringExtra("image");

		dataApp = (DataApplication) getApplication();
		// 加载视图
		show_webimage_imageview = (ZoomableImageView) findViewById(R.id.show_webimage_imageview);
		// 异步加载图片
		DataApplication.IMAGE_CACHE.get(imagePath, show_webimage_imageview);
		ShowWebImageActivity activity = ShowWebImageActivity.this;
		show_webimage_imageview.setOnImageTouchedListener(new OnImageTouchedListener() {
			@Override
			public void onImageTouched() {
				((Activity) activity).finish();
			}
		});
	}
}
