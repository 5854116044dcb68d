/*
 * Shows a product list that the server sends one page at a time, reloaded by pull-down and
 * extended by pull-up. Each fetch runs on a new thread, turns the page's products into maps, adds
 * them to tmpList and messages the handler. The handler copies tmpList into list and refreshes the
 * adapter. A pull-down swaps in a fresh tmpList at page 1, and a pull-up asks for page + 1 while
 * pageCount is larger. page, pageCount and tmpList are shared across the fetch threads, the
 * refresh task and the handler.
 */
package cn.com.ralnoren.framework.jmy.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.com.ralnoren.framework.jmy.activity.GoodsDetailsActivity;
import cn.com.ralnoren.framework.jmy.activity.LoginActivity;
import cn.com.ralnoren.framework.jmy.adapter.CommodityAdapter;
import cn.com.ralnoren.framework.jmy.constant.MyURL;
import cn.com.ralnoren.framework.jmy.refresh.PullToRefreshBase;
import cn.com.ralnoren.framework.jmy.refresh.PullToRefreshListView;
import cn.com.ralnoren.framework.jmy.seller.R;
import cn.com.ralnoren.framework.jmy.utils.HttpUtils;
import cn.com.ralnoren.framework.jmy.utils.SPUtils;
import cn.com.ralnoren.framework.jmy.utils.T;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  商品管理-未通过 
 */
public class TwoNotPassCommodityFragment extends Fragment implements PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener {

	private Context context; // 上下文

	private PullToRefreshListView listview; // 下拉刷新listview
	/**
	 * The adapter keeps this instance; loads clear and refill it instead of replacing it.
	 */
	private List<Map<String, String>> list; // list数据
	private CommodityAdapter adapter; // list数据适配器

	private SPUtils spUtils;

	private final int MESSAGE_COMMODITY_MANAGE_NOTPASS = 0x1; // handler: 获取数据
	private final int MESSAGE_COMMODITY_MANAGE_FAILURE = 0x2; // handler: 获取数据失败

	private List<Map<String, String>> tmpList; // 循环添加数据的list
	private int page = 1; // 默认获取第一页的数据
	/**
	 * optInt turns a missing field into 0, which stops pull-up from loading more.
	 */
	private int pageCount = 1; // 获取总页数

	/**
	 * Runs on the looper of the thread that creates the fragment; only this code touches list and
	 * the adapter.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (handler == null) return;// onDestroy 之后到达的消息
			switch (msg.what) {
			case MESSAGE_COMMODITY_MANAGE_NOTPASS:
				// Takes the whole of tmpList, so after two pages list shows both.
				list.clear();
				synchronized (tmpList) {
					list.addAll(tmpList);
				}
				// Made on the first load after initView, so a rebuilt view gets an adapter over
				// the new list.
				if (adapter == null) {
					adapter = new CommodityAdapter(context, list);
					listview.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				break;
			// Code sent on an invalid session; the handler clears login state and opens the login
			// screen.
			case 546: // 登录失效
				spUtils.setLoginState(false);
				T.showLong(context, getResources().getString(R.string.login_out_time));
				startActivity(new Intent(context, LoginActivity.class));
				break;
			case MESSAGE_COMMODITY_MANAGE_FAILURE:
				T.showShort(context, "加载失败");
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.context = activity;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The worker threads test handler for null before sending, and handleMessage ignores
		// messages once it is cleared, so a reply that arrives after destroy is dropped.
		handler = null;
		context = null;
		listview = null;
		list = null;
		tmpList = null;
		adapter = null;
		
		spUtils = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_pull_listview_common, null);

		// Must precede the fetch, since the thread uses spUtils and tmpList.
		initView(view);

		getCommodityData(); // 网络获取数据
		return view;
	}

	/**
	 * 获取控件
	 * 
	 * @param rootView
	 */
	private void initView(View rootView) {
		listview = (PullToRefreshListView) rootView.findViewById(R.id.common_pull_listview);

		listview.setOnItemClickListener(this);
		listview.setOnRefreshListener(this);

		// list数据
		list = new ArrayList<Map<String, String>>();
		tmpList = new ArrayList<Map<String, String>>();
		adapter = null; // 视图重建时，新的listview用新list的适配器
		page = 1; // 新的tmpList从第一页取起
    	// Uses the context stored in onAttach, which runs before this.
    	spUtils = new SPUtils(context);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position is one more than the list index, so position 1 opens entry 0.
		startActivity(new Intent(context, GoodsDetailsActivity.class).putExtra("id", list.get(position - 1).get("id")));
	}

