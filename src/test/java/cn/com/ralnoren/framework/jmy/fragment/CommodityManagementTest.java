package cn.com.ralnoren.framework.jmy.fragment;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;

import cn.com.ralnoren.framework.jmy.AppTestBase;
import cn.com.ralnoren.framework.jmy.activity.GoodsDetailsActivity;
import cn.com.ralnoren.framework.jmy.activity.HomeActivity;
import cn.com.ralnoren.framework.jmy.refresh.PullToRefreshListView;
import cn.com.ralnoren.framework.jmy.seller.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CommodityManagementTest extends AppTestBase {

	/** The ids of the rows the list shows, in order, header and footer aside. */
	static List<String> ids(PullToRefreshListView view) {
		ListView listView = (ListView) view.getChildAt(0);
		List<String> ids = new ArrayList<String>();
		for (int i = 1; i < listView.getCount() - 1; i++) {
			ids.add(((Map<?, ?>) listView.getItemAtPosition(i)).get("id").toString());
		}
		return ids;
	}

	/** Scrolls the list to its top (or end), then drags a finger dy pixels down (or up) over it. */
	static void pull(PullToRefreshListView view, float dy) throws Exception {
		ListView listView = (ListView) view.getChildAt(0);
		listView.setSelection(dy > 0 ? 0 : listView.getCount() - 1);
		waitFor(() -> true);
		long time = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f - dy / 2;
		for (int i = 0; i <= 6; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + i, action, x, y + dy * Math.min(i, 5) / 5, 0));
		}
	}

	@Test
	public void tabsListTheirGoodsInPagesAndOpenTheTappedOne() throws Exception {
		logIn();
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // as on a touch screen: the header is the list's first row
		HomeActivity home = start(HomeActivity.class, new Intent());
		home.findViewById(R.id.home_radio2).performClick();
		waitFor(() -> true);
		ViewPager pager = (ViewPager) home.findViewById(R.id.com_commod_viewpager);
		final PullToRefreshListView all = (PullToRefreshListView) pager.getChildAt(0).findViewById(R.id.common_pull_listview);
		waitFor(() -> ids(all).size() == 10);
		pull(all, -300);
		waitFor(() -> ids(all).size() == 12);
		assertEquals("[12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1]", ids(all).toString());
		pull(all, 300);
		waitFor(() -> ids(all).size() == 10);

		int[] buttons = { R.id.com_all_btn, R.id.com_already_audit_btn, R.id.com_stay_audit_btn, R.id.com_not_pass_btn };
		String[] goods = { "[12, 11, 10, 9, 8, 7, 6, 5, 4, 3]", "[11, 8, 6, 4, 1]", "[12, 9, 5, 2]", "[10, 7, 3]" };
		for (int i = buttons.length - 1; i >= 0; i--) {
			home.findViewById(buttons[i]).performClick();
			assertEquals(i, pager.getCurrentItem());
			final PullToRefreshListView list = (PullToRefreshListView) pager.getChildAt(i).findViewById(R.id.common_pull_listview);
			waitFor(() -> ids(list).size() > 0);
			assertEquals(goods[i], ids(list).toString());
		}
		home.findViewById(R.id.com_already_audit_btn).performClick();
		ListView listView = (ListView) ((PullToRefreshListView) pager.getChildAt(1).findViewById(R.id.common_pull_listview)).getChildAt(0);
		assertEquals("花生油 5L", ((TextView) listView.getChildAt(2).findViewById(R.id.commod_item_title)).getText().toString());
		listView.performItemClick(listView.getChildAt(2), 2, 2);
		assertEquals("8", next(home, GoodsDetailsActivity.class).getIntent().getStringExtra("id"));
	}
}
