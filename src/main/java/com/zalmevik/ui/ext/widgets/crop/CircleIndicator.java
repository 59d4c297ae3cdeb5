/*
 * Dots appear only after setViewPager, which takes the pager's current page and adds a listener
 * that updates current and redraws. The count is read from the adapter on every draw.
 */
package com.zalmevik.ui.ext.widgets.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * 翻页圆点：每页一个小圆点，当前页为白色实心，其余半透明，随 ViewPager 翻页更新。
 */
public class CircleIndicator extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager viewPager;
	private int current;

	public CircleIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewPager(ViewPager pager) {
		viewPager = pager;
		// The current page is read now because the listener only reports later selections.
		current = pager.getCurrentItem();
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				current = position;
				invalidate();
			}
		});
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until a pager with an adapter is attached.
		if (viewPager == null || viewPager.getAdapter() == null) {
			return;
		}
		int count = viewPager.getAdapter().getCount();
		// The radius is 3 dp and centres are 12 dp apart; with 4 pages the first centre sits 18 dp
		// left of the middle.
		float radius = 3 * getResources().getDisplayMetrics().density;
		float gap = radius * 4;
		float x = getWidth() / 2f - gap * (count - 1) / 2f, y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == current ? 0xFFFFFFFF : 0x80FFFFFF);
			canvas.drawCircle(x + i * gap, y, radius, paint);
		}
	}
}
