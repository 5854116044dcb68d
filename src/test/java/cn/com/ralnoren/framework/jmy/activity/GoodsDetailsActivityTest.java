/*
 * Tests the goods details screen against the goods seeded in BackendServer. Good 4 must fill every
 * field. Good 6's introduction must carry one picture scaled to the screen width. An unknown id
 * must end the loading dialog with a failure toast.
 */
package cn.com.ralnoren.framework.jmy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.ralnoren.framework.jmy.AppTestBase;
import cn.com.ralnoren.framework.jmy.seller.R;

public class GoodsDetailsActivityTest extends AppTestBase {

	/**
	 * Reads a TextView's text as a plain String for comparison.
	 */
	private static String text(GoodsDetailsActivity details, int id) {
		return ((TextView) details.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheGoodFromTheBackend() throws Exception {
		logIn();
		// Id 4 is a seeded good whose fields are listed below.
		final GoodsDetailsActivity details = start(GoodsDetailsActivity.class, new Intent().putExtra("id", "4"));
		// The text and the picture arrive separately, so the test waits for both before reading
		// any field.
		waitFor(() -> text(details, R.id.goods_detatils_textview).length() > 0
				&& ((ImageView) details.findViewById(R.id.goods_details_image)).getDrawable() != null);
		// ids and texts pair by index; a field added to one array needs its text at the same place
		// in the other.
		int[] ids = { R.id.goods_details_name, R.id.goods_details_sn, R.id.goods_details_inventory, R.id.goods_details_trade_price,
				R.id.goods_details_suggest_price, R.id.goods_details_gross_profit_rate, R.id.goods_details_class,
				R.id.goods_details_brand, R.id.goods_details_supply, R.id.goods_details_memo, R.id.goods_detatils_textview };
		String[] texts = { "五常稻花香大米 10kg", "商品编号：SN1004", "共200件", "￥129.00", "￥149.00", "10.0%", "米面粮油", "北田", "全国配送",
				"东北好米", "五常大米颗粒饱满，米香浓郁。" };
		for (int i = 0; i < ids.length; i++) {
			// trim, because the screen may pad the text it shows.
			assertEquals(texts[i], text(details, ids[i]).trim());
		}
	}

	@Test
	public void showsASmallPictureOfTheIntroduction() throws Exception {
		logIn();
		// Good 6's introduction carries one embedded picture.
		final GoodsDetailsActivity details = start(GoodsDetailsActivity.class, new Intent().putExtra("id", "6"));
		waitFor(() -> text(details, R.id.goods_detatils_textview).length() > 0);
		Spanned introduction = (Spanned) ((TextView) details.findViewById(R.id.goods_detatils_textview)).getText();
		// Collects every ImageSpan across the whole text.
		ImageSpan[] pictures = introduction.getSpans(0, introduction.length(), ImageSpan.class);
		assertEquals(1, pictures.length);
		// the picture is drawn across the screen, as the goods' picture is
		assertEquals(details.getResources().getDisplayMetrics().widthPixels, pictures[0].getDrawable().getBounds().width());
	}

	@Test
	public void aGoodThatCannotBeHadEndsTheLoadingAndSaysSo() throws Exception {
		logIn();
		// Id 99 is not in the seed, so the backend has no good to return.
		start(GoodsDetailsActivity.class, new Intent().putExtra("id", "99"));
		waitFor(() -> "加载失败".equals(ShadowToast.getTextOfLatestToast()));
		// The latest dialog is the loading one; it must be closed even though the load failed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
