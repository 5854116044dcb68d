/*
 * Lets a seller change their password. The click handler checks the three fields on the UI thread.
 * A worker thread then posts the old and new password with the stored session id. The reply comes
 * back to the UI thread through the Handler, which shows a toast and closes the screen on success,
 * shows the failure text otherwise, or sends the user to login when the session has expired.
 * onDestroy clears context, and the Handler checks that field to drop results that arrive after
 * the screen is gone.
 */
package cn.com.ralnoren.framework.jmy.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import cn.com.ralnoren.framework.jmy.constant.MyURL;
import cn.com.ralnoren.framework.jmy.seller.MyApplication;
import cn.com.ralnoren.framework.jmy.seller.R;
import cn.com.ralnoren.framework.jmy.utils.HttpUtils;
import cn.com.ralnoren.framework.jmy.utils.SPUtils;
import cn.com.ralnoren.framework.jmy.utils.T;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RevampPasswordActivity extends Activity {
	private EditText oldPassEdit;
	private EditText newPassEdit;
	private EditText reNewPassEdit;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		oldPassEdit = null;
		newPassEdit = null;
		reNewPassEdit = null;
		spUtils = null;
		// handleMessage tests this field, so clearing it here is what makes late results from the
		// worker thread do nothing.
		context = null;
		System.gc();
	}

	private Context context;
	private SPUtils spUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 界面隐藏标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_revamp_password);
		oldPassEdit = (EditText) findViewById(R.id.revamp_password_old);
		newPassEdit = (EditText) findViewById(R.id.revamp_password_new);
		reNewPassEdit = (EditText) findViewById(R.id.revamp_password_re);
		context = this;
		// Supplies the session id read by the worker thread and the login flag cleared by the
		// Handler on session expiry.
		spUtils = new SPUtils(context);

		// 添加Activity到堆栈
		MyApplication.getInstance().addActivity(this);
	}

	/**
	 * 
	 * @Title: revampPasswordClick
	 * @Description: 修改密码点击事件处理
	 * @param @param v
	 * @return void
	 * @throws
	 */
	public void revampPasswordClick(View v) {
		// Ids other than back and commit fall through the switch and do nothing.
		switch (v.getId()) {
		case R.id.revamp_password_back:
			finish();
			break;
		case R.id.revamp_password_commit:
			// Trimming means a field of only spaces counts as empty, and leading or trailing
			// spaces never become part of the password.
			String oldPassword = oldPassEdit.getText().toString().trim();
			String newPassword = newPassEdit.getText().toString().trim();
			String reNewPassword = reNewPassEdit.getText().toString().trim();
			// The checks run in order and the first failure shows its toast and returns; with old
			// "a", new "abc" and repeat "abd", only the last check fails and shows the mismatch
			// message.
			if (TextUtils.isEmpty(oldPassword)) {
				T.showShort(context,
						getString(R.string.please_input_old_password));
				return;
			} else if (TextUtils.isEmpty(newPassword)) {
				T.showShort(context,
						getString(R.string.please_input_new_password));
				return;
			} else if (TextUtils.isEmpty(reNewPassword)) {
				T.showShort(context, getString(R.string.please_input_re_password));
				return;
			} else if (!newPassword.equals(reNewPassword)) {
				T.showShort(context, getString(R.string.passwords_not_same));
				return;
			}

			// By this point reNewPassword equals newPassword, so the request carries the confirmed
			// value.
			revampPassword(oldPassword, reNewPassword);

			break;

		}
	}

	/**
	 * 
	 * @Title: revampPassword
	 * @Description: 供应商修改密码接口
	 * @param @param oldPassword
	 * @param @param reNewPassword
	 * @return void
	 * @throws
	 */
	private void revampPassword(final String oldPassword,
			final String reNewPassword) {
		Thread thread = new Thread() {
			public void run() {
				super.run();
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("session_id", spUtils.getSessId()));
				nvps.add(new BasicNameValuePair("password", oldPassword));
				nvps.add(new BasicNameValuePair("repassword", reNewPassword));
				try {
					String content = HttpUtils.getStringHttpClientPost(
							MyURL.REVAMP_PASSWORD, nvps);
					JSONObject js = new JSONObject(content);

					// The session check comes before the status check, so an expired session never
					// shows a failure toast; optString gives "" when msg is absent, so equals
					// cannot throw here.
					if (js.optString("msg").equals("session invalid")) {
						if (handler != null) {
							// 登录超时
							handler.sendEmptyMessage(546);
						}
					} else {
						// getString throws JSONException when status is missing, and the generic
						// catch below turns that into the fallback failure message.
						if (js.getString("status").equals("true")) {
							if (handler != null) {
								handler.sendEmptyMessage(MESSAGE_SUCCESSFUL);
							}
						} else {
							if (handler != null) {
								Message msg = new Message();
								msg.obj = js.getString("msg");
								// obj carries the server's message text for the toast.
								msg.what = MESSAGE_FAILURE;
								handler.sendMessage(msg);
							}
						}
					}
					// Returning here skips the fallback failure message, which is meant only for
					// the exception paths.
					return;

				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					// 非200的回复得到null，new JSONObject(null)抛NullPointerException
					e.printStackTrace();
				}
				// 网络错误或回复无法解析：按修改失败提示
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(MESSAGE_FAILURE, "密码修改失败"));
				}

			}
		};
		thread.start();

	}

	/**
	 * These are the what codes shared with the Handler; session expiry uses the separate literal
	 * 546 in both places.
	 */
	private final int MESSAGE_SUCCESSFUL = 1;
	private final int MESSAGE_FAILURE = 2;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so
	 * handleMessage runs on the UI thread and may touch views and start activities.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (context == null) return;// onDestroy 之后到达的消息
			switch (msg.what) {
			case MESSAGE_SUCCESSFUL:
				T.showShort(context,
						getString(R.string.password_revamp_successful));
				finish();
				break;
			case MESSAGE_FAILURE:
				T.showShort(context, (String) msg.obj);
				break;
			case 546:
				// 登录超时，重新登录
				spUtils.setLoginState(false);
				T.showLong(context, getResources().getString(R.string.login_out_time));
				startActivity(new Intent(context, LoginActivity.class));
				break;
			}
		}

	};
}
