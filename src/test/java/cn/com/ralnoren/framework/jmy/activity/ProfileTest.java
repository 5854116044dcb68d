/*
 * Tests RevampPersonInfoActivity's save: field checks, the picture size limit, the default
 * pictures sent when none is stored, picks that bring no picture, and leaving the screen
 * mid-request. Most tests open the edit screen as the profile screen would, from the intent its
 * edit button starts, and wait for its pictures. The static helpers here are shared with
 * PersonalCenterTest. texts joins fields, pick answers the album through a mocked media store, and
 * leaveDuringRequest holds the backend's reply while the screen is destroyed.
 */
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
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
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
import java.util.Map;

public class ProfileTest extends AppTestBase {
	/**
	 * Same field order as EDIT_FIELDS, so joined texts of both screens compare directly.
	 */
	static final int[] INFO_FIELDS = { R.id.person_info_supplier_name, R.id.person_info_supplier_nick, R.id.person_info_contact_people,
			R.id.person_info_phone, R.id.person_info_landline, R.id.person_info_email, R.id.person_info_address };
	static final int[] EDIT_FIELDS = { R.id.person_info_revamp_supplier_name, R.id.person_info_revamp_supplier_nick,
			R.id.person_info_revamp_contact_people, R.id.person_info_revamp_phone, R.id.person_info_revamp_landline_number,
			R.id.person_info_revamp_email, R.id.person_info_revamp_address };

