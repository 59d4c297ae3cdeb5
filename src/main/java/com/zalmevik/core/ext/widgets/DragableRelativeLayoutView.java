/*
 * The container takes every touch and measures the finger's raw screen movement from the down
 * position. Once that movement passes the touch slop, the view follows by rewriting its left and
 * top margins. A gesture that never passes the slop is treated as a tap on up.
 */
package com.zalmevik.core.ext.widgets;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * 可拖动的人物头像容器：按住拖动时跟着手指移动（改变外边距），轻点则交给 setCheck 设置的监听处理选中。
 */
public class DragableRelativeLayoutView extends RelativeLayout {

	private OnClickListener check;
	private float downX, downY;
	private int startLeft, startTop;
	private boolean dragging;
	private final int touchSlop;

	public DragableRelativeLayoutView(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** 轻点时回调 listener.onClick(this) */
	public void setCheck(OnClickListener listener) {
		check = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true routes all touches here, so child views never receive them.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The parent must give this view margin-based layout params, or the cast fails.
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getRawX();
			downY = event.getRawY();
			startLeft = lp.leftMargin;
			startTop = lp.topMargin;
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getRawX() - downX, dy = event.getRawY() - downY;
			// The slop check uses |dx| + |dy|. With a slop of 8, a move of 5 and 4 (sum 9) starts
			// a drag.
			if (!dragging && Math.abs(dx) + Math.abs(dy) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				// Margins are set from the values saved at down plus the total offset, not added
				// per move.
				lp.leftMargin = startLeft + (int) dx;
				lp.topMargin = startTop + (int) dy;
				setLayoutParams(lp);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!dragging && check != null) {
				check.onClick(this);
			}
			break;
		}
		return true;
	}
}
