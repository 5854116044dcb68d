/*
 * Binds a list of string maps to news_notice_item rows, showing each map's "title" and "memo"
 * values. The list is held by reference, so changes made by the owner appear after the adapter is
 * notified.
 */
package cn.com.ralnoren.framework.jmy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.ralnoren.framework.jmy.seller.R;

import java.util.List;
import java.util.Map;

/**
 * 新闻公告 适配器
 */
public class AnnouncementAdapter extends BaseAdapter {
	private List<Map<String, String>> list;
	private Context context;

	public AnnouncementAdapter(List<Map<String, String>> list, Context context) {
		this.list = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position itself.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are inflated only when no recycled view is passed in; recycled rows have both text
		// fields overwritten.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.news_notice_item, null);
		}
		((TextView) convertView.findViewById(R.id.news_title)).setText(list.get(position).get("title"));
		((TextView) convertView.findViewById(R.id.news_content)).setText(list.get(position).get("memo"));
		return convertView;
	}
}
