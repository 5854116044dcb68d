/*
 * Binds each advert record, a map of string fields from the server, to a recycled list row showing
 * a 2:1 image, title, type with date, and a colored review state. The edit button passes the
 * record's fields to PostAdvertActivity through startActivityForResult on the hosting Activity.
 * The delete button asks for confirmation in a dialog, then deleteAdvert calls the delete endpoint
 * on a worker thread. That thread reports back through handler, which removes the record from the
 * shared list, refreshes the rows and resizes the ListView and its parent layout to fit what
 * remains.
 */
package cn.com.ralnoren.framework.jmy.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.ralnoren.framework.jmy.activity.PostAdvertActivity;
import cn.com.ralnoren.framework.jmy.constant.MyURL;
import cn.com.ralnoren.framework.jmy.seller.R;
import cn.com.ralnoren.framework.jmy.utils.DialogUtils;
import cn.com.ralnoren.framework.jmy.utils.HttpUtils;
import cn.com.ralnoren.framework.jmy.utils.SPUtils;
import cn.com.ralnoren.framework.jmy.utils.T;
import cn.com.ralnoren.framework.jmy.utils.Tools;
import cn.com.ralnoren.framework.jmy.view.CustomDialog;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 广告管理界面内的 适配器
 *
 */
public class AdvertisingAdapter extends BaseAdapter {
    /**
     * Used for inflating rows, reading resources and building dialogs; the edit button casts it to
     * Activity, so it must be one whenever that button is tapped.
     */
    private Context context;
    /**
     * Supplies the session id that is appended to the delete request.
     */
    private SPUtils spUtils;    // utils类
    /**
     * Held by reference, the same list the caller passed in, so a successful delete shrinks the
     * caller's data as well.
     */
    private List<Map<String, String>> list;
    /**
     * Parent layout that is resized after a delete; it may be null, and then only the ListView
     * height is recomputed.
     */
    private LinearLayout lineLayout;
    /**
     * ListView whose height is recomputed from its remaining children after a delete.
     */
    private ListView listview;
    /**
     * Read once at construction; each image is sized screenWidth by screenWidth / 2, so a 1080 px
     * wide screen gives a 540 px high image.
     */
    private int screenWidth;

