/*
 * Draws a static radar backdrop centred in the view: four evenly spaced stroke circles plus a
 * horizontal and a vertical line through the centre.
 */
package com.zalmevik.core.ext.widgets.radar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 雷达背景：以视图中心为圆心画四圈同心圆和十字线（扫描指针由页面自己的动画完成）。
 * 页面需调用 setWillNotDraw(false) 让 onDraw 生效。
 */
public class SearchDevicesView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SearchDevicesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		// The colour is white with 0x66 alpha, so the rings show semi-transparent over the
		// background.
		paint.setColor(0x66FFFFFF);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		// The radius is half the diagonal, so the outer ring touches the corners. For a 200 x 100
		// view: cx = 100, cy = 50, max ≈ 111.8, so the rings are at about 28, 56, 84 and 112.
		float max = (float) Math.hypot(cx, cy);
		for (int i = 1; i <= 4; i++) {
			canvas.drawCircle(cx, cy, max * i / 4, paint);
		}
		canvas.drawLine(0, cy, getWidth(), cy, paint);
		canvas.drawLine(cx, 0, cx, getHeight(), paint);
	}
}
