/*
 * Shows the products returned by the commodity-manage request in a pull-to-refresh list, one page
 * at a time, and opens a product's details when a row is tapped. Each fetch runs on its own
 * thread. It parses a page into tmpList, then posts a message to the handler, which copies all of
 * tmpList into list, the list behind the adapter. Pulling down fetches page 1 again into a fresh
 * tmpList. Pulling up fetches the next page while page is below pageCount. A "session invalid"
 * reply sends the user to the login screen. The fetch threads and the main thread share page,
 * pageCount and tmpList.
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
 * 上架商品 -- 待审核
 *
 */
public class TwoStayAuditCommodityFragment extends Fragment implements PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener{


    // 上下文
    private Context context;

    // list
    private PullToRefreshListView listview;
    /**
     * Built on the first successful page and bound to listview; after that, only
     * notifyDataSetChanged is called on it.
     */
    private CommodityAdapter adapter;
    /**
     * list backs the adapter and is changed only in handleMessage. tmpList gathers rows from the
     * fetch threads and is replaced on each refresh.
     */
    private List<Map<String,String>> list, tmpList;

    /**
     * Supplies the session id sent with each request, and clears the login state when the session
     * has expired.
     */
    private SPUtils spUtils;

    /**
     * Message codes for the handler: 1 means rows were added, 2 means the fetch failed; the
     * literal 546 means the session has expired.
     */
    private final int MESSAGE_COMMODITY_MANAGE_STAYAUDIT = 1;
    private final int MESSAGE_COMMODITY_MANAGE_FAILURE = 2; // 获取数据失败
    /**
     * page is the page to request next. pageCount is the total the server last reported; starting
     * it at 1 makes pull-up do nothing until the first reply arrives.
     */
    private int pageCount = 1,page = 1;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Used for the adapter, toasts and intents; cleared in onDestroy.
        context = activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Worker threads check handler for null before posting, and handleMessage ignores messages
        // once it is cleared, so replies that arrive after destruction are dropped.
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
        initView(view);
        // The first fetch starts as soon as the view exists, using the page that initView just
        // reset.
        getCommodityData();
        return view;
    }

    private void initView(View rootView) {
        listview = (PullToRefreshListView) rootView.findViewById(R.id.common_pull_listview);
        listview.setOnItemClickListener(this);
        listview.setOnRefreshListener(this);

        list = new ArrayList<Map<String,String>>();
        tmpList = new ArrayList<Map<String,String>>();
        adapter = null; // 视图重建时，新的listview用新list的适配器
        page = 1; // 新的tmpList从第一页取起

        spUtils=new SPUtils(context);
    }

    /**
     * 刷新/加载更多数据task
     */
    private class GetDataTask extends AsyncTask<Void, Void, String[]> {
        /**
         * 1 means refresh and 2 means load more; any other value only waits.
         */
        int flag = -1;

        public GetDataTask(int flag) {
            this.flag = flag;
        }

        @Override
        protected String[] doInBackground(Void... params) {
            try {
                // Delays the fetch, so the pull indicator stays up for at least 800 ms.
                Thread.sleep(800);
                if (flag == 1) {
                    // 刷新...
                    page = 1;
                    // A new tmpList before fetching page 1 makes a refresh replace the rows instead
                    // of appending to them, and leaves out the rows of fetches still under way.
                    tmpList = new ArrayList<Map<String,String>>();

                    // getCommodityData only starts a thread, so this task ends, and
                    // onRefreshComplete runs, without waiting for the reply.
                    getCommodityData();
                } else if (flag == 2) {
                    // 加载更多...
                    if (pageCount > page) {
                        // With pageCount 3: the first pull-up asks for page 2, the second for page
                        // 3, and the third does nothing because 3 > 3 is false.
                        page++;
                        getCommodityData();
                    }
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

    @Override
    public void onPullDownToRefresh(
            PullToRefreshBase<ListView> refreshView) {
        new GetDataTask(1).execute();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        new GetDataTask(2).execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The clicked position is one ahead of the index in list, so position 1 opens list.get(0).
        startActivity(new Intent(context, GoodsDetailsActivity.class).putExtra("id", list.get(position - 1).get("id")));
    }


    /**
     * page is read when the thread runs, not when this is called, so the request uses whatever
     * value page holds at that moment.
     */
    private void getCommodityData() {
        // 下拉刷新会换一个新的tmpList，本线程取到的数据只加到开始时的list中
        final List<Map<String,String>> rows = tmpList;
        Thread t = new Thread() {
            @Override
            public void run() {
                super.run();

                try{
                    // The request carries the session id and the current page.
                    String str = HttpUtils.getStringHttpClientGet(MyURL.COMMODITY_MANAGE(spUtils.getSessId(), "2", "10", String.valueOf(page)));

                    JSONObject js=new JSONObject(str);
                    // 会话失效时通知重新登录
                    if (js.optString("msg").equals("session invalid") && handler != null) {
                        // Returns without touching pageCount or rows.
                        handler.sendEmptyMessage(546);
                        return;
                    }

                    // optInt gives 0 when the key is missing, and pull-up then stops fetching,
                    // since pageCount > page is false.
                    pageCount = js.optInt("pageCount");

                    // getJSONArray and getString throw on missing keys; the page's rows are added
                    // only once all are read, so a failure adds none and the user is told.
                    JSONArray array=js.getJSONArray("products");
                    List<Map<String,String>> pageList=new ArrayList<Map<String,String>>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject j=array.getJSONObject(i);
                        Map<String,String> m=new HashMap<String, String>();
                        m.put("id",j.getString("id"));
                        m.put("sn",j.getString("sn"));
                        m.put("disImg",j.getString("disImg"));
                        m.put("price",j.getString("price"));
                        m.put("name",j.getString("name"));
                        m.put("review",j.getString("review"));
                        pageList.add(m);
                    }
                    // Locks the same object the handler locks while copying tmpList, because
                    // fetches running at the same time add to one list.
                    synchronized (rows) {
                        rows.addAll(pageList);
                    }

                    // The message carries no rows; the handler re-reads all of tmpList.
                    if (handler != null)
                        handler.sendEmptyMessage(MESSAGE_COMMODITY_MANAGE_STAYAUDIT);
                }catch (Exception e){
                    e.printStackTrace();
                    // page is rolled back only if no refresh has replaced tmpList in the meantime.
                    // For example, if page 3 fails, page returns to 2, so the next pull-up asks
                    // for 3 again.
                    if (rows == tmpList && page > 1)
                        page--; // 这一页没取到，下次上拉再取
                    if (handler != null)
                        handler.sendEmptyMessage(MESSAGE_COMMODITY_MANAGE_FAILURE);
                }
            }
        };
        t.start();
    }


    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (handler == null) return;// onDestroy 之后到达的消息
            switch (msg.what) {
                case MESSAGE_COMMODITY_MANAGE_STAYAUDIT:
                    // Every message rebuilds list from all rows gathered so far, not just the
                    // newest page.
                    list.clear();
                    synchronized (tmpList) {
                        list.addAll(tmpList);
                    }
                    if (adapter == null) {
                        // The adapter holds list itself, so later changes to it appear after
                        // notifyDataSetChanged.
                        adapter = new CommodityAdapter(context, list);
                        listview.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case 546:
                    // On session expiry: marks the user logged out, shows a toast, and opens the
                    // login screen.
                    spUtils.setLoginState(false);
                    T.showLong(context, getResources().getString(R.string.login_out_time));
                    startActivity(new Intent(context, LoginActivity.class));
                    break;
                case MESSAGE_COMMODITY_MANAGE_FAILURE:
                    T.showShort(context, "加载失败");
                    break;
            }
        }
    };
}
