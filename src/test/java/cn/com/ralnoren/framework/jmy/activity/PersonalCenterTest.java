/*
 * Tests the personal center tab of HomeActivity and the profile screens reached from it. shows
 * tells whether an ImageView holds a bitmap decoded from a file with the same bytes as a given
 * file. One test follows a nickname and head picture edit through RevampPersonInfoActivity and
 * PersonInformationActivity back to the home tab. Because Robolectric does not route activity
 * results by itself, the test passes each finished screen's result to its caller with
 * receiveResult. ProfileTest supplies the field lists and the file, text and pick helpers.
 */
package cn.com.ralnoren.framework.jmy.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;

import cn.com.ralnoren.framework.jmy.AppTestBase;
import cn.com.ralnoren.framework.jmy.constant.MyURL;
import cn.com.ralnoren.framework.jmy.seller.R;
import cn.com.ralnoren.framework.jmy.utils.HttpUtils;

import java.io.File;
import java.util.Arrays;

public class PersonalCenterTest extends AppTestBase {

	/**
	 * Starts a new HomeActivity and switches to the fourth tab, the personal center.
	 */
	private HomeActivity openPersonalCenter() throws Exception {
		HomeActivity home = start(HomeActivity.class, new Intent());
		home.findViewById(R.id.home_radio4).performClick();
		waitFor(() -> true);
		return home;
	}

	/** Whether the view shows a picture read from a file with the given file's bytes. */
	static boolean shows(ImageView view, String file) throws Exception {
		// false for a null drawable and for any drawable that is not a bitmap.
		if (!(view.getDrawable() instanceof BitmapDrawable)) {
			return false;
		}
		// Robolectric records the path a bitmap was decoded from; null when it came from
		// elsewhere.
		String shown = shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromPath();
		// Bytes are compared, not paths, so a copy of the expected file stored elsewhere still
		// matches.
		return shown != null && Arrays.equals(ProfileTest.read(new File(shown)), ProfileTest.read(new File(file)));
	}

	@Test
	public void showsTheStoredProfileAndItsButtonsOpenTheirScreens() throws Exception {
		logIn();
		HomeActivity home = openPersonalCenter();
		final ImageView head = (ImageView) home.findViewById(R.id.person_center_head_img);
		final ImageView rank = (ImageView) home.findViewById(R.id.person_center_rank_img);
		// The head picture must be the seeded head.png; the rank picture only has to be present.
		waitFor(() -> shows(head, "stubs/backend/img/head.png") && rank.getDrawable() != null);
		assertEquals("鲜果坊", ProfileTest.texts(home, R.id.person_center_nick_name));
		// buttons and screens pair by index.
		int[] buttons = { R.id.person_center_info, R.id.personal_center_revamp_password, R.id.person_center_postAdvert };
		Class<?>[] screens = { PersonInformationActivity.class, RevampPasswordActivity.class, PostAdvertActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			// Each tap only records the intent; getNextStartedActivity takes it off the queue, so
			// the next loop round sees the next tap's intent.
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void profileEditReachesTheBackendTheProfileAndThePersonalCenter() throws Exception {
		String session = logIn();
		HomeActivity home = openPersonalCenter();
		home.findViewById(R.id.person_center_info).performClick();
		final PersonInformationActivity info = next(home, PersonInformationActivity.class);
		waitFor(() -> shows((ImageView) info.findViewById(R.id.person_info_head), "stubs/backend/img/head.png")
				&& shows((ImageView) info.findViewById(R.id.person_info_license), "stubs/backend/img/license.png"));
		// The seeded profile joined with "|" in INFO_FIELDS order: name, nick, contact, phone,
		// landline, email, address.
		String seeded = "鲜果坊农产品有限公司|鲜果坊|张伟|13800138000|010-88886666|supplier@example.com|北京市朝阳区建国路88号";
		assertEquals(seeded, ProfileTest.texts(info, ProfileTest.INFO_FIELDS));

		info.findViewById(R.id.person_info_revamp).performClick();
		final RevampPersonInfoActivity edit = next(info, RevampPersonInfoActivity.class);
		// The edit screen fetches its pictures first; editing before they arrive could race with
		// them.
		ProfileTest.waitForPictures(edit);
		assertEquals(seeded, ProfileTest.texts(edit, ProfileTest.EDIT_FIELDS));
		ProfileTest.setText(edit, R.id.person_info_revamp_supplier_nick, "果园");
		// Absolute, so the path the mocked media store returns can be opened from any working
		// directory.
		File picture = new File("stubs/backend/img/goods1.png").getAbsoluteFile();
		ProfileTest.pick(edit, R.id.person_info_revamp_head_img, picture);
		edit.findViewById(R.id.revamp_person_info_save).performClick();
		// The edit screen finishes once the backend has answered the save.
		waitFor(edit::isFinishing);
		// Hands the edit screen's result code and intent to the profile screen's onActivityResult.
		shadowOf(info).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// Only the nickname differs from the seeded text.
		String edited = "鲜果坊农产品有限公司|果园|张伟|13800138000|010-88886666|supplier@example.com|北京市朝阳区建国路88号";
		assertEquals(edited, ProfileTest.texts(info, ProfileTest.INFO_FIELDS));

		JSONObject profile = new JSONObject(HttpUtils.getStringHttpClientGet(MyURL.PERSON_INFO_SHOW + session));
		// The keys are in INFO_FIELDS order, so field i of the "|"-split string is the expected
		// value for key i.
		String[] keys = { "name", "nick", "contactor", "phone", "tel", "email", "addr" };
		for (int i = 0; i < keys.length; i++) {
			assertEquals(edited.split("\\|")[i], profile.getString(keys[i]));
		}
		// The backend now serves the picked file as the head picture; the license below is
		// unchanged.
		assertArrayEquals(ProfileTest.read(picture), ProfileTest.fetch(profile.getString("head_img")));
		assertArrayEquals(ProfileTest.read(new File("stubs/backend/img/license.png")), ProfileTest.fetch(profile.getString("license_img")));

		info.findViewById(R.id.person_info_back).performClick();
		assertTrue(info.isFinishing());
		// Passes the profile screen's result on to the home tab, as Android would on return.
		shadowOf(home).receiveResult(info.getIntent(), shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		assertEquals("果园", ProfileTest.texts(home, R.id.person_center_nick_name));
		// The home tab now shows the picked picture, read from a file with the same bytes.
		assertTrue(shows((ImageView) home.findViewById(R.id.person_center_head_img), picture.getPath()));
	}

	@Test
	public void aNewHomeScreenShowsTheHeadPictureThatTheProfileScreenStored() throws Exception {
		logIn();
		HomeActivity home = openPersonalCenter();
		home.findViewById(R.id.person_center_info).performClick();
		final PersonInformationActivity info = next(home, PersonInformationActivity.class);
		waitFor(() -> shows((ImageView) info.findViewById(R.id.person_info_head), "stubs/backend/img/head.png"));
		// A second HomeActivity, created after the profile screen stored the head picture; it must
		// show that picture too.
		final ImageView head = (ImageView) openPersonalCenter().findViewById(R.id.person_center_head_img);
		waitFor(() -> shows(head, "stubs/backend/img/head.png"));
	}
}
