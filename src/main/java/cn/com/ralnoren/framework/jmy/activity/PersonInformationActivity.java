/*
 * Shows the signed-in supplier's profile. On creation, a worker thread fetches the profile JSON
 * with the stored session id, and a main-thread Handler fills the text views and starts the image
 * downloads. If the reply's msg is "session invalid", the Handler instead marks the user logged
 * out and opens the login screen. The edit button passes the current values to
 * RevampPersonInfoActivity with request code 6006. A 6007 result carries new values and local
 * image paths, which are saved to SPUtils and shown, with images cropped to circles by
 * toRoundBitmap.
 */
package cn.com.ralnoren.framework.jmy.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ralnoren.framework.jmy.constant.MyURL;
import cn.com.ralnoren.framework.jmy.seller.MyApplication;
import cn.com.ralnoren.framework.jmy.seller.R;
import cn.com.ralnoren.framework.jmy.utils.DownHeadLicenseAsync;
import cn.com.ralnoren.framework.jmy.utils.HttpUtils;
import cn.com.ralnoren.framework.jmy.utils.SPUtils;
import cn.com.ralnoren.framework.jmy.utils.T;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.json.JSONObject;

/**
 * 个人信息
 */
public class PersonInformationActivity extends Activity {

	private ImageView headImage;// 头像
	private ImageView licenseImage;// 营业执照
	private TextView nameText;// 供应商名称
	private TextView nickText;// 供应商昵称
	private TextView contactPeopleText;// 联系人
	private TextView phoneText;// 联系电话
	private TextView landlineText;// 固定电话
	private TextView emailText;// 邮箱
	private TextView addressText;// 供应商地址

	private SPUtils spUtils;// 本地存储

	private String uid;// id
	/**
	 * Filled from the server's nick or from an edit result, and passed back as the "nick" extra
	 * when leaving with the back button.
	 */
	private String nick = "";// 用户名，返回时回传给上一个界面
	private String head_img;// 头像
	private String license_img;// 营业执照
	/**
	 * Local file paths returned by the edit screen; both stay null until an edit returns them, and
	 * both are handed to the edit screen on the next edit.
	 */
	private String headImgPath;
	private String licenseImgPath;

