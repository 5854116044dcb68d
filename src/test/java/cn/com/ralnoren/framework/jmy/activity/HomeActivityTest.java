/*
 * Tests HomeActivity. Each radio button must show exactly its own screen. A session the backend
 * rejects must clear the login state and lead back to LoginActivity. Logging out must end the
 * session on the backend too.
 */
package cn.com.ralnoren.framework.jmy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.com.ralnoren.framework.jmy.AppTestBase;
import cn.com.ralnoren.framework.jmy.constant.MyURL;
import cn.com.ralnoren.framework.jmy.seller.R;
import cn.com.ralnoren.framework.jmy.utils.HttpUtils;
import cn.com.ralnoren.framework.jmy.utils.SPUtils;

public class HomeActivityTest extends AppTestBase {

	@Test
	public void eachRadioButtonShowsItsScreen() throws Exception {
		logIn();
		HomeActivity home = start(HomeActivity.class, new Intent());
		// radios and screens pair by index: tab i shows screen i.
		int[] radios = { R.id.home_radio1, R.id.home_radio2, R.id.home_radio3, R.id.home_radio4 };
		int[] screens = { R.id.refresh_root, R.id.com_commod_viewpager, R.id.news_notice_listview, R.id.person_center_info };
		// The first tab's screen is shown before any tap.
		assertTrue(home.findViewById(R.id.refresh_root).isShown());
		// Going from the fourth tab back to the first makes every tap change the tab, the first
		// tap included.
		for (int i = radios.length - 1; i >= 0; i--) {
			home.findViewById(radios[i]).performClick();
			// A condition that is already true just idles the main looper once, so the fragment
			// switch takes effect.
			waitFor(() -> true);
			for (int j = 0; j < screens.length; j++) {
				// A fragment not yet created has no view, so findViewById is null; that counts as
				// not shown.
				assertEquals("tab " + (i + 1) + ", screen " + (j + 1), i == j,
						home.findViewById(screens[j]) != null && home.findViewById(screens[j]).isShown());
			}
		}
	}

	@Test
	public void staleSessionLeadsBackToLogin() throws Exception {
		// LoginActivity only supplies a Context; SPUtils reads and writes the app's stored values.
		final SPUtils spUtils = new SPUtils(start(LoginActivity.class, new Intent()));
		// A session id that BackendServer does not know.
		spUtils.setSessId("stale");
		spUtils.setLoginState(true);
		HomeActivity home = start(HomeActivity.class, new Intent());
		// The login state is cleared only after the backend's refusal comes back on a worker
		// thread.
		waitFor(() -> !spUtils.getLoginState());
		assertEquals(home.getString(R.string.login_out_time), ShadowToast.getTextOfLatestToast());
		next(home, LoginActivity.class);
	}

	@Test
	public void logOutEndsTheSessionOnTheBackend() throws Exception {
		final String session = logIn();
		final HomeActivity home = start(HomeActivity.class, new Intent());
		home.findViewById(R.id.home_radio4).performClick();
		waitFor(() -> true);
		home.findViewById(R.id.person_center_backLogin).performClick();
		// The login state is cleared during the tap itself, with no wait.
		assertFalse(new SPUtils(home).getLoginState());
		assertTrue(home.isFinishing());
		next(home, LoginActivity.class);
		// The backend may get the logout request after the tap returns, so the test polls until
		// the session is reported invalid.
		waitFor(() -> HttpUtils.getStringHttpClientGet(MyURL.PERSON_INFO_SHOW + session).contains("session invalid"));
	}
}
