/*
 * Builds a title-less dialog whose content is a dark translucent box holding a spinner and text.
 * Neither the back key nor outside taps can close it.
 */
package com.zalmevik.core.ext.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 等待对话框：转圈加上“加载中...”，不可取消，任务完成后调用 dismissWithSuccess 关闭。
 */
public class NaliLoadding extends Dialog {

	public NaliLoadding(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER);
		// 20 dp is converted to pixels, for example 40 at density 2.
		int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
		box.setPadding(pad, pad, pad, pad);
		box.setBackgroundColor(0xCC000000);
		box.addView(new ProgressBar(context));
		TextView text = new TextView(context);
		text.setText("加载中...");
		text.setTextColor(Color.WHITE);
		box.addView(text);
		setContentView(box);
		// A transparent window background leaves only the box visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCancelable(false);
	}

	/** 任务成功完成，关闭等待框 */
	public void dismissWithSuccess() {
		// Does nothing when the dialog isn't showing, so a second call or a call before show() is
		// ignored.
		if (isShowing()) {
			dismiss();
		}
	}
}
