/*
 * Gates ScrollView's touch handling on one flag. While the flag is false, touches are neither
 * intercepted from children nor handled, so the view keeps its scroll position while its children
 * still get their touches.
 */
package com.drarivel.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that the user can't scroll while setScrollable(false) holds, as under a full
 * screen video.
 */
public class CustomScrollView extends ScrollView {
	private boolean scrollable = true;

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return scrollable && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return scrollable && super.onTouchEvent(ev);
	}
}
