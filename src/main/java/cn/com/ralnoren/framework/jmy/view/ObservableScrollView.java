/*
 * ScrollView that forwards its vertical scroll offset and down, up and cancel touch events to one
 * optional Callbacks object; scrolling itself is left to ScrollView.
 */
package cn.com.ralnoren.framework.jmy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 可以监听滚动位置和按下、抬起事件的ScrollView
 */
public class ObservableScrollView extends ScrollView {
	private Callbacks mCallbacks;

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mCallbacks != null) {
			// Only the new vertical offset t is passed on; the horizontal and old values are
			// dropped.
			mCallbacks.onScrollChanged(t);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mCallbacks != null) {
			// The masked action drops pointer-index bits; secondary-pointer events are not
			// forwarded.
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mCallbacks.onDownMotionEvent();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mCallbacks.onUpOrCancelMotionEvent();
				break;
			}
		}
		// Callbacks run before ScrollView handles the event, and its result is returned unchanged.
		return super.onTouchEvent(ev);
	}

	public void setCallbacks(Callbacks listener) {
		mCallbacks = listener;
	}

	public static interface Callbacks {
		public void onScrollChanged(int scrollY);

		public void onDownMotionEvent();

		public void onUpOrCancelMotionEvent();
	}
}
