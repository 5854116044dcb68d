/*
 * A vertical LinearLayout that wraps one refreshable child view, with a header and a footer of
 * equal height that subclasses place inside that child. A move past the touch slop while the
 * subclass reports the top or bottom sets a pull direction. While pulling, the header or footer is
 * revealed by raising its negative top padding at half the finger distance. A release at or beyond
 * the content height enters REFRESHING and calls the listener, and touches are ignored until
 * onRefreshComplete collapses both layouts.
 */
package cn.com.ralnoren.framework.jmy.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.ralnoren.framework.jmy.seller.R;

/**
 * 下拉刷新、上拉加载的基类：在顶部下拉时拉出头部，在底部上拉时拉出尾部，松开超过其高度即刷新
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * One callback per direction, called from the touch handler as soon as a refresh starts; the
	 * refresh lasts until onRefreshComplete is called.
	 */
	public static interface OnRefreshListener2<V extends View> {
		public void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		public void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/**
	 * RESET means no pull is being tracked, PULL_DOWN and PULL_UP hold the direction chosen by
	 * checkPull, and REFRESHING blocks all touch handling.
	 */
	private static final int STATE_RESET = 0;
	private static final int STATE_PULL_DOWN = 1;
	private static final int STATE_PULL_UP = 2;
	private static final int STATE_REFRESHING = 3;

	protected T mRefreshableView;
	private View mHeaderLayout;
	private View mFooterLayout;
	private int mContentHeight;
	private int mState = STATE_RESET;
	private int mTouchSlop;
	private float mInitialY;
	private OnRefreshListener2<T> mOnRefreshListener;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderLayout = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header_vertical, null);
		// The footer uses the same layout as the header, so the header's measured height serves as
		// mContentHeight for both.
		mFooterLayout = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header_vertical, null);
		mHeaderLayout.measure(0, 0);
		mContentHeight = mHeaderLayout.getMeasuredHeight();
		// Header and footer must exist before this call, because subclasses read them through
		// getHeaderLayout and getFooterLayout while creating the view.
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Hides both layouts by setting their top padding to minus the content height.
		onRefreshComplete();
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** 是否已到顶部，可以下拉 */
	protected abstract boolean isReadyForPullStart();

	/** 是否已到底部，可以上拉 */
	protected abstract boolean isReadyForPullEnd();

	protected View getHeaderLayout() {
		return mHeaderLayout;
	}

	protected View getFooterLayout() {
		return mFooterLayout;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener = listener;
	}

	/** 刷新完成，收起头部和尾部 */
	public void onRefreshComplete() {
		mState = STATE_RESET;
		setLayout(mHeaderLayout, -mContentHeight, R.string.pull_down_refresh, false);
		setLayout(mFooterLayout, -mContentHeight, R.string.pull_to_load, false);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While refreshing, every gesture goes to the child untouched.
		if (mState == STATE_REFRESHING) {
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mInitialY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			checkPull(ev.getY() - mInitialY);
		}
		// Intercepts once checkPull has chosen a direction, so the child gets the down event and
		// small moves, and the rest of the gesture comes to onTouchEvent.
		return mState != STATE_RESET;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mState == STATE_REFRESHING) {
			return false;
		}
		// Half the finger travel, e.g. a 240 px drag gives 120; the absolute value is taken, so
		// the direction comes only from mState.
		int distance = (int) (Math.abs(ev.getY() - mInitialY) / 2);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Handles move events that reach this view without passing through interception.
			if (mState == STATE_RESET) {
				checkPull(ev.getY() - mInitialY);
			}
			if (mState == STATE_PULL_DOWN) {
				// The tip switches to the release text once the distance reaches the content
				// height.
				showPull(mHeaderLayout, distance, distance >= mContentHeight ? R.string.release_down_refresh
						: R.string.pull_down_refresh);
			} else if (mState == STATE_PULL_UP) {
				showPull(mFooterLayout, distance, distance >= mContentHeight ? R.string.release_to_load
						: R.string.pull_to_load);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// With content height 100, a release at distance 100 or more with a listener set
			// starts a refresh; a shorter pull or no listener collapses both layouts.
			if (mState != STATE_RESET && distance >= mContentHeight && mOnRefreshListener != null) {
				// The direction is saved before mState is overwritten.
				boolean pullDown = mState == STATE_PULL_DOWN;
				mState = STATE_REFRESHING;
				if (pullDown) {
					setLayout(mHeaderLayout, 0, R.string.refresh, true);
					mOnRefreshListener.onPullDownToRefresh(this);
				} else {
					setLayout(mFooterLayout, 0, R.string.loading, true);
					mOnRefreshListener.onPullUpToRefresh(this);
				}
			} else {
				onRefreshComplete();
			}
			break;
		}
		return true;
	}

	private void checkPull(float dy) {
		// Moves inside the slop leave the state unchanged; positive dy means the finger moved
		// down.
		if (dy > mTouchSlop && isReadyForPullStart()) {
			mState = STATE_PULL_DOWN;
		} else if (dy < -mTouchSlop && isReadyForPullEnd()) {
			mState = STATE_PULL_UP;
		}
	}

	/** 拉动中：露出的高度随手指距离变化 */
	protected void showPull(View layout, int distance, int label) {
		// Padding goes from -mContentHeight at distance 0 to 0 at mContentHeight and is capped at
		// +mContentHeight; e.g. height 100 and distance 150 give padding 50.
		setLayout(layout, Math.min(distance, mContentHeight * 2) - mContentHeight, label, false);
	}

	/** paddingTop为负的内容高度时完全隐藏 */
	private void setLayout(View layout, int paddingTop, int label, boolean refreshing) {
		layout.setPadding(0, paddingTop, 0, 0);
		layout.findViewById(R.id.pull_to_refresh_image).setVisibility(refreshing ? View.GONE : View.VISIBLE);
		layout.findViewById(R.id.pull_to_refresh_progress).setVisibility(refreshing ? View.VISIBLE : View.GONE);
		((TextView) layout.findViewById(R.id.pull_to_refresh_text)).setText(label);
	}
}
