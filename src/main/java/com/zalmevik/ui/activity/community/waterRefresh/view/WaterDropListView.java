/*
 * A ListView whose header is a TextView whose height follows finger drags in onTouchEvent, and
 * whose footer text also works as a load-more button. Three flags hold the shared state:
 * refreshing blocks drags and new loads until stopRefresh, loading blocks repeat loads until
 * stopLoadMore, and pullLoadEnable gates startLoadMore. The view registers itself as its own
 * scroll listener, so stopping idle at the last row can start a load.
 */
package com.zalmevik.ui.activity.community.waterRefresh.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载更多的列表。
 * 在顶部下拉超过刷新高度后松手进入刷新，回调 onRefresh，数据回来后调用 stopRefresh 收起；
 * setPullLoadEnable(true) 后滚到底部停下或点底部“加载更多”回调 onLoadMore，完成后调用 stopLoadMore。
 */
public class WaterDropListView extends ListView implements AbsListView.OnScrollListener {

	public interface IWaterDropListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * Drag damping divides finger travel by 1.8, so a 90 px drag grows the header by 50 px.
	 */
	private static final float OFFSET_RADIO = 1.8f;

	private IWaterDropListViewListener listener;
	private final TextView headerText, footerText;
	private final int refreshHeight;
	/**
	 * -1 means no finger is being tracked. It is reset after each up or cancel so that the next
	 * gesture measures from its own start.
	 */
	private float lastY = -1;
	private boolean refreshing, loading, pullLoadEnable;

	public WaterDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 60 dp in pixels, e.g. 120 px at density 2. Used both as the release-to-refresh threshold
		// and as the footer height.
		refreshHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
		LinearLayout header = new LinearLayout(context);
		headerText = new TextView(context);
		headerText.setGravity(Gravity.CENTER);
		// The header starts at zero height, so nothing shows until the user pulls.
		header.addView(headerText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		// Added as not selectable, so taps on the header and footer rows are not treated as item
		// selections.
		addHeaderView(header, null, false);
		LinearLayout footer = new LinearLayout(context);
		footerText = new TextView(context);
		footerText.setGravity(Gravity.CENTER);
		footerText.setText("查看更多");
		footerText.setVisibility(View.GONE);
		footerText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		footer.addView(footerText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, refreshHeight));
		addFooterView(footer, null, false);
		// AbsListView keeps a single scroll listener, so a later outside setOnScrollListener call
		// would replace this one and stop loading on idle-at-bottom.
		super.setOnScrollListener(this);
	}

	public void setWaterDropListViewListener(IWaterDropListViewListener listener) {
		this.listener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		footerText.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void HideFootView() {
		footerText.setVisibility(View.GONE);
	}

	public void showFootView() {
		footerText.setVisibility(View.VISIBLE);
	}

	public void stopRefresh() {
		refreshing = false;
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		loading = false;
		footerText.setText("查看更多");
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerText.getLayoutParams();
		// Clamped at zero, because an upward drag can make height + delta negative.
		lp.height = Math.max(0, height);
		headerText.setLayoutParams(lp);
		// While refreshing, the header keeps its refreshing message instead of the pull hints.
		if (!refreshing) {
			headerText.setText(lp.height > refreshHeight ? "松开刷新数据" : "下拉刷新");
		}
	}

	private void startLoadMore() {
		// This guard makes the footer click and the idle-at-bottom trigger harmless when both
		// fire, and keeps a load from starting during a refresh.
		if (pullLoadEnable && !loading && !refreshing && listener != null) {
			loading = true;
			footerText.setText("正在加载...");
			listener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A move with no preceding down starts measuring here and gives a zero delta.
			if (lastY == -1) {
				lastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			int height = headerText.getLayoutParams().height;
			// The header only resizes while the first row is visible. Once it is open (height >
			// 0), upward moves shrink it as well.
			if (!refreshing && getFirstVisiblePosition() == 0 && (height > 0 || deltaY > 0)) {
				setHeaderHeight((int) (height + deltaY / OFFSET_RADIO));
				setSelection(0);
				// Consuming the move skips ListView's own scrolling, so the list stays still while
				// the header stretches.
				return true;
			}
			break;
		default:
			// Up, cancel and any other action end the drag. Past the threshold with a listener
			// set, the header parks at refreshHeight and onRefresh fires; otherwise it collapses
			// to zero.
			lastY = -1;
			if (!refreshing && headerText.getLayoutParams().height > 0) {
				if (headerText.getLayoutParams().height > refreshHeight && listener != null) {
					setHeaderHeight(refreshHeight);
					refreshing = true;
					headerText.setText("正在刷新...");
					listener.onRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the header and footer rows, so this last position is the footer row.
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
