/*
 * Loads one page of adverts for the "0" filter value of the advert-manage request on a worker
 * thread and fills the list view with them. The worker adds one map of seven string fields per
 * advert to the static list, then posts a message to the handler. The handler binds or refreshes
 * the adapter, makes each row open the details screen, and resizes AdvertisingManagementFragment's
 * shared layout while this page is visible. A "session invalid" reply posts 546 instead, which
 * marks the user logged out and opens the login screen. onDestroy resets the static state for the
 * next instance.
 */
package cn.com.ralnoren.framework.jmy.fragment;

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

public class OneNotPassFragment extends Fragment{
	
	/*----全局变量----*/
	//上下文
	private Context context;
	//广告数据实体
	public static List<Map<String, String>> list;
	//广告适配器
	public static AdvertisingAdapter adapter;
	/**
	 * Static so that setUserVisibleHint and the handler can measure it; it is null before the
	 * first view is created and after onDestroy.
	 */
	public static ListView listview;
	/**
	 * Sent as the page argument of each request; nothing here advances it, and onDestroy puts it
	 * back to 1.
	 */
	public static int page = 1;
	/**
	 * Total page count from the last reply; optInt gives 0 when the field is missing, and
	 * onDestroy does not reset it.
	 */
	public static int pageCount = 1;
	//Preference
	private SPUtils spUtils;
	//是否可见
	private boolean isVisible = false;
	
	/*----常量----*/
	private final int MESSAGE_ADVERT_MANAGE_NOTPASS = 1;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for SPUtils, toasts, intents and height measuring; onDestroy clears it.
		context = activity;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// On becoming visible, the shared container is sized to the list height plus 50dp; this is
		// skipped until a view has been created.
		if(isVisibleToUser){
			isVisible = true;
			if(listview != null){
				int height = Tools.setListViewHeightBasedOnChildren(context, listview, View.MeasureSpec.EXACTLY, true);
				AdvertisingManagementFragment.linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height + Tools.dip2px(context, 50)));
			}
		}else {
			// The handler reads this flag, so a load that finishes while the page is hidden does
			// not resize the shared container.
			isVisible = false;
			
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_listview_common, null);
		
		// initView must run first, because the worker thread reads spUtils and adds items to the
		// list that initView creates.
		initView(view);
		
		getAdvertData();
		
		return view;
	}
	
	private void initView(View view) {
		list = new ArrayList<Map<String, String>>();
		// A new view and list take a new adapter on their first load.
		adapter = null;
		spUtils = new SPUtils(context);
		listview = (ListView) view.findViewById(R.id.common_listview);
		listview.setFocusable(false);
	}
	
	/**
	 * Created on the fragment's thread, so UI work runs there rather than on the worker; onDestroy
	 * sets the field to null, and the worker checks for that before posting.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_ADVERT_MANAGE_NOTPASS:
				// Only the first load of a view creates and binds the adapter; later loads refresh
				// the same list.
				if(adapter == null){
					adapter = new AdvertisingAdapter(context, list, AdvertisingManagementFragment.linearLayout, listview);
					listview.setAdapter(adapter);
				}else {
					adapter.notifyDataSetChanged();
				}
				
				// The listener is set again on every load and reads the row's map from the current
				// list, so positions match the adapter's data.
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
     				@Override
     				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
     					Intent it = new Intent(context, AdvertDetailsActivity.class);
     					it.putExtra("title", list.get(position).get("title"));
 						it.putExtra("memo", list.get(position).get("memo"));
 						it.putExtra("img_path", list.get(position).get("img_path"));
 						it.putExtra("id", list.get(position).get("id"));
 						it.putExtra("ad_type", list.get(position).get("ad_type"));
 						it.putExtra("create_date", list.get(position).get("create_date"));
 						it.putExtra("review", list.get(position).get("review"));
 						startActivity(it);
     				}
     			});
				
				// The height is measured on each load but applied only while visible; otherwise
				// setUserVisibleHint applies it when the page is shown.
				int height = Tools.setListViewHeightBasedOnChildren(context, listview, View.MeasureSpec.EXACTLY, true);
				if(isVisible){
					AdvertisingManagementFragment.linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height + Tools.dip2px(context, 50)));
				}
				break;
			//会话失效
			case 546:
				// 546 is the session-expired message posted by the worker: it clears the login
				// state, shows a toast and opens the login screen.
				spUtils.setLoginState(false);
				T.showLong(context, getResources().getString(R.string.login_out_time));
				 
				Intent it = new Intent(context, LoginActivity.class);
				startActivity(it);
				break;
			default:
				break;
			}
		}
	};
	
	private void getAdvertData() {
		Thread thread = new Thread(){
			@Override
			public void run() {
				super.run();
				try {
					// The first filter argument is "0" here, where the sibling fragments use "1"
					// and "2"; the fixed "10" and the current page go with it.
					String content = HttpUtils.getStringHttpClientGet(MyURL.ADVERT_MANAGE(spUtils.getSessId(), "0", "10", String.valueOf(page)));
					JSONObject js = new JSONObject(content);
					// The reply is parsed unless its msg equals "session invalid" while the
					// handler still exists; in that case 546 is posted.
					if(!js.optString("msg").equals("session invalid") || handler == null){
						JSONArray array = js.optJSONArray("ads");
						pageCount = js.optInt("pageCount");
						
						// If "ads" is absent, optJSONArray returns null and length() throws; the
						// catch below takes it, so no message is posted.
						for (int i = 0; i < array.length(); i++) {
							JSONObject j = array.getJSONObject(i);
							Map<String, String> m = new HashMap<String, String>();
							
							// getString throws when any of the seven keys is missing, which ends
							// the loop; entries already added stay in the list, but no message is
							// posted.
							m.put("img_path", j.getString("img_path"));
							m.put("id", j.getString("id"));
							m.put("title", j.getString("title"));
							m.put("create_date", j.getString("create_date"));
							m.put("ad_type", j.getString("ad_type"));
							m.put("review", j.getString("review"));
							m.put("memo", j.getString("memo"));
							
							// The list is never cleared here, so a later load appends to the
							// earlier entries; only initView starts a new list.
							list.add(m);
						}
						
						// The handler is null once onDestroy has run, so no UI update is posted
						// for a destroyed fragment.
						if(handler != null){
							handler.sendEmptyMessage(MESSAGE_ADVERT_MANAGE_NOTPASS);
						}
						
					}else {
						handler.sendEmptyMessage(546);
					}
					
					
				} catch (Exception e) {
					// A network or parse failure is only logged, and the list view stays as it
					// was.
					e.printStackTrace();
				}
			}
		};
		
		thread.start();
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Resets the shared statics so the next instance starts at page 1 with no list and no
		// adapter.
		handler = null;
		spUtils = null;
		context = null;
		adapter = null;
		listview = null;
		page = 1;
		list = null;
		isVisible = false;
		System.gc();
	}
}
