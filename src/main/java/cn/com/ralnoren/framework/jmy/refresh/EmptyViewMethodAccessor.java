/*
 * Declares two setters that give a view its empty-state view, one public-facing and one internal.
 */
package cn.com.ralnoren.framework.jmy.refresh;

import android.view.View;

public interface EmptyViewMethodAccessor {

    void setEmptyView(View emptyView);

    void setEmptyViewInternal(View emptyView);
}
