package cn.com.ralnoren.framework.jmy.seller;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;

import cn.com.ralnoren.framework.jmy.AppTestBase;

public class TestActivityTest extends AppTestBase {

	@Test
	public void opensWithItsLayout() {
		TestActivity test = start(TestActivity.class, new Intent());
		assertTrue(((ViewGroup) test.findViewById(android.R.id.content)).getChildAt(0) instanceof LinearLayout);
	}
}
