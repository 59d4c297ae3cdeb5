/*
 * Three matrices cooperate to display the image. baseMatrix fits the drawable centered inside the
 * view. suppMatrix holds the user's zoom and pan on top of it. drawMatrix is their product, which
 * apply() hands to the ImageView after checkBounds() has pulled the image back within its limits.
 * Touches go from onTouch to ScaleDragDetector, which turns them into onDrag, onScale and onFling
 * calls on this class. A fling runs as a chain of animation callbacks that feed OverScroller
 * positions into suppMatrix, and a new touch down stops it.
 */
package com.zalmevik.core.ImagePreview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.OverScroller;

import com.zalmevik.core.ImagePreview.gestures.GestureDetector;
import com.zalmevik.core.ImagePreview.gestures.OnGestureListener;

/**
 * 让 ImageView 可以双指缩放（1 到 3 倍）、拖动和甩动查看图片。图片换了之后调用 update() 重新居中铺满。
 * 图片拖到边缘时把触摸交还给父容器（如 ViewPager 翻页）。
 */
public class PhotoViewAttacher implements View.OnTouchListener, OnGestureListener, View.OnLayoutChangeListener {

	/**
	 * These limits apply to suppMatrix's own scale, so 1 means the centered fit from baseMatrix
	 * and 3 means three times that fit.
	 */
	private static final float MIN_SCALE = 1f, MAX_SCALE = 3f;

	private final ImageView imageView;
	private final GestureDetector detector;
	private final Matrix baseMatrix = new Matrix();
	private final Matrix suppMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private final OverScroller scroller;

	public PhotoViewAttacher(ImageView imageView) {
		this.imageView = imageView;
		scroller = new OverScroller(imageView.getContext());
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setOnTouchListener(this);
		imageView.addOnLayoutChangeListener(this);
		detector = new ScaleDragDetector(imageView);
		detector.setOnGestureListener(this);
		update();
	}

