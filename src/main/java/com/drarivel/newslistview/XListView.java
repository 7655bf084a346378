/*
 * Extends ListView with a pull-down header and a footer that is pulled up or tapped, both
 * reporting to an IXListViewListener. onTouchEvent tracks the finger's vertical moves: at the top
 * it grows the header's container, and at the end it raises the footer content's bottom margin. On
 * release it starts a refresh or a load-more when the pull passed its threshold. Each started
 * operation stays on until the owner calls stopRefresh or stopLoadMore, and the mPullRefreshing
 * and mPullLoading flags block a second start meanwhile. Callers also keep a list's rows and
 * paging numbers in the public fields.
 */
package com.drarivel.newslistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivel.app.R;

import java.util.ArrayList;

/**
 * A ListView with a pull-to-refresh header (its one header row, so row n shows newsArr[n - 1])
 * and a load-more footer. The list's data and paging state are kept on the view itself.
 */
public class XListView extends ListView {

	/** the adapter's list */
	public ArrayList newsArr = new ArrayList();
	/**
	 * Starts at 1; this class never changes it.
	 */
	public int page_num = 1;
	/** rows a page; the lists that never set it use this */
	public int page_size = 10;
	public int type_id;
	public View mFooterView;

	/** a pull moves the header or footer by this part of the finger's way */
	private static final float OFFSET_RATIO = 1.8f;
	/** a footer pulled up further than this loads more when released */
	private static final int PULL_LOAD_MORE_DELTA = 50;

	private IXListViewListener mListViewListener;
	/**
	 * -1 means no finger is being tracked; it is set back to -1 on every release.
	 */
	private float mLastY = -1;
	private boolean mScrollable = true;

	private LinearLayout mHeaderView;
	/** its height is the part of the header shown */
	private View mHeaderContainer;
	private View mHeaderContent;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private View mHeaderProgress;
	/**
	 * Measured height of the header content, used as the refresh threshold; it is 0 until the
	 * first layout.
	 */
	private int mHeaderViewHeight;
	private boolean mPullRefreshing = false;

	private View mFooterContent;
	private TextView mFooterHint;
	private View mFooterProgress;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	private boolean mIsFooterReady = false;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeaderView = (LinearLayout) inflater.inflate(R.layout.xlistview_header, null);
		mHeaderContainer = mHeaderView.findViewById(R.id.xlistview_header_container);
		mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		mHeaderProgress = mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		addHeaderView(mHeaderView);

		// The footer is made here but only added to the list in setAdapter.
		mFooterView = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		setPullLoadEnable(false);

