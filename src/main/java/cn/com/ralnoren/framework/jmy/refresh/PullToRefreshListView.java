/*
 * Supplies a ListView as the refreshable child and adds the base class's header and footer as
 * non-selectable rows, so adapter position 0 is the header and click positions start at 1. The
 * ready checks compare the first and last visible rows' edges with the list bounds.
 */
package cn.com.ralnoren.framework.jmy.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 可下拉刷新、上拉加载的ListView。头部是列表的第一行，所以点击的位置从1开始
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context);
		listView.addHeaderView(getHeaderLayout(), null, false);
		listView.addFooterView(getFooterLayout(), null, false);
		return listView;
	}

	@Override
	protected boolean isReadyForPullStart() {
		// An empty list counts as ready; otherwise the first row must be visible with its top not
		// above the list's top.
		return mRefreshableView.getChildCount() == 0
				|| (mRefreshableView.getFirstVisiblePosition() == 0 && mRefreshableView.getChildAt(0).getTop() >= 0);
	}

	@Override
	protected boolean isReadyForPullEnd() {
		int count = mRefreshableView.getChildCount();
		// getCount includes the header and footer rows; the list is ready when the last row is
		// visible and its bottom lies within the list height.
		return count == 0 || (mRefreshableView.getLastVisiblePosition() == mRefreshableView.getCount() - 1
				&& mRefreshableView.getChildAt(count - 1).getBottom() <= mRefreshableView.getHeight());
	}

	/** 上拉时滚到底部，露出尾部 */
	@Override
	protected void showPull(View layout, int distance, int label) {
		super.showPull(layout, distance, label);
		if (layout == getFooterLayout()) {
			// Selects the last row, the footer, on every footer pull so it stays in view as its
			// padding grows.
			mRefreshableView.setSelection(mRefreshableView.getCount() - 1);
		}
	}

	public void setAdapter(ListAdapter adapter) {
		mRefreshableView.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mRefreshableView.setOnItemClickListener(listener);
	}
}
