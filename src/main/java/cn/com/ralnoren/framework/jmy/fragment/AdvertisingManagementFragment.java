/*
 * Shows an advert management screen: a rotating strip of advert images at the top, a tab bar of
 * four buttons over a ViewPager of four list fragments, pull-down refresh, and loading more rows
 * when the scroll view reaches its bottom. Worker threads never touch views. They send numbered
 * messages to handler, which rebuilds the carousel pages (1092), appends a page of rows (819),
 * sends the user to login when the session has expired (546), hides the progress bar (1365) or
 * advances the carousel (273). onCreateView runs initView, setView, the carousel thread and the
 * first load in that order. onDestroy stops the loop and clears handler.
 */
package cn.com.ralnoren.framework.jmy.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.ralnoren.framework.jmy.activity.LoginActivity;
import cn.com.ralnoren.framework.jmy.adapter.AdvertisingAdapter;
import cn.com.ralnoren.framework.jmy.adapter.AdvertisingManagementPageAdapter;
import cn.com.ralnoren.framework.jmy.constant.MyURL;
import cn.com.ralnoren.framework.jmy.refresh.PullDownElasticImp;
import cn.com.ralnoren.framework.jmy.seller.R;
import cn.com.ralnoren.framework.jmy.utils.HttpUtils;
import cn.com.ralnoren.framework.jmy.utils.SPUtils;
import cn.com.ralnoren.framework.jmy.utils.T;
import cn.com.ralnoren.framework.jmy.utils.Tools;
import cn.com.ralnoren.framework.jmy.view.ObservableScrollView;
import cn.com.ralnoren.framework.jmy.view.PullDownScrollView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广告管理对应的fragment
 */
