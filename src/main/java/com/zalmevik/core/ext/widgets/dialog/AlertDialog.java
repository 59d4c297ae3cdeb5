/*
 * builder() lays out a white column holding the title, the message and a row of two buttons, all
 * created hidden. Each setter fills and reveals the part it is given. Button clicks are wrapped so
 * the dialog is dismissed first and the caller's listener, if any, runs after. builder() must come
 * first, since every setter and show() uses the views and dialog it creates.
 */
package com.zalmevik.core.ext.widgets.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 仿 iOS 的提示框：new AlertDialog(ctx).builder().setTitle(..).setMsg(..)
 * .setPositiveButton(..).setNegativeButton(..).show()。点任一按钮先关闭对话框，再执行其监听。
 * 没设标题/内容的部分不显示；一个按钮都没设时显示一个只关闭的“确定”。
 */
public class AlertDialog {

	private final Context context;
	private Dialog dialog;
	private TextView txtTitle, txtMsg, btnNeg, btnPos;
	private boolean showNeg, showPos;

	public AlertDialog(Context context) {
		this.context = context;
	}

	/**
	 * Converts dp to whole pixels, for example 15 dp at density 3 is 45.
	 */
	private int dp(int v) {
		return (int) (v * context.getResources().getDisplayMetrics().density);
	}

	private TextView text(LinearLayout parent, float size, int color) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(size);
		tv.setTextColor(color);
		tv.setPadding(dp(15), dp(10), dp(15), dp(10));
		// Every part starts hidden, which is how an unset title, message or button stays out of
		// the layout.
		tv.setVisibility(View.GONE);
		// Weight 1 lets the two buttons split the row equally when both are shown.
		parent.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return tv;
	}

	public AlertDialog builder() {
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		// The dialog is at least 80% of the screen width, for example 864 px on a 1080 px screen.
		root.setMinimumWidth((int) (context.getResources().getDisplayMetrics().widthPixels * 0.8));
		txtTitle = text(root, 18, Color.BLACK);
		txtMsg = text(root, 16, Color.DKGRAY);
		LinearLayout buttons = new LinearLayout(context);
		root.addView(buttons);
		// The negative button is added first, so it sits to the left of the positive one.
		btnNeg = text(buttons, 17, 0xFF037BFF);
		btnPos = text(buttons, 17, 0xFF037BFF);
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(root);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return this;
	}

	public AlertDialog setTitle(String title) {
		txtTitle.setText(title);
		txtTitle.setVisibility(View.VISIBLE);
		return this;
	}

	public AlertDialog setMsg(String msg) {
		txtMsg.setText(msg);
		txtMsg.setVisibility(View.VISIBLE);
		return this;
	}

	public AlertDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	private void button(TextView btn, String text, final View.OnClickListener listener) {
		btn.setText(text);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
	}

	public AlertDialog setPositiveButton(String text, View.OnClickListener listener) {
		showPos = true;
		button(btnPos, text, listener);
		return this;
	}

	public AlertDialog setNegativeButton(String text, View.OnClickListener listener) {
		showNeg = true;
		button(btnNeg, text, listener);
		return this;
	}

	public void show() {
		if (!showPos && !showNeg) {
			// The fallback button has a null listener, so tapping it only closes the dialog.
			button(btnPos, "确定", null);
		}
		dialog.show();
	}
}
