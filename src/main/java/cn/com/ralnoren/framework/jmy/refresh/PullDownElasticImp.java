/*
 * Builds the pull-down header from refresh_top_item and exposes its parts through
 * IPullDownElastic, so a container such as PullDownScrollView can drive it. changeElasticState
 * maps a state to arrow and progress-bar visibility and a tip string, while the other methods each
 * set one view. The layout is measured once at construction, and getElasticHeight returns that
 * height, which callers use as a negative offset to hide the header.
 */
package cn.com.ralnoren.framework.jmy.refresh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import cn.com.ralnoren.framework.jmy.seller.R;

/**
 * 默认的下拉刷新头部：箭头、进度条、提示文字和上次更新时间
 */
public class PullDownElasticImp implements IPullDownElastic {
	private Context mContext;
	private View mElasticLayout;
	private View mArrow;
	private View mProgressBar;
	private TextView mTips;
	private View mLastUpdateLayout;
	private TextView mLastUpdate;

	public PullDownElasticImp(Context context) {
		mContext = context;
		mElasticLayout = LayoutInflater.from(context).inflate(R.layout.refresh_top_item, null);
		mArrow = mElasticLayout.findViewById(R.id.indicator);
		mProgressBar = mElasticLayout.findViewById(R.id.progress);
		mTips = (TextView) mElasticLayout.findViewById(R.id.refresh_hint);
		mLastUpdateLayout = mElasticLayout.findViewById(R.id.refresh_time_layout);
		mLastUpdate = (TextView) mElasticLayout.findViewById(R.id.refresh_time);
		// Starts in the DONE state: arrow shown, progress bar hidden, pull-down tip.
		changeElasticState(DONE, false);
		// measure(0, 0) passes UNSPECIFIED specs, giving a measured height before the view is
		// attached; getElasticHeight relies on it.
		mElasticLayout.measure(0, 0);
	}

	@Override
	public void changeElasticState(int state, boolean animation) {
		// The arrow and the progress bar are always opposite: only REFRESHING shows the progress
		// bar.
		showArrow(state == REFRESHING ? View.GONE : View.VISIBLE);
		showProgressBar(state == REFRESHING ? View.VISIBLE : View.GONE);
		switch (state) {
		case RELEASE_To_REFRESH:
			setTips(mContext.getString(R.string.release_down_refresh));
			break;
		case REFRESHING:
			setTips(mContext.getString(R.string.refresh));
			break;
		// Any state other than RELEASE_To_REFRESH and REFRESHING shows the pull-down tip.
		default:
			setTips(mContext.getString(R.string.pull_down_refresh));
			break;
		}
	}

	@Override
	public void setLastUpdateText(String text) {
		mLastUpdate.setText(text);
	}

	@Override
	public void showArrow(int visibility) {
		mArrow.setVisibility(visibility);
	}

	@Override
	public void showLastUpdate(int visibility) {
		mLastUpdateLayout.setVisibility(visibility);
	}

	@Override
	public void showProgressBar(int visibility) {
		mProgressBar.setVisibility(visibility);
	}

	@Override
	public void setTips(String tips) {
		mTips.setText(tips);
	}

	@Override
	public View getElasticLayout() {
		return mElasticLayout;
	}

	@Override
	public void startAnimation(Animation animation) {
		// Animations run on the arrow only.
		mArrow.startAnimation(animation);
	}

	@Override
	public void clearAnimation() {
		mArrow.clearAnimation();
	}

	@Override
	public int getElasticHeight() {
		return mElasticLayout.getMeasuredHeight();
	}
}
