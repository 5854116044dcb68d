/*
 * Shows one advert's details from the launching Intent's extras and offers back, edit and delete
 * actions. Edit reopens PostAdvertActivity with the values on screen plus the stored image path
 * and id. Delete asks for confirmation and sends the request on a worker thread, which reports a
 * result code to the main-thread handler. The handler then routes to the home screen on success,
 * or to the login screen when the session has expired.
 */
package cn.com.ralnoren.framework.jmy.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ralnoren.framework.jmy.constant.MyURL;
import cn.com.ralnoren.framework.jmy.fragment.OneAllADFragment;
import cn.com.ralnoren.framework.jmy.fragment.OneAlreadyAuditFragment;
import cn.com.ralnoren.framework.jmy.fragment.OneNotPassFragment;
import cn.com.ralnoren.framework.jmy.fragment.OneStayAuditFragment;
import cn.com.ralnoren.framework.jmy.seller.MyApplication;
import cn.com.ralnoren.framework.jmy.seller.R;
import cn.com.ralnoren.framework.jmy.utils.DialogUtils;
import cn.com.ralnoren.framework.jmy.utils.HttpUtils;
import cn.com.ralnoren.framework.jmy.utils.SPUtils;
import cn.com.ralnoren.framework.jmy.utils.T;
import cn.com.ralnoren.framework.jmy.view.CustomDialog;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

public class AdvertDetailsActivity extends Activity {
	private Context mContext;
	private SPUtils spUtils;
	private ImageView imageView;
	private TextView title, type, time, state, memo;
	/**
	 * Relative image path and advert id from the extras, kept because the edit and delete actions
	 * need them after onCreate.
	 */
	private String imagePath;
	private String aId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; requesting a window feature after content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_advert_details);
		mContext = this;
		spUtils = new SPUtils(mContext);
		imageView = (ImageView) findViewById(R.id.advert_details_image);
		title = (TextView) findViewById(R.id.advert_details_title);
		type = (TextView) findViewById(R.id.advert_details_type);
		time = (TextView) findViewById(R.id.advert_details_time);
		state = (TextView) findViewById(R.id.advert_details_state);
		memo = (TextView) findViewById(R.id.advert_details_memo);
		MyApplication.getInstance().addActivity(this);
		Intent it = getIntent();
		if (it != null) {
			String review = it.getStringExtra("review");
			imagePath = it.getStringExtra("img_path");
			aId = it.getStringExtra("id");
			title.setText(it.getStringExtra("title"));
			type.setText(it.getStringExtra("ad_type"));
			memo.setText(it.getStringExtra("memo"));
			time.setText(it.getStringExtra("create_date"));
			// The review extra must be present, since equals is called on it. Each of the three
			// known review labels gets its own colour; any other value keeps the layout's colour
			// but is still shown.
			if (review.equals("已审核"))
				state.setTextColor(Color.parseColor("#37B94C"));
			else if (review.equals("待审核"))
				state.setTextColor(Color.RED);
			else if (review.equals("未通过"))
				state.setTextColor(Color.parseColor("#808080"));
			state.setText(review);
			// img_path is relative and is appended to the shared base URL.
			ImageLoader.getInstance().displayImage(MyURL.headURL + imagePath,
					imageView);
		}
	}

	public void advertDetailsClick(View v) {
		switch (v.getId()) {
		case R.id.advert_details_back: // 返回
			finish();
			break;
		case R.id.advert_details_compile: // 编辑广告
			// Forwards the text currently displayed rather than the original extras, so the edit
			// screen starts from what this screen shows.
			Intent it = new Intent(this, PostAdvertActivity.class);
			it.putExtra("title", title.getText().toString());
			it.putExtra("memo", memo.getText().toString());
			it.putExtra("img_path", imagePath);
			it.putExtra("id", aId);
			it.putExtra("ad_type", type.getText().toString());
			startActivity(it);
			break;
		case R.id.advert_details_delete: // 删除广告
			CustomDialog.Builder builder = DialogUtils
					.showDeleteDialog(
							mContext,
							getString(R.string.advert_title_dialog),
							getString(R.string.advert_content_dialog),
							getString(R.string.advert_positive_dialog));
			// Deletion is wired to the negative button; the title, message and positive button
			// come from DialogUtils.showDeleteDialog.
			builder.setNegativeButton(
					getString(R.string.advert_negative_dialog),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The adapter fields shared with the four list fragments are cleared
							// before the request is sent, whether or not the delete later
							// succeeds.
							OneAllADFragment.adapter = null;
							OneAlreadyAuditFragment.adapter = null;
							OneNotPassFragment.adapter = null;
							OneStayAuditFragment.adapter = null;
							deleteAdvert();
							dialog.dismiss();
						}
					});
			builder.create().show();
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // 删除广告成功
				T.showShort(mContext,
						getString(R.string.delete_successful));
				startActivity(new Intent(mContext, HomeActivity.class));
				AdvertDetailsActivity.this.finish();
				break;
			case 2: // 删除广告失败
				T.showShort(mContext, getString(R.string.delete_failure));
				break;
			case 546: // 时效
				// Marks the stored login state as logged out and opens the login screen; this
				// activity is not finished.
				spUtils.setLoginState(false);
				T.showLong(mContext, getResources().getString(
						R.string.login_out_time));
				startActivity(new Intent(mContext, LoginActivity.class));
				break;
			}
		};
	};

	/** 删除广告 */
	private void deleteAdvert() {
		Thread thread = new Thread() {
			public void run() {
				super.run();
				try {
					String content = HttpUtils
							.getStringHttpClientGet(MyURL.DELETE_ADVERT(
									spUtils.getSessId(), aId));
					JSONObject js = new JSONObject(content);
					// optString yields an empty string when msg is absent, so this check never
					// throws; a missing status key makes getString throw and ends in the catch as
					// a failure.
					if (js.optString("msg").equals("session invalid")) {
						if (handler != null)
							handler.sendEmptyMessage(546);
					} else if (js.getString("status").equals("true")) {
						if (handler != null)
							handler.sendEmptyMessage(1);
					} else {
						if (handler != null)
							handler.sendEmptyMessage(2);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (handler != null)
						handler.sendEmptyMessage(2);
				}
			};
		};
		thread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The worker checks handler for null before each send, so a response arriving after
		// destruction is dropped.
		handler = null;
		mContext = null;
		spUtils = null;
		imageView = null;
		title = null;
		type = null;
		time = null;
		state = null;
		memo = null;
		System.gc();
	}
}
