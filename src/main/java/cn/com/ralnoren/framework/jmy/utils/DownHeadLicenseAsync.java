/*
 * Resolves an image path to a local file in the background and shows it on the main thread. An
 * existing local file is used as is. Otherwise the path is appended to MyURL.headURL, downloaded
 * into JMYSellerData on external storage under its last path segment, and the saved absolute path
 * is returned. onPostExecute stores the path in SPUtils according to type and decodes it into the
 * ImageView; null means nothing was found or the download failed.
 */
package cn.com.ralnoren.framework.jmy.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;

import cn.com.ralnoren.framework.jmy.constant.MyURL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 下载服务器上的图片到JMYSellerData并显示（手机上已有的文件直接显示），同时记录本地路径：
 * type 0 广告图片（setImgPath），1 头像（setHeadImg），2 营业执照（setLicenseImg），3 只显示
 */
public class DownHeadLicenseAsync extends AsyncTask<Void, Void, String> {
	private Context context;
	private ImageView imageView;
	private String path;
	private int type;

	public DownHeadLicenseAsync(Context context, ImageView imageView, String path, int type) {
		this.context = context;
		this.imageView = imageView;
		this.path = path;
		this.type = type;
	}

	@Override
	protected String doInBackground(Void... params) {
		if (path == null) {
			return null;
		}
		if (new File(path).isFile()) {
			return path;
		}
		try {
			File folder = new File(Environment.getExternalStorageDirectory() + "/JMYSellerData");
			folder.mkdirs();
			// E.g. path img/a.jpg is saved as JMYSellerData/a.jpg; server files with the same last
			// segment overwrite each other.
			File file = new File(folder, path.substring(path.lastIndexOf("/") + 1));
			InputStream is = HttpUtils.getInputStreamURLConnectionGet(MyURL.headURL + path);
			if (is == null) {
				return null;
			}
			FileOutputStream fos = new FileOutputStream(file);
			byte[] bys = new byte[4096];
			int len;
			while ((len = is.read(bys)) != -1) {
				fos.write(bys, 0, len);
			}
			fos.close();
			is.close();
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String file) {
		SPUtils spUtils = new SPUtils(context);
		if (type == 0) {
			// For type 0 the path is stored even when it is null, because this runs before the
			// null check.
			spUtils.setImgPath(file);
		}
		if (file == null) {
			return;
		}
		if (type == 1) {
			spUtils.setHeadImg(file);
		} else if (type == 2) {
			spUtils.setLicenseImg(file);
		}
		// Type 3, or any type other than 1 and 2, only displays the image.
		imageView.setImageBitmap(BitmapFactory.decodeFile(file));
	}
}
