package cn.com.ralnoren.framework.jmy.fragment;

import static cn.com.ralnoren.framework.jmy.fragment.CommodityManagementTest.ids;
import static cn.com.ralnoren.framework.jmy.fragment.CommodityManagementTest.pull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;

import cn.com.ralnoren.framework.jmy.AppTestBase;
import cn.com.ralnoren.framework.jmy.activity.HomeActivity;
import cn.com.ralnoren.framework.jmy.activity.NewsDetailsActivity;
import cn.com.ralnoren.framework.jmy.refresh.PullToRefreshListView;
import cn.com.ralnoren.framework.jmy.seller.R;
import cn.com.ralnoren.framework.jmy.utils.HttpUtils;

public class NewsNoticeTest extends AppTestBase {

	@Test
	public void noticesPageAndOpenTheirPage() throws Exception {
		logIn();
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		HomeActivity home = start(HomeActivity.class, new Intent());
		home.findViewById(R.id.home_radio3).performClick();
		waitFor(() -> true);
		final PullToRefreshListView list = (PullToRefreshListView) home.findViewById(R.id.news_notice_listview);
		waitFor(() -> ids(list).size() == 10);
		assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9, 10]", ids(list).toString());
		pull(list, -300);
		waitFor(() -> ids(list).size() == 12);
		pull(list, 300);
		waitFor(() -> ids(list).size() == 10);
		ListView listView = (ListView) list.getChildAt(0);
		listView.performItemClick(listView.getChildAt(2), 2, 2);
		NewsDetailsActivity details = next(home, NewsDetailsActivity.class);
		String url = shadowOf((WebView) details.findViewById(R.id.news_details_webview)).getLastLoadedUrl();
		assertTrue(HttpUtils.getStringHttpClientGet(url).contains("<h1>春节发货安排</h1>"));
	}
}
