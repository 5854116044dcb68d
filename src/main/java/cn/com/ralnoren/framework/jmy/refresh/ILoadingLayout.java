package cn.com.ralnoren.framework.jmy.refresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Define an interface for view that changes its content and behavior when pull
 * the Listview.
 *
 */
public interface ILoadingLayout {

    /**
     * The label setters take CharSequence, so either plain strings or styled text can be passed.
     */
    public void setLastUpdatedLabel(CharSequence label);


    public void setLoadingDrawable(Drawable drawable);


    public void setPullLabel(CharSequence pullLabel);


    public void setRefreshingLabel(CharSequence refreshingLabel);


    public void setReleaseLabel(CharSequence releaseLabel);


    public void setTextTypeface(Typeface tf);

}
