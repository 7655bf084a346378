/*
 * Sends sideways drags on a comment row to that row's MyCommentItem, while vertical scrolling and
 * pull-to-refresh stay with XListView. On each down, the row under the finger is stored in
 * mFocusedItem. From then on, both interception and the list's own touch handling offer events to
 * that row first, and fall through to XListView only when the row declines.
 */
package com.drarivel.annex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.drarivel.newslistview.XListView;

/**
 * The list of my comments: a sideways slide on a row, wherever it starts, goes to that
 * MyCommentItem, which opens to show its delete area; everything else scrolls and refreshes the
 * list as an XListView does.
 */
public class CommentListView extends XListView {
	/**
	 * The row the current gesture began on; it is null when the gesture began on a header, a
	 * footer or empty space.
	 */
	private MyCommentItem mFocusedItem;

	public CommentListView(Context context) {
		super(context);
	}

	public CommentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Sees every touch first, so a slide that starts on a row's buttons is taken from them. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int position = pointToPosition((int) event.getX(), (int) event.getY());
			// pointToPosition counts from the adapter's start while getChildAt counts visible
			// children, so the first visible position is subtracted; position 7 with first visible
			// 5 is child 2.
			View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
			mFocusedItem = row instanceof MyCommentItem ? (MyCommentItem) row : null;
		}
		// Once the row reports a sideways move, intercepting steals the rest of the gesture from
		// the row's buttons.
		if (mFocusedItem != null && mFocusedItem.onRequireTouchEvent(event)) {
			return true;
		}
		// Otherwise the row declined, and XListView decides as usual.
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// the down went through onInterceptTouchEvent already
		if (mFocusedItem != null && event.getAction() != MotionEvent.ACTION_DOWN
				&& mFocusedItem.onRequireTouchEvent(event)) {
			return true;
		}
		return super.onTouchEvent(event);
	}
}
