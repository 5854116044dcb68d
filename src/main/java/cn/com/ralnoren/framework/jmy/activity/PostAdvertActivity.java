/*
 * Creates or edits an advert. The user enters a title and remark, picks an album image that is
 * cropped to a 400x200 JPEG at a fixed external-storage path, and submits. Intent extras id,
 * title, memo and img_path prefill the form; a non-null id sends the upload to REVAMP_ADVERT with
 * an extra id part. Submission validates the input and the file size, then posts a multipart form
 * on a worker thread and reports to a main-thread Handler with what 1 (failure) or 2 (success).
 * When no image was cropped, the path from SPUtils.getImgPath() is uploaded instead.
 */
package cn.com.ralnoren.framework.jmy.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import cn.com.ralnoren.framework.jmy.constant.MyURL;
import cn.com.ralnoren.framework.jmy.fragment.OneAllADFragment;
import cn.com.ralnoren.framework.jmy.fragment.OneAlreadyAuditFragment;
import cn.com.ralnoren.framework.jmy.fragment.OneNotPassFragment;
import cn.com.ralnoren.framework.jmy.fragment.OneStayAuditFragment;
import cn.com.ralnoren.framework.jmy.seller.MyApplication;
import cn.com.ralnoren.framework.jmy.seller.R;
import cn.com.ralnoren.framework.jmy.utils.DialogUtils;
import cn.com.ralnoren.framework.jmy.utils.DownHeadLicenseAsync;
import cn.com.ralnoren.framework.jmy.utils.SPUtils;
import cn.com.ralnoren.framework.jmy.utils.T;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class PostAdvertActivity extends Activity {

	private EditText titleEdit;//标题
	private EditText remarkEdit;//备注
	private ImageView imageView;//广告图
	private SPUtils spUtils;//取出登录返回的session_id
	/**
	 * Points to the same small.jpg file as imagePath; both are set in clipPhoto before the crop
	 * result is known.
	 */
	private Uri uritempFile;//截切后的图片存储
	private String imagePath;//广告图片的路径
	/**
	 * Turned false before the upload starts and back to true once a response or failure is
	 * handled; taps on the post button in between do nothing.
	 */
	private boolean isPostFinish = true;//判断是否发布完成，可以再次发布
	private Context mContext;//上下文
	/**
	 * A null value means a new advert is being posted.
	 */
	private String aId;//广告id
	/**
	 * ALBUM_OK goes to the selection dialog and is handled in onActivityResult as the album
	 * result; CUT_OK marks the crop result.
	 */
	private final int ALBUM_OK = 2;
	private final int CUT_OK =3;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_post_advert);
		mContext = this;
		spUtils = new SPUtils(mContext);
		imageView = (ImageView) findViewById(R.id.post_advert_thumbnails_image);
		titleEdit = (EditText) findViewById(R.id.post_advert_title_edit);
		remarkEdit = (EditText) findViewById(R.id.post_advert_remark_edit);
		MyApplication.getInstance().addActivity(this);
		//判断是否传值，有则是重新编辑广告
		Intent it = getIntent();
		if(it!=null){
			aId = it.getStringExtra("id");
			titleEdit.setText(it.getStringExtra("title"));
			remarkEdit.setText(it.getStringExtra("memo"));
			new DownHeadLicenseAsync(mContext, imageView, it.getStringExtra("img_path"), 0).execute();
		}
	}

	/**
	 *  点击事件
	 */
	public void postAdvertClick(View v) {
		switch (v.getId()) {
		case R.id.post_advert_back:
			finish();
			break;
		case R.id.post_advert_thumbnails_image://广告图片
			DialogUtils.showSelectDialog(mContext, getString(R.string.photo),
					getString(R.string.camera), ALBUM_OK);
			break;
		case R.id.post_advert_btn:
			String title = titleEdit.getText().toString().trim();
			String remark = remarkEdit.getText().toString().trim();
			if(TextUtils.isEmpty(title)){
				T.showShort(mContext, "请输入广告标题");
				return;
			}
			// The form is rejected only when neither a new crop nor a stored image path exists.
			if(TextUtils.isEmpty(imagePath)&&spUtils.getImgPath()==null){
				T.showShort(mContext, "请选择广告图片");
				return;
			}
			if(TextUtils.isEmpty(remark)){
				T.showShort(mContext, "请输入广告备注");
				return;
			}
			File file;
			// A freshly cropped image takes priority over the stored path; multiUploadFile makes
			// the same choice.
			if(imagePath!=null){
				file = new File(imagePath);
			}else{
				file = new File(spUtils.getImgPath());
			}
			if(isPostFinish){
				// Files of 2,048,000 bytes or more are refused with a toast, and no upload starts.
				if (file.length() < 2048000L) {
					DialogUtils.showDialog(mContext);
					// Cleared before the thread starts so that a second tap during the upload is
					// ignored.
					isPostFinish = false;
					OneAllADFragment.adapter = null;
					OneAlreadyAuditFragment.adapter = null;
					OneNotPassFragment.adapter = null;
					OneStayAuditFragment.adapter = null;
					postAdvert(title, remark);
				}else{
					T.showShort(mContext, getString(R.string.post_advert_size_to_big));
				}
			}
			break;

		default:
			break;
		}
	}

	
	//从相册、截切返回的数据
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		//当选择的是图片里面的时候data不为null
		case ALBUM_OK:
			// data is null when the user backs out of the album, and in that case no crop is
			// started.
			if(data!=null)
			clipPhoto(data.getData());
			break;
		//点击截切返回的数据
		case CUT_OK:
			// imagePath was set before cropping; if no crop file was written, it is reset to null
			// so that submission falls back to the stored path.
			File cropFile = new File(imagePath);
			if(cropFile.exists()){
				setPicToView();    
			}else{
				imagePath = null;
			}
			
			break;
		default:
			break;
		}
	}
	/**
	 *  设置截切的大小
	 * @param uri
	 */
    public void clipPhoto(Uri uri) {  
        Intent intent = new Intent("com.android.camera.action.CROP");  
        intent.setDataAndType(uri, "image/*");  
        intent.putExtra("crop", "true");
        // A 2:1 aspect ratio and a 400x200 output give a fixed-size advert image.
        intent.putExtra("aspectX", 2);  
        intent.putExtra("aspectY", 1);  
        intent.putExtra("outputX", 400);
        intent.putExtra("outputY", 200);  
        // Every crop overwrites the same file, which the success branch of the handler deletes.
        uritempFile = Uri.parse("file://"+Environment.getExternalStorageDirectory().getPath()+ "/" + "small.jpg");
        imagePath = Environment.getExternalStorageDirectory().getPath()+ "/" + "small.jpg";
        intent.putExtra("output", uritempFile);  
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());  
        startActivityForResult(intent, CUT_OK);  
    }

    // 设置要显示的图片  
    private void setPicToView() {  
        // The stream is closed by try-with-resources; if decoding fails, decodeStream returns null
        // and the view is cleared.
        try (InputStream in = getContentResolver().openInputStream(uritempFile)) {  
            Bitmap bitmap = BitmapFactory.decodeStream(in);  
            imageView.setImageBitmap(bitmap);
        } catch (IOException e) {  
            e.printStackTrace();  
        }  
    }  
    
    /**
     *  发布广告
     */
	private void postAdvert(final String title,final String remark) {
		Thread thread = new Thread() {
			public void run() {
				super.run();
				try {
					multiUploadFile(title,remark);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			};
		};
		thread.start();
	}

	/**
	 * 在这里面发布广告、修改广告
	 * @param title
	 * @param remark
	 * @throws UnsupportedEncodingException
	 */
	public void multiUploadFile(String title,String remark) throws UnsupportedEncodingException {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost ;
		if(aId==null){
			httpPost= new HttpPost(MyURL.POST_ADVERT);
		}else{
			httpPost= new HttpPost(MyURL.REVAMP_ADVERT);
		}
		// 设置参数名和参数值
		MultipartEntity multipartEntity = new MultipartEntity();

		// Every part is sent as UTF-8 text, with the session id read from SPUtils at send time.
		multipartEntity.addPart("session_id", new StringBody(spUtils.getSessId(), Charset.forName("UTF-8")));
		
		// The position id is always the fixed string "4".
		multipartEntity.addPart("adPositionId", new StringBody("4", Charset.forName("UTF-8")));
		multipartEntity.addPart("title", new StringBody(title,Charset.forName("UTF-8")));
		multipartEntity.addPart("memo", new StringBody(remark,Charset.forName("UTF-8")));
		
		//修改广告
		if(aId!=null){
			multipartEntity.addPart("id", new StringBody(aId,Charset.forName("UTF-8")));
		}
		
		
		ContentBody file;
		if(imagePath!=null){
			file = new FileBody(new File(imagePath));
		}else{
			file = new FileBody(new File(spUtils.getImgPath()));
		}
		multipartEntity.addPart("imageFile", file);
		httpPost.setEntity(multipartEntity);
		HttpResponse response = null;
		try {
			// When execute throws, response stays null, and the check below treats that as
			// failure.
			response = httpClient.execute(httpPost);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Only HTTP 200 counts as success; any other status or a thrown request goes to the
		// failure branch.
		if (response != null && response.getStatusLine().getStatusCode() == 200) {
			// HomeActivity is started from this worker thread before message 2 is sent to close
			// this screen.
			startActivity(new Intent(mContext, HomeActivity.class));
			isPostFinish = true;
			if (handler != null)
				handler.sendEmptyMessage(2);
			System.out.println("-->success");
		} else {
			isPostFinish = true;
			if (handler != null)
				handler.sendEmptyMessage(1);
			System.out.println("-->failure");
		}
		// The connections are released after either outcome.
		httpClient.getConnectionManager().shutdown();
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:// 发布失败
				T.showShort(mContext,
						getString(R.string.post_failure));
				DialogUtils.dismiss(mContext);
				break;
			case 2:// 发布成功
				// The crop file is removed only after a successful post; after a failure it stays
				// for a retry.
				File tmpfile = new File(
						Environment.getExternalStorageDirectory().getPath()
								+ "/" + "small.jpg");
				tmpfile.delete();
				DialogUtils.dismiss(mContext);
				finish();
				break;
			default:
				break;
			}
		};
	};
}