	/**
	 * The what code for a parsed profile; 546 is the other code, used by the worker and the
	 * handler for an expired session.
	 */
	private final int MESSAGE_PERSON_INFO = 1;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing handler stops the worker thread from posting into a finished activity, and
		// handleMessage drops a message it queued just before.
		handler = null;
		headImage = null;
		licenseImage = null;
		nameText = null;
		nickText = null;
		contactPeopleText = null;
		phoneText = null;
		landlineText = null;
		emailText = null;
		addressText = null;
		uid = null;
		nick = null;
		head_img = null;
		license_img = null;
		headImgPath = null;
		licenseImgPath = null;
		spUtils = null;
		System.gc();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_person_information);
		MyApplication.getInstance().addActivity(this);
		initView();
		// initView must run first, because the handler's session-expired branch uses spUtils and
		// the views it fills are looked up there.
		getUserInfo();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		headImage = (ImageView) findViewById(R.id.person_info_head);
		licenseImage = (ImageView) findViewById(R.id.person_info_license);
		nameText = (TextView) findViewById(R.id.person_info_supplier_name);
		nickText = (TextView) findViewById(R.id.person_info_supplier_nick);
		contactPeopleText = (TextView) findViewById(R.id.person_info_contact_people);
		phoneText = (TextView) findViewById(R.id.person_info_phone);
		landlineText = (TextView) findViewById(R.id.person_info_landline);
		emailText = (TextView) findViewById(R.id.person_info_email);
		addressText = (TextView) findViewById(R.id.person_info_address);
		spUtils = new SPUtils(this);
	}

	/**
	 * 这个方法获得单个商铺信息，
	 */
	private void getUserInfo() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					// The session id is appended directly to the PERSON_INFO_SHOW URL, read
					// through a fresh SPUtils on this thread.
					String content = HttpUtils
							.getStringHttpClientGet(MyURL.PERSON_INFO_SHOW
									+ new SPUtils(PersonInformationActivity.this)
											.getSessId());
					JSONObject js = new JSONObject(content);
					// optString gives "" when there is no msg key, so only an explicit "session
					// invalid" reply takes this branch.
					if (js.optString("msg").equals("session invalid")
							&& handler != null) {
						handler.sendEmptyMessage(546);
					} else {
						Message msg = new Message();
						// These three fields are written on the worker thread before the message
						// is sent, and read later by handleMessage and personInfoClick. getString
						// throws JSONException for any missing key, so one absent field drops the
						// whole update.
						uid = js.getString("id");
						head_img = js.getString("head_img");
						license_img = js.getString("license_img");
						Bundle b = new Bundle();
						b.putString("license_img", license_img);
						b.putString("contactor", js.getString("contactor"));
						b.putString("phone", js.getString("phone"));
						b.putString("nick", js.getString("nick"));
						b.putString("email", js.getString("email"));
						b.putString("status", js.getString("status"));
						b.putString("tel", js.getString("tel"));
						b.putString("name", js.getString("name"));
						b.putString("addr", js.getString("addr"));
						msg.setData(b);
						msg.what = MESSAGE_PERSON_INFO;
						if (handler != null)
							handler.sendMessage(msg);
					}
				} catch (Exception e) {
					// Network and parse failures are only logged; no message is sent, so the
					// screen keeps its layout contents.
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	/**
	 * handler句柄更新UI
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (handler == null) return;// onDestroy 之后到达的消息
			if (msg.what == MESSAGE_PERSON_INFO) {
				Bundle b = msg.getData();
				// 注入头像
				if (headImage != null) {
					// The head URL comes from the head_img field set by the worker, not from the
					// bundle.
					new DownHeadLicenseAsync(PersonInformationActivity.this,
							headImage, head_img, 1).execute();
				}
				// 注入营业执照
				if (license_img != null) {
					new DownHeadLicenseAsync(PersonInformationActivity.this,
							licenseImage, license_img, 2).execute();
				}
				// The literal text "null" marks an empty server field; such fields keep whatever
				// the layout already shows.
				if (!b.getString("name").equals("null")) {
					nameText.setText(b.getString("name"));
				}
				if (!b.getString("nick").equals("null")) {
					nickText.setText(b.getString("nick"));
					// Kept so the nick can be returned to the previous screen on exit.
					nick = b.getString("nick");
				}
				if (!b.getString("contactor").equals("null")) {
					contactPeopleText.setText(b.getString("contactor"));
				}
				if (!b.getString("phone").equals("null")) {
					phoneText.setText(b.getString("phone"));
				}
				if (!b.getString("tel").equals("null")) {
					landlineText.setText(b.getString("tel"));
				}
				if (!b.getString("email").equals("null")) {
					emailText.setText(b.getString("email"));
				}

				if (!b.getString("addr").equals("null")) {
					addressText.setText(b.getString("addr"));
				}
			} else if (msg.what == 546) {
				// 登录超时
				spUtils.setLoginState(false);
				T.showLong(PersonInformationActivity.this, getResources()
						.getString(R.string.login_out_time));
				// The login state is cleared before LoginActivity is started; this activity is not
				// finished here.
				startActivity(new Intent(PersonInformationActivity.this,
						LoginActivity.class));
			}
		};
	};

	public void personInfoClick(View v) {
		switch (v.getId()) {
		case R.id.person_info_back:// 返回
			// Callers get result 8009 only after an edit has returned a head image path; otherwise
			// the activity finishes with the default result.
			if(headImgPath!=null){
				Intent tent = new Intent();
				tent.putExtra("headFile",headImgPath);
				tent.putExtra("nick",nick);
				setResult(8009,tent);
			}
			finish();
			break;
		case R.id.person_info_revamp:// 更换
			// The text fields pass what is currently displayed, trimmed, so fields the server left
			// as "null" carry the layout's text.
			startActivityForResult(new Intent(PersonInformationActivity.this,
					RevampPersonInfoActivity.class).putExtra("id", uid)
					.putExtra("head_img", head_img)//原头像
					.putExtra("license_img", license_img)//原营业执照
					.putExtra("head_img_path", headImgPath)//头像存放路径
					.putExtra("license_img_path", licenseImgPath)//营业执照存放路径
					.putExtra("name", nameText.getText().toString().trim())
					.putExtra("nick", nickText.getText().toString().trim())
					.putExtra("contactor",
							contactPeopleText.getText().toString().trim())
					.putExtra("phone", phoneText.getText().toString().trim())
					.putExtra("tel", landlineText.getText().toString().trim())
					.putExtra("email", emailText.getText().toString().trim())
					.putExtra("addr", addressText.getText().toString().trim()),
					6006);
			break;

		default:
			break;
		}
	}

	// 接收RevampPersonInfoActivity传回的新的值,动态更新UI
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			// Only the pair resultCode 6007 and requestCode 6006 updates the screen; any other
			// result is ignored.
			if (resultCode == 6007) {
				if (requestCode == 6006) {
					// The nick field is overwritten only when the extra is not "null", yet
					// nickText below is set from the extra unconditionally.
					if(!data.getStringExtra("nick").equals("null"))
						nick = data.getStringExtra("nick");
					headImgPath = data.getStringExtra("headFile");//头像地址
					licenseImgPath = data.getStringExtra("licenseFile");//营业证执地址
					// The paths are saved even when they are null, replacing any values stored
					// earlier.
					spUtils.setHeadImg(headImgPath);
					spUtils.setUserName(nick);
					spUtils.setLicenseImg(licenseImgPath);
					//当修改了头像需要重新展示的时候
					if(headImgPath!=null&&licenseImgPath!=null){
						setImage(headImgPath,headImage);
						setImage(licenseImgPath,licenseImage);
					}
					nameText.setText(data.getStringExtra("name"));
					nickText.setText(data.getStringExtra("nick"));
					contactPeopleText.setText(data.getStringExtra("contactor"));
					phoneText.setText(data.getStringExtra("phone"));
					landlineText.setText(data.getStringExtra("tel"));
					emailText.setText(data.getStringExtra("email"));
					addressText.setText(data.getStringExtra("addr"));
					
				}
			}

		}
	}
	//将图片圆角化
	private void setImage(String path,final ImageView image) {
		// FILE.wrap turns the plain path into a file URI for ImageLoader; the decoded bitmap is
		// rounded before it is set on the given view.
		ImageLoader.getInstance().loadImage(ImageDownloader.Scheme.FILE.wrap(path), new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
				image.setImageBitmap(toRoundBitmap(loadedImage));
			}
		});
	}
    /**
     *  * 把图片变成圆角  
     *  
     *  @param bitmap 需要修改的图片  
     *  @return 圆角图片  
     */   
	private Bitmap toRoundBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float roundPx;
		float left,top,right,bottom,dst_left,dst_top,dst_right,dst_bottom;
		// Portrait or square case: the top square of the image is kept. For example, 60x100 gives
		// src (0,0,60,60), a 60x60 output and roundPx 30.
		if (width <= height) {
			roundPx = width / 2;
			top = 0;
			bottom = width;
			left = 0;
			right = width;
			height = width;
			dst_left = 0;
			dst_top = 0;
			dst_right = width;
			dst_bottom = width;
		} else{
			// Landscape case: the centre square is kept. For example, 100x60 gives clip 20, src
			// (20,0,80,60), a 60x60 output and roundPx 30.
			roundPx = height / 2; 
			// The division is done in int before widening, so an odd difference loses half a
			// pixel: 101x60 gives clip 20 and a src 61 wide, which is scaled into 60.
			float clip = (width - height) / 2;
			left = clip;
			right = width - clip;
			top = 0;
			bottom = height;
			width = height;
			dst_left = 0;
			dst_top = 0;
			dst_right = height;
			dst_bottom = height;
		}
	    
        // width and height were both reduced to the shorter side above, so the output is always
        // square.
        Bitmap output = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect src = new Rect((int)left, (int)top, (int)right, (int)bottom);
        final Rect dst = new Rect((int)dst_left, (int)dst_top, (int)dst_right, (int)dst_bottom);
        final RectF rectF = new RectF(dst);
        paint.setAntiAlias(true);
        // The canvas is cleared to transparent, then a rounded rectangle with a radius of half the
        // side is drawn, which makes a full circle mask.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
 
        // SRC_IN keeps bitmap pixels only where the mask has alpha; the mask's grey colour itself
        // does not show, since it is opaque.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, dst, paint);
        return output;
    }
}
