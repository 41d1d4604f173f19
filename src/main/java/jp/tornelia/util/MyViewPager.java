/*
 * Both touch callbacks consult one flag that the two setters flip; it starts true, so a new pager
 * swipes like a plain ViewPager.
 */
package jp.tornelia.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose user swipes can be turned off; setCurrentItem keeps working either way.
 */
public class MyViewPager extends ViewPager {
	private boolean mSwipeEnabled = true;

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeEnabled() {
		mSwipeEnabled = true;
	}

	public void setSwipeDisabled() {
		mSwipeEnabled = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false lets touches reach child views, and the && keeps the superclass from
		// seeing the event at all.
		return mSwipeEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mSwipeEnabled && super.onTouchEvent(ev);
	}
}
