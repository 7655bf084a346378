/*
 * Gates ViewPager's touch handling on one flag. While the flag is false, swipes are neither
 * intercepted nor handled, so the current page stays while its contents still get their touches.
 */
package com.drarivel.video;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that the user can't swipe while setScrollable(false) holds, as under a full screen
 * video.
 */
public class CustomViewPager extends ViewPager {
	private boolean scrollable = true;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Page changes made in code still work while the flag is false.
		return scrollable && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return scrollable && super.onTouchEvent(ev);
	}
}