	/**
	 * 开启线程获取数据
	 */
	private void getCommodityData() {

		// 下拉刷新会换一个新的tmpList，本线程取到的数据只加到开始时的list中
		final List<Map<String, String>> rows = tmpList;
		// page is read inside run, so the request uses its value at that time.
		Thread thread = new Thread() {
			public void run() {
				super.run();
				try {
					// The second argument, "0" here, is the only one that differs among the
					// sibling fragments; 10 and the page number go with it.
					String content = HttpUtils.getStringHttpClientGet(MyURL.COMMODITY_MANAGE(spUtils.getSessId(), "0", "10", String.valueOf(page)));
					
					JSONObject js = new JSONObject(content);
					// optString returns an empty string when msg is missing, so parsing continues.
					if(js.optString("msg").equals("session invalid") && handler != null){
						handler.sendEmptyMessage(546);
						return;
					}
					pageCount = js.optInt("pageCount");

					// A missing array or item field throws. The page's rows are added only once all are
					// read; on a failure the shown list stays as it was and the user is told.
					JSONArray array = js.getJSONArray("products");
					List<Map<String, String>> pageList = new ArrayList<Map<String, String>>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject j = array.getJSONObject(i);
						Map<String, String> m = new HashMap<String, String>();
						m.put("id", j.getString("id"));
						m.put("sn", j.getString("sn"));
						m.put("disImg", j.getString("disImg"));
						m.put("price", j.getString("price"));
						m.put("name", j.getString("name"));
						m.put("review", j.getString("review"));

						pageList.add(m);
					}
					synchronized (rows) {
						rows.addAll(pageList);
					}
					if (handler != null) {
						handler.sendEmptyMessage(MESSAGE_COMMODITY_MANAGE_NOTPASS);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A failed later page is undone only for the current tmpList. For example, if
					// page 2 fails, page becomes 1, and the next pull-up fetches page 2 again.
					if (rows == tmpList && page > 1) {
						page--; // 这一页没取到，下次上拉再取
					}
					if (handler != null) {
						handler.sendEmptyMessage(MESSAGE_COMMODITY_MANAGE_FAILURE);
					}
				}
			};
		};
		thread.start();
	}
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Flag 1 reloads from page 1; flag 2 loads the next page.
		new GetDataTask(1).execute();

	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		new GetDataTask(2).execute();
	}

	/**
	 * 刷新线程
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		/**
		 * 1 is pull-down and 2 is pull-up; anything else only waits and ends the refresh.
		 */
		int flag = -1;

		public GetDataTask(int flag) {
			this.flag = flag;
		}

		@Override
		protected String[] doInBackground(Void... params) {
			try {
				// Holds the refresh open for at least 800 ms; an interrupt falls into the empty
				// catch.
				Thread.sleep(800);
				if (flag == 1) {
					// Loading starts over at page 1 in a new tmpList, so earlier pages, and the rows
					// of fetches still under way, are left out.
					page = 1;
					tmpList = new ArrayList<Map<String, String>>();
					getCommodityData();
				} else if (flag == 2) {
					// First from 1.
					if (pageCount > page) {
						// With pageCount 4 and page 3, page becomes 4 and is fetched; at page 4
						// nothing happens.
						page++;
						getCommodityData();
					}
				}
			} catch (Exception e) {
			}
			return null;
		}

		/**
		 * Runs right after the fetch thread is started, so the indicator may stop before the rows
		 * arrive.
		 */
		@Override
		protected void onPostExecute(String[] result) {
			if (listview != null) // onDestroy 之后为 null
				listview.onRefreshComplete();
			super.onPostExecute(result);
		}

	}

}
