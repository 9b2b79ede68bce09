package com.dorvaza.xtremetorrentfinder.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

/**
 * A ListView with pull-to-refresh (a pull down from the top of the list calls
 * OnRefreshListener.onRefresh with the list's category position) and a "load more" footer
 * button for the next page.
 */
public class RefreshableListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh(RefreshableListView listView, int position);
	}

	private static final int PULL_DISTANCE_DP = 80;

	private final Button mLoadMoreButton;
	private OnRefreshListener mOnRefreshListener;
	private int mCatPosition;
	private boolean mRefreshing;
	private boolean mPullStartedAtTop;
	private float mPullStartY;

	public RefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLoadMoreButton = new Button(context);
		mLoadMoreButton.setText("Load more");
		mLoadMoreButton.setVisibility(View.GONE);
		addFooterView(mLoadMoreButton, null, false);
	}

	public void setCatPositionList(int pCatPosition) {
		mCatPosition = pCatPosition;
	}

	public void setOnRefreshListener(OnRefreshListener pListener) {
		mOnRefreshListener = pListener;
	}

	public Button getmLoadMoreButton() {
		return mLoadMoreButton;
	}

	public void setLoadMoreButtonVisbility(int pVisibility) {
		mLoadMoreButton.setVisibility(pVisibility);
	}

	/**
	 * Shows the "load more" button while a next page exists.
	 */
	public void setLoadMoreState(boolean pNextPageExists) {
		setLoadMoreButtonVisbility(pNextPageExists ? View.VISIBLE : View.GONE);
	}

	public void completeRefreshing() {
		mRefreshing = false;
	}

	/**
	 * Lets "load more" be pressed again; it is held while a refresh loads.
	 */
	public void completeLoading() {
		mLoadMoreButton.setEnabled(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mPullStartY = ev.getY();
				mPullStartedAtTop = getFirstVisiblePosition() == 0
						&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
				break;
			case MotionEvent.ACTION_UP:
				float pulled = ev.getY() - mPullStartY;
				if (mPullStartedAtTop && !mRefreshing && mOnRefreshListener != null
						&& pulled > PULL_DISTANCE_DP * getResources().getDisplayMetrics().density) {
					mRefreshing = true;
					mLoadMoreButton.setEnabled(false);
					mOnRefreshListener.onRefresh(this, mCatPosition);
				}
				mPullStartedAtTop = false;
				break;
			default:
				break;
		}
		return super.onTouchEvent(ev);
	}
}
