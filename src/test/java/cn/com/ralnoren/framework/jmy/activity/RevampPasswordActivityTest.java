package cn.com.ralnoren.framework.jmy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.com.ralnoren.framework.jmy.AppTestBase;
import cn.com.ralnoren.framework.jmy.constant.MyURL;
import cn.com.ralnoren.framework.jmy.seller.R;
import cn.com.ralnoren.framework.jmy.utils.HttpUtils;

import java.util.Arrays;

public class RevampPasswordActivityTest extends AppTestBase {

	private static void submit(RevampPasswordActivity screen, String oldPassword, String newPassword, String reNewPassword) {
		((EditText) screen.findViewById(R.id.revamp_password_old)).setText(oldPassword);
		((EditText) screen.findViewById(R.id.revamp_password_new)).setText(newPassword);
		((EditText) screen.findViewById(R.id.revamp_password_re)).setText(reNewPassword);
		screen.findViewById(R.id.revamp_password_commit).performClick();
	}

	private static boolean logsIn(String password) throws Exception {
		return HttpUtils.getStringHttpClientPost(MyURL.LOGIN, Arrays.asList(new BasicNameValuePair("username", "supplier"),
				new BasicNameValuePair("password", password))).contains("session_id");
	}

	@Test
	public void changeFromThePersonalCenterClosesAndTheNewPasswordLogsIn() throws Exception {
		logIn();
		HomeActivity home = start(HomeActivity.class, new Intent());
		home.findViewById(R.id.home_radio4).performClick();
		waitFor(() -> true);
		home.findViewById(R.id.personal_center_revamp_password).performClick();
		final RevampPasswordActivity screen = next(home, RevampPasswordActivity.class);
		submit(screen, "123456", "654321", "654321");
		waitFor(screen::isFinishing);
		assertEquals(screen.getString(R.string.password_revamp_successful), ShadowToast.getTextOfLatestToast());
		assertTrue(logsIn("654321"));
		assertFalse(logsIn("123456"));
	}

	@Test
	public void emptyFieldsAndAMismatchAreRefused() throws Exception {
		logIn();
		RevampPasswordActivity screen = start(RevampPasswordActivity.class, new Intent());
		String[][] inputs = { { " ", "654321", "654321" }, { "123456", "", "654321" }, { "123456", "654321", " " },
				{ "123456", "654321", "654322" } };
		int[] messages = { R.string.please_input_old_password, R.string.please_input_new_password, R.string.please_input_re_password,
				R.string.passwords_not_same };
		for (int i = 0; i < inputs.length; i++) {
			submit(screen, inputs[i][0], inputs[i][1], inputs[i][2]);
			assertEquals(screen.getString(messages[i]), ShadowToast.getTextOfLatestToast());
		}
		waitFor(() -> true);
		assertFalse(screen.isFinishing());
		assertTrue(logsIn("123456"));
	}

	@Test
	public void wrongOldPasswordShowsTheBackendMessage() throws Exception {
		logIn();
		final RevampPasswordActivity screen = start(RevampPasswordActivity.class, new Intent());
		submit(screen, "111111", "654321", "654321");
		waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());
		assertTrue(logsIn("123456"));
	}

	@Test
	public void aFailedRequestShowsAFailure() throws Exception {
		logIn();
		final RevampPasswordActivity screen = start(RevampPasswordActivity.class, new Intent());
		String url = MyURL.REVAMP_PASSWORD;
		try {
			// no server, a path the stand-in answers with 404, a reply that is no JSON
			for (String failing : new String[] { "http://127.0.0.1:1/", MyURL.headURL + "api/none", MyURL.headURL + "upload/head.png" }) {
				MyURL.REVAMP_PASSWORD = failing;
				ShadowToast.reset();
				submit(screen, "123456", "654321", "654321");
				waitFor(() -> "密码修改失败".equals(ShadowToast.getTextOfLatestToast()));
			}
		} finally {
			MyURL.REVAMP_PASSWORD = url;
		}
		assertFalse(screen.isFinishing());
		assertTrue(logsIn("123456"));
	}

	@Test
	public void leavingWhileTheChangeRunsDoesNotCrash() throws Exception {
		logIn();
		final ActivityController<RevampPasswordActivity> screen = Robolectric.buildActivity(RevampPasswordActivity.class).setup();
		ProfileTest.leaveDuringRequest(backend, screen, () -> submit(screen.get(), "123456", "654321", "654321"));
		assertTrue(logsIn("654321"));
	}
}
