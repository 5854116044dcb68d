/*
 * Shows a paged, pull-to-refresh list of news notices. onCreateView resets the lists and the page,
 * then getNewsNoticeData fetches one page of ten on a worker thread, appends its rows to tmpList
 * and posts a message. The handler then copies tmpList into list, which backs the adapter, on the
 * main thread. Through GetDataTask, pull-down starts a new tmpList at page 1, and pull-up loads
 * the next page while page is below pageCount. A reply marked session invalid sends message 546,
 * which logs the user out and opens the login screen.
 */
package cn.com.ralnoren.framework.jmy.fragment;

import android.annotation.SuppressLint;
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

import cn.com.ralnoren.framework.jmy.activity.LoginActivity;
import cn.com.ralnoren.framework.jmy.activity.NewsDetailsActivity;
import cn.com.ralnoren.framework.jmy.adapter.AnnouncementAdapter;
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
 * Fragment驛站——新闻公告
 */
public class NewsNoticeFragment extends Fragment implements
		PullToRefreshBase.OnRefreshListener2<ListView> {
	private PullToRefreshListView listview;
	/**
	 * Rows the adapter shows; they are only touched on the main thread, in handleMessage.
	 */
	private List<Map<String, String>> list;
	/**
	 * Rows gathered by worker threads since the last pull-down; access is guarded by synchronizing
	 * on the list object itself.
	 */
	private List<Map<String, String>> tmpList;
	private AnnouncementAdapter adapter;
	private Context context;
	private final int MESSAGE_NEWS_NOTICE = 1;
	private final int MESSAGE_NEWS_NOTICE_FAILURE = 2; // 获取数据失败
	private SPUtils spUtils;
	private int page = 1;
	/**
	 * Total page count from the last reply that got this far; pull-up loads more only while it
	 * exceeds page.
	 */
	private int pageCount = 1;

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler = null;
		context = null;
		listview = null;
		adapter = null;
		list = null;
		tmpList = null;
		spUtils = null;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
	}

	// 初始化新闻公告数据
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_news_notice, null);
		intview(v);
		getNewsNoticeData();
		return v;
	}

	private void intview(View v) {
		listview = (PullToRefreshListView) v
				.findViewById(R.id.news_notice_listview);
		list = new ArrayList<Map<String, String>>();
		tmpList = new ArrayList<Map<String, String>>();
		adapter = null; // 视图重建时，新的listview用新list的适配器
		page = 1; // 新的tmpList从第一页取起
		spUtils = new SPUtils(context);
	}

	// 上下拉加载的刷新
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		new GetDataTask(1).execute();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		new GetDataTask(2).execute();
	}

	// 获取新闻公告数据
	private void getNewsNoticeData() {
		// 下拉刷新会换一个新的tmpList，本线程取到的数据只加到开始时的list中
		final List<Map<String, String>> rows = tmpList;
		Thread thread = new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					String content = HttpUtils
							.getStringHttpClientGet(MyURL.NEWS_NOTICE(
									spUtils.getSessId(), "10", String
											.valueOf(page)));
					JSONObject js = new JSONObject(content);
					if (js.optString("msg").equals("session invalid")
							&& handler != null) {
						handler.sendEmptyMessage(546);
						return;
					}
					// pageCount is stored before the rows are read, so it updates even if parsing
					// the rows then fails.
					pageCount = js.optInt("pageCount");
					// getJSONArray throws if "news" is absent. The page's rows are added only once all
					// are read, so on a failure the shown list stays as it was and the user is told.
					JSONArray array = js.getJSONArray("news");
					List<Map<String, String>> pageList = new ArrayList<Map<String, String>>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject j = array.getJSONObject(i);
						Map<String, String> m = new HashMap<String, String>();
						m.put("id", j.getString("id"));
						m.put("memo", j.getString("memo"));
						m.put("title", j.getString("title"));
						// Rows are appended, so pages accumulate. Pull-down starts a new tmpList
						// before reloading page 1.
						pageList.add(m);
					}
					// handleMessage locks tmpList while it copies, so it never reads half a page.
					synchronized (rows) {
						rows.addAll(pageList);
					}
					if (handler != null) {
						handler.sendEmptyMessage(MESSAGE_NEWS_NOTICE);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// rows differs from tmpList once a pull-down has started a new list and reset
					// page to 1; page must then stay as it is.
					if (rows == tmpList && page > 1) {
						page--; // 这一页没取到，下次上拉再取
					}
					if (handler != null) {
						handler.sendEmptyMessage(MESSAGE_NEWS_NOTICE_FAILURE);
					}
				}
			}
		};
		thread.start();
	}

	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		int flag = -1;

		public GetDataTask(int flag) {
			this.flag = flag;
		}

		@Override
		protected String[] doInBackground(Void... params) {
			try {
				// The fetch runs on its own thread, so onPostExecute ends the refresh after this
				// delay without waiting for the data.
				Thread.sleep(800);
				if (flag == 1) {
					page = 1;
					tmpList = new ArrayList<Map<String, String>>();
					getNewsNoticeData();
				} else if (flag == 2 && pageCount > page) {
					page++;
					getNewsNoticeData();
				}
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			if (listview != null) // onDestroy 之后为 null
				listview.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (handler == null) return;// onDestroy 之后到达的消息
			if (MESSAGE_NEWS_NOTICE == msg.what) {
				// Rebuilt from tmpList after each success, so list then holds exactly the rows
				// loaded since the last pull-down.
				list.clear();
				synchronized (tmpList) {
					list.addAll(tmpList);
				}
				if (adapter == null) {
					// The adapter is created once per view, since intview sets it to null; later
					// loads only notify it.
					adapter = new AnnouncementAdapter(list, context);
					listview.setAdapter(adapter); // 为listview填充数据
				} else {
					adapter.notifyDataSetChanged();
				}
				// 添加ListView点击事件
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The clicked position is shifted down by one before it indexes list, so
						// row 1 opens list entry 0.
						startActivity(new Intent(context,
								NewsDetailsActivity.class).putExtra(
								"id", list.get(position - 1).get("id")));
					}
				});
				// The fragment gets pull callbacks only once this is set, so pulls start loads
				// only after a first page has arrived.
				listview.setOnRefreshListener(NewsNoticeFragment.this);
			} else if (546 == msg.what) {
				// Clears the stored login state before opening the login screen.
				spUtils.setLoginState(false);
				T.showLong(context,
						getResources().getString(R.string.login_out_time));
				startActivity(new Intent(context, LoginActivity.class));
			} else if (MESSAGE_NEWS_NOTICE_FAILURE == msg.what) {
				T.showShort(context, "加载失败");
			}
		}
	};
}
