/*
 * Builds a one-button dialog, sends an image-pick request to the gallery, and shows or hides one
 * shared loading dialog. The static dialog field ties showDialog and dismiss together: showDialog
 * replaces whatever it holds, while dismiss closes it and clears it, and any exception in either
 * is swallowed.
 */
package cn.com.ralnoren.framework.jmy.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.widget.ProgressBar;

import cn.com.ralnoren.framework.jmy.view.CustomDialog;

public class DialogUtils {

	public static AlertDialog dialog;

	/**
	 * @param context 上下文
	 * @param title 标题
	 * @param message 内容
	 * @param posiStr 确定按钮上的文字
	 * @return 已设置好内容的对话框构建器
	 */
	public static CustomDialog.Builder showDeleteDialog(Context context,
			String title, String message, String posiStr) {
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		// The button only dismisses the dialog; the caller gets the builder back and creates and
		// shows the dialog itself.
		builder.setPositiveButton(posiStr,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		return builder;
	}

	/**
	 * 直接打开相册选择图片，tv和camera未使用
	 * 
	 * @param context
	 * @param tv
	 * @param camera
	 * @param CAMERA_OK 请求码
	 */
	public static void showSelectDialog(final Context context, String tv,
			String camera, int CAMERA_OK) {
		// The tv and camera arguments are ignored; the request code goes straight to photo.
		photo(context, CAMERA_OK);
	}

	/** 调用相册获取图片 */
	public static void photo(final Context context, int ALBUM_OK) {
		// The context must be an Activity, because the result arrives in that Activity's
		// onActivityResult with the same request code.
		Intent albumnIntent = new Intent(Intent.ACTION_PICK, null);
		albumnIntent.setDataAndType(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		((Activity) context).startActivityForResult(albumnIntent, ALBUM_OK);
	}

	/** 加载框 */
	public static void showDialog(Context context) {
		try {
			// A dialog that is already showing is closed first, so only one loading dialog stays
			// on screen.
			if (dialog != null && dialog.isShowing() && context != null) {
				dialog.dismiss();
			}
			if (context != null) {
				dialog = new AlertDialog.Builder(context).create();
				ProgressBar progressBar = new ProgressBar(context);
				progressBar.setBackgroundColor(Color.parseColor("#000000"));
				dialog.setView(progressBar);
				dialog.show();
				// The dialog is not cancelable, so back presses don't close it; only dismiss does.
				dialog.setCancelable(false);
				dialog.closeOptionsMenu();
				WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
				lp.width = Tools.dip2px(context, 80.0F); // 宽度
				lp.height = Tools.dip2px(context, 80.0F); // 高度
				dialog.getWindow().setAttributes(lp);
			}
		} catch (Exception e) {
		}
	}

	/** dialog消失 */
	public static void dismiss(Context context) {
		try {
			// A null context skips the dismissal, which leaves the dialog showing and the field
			// set.
			if (dialog != null && context != null) {
				dialog.dismiss();
				dialog = null;
			}
		} catch (Exception e) {
		}
	}

}
