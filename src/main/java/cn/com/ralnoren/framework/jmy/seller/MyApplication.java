/*
 * Application subclass that sets a static instance in onCreate and initialises the shared
 * ImageLoader with its default configuration. Activities register themselves in a list, and exit
 * finishes each one and clears the list.
 */
package cn.com.ralnoren.framework.jmy.seller;

import android.app.Activity;
import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.LinkedList;
import java.util.List;

/**
 * 应用入口：初始化ImageLoader，并保存打开的界面，退出登录时一起关闭
 */
public class MyApplication extends Application {

	private static MyApplication instance;
	/**
	 * Only exit removes entries from this list.
	 */
	private List<Activity> activityList = new LinkedList<Activity>();

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this line has run.
		instance = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	/** 添加Activity到堆栈 */
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/** 关闭所有保存的Activity */
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}
}
