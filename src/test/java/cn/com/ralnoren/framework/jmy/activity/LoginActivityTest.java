/*
 * Tests LoginActivity. It fills the user name and password fields and taps the button. Empty input
 * is refused locally. A wrong password keeps the screen open. A right one stores the session and
 * opens HomeActivity. A launch while already logged in goes straight home.
 */
package cn.com.ralnoren.framework.jmy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.com.ralnoren.framework.jmy.AppTestBase;
import cn.com.ralnoren.framework.jmy.seller.R;
import cn.com.ralnoren.framework.jmy.utils.SPUtils;

public class LoginActivityTest extends AppTestBase {

	private LoginActivity launch() {
		// ACTION_MAIN, as a launcher tap would send.
		return start(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	/**
	 * Overloads AppTestBase's logIn; this one types into the screen, while the one without
	 * arguments logs in over HTTP.
	 */
	private void logIn(LoginActivity login, String userName, String password) {
		((EditText) login.findViewById(R.id.login_username)).setText(userName);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
	}

	@Test
	public void emptyUserNameOrPasswordIsRefusedBeforeAnyRequest() {
		LoginActivity login = launch();
		// A single space counts as an empty user name.
		logIn(login, " ", "123456");
		assertEquals(login.getString(R.string.login_username_message), ShadowToast.getTextOfLatestToast());
		logIn(login, "supplier", "");
		assertEquals(login.getString(R.string.login_password_message), ShadowToast.getTextOfLatestToast());
		// Neither refusal started any activity.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void wrongPasswordFailsAndStays() throws Exception {
		final LoginActivity login = launch();
		logIn(login, "supplier", "wrong");
		// The refusal comes from the backend's reply, so the toast is awaited.
		waitFor(() -> login.getString(R.string.login_failure_message).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertFalse(new SPUtils(login).getLoginState());
	}

	@Test
	public void rightPasswordStoresTheSessionAndOpensHome() throws Exception {
		final LoginActivity login = launch();
		logIn(login, "supplier", "123456");
		waitFor(() -> login.isFinishing());
		SPUtils spUtils = new SPUtils(login);
		assertTrue(spUtils.getLoginState());
		// The session id stored from the reply is 32 characters long.
		assertEquals(32, spUtils.getSessId().length());
		assertEquals("鲜果坊", spUtils.getUserName());
		assertEquals("upload/rank.png", spUtils.getUserRankImg());
		assertEquals(login.getString(R.string.login_succeed_message), ShadowToast.getTextOfLatestToast());
		next(login, HomeActivity.class);
	}

	@Test
	public void loggedInLauncherGoesStraightHome() throws Exception {
		// Logging in first stores the login state, so the launcher screen skips its form.
		logIn();
		LoginActivity login = launch();
		// The screen finishes during setup.
		assertTrue(login.isFinishing());
		next(login, HomeActivity.class);
		assertTrue(new SPUtils(RuntimeEnvironment.getApplication()).getLoginState());
	}
}
