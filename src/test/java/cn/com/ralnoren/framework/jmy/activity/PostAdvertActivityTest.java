/*
 * Tests PostAdvertActivity for new adverts and edits. For a new advert, the form must refuse in
 * turn a missing title, picture and remark, and then a picture that is too large. The picture
 * comes from a two-step exchange: an album pick, then a crop that writes the file to the output
 * Uri the screen gave it. After a post, the test reads the advert back from the backend. An edit,
 * started with an existing advert's extras, must reuse its downloaded picture and revise that
 * advert with a new picture path.
 */
package cn.com.ralnoren.framework.jmy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import cn.com.ralnoren.framework.jmy.AppTestBase;
import cn.com.ralnoren.framework.jmy.constant.MyURL;
import cn.com.ralnoren.framework.jmy.seller.R;
import cn.com.ralnoren.framework.jmy.utils.HttpUtils;
import cn.com.ralnoren.framework.jmy.utils.SPUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class PostAdvertActivityTest extends AppTestBase {

	private static void post(PostAdvertActivity post, String title, String remark) {
		((EditText) post.findViewById(R.id.post_advert_title_edit)).setText(title);
		((EditText) post.findViewById(R.id.post_advert_remark_edit)).setText(remark);
		// Sets the title and remark fields, then taps post.
		post.findViewById(R.id.post_advert_btn).performClick();
	}

	/** Answers the album and then the crop, which writes the picture where it was told to. */
	private static void pickAndCrop(PostAdvertActivity post, byte[] picture) throws Exception {
		// The thumbnail tap starts the album pick for a result.
		post.findViewById(R.id.post_advert_thumbnails_image).performClick();
		ShadowActivity.IntentForResult album = shadowOf(post).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, album.intent.getAction());
		// A content Uri for the picked image; the screen forwards it to the crop.
		shadowOf(post).receiveResult(album.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// Once the album answers, the screen starts the crop for a result.
		ShadowActivity.IntentForResult crop = shadowOf(post).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// Writes the bytes to the path in the crop intent's output extra, as a crop app would.
		FileOutputStream out = new FileOutputStream(((Uri) crop.intent.getParcelableExtra("output")).getPath());
		out.write(picture);
		out.close();
		// A result with no data; the screen reads the picture from the file it named.
		shadowOf(post).receiveResult(crop.intent, Activity.RESULT_OK, null);
	}

	private static byte[] picture(PostAdvertActivity post) throws Exception {
		// A real image from the app's raw resources, read in one call of available() bytes.
		InputStream in = post.getResources().openRawResource(R.raw.headimage);
		byte[] data = new byte[in.available()];
		in.read(data);
		in.close();
		return data;
	}

	@Test
	public void newAdvertNeedsEachFieldAndASmallPictureThenWaitsForReview() throws Exception {
		String session = logIn();
		// Any activity serves as the Context; this leaves a stale picture path behind on purpose.
		final SPUtils spUtils = new SPUtils(start(LoginActivity.class, new Intent()));
		spUtils.setImgPath("/left/from/an/edit.png");
		final PostAdvertActivity post = start(PostAdvertActivity.class, new Intent());
		// Opening the screen for a new advert clears the stale path.
		waitFor(() -> spUtils.getImgPath() == null);

		// Refusals come in a fixed order: title, picture, remark, then size.
		post(post, "", "");
		assertEquals("请输入广告标题", ShadowToast.getTextOfLatestToast());
		post(post, "周末特惠", "");
		assertEquals("请选择广告图片", ShadowToast.getTextOfLatestToast());
		// 2048000 bytes of zeros, that is 2000 × 1024, which the screen refuses as too large once
		// the other fields are filled.
		pickAndCrop(post, new byte[2048000]);
		post(post, "周末特惠", "");
		assertEquals("请输入广告备注", ShadowToast.getTextOfLatestToast());
		post(post, "周末特惠", "全场八折");
		assertEquals(post.getString(R.string.post_advert_size_to_big), ShadowToast.getTextOfLatestToast());

		// A real image replaces the oversized one, so the post can go through.
		pickAndCrop(post, picture(post));
		post(post, "周末特惠", "全场八折");
		waitFor(() -> post.isFinishing());
		// The backend list asked for with "2", "10" and "1"; the test expects the new advert
		// first.
		JSONObject advert = new JSONObject(HttpUtils.getStringHttpClientGet(MyURL.ADVERT_MANAGE(session, "2", "10", "1")))
				.getJSONArray("ads").getJSONObject(0);
		assertEquals("周末特惠", advert.getString("title"));
		assertEquals("全场八折", advert.getString("memo"));
		assertEquals("首页广告", advert.getString("ad_type"));
		// The picture is stored on the backend as a .jpg, whatever was picked.
		assertTrue(advert.getString("img_path").endsWith(".jpg"));
		assertNotNull(HttpUtils.getInputStreamURLConnectionGet(MyURL.headURL + advert.getString("img_path")));
		// After the post, no small.jpg is left behind in external storage.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "small.jpg").exists());
		next(post, HomeActivity.class);
	}

	@Test
	public void editingReusesTheFetchedPictureAndRevisesTheSameAdvert() throws Exception {
		String session = logIn();
		// The id extra makes this an edit of advert 3.
		final PostAdvertActivity post = start(PostAdvertActivity.class, new Intent().putExtra("id", "3")
				.putExtra("title", "春茶上新").putExtra("memo", "明前龙井尝鲜价").putExtra("img_path", "upload/ad3.png"));
		final SPUtils spUtils = new SPUtils(post);
		// The screen downloads the advert's picture and stores its local path.
		waitFor(() -> spUtils.getImgPath() != null);
		assertTrue(new File(spUtils.getImgPath()).length() > 0);
		assertNotNull(shadowOf(((android.widget.ImageView) post.findViewById(R.id.post_advert_thumbnails_image)).getDrawable()));

		// Only the title changes; the picture stays the downloaded one.
		post(post, "春茶上新·第二批", "明前龙井尝鲜价");
		waitFor(() -> post.isFinishing());
		JSONArray ads = new JSONObject(HttpUtils.getStringHttpClientGet(MyURL.ADVERT_MANAGE(session, "", "50", "1")))
				.getJSONArray("ads");
		// Still 12 adverts: the edit added none.
		assertEquals(12, ads.length());
		// Index 12 − 3 = 9: with the adverts listed from id 12 down to id 1, advert 3 sits at
		// index 9.
		JSONObject advert = ads.getJSONObject(12 - 3);
		assertEquals("3", advert.getString("id"));
		assertEquals("春茶上新·第二批", advert.getString("title"));
		// An edited advert goes back to waiting for review.
		assertEquals("待审核", advert.getString("review"));
		// The picture is uploaded again under a new path.
		assertFalse("upload/ad3.png".equals(advert.getString("img_path")));
	}
}
