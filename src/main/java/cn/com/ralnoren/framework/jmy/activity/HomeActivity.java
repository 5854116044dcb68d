/*
 * Hosts four tab fragments under one RadioGroup and switches between them by hiding the current
 * fragment and showing or adding the chosen one, so each fragment keeps its view across tab
 * changes. The personal-centre buttons are handled by personalCenterClick, which opens the
 * profile, password and advert screens or logs out. Logout sends the exit request on a background
 * thread, clears the saved login state, finishes every activity registered with MyApplication and
 * opens the login screen. A profile edit returns through onActivityResult, which writes the new
 * nickname and head image into static views of PersonalCenterFragment.
 */
package cn.com.ralnoren.framework.jmy.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;

import cn.com.ralnoren.framework.jmy.constant.MyURL;
import cn.com.ralnoren.framework.jmy.fragment.AdvertisingManagementFragment;
import cn.com.ralnoren.framework.jmy.fragment.CommodityManagementFragment;
import cn.com.ralnoren.framework.jmy.fragment.NewsNoticeFragment;
import cn.com.ralnoren.framework.jmy.fragment.PersonalCenterFragment;
import cn.com.ralnoren.framework.jmy.seller.MyApplication;
import cn.com.ralnoren.framework.jmy.seller.R;
import cn.com.ralnoren.framework.jmy.utils.HttpUtils;
import cn.com.ralnoren.framework.jmy.utils.SPUtils;

/**
 * 首页：广告管理、商品管理、新闻公告、个人中心四个页面
 */
public class HomeActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener {
	/**
	 * Created once with the activity; indices 0 to 3 match radio buttons 1 to 4 in
	 * onCheckedChanged.
	 */
	private Fragment[] fragments = { new AdvertisingManagementFragment(), new CommodityManagementFragment(),
			new NewsNoticeFragment(), new PersonalCenterFragment() };
	/**
	 * Null until the first showFragment call in onCreate; after that it is the fragment last
	 * shown.
	 */
	private Fragment currentFragment;
	private SPUtils spUtils;

	private final int PERSON_INFO_REQUEST = 8008;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_home);
		spUtils = new SPUtils(this);
		MyApplication.getInstance().addActivity(this);
		((RadioGroup) findViewById(R.id.home_radiogroup)).setOnCheckedChangeListener(this);
		// Shows the first tab at start, because onCheckedChanged fires only when the selection
		// changes; without this call the container would stay empty.
		showFragment(fragments[0]);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.home_radio1:
			showFragment(fragments[0]);
			break;
		case R.id.home_radio2:
			showFragment(fragments[1]);
			break;
		case R.id.home_radio3:
			showFragment(fragments[2]);
			break;
		case R.id.home_radio4:
			showFragment(fragments[3]);
			break;
		}
	}

	/** 隐藏当前页面，显示选中的页面（第一次显示时添加） */
	private void showFragment(Fragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (currentFragment != null) {
			transaction.hide(currentFragment);
		}
		// isAdded is true after the first add, so each fragment is added to R.id.home_fragment
		// once and afterwards only hidden or shown.
		if (fragment.isAdded()) {
			transaction.show(fragment);
		} else {
			transaction.add(R.id.home_fragment, fragment);
		}
		transaction.commit();
		// Recorded so that the next call knows which fragment to hide.
		currentFragment = fragment;
	}

	/** 个人中心的按钮 */
	public void personalCenterClick(View v) {
		// Dispatches on the clicked view's id; any id not listed is ignored.
		switch (v.getId()) {
		case R.id.person_center_info:// 个人资料
			startActivityForResult(new Intent(this, PersonInformationActivity.class), PERSON_INFO_REQUEST);
			break;
		case R.id.personal_center_revamp_password:// 修改密码
			startActivity(new Intent(this, RevampPasswordActivity.class));
			break;
		case R.id.person_center_postAdvert:// 发布广告
			startActivity(new Intent(this, PostAdvertActivity.class));
			break;
		case R.id.person_center_backLogin:// 退出登录
			// Copied into a final local so the anonymous thread below can read it.
			final String sessId = spUtils.getSessId();
			// The network call runs off the UI thread and its reply is ignored; the steps below do
			// not wait for it.
			new Thread() {
				public void run() {
					try {
						HttpUtils.getStringHttpClientGet(MyURL.EXIT_LOGIN + "?session_id=" + sessId);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
			spUtils.setLoginState(false);
			// Finishes every registered activity, this one included, before the login screen
			// starts; login state is already false, so LoginActivity shows its form instead of
			// returning here.
			MyApplication.getInstance().exit();
			startActivity(new Intent(this, LoginActivity.class));
			break;
		}
	}

	// 个人资料修改后返回，更新个人中心的昵称和头像
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 8009 with non-null data is handled; the nick extra becomes the nickname
		// and the file at the headFile extra path is decoded into the head image.
		if (resultCode == 8009 && data != null) {
			PersonalCenterFragment.nickName.setText(data.getStringExtra("nick"));
			PersonalCenterFragment.headImage.setImageBitmap(BitmapFactory.decodeFile(data.getStringExtra("headFile")));
		}
	}
}
