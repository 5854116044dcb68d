/*
 * Shows a title-less activity whose content comes from the activity_test layout resource.
 */
package cn.com.ralnoren.framework.jmy.seller;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

public class TestActivity extends Activity {

	public static ImageView div_tv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws an exception.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_test);
	}
}
