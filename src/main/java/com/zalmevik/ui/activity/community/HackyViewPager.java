/*
 * A ViewPager that behaves as usual, except that an IllegalArgumentException thrown while deciding
 * whether to intercept a touch is swallowed.
 */
package com.zalmevik.ui.activity.community;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 图片浏览用的 ViewPager：页内图片双指缩放时，ViewPager 拦截触摸可能抛出 IllegalArgumentException
 * （pointerIndex out of range），这里吞掉该异常，不拦截这次事件。
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// Returning false leaves this event with the child page, so a pinch in progress
			// continues instead of the exception propagating.
			return false;
		}
	}
}
