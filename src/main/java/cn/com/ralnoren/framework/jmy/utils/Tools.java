/*
 * Static helpers that compute a ListView's full height from its adapter rows and check email and
 * mainland mobile number formats. The private constructor prevents instances; dip2px is inherited
 * from DensityUtil.
 */
package cn.com.ralnoren.framework.jmy.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.regex.Pattern;

/**
 * 常用工具：dip2px继承自DensityUtil
 */
public class Tools extends DensityUtil {

	private Tools(Context cxt) {
		super(cxt);
	}

	/**
	 * 按子项计算ListView的高度（含分割线）
	 * 
	 * @param measureSpecMode 子项宽度的测量模式，宽度为屏幕宽度
	 * @param setHeight 是否把算出的高度设置给ListView
	 * @return 所有子项与分割线的总高度
	 */
	public static int setListViewHeightBasedOnChildren(Context context, ListView listView,
			int measureSpecMode, boolean setHeight) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return 0;
		}
		int widthSpec = View.MeasureSpec.makeMeasureSpec(
				context.getResources().getDisplayMetrics().widthPixels, measureSpecMode);
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built fresh with no convert view and measured at screen width with
			// unbounded height.
			View item = adapter.getView(i, null, listView);
			item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight += item.getMeasuredHeight();
		}
		if (adapter.getCount() > 1) {
			// Dividers sit only between rows; e.g. 4 rows of 50 px with a 2 px divider give 200 +
			// 2 × 3 = 206.
			totalHeight += listView.getDividerHeight() * (adapter.getCount() - 1);
		}
		if (setHeight) {
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = totalHeight;
			listView.setLayoutParams(params);
		}
		return totalHeight;
	}

	/** 邮箱格式 */
	public static boolean isEmail(String email) {
		return email != null && Pattern.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", email);
	}

	/** 大陆11位手机号码 */
	public static boolean isMobileNO(String mobiles) {
		// Exactly 11 digits, the first 1 and the second 3 to 9; e.g. 13812345678 matches,
		// 12812345678 does not.
		return mobiles != null && Pattern.matches("^1[3-9]\\d{9}$", mobiles);
	}
}
