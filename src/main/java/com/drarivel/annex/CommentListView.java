package com.drarivel.annex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.drarivel.newslistview.XListView;

/**
 * The list of my comments: a sideways slide on a row goes to that MyCommentItem, which opens to
 * show its delete area; everything else scrolls and refreshes the list as an XListView does.
 */
public class CommentListView extends XListView {
	private MyCommentItem mFocusedItem;

	public CommentListView(Context context) {
		super(context);
	}

	public CommentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int position = pointToPosition((int) event.getX(), (int) event.getY());
			View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
			mFocusedItem = row instanceof MyCommentItem ? (MyCommentItem) row : null;
		}
		if (mFocusedItem != null && mFocusedItem.onRequireTouchEvent(event)) {
			return true;
		}
		return super.onTouchEvent(event);
	}
}
