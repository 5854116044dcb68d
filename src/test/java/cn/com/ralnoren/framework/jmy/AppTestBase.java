package cn.com.ralnoren.framework.jmy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;
import cn.com.ralnoren.framework.jmy.constant.MyURL;
import cn.com.ralnoren.framework.jmy.utils.HttpUtils;
import cn.com.ralnoren.framework.jmy.utils.SPUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Runs the app's activities in Robolectric against the backend stand-in, which each test starts from its seed. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected BackendServer backend;
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void startBackend() throws Exception {
		backend = BackendServer.start(URI.create(MyURL.headURL).getPort());
		backend.reset();
	}

	/** Destroys every screen, so the fragments' static lists start over in the next test. */
	@After
	public void destroyActivities() {
		for (int i = controllers.size() - 1; i >= 0; i--) {
			controllers.get(i).pause().stop().destroy();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected <A extends Activity> A start(Class<A> type, Intent intent) {
		ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** Starts the activity that the given one asked for last, as Android would. */
	@SuppressWarnings("unchecked")
	protected <A extends Activity> A next(Activity from, Class<A> expected) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
			fail("expected " + expected.getSimpleName() + " to start, got " + intent);
		}
		return start((Class<A>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** Runs the main looper until the condition holds: replies come from worker threads. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/** Logs in on the stand-in as the login screen does, and returns the session id. */
	protected static String logIn() throws Exception {
		JSONObject js = new JSONObject(HttpUtils.getStringHttpClientPost(MyURL.LOGIN, Arrays.asList(
				new BasicNameValuePair("username", "supplier"), new BasicNameValuePair("password", "123456"))));
		SPUtils spUtils = new SPUtils(RuntimeEnvironment.getApplication());
		spUtils.setSessId(js.getString("session_id"));
		spUtils.setLoginState(true);
		spUtils.setUserName(js.getString("nick"));
		spUtils.setUserHeadImg(js.getString("head_img"));
		spUtils.setUserRankImg(js.getString("rank_img"));
		return js.getString("session_id");
	}
}
