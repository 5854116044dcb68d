package cn.com.ralnoren.framework.jmy.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import cn.com.ralnoren.framework.jmy.AppTestBase;
import cn.com.ralnoren.framework.jmy.seller.R;

public class GoodsDetailsActivityTest extends AppTestBase {

	private static String text(GoodsDetailsActivity details, int id) {
		return ((TextView) details.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheGoodFromTheBackend() throws Exception {
		logIn();
		final GoodsDetailsActivity details = start(GoodsDetailsActivity.class, new Intent().putExtra("id", "4"));
		waitFor(() -> text(details, R.id.goods_detatils_textview).length() > 0
				&& ((ImageView) details.findViewById(R.id.goods_details_image)).getDrawable() != null);
		int[] ids = { R.id.goods_details_name, R.id.goods_details_sn, R.id.goods_details_inventory, R.id.goods_details_trade_price,
				R.id.goods_details_suggest_price, R.id.goods_details_gross_profit_rate, R.id.goods_details_class,
				R.id.goods_details_brand, R.id.goods_details_supply, R.id.goods_details_memo, R.id.goods_detatils_textview };
		String[] texts = { "五常稻花香大米 10kg", "商品编号：SN1004", "共200件", "￥129.00", "￥149.00", "10.0%", "米面粮油", "北田", "全国配送",
				"东北好米", "五常大米颗粒饱满，米香浓郁。" };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(texts[i], text(details, ids[i]).trim());
		}
	}
}
