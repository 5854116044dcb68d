/*
 * Hosts a four-tab commodity screen: four buttons above a ViewPager of child list fragments, with
 * a thin bar under the selected tab. A tap on a button scrolls the pager through changeView. The
 * adapter's finishUpdate then sees the new current page and calls imageMove, which recolors the
 * buttons and slides the bar from the tab stored in currenttab to the new one. A tab index from 0
 * to 3 names the same page in fragmentList, in the switch in imageMove and in the switch in
 * onClick, so all three must change together.
 */
package cn.com.ralnoren.framework.jmy.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.ralnoren.framework.jmy.seller.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品管理的页面
 * 
 */
public class CommodityManagementFragment extends Fragment implements View.OnClickListener {

	private Button allBtn, alreadyAuditBtn, stayAuditBtn, notPassBtn;
	private ViewPager mViewPager;
	private List<Fragment> fragmentList;
	private TwoAllCommodityFragment allFragment;
	private TwoAlreadyAuditCommodityFragment alreadyAuditFragment;
	private TwoStayAuditCommodityFragment stayAuditFragment;
	private TwoNotPassCommodityFragment notPassFragment;
	private ImageView imageviewOvertab;
	private int screenWidth;
	/**
	 * Tab the bar last moved to; it starts at -1 so the first pager update always counts as a
	 * change.
	 */
	private int currenttab = -1;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		allBtn = null;
		alreadyAuditBtn = null;
		stayAuditBtn = null;
		notPassBtn = null;
		mViewPager = null;
		fragmentList = null;
		allFragment = null;
		alreadyAuditFragment = null;
		stayAuditFragment = null;
		notPassFragment = null;
		imageviewOvertab = null;
		System.gc();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_commodity_management,
				null);
		initView(view);
		return view;
	}

	private void initView(View rootView) {
		allBtn = (Button) rootView.findViewById(R.id.com_all_btn);
		alreadyAuditBtn = (Button) rootView
				.findViewById(R.id.com_already_audit_btn);
		stayAuditBtn = (Button) rootView.findViewById(R.id.com_stay_audit_btn);
		notPassBtn = (Button) rootView.findViewById(R.id.com_not_pass_btn);
		imageviewOvertab = (ImageView) rootView
				.findViewById(R.id.com_imgv_overtab);
		mViewPager = (ViewPager) rootView.findViewById(R.id.com_commod_viewpager);

		allBtn.setOnClickListener(this);
		alreadyAuditBtn.setOnClickListener(this);
		stayAuditBtn.setOnClickListener(this);
		notPassBtn.setOnClickListener(this);

		// The order of this list fixes the tab index used by imageMove and onClick: 0 allFragment,
		// 1 alreadyAuditFragment, 2 stayAuditFragment, 3 notPassFragment.
		fragmentList = new ArrayList<Fragment>();

		allFragment = new TwoAllCommodityFragment();
		alreadyAuditFragment = new TwoAlreadyAuditCommodityFragment();
		stayAuditFragment = new TwoStayAuditCommodityFragment();
		notPassFragment = new TwoNotPassCommodityFragment();

		fragmentList.add(allFragment);
		fragmentList.add(alreadyAuditFragment);
		fragmentList.add(stayAuditFragment);
		fragmentList.add(notPassFragment);

		screenWidth = getResources().getDisplayMetrics().widthPixels;

		alreadyAuditBtn.measure(0, 0);

		// The bar is one quarter of the screen wide and 2 px high; this params type assumes the
		// bar's parent is a LinearLayout.
		imageviewOvertab.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 4, 2));
		mViewPager.setAdapter(new MyFrageStatePagerAdapter(getChildFragmentManager()));
		// With four pages, a limit of 3 keeps every page alive whichever tab is shown.
		mViewPager.setOffscreenPageLimit(3);
	}

	class MyFrageStatePagerAdapter extends FragmentStatePagerAdapter {

		public MyFrageStatePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentList.get(position);
		}

		@Override
		public int getCount() {
			return fragmentList.size();
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
			int currentItem = mViewPager.getCurrentItem();
			if (currentItem != currenttab) {
				// imageMove reads currenttab as its start tab, so currenttab is updated only after
				// the call.
				imageMove(mViewPager.getCurrentItem());
				currenttab = mViewPager.getCurrentItem();
			}

		}
	}

	private void imageMove(int moveToTab) {
		switch (moveToTab) {
		case 0:
			setBtnStyle(allBtn);
			setBtnStyle(alreadyAuditBtn, stayAuditBtn, notPassBtn);
			break;
		case 1:
			setBtnStyle(alreadyAuditBtn);
			setBtnStyle(allBtn, stayAuditBtn, notPassBtn);
			break;
		case 2:
			setBtnStyle(stayAuditBtn);
			setBtnStyle(alreadyAuditBtn, allBtn, notPassBtn);
			break;
		case 3:
			setBtnStyle(notPassBtn);
			setBtnStyle(alreadyAuditBtn, stayAuditBtn, allBtn);
			break;
		default:
			break;
		}

		// Worked example on a 1080-pixel screen, where a quarter is 270: moving from tab 1 to tab
		// 3 animates from 270 to 810. On the first call currenttab is -1, so the bar starts at
		// -270 and slides in to 0.
		int startPosition = currenttab * (screenWidth / 4);
		int movetoPosition = moveToTab * (screenWidth / 4);

		TranslateAnimation translateAnimation = new TranslateAnimation(
				startPosition, movetoPosition, 0, 0);
		// The animation moves only the drawing, so fillAfter keeps the bar drawn at the target.
		// Each animation is measured from the bar's layout position, which is why both offsets are
		// absolute.
		translateAnimation.setFillAfter(true);
		translateAnimation.setDuration(100);
		imageviewOvertab.startAnimation(translateAnimation);
	}

	@Override
	public void onClick(View v) {
		// The buttons are recolored at once. The scroll then triggers finishUpdate, which calls
		// imageMove; it sets the same colors and moves the bar.
		switch (v.getId()) {
		case R.id.com_all_btn:
			setBtnStyle(allBtn);
			setBtnStyle(alreadyAuditBtn, stayAuditBtn, notPassBtn);
			changeView(0);
			break;
		case R.id.com_already_audit_btn:
			setBtnStyle(alreadyAuditBtn);
			setBtnStyle(allBtn, stayAuditBtn, notPassBtn);
			changeView(1);
			break;
		case R.id.com_stay_audit_btn:
			setBtnStyle(stayAuditBtn);
			setBtnStyle(alreadyAuditBtn, allBtn, notPassBtn);
			changeView(2);
			break;
		case R.id.com_not_pass_btn:
			setBtnStyle(notPassBtn);
			setBtnStyle(alreadyAuditBtn, stayAuditBtn, allBtn);
			changeView(3);
			break;
		default:
			break;
		}

	}

	private void changeView(int desTab) {
		mViewPager.setCurrentItem(desTab, true);
	}

	private void setBtnStyle(Button btn) {
		btn.setTextColor(Color.RED);
	}

	/**
	 * Greys the three tabs that are not selected; the one-button overload colors the selected tab
	 * red.
	 */
	private void setBtnStyle(Button btn1, Button btn2, Button btn3) {
		btn1.setTextColor(Color.parseColor("#808080"));
		btn2.setTextColor(Color.parseColor("#808080"));
		btn3.setTextColor(Color.parseColor("#808080"));
	}
}
