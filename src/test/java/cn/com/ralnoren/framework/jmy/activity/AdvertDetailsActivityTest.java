/*
 * Tests the advert details screen. In the first test the screen is reached by tapping a home list
 * row: it must show that row's fields, and after a confirmed delete it finishes and the advert is
 * gone from the backend. In the second it is started with extras, and its edit button must open
 * PostAdvertActivity filled from them.
 */
package cn.com.ralnoren.framework.jmy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.ralnoren.framework.jmy.AppTestBase;
import cn.com.ralnoren.framework.jmy.constant.MyURL;
import cn.com.ralnoren.framework.jmy.fragment.OneAllADFragment;
import cn.com.ralnoren.framework.jmy.seller.R;
import cn.com.ralnoren.framework.jmy.utils.HttpUtils;

import java.util.Map;

public class AdvertDetailsActivityTest extends AppTestBase {

	@Test
	public void tappedRowShowsItsAdvertAndConfirmedDeleteRemovesIt() throws Exception {
		// The session is kept for the backend query made after the delete.
		String session = logIn();
		HomeActivity home = start(HomeActivity.class, new Intent());
		// The fragment's static list view is filled by a reply from a worker thread, so the test
		// polls until it has rows.
		waitFor(() -> OneAllADFragment.listview != null && OneAllADFragment.listview.getChildCount() > 0);
		// The expected values come from the row's own map, taken before the tap, at position 1.
		Map<String, String> row = OneAllADFragment.list.get(1);
		// Position 1 and id 1, matching the row read above.
		OneAllADFragment.listview.performItemClick(OneAllADFragment.listview.getChildAt(1), 1, 1);
		final AdvertDetailsActivity details = next(home, AdvertDetailsActivity.class);
		assertEquals(row.get("title"), ((TextView) details.findViewById(R.id.advert_details_title)).getText());
		assertEquals("首页广告", ((TextView) details.findViewById(R.id.advert_details_type)).getText());
		TextView state = (TextView) details.findViewById(R.id.advert_details_state);
		// The review state and its green colour for an advert that has passed review.
		assertEquals("已审核", state.getText());
		assertEquals(Color.parseColor("#37B94C"), state.getCurrentTextColor());

		details.findViewById(R.id.advert_details_delete).performClick();
		// In this dialog the negativeButton is the one that confirms the delete.
		ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
		waitFor(() -> details.isFinishing());
		assertEquals(details.getString(R.string.delete_successful), ShadowToast.getTextOfLatestToast());
		// Checks the raw JSON of the advert list, asked for with "", "50" and "1", for the exact
		// "id":"<id>" pair of the deleted row.
		assertFalse(HttpUtils.getStringHttpClientGet(MyURL.ADVERT_MANAGE(session, "", "50", "1"))
				.contains("\"id\":\"" + row.get("id") + "\""));
		// After the delete, the details screen starts HomeActivity.
		next(details, HomeActivity.class);
	}

	@Test
	public void editOpensThePostScreenFilledIn() throws Exception {
		logIn();
		// Extras of the same keys that a list row passes, here with a review state other than
		// passed.
		AdvertDetailsActivity details = start(AdvertDetailsActivity.class, new Intent().putExtra("id", "3")
				.putExtra("title", "春茶上新").putExtra("memo", "明前龙井尝鲜价").putExtra("img_path", "upload/ad3.png")
				.putExtra("ad_type", "首页广告").putExtra("create_date", "2024-03-05").putExtra("review", "未通过"));
		// That review state is shown in grey.
		assertEquals(Color.parseColor("#808080"),
				((TextView) details.findViewById(R.id.advert_details_state)).getCurrentTextColor());
		details.findViewById(R.id.advert_details_compile).performClick();
		PostAdvertActivity post = next(details, PostAdvertActivity.class);
		assertEquals("春茶上新", ((EditText) post.findViewById(R.id.post_advert_title_edit)).getText().toString());
		assertEquals("明前龙井尝鲜价", ((EditText) post.findViewById(R.id.post_advert_remark_edit)).getText().toString());
		// The id is passed on, so the post screen edits advert 3 and does not create a new one.
		assertEquals("3", post.getIntent().getStringExtra("id"));
	}
}
