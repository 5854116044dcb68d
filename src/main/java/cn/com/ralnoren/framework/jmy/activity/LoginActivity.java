/*
 * Jumps straight to HomeActivity when a saved login state exists; otherwise it shows a username
 * and password form. On click, an empty field shows a toast, and valid input is posted to
 * MyURL.LOGIN on a worker thread. A JSON reply whose status is the string "true" stores the
 * session id, login flag, nickname and image paths through SPUtils, and the worker then sends a
 * message to the main-thread handler, which opens the home screen. Any other reply or exception
 * sends the failure message instead.
 */
package cn.com.ralnoren.framework.jmy.activity;

import android.annotation.SuppressLint;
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

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 登录界面，已登录时直接进入首页
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	private Context context;
	private SPUtils spUtils;
	private EditText userNameEdit;
	private EditText passwordEdit;

	private final int MESSAGE_LOGIN_SUCCEED = 1;
	private final int MESSAGE_LOGIN_FAILURE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = this;
		spUtils = new SPUtils(context);
		// The activity finishes and returns before setContentView, so the view fields stay null
		// and this instance is not registered with MyApplication.
		if (spUtils.getLoginState()) {
			startActivity(new Intent(context, HomeActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.activity_login);
		userNameEdit = (EditText) findViewById(R.id.login_username);
		passwordEdit = (EditText) findViewById(R.id.login_password);
		findViewById(R.id.login_btn).setOnClickListener(this);
		MyApplication.getInstance().addActivity(this);
	}

	@Override
	public void onClick(View v) {
		// Whitespace is trimmed, so input made only of spaces counts as empty.
		String userName = userNameEdit.getText().toString().trim();
		String password = passwordEdit.getText().toString().trim();
		if (TextUtils.isEmpty(userName)) {
			T.showShort(context, getString(R.string.login_username_message));
			return;
		}
		if (TextUtils.isEmpty(password)) {
			T.showShort(context, getString(R.string.login_password_message));
			return;
		}
		login(userName, password);
	}

	/** 登录请求 */
	private void login(final String userName, final String password) {
		Thread thread = new Thread() {
			public void run() {
				super.run();
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("username", userName));
				nvps.add(new BasicNameValuePair("password", password));
				try {
					JSONObject js = new JSONObject(HttpUtils.getStringHttpClientPost(MyURL.LOGIN, nvps));
					// optString returns an empty string when status is missing, so a missing or
					// different status leads to the failure message; getString throws when
					// session_id is absent, which also ends in failure before the login flag is
					// set.
					if (js.optString("status").equals("true")) {
						spUtils.setSessId(js.getString("session_id"));
						spUtils.setLoginState(true);
						spUtils.setUserName(js.optString("nick"));
						spUtils.setUserHeadImg(js.optString("head_img"));
						spUtils.setUserRankImg(js.optString("rank_img"));
						// return skips the failure message below; UI work such as toasts and
						// startActivity is left to the handler on the main thread.
						handler.sendEmptyMessage(MESSAGE_LOGIN_SUCCEED);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(MESSAGE_LOGIN_FAILURE);
			}
		};
		thread.start();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_LOGIN_SUCCEED:
				T.showShort(context, getString(R.string.login_succeed_message));
				startActivity(new Intent(context, HomeActivity.class));
				finish();
				break;
			case MESSAGE_LOGIN_FAILURE:
				T.showShort(context, getString(R.string.login_failure_message));
				break;
			}
		}
	};
}
