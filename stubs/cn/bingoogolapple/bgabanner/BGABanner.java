/*
 * Paging runs from one self-reposting Runnable, started on attach and removed on detach.
 */
package cn.bingoogolapple.bgabanner;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the BGABanner library's banner: a FrameLayout holding a ViewPager over the views
 * given to setViews, which moves to the next page every setPageChangeDuration ms while attached
 * (wrapping to the first). Only the default transition exists.
 */
public class BGABanner extends FrameLayout {
	public enum TransitionEffect { Default }

	private final ViewPager pager;
	private List<View> views = new ArrayList<View>();
	private int pageChangeDuration = 3000;
	private TransitionEffect effect = TransitionEffect.Default;

	private final Runnable next = new Runnable() {
		@Override
		public void run() {
			if (views.size() > 1) pager.setCurrentItem((pager.getCurrentItem() + 1) % views.size());
			postDelayed(this, pageChangeDuration);
		}
	};

	public BGABanner(Context context) {
		this(context, null);
	}

	public BGABanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		pager = new ViewPager(context);
		addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setTransitionEffect(TransitionEffect effect) {
		// Only stored, never applied to the pager, unlike BGABanner, which sets a page transformer
		// for the effect.
		this.effect = effect;
	}

	public void setPageChangeDuration(int duration) {
		pageChangeDuration = duration;
	}

	public void setViews(final List<View> views) {
		this.views = views;
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(views.get(position));
				return views.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}

	public ViewPager getViewPager() {
		return pager;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		postDelayed(next, pageChangeDuration);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(next);
		super.onDetachedFromWindow();
	}
}
