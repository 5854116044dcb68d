/*
 * A LinearLayout that puts the header of an IPullDownElastic at index 0 and treats its last child
 * as a ScrollView. A downward move past the touch slop while the ScrollView is at scroll 0 is
 * intercepted, and each later move pushes the header down by half the finger distance through its
 * top margin. A release at or beyond the header height enters REFRESHING and calls the listener;
 * the header then stays open until finishRefresh collapses it and shows the last-update text.
 */
package cn.com.ralnoren.framework.jmy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cn.com.ralnoren.framework.jmy.refresh.IPullDownElastic;

/**
 * 包含一个ScrollView的下拉刷新布局：ScrollView在顶部时下拉露出头部，松开超过头部高度即刷新
 */
public class PullDownScrollView extends LinearLayout {

	public static interface RefreshListener {
		public void onRefresh(PullDownScrollView view);
	}

	private IPullDownElastic mElastic;
	private RefreshListener mRefreshListener;
	/**
	 * Holds IPullDownElastic state constants; REFRESHING turns interception off.
	 */
	private int mState = IPullDownElastic.DONE;
	/**
	 * True only from an intercepted downward move until the next up or cancel; onTouchEvent
	 * ignores events while it is false.
	 */
	private boolean mPulling;
	private int mTouchSlop;
	private float mInitialY;

	public PullDownScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Must be called before any touch handling or finishRefresh; until then interception stays
	 * off. The header is hidden by a top margin equal to minus its measured height.
	 */
	public void setPullDownElastic(IPullDownElastic elastic) {
		mElastic = elastic;
		addView(elastic.getElasticLayout(), 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		setHeaderTop(-elastic.getElasticHeight());
	}

	public void setRefreshListener(RefreshListener listener) {
		mRefreshListener = listener;
	}

	/** 结束刷新，收起头部并设置上次更新时间 */
	public void finishRefresh(String lastUpdate) {
		// Requires setPullDownElastic to have been called.
		mElastic.setLastUpdateText(lastUpdate);
		mElastic.showLastUpdate(View.VISIBLE);
		mState = IPullDownElastic.DONE;
		mElastic.changeElasticState(mState, false);
		setHeaderTop(-mElastic.getElasticHeight());
	}

	private void setHeaderTop(int top) {
		// The cast relies on the LinearLayout params given to the header in setPullDownElastic.
		LayoutParams params = (LayoutParams) mElastic.getElasticLayout().getLayoutParams();
		params.topMargin = top;
		mElastic.getElasticLayout().setLayoutParams(params);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mElastic == null || mState == IPullDownElastic.REFRESHING) {
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mInitialY = ev.getY();
			mPulling = false;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && ev.getY() - mInitialY > mTouchSlop) {
			// The last child must be a ScrollView, or this cast throws.
			ScrollView scrollView = (ScrollView) getChildAt(getChildCount() - 1);
			// A pull starts only when the ScrollView is at its top.
			mPulling = scrollView.getScrollY() == 0;
		}
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mPulling) {
			return false;
		}
		// Upward travel is clamped to 0; e.g. header height 80 and a 200 px drag give distance
		// 100, margin min(100, 160) − 80 = 20, and state RELEASE_To_REFRESH.
		int distance = (int) Math.max(0, (ev.getY() - mInitialY) / 2);
		int height = mElastic.getElasticHeight();
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			setHeaderTop(Math.min(distance, height * 2) - height);
			mState = distance >= height ? IPullDownElastic.RELEASE_To_REFRESH : IPullDownElastic.PULL_To_REFRESH;
			mElastic.changeElasticState(mState, false);
		} else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			mPulling = false;
			// Without a listener, even a full pull collapses the header.
			if (distance >= height && mRefreshListener != null) {
				mState = IPullDownElastic.REFRESHING;
				mElastic.changeElasticState(mState, false);
				setHeaderTop(0);
				mRefreshListener.onRefresh(this);
			} else {
				mState = IPullDownElastic.DONE;
				mElastic.changeElasticState(mState, false);
				setHeaderTop(-height);
			}
		}
		return true;
	}
}