public class AdvertisingManagementFragment extends Fragment implements ObservableScrollView.Callbacks, View.OnClickListener,
		View.OnTouchListener, ViewPager.OnPageChangeListener, PullDownScrollView.RefreshListener {
	/**
	 * Set in onAttach and used by initView for SPUtils and the pull-down elastic, so the fragment
	 * must be attached before onCreateView. Cleared in onDestroy.
	 */
	private Context mContext;
	private PullDownScrollView mPullDownScrollView;
	private ViewPager titleViewPager;// 标题栏viewPager
	private LinearLayout mStickyView;// 可移动的那个布局（全部,已上架）那个布局
	private View mPlaceholderView;// 就是为了占位
	private ObservableScrollView mObservableScrollView;
	private Button allBtn;
	private Button alreadyAuditBtn;
	private Button stayAuditBtn;
	private Button notPassBtn;
	private ViewPager mViewPager;
	private String[] advertPager = null;// 推荐广告位图片
	/**
	 * Stays -1 until the adapter's first finishUpdate copies the pager's current item into it.
	 * imageMove reads the old value as the animation start.
	 */
	private int currenttab = -1;
	private int screenWidth;// 手机屏幕宽
	private List<Fragment> fragmentList;
	private OneAllADFragment allFragment;
	private OneAlreadyAuditFragment alreadyAuditFragment;
	private OneStayAuditFragment stayAuditFragment;
	private OneNotPassFragment notPassFragment;
	private ImageView imageviewOvertab;
	/**
	 * Static, so each initView overwrites it with the newest view. Message 819 resizes it to fit
	 * the list on screen.
	 */
	public static LinearLayout linearLayout;
	private int height = 0;
	/**
	 * Starts at -1 so the carousel loop's first increment yields page 0.
	 */
	private int index = -1;// 轮波图当前的索引
	private boolean isStart = true;// 是否开启轮播
	private LinearLayout indexLine;
	private ProgressBar progressBar;

	/**
	 * vList holds the carousel image pages and dList the indicator dots, at matching indexes. Both
	 * are cleared and refilled on message 1092.
	 */
	private List<ImageView> vList;
	private List<ImageView> dList;
	private SPUtils spUtils;
	private AdvertisingManagementPageAdapter adPageAdapter;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (handler == null) return;// onDestroy 之后到达的消息
			switch (msg.what) {
			case 1092:
				indexLine.removeAllViews();
				vList.clear();
				dList.clear();
				// The pages and dots are rebuilt on every load, and a new adapter takes them with
				// the new paths. The space TextView separates the dots.
				if (advertPager != null && advertPager.length > 0) {
					for (int i = 0; i < advertPager.length; i++) {
						ImageView image = new ImageView(mContext);
						image.setScaleType(ImageView.ScaleType.FIT_XY);
						vList.add(image);
						ImageView dot = new ImageView(mContext);
						dot.setBackgroundResource(R.drawable.home1_06);
						TextView tv = new TextView(mContext);
						tv.setText(" ");
						indexLine.addView(tv);
						indexLine.addView(dot);
						dList.add(dot);
					}
					adPageAdapter = new AdvertisingManagementPageAdapter(vList, dList,
							advertPager);
					titleViewPager.setAdapter(adPageAdapter);
				}
				break;
			case 819:
				// These arrays are read from the tab fragments' static fields each time the
				// message arrives. Index 0 to 3 follows the tab order of fragmentList.
				AdvertisingAdapter[] adapterArray={OneAllADFragment.adapter,OneAlreadyAuditFragment.adapter,OneStayAuditFragment.adapter,OneNotPassFragment.adapter};
				ListView[] listViewArray={OneAllADFragment.listview,OneAlreadyAuditFragment.listview,OneStayAuditFragment.listview,OneNotPassFragment.listview};
				List[] listArray = { OneAllADFragment.list, OneAlreadyAuditFragment.list, OneStayAuditFragment.list, OneNotPassFragment.list };
				// arg1 is the tab the page was loaded for and obj holds its rows. They are added to
				// that tab's list here, on the main thread, together with the adapter's notification.
				listArray[msg.arg1].addAll((List) msg.obj);
				if (adapterArray[msg.arg1] != null) {
					adapterArray[msg.arg1].notifyDataSetChanged();
				}
				if (adapterArray[currenttab] != null) {
					height = Tools.setListViewHeightBasedOnChildren(mContext,listViewArray[currenttab], View.MeasureSpec.EXACTLY, true);
				}
				// The height is the measured height of the list on screen, which the user may have
				// switched during the load, plus 50 dp converted to pixels. If no adapter exists yet,
				// the previous height is reused.
				linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, height
								+ Tools.dip2px(mContext, 50.0F)));
				progressBar.setVisibility(View.GONE);
				break;
			case 546:
				// On an expired session the stored login state is cleared, a message is shown and
				// LoginActivity is started. This fragment itself is not closed.
				spUtils.setLoginState(false);
				T.showLong(mContext,
						getResources().getString(R.string.login_out_time));
				startActivity(new Intent(mContext, LoginActivity.class));
				break;
			case 1365:
				progressBar.setVisibility(View.GONE);
				break;
			case 273:
				// index comes from the carousel thread, which wraps it into the range of dList
				// before sending 273.
				titleViewPager.setCurrentItem(index);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * These ints are copied from the tab fragments' static page fields when this fragment is
	 * constructed. Increments made in onTouch stay in this array and are not written back to those
	 * fields.
	 */
	private int[] page = { OneAllADFragment.page,OneAlreadyAuditFragment.page,OneStayAuditFragment.page,OneNotPassFragment.page };

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mContext = activity;
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		isStart = false;
		mContext = null;
		// The background threads check handler before posting, and handleMessage ignores messages
		// once it is cleared, so clearing it, after dropping the messages already queued, stops
		// messages to a destroyed fragment, even one a thread sends just after its check. isStart
		// false ends the carousel loop after its current sleep.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		mPullDownScrollView=null;
		titleViewPager=null;
		mStickyView=null;
		mPlaceholderView=null;
		mObservableScrollView=null;
		allBtn=null;
		alreadyAuditBtn=null;
		stayAuditBtn=null;
		notPassBtn=null;
		mViewPager=null;
		advertPager=null;
		fragmentList=null;
		allFragment=null;
		alreadyAuditFragment=null;
		stayAuditFragment=null;
		notPassFragment=null;
		imageviewOvertab=null;
		indexLine=null;
		progressBar=null;
		vList=null;
		dList=null;
		spUtils=null;
		adPageAdapter=null;
		System.gc();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view uses no parent. initView must run before setView, which uses the views
		// and screen data it prepares. The carousel loop reads dList, which initView creates.
		View convertView = inflater.inflate(
				R.layout.fragment_advertising_management, null);
		initView(convertView);
		setView();
		setCarouselStart();
		getPageData();
		return convertView;
	}

	/**
	 * Fetches the carousel image paths on a worker thread and stores them in advertPager, then
	 * sends 1092 so the main thread builds the pages. If the response has no "ads" array,
	 * advertPager keeps its previous value and 1092 rebuilds from that. An exception is only
	 * printed, so nothing is sent and the carousel is left unchanged.
	 */
	private void getPageData() {
		Thread t = new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					String content = HttpUtils.getStringHttpClientGet(MyURL.HOME_ADVERT_CAROUSEL(spUtils.getSessId(), "10", "1"));
					JSONObject js = new JSONObject(content);
					// optString yields an empty string when "msg" is absent, so a response without
					// it takes the else branch.
					if (js.optString("msg").equals("session invalid") && handler!=null) {
						handler.sendEmptyMessage(546);
					} else {
						JSONArray array = js.optJSONArray("ads");
						if (array != null) {
							advertPager = new String[array.length()];
							for (int i = 0; i < array.length(); i++) {
								JSONObject j = array.getJSONObject(i);
								advertPager[i] = j.getString("img_path");
							}
						}
						if (handler != null)handler.sendEmptyMessage(1092);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		};
		t.start();

	}

	/**
	 * Finds the views, registers this fragment as listener for scrolling, touch, tab clicks,
	 * carousel page changes and pull-down refresh, and creates the four tab fragments. Their order
	 * in fragmentList fixes tab positions 0 to 3, which the buttons, imageMove and the arrays in
	 * handler and onTouch all use.
	 */
	private void initView(View v) {
		progressBar=(ProgressBar)v.findViewById(R.id.ad_progressBar);
		linearLayout = (LinearLayout) v.findViewById(R.id.ad_linearlayout);
		allBtn = (Button) v.findViewById(R.id.ad_all_btn);
		alreadyAuditBtn = (Button) v.findViewById(R.id.ad_already_audit_btn);
		stayAuditBtn = (Button) v.findViewById(R.id.ad_stay_audit_btn);
		notPassBtn = (Button) v.findViewById(R.id.ad_not_pass_btn);
		mViewPager = (ViewPager) v.findViewById(R.id.ad_viewpager);
		mObservableScrollView = (ObservableScrollView) v.findViewById(R.id.home_scroll_view);
		mStickyView = (LinearLayout) v.findViewById(R.id.sticky);
		mPlaceholderView = v.findViewById(R.id.placeholder);
		imageviewOvertab = (ImageView) v.findViewById(R.id.imgv_overtab);
		indexLine = (LinearLayout) v.findViewById(R.id.homeshow_line);
		titleViewPager = (ViewPager) v.findViewById(R.id.home_viewpager);
		mObservableScrollView.setOnTouchListener(this);
		mObservableScrollView.setCallbacks(this);
		titleViewPager.setOnPageChangeListener(this);
		allBtn.setOnClickListener(this);
		alreadyAuditBtn.setOnClickListener(this);
		stayAuditBtn.setOnClickListener(this);
		notPassBtn.setOnClickListener(this);
		vList = new ArrayList<ImageView>();
		dList = new ArrayList<ImageView>();
		spUtils = new SPUtils(mContext);
		fragmentList = new ArrayList<Fragment>();
		allFragment = new OneAllADFragment();
		alreadyAuditFragment = new OneAlreadyAuditFragment();
		stayAuditFragment = new OneStayAuditFragment();
		notPassFragment = new OneNotPassFragment();
		fragmentList.add(allFragment);
		fragmentList.add(alreadyAuditFragment);
		fragmentList.add(stayAuditFragment);
		fragmentList.add(notPassFragment);
		mPullDownScrollView = (PullDownScrollView) v.findViewById(R.id.refresh_root);
		mPullDownScrollView.setRefreshListener(this);
		mPullDownScrollView.setPullDownElastic(new PullDownElasticImp(mContext));
	}

	private void setView() {
		// After every layout pass the sticky bar's position is computed again, so it stays right
		// when content height changes without a scroll.
		mObservableScrollView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						AdvertisingManagementFragment.this.onScrollChanged(mObservableScrollView.getScrollY());
					}
				});
		// 获得手机屏幕尺寸
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		alreadyAuditBtn.measure(0, 0);
		// The tab indicator is a quarter of the screen wide and 2 pixels high. imageMove slides it
		// in steps of the same quarter.
		imageviewOvertab.setLayoutParams(new LinearLayout.LayoutParams(screenWidth/ 4, 2));
		mViewPager.setAdapter(new MyFrageStatePagerAdapter(getFragmentManager()));
		// With four pages, an offscreen limit of 3 keeps every tab fragment alive while the others
		// are shown.
		mViewPager.setOffscreenPageLimit(3);
	}

	/**
	 * 开始轮播图切换
	 */
	private void setCarouselStart() {
		// Each pass advances index, wraps it to 0 once it reaches the number of dots, sleeps one
		// second and sends 273. With no dots yet, index goes from -1 to 0 and stays 0. The loop
		// ends only when onDestroy clears isStart, or when the thread is interrupted.
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					while (isStart) {
						index++;
						if (index >= dList.size()) {// 自动索引的判断
							index = 0;
						}
						sleep(1000);
						if (handler != null) handler.sendEmptyMessage(273);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	@Override
	public void onScrollChanged(int scrollY) {
		// The sticky bar follows the content until the placeholder reaches the top, then it is
		// pinned. Example: with the placeholder's top at 300, a scrollY of 100 gives 300, so the
		// bar sits on the placeholder. A scrollY of 450 gives 450, which keeps the bar at the
		// visible top.
		mStickyView.setTranslationY(Math.max(mPlaceholderView.getTop(),scrollY));
	}

	@Override
	public void onDownMotionEvent() {

	}

	@Override
	public void onUpOrCancelMotionEvent() {

	}

	/**
	 * Colours the target tab's button red and the others grey, then slides the indicator from
	 * currenttab's slot to the target slot. It must run before currenttab is updated. Example with
	 * a screen width of 1080 (slot 270): moving from tab 1 to tab 3 animates from 270 to 810. The
	 * first call, from -1 to 0, animates from -270 to 0.
	 */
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
		int startPosition = currenttab * (screenWidth / 4);
		int movetoPosition = moveToTab * (screenWidth / 4);
		TranslateAnimation translateAnimation = new TranslateAnimation(
				startPosition, movetoPosition, 0, 0);
		translateAnimation.setFillAfter(true);// 动画终止时停留在最后一帧
		translateAnimation.setDuration(200);// 动画持续时间200毫秒
		imageviewOvertab.startAnimation(translateAnimation);
	}

	/**
	 * 各按钮点击选中事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ad_all_btn:// 全部
			setBtnStyle(allBtn);
			setBtnStyle(alreadyAuditBtn, stayAuditBtn, notPassBtn);
			changeView(0);
			break;
		case R.id.ad_already_audit_btn:// 已上架
			setBtnStyle(alreadyAuditBtn);
			setBtnStyle(allBtn, stayAuditBtn, notPassBtn);
			changeView(1);
			break;
		case R.id.ad_stay_audit_btn:// 待审核
			setBtnStyle(stayAuditBtn);
			setBtnStyle(alreadyAuditBtn, allBtn, notPassBtn);
			changeView(2);
			break;
		case R.id.ad_not_pass_btn:// 未通过
			setBtnStyle(notPassBtn);
			setBtnStyle(alreadyAuditBtn, stayAuditBtn, allBtn);
			changeView(3);
			break;
		}
	}

	private void changeView(int desTab) {
		mViewPager.setCurrentItem(desTab, true);
	}

	/*
	 * 滑动到底要给提示，并加载下一页
	 */
	@Override
	public boolean onTouch(final View v, MotionEvent event) {
		switch (event.getAction()) {
		default:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ScrollView scrollView = (ScrollView) v;
				// 滑动到底要刷新的功能
				View view = scrollView.getChildAt(0);
				if (view.getMeasuredHeight() <= scrollView.getScrollY()+ scrollView.getHeight()) {
					if(progressBar.getVisibility() == View.GONE){
						progressBar.setVisibility(View.VISIBLE);
						// The page is loaded for the tab on screen now, even if the user switches tabs
						// during the load.
						final int tab = currenttab;
						new Thread() {
							public void run() {
								try {
									int[] pageCount = new int[] {
											OneAllADFragment.pageCount,
											OneAlreadyAuditFragment.pageCount,
											OneStayAuditFragment.pageCount,
											OneNotPassFragment.pageCount };
									// The tag order must match tab positions 0 to 3, like the
									// page-count array above.
									String[] tag = new String[] { "", "1", "2", "0" };
									// The next page is requested only while the tab's page count
									// exceeds its current page. Otherwise the thread waits a
									// second and just hides the progress bar. The current page
									// advances only once the next one has been read.
									if (pageCount[tab] > page[tab]) {
										String content = HttpUtils.getStringHttpClientGet(MyURL.ADVERT_MANAGE(spUtils.getSessId(), tag[tab],"10", String.valueOf(page[tab] + 1)));
										JSONObject js = new JSONObject(content);
										if (js.optString("msg").equals("session invalid")) {
											handler.sendEmptyMessage(546);
										} else {
											JSONArray array = js.getJSONArray("ads");
											List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
											for (int i = 0; i < array.length(); i++) {
												JSONObject j = array.getJSONObject(i);
												Map<String, String> m = new HashMap<String, String>();
												m.put("img_path", j.getString("img_path"));
												m.put("id", j.getString("id"));
												m.put("title", j.getString("title"));
												m.put("create_date", j.getString("create_date"));
												m.put("ad_type", j.getString("ad_type"));
												m.put("review", j.getString("review"));
												m.put("memo", j.getString("memo"));
												// The rows reach the tab fragment's shared static
												// list only on the main thread, through message
												// 819, which also notifies the adapter.
												rows.add(m);
											}
											page[tab] = page[tab] + 1;
											sleep(1000);
											// The tab index travels in arg1 and the rows in obj,
											// so handler appends them to the list of the tab that
											// was on screen when the load began.
											if (handler != null) handler.obtainMessage(819, tab, 0, rows).sendToTarget();
										}
									} else {
										sleep(1000);
										if (handler != null) handler.sendEmptyMessage(1365);
									}
								} catch (Exception e) {
									e.printStackTrace();
									// A failed load ends too, so that a later one can start.
									if (handler != null) handler.sendEmptyMessage(1365);
								}
							};
						}.start();
					}
				}
			}
			break;
		}
		return false;
	}

	/**
	 * Serves the four tab fragments from fragmentList. After each pager update it moves the
	 * indicator and updates currenttab, but only when the current page has changed, so repeated
	 * updates on the same page do nothing.
	 */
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
			if (currentItem == currenttab) {
				return;
			} else {
				imageMove(mViewPager.getCurrentItem());
				currenttab = mViewPager.getCurrentItem();
			}
		}
	}

	/**
	 * The red text marks the selected tab. The three-argument overload sets the other three tabs
	 * to grey (#808080).
	 */
	private void setBtnStyle(Button btn) {
		btn.setTextColor(Color.RED);
	}

	private void setBtnStyle(Button btn1, Button btn2, Button btn3) {
		btn1.setTextColor(Color.parseColor("#808080"));
		btn2.setTextColor(Color.parseColor("#808080"));
		btn3.setTextColor(Color.parseColor("#808080"));
	}

	/**
	 * pager监听
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
		// index moves toward the page the user swiped to, so the carousel continues from there.
		if (state == ViewPager.SCROLL_STATE_SETTLING) {// 当前在滑动
			if (titleViewPager.getCurrentItem() > index) {
				index++;
			} else {
				index--;
			}
		}

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int index) {
		for (int i = 0; i < dList.size(); i++) {
			if (i == titleViewPager.getCurrentItem()) {
				dList.get(i).setBackgroundResource(R.drawable.home1_04);
			} else {
				dList.get(i).setBackgroundResource(R.drawable.home1_06);
			}
		}
		
	}

	@Override
	public void onRefresh(final PullDownScrollView view) {
		// The reload starts after 2 seconds on the main thread, through handler, so that onDestroy
		// drops it with the queued messages. The pull-down is closed right after the request
		// thread starts, not when its data arrives.
		handler.postDelayed(new Runnable() {
			public void run() {
				
				// 在这里请求数据
				getPageData();
				/**
				 * 结束刷新，同时设置刷新时间
				 */
				mPullDownScrollView.finishRefresh(new SimpleDateFormat("HH:mm").format(new Date()));

			}
		}, 2000);
	}

}
