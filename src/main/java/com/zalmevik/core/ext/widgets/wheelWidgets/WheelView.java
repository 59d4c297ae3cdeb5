/*
 * Implements a vertical picker that draws adapter item views stacked around the current item,
 * shifted by a pixel scroll offset. Drags and flings feed doScroll. doScroll accumulates pixels
 * and moves currentItem each time the offset passes half a row, so the offset stays within about
 * half a row of the selection. Item height is taken from the first item on measure and reset to 0
 * whenever the adapter or its data changes, which forces a fresh measure. Changes of currentItem
 * go to the registered listeners.
 */
package com.zalmevik.core.ext.widgets.wheelWidgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.zalmevik.core.ext.widgets.wheelWidgets.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：竖直排列 adapter 的条目，拖动或甩动滚动，停下时中间一行即为选中项。
 * 点某一行则直接选中该行。选中项变化时通知 OnWheelChangedListener。
 */
public class WheelView extends View {

	private WheelViewAdapter viewAdapter;
	private int visibleItems = 5;
	private int currentItem = 0;
	private int itemHeight = 0;
	/**
	 * Pixels the rows are shifted upward from the resting position; positive means scrolling
	 * toward higher indexes. 0 means the current item is centred.
	 */
	private int scrollingOffset = 0;
	/**
	 * The scroller's previous y, so computeScroll can pass only the change since the last frame to
	 * doScroll.
	 */
	private int lastScrollY;
	private Drawable wheelBackground, wheelForeground;
	private View[] itemViews = new View[0];
	private final Scroller scroller;
	private final GestureDetector gestureDetector;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Zeroing the height makes the next onMeasure take it again from the first item.
			itemHeight = 0;
			requestLayout();
			invalidate();
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Touching stops a running fling so the wheel holds under the finger.
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// dy is the distance since the last event, positive when the finger moves up,
				// which moves the wheel toward later items.
				doScroll((int) dy);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				lastScrollY = 0;
				// The fling starts at y = 0 (hence lastScrollY = 0) with the opposite sign of the
				// velocity, matching onScroll's direction. The wide bounds leave the end clamping
				// to doScroll.
				scroller.fling(0, 0, 0, (int) -vy, 0, 0, -0x7FFFFFF, 0x7FFFFFF);
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (itemHeight > 0) {
					// Rows are counted from the centre row's top. For example, height 250 and
					// itemHeight 50 give a centre top of 100. A tap at y = 170 gives floor(1.4) =
					// 1, the next item, and a tap at y = 90 gives floor(-0.2) = -1.
					int row = (int) Math.floor((e.getY() - (getHeight() - itemHeight) / 2f) / itemHeight);
					int index = currentItem + row;
					if (viewAdapter != null && index >= 0 && index < viewAdapter.getItemsCount()) {
						setCurrentItem(index);
					}
				}
				return true;
			}
		});
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public void setWheelBackground(int resource) {
		wheelBackground = getResources().getDrawable(resource);
		invalidate();
	}

	public void setWheelForeground(int resource) {
		wheelForeground = getResources().getDrawable(resource);
		invalidate();
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		if (viewAdapter != null) {
			viewAdapter.unregisterDataSetObserver(dataObserver);
		}
		viewAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataObserver);
			// Clamps the old selection into the new range. An empty adapter gives max(0, -1) = 0.
			currentItem = Math.max(0, Math.min(currentItem, adapter.getItemsCount() - 1));
		}
		itemHeight = 0;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** 选中 index（越界时取最近的一项），变化时通知 changing 监听 */
	public void setCurrentItem(int index) {
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return;
		}
		index = Math.max(0, Math.min(index, viewAdapter.getItemsCount() - 1));
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener l : changingListeners) {
				l.onChanged(this, old, index);
			}
		}
		// Redraws even when the index is unchanged, since the scroll offset may have changed.
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	/** 滚动停下：回到选中项正中 */
	private void finishScrolling() {
		scrollingOffset = 0;
		invalidate();
	}

	/** 移动 delta 像素，每越过半行就换一个选中项 */
	private void doScroll(int delta) {
		if (viewAdapter == null || itemHeight == 0) {
			return;
		}
		scrollingOffset += delta;
		int count = viewAdapter.getItemsCount();
		// Example: itemHeight 50, currentItem 3, offset 30. round(0.6) = 1 gives target 4, and the
		// offset becomes 30 - 50 = -20, so the drawing does not jump.
		int target = currentItem + Math.round((float) scrollingOffset / itemHeight);
		target = Math.max(0, Math.min(target, count - 1));
		scrollingOffset -= (target - currentItem) * itemHeight;
		setCurrentItem(target);
		// At the first or last item the offset is zeroed, so the wheel cannot be pulled past
		// either end.
		if ((target == 0 && scrollingOffset < 0) || (target == count - 1 && scrollingOffset > 0)) {
			scrollingOffset = 0;
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || viewAdapter == null) {
			return true;
		}
		gestureDetector.onTouchEvent(event);
		// A release that started no fling snaps to the centred item. If a fling is running,
		// computeScroll snaps when it ends.
		if (event.getAction() == MotionEvent.ACTION_UP && scroller.isFinished()) {
			finishScrolling();
		}
		return true;
	}

	@Override
	public void computeScroll() {
		// Runs during drawing; each frame moves by the scroller's change in y. postInvalidate
		// schedules the next frame until the fling ends, then the offset is snapped to 0.
		if (!scroller.isFinished() && scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			doScroll(y - lastScrollY);
			lastScrollY = y;
			if (scroller.isFinished()) {
				finishScrolling();
			} else {
				postInvalidate();
			}
		}
	}

	/** 第 slot 个可见位置的条目视图（index 越界时用空条目） */
	private View itemView(int slot, int index, int width) {
		// The view cached for this slot is passed back as the adapter's convert view so it can be
		// reused.
		View convert = itemViews[slot];
		View v = (index >= 0 && index < viewAdapter.getItemsCount())
				? viewAdapter.getItem(index, convert, null)
				: viewAdapter.getEmptyItem(convert, null);
		itemViews[slot] = v;
		if (v != null) {
			// Until itemHeight is known the height is unspecified, so the first item reports its
			// natural height. After that every row is forced to exactly itemHeight.
			v.measure(MeasureSpec.makeMeasureSpec(width, width > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED),
					itemHeight > 0 ? MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY)
							: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		}
		return v;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// visibleItems + 2 slots matches onDraw's range for odd counts: 5 gives half = 3, so 7
		// rows, including a partial row above and below for when the offset is nonzero.
		itemViews = new View[visibleItems + 2];
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (viewAdapter != null && itemHeight == 0) {
			View first = itemView(0, 0, MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 0 : width);
			if (first != null) {
				itemHeight = first.getMeasuredHeight();
				if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
					width = first.getMeasuredWidth();
				}
			}
		}
		// With no adapter or no item, itemHeight is 0 and the wished height is 0 unless the parent
		// fixes it exactly.
		int height = itemHeight * visibleItems;
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (wheelBackground != null) {
			wheelBackground.setBounds(0, 0, getWidth(), getHeight());
			wheelBackground.draw(canvas);
		}
		if (viewAdapter != null && itemHeight > 0) {
			int half = (visibleItems + 1) / 2;
			int centerTop = (getHeight() - itemHeight) / 2;
			// The bound on i + half keeps even visibleItems within the array: 4 gives half = 2, i
			// runs -2..2, 5 slots of 6.
			for (int i = -half; i <= half && i + half < itemViews.length; i++) {
				View v = itemView(i + half, currentItem + i, getWidth());
				if (v != null) {
					canvas.save();
					canvas.translate(0, centerTop + i * itemHeight - scrollingOffset);
					v.draw(canvas);
					canvas.restore();
				}
			}
			if (wheelForeground != null) {
				// The foreground covers only the centre row, marking the selected item.
				wheelForeground.setBounds(0, centerTop, getWidth(), centerTop + itemHeight);
				wheelForeground.draw(canvas);
			}
		}
	}
}
