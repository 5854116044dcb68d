/*
 * Shows the user's nickname, head image and rank image, all read from values stored in SPUtils
 * when the view is created. The head image is fetched through DownHeadLicenseAsync, and the rank
 * image is loaded through ImageLoader from MyURL.headURL plus the stored path. The head image and
 * nickname views are public static, so other code can update them after this fragment has set
 * them.
 */
package cn.com.ralnoren.framework.jmy.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ralnoren.framework.jmy.constant.MyURL;
import cn.com.ralnoren.framework.jmy.seller.R;
import cn.com.ralnoren.framework.jmy.utils.DownHeadLicenseAsync;
import cn.com.ralnoren.framework.jmy.utils.SPUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

public class PersonalCenterFragment extends Fragment{
	
	/*----全局变量----*/
	private Context context;
	//头像
	public static ImageView headImage;
	//会员等级
	private ImageView rankImg;
	//昵称
	public static TextView nickName;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// onDestroy clears only the context and the rank view; the static head and nickname views
		// keep their references.
		context = null;
		rankImg = null;
		System.gc();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_personal_center, null);
		
		headImage = (ImageView) view.findViewById(R.id.person_center_head_img);
		rankImg = (ImageView) view.findViewById(R.id.person_center_rank_img);
		nickName = (TextView) view.findViewById(R.id.person_center_nick_name);
		
		SPUtils spUtils = new SPUtils(context);
		nickName.setText(spUtils.getUserName());
		
		new DownHeadLicenseAsync(context, headImage, spUtils.getUserHeadImg(), 3).execute();
		
		// The rank image is requested only when a stored path exists; otherwise the view keeps its
		// layout default.
		if(spUtils.getUserRankImg() != null){
			ImageLoader.getInstance().displayImage(MyURL.headURL + spUtils.getUserRankImg(), rankImg);
		}
		
		return view;
	}
	
}
