/*
 * Shows one news item in a WebView, loading the URL that MyURL.NEWS_DETAILS builds from the stored
 * session id and the "id" extra passed by the launching screen. The activity registers with
 * MyApplication so that logout closes it.
 */
package cn.com.ralnoren.framework.jmy.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import cn.com.ralnoren.framework.jmy.constant.MyURL;
import cn.com.ralnoren.framework.jmy.seller.MyApplication;
import cn.com.ralnoren.framework.jmy.seller.R;
import cn.com.ralnoren.framework.jmy.utils.SPUtils;

/**
 * 新闻详情，网页内容
 */
public class NewsDetailsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_news_details);
		MyApplication.getInstance().addActivity(this);
		WebView webView = (WebView) findViewById(R.id.news_details_webview);
		webView.loadUrl(MyURL.NEWS_DETAILS(new SPUtils(this).getSessId(), getIntent().getStringExtra("id")));
	}
}
