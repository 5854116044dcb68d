/*
 * Shows the full advert list on one page of a tabbed advert screen and sizes the shared container
 * to fit it. The list, adapter, page counters and ListView are static, so other code can reach
 * them, and onDestroy resets them. onCreateView builds a new list and calls getAdvertData. That
 * method fetches a page of ten on a worker thread, appends the rows to list and posts a message.
 * The handler binds or refreshes the adapter. When this page is visible, it also sets
 * AdvertisingManagementFragment.linearLayout to the list height from Tools plus
 * Tools.dip2px(context, 50).
 */
package cn.com.ralnoren.framework.jmy.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.com.ralnoren.framework.jmy.activity.AdvertDetailsActivity;
import cn.com.ralnoren.framework.jmy.activity.LoginActivity;
import cn.com.ralnoren.framework.jmy.adapter.AdvertisingAdapter;
import cn.com.ralnoren.framework.jmy.constant.MyURL;
import cn.com.ralnoren.framework.jmy.seller.R;
import cn.com.ralnoren.framework.jmy.utils.HttpUtils;
import cn.com.ralnoren.framework.jmy.utils.SPUtils;
import cn.com.ralnoren.framework.jmy.utils.T;
import cn.com.ralnoren.framework.jmy.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OneAllADFragment extends Fragment {
	private Context context;
	/**
	 * True while this page is the one shown; the load handler resizes the shared container only
	 * then, so a hidden page does not set its height.
	 */
	private boolean isVisible = false;
	public static List<Map<String, String>> list;
	public static AdvertisingAdapter adapter;
	/**
	 * Page to request; nothing in this class advances it, and onDestroy puts it back to 1.
	 */
	public static int page = 1;
	public static int pageCount = 1;
	private final int MESSAGE_ADVERT_MANAGE_ALL = 1;
	private SPUtils spUtils;
	public static ListView listview;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The height is recomputed on becoming visible, because a load that finished while hidden
		// skipped the resize.
		if (isVisibleToUser) {
			isVisible = true;
			if (listview != null) {
				// Example: if the list height returned is 600 and dip2px returns 150, the
				// container's height becomes 750.
				int height = Tools.setListViewHeightBasedOnChildren(context,
						listview, View.MeasureSpec.EXACTLY, true);
				AdvertisingManagementFragment.linearLayout
						.setLayoutParams(new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, Tools
										.dip2px(context, 50.0f) + height));
			}
		} else {
			isVisible = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_listview_common, null);
		initView(view);
		getAdvertData();
		return view;
	}

	private void initView(View view) {
		spUtils = new SPUtils(context);
		list = new ArrayList<Map<String, String>>();
		// A new view and list take a new adapter on their first load.
		adapter = null;
		listview = (ListView) view.findViewById(R.id.common_listview);
		listview.setFocusable(false);
	}

	// 获取广告管理全部列表数据
	private void getAdvertData() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					String content = HttpUtils.getStringHttpClientGet(MyURL
							.ADVERT_MANAGE(spUtils.getSessId(), "", "10",
									String.valueOf(page)));
					JSONObject js = new JSONObject(content);
					if (js.optString("msg").equals("session invalid")
							&& handler != null) {
						handler.sendEmptyMessage(546);
					} else {
						// optJSONArray gives null when ads is missing; then no rows or pageCount
						// are stored, but the load message is still sent.
						JSONArray array = js.optJSONArray("ads");
						if (array != null && handler != null) {
							pageCount = js.optInt("pageCount");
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
								// Rows are appended, so successive pages accumulate in the same
								// static list.
								list.add(m);
							}
						}
						if (handler != null) {
							handler.sendEmptyMessage(MESSAGE_ADVERT_MANAGE_ALL);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_ADVERT_MANAGE_ALL:
				// The adapter is static, so it is only null on the first load of a view or after
				// onDestroy.
				if (adapter == null) {
					// The adapter also receives the container and the list view, the same ones
					// this class resizes.
					adapter = new AdvertisingAdapter(context, list,
							AdvertisingManagementFragment.linearLayout,
							listview);
					listview.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}

				// 添加ListView点击事件
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent it = new Intent(context,
								AdvertDetailsActivity.class);
						// Every field of the tapped row is passed as an extra, keyed by its JSON
						// name.
						it.putExtra("title", list.get(position).get("title"));
						it.putExtra("memo", list.get(position).get("memo"));
						it.putExtra("img_path",
								list.get(position).get("img_path"));
						it.putExtra("id", list.get(position).get("id"));
						it.putExtra("ad_type",
								list.get(position).get("ad_type"));
						it.putExtra("create_date",
								list.get(position).get("create_date"));
						it.putExtra("review", list.get(position).get("review"));
						startActivity(it);
					}
				});

				// The height is measured even when the page is hidden; it is applied only if the
				// page is visible.
				int height = Tools.setListViewHeightBasedOnChildren(context,
						listview, View.MeasureSpec.EXACTLY, true);
				if (isVisible) {
					AdvertisingManagementFragment.linearLayout
							.setLayoutParams(new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT, Tools
											.dip2px(context, 50.0f) + height));
				}
				break;
			case 546:
				// Session expired: clears the stored login state, shows the timeout text and opens
				// the login screen.
				spUtils.setLoginState(false);
				T.showLong(context,
						getResources().getString(R.string.login_out_time));
				startActivity(new Intent(context, LoginActivity.class));
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler = null;
		context = null;
		adapter = null;
		spUtils = null;
		listview = null;
		// The static fields outlive the instance, so they are reset here and the next instance
		// starts from page 1 with no adapter.
		page = 1;
		list = null;
		isVisible = false;
		System.gc();
	}
}
