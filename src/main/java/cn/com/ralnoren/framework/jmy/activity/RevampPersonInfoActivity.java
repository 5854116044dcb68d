/*
 * Edits a seller's profile. The screen is filled from the launching Intent, and the user can pick
 * a new head image and licence image from a chooser. On save it checks the text fields and then
 * sends them with both images as one multipart POST on a worker thread. When no image was picked,
 * each image falls back to the path stored in SPUtils or to a bundled raw image copied to external
 * storage. An HTTP 200 sets result 6007 with the new values. The Handler then dismisses the
 * progress dialog and finishes the screen; any other outcome shows a failure toast. isPostFinish
 * stops a second upload from starting while one is running, and the size flags block uploads of
 * images over the limit.
 */
package cn.com.ralnoren.framework.jmy.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ralnoren.framework.jmy.constant.MyURL;
import cn.com.ralnoren.framework.jmy.seller.MyApplication;
import cn.com.ralnoren.framework.jmy.seller.R;
import cn.com.ralnoren.framework.jmy.utils.DialogUtils;
import cn.com.ralnoren.framework.jmy.utils.DownHeadLicenseAsync;
import cn.com.ralnoren.framework.jmy.utils.SPUtils;
import cn.com.ralnoren.framework.jmy.utils.T;
import cn.com.ralnoren.framework.jmy.utils.Tools;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class RevampPersonInfoActivity extends Activity {
	private ImageView headImage;// 头像
	private ImageView licenseImage;// 营业执照
	private TextView nameText;// 工厂名称
	private TextView nickText;// 工厂昵称
	private TextView contactPeopleText;// 联系人
	private TextView phoneText;// 电话
	private TextView landlineText;// 固定电话
	private TextView emailText;// 邮箱
	private TextView addressText;// 工厂地址
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// With handler null, handleMessage drops what the worker still posts once the screen is
		// gone; the worker keeps the handler and spUtils it took when the upload started.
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
		spUtils = null;
		context = null;
		headImagePath = null;
		licenseImagePath = null;
		oldHeadImg = null;
		System.gc();
	}

	private Context context;
	private SPUtils spUtils;
	private String headImagePath;// 头像路径
	private String licenseImagePath;// 营业执照路径

	/**
	 * The chooser dialog receives these codes, and onActivityResult uses them to decide which
	 * image and path a result belongs to.
	 */
	private final int headRequestCode = 1011;// 头像标识码
	private final int licenseRequestCode = 1021;// 营业执照标识码
	/**
	 * Cleared on the UI thread just before an upload starts; multiUploadFile sets it back to true
	 * when it reports success or failure.
	 */
	private boolean isPostFinish = true;// 是否提交完成，默认完成
	private String oldHeadImg;// 原头像图片

	/**
	 * Set in onActivityResult from the picked file's size; save refuses to upload while either
	 * flag is false.
	 */
	private boolean isHeadFileSize = true;// 默认图片符合要求
	private boolean isLicenceFileSize = true;// 默认营业执照图片符合要求

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 界面隐藏标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 输入法默认不显示
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		setContentView(R.layout.activity_revamp_person_center);
		initView();

		// 添加Activity到堆栈
		MyApplication.getInstance().addActivity(this);
	}

	private void initView() {
		context = this;

		headImage = (ImageView) findViewById(R.id.person_info_revamp_head_img);
		licenseImage = (ImageView) findViewById(R.id.person_info_revamp_license_img);
		nameText = (TextView) findViewById(R.id.person_info_revamp_supplier_name);
		nickText = (TextView) findViewById(R.id.person_info_revamp_supplier_nick);
		contactPeopleText = (TextView) findViewById(R.id.person_info_revamp_contact_people);
		phoneText = (TextView) findViewById(R.id.person_info_revamp_phone);
		landlineText = (TextView) findViewById(R.id.person_info_revamp_landline_number);
		emailText = (TextView) findViewById(R.id.person_info_revamp_email);
		addressText = (TextView) findViewById(R.id.person_info_revamp_address);

		spUtils = new SPUtils(context);

		Intent it = getIntent();
		if (it != null) {
			oldHeadImg = it.getStringExtra("head_img");
			// The local files are decoded directly only when the Intent carries both paths;
			// otherwise each image is downloaded by its name, and only when that name is present.
			if(it.getStringExtra("head_img_path")!=null && it.getStringExtra("license_img_path")!=null){
				headImage.setImageBitmap(toRoundBitmap(BitmapFactory.decodeFile(it
						.getStringExtra("head_img_path"))));
				licenseImage.setImageBitmap(toRoundBitmap(BitmapFactory
						.decodeFile(it.getStringExtra("license_img_path"))));
			}else{
				if(oldHeadImg!=null){
					new DownHeadLicenseAsync(context, headImage, oldHeadImg, 3)
					.execute();
				}
				if(it.getStringExtra("license_img")!=null){
					new DownHeadLicenseAsync(context, licenseImage,
							it.getStringExtra("license_img"), 3).execute();
				}
				
			}

			nameText.setText(it.getStringExtra("name"));
			nickText.setText(it.getStringExtra("nick"));
			contactPeopleText.setText(it.getStringExtra("contactor"));
			phoneText.setText(it.getStringExtra("phone"));
			landlineText.setText(it.getStringExtra("tel"));
			emailText.setText(it.getStringExtra("email"));
			addressText.setText(it.getStringExtra("addr"));

		}
	}

	/**
	 * 使bitmap圆角显示
	 * 
	 * @param bitmap
	 * @return bitmap
	 */
	private Bitmap toRoundBitmap(Bitmap bitmap) {
		// Crops the centred square whose side is the shorter dimension and masks it to a circle,
		// since the corner radius is half that side; for 300x200, side is 200, clip is 50, src
		// spans 50..250 by 0..200 and dst spans 0..200 with radius 100.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float roundPx;
		float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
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
		} else {
			roundPx = height / 2;
			// Integer division, so an odd difference rounds down and src ends up one pixel wider
			// than dst, which slightly scales the image.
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

		Bitmap output = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect src = new Rect((int) left, (int) top, (int) right,
				(int) bottom);
		final Rect dst = new Rect((int) dst_left, (int) dst_top,
				(int) dst_right, (int) dst_bottom);
		final RectF rectF = new RectF(dst);

		paint.setAntiAlias(true);

		// Clears the output to transparent and draws an opaque rounded-rect mask; SRC_IN then
		// keeps bitmap pixels only where the mask is, so the corners stay transparent and the mask
		// colour never shows.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}

	/**
	 * 
	 * @Title: revamPersonInfoClick
	 * @Description: 修改个人信息的点击事件处理
	 * @param @param v
	 * @return void
	 * @throws
	 */
	public void revamPersonInfoClick(View v) {
		switch (v.getId()) {
		case R.id.revamp_person_info_back:
			finish();
			break;
		case R.id.revamp_person_info_save:

			String name = nameText.getText().toString().trim();
			String nick = nickText.getText().toString().trim();
			String contactPeople = contactPeopleText.getText().toString()
					.trim();
			String phone = phoneText.getText().toString().trim();
			String landline = landlineText.getText().toString().trim();
			String email = emailText.getText().toString().trim();
			String address = addressText.getText().toString().trim();
			// Presence checks run first, then the email and mobile format checks; the first
			// failure shows its toast and returns without posting.
			if (TextUtils.isEmpty(name)) {
				T.showShort(context, getString(R.string.input_supplier_name));
				return;
			} else if (TextUtils.isEmpty(nick)) {
				T.showShort(context, getString(R.string.input_supplier_nick));
				return;
			} else if (TextUtils.isEmpty(contactPeople)) {
				T.showShort(context, getString(R.string.input_contact_people));
				return;
			} else if (TextUtils.isEmpty(phone)) {
				T.showShort(context, getString(R.string.input_phone));
				return;
			} else if (TextUtils.isEmpty(landline)) {
				T.showShort(context, getString(R.string.input_landline));
				return;
			} else if (TextUtils.isEmpty(email)) {
				T.showShort(context, getString(R.string.input_email));
				return;
			} else if (TextUtils.isEmpty(address)) {
				T.showShort(context, getString(R.string.input_address));
				return;
			} else if (!Tools.isEmail(email)) {
				T.showShort(context, getString(R.string.email_format));
				return;
			} else if (!Tools.isMobileNO(phone)) {
				T.showShort(context, getString(R.string.phone_format));
				return;
			}

			// While an upload is running, save taps are ignored with no message.
			if (isPostFinish) {
				// An oversized image blocks the upload before any thread starts, and isPostFinish
				// stays true so a retry is possible.
				if (!isHeadFileSize || !isLicenceFileSize) {
					T.showShort(context,
							getString(R.string.post_advert_size_to_big));
				} else {
					// Clearing the flag before the dialog and the thread start means a fast second
					// tap cannot start another upload.
					isPostFinish = false;
					DialogUtils.showDialog(context);
					commit(address, landline, contactPeople, phone, email,
							name, nick);
				}

			}

			break;
		case R.id.person_info_revamp_head_img:
			// The request code goes into the chooser so its result reaches the matching branch of
			// onActivityResult.
			DialogUtils.showSelectDialog(context,
					getString(R.string.photo),
					getString(R.string.camera), headRequestCode);
			break;
		case R.id.person_info_revamp_license_img:
			DialogUtils.showSelectDialog(context,
					getString(R.string.photo),
					getString(R.string.camera), licenseRequestCode);
			break;
		}
	}

	/**
	 * 
	 * @Title: commit
	 * @Description: 提交修改信息
	 * @param @param addr
	 * @param @param tel
	 * @param @param contactor
	 * @param @param phone
	 * @param @param email
	 * @param @param name
	 * @param @param nick
	 * @return void
	 * @throws
	 */
	private void commit(final String addr, final String tel,
			final String contactor, final String phone, final String email,
			final String name, final String nick) {
		// The upload runs off the UI thread; multiUploadFile reports back only through the Handler
		// copy it reads at its start.
		Thread thread = new Thread() {
			public void run() {
				super.run();
				try {
					multiUploadFile(addr, tel, contactor, phone, email, name,
							nick);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	public void multiUploadFile(String addr, String tel, String contactor,
			String phone, String email, String name, String nick)
			throws UnsupportedEncodingException {
		// onDestroy 在主线程随时可能清空字段，上传期间只用开始时取到的这两个
		SPUtils spUtils = this.spUtils;
		Handler handler = this.handler;

		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(MyURL.PERSON_INFO_REVAMP);

		MultipartEntity multipartEntity = new MultipartEntity();

		multipartEntity.addPart("session_id", new StringBody(spUtils.getSessId(), Charset.forName("UTF-8")));

		// The old image name is sent as a text part even when a new headFile is attached below; a
		// missing name is sent as an empty string.
		multipartEntity.addPart("headImg", new StringBody(oldHeadImg == null ? "" : oldHeadImg,// 无原头像名称时为空
				Charset.forName("UTF-8")));

		multipartEntity.addPart("addr", new StringBody(addr, Charset.forName("UTF-8")));

		multipartEntity.addPart("tel", new StringBody(tel, Charset.forName("UTF-8")));

		multipartEntity.addPart("contactor", new StringBody(contactor, Charset.forName("UTF-8")));

		multipartEntity.addPart("phone", new StringBody(phone, Charset.forName("UTF-8")));

		multipartEntity.addPart("email", new StringBody(email, Charset.forName("UTF-8")));

		multipartEntity.addPart("name", new StringBody(name, Charset.forName("UTF-8")));

		multipartEntity.addPart("nick", new StringBody(nick, Charset.forName("UTF-8")));

		File fileHeadImg ;
		// The head image source is chosen in this order: the picked path, then the path stored in
		// SPUtils, then a copy of the bundled raw image. The stored string "null" is treated like
		// null. Assigning headImagePath here makes the result Intent carry the copy's path.
		if (headImagePath == null) {
			if("null".equals(spUtils.getHeadImg()) || spUtils.getHeadImg()==null){
				fileHeadImg = getFile("jmysellerdefaultimg745136.png",R.raw.headimage);
				headImagePath = fileHeadImg == null ? null : fileHeadImg.getAbsolutePath();
			}else{
				fileHeadImg = new File(spUtils.getHeadImg());
			}
		}else{
			fileHeadImg = new File(headImagePath);
		}
		
		File fileLicense;
		if (licenseImagePath == null) {
			if("null".equals(spUtils.getLicenseImg()) || spUtils.getLicenseImg()==null){
				fileLicense = getFile("jmysellerdefaultimg745137.png",R.raw.defaultimage);
				licenseImagePath = fileLicense == null ? null : fileLicense.getAbsolutePath();
			}else{
				fileLicense = new File(spUtils.getLicenseImg());
			}
		}else{
			fileLicense = new File(licenseImagePath);
			
		}
		
		// getFile returns null when it cannot write the default image, and this is reported as a
		// failed submission with no request sent.
		if (fileHeadImg == null || fileLicense == null) {
			// 默认图片无法写入存储（getFile返回null）：按提交失败处理
			isPostFinish = true;
			if (handler != null) {
				handler.sendEmptyMessage(1);
			}
			return;
		}

		multipartEntity.addPart("headFile", new FileBody(fileHeadImg));

		multipartEntity.addPart("licenseFile", new FileBody(fileLicense));

		httpPost.setEntity(multipartEntity);

		// If execute throws, response stays null and the failure branch below runs.
		HttpResponse response = null;
		try {
			response = httpClient.execute(httpPost);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 响应内容不读取，关闭连接
		httpClient.getConnectionManager().shutdown();

		// Success depends only on status 200; the reply body is never read.
		if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			Intent it = new Intent();
			it.putExtra("name", name);
			it.putExtra("nick", nick);
			it.putExtra("contactor", contactor);
			it.putExtra("phone", phone);
			it.putExtra("tel", tel);
			it.putExtra("email", email);
			it.putExtra("addr", addr);
			// The head entry is the picked or default copy path when one is set, otherwise the
			// stored SPUtils value.
			if (headImagePath != null) {
				it.putExtra("headFile", headImagePath);
			} else {
				it.putExtra("headFile", spUtils.getHeadImg());
			}
			if (licenseImagePath != null) {
				it.putExtra("licenseFile", licenseImagePath);
			} else {
				it.putExtra("licenseFile", spUtils.getLicenseImg());
			}

			// The result code and Intent are handed to the caller when the Handler finishes this
			// screen after message 2.
			setResult(6007, it);
			isPostFinish = true;
			if (handler != null) {
				// 提交成功
				handler.sendEmptyMessage(2);
			}
			System.out.println("-->success");
		} else {

			isPostFinish = true;
			if (handler != null) {
				// 提交失败
				handler.sendEmptyMessage(1);
			}
			System.out.println("-->failure");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled or empty pick leaves the earlier path and size flag unchanged.
		if (resultCode == RESULT_OK && data != null) {
			if (requestCode == headRequestCode) {
				try {
					// If the lookup returns null, headImagePath is already null when new File
					// throws, and the catch below swallows the error; the upload then falls back
					// to the stored or default image.
					headImagePath = getImagePath(data.getData());
					File file = new File(headImagePath);
					// The limit is 2048000 bytes (2000 × 1024). Both branches write the flag, so
					// picking a smaller image clears an earlier oversize result.
					if (file.length() > 2048000) {
						isHeadFileSize = false;
					} else {
						isHeadFileSize = true;
					}

					// 加载显示所选图片
					ImageLoader.getInstance().loadImage(
							ImageDownloader.Scheme.FILE.wrap(headImagePath),
							new SimpleImageLoadingListener() {

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									super.onLoadingComplete(imageUri, view,
											loadedImage);
									headImage
											.setImageBitmap(toRoundBitmap(loadedImage));
								}

							});

				} catch (OutOfMemoryError E) {
					E.printStackTrace();
					System.out.println("OutOfMemoryError:bitmap图片内存溢出");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == licenseRequestCode) {
				try {
					licenseImagePath = getImagePath(data.getData());

					File file = new File(licenseImagePath);
					// 大于2000K
					if (file.length() > 2048000) {
						isLicenceFileSize = false;
					} else {
						isLicenceFileSize = true;
					}

					ImageLoader.getInstance().loadImage(
							ImageDownloader.Scheme.FILE.wrap(licenseImagePath),
							new SimpleImageLoadingListener() {

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									super.onLoadingComplete(imageUri, view,
											loadedImage);
									licenseImage
											.setImageBitmap(toRoundBitmap(loadedImage));
								}
							});

				} catch (OutOfMemoryError E) {
					E.printStackTrace();
					System.out.println("OutOfMemoryError：bitmap图片内存溢出");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 
	 * @Title: getImagePath
	 * @Description: 根据Uri查询图片路径
	 * @param @param selectedImage
	 * @param @return
	 * @return String
	 * @throws
	 */
	private String getImagePath(Uri selectedImage) {
		// Reads the MediaStore DATA column for the picked content Uri from the first row; the
		// cursor is closed in finally even if the column lookup throws.
		String[] filePathColumn = { MediaStore.Images.Media.DATA };

		Cursor cursor = getContentResolver().query(selectedImage,
				filePathColumn, null, null, null);
		cursor.moveToFirst();

		String imagePath;
		try {
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			imagePath = cursor.getString(columnIndex);
		} finally {
			cursor.close();
		}
		System.out.println("image path:" + imagePath);
		return imagePath;
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// onDestroy clears this field, so messages posted by an upload that finishes after the
			// screen closes are dropped.
			if (handler == null) return;// onDestroy 之后到达的消息
			switch (msg.what) {
			// The codes match multiUploadFile: 1 is failure and 2 is success.
			case 1:
				// 提交失败
				T.showShort(context,
						getString(R.string.revamp_person_info_failure));
				DialogUtils.dismiss(context);
				break;
			case 2:
				// 提交成功
				DialogUtils.dismiss(context);
				finish();
				break;
			}
		}

	};
	
	/**
	 * Copies a raw resource to fileName under the JMYSellerData folder on external storage and
	 * returns that file, creating the folder if needed. An existing copy of 10000 bytes or more is
	 * reused; a smaller one is deleted and written again. Any exception returns null.
	 */
	private File getFile(String fileName,int RawResourceID) {
		 
		try {
			String folder = Environment.getExternalStorageDirectory() + "/JMYSellerData";
			String path = Environment.getExternalStorageDirectory() + "/JMYSellerData/" + fileName;
			File file = new File(path);
			File fodlerFile = new File(folder);
			if(!fodlerFile.exists()){
				fodlerFile.mkdirs();
			}
			if (file.exists()) {
				if(file.length() < 10000){
					file.delete();
				}
			}
			if (!file.exists()) {
				file.createNewFile();
				InputStream is = getResources().openRawResource(RawResourceID);
				if (is != null) {
					FileOutputStream fos = new FileOutputStream(file);
					// Copies in 4096-byte chunks until read returns -1, writing only the len bytes
					// each read filled.
					byte[] bys = new byte[4096];
					while (true) {
						int len = is.read(bys);
						if (len == -1) {
							break;
						}
						fos.write(bys, 0, len);
					}
					fos.flush();
					fos.close();
					is.close();
				} else {
					// Returning null makes multiUploadFile report a failed submission.
					file = null;
				}
			}
			return file;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
