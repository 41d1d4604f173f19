/*
 * Watches every touch that passes through this LinearLayout on its way to the children, and
 * forwards single taps to the listener set with setOnGestureListener. It never takes the gesture
 * for itself. Scroll, fling, down and long-press events are all ignored.
 */
package jp.tornelia.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class NovelTouchWrapper extends LinearLayout {
	GestureDetector.OnGestureListener mOnGestureListener;
	Context mContext;

	public void setOnGestureListener(GestureDetector.OnGestureListener onGestureListener) {
		mOnGestureListener = onGestureListener;
	}

	private GestureDetector touchDetector = new GestureDetector(
			mContext,
			new GestureDetector.OnGestureListener() {

				public void onShowPress(MotionEvent e) {
				}

				public boolean onSingleTapUp(MotionEvent e) {
					// setOnGestureListener must have been called before the first single tap
					// reaches this point.
					return mOnGestureListener.onSingleTapUp(e);

				}

				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					return false;
				}

				public void onLongPress(MotionEvent e) {
				}

				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					return false;

				}

				public boolean onDown(MotionEvent e) {
					return false;
				}
			});

	public NovelTouchWrapper(Context c) {
		super(c);
		mContext = c;
	}

	public NovelTouchWrapper(Context c, AttributeSet attrs) {
		super(c, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev ) {
		// Each event is fed to the detector, and false is returned so that the children still
		// receive it and this layout never intercepts the stream.
		touchDetector.onTouchEvent(ev);
		return false;
	}
}
