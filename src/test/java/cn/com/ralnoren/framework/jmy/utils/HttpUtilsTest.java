package cn.com.ralnoren.framework.jmy.utils;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.InputStream;

import org.junit.Test;

import cn.com.ralnoren.framework.jmy.AppTestBase;
import cn.com.ralnoren.framework.jmy.constant.MyURL;

public class HttpUtilsTest extends AppTestBase {

	@Test
	public void sharedClientStillWorksAfterANotFoundReply() throws Exception {
		assertNull(HttpUtils.getInputStreamClient(MyURL.headURL + "upload/none.png"));
		InputStream is = HttpUtils.getInputStreamClient(MyURL.headURL + "upload/head.png");
		assertNotNull(is);
		HttpUtils.getString(is);
	}
}
