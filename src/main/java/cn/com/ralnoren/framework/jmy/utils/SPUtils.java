package cn.com.ralnoren.framework.jmy.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtils {

	/**
	 * All values share the private "JMYSeller" file, and each instance keeps its own editor.
	 */
	private SharedPreferences spf;
	private SharedPreferences.Editor edit;

	public SPUtils(Context context) {
		spf = context.getSharedPreferences("JMYSeller",
				Context.MODE_PRIVATE);
		edit = spf.edit();
	}

	/**
	 * 
	 * @param flag
	 *            true：登录成功 false：登录失败
	 */
	public void setLoginState(boolean flag) {
		edit.putBoolean("login", flag);
		// commit writes synchronously on the calling thread, and its boolean result is ignored.
		edit.commit();
	}

	/**
	 * 
	 * @return 登陆状态
	 */
	public boolean getLoginState() {
		// Returns false when nothing was ever stored.
		return spf.getBoolean("login", false);
	}

	/**
	 * 存入SessionId
	 * 
	 * @param sess_id
	 */
	public void setSessId(String sess_id) {
		edit.putString("sess_id", sess_id);
		edit.commit();
	}

	/**
	 * 取出SessionId
	 * 
	 * @return SessionId，未存入时为null
	 */
	public String getSessId() {
		return spf.getString("sess_id", null);
	}

	/**
	 * 存入用户名
	 * 
	 * @param user_name
	 */
	public void setUserName(String user_name) {
		edit.putString("user_name", user_name);
		edit.commit();
	}

	/**
	 * 取出用户名
	 * 
	 * @return 用户名，未存入时为null
	 */
	public String getUserName() {
		return spf.getString("user_name", null);
	}
	/**
	 * 存入头像
	 * 
	 * @param headImg
	 */
	public void setUserHeadImg(String headImg) {
		// "headImg" is also the key used by setHeadImg and getHeadImg, so both pairs read and
		// write the same value.
		edit.putString("headImg", headImg);
		edit.commit();
	}

	/**
	 * 取出头像
	 * 
	 * @return 头像，未存入时为null
	 */
	public String getUserHeadImg() {
		return spf.getString("headImg", null);
	}
	/**
	 * 存入等级
	 * 
	 * @param rankImg
	 */
	public void setUserRankImg(String rankImg) {
		edit.putString("rankImg", rankImg);
		edit.commit();
	}

	/**
	 * 取出等级
	 * 
	 * @return 等级图片，未存入时为null
	 */
	public String getUserRankImg() {
		return spf.getString("rankImg", null);
	}
	
	/**
	 * 存入图片
	 * 
	 * @param rankImg
	 */
	public void setLicenseImg(String rankImg) {
		// The value is stored under "licenseImg" whatever the parameter is named.
		edit.putString("licenseImg", rankImg);
		edit.commit();
	}

	/**
	 * 取出图片
	 * 
	 * @return 图片，未存入时为null
	 */
	public String getLicenseImg() {
		return spf.getString("licenseImg", null);
	}
	/**
	 * 存入图片
	 * 
	 * @param rankImg
	 */
	public void setHeadImg(String rankImg) {
		edit.putString("headImg", rankImg);
		edit.commit();
	}

	/**
	 * 取出图片
	 * 
	 * @return 图片，未存入时为null
	 */
	public String getHeadImg() {
		return spf.getString("headImg", null);
	}
	/**
	 * 存入图片
	 * 
	 * @param rankImg
	 */
	public void setImgPath(String rankImg) {
		edit.putString("pathImg", rankImg);
		edit.commit();
	}

	/**
	 * 取出图片
	 * 
	 * @return 图片路径，未存入时为null
	 */
	public String getImgPath() 
	{
		return spf.getString("pathImg", null);
	}
}