	/** 重新按当前图片和视图大小居中适配，并清除缩放和位移 */
	public void update() {
		Drawable d = imageView.getDrawable();
		int vw = imageView.getWidth(), vh = imageView.getHeight();
		baseMatrix.reset();
		suppMatrix.reset();
		// With no drawable, a zero view size, or a drawable without an intrinsic size, the base
		// matrix stays identity until a later update().
		if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			// CENTER keeps the aspect ratio. For example, a 2000x1000 image in a 1000x1600 view is
			// scaled by 0.5 to 1000x500 and moved down 550 so it sits in the middle.
			baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, vw, vh), Matrix.ScaleToFit.CENTER);
		}
		apply();
	}

	@Override
	public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
		// Only a change of width or height refits the image. A view that merely moves keeps the
		// user's zoom and pan.
		if (r - l != or - ol || b - t != ob - ot) {
			update();
		}
	}

	private RectF displayRect() {
		Drawable d = imageView.getDrawable();
		if (d == null) {
			return null;
		}
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		drawMatrix.mapRect(rect);
		return rect;
	}

	/** 小于视图的方向居中，大于视图的方向不留白边；返回是否在水平方向被挡住（到边） */
	private boolean checkBounds() {
		RectF rect = displayRect();
		if (rect == null) {
			return true;
		}
		int vw = imageView.getWidth(), vh = imageView.getHeight();
		float dx = 0, dy = 0;
		if (rect.width() <= vw) {
			// For example, an image 600 wide in a 1000-wide view with its left edge at 100 gives
			// dx = 400 / 2 - 100 = 100, which puts its left edge at 200.
			dx = (vw - rect.width()) / 2 - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < vw) {
			dx = vw - rect.right;
		}
		if (rect.height() <= vh) {
			dy = (vh - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < vh) {
			dy = vh - rect.bottom;
		}
		suppMatrix.postTranslate(dx, dy);
		// An image wider than the view that needed a horizontal shift counts as at the edge. One
		// resting freely inside its range does not.
		return dx != 0 || rect.width() <= vw;
	}

	private void apply() {
		checkBounds();
		// Order matters here: checkBounds changes suppMatrix, and only this following
		// displayRect() rebuilds drawMatrix with that correction before it is set on the view.
		displayRect();
		imageView.setImageMatrix(drawMatrix);
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		ViewParent parent = v.getParent();
		// A new finger down stops any running fling and stops the parent from intercepting this
		// gesture. onDrag may hand the gesture back later.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			scroller.forceFinished(true);
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
		}
		detector.onTouchEvent(ev);
		return true;
	}

	@Override
	public void onDrag(float dx, float dy) {
		suppMatrix.postTranslate(dx, dy);
		// The gesture is given back to the parent only when the drag reached a horizontal edge or
		// the image fits horizontally, and never while two fingers are scaling.
		boolean atEdge = checkBounds();
		apply();
		ViewParent parent = imageView.getParent();
		if (parent != null && atEdge && !detector.isScaling()) {
			parent.requestDisallowInterceptTouchEvent(false);
		}
	}

	@Override
	public void onFling(float startX, float startY, float velocityX, float velocityY) {
		final RectF rect = displayRect();
		if (rect == null) {
			return;
		}
		int vw = imageView.getWidth(), vh = imageView.getHeight();
		// The allowed range for the image's left/top runs from minus the overflow up to 0. For
		// example, an image 1500 wide in a 1000-wide view gives minX -500 and maxX 0, while an
		// image smaller than the view gets 0 to 0.
		int minX = (int) Math.min(0, vw - rect.width()), minY = (int) Math.min(0, vh - rect.height());
		// The detector passes negated velocities, so negating them again gives the scroller the
		// finger's direction. Each frame then translates suppMatrix by the change since
		// lastX/lastY.
		scroller.fling((int) rect.left, (int) rect.top, (int) -velocityX, (int) -velocityY, minX, 0, minY, 0);
		imageView.postOnAnimation(new Runnable() {
			int lastX = (int) rect.left, lastY = (int) rect.top;

			@Override
			public void run() {
				if (scroller.computeScrollOffset()) {
					suppMatrix.postTranslate(scroller.getCurrX() - lastX, scroller.getCurrY() - lastY);
					lastX = scroller.getCurrX();
					lastY = scroller.getCurrY();
					apply();
					imageView.postOnAnimation(this);
				}
			}
		});
	}

	@Override
	public void onScale(float scaleFactor, float focusX, float focusY) {
		float[] values = new float[9];
		suppMatrix.getValues(values);
		float scale = values[Matrix.MSCALE_X];
		// suppMatrix holds only uniform scale plus translation, so MSCALE_X is the zoom. For
		// example, 2.5 times a factor of 1.5 gives 3.75, which is clamped to 3, so the matrix
		// scales by 1.2 around the focus.
		float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * scaleFactor));
		suppMatrix.postScale(target / scale, target / scale, focusX, focusY);
		apply();
	}

	/** 把触摸事件分成拖动（多指时取各指中点）、抬手时的甩动和双指缩放 */
	private static class ScaleDragDetector implements GestureDetector, ScaleGestureDetector.OnScaleGestureListener {
		private final ScaleGestureDetector scaleDetector;
		private OnGestureListener listener;
		private VelocityTracker velocityTracker;
		private float lastX, lastY;

		ScaleDragDetector(View view) {
			scaleDetector = new ScaleGestureDetector(view.getContext(), this);
		}

		@Override
		public void setOnGestureListener(OnGestureListener listener) {
			this.listener = listener;
		}

		@Override
		public boolean isScaling() {
			return scaleDetector.isInProgress();
		}

		private void center(MotionEvent ev) {
			// A POINTER_UP event still contains the lifting finger, so it is left out of the
			// average. For example, fingers at x 100 and 300 give 200; after the 300 finger lifts
			// the center becomes 100, with no jump on the next move.
			int skip = ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? ev.getActionIndex() : -1;
			float x = 0, y = 0;
			int n = 0;
			for (int i = 0; i < ev.getPointerCount(); i++) {
				if (i != skip) {
					x += ev.getX(i);
					y += ev.getY(i);
					n++;
				}
			}
			lastX = n > 0 ? x / n : ev.getX();
			lastY = n > 0 ? y / n : ev.getY();
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			scaleDetector.onTouchEvent(ev);
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(ev);
				center(ev);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
				center(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				// The center updates even while scaling, so a drag that follows a pinch starts
				// without a jump.
				float oldX = lastX, oldY = lastY;
				center(ev);
				if (velocityTracker != null) {
					velocityTracker.addMovement(ev);
				}
				if (!isScaling() && listener != null) {
					listener.onDrag(lastX - oldX, lastY - oldY);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (velocityTracker != null) {
					if (ev.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
						velocityTracker.addMovement(ev);
						velocityTracker.computeCurrentVelocity(1000);
						listener.onFling(lastX, lastY, -velocityTracker.getXVelocity(), -velocityTracker.getYVelocity());
					}
					velocityTracker.recycle();
					velocityTracker = null;
				}
				break;
			}
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (listener != null) {
				listener.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
			}
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
		}
	}
}
