package cn.com.ralnoren.framework.jmy.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

import cn.com.ralnoren.framework.jmy.AppTestBase;
import cn.com.ralnoren.framework.jmy.constant.MyURL;
import cn.com.ralnoren.framework.jmy.seller.R;
import cn.com.ralnoren.framework.jmy.utils.HttpUtils;
import cn.com.ralnoren.framework.jmy.utils.SPUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

public class ProfileTest extends AppTestBase {
	static final int[] INFO_FIELDS = { R.id.person_info_supplier_name, R.id.person_info_supplier_nick, R.id.person_info_contact_people,
			R.id.person_info_phone, R.id.person_info_landline, R.id.person_info_email, R.id.person_info_address };
	static final int[] EDIT_FIELDS = { R.id.person_info_revamp_supplier_name, R.id.person_info_revamp_supplier_nick,
			R.id.person_info_revamp_contact_people, R.id.person_info_revamp_phone, R.id.person_info_revamp_landline_number,
			R.id.person_info_revamp_email, R.id.person_info_revamp_address };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static String texts(Activity activity, int... ids) {
		String[] texts = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			texts[i] = ((TextView) activity.findViewById(ids[i])).getText().toString();
		}
		return String.join("|", texts);
	}

	static void setText(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Taps the picture, answers the album with the file, whose path the media store gives, and waits for its preview. */
	static void pick(Activity edit, int picture, File file) throws Exception {
		final ImageView view = (ImageView) edit.findViewById(picture);
		final Drawable shown = view.getDrawable();
		view.performClick();
		Intent album = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, album.getAction());
		Uri uri = Uri.parse("content://album/" + file.getName());
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
		cursor.setResults(new Object[][] { { file.getPath() } });
		shadowOf(edit.getContentResolver()).setCursor(uri, cursor);
		shadowOf(edit).receiveResult(album, Activity.RESULT_OK, new Intent().setData(uri));
		waitFor(() -> view.getDrawable() != shown);
	}

	/** Waits for the edit screen to show the pictures it fetches. */
	static void waitForPictures(final Activity edit) throws Exception {
		waitFor(() -> PersonalCenterTest.shows((ImageView) edit.findViewById(R.id.person_info_revamp_head_img), "stubs/backend/img/head.png")
				&& PersonalCenterTest.shows((ImageView) edit.findViewById(R.id.person_info_revamp_license_img), "stubs/backend/img/license.png"));
	}

	static byte[] read(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	static byte[] fetch(String path) throws Exception {
		InputStream in = HttpUtils.getInputStreamURLConnectionGet(MyURL.headURL + path);
		byte[] data = in.readAllBytes();
		in.close();
		return data;
	}

	/** Opens the edit screen from the profile, once its pictures are fetched. */
	private RevampPersonInfoActivity openEdit() throws Exception {
		logIn();
		final PersonInformationActivity info = start(PersonInformationActivity.class, new Intent());
		final SPUtils spUtils = new SPUtils(info);
		waitFor(() -> spUtils.getLicenseImg() != null && new File(spUtils.getHeadImg()).exists());
		info.findViewById(R.id.person_info_revamp).performClick();
		RevampPersonInfoActivity edit = next(info, RevampPersonInfoActivity.class);
		waitForPictures(edit);
		return edit;
	}

	private void save(Activity edit, int message) {
		edit.findViewById(R.id.revamp_person_info_save).performClick();
		assertEquals(edit.getString(message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyFieldsABadEmailAndABadMobileNumberAreRefused() throws Exception {
		RevampPersonInfoActivity edit = openEdit();
		int[] messages = { R.string.input_supplier_name, R.string.input_supplier_nick, R.string.input_contact_people, R.string.input_phone,
				R.string.input_landline, R.string.input_email, R.string.input_address };
		for (int i = 0; i < EDIT_FIELDS.length; i++) {
			String text = texts(edit, EDIT_FIELDS[i]);
			setText(edit, EDIT_FIELDS[i], " ");
			save(edit, messages[i]);
			setText(edit, EDIT_FIELDS[i], text);
		}
		setText(edit, R.id.person_info_revamp_email, "supplier.example.com");
		save(edit, R.string.email_format);
		setText(edit, R.id.person_info_revamp_email, "supplier@example.com");
		setText(edit, R.id.person_info_revamp_phone, "010-88886666");
		save(edit, R.string.phone_format);
		assertFalse(edit.isFinishing());
	}

	@Test
	public void aPictureOver2000KbIsRefused() throws Exception {
		RevampPersonInfoActivity edit = openEdit();
		File big = new File(folder.getRoot(), "big.png");
		Files.copy(new File("stubs/backend/img/goods1.png").toPath(), big.toPath());
		RandomAccessFile file = new RandomAccessFile(big, "rw");
		file.setLength(2000 * 1024 + 1);
		file.close();
		pick(edit, R.id.person_info_revamp_head_img, big);
		save(edit, R.string.post_advert_size_to_big);
		pick(edit, R.id.person_info_revamp_head_img, new File("stubs/backend/img/goods1.png").getAbsoluteFile());
		pick(edit, R.id.person_info_revamp_license_img, big);
		save(edit, R.string.post_advert_size_to_big);
		assertFalse(edit.isFinishing());
	}

	@Test
	public void withNoPictureTheDefaultRawPicturesAreSent() throws Exception {
		final RevampPersonInfoActivity edit = openEdit();
		SPUtils spUtils = new SPUtils(edit);
		spUtils.setHeadImg(null);
		spUtils.setLicenseImg(null);
		edit.findViewById(R.id.revamp_person_info_save).performClick();
		waitFor(edit::isFinishing);
		assertEquals(6007, shadowOf(edit).getResultCode());
		JSONObject profile = new JSONObject(HttpUtils.getStringHttpClientGet(MyURL.PERSON_INFO_SHOW + spUtils.getSessId()));
		assertArrayEquals(edit.getResources().openRawResource(R.raw.headimage).readAllBytes(), fetch(profile.getString("head_img")));
		assertArrayEquals(edit.getResources().openRawResource(R.raw.defaultimage).readAllBytes(), fetch(profile.getString("license_img")));
	}
}
