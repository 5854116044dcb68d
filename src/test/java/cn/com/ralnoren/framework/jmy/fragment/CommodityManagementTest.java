package cn.com.ralnoren.framework.jmy.fragment;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import cn.com.ralnoren.framework.jmy.AppTestBase;
import cn.com.ralnoren.framework.jmy.activity.GoodsDetailsActivity;
import cn.com.ralnoren.framework.jmy.activity.HomeActivity;
import cn.com.ralnoren.framework.jmy.refresh.PullToRefreshListView;
import cn.com.ralnoren.framework.jmy.seller.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

public class CommodityManagementTest extends AppTestBase {
	private static final String[] GOODS = { "[12, 11, 10, 9, 8, 7, 6, 5, 4, 3]", "[11, 8, 6, 4, 1]", "[12, 9, 5, 2]", "[10, 7, 3]" };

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

	/** The list of the goods tab at the given place. */
	static PullToRefreshListView list(HomeActivity home, int tab) {
		return (PullToRefreshListView) ((ViewPager) home.findViewById(R.id.com_commod_viewpager)).getChildAt(tab)
				.findViewById(R.id.common_pull_listview);
	}

	/** The number of goods and news fetch threads still running. */
	static long fetches() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getName().matches(".*(CommodityFragment|NewsNoticeFragment)\\$.*")).count();
	}

	/** Waits till the refresh tasks queued so far have run (not their ends on the main thread). */
	static void refreshesRun() throws Exception {
		FutureTask<Object> done = new FutureTask<Object>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(done);
		done.get();
	}

	@Test
	public void tabsListTheirGoodsInPagesAndOpenTheTappedOne() throws Exception {
		logIn();
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // as on a touch screen: the header is the list's first row
		HomeActivity home = start(HomeActivity.class, new Intent());
		home.findViewById(R.id.home_radio2).performClick();
		waitFor(() -> true);
		ViewPager pager = (ViewPager) home.findViewById(R.id.com_commod_viewpager);
		final PullToRefreshListView all = list(home, 0);
		waitFor(() -> ids(all).size() == 10);
		pull(all, -300);
		waitFor(() -> ids(all).size() == 12);
		assertEquals("[12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1]", ids(all).toString());
		pull(all, 300);
		waitFor(() -> ids(all).size() == 10);

		int[] buttons = { R.id.com_all_btn, R.id.com_already_audit_btn, R.id.com_stay_audit_btn, R.id.com_not_pass_btn };
		for (int i = buttons.length - 1; i >= 0; i--) {
			home.findViewById(buttons[i]).performClick();
			assertEquals(i, pager.getCurrentItem());
			final PullToRefreshListView list = list(home, i);
			waitFor(() -> ids(list).size() > 0);
			assertEquals(GOODS[i], ids(list).toString());
		}
		home.findViewById(R.id.com_already_audit_btn).performClick();
		ListView listView = (ListView) list(home, 1).getChildAt(0);
		assertEquals("花生油 5L", ((TextView) listView.getChildAt(2).findViewById(R.id.commod_item_title)).getText().toString());
		listView.performItemClick(listView.getChildAt(2), 2, 2);
		assertEquals("8", next(home, GoodsDetailsActivity.class).getIntent().getStringExtra("id"));
	}

	@Test
	public void tabsShowTheirFirstPageAgainWhenTheirViewIsRebuilt() throws Exception {
		logIn();
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		final HomeActivity home = start(HomeActivity.class, new Intent());
		home.findViewById(R.id.home_radio2).performClick();
		waitFor(() -> ids(list(home, 0)).size() == 10);
		pull(list(home, 0), -300);
		waitFor(() -> ids(list(home, 0)).size() == 12);
		FragmentManager manager = home.getSupportFragmentManager();
		Fragment goods = manager.findFragmentById(R.id.home_fragment); // its view is dropped and made anew
		manager.beginTransaction().detach(goods).commit();
		manager.executePendingTransactions();
		manager.beginTransaction().attach(goods).commit();
		manager.executePendingTransactions();
		for (int i = 0; i < GOODS.length; i++) {
			final int tab = i;
			waitFor(() -> ids(list(home, tab)).size() > 0);
			assertEquals(GOODS[i], ids(list(home, i)).toString());
		}
	}

	@Test
	public void aLoadThatFailsIsToldAndItsPageIsAskedForAgain() throws Exception {
		logIn();
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		final HomeActivity home = start(HomeActivity.class, new Intent());
		backend.down = true;
		home.findViewById(R.id.home_radio2).performClick();
		waitFor(() -> ShadowToast.shownToastCount() == 4 && "加载失败".equals(ShadowToast.getTextOfLatestToast()));
		backend.down = false;
		pull(list(home, 0), 300);
		waitFor(() -> ids(list(home, 0)).size() == 10);
		backend.down = true;
		pull(list(home, 0), -300);
		waitFor(() -> ShadowToast.shownToastCount() == 5);
		backend.down = false;
		pull(list(home, 0), -300);
		waitFor(() -> ids(list(home, 0)).size() == 12);
	}

	@Test
	public void pullsWhileRepliesAreSlowShowEachGoodOnceAndLeavingThenIsSafe() throws Exception {
		logIn();
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		final HomeActivity home = controller.get();
		home.findViewById(R.id.home_radio3).performClick();
		waitFor(() -> true);
		final PullToRefreshListView news = (PullToRefreshListView) home.findViewById(R.id.news_notice_listview);
		waitFor(() -> ids(news).size() == 10);
		synchronized (backend) { // the stand-in answers under this lock: no reply till it is let go
			home.findViewById(R.id.home_radio2).performClick();
			waitFor(() -> fetches() == 4);
			for (int i = 0; i < GOODS.length; i++) {
				pull(list(home, i), 300);
			}
			refreshesRun();
		}
		waitFor(() -> fetches() == 0);
		waitFor(() -> true);
		for (int i = 0; i < GOODS.length; i++) {
			assertEquals(GOODS[i], ids(list(home, i)).toString());
		}

		synchronized (backend) {
			for (int i = 0; i < GOODS.length; i++) {
				pull(list(home, i), 300);
			}
			pull(news, 300);
			refreshesRun();
		}
		for (int i = 0; i < 1500 && fetches() > 0; i++) {
			Thread.sleep(10); // the replies wait on the main thread, as the screen is left
		}
		controller.pause().stop().destroy();
		waitFor(() -> true);
	}
}
