/*
 * Binds each product record, a map of string fields from the server, to a recycled list row
 * showing its image, name, item number, price and review state. Child views are looked up once per
 * inflated row and kept in its tag through ViewHodler. getView sets every field on each call, so a
 * recycled row shows only the current record.
 */
package cn.com.ralnoren.framework.jmy.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ralnoren.framework.jmy.constant.MyURL;
import cn.com.ralnoren.framework.jmy.seller.R;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

/*** 商品管理界面 适配器*/
public class CommodityAdapter extends BaseAdapter {
    private Context context;
    private List<Map<String, String>> list;

    public CommodityAdapter(Context context, List<Map<String, String>> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than product ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHodler hodler;
        // Only new rows are inflated; recycled rows reuse the holder stored in their tag.
        if (convertView == null) {
            hodler = new ViewHodler();
            convertView = LayoutInflater.from(context).inflate(R.layout.commod_list_item, null);
            hodler.imageview = (ImageView) convertView.findViewById(R.id.commod_item_image);
            hodler.title = (TextView) convertView.findViewById(R.id.commod_item_title);
            hodler.content = (TextView) convertView.findViewById(R.id.commod_item_content);
            hodler.price = (TextView) convertView.findViewById(R.id.commod_item_price);
            hodler.state = (TextView) convertView.findViewById(R.id.commod_item_state);

            convertView.setTag(hodler);
        } else {
            hodler = (ViewHodler) convertView.getTag();
        }

        // disImg is a path relative to headURL.
        ImageLoader.getInstance().displayImage((MyURL.headURL + list.get(position).get("disImg")), hodler.imageview);
        // The literal string "null" from the server marks a missing value.
        if (!list.get(position).get("name").equals("null")) {
            hodler.title.setText(list.get(position).get("name"));
        } else {
            hodler.title.setText(""); // 复用的行不留上一个商品的文字
        }
        if (!list.get(position).get("sn").equals("null")) {
            // A sn of "A100" shows as 商品编号：A100.
            hodler.content.setText("商品编号：" + list.get(position).get("sn"));
        } else {
            hodler.content.setText("");
        }
        if (!list.get(position).get("price").equals("null")) {
            // A price of "19.90" shows as ￥19.90, with the value used as given, not reformatted.
            hodler.price.setText("￥" + list.get(position).get("price"));
        } else {
            hodler.price.setText("");
        }
        // 已审核的为“绿色”、待审核的为“红色”、未通过的为“灰色”
        if (list.get(position).get("review").equals("已审核")) {
            hodler.state.setTextColor(Color.parseColor("#37B94C"));
        } else if (list.get(position).get("review").equals("待审核")) {
            hodler.state.setTextColor(Color.RED);
        } else if (list.get(position).get("review").equals("未通过")) {
            hodler.state.setTextColor(Color.parseColor("#808080"));
        }
        // The review text is cleared for "null"; the color branches above only handle the three
        // known states.
        if (!list.get(position).get("review").equals("null")) {
            hodler.state.setText(list.get(position).get("review"));
        } else {
            hodler.state.setText("");
        }


        return convertView;
    }

    /**
     * 定义viewHodler类
     */
    private static class ViewHodler {
        /**
         * Child views of one inflated row, stored in its tag.
         */
        ImageView imageview;
        TextView title;
        TextView content;
        TextView price;
        TextView state;
    }

}
