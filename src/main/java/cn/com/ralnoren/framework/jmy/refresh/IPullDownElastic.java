/*
 * Declares what a pull-down header must do. It offers four state codes and a method that switches
 * the header between them, with or without animation. It also sets visibility for the arrow,
 * last-update text and progress bar, sets the tip and last-update strings, and gives access to the
 * header view, its animation and its rebound height.
 */
package cn.com.ralnoren.framework.jmy.refresh;

import android.view.View;
import android.view.animation.Animation;

/**
 * 设置下拉刷新的Header的接口，用户可自定义Header
 *
 */
public interface IPullDownElastic {
	
	/* Refreshing state */
	public static final int RELEASE_To_REFRESH = 0;
	/**
	 * These codes are the values passed as the state argument of changeElasticState.
	 */
	public static final int PULL_To_REFRESH = 1;
	public static final int REFRESHING = 2;
	public static final int DONE = 3;

	/**
	 * 改变下拉头的视图状态
	 * @param state 要切换的状态
	 * @param animation true 执行动画，false 不执行动画
	 */
	public void changeElasticState(int state, boolean animation);
	
	/**
	 * 要切换 showLastUpdate() 的时间格式提示字符串
	 */
	public void setLastUpdateText(String text);
	
	public void showArrow(int visibility);
	
	public void showLastUpdate(int visibility);

	public void showProgressBar(int visibility);

    public void setTips(String tips);

	public View getElasticLayout();

	public void startAnimation(Animation animation);
	
	public void clearAnimation();
	
	/**
	 * 获取下拉头部回弹的距离
	 */
	public int getElasticHeight();
	
}