	/**
	 * A fresh folder for each test, removed after it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Joins the texts in the order of ids, for example fields "a" and "b" give "a|b".
	 */
	static String texts(Activity activity, int... ids) {
		String[] texts = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			texts[i] = ((TextView) activity.findViewById(ids[i])).getText().toString();
		}
		return String.join("|", texts);
	}

	/**
	 * Sets the text of any TextView, EditTexts included.
	 */
	static void setText(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Taps the picture, answers the album with the file, whose path the media store gives, and waits for its preview. */
	static void pick(Activity edit, int picture, File file) throws Exception {
		// The current drawable is kept so the wait below can tell when the preview changes.
		final ImageView view = (ImageView) edit.findViewById(picture);
		final Drawable shown = view.getDrawable();
		view.performClick();
		Intent album = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, album.getAction());
		// A Uri built from the file name, for which the cursor below is registered.
		Uri uri = Uri.parse("content://album/" + file.getName());
		RoboCursor cursor = new RoboCursor();
		// The screen resolves the Uri through the content resolver and reads the DATA column to
		// get the file path.
		cursor.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
		cursor.setResults(new Object[][] { { file.getPath() } });
		shadowOf(edit.getContentResolver()).setCursor(uri, cursor);
		shadowOf(edit).receiveResult(album, Activity.RESULT_OK, new Intent().setData(uri));
		// Waits for a new drawable object; a pick that left the same object in place would time
		// out.
		waitFor(() -> view.getDrawable() != shown);
	}

	/** Waits for the edit screen to show the pictures it fetches. */
	static void waitForPictures(final Activity edit) throws Exception {
		waitFor(() -> PersonalCenterTest.shows((ImageView) edit.findViewById(R.id.person_info_revamp_head_img), "stubs/backend/img/head.png")
				&& PersonalCenterTest.shows((ImageView) edit.findViewById(R.id.person_info_revamp_license_img), "stubs/backend/img/license.png"));
	}

	/**
	 * Reads the whole file into memory.
	 */
	static byte[] read(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	static byte[] fetch(String path) throws Exception {
		// path is relative to MyURL.headURL, as the backend returns it.
		InputStream in = HttpUtils.getInputStreamURLConnectionGet(MyURL.headURL + path);
		byte[] data = in.readAllBytes();
		in.close();
		return data;
	}

	/**
	 * Taps while the stand-in holds back its replies, closes the screen once the request waits for its reply, then lets the
	 * reply come; fails if the request's thread or a message it sent crashes.
	 */
	static void leaveDuringRequest(BackendServer backend, ActivityController<? extends Activity> screen, Runnable tap) throws Exception {
		// An array so the lambda below can store the crash.
		final Throwable[] crash = new Throwable[1];
		Thread worker = null;
		// The backend is locked while the tap runs and while the screen is destroyed.
		synchronized (backend) {
			tap.run();
			// Scans every thread's stack until one has both the screen's class and an execute(
			// frame, that is the request waiting for its reply.
			while (worker == null) {
				for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
					String stack = Arrays.toString(e.getValue());
					if (stack.contains(screen.get().getClass().getName()) && stack.contains(".execute(")) {
						worker = e.getKey();
					}
				}
			}
			// The handler is set before the screen is destroyed, so a crash after that is caught.
			worker.setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
			// The screen is torn down while the reply is still held back.
			screen.pause().stop().destroy();
		}
		// Leaving the synchronized block lets the reply through; join waits for the request thread
		// to end.
		worker.join();
		// Runs the main-looper messages that the request thread posted after the screen was gone.
		waitFor(() -> true);
		if (crash[0] != null) {
			// Fails the test with the crash as the cause.
			throw new AssertionError(crash[0]);
		}
	}

	/** Opens the profile, taps its edit button once its pictures are stored, and returns the edit screen's intent. */
	private Intent editIntent() throws Exception {
		logIn();
		final PersonInformationActivity info = start(PersonInformationActivity.class, new Intent());
		final SPUtils spUtils = new SPUtils(info);
		// The profile screen stores the license path and writes the head file; the edit button
		// needs both.
		waitFor(() -> spUtils.getLicenseImg() != null && new File(spUtils.getHeadImg()).exists());
		info.findViewById(R.id.person_info_revamp).performClick();
		// Returns the intent without starting it, so callers can change it or build the screen
		// themselves.
		return shadowOf(info).getNextStartedActivity();
	}

	/** Opens the edit screen from the profile, once its pictures are fetched. */
	private RevampPersonInfoActivity openEdit() throws Exception {
		RevampPersonInfoActivity edit = start(RevampPersonInfoActivity.class, editIntent());
		waitForPictures(edit);
		return edit;
	}

	/**
	 * Taps save and checks the message it shows for that refusal.
	 */
	private void save(Activity edit, int message) {
		edit.findViewById(R.id.revamp_person_info_save).performClick();
		assertEquals(edit.getString(message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyFieldsABadEmailAndABadMobileNumberAreRefused() throws Exception {
		RevampPersonInfoActivity edit = openEdit();
		// messages pair by index with EDIT_FIELDS.
		int[] messages = { R.string.input_supplier_name, R.string.input_supplier_nick, R.string.input_contact_people, R.string.input_phone,
				R.string.input_landline, R.string.input_email, R.string.input_address };
		for (int i = 0; i < EDIT_FIELDS.length; i++) {
			// Blanks one field at a time and restores it, so each refusal comes from that field
			// alone.
			String text = texts(edit, EDIT_FIELDS[i]);
			setText(edit, EDIT_FIELDS[i], " ");
			save(edit, messages[i]);
			setText(edit, EDIT_FIELDS[i], text);
		}
		// An email with no @.
		setText(edit, R.id.person_info_revamp_email, "supplier.example.com");
		save(edit, R.string.email_format);
		setText(edit, R.id.person_info_revamp_email, "supplier@example.com");
		// A landline-style number in the mobile field is refused.
		setText(edit, R.id.person_info_revamp_phone, "010-88886666");
		save(edit, R.string.phone_format);
		// No refusal ended the screen.
		assertFalse(edit.isFinishing());
	}

	@Test
	public void aPictureOver2000KbIsRefused() throws Exception {
		RevampPersonInfoActivity edit = openEdit();
		File big = new File(folder.getRoot(), "big.png");
		// The copy keeps the real image's start; the file is then extended past it.
		Files.copy(new File("stubs/backend/img/goods1.png").toPath(), big.toPath());
		RandomAccessFile file = new RandomAccessFile(big, "rw");
		// 2000 × 1024 + 1 = 2048001 bytes, one byte over 2000 KB.
		file.setLength(2000 * 1024 + 1);
		file.close();
		// An oversized head picture is refused.
		pick(edit, R.id.person_info_revamp_head_img, big);
		save(edit, R.string.post_advert_size_to_big);
		// The head is set back to a normal file, so only the license is oversized below.
		pick(edit, R.id.person_info_revamp_head_img, new File("stubs/backend/img/goods1.png").getAbsoluteFile());
		pick(edit, R.id.person_info_revamp_license_img, big);
		save(edit, R.string.post_advert_size_to_big);
		assertFalse(edit.isFinishing());
	}

	@Test
	public void withNoPictureTheDefaultRawPicturesAreSent() throws Exception {
		final RevampPersonInfoActivity edit = openEdit();
		SPUtils spUtils = new SPUtils(edit);
		// With no stored paths, the screen sends its raw default pictures.
		spUtils.setHeadImg(null);
		spUtils.setLicenseImg(null);
		edit.findViewById(R.id.revamp_person_info_save).performClick();
		waitFor(edit::isFinishing);
		// The result code the screen sets after this save.
		assertEquals(6007, shadowOf(edit).getResultCode());
		JSONObject profile = new JSONObject(HttpUtils.getStringHttpClientGet(MyURL.PERSON_INFO_SHOW + spUtils.getSessId()));
		// The backend now serves R.raw.headimage as the head picture and R.raw.defaultimage as the
		// license.
		assertArrayEquals(edit.getResources().openRawResource(R.raw.headimage).readAllBytes(), fetch(profile.getString("head_img")));
		assertArrayEquals(edit.getResources().openRawResource(R.raw.defaultimage).readAllBytes(), fetch(profile.getString("license_img")));
	}

	@Test
	public void aPickWithNoPictureOrNoPathKeepsTheStoredPicture() throws Exception {
		RevampPersonInfoActivity edit = openEdit();
		// A cursor whose DATA column holds null, so the Uri resolves to no path.
		RoboCursor noPath = new RoboCursor();
		noPath.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
		noPath.setResults(new Object[][] { { null } });
		shadowOf(edit.getContentResolver()).setCursor(Uri.parse("content://album/none"), noPath);
		// Two picks: a result with no Uri, and a Uri that resolves to no path.
		for (Intent result : new Intent[] { new Intent(), new Intent().setData(Uri.parse("content://album/none")) }) {
			edit.findViewById(R.id.person_info_revamp_head_img).performClick();
			// Answers the album intent that the tap just started.
			shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, result);
		}
		edit.findViewById(R.id.revamp_person_info_save).performClick();
		waitFor(edit::isFinishing);
		// Neither pick changed the head file that is stored and returned with the result.
		assertEquals(new SPUtils(edit).getHeadImg(), shadowOf(edit).getResultIntent().getStringExtra("headFile"));
	}

	@Test
	public void withNoHeadPictureNameTheSaveGoesThrough() throws Exception {
		// The edit intent with no head picture name.
		RevampPersonInfoActivity edit = start(RevampPersonInfoActivity.class, editIntent().putExtra("head_img", (String) null));
		edit.findViewById(R.id.revamp_person_info_save).performClick();
		waitFor(edit::isFinishing);
		assertEquals(6007, shadowOf(edit).getResultCode());
	}

	@Test
	public void aDefaultPictureThatCannotBeWrittenFailsTheSave() throws Exception {
		final RevampPersonInfoActivity edit = openEdit();
		new SPUtils(edit).setHeadImg(null);
		ShadowEnvironment.setExternalStorageDirectory(folder.newFile("card").toPath());// a file: nothing can be written under it
		edit.findViewById(R.id.revamp_person_info_save).performClick();
		// The save fails once the screen finds it cannot write the default picture.
		waitFor(() -> edit.getString(R.string.revamp_person_info_failure).equals(ShadowToast.getTextOfLatestToast()));
		// The screen stays open after the failure.
		assertFalse(edit.isFinishing());
	}

	@Test
	public void leavingWhileTheSaveRunsDoesNotCrash() throws Exception {
		// Built through a controller, so leaveDuringRequest can pause, stop and destroy it.
		final ActivityController<RevampPersonInfoActivity> edit = Robolectric.buildActivity(RevampPersonInfoActivity.class, editIntent()).setup();
		waitForPictures(edit.get());
		// The tap that starts the save request.
		leaveDuringRequest(backend, edit, () -> edit.get().findViewById(R.id.revamp_person_info_save).performClick());
	}
}
