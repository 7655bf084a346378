/*
 * A PhotoView that forwards its single-tap callback to one optional listener, which can be
 * replaced at any time; with no listener set, a tap does nothing.
 */
package com.drarivel.annex;

import android.content.Context;
import android.util.AttributeSet;

import com.drarivel.picture.photoview.PhotoView;

/**
 * A zoomable picture that tells its listener of a single tap.
 */
public class ZoomableImageView extends PhotoView {
	private OnImageTouchedListener onImageTouchedListener;

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnImageTouchedListener(OnImageTouchedListener onImageTouchedListener) {
		this.onImageTouchedListener = onImageTouchedListener;
	}

	@Override
	protected void onSingleTap() {
		if (onImageTouchedListener != null) {
			// Only the tap itself is reported; where it landed is not passed on.
			onImageTouchedListener.onImageTouched();
		}
	}
}
