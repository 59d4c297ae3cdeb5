/*
 * The window's translucent-status flag is set so content draws under the status bar. A hidden view
 * as tall as the status bar is then added at the top of the decor view. Enabling that view and
 * giving it a background paints the strip behind the bar.
 */
package com.zalmevik.core.ext.system_bar;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * 半透明状态栏（Android 4.4）的着色：把状态栏设成半透明，并在窗口顶部垫一块与状态栏同高的视图，
 * 用它的背景给状态栏上色。
 */
public class SystemBarTintManager {

	/** 系统栏尺寸 */
	public static class SystemBarConfig {
		private final int statusBarHeight;

		SystemBarConfig(Activity activity) {
			Resources res = activity.getResources();
			int id = res.getIdentifier("status_bar_height", "dimen", "android");
			// When the platform dimension isn't found, getIdentifier returns 0 and the height
			// stays 0, so the tint view has no height.
			statusBarHeight = id > 0 ? res.getDimensionPixelSize(id) : 0;
		}
	}

	private final SystemBarConfig config;
	private final View statusBarTintView;

	public SystemBarTintManager(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		config = new SystemBarConfig(activity);
		statusBarTintView = new View(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, config.statusBarHeight, Gravity.TOP);
		// The view stays hidden until setStatusBarTintEnabled(true) is called.
		statusBarTintView.setVisibility(View.GONE);
		((ViewGroup) activity.getWindow().getDecorView()).addView(statusBarTintView, params);
	}

	public void setStatusBarTintEnabled(boolean enabled) {
		statusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	/** 状态栏底色，0 表示不着色 */
	public void setStatusBarTintResource(int res) {
		statusBarTintView.setBackgroundResource(res);
	}

	public SystemBarConfig getConfig() {
		return config;
	}
}
