/*
 * Feeds a ViewPager with prebuilt ImageViews, loading each page's image from MyURL.headURL plus
 * the matching entry of paths when the page is instantiated. It highlights the dot whose index
 * equals the primary page. pages and paths are read by the same position, so paths needs at least
 * as many entries as pages.
 */
package cn.com.ralnoren.framework.jmy.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.ralnoren.framework.jmy.constant.MyURL;
import cn.com.ralnoren.framework.jmy.seller.R;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 广告管理 轮播图的适配器，每页一张图片，当前页的圆点高亮
 */
public class AdvertisingManagementPageAdapter extends PagerAdapter {
	private List<ImageView> pages;
	private List<ImageView> dots;
	private String[] paths;

	public AdvertisingManagementPageAdapter(List<ImageView> pages, List<ImageView> dots, String[] paths) {
		this.pages = pages;
		this.dots = dots;
		this.paths = paths;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page objects are the ImageViews returned by instantiateItem, so an identity check is
		// enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView image = pages.get(position);
		container.addView(image);
		ImageLoader.getInstance().displayImage(MyURL.headURL + paths[position], image);
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		// Runs on each primary-item update; for example, with 3 dots and position 1, dot 1 gets
		// home1_04 and dots 0 and 2 get home1_06.
		for (int i = 0; i < dots.size(); i++) {
			dots.get(i).setBackgroundResource(i == position ? R.drawable.home1_04 : R.drawable.home1_06);
		}
	}
}
