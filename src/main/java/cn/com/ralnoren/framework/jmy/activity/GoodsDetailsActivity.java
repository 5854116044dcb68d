/*
 * Loads one product's details by the id passed in the Intent and fills the screen with them. A
 * worker thread fetches the JSON, copies its fields into a Bundle and posts it to the main-thread
 * handler, which fills the text views. The introduction HTML is parsed on that same worker thread
 * with this activity as the ImageGetter, so getDrawable's downloads and file caching stay off the
 * main thread. The parsed text is stored in sp and then signalled with code 819. A loading dialog
 * opens in onCreate and is closed by the details or failure message.
 */
package cn.com.ralnoren.framework.jmy.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.ralnoren.framework.jmy.constant.MyURL;
import cn.com.ralnoren.framework.jmy.seller.MyApplication;
import cn.com.ralnoren.framework.jmy.seller.R;
import cn.com.ralnoren.framework.jmy.utils.DialogUtils;
import cn.com.ralnoren.framework.jmy.utils.HttpUtils;
import cn.com.ralnoren.framework.jmy.utils.SPUtils;
import cn.com.ralnoren.framework.jmy.utils.T;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class GoodsDetailsActivity extends Activity implements ImageGetter {
	private Context mContext;
	/**
	 * Static reference to the divider image, assigned in initView and cleared in onDestroy.
	 */
	public static ImageView div_tv;
	private SPUtils spUtils;
	private String gId;
	private TextView nameText, snText, inventoryText, tradePriceText,
			suggestText, grossProfitRateText, classText, brandText, supplyText,
			memoText, spText;
	private ImageView goodsImage;
	/**
	 * Overwritten by every getDrawable call, so onDestroy recycles only the bitmap decoded last.
	 */
	private Bitmap bitmap;
	/**
	 * Written on the worker thread before code 819 is sent and read by the handler when that code
	 * arrives.
	 */
	private Spanned sp;
	/**
	 * Message codes for the handler; 546 and 819 are sent as literals alongside these.
	 */
	private final int MESSAGE_GOODS_DATAILS = 1;
	private final int MESSAGE_GOODS_DATAILS_delete_failure = 2;
	private final int MESSAGE_GOODS_DATAILS_delete_succeed = 3;
	private final int MESSAGE_GOODS_DATAILS_failure = 4;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recycled before the field is nulled so the pixel memory is released now rather than at
		// collection.
		if (bitmap != null)
			bitmap.recycle();
		// Nulling the handler makes the worker skip its sends and makes handleMessage ignore
		// anything already queued.
		handler = null;
		mContext = null;
		bitmap = null;
		div_tv = null;
		spUtils = null;
		goodsImage = null;
		nameText = null;
		snText = null;
		inventoryText = null;
		tradePriceText = null;
		suggestText = null;
		grossProfitRateText = null;
		classText = null;
		brandText = null;
		supplyText = null;
		memoText = null;
		sp = null;
		spText = null;
		System.gc();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_goods_details);
		mContext = this;
		spUtils = new SPUtils(mContext);
		DialogUtils.showDialog(mContext);
		MyApplication.getInstance().addActivity(this);
		// initView must run first because it reads gId from the Intent, which getGoodsDetails puts
		// in the URL.
		initView();
		getGoodsDetails();
	}

	private void initView() {
		spText = (TextView) findViewById(R.id.goods_detatils_textview);
		div_tv = (ImageView) findViewById(R.id.goods_details_div_line);
		goodsImage = (ImageView) findViewById(R.id.goods_details_image);
		nameText = (TextView) findViewById(R.id.goods_details_name);
		snText = (TextView) findViewById(R.id.goods_details_sn);
		tradePriceText = (TextView) findViewById(R.id.goods_details_trade_price);
		suggestText = (TextView) findViewById(R.id.goods_details_suggest_price);
		grossProfitRateText = (TextView) findViewById(R.id.goods_details_gross_profit_rate);
		inventoryText = (TextView) findViewById(R.id.goods_details_inventory);
		classText = (TextView) findViewById(R.id.goods_details_class);
		brandText = (TextView) findViewById(R.id.goods_details_brand);
		supplyText = (TextView) findViewById(R.id.goods_details_supply);
		memoText = (TextView) findViewById(R.id.goods_details_memo);
		// Makes the product image a square as wide as the screen; a 1080 px wide display gives
		// 1080 by 1080. The cast requires the image's parent to be a LinearLayout.
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) goodsImage
				.getLayoutParams();// 获取控件布局属性
		layoutParams.width = screenWidth;// 宽度为屏幕宽度
		layoutParams.height = screenWidth;// 高度等于屏幕宽度
		goodsImage.setLayoutParams(layoutParams);
		Intent it = getIntent();
		// gId stays null when there is no Intent.
		if (it != null)
			gId = it.getStringExtra("id");
	}

	public void goodsDetailsClick(View v) {
		switch (v.getId()) {
		case R.id.goods_details_back: // 返回
			finish();
			break;

		default:
			break;
		}
	}

	private void getGoodsDetails() {
		Thread thread = new Thread() {
			public void run() {
				super.run();
				try {
					String content = HttpUtils.getStringHttpClientGet(MyURL
							.GOODS_DETAILS(spUtils.getSessId(), gId));
					JSONObject js = new JSONObject(content);
					if (js.optString("msg").equals("session invalid")) {
						if (handler != null)
							handler.sendEmptyMessage(546);
					} else {
						Message msg = new Message();
						Bundle b = new Bundle();
						// getString throws on a missing key, so any absent field sends the whole
						// load to the failure branch. A JSON null comes back as the text "null",
						// which the handler checks for.
						b.putString("sn", js.getString("sn"));
						b.putString("disImg", js.getString("disImg"));
						b.putString("memo", js.getString("memo"));
						b.putString("gross", js.getString("gross"));
						b.putString("status", js.getString("status"));
						b.putString("brandId", js.getString("brandId"));
						b.putString("brandName", js.getString("brandName"));
						b.putString("id", js.getString("id"));
						b.putString("distributionName",
								js.getString("distributionName"));
						b.putString("distributionId",
								js.getString("distributionId"));
						b.putString("stock", js.getString("stock"));
						b.putString("price", js.getString("price"));
						b.putString("sugPrice", js.getString("sugPrice"));
						b.putString("name", js.getString("name"));
						b.putString("productCategoryName",
								js.getString("productCategoryName"));
						b.putString("introduction",
								js.getString("introduction"));
						b.putString("productCategoryId",
								js.getString("productCategoryId"));
						msg.setData(b);
						msg.what = MESSAGE_GOODS_DATAILS;
						if (handler != null)
							handler.sendMessage(msg);
						// Skips the HTML step when the introduction is empty or the literal
						// "null".
						if (handler != null
								&& !TextUtils.isEmpty(js
										.getString("introduction"))
								&& js.getString("introduction") != null
								&& !js.getString("introduction").equals("null")) {
							// fromHtml calls getDrawable for each img tag, so this line blocks on
							// those downloads; sp is set before 819 is sent so the handler always
							// finds it.
							sp = Html.fromHtml(js.getString("introduction"),
									GoodsDetailsActivity.this,
									null);
							if (handler != null)
								handler.sendEmptyMessage(819);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (handler != null)
						handler.sendEmptyMessage(MESSAGE_GOODS_DATAILS_failure);
				}
			};
		};
		thread.start();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Messages still queued when onDestroy nulls the handler arrive here and are ignored.
			if (handler == null) return;// onDestroy 之后到达的消息
			switch (msg.what) {
			case MESSAGE_GOODS_DATAILS:
				Bundle b = msg.getData();
				ImageLoader.getInstance().displayImage(
						MyURL.headURL + b.getString("disImg"), goodsImage);
				// Fields whose value is "null" are left untouched, so the view keeps its layout
				// text. Values get fixed affixes: stock 12 shows as 共12件, price 9.9 as ￥9.9, gross
				// 30 as 30%.
				if (!b.getString("name").equals("null"))
					nameText.setText(b.getString("name"));
				if (!b.getString("sn").equals("null"))
					snText.setText("商品编号：" + b.getString("sn"));
				if (!b.getString("stock").equals("null"))
					inventoryText.setText("共" + b.getString("stock") + "件");
				if (!b.getString("price").equals("null"))
					tradePriceText.setText("￥" + b.getString("price"));
				if (!b.getString("sugPrice").equals("null"))
					suggestText.setText("￥" + b.getString("sugPrice"));
				if (!b.getString("gross").equals("null"))
					grossProfitRateText.setText(b.getString("gross") + "%");
				if (!b.getString("productCategoryName").equals("null"))
					classText.setText(b.getString("productCategoryName"));
				if (!b.getString("brandName").equals("null"))
					brandText.setText(b.getString("brandName"));
				if (!b.getString("distributionName").equals("null"))
					supplyText.setText(b.getString("distributionName"));
				if (!b.getString("memo").equals("null"))
					memoText.setText(b.getString("memo"));
				DialogUtils.dismiss(mContext);
				break;
			case 546: // 时效
				spUtils.setLoginState(false);
				T.showLong(mContext, getResources().getString(
						R.string.login_out_time));
				startActivity(new Intent(mContext, LoginActivity.class));
				break;
			case 819: // 详情
				// Lets the introduction text scroll inside its own view.
				spText.setMovementMethod(ScrollingMovementMethod.getInstance());
				spText.setText(sp);
				break;
			case MESSAGE_GOODS_DATAILS_failure: // 获取失败
				DialogUtils.dismiss(mContext);
				T.showShort(mContext, "加载失败");
				break;
			}
		};
	};

	@Override
	public Drawable getDrawable(String source) {
		Drawable d = null;
		InputStream is1, is = null;
		bitmap = null;
		int widthPixels = getResources().getDisplayMetrics().widthPixels;
		try {
			float width = widthPixels;
			if (source != null) {
				String fileName = source.substring(source.lastIndexOf("/") + 1,
						source.length());
				String folder = Environment.getExternalStorageDirectory()
						+ "/JMYSellerData";
				String path = Environment.getExternalStorageDirectory()
						+ "/JMYSellerData/" + fileName;
				File file = new File(path);
				File fodlerFile = new File(folder);
				if (!fodlerFile.exists())
					fodlerFile.mkdirs();
				if (file.exists() && file.length() < 10000) {
					if (file.exists()) {
						file.delete();
					}
				}
				// Downloads into the new file with a 4096-byte buffer; the finally block closes
				// both streams even if a read or write fails.
				if (!file.exists()) {
					file.createNewFile();
					is1 = HttpUtils
							.getInputStreamURLConnectionGet(MyURL.headURL
									+ source);
					FileOutputStream fos = new FileOutputStream(file);
					try {
						byte bys[] = new byte[4096];
						int len = 0;
						while ((len = is1.read(bys)) != -1) {
							fos.write(bys, 0, len);
						}
						fos.flush();
					} finally {
						fos.close();
						is1.close();
					}
				}
				// A download that is still under 10000 bytes is discarded, which sends decoding
				// down the stream branch below.
				if (file.length() < 10000) {
					file.delete();
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 2 halves each dimension, so a 1600 by 1200 image decodes as 800
				// by 600.
				options.inSampleSize = 2;
				// Decodes from the cached file when it has content; otherwise decodes straight
				// from a second request without caching.
				if (file.getAbsolutePath() != null && file.length() != 0) {
					bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),
							options);
					d = new BitmapDrawable(bitmap);
				} else {
					is = HttpUtils.getInputStreamURLConnectionGet(MyURL.headURL + source);
					bitmap = BitmapFactory.decodeStream(is, null, options);
					d = new BitmapDrawable(bitmap);
					is.close();
				}
				// Scales bounds so the width fills the screen and the aspect ratio is kept: with
				// 1080 px and an intrinsic size of 400 by 300, w is 2.7 and the bounds become 1080
				// by 810.
				float w = width / d.getIntrinsicWidth();
				d.setBounds(0, 0, (int) (d.getIntrinsicWidth() * w),
						(int) (d.getIntrinsicHeight() * w));
			}
			return d;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return null;
	}

}