		// the header's full height is known only once it has been laid out
		mHeaderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Runs on every layout pass of the header, so the height follows later layout
				// changes.
				mHeaderViewHeight = mHeaderContent.getHeight();
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// the footer goes in once, before the first adapter, so it stays the last row
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			addFooterView(mFooterView);
		}
		super.setAdapter(adapter);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			// Enabling also clears mPullLoading, so a tap or a pull can start a load at once.
			mPullLoading = false;
			mFooterContent.setVisibility(View.VISIBLE);
			setFooterState(false, "查看更多");
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		} else {
			// When disabled, the footer row stays in the list, but its content is gone and taps do
			// nothing; isFooterShown is then false, so pulls up do nothing either.
			mFooterContent.setVisibility(View.GONE);
			mFooterView.setOnClickListener(null);
		}
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListViewListener = listener;
	}

	/** Ends the refresh that a pull started. */
	public void stopRefresh() {
		// Does nothing unless a pull started a refresh; the header then shrinks back to hidden.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderState(false, "下拉刷新");
			resetHeaderHeight();
		}
	}

	/** Ends the loading that the footer started. */
	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterState(false, "查看更多");
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText("最后更新：" + time);
	}

	/** false keeps the list where it is: pulls and flings no longer move it. */
	public void setScrollable(boolean scrollable) {
		mScrollable = scrollable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Every event is consumed here without reaching ListView, so the list neither scrolls nor
		// responds to row taps.
		if (!mScrollable) {
			return true;
		}
		// A gesture whose ACTION_DOWN did not reach this method starts tracking at its first event
		// here.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A positive deltaY is a move down. The moved view changes by deltaY / 1.8, so a 90 px
			// drag down grows the header by 50 px.
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// A header that is already open follows moves both ways, so dragging back up shrinks
			// it.
			if (getFirstVisiblePosition() == 0 && (headerHeight() > 0 || deltaY > 0)) {
				// the top is shown and the list is pulled down: the header grows
				updateHeaderHeight(deltaY / OFFSET_RATIO);
			} else if (isFooterShown() && (footerMargin() > 0 || deltaY < 0)) {
				// the end is shown and the list is pulled up: the footer lifts
				updateFooterHeight(-deltaY / OFFSET_RATIO);
			}
			break;
		default:
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				// A header released taller than its content starts one refresh; released shorter,
				// it snaps shut. During a refresh it settles at full height.
				if (!mPullRefreshing && headerHeight() > mHeaderViewHeight) {
					mPullRefreshing = true;
					setHeaderState(true, "正在加载...");
					if (mListViewListener != null) {
						mListViewListener.onRefresh(this);
					}
				}
				resetHeaderHeight();
			}
			if (isFooterShown()) {
				// A footer raised more than 50 px loads more on release; its margin always drops
				// back to 0.
				if (footerMargin() > PULL_LOAD_MORE_DELTA) {
					startLoadMore();
				}
				setFooterMargin(0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private int headerHeight() {
		return mHeaderContainer.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderContainer.getLayoutParams();
		// Heights below 0 are clamped, so a long drag up leaves the header at 0.
		lp.height = Math.max(height, 0);
		mHeaderContainer.setLayoutParams(lp);
	}

	private void updateHeaderHeight(float delta) {
		setHeaderHeight((int) delta + headerHeight());
		if (!mPullRefreshing) {
			setHeaderState(false, headerHeight() > mHeaderViewHeight ? "松开刷新数据" : "下拉刷新");
		}
		// Keeps the header row at the top of the list while it grows.
		setSelection(0);
	}

	/** Back to hidden, or to the whole header while a refresh runs. */
	private void resetHeaderHeight() {
		setHeaderHeight(mPullRefreshing ? mHeaderViewHeight : 0);
	}

	private void setHeaderState(boolean refreshing, String hint) {
		mHeaderProgress.setVisibility(refreshing ? View.VISIBLE : View.INVISIBLE);
		mHeaderHint.setText(hint);
	}

	private boolean isFooterShown() {
		// True only with pull-load on, the footer added, and the last adapter row, which is the
		// footer, on screen.
		return mEnablePullLoad && getFooterViewsCount() > 0 && getLastVisiblePosition() == getCount() - 1;
	}

	private int footerMargin() {
		return ((LinearLayout.LayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterMargin(int margin) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
		lp.bottomMargin = Math.max(margin, 0);
		mFooterContent.setLayoutParams(lp);
	}

	private void updateFooterHeight(float delta) {
		setFooterMargin((int) delta + footerMargin());
		if (!mPullLoading) {
			// While a load runs, the footer's progress state is left as it is.
			setFooterState(false, footerMargin() > PULL_LOAD_MORE_DELTA ? "松开载入更多" : "查看更多");
		}
	}

	private void setFooterState(boolean loading, String hint) {
		mFooterProgress.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
		mFooterHint.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
		mFooterHint.setText(hint);
	}

	private void startLoadMore() {
		// A second tap or pull while a load runs is ignored until stopLoadMore.
		if (mPullLoading) {
			return;
		}
		mPullLoading = true;
		setFooterState(true, "查看更多");
		if (mListViewListener != null) {
			mListViewListener.onLoadMore(this);
		}
	}

	/**
	 * What the screen that holds the list does when it is pulled down or asked for more.
	 */
	public interface IXListViewListener {
		void onRefresh(XListView mListView);

		void onLoadMore(XListView mListView);
	}
}