    public AdvertisingAdapter(Context context, List<Map<String, String>> list, LinearLayout lineLayout, ListView listview) {
        this.context = context;
        this.list = list;
        this.lineLayout = lineLayout;
        this.listview = listview;
        spUtils = new SPUtils(context);

        //得到屏幕的宽度
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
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
        // The position doubles as the id, so ids shift after a row is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHodler hodler;

        // Only new rows are inflated and have their children looked up; recycled rows reuse the
        // holder stored in their tag.
        if (convertView == null) {
            hodler = new ViewHodler();
            convertView = LayoutInflater.from(context).inflate(R.layout.advertising_list_item, null);
            hodler.imageview = (ImageView) convertView.findViewById(R.id.advertising_item_image);
            hodler.title = (TextView) convertView.findViewById(R.id.advertising_item_title);
            hodler.time = (TextView) convertView.findViewById(R.id.advertising_item_time);
            hodler.state = (TextView) convertView.findViewById(R.id.advertising_item_state);
            hodler.compile = (ImageButton) convertView.findViewById(R.id.advertising_item_compile);
            hodler.delete = (ImageButton) convertView.findViewById(R.id.advertising_item_delete);

            convertView.setTag(hodler);
        } else {
            hodler = (ViewHodler) convertView.getTag();
        }

        // Set on every bind so every row keeps the 2:1 size; the params type requires the image's
        // parent in the row layout to be a RelativeLayout.
        hodler.imageview.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, (screenWidth / 2)));
        // img_path is relative and is appended to headURL before ImageLoader loads it into the
        // recycled view.
        ImageLoader.getInstance().displayImage((MyURL.headURL + list.get(position).get("img_path")), hodler.imageview);

        // The server marks missing values with the literal string "null"; such fields get empty
        // text so a recycled row does not keep the previous record's text.
        if (!list.get(position).get("title").equals("null")) {
            hodler.title.setText(list.get(position).get("title"));
        } else {
            hodler.title.setText("");
        }
        if (!list.get(position).get("ad_type").equals("null") && !list.get(position).get("create_date").equals("null")) {
            // Shown only when both type and date are present, joined by a full-width space.
            hodler.time.setText(list.get(position).get("ad_type") + "　" + list.get(position).get("create_date"));
        } else {
            hodler.time.setText("");
        }

        // 编辑广告点击事件
        hodler.compile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The editor receives this record's fields so it opens prefilled; 7008 is the
                // request code that the host Activity's onActivityResult receives back.
                Intent tent = new Intent(context, PostAdvertActivity.class);
                tent.putExtra("title", list.get(position).get("title"));
                tent.putExtra("memo", list.get(position).get("memo"));
                tent.putExtra("img_path", list.get(position).get("img_path"));
                tent.putExtra("id", list.get(position).get("id"));
                tent.putExtra("ad_type", list.get(position).get("ad_type"));
                ((Activity) context).startActivityForResult(tent, 7008);
            }
        });

        // 删除广告点击事件
        hodler.delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The record is taken at click time and held by the dialog callback, so the
                    // handler later removes this exact map.
                    final Map<String, String> item = list.get(position);
                    CustomDialog.Builder builder = DialogUtils.showDeleteDialog(context, context.getString(R.string.advert_title_dialog), context.getString(R.string.advert_content_dialog), context.getString(R.string.advert_positive_dialog));
                    // Deletion is attached to the negative button; the positive label is only
                    // passed to showDeleteDialog.
                    builder.setNegativeButton(context.getString(R.string.advert_negative_dialog), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteAdvert(item.get("id"), item);
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                } catch (IndexOutOfBoundsException e) {
                } catch (NullPointerException e) {
                } catch (Exception e) {
                }
            }
        });

        // 已审核的广告为“绿色”、待审核的为“红色”、未通过的为“灰色”
        if (list.get(position).get("review").equals("已审核")) {
            hodler.state.setTextColor(Color.parseColor("#37B94C"));
        } else if (list.get(position).get("review").equals("待审核")) {
            hodler.state.setTextColor(Color.RED);
        } else if (list.get(position).get("review").equals("未通过")) {
            hodler.state.setTextColor(Color.parseColor("#808080"));
        }
        if (!list.get(position).get("review").equals("null")) {
            hodler.state.setText(list.get(position).get("review"));
        } else {
            hodler.state.setText("");
        }

        return convertView;
    }

    /**
     * 删除选中的广告
     */
    @SuppressWarnings("deprecation")
    private void deleteAdvert(final String ad_id, final Map<String, String> item) {
        // Runs the blocking request off the calling thread and sends the outcome to handler: what
        // 1 carries the record to remove in obj, what 2 signals failure.
        Thread thread = new Thread() {

            public void run() {
                super.run();
                try {
                    // GET to the delete endpoint with the stored session id; the reply must be
                    // JSON whose status field is the string "true" for success.
                    String deleteadvert = HttpUtils.getStringHttpClientGet(MyURL.DELETE_ADVERT(spUtils.getSessId(), ad_id));
                    JSONObject jsonObject = new JSONObject(deleteadvert);
                    String status = jsonObject.getString("status");
                    if (status.equals("true")) {
                        Message msg = new Message();
                        msg.obj = item;
                        msg.what = 1;
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(2);
                }
            }
        };
        thread.start();
    }

    /**
     * 处理 删除广告的 逻辑
     */
    private Handler handler = new Handler() {

        // Runs on the looper of the thread that created the adapter, so the list and the views
        // change there, not on the worker thread.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // 按行本身删除：之前的删除可能已使它移位
                    list.remove(msg.obj);
                    // Tells the ListView that getCount and the rows now follow the shortened list.
                    notifyDataSetChanged();

                    // Height that Tools computes for the remaining rows; the parent below gets
                    // that height plus the pixel value Tools.dip2px returns for 50 dp.
                    int heigth = Tools.setListViewHeightBasedOnChildren(context, listview, View.MeasureSpec.EXACTLY, true);
                    // 父布局动态 伸缩
                    if (lineLayout != null) {
                        lineLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (heigth + Tools.dip2px(context, 50.0F))));
                    }
                    break;

                case 2:
                    // Shown for a false status and for any exception during the request.
                    T.showShort(context, context.getString(R.string.delete_failure));
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 定义viewHodler类
     *
     */
    private static class ViewHodler {
        /**
         * Child views looked up once per inflated row and stored in that row's tag.
         */
        ImageView imageview;
        TextView title;
        TextView time;
        TextView state;
        ImageButton compile;
        ImageButton delete;
    }

}
