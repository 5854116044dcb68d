package cn.com.ralnoren.framework.jmy.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cn.com.ralnoren.framework.jmy.AppTestBase;
import cn.com.ralnoren.framework.jmy.activity.HomeActivity;
import cn.com.ralnoren.framework.jmy.constant.MyURL;
import cn.com.ralnoren.framework.jmy.seller.R;
import cn.com.ralnoren.framework.jmy.utils.HttpUtils;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AdvertisingManagementTest extends AppTestBase {
	private String session;
	private HomeActivity home;

	private HomeActivity openHome() throws Exception {
		session = logIn();
		home = start(HomeActivity.class, new Intent());
		waitFor(() -> OneAllADFragment.listview != null && OneAllADFragment.listview.getAdapter() != null
				&& carousel().getAdapter() != null);
		return home;
	}

	private ViewPager carousel() {
		return (ViewPager) home.findViewById(R.id.home_viewpager);
	}

	/** The stand-in's adverts of a tab, all on one page. */
	private JSONArray ads(String tag) throws Exception {
		return new JSONObject(HttpUtils.getStringHttpClientGet(MyURL.ADVERT_MANAGE(session, tag, "50", "1"))).getJSONArray("ads");
	}

	private static int dot(View dot) {
		return shadowOf(dot.getBackground()).getCreatedFromResId();
	}

	private static ListView[] listViews() {
		return new ListView[] { OneAllADFragment.listview, OneAlreadyAuditFragment.listview, OneStayAuditFragment.listview, OneNotPassFragment.listview };
	}

	/** Whether each tab's list view is in this home screen and shows the stand-in's 10, 5, 4 and 3 rows. */
	private boolean tabsShown() {
		int[] rows = { 10, 5, 4, 3 };
		for (int tab = 0; tab < 4; tab++) {
			ListView view = listViews()[tab];
			if (view == null || view.getRootView() != home.getWindow().getDecorView() || view.getCount() != rows[tab]) {
				return false;
			}
		}
		return true;
	}

	private void scrollToTheBottom() {
		ScrollView scrollView = (ScrollView) home.findViewById(R.id.home_scroll_view);
		scrollView.scrollTo(0, scrollView.getChildAt(0).getMeasuredHeight());
		long now = SystemClock.uptimeMillis();
		scrollView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/** Waits for the page load to end; all the while each list view counts as many rows as its list holds. */
	private void waitForThePageLoad() throws Exception {
		waitFor(() -> {
			List<?>[] lists = { OneAllADFragment.list, OneAlreadyAuditFragment.list, OneStayAuditFragment.list, OneNotPassFragment.list };
			for (int tab = 0; tab < 4; tab++) {
				assertTrue(listViews()[tab].getAdapter() == null || lists[tab].size() == listViews()[tab].getCount());
			}
			return home.findViewById(R.id.ad_progressBar).getVisibility() == View.GONE;
		});
	}

	private void pullDown() {
		View root = home.findViewById(R.id.refresh_root);
		long now = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
		for (int y = 350; y <= 700; y += 50) {
			root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 700, 0));
	}

	private static void deleteRow(int row) {
		OneAllADFragment.listview.getChildAt(row).findViewById(R.id.advertising_item_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
	}

	@Test
	public void carouselShowsApprovedAdvertsWithOneDotEach() throws Exception {
		openHome();
		assertEquals(ads("1").length(), carousel().getAdapter().getCount());
		LinearLayout dots = (LinearLayout) home.findViewById(R.id.homeshow_line);
		int shown = 0;
		for (int i = 1; i < dots.getChildCount(); i += 2) {
			boolean current = (i - 1) / 2 == carousel().getCurrentItem();
			assertEquals(current ? R.drawable.home1_04 : R.drawable.home1_06, dot(dots.getChildAt(i)));
			shown++;
		}
		assertEquals(5, shown);
	}

	@Test
	public void tabButtonsMoveThePagerAndEachTabListsItsAdverts() throws Exception {
		openHome();
		int[] buttons = { R.id.ad_all_btn, R.id.ad_already_audit_btn, R.id.ad_stay_audit_btn, R.id.ad_not_pass_btn };
		String[] reviews = { null, "已审核", "待审核", "未通过" };
		for (int tab = 3; tab >= 0; tab--) {
			home.findViewById(buttons[tab]).performClick();
			final int shown = tab;
			waitFor(() -> ((ViewPager) home.findViewById(R.id.ad_viewpager)).getCurrentItem() == shown);
		}
		List<?>[] lists = { OneAllADFragment.list, OneAlreadyAuditFragment.list, OneStayAuditFragment.list, OneNotPassFragment.list };
		int[] sizes = { 10, 5, 4, 3 };
		for (int tab = 0; tab < 4; tab++) {
			assertEquals(sizes[tab], lists[tab].size());
			for (Object row : lists[tab]) {
				assertTrue(reviews[tab] == null || reviews[tab].equals(((Map<?, ?>) row).get("review")));
			}
		}
	}

	@Test
	public void scrollingToTheBottomLoadsTheNextPage() throws Exception {
		openHome();
		scrollToTheBottom();
		waitFor(() -> OneAllADFragment.list.size() == 12 && home.findViewById(R.id.ad_progressBar).getVisibility() == View.GONE);
		assertEquals(12, OneAllADFragment.listview.getAdapter().getCount());
	}

	@Test
	public void pullingDownRefreshesTheCarouselAndSetsTheLastUpdate() throws Exception {
		openHome();
		HttpUtils.getStringHttpClientGet(MyURL.DELETE_ADVERT(session, "11"));
		pullDown();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> carousel().getAdapter().getCount() == 4);
		assertEquals(new SimpleDateFormat("HH:mm").format(new Date()), ((TextView) home.findViewById(R.id.refresh_time)).getText());
	}

	@Test
	public void deletingARowRemovesItFromTheBackendAndTheList() throws Exception {
		openHome();
		waitFor(() -> OneAllADFragment.listview.getChildCount() > 0);
		String id = OneAllADFragment.list.get(0).get("id");
		deleteRow(0);
		waitFor(() -> OneAllADFragment.list.size() == 9);
		assertFalse(ads("").toString().contains("\"id\":\"" + id + "\""));
		assertEquals(11, ads("").length());
	}

	@Test
	public void refreshedCarouselTakesPicturesAddedSinceTheFirstLoad() throws Exception {
		HttpUtils.getStringHttpClientGet(MyURL.DELETE_ADVERT(logIn(), "11"));
		openHome();
		assertEquals(4, carousel().getAdapter().getCount());
		backend.reset();
		logIn();
		pullDown();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> carousel().getAdapter().getCount() == 5 && carousel().getCurrentItem() == 4);
	}

	@Test
	public void leavingRightAfterAPullDownDropsTheRefresh() throws Exception {
		logIn();
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		home = controller.get();
		waitFor(() -> carousel().getAdapter() != null);
		pullDown();
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void aPageGoesToTheTabItWasLoadedForAfterATabSwitch() throws Exception {
		openHome();
		waitFor(this::tabsShown);
		synchronized (backend) {// the stand-in answers only after the switch
			scrollToTheBottom();
			home.findViewById(R.id.ad_not_pass_btn).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		waitForThePageLoad();
		assertEquals(12, OneAllADFragment.listview.getCount());
		assertEquals(3, OneNotPassFragment.listview.getCount());
	}

	@Test
	public void afterAFailedPageLoadTheNextOneFetchesThatPage() throws Exception {
		openHome();
		waitFor(this::tabsShown);
		backend.down = true;
		scrollToTheBottom();
		waitForThePageLoad();
		backend.down = false;
		scrollToTheBottom();
		waitForThePageLoad();
		assertEquals(12, OneAllADFragment.listview.getCount());
	}

	@Test
	public void aSecondHomeScreenListsEachTabInItsOwnListView() throws Exception {
		openHome();
		waitFor(this::tabsShown);
		// as after logging in again once the session ran out, with the first home screen still below
		home = start(HomeActivity.class, new Intent());
		waitFor(this::tabsShown);
	}

	@Test
	public void twoDeletionsConfirmedBeforeTheFirstReplyRemoveTheirOwnRows() throws Exception {
		openHome();
		waitFor(() -> OneAllADFragment.listview.getChildCount() > 2);
		String first = OneAllADFragment.list.get(1).get("id"), second = OneAllADFragment.list.get(2).get("id");
		deleteRow(1);
		while (ads("").toString().contains("\"id\":\"" + first + "\"")) {
			Thread.sleep(10);
		}
		Thread.sleep(300);// the first reply is queued before the second
		deleteRow(2);
		waitFor(() -> OneAllADFragment.list.size() == 8);
		for (Map<String, String> row : OneAllADFragment.list) {
			assertFalse(row.get("id").equals(first) || row.get("id").equals(second));
		}
	}
}
