/*
 * Reads the screen's display metrics, from either the application context's resources or an
 * Activity's default display, into public static fields, and logs them along with derived values.
 * Either constructor overwrites those statics, so the last object built decides what the
 * context-free dip2px and px2dip use. The other helpers measure font height with a Paint and
 * measure status and title bar heights from an Activity's window.
 */
package cn.com.ralnoren.framework.jmy.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;

/**
 * 根据屏幕密度来进行单位转换的工具类
 */
public class DensityUtil {
    /**
     * Holds the metrics from the most recent constructor; printInf reads it, and both constructors
     * set it before calling printInf.
     */
    private static DisplayMetrics dm;
    private final static String TAG = DensityUtil.class.getSimpleName();
    // 当前屏幕的密度
    public static float density;
    // 屏幕密度（每寸像素：120/160/240/320）
    public static int densityDPI;
    // 屏幕宽（像素，如：480px）
    public static int screenWidth;
    // 屏幕高（像素，如：800px）
    public static int screenHeight;
    // 屏幕水平方向每英寸的实际像素数（xdpi）
    public static float screenWidthDip;
    // 屏幕垂直方向每英寸的实际像素数（ydpi）
    public static float screenHeightDip;
    // scaleDensity：字体缩放的因子，默认和density相同，当调用“设置”>“显示”>“字体大小”时才会改变，使用该值来乘字体大小
    public static float scaledDensity;

    /**
     * 用Context
     */
    public DensityUtil(Context cxt) {
        Log.i(TAG, "DensityUtil,Context");
        // Order matters: the statics must be filled before printInf, which logs them and derives
        // scale and screen size from them.
        dm = getDisplayMetrics_1(cxt);
        getDensity(dm);
        getWidthAndHeight(dm);
        printInf();
    }

    /**
     * 用Activity
     */
    public DensityUtil(Activity act) {
        Log.i(TAG, "DensityUtil,Activity");
        dm = getDisplayMetrics_2(act);
        getDensity(dm);
        getWidthAndHeight(dm);
        printInf();
    }

    public void printInf() {
        Log.d(TAG, "density=" + density + ",densityDPI=" + densityDPI);
        Log.d(TAG, "screenWidth=" + screenWidth + ",screenHeight=" + screenHeight);
        Log.d(TAG, "screenWidthDip=" + screenWidthDip + ",screenHeightDip=" + screenHeightDip);
        Log.d(TAG, "DisplayMetrics=" + dm.toString());
        Log.d(TAG, "scale=" + getScale());
        Log.d(TAG, "ScreenSize=" + getScreenSize());
        float fontSize = 12.0f;
        Log.d(TAG, "testFontSize,fontSize=" + fontSize + ",fontHeight=" + testFontSize(fontSize));
    }

    /**
     * 获取当前屏幕密度方法一，用Context
     */
    public static DisplayMetrics getDisplayMetrics_1(Context cxt) {
        DisplayMetrics dm = cxt.getApplicationContext().getResources().getDisplayMetrics();
        return dm;
    }

    /**
     * 获取当前屏幕密度方法二，用Activity
     */
    public static DisplayMetrics getDisplayMetrics_2(Activity act) {
        DisplayMetrics dm = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    /**
     * 获取密度
     */
    public static void getDensity(DisplayMetrics dm) {
        density = dm.density;
        densityDPI = dm.densityDpi;
        scaledDensity = dm.scaledDensity;
    }

    /**
     * 获取屏幕的宽/高
     */
    public static void getWidthAndHeight(DisplayMetrics dm) {
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        screenHeightDip = dm.ydpi;
        screenWidthDip = dm.xdpi;
    }

    /**
     * 表示设备上像素的缩放系数
     */
    public float getScale() {
        // Ratio to the 160 dpi baseline: densityDpi 240 gives 1.5, and 320 gives 2.0.
        float scale = (densityDPI / 160f);
        return scale;
    }

    /**
     * 得到屏幕的尺寸
     */
    public double getScreenSize() {
        // Diagonal in pixels divided by pixels per inch at the nominal density. For example,
        // 480x800 gives about 933 px, and at density 1.5 (240 px per inch) that is about 3.9
        // inches. It uses density, not xdpi or ydpi.
        double digonalPixels = Math.sqrt(Math.pow(screenHeight, 2.0) + Math.pow(screenWidth, 2.0));
        double screenSize = digonalPixels / (160f * density);
        return screenSize;
    }

    /**
     * 根据已获取的密度在dip和px之间转换
     */
    public static int dip2px(float dipValue) {
        // Uses the static density, which stays 0 until a constructor runs, so this returns 0
        // before then. Adding 0.5 before the int cast rounds halves up for positive values: 10 dip
        // at density 1.5 gives 15.5, which becomes 15.
        return (int) (dipValue * density + 0.5f);
    }

    public static int px2dip(float pxValue) {
        return (int) (pxValue / density + 0.5f);
    }

    // 或者用Context的这种方式转换：
    public static int dip2px(Context cxt, float dipValue) {
        // Reads density from the given context on each call, so it does not depend on a
        // DensityUtil having been built.
        float scale = cxt.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    public static int px2dip(Context cxt, float pxValue) {
        float density = cxt.getResources().getDisplayMetrics().density;
        return (int) (pxValue / density + 0.5f);
    }

    /**
     * 计算给定字体大小对应的字体高度（像素）
     */
    public static float testFontSize(float fontSize) {
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Top is negative and bottom is positive relative to the baseline, so their difference is
        // the full line height in pixels.
        float fontHeight = (float) Math.ceil(fm.bottom - fm.top);// 向上取整
        return fontHeight;
    }

    /**
     * 获得状态栏高度
     * 
     * @param act
     * @return 状态栏高度（像素）
     */
    public int getStatusBarHeight(Activity act) {
        Rect frame = new Rect();
        // The top edge of the visible display frame lies below the status bar, so its y value is
        // taken as the bar height.
        act.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        return statusBarHeight;
    }

    /**
     * 获取标题栏高度
     * 
     * @param act
     * @return 标题栏高度（像素）
     */
    public int getTitleBarHeight(Activity act) {
        int contentTop = act.getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
        int statusBarHeight = getStatusBarHeight(act);
        // The content view's top minus the status bar height is the space left between them, which
        // is taken as the title bar.
        int titleBarHeight = contentTop - statusBarHeight;
        return titleBarHeight;
    }
}
