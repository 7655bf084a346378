/*
 * A horizontal row that slides left by scrolling its own content, up to the width of its
 * R.id.holder child, and snaps open or closed when the finger lifts. It reads no touches itself:
 * the owning list passes each event to onRequireTouchEvent, which keeps the last point and a
 * sliding flag across calls. If the hosting context implements OnSlideListener, it hears when each
 * gesture starts and whether the row ended open or closed.
 */
package com.drarivel.annex;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.drarivel.app.R;

/**
 * A row of my comments: its content fills the row and its delete area (R.id.holder) waits to the
 * right, shown when the row is slid left.
 */
public class MyCommentItem extends LinearLayout {
	public static final int SLIDE_STATUS_OFF = 0;
	public static final int SLIDE_STATUS_START = 1;
	public static final int SLIDE_STATUS_ON = 2;

	/**
	 * A slide counts once it goes sideways further than a touch may move in a tap, and more than
	 * twice as far as up or down.
	 */
	private static final int TAN = 2;

	private OnSlideListener mOnSlideListener;
	private int mLastX;
	private int mLastY;
	/**
	 * Set once a move passes the slop and angle test; later moves of the same gesture then slide
	 * without testing again.
	 */
	private boolean mSliding;
	private final int mTouchSlop;

	public MyCommentItem(Context context) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Only a context that implements the interface is told of slides; otherwise nobody hears
		// of them.
		if (context instanceof OnSlideListener) {
			mOnSlideListener = (OnSlideListener) context;
		}
	}

	/** Closes the row. */
	public void shrink() {
		if (getScrollX() != 0) {
			scrollTo(0, 0);
		}
	}

	/**
	 * Takes the list's touch events on this row.
	 *
	 * @return whether the event moved the row sideways
	 */
	public boolean onRequireTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		// Read on every event, so the slide is bounded by the holder's current width; before
		// layout that width is 0 and the row cannot open.
		int holderWidth = findViewById(R.id.holder).getWidth();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = x;
			mLastY = y;
			mSliding = false;
			if (mOnSlideListener != null) {
				// START is sent on every down, before it is known whether the touch will slide at
				// all.
				mOnSlideListener.onSlide(this, SLIDE_STATUS_START);
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			int deltaX = x - mLastX;
			// With a slop of 8, a move 10 px sideways and 4 px down passes (10 > 8 and 10 ≥ 8); 10
			// px sideways and 6 px down fails, because 10 < 12.
			if (!mSliding && (Math.abs(deltaX) <= mTouchSlop || Math.abs(deltaX) < Math.abs(y - mLastY) * TAN)) {
				return false;
			}
			mSliding = true;
			// A drag to the left gives a negative deltaX, which raises scrollX, and the result is
			// clamped to 0..holderWidth; with a 120 px holder, scrollX 100 and deltaX −40 give
			// 120.
			scrollTo(Math.max(0, Math.min(getScrollX() - deltaX, holderWidth)), 0);
			mLastX = x;
			mLastY = y;
			return true;
		default:
			// An up or cancel that never slid leaves the row where it was and lets the list handle
			// the event.
			if (!mSliding) {
				return false;
			}
			mSliding = false;
			// past three quarters of the holder the row opens, else it closes
			boolean open = getScrollX() > holderWidth * 0.75;
			// With a 120 px holder the cut is 90: a scrollX of 95 snaps open to 120, and 80 snaps
			// shut to 0.
			scrollTo(open ? holderWidth : 0, 0);
			if (mOnSlideListener != null) {
				mOnSlideListener.onSlide(this, open ? SLIDE_STATUS_ON : SLIDE_STATUS_OFF);
			}
			return true;
		}
	}

	public interface OnSlideListener {
		/** status: SLIDE_STATUS_OFF, SLIDE_STATUS_START or SLIDE_STATUS_ON (2, open) */
		void onSlide(View view, int status);
	}
}
