/*
 * builder() creates the dialog: an items column plus a separate cancel row, in a full-width window
 * pinned to the bottom with a transparent background. Each addSheetItem appends a row, with a 1 px
 * gray divider before every row but the first, and binds its click to the number it was given.
 * builder() must run before any other method, since they all use the dialog and items it creates.
 */
package com.zalmevik.core.ext.widgets.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 底部弹出的操作表：new ActionSheetDialog(ctx).builder().addSheetItem(文字, 颜色, 监听)...show()。
 * 条目自上而下编号 1、2、3…，点条目先关闭再回调 onClick(编号)；最下面是“取消”。
 */
public class ActionSheetDialog {

	public enum SheetItemColor {
		Blue(0xFF037BFF);

		private final int color;

		SheetItemColor(int color) {
			this.color = color;
		}
	}

	public interface OnSheetItemClickListener {
		void onClick(int which);
	}

	private final Context context;
	private Dialog dialog;
	private LinearLayout items;
	private int count = 0;

	public ActionSheetDialog(Context context) {
		this.context = context;
	}

	private TextView item(String text, int color) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setTextColor(color);
		tv.setTextSize(18);
		tv.setGravity(Gravity.CENTER);
		// 14 dp of padding is converted to pixels, for example 28 at density 2.
		int pad = (int) (14 * context.getResources().getDisplayMetrics().density);
		tv.setPadding(pad, pad, pad, pad);
		tv.setBackgroundColor(Color.WHITE);
		return tv;
	}

	public ActionSheetDialog builder() {
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		items = new LinearLayout(context);
		items.setOrientation(LinearLayout.VERTICAL);
		root.addView(items);
		TextView cancel = item("取消", Color.BLACK);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// An 8 dp gap separates the cancel row from the items, and the transparent window
		// background shows through it.
		lp.topMargin = (int) (8 * context.getResources().getDisplayMetrics().density);
		root.addView(cancel, lp);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel only dismisses; no item listener runs.
				dialog.dismiss();
			}
		});
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(root);
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Bottom placement at full width comes from this gravity plus the MATCH_PARENT layout
		// below.
		window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	public ActionSheetDialog addSheetItem(String strItem, SheetItemColor color,
			final OnSheetItemClickListener listener) {
		// Pre-increment numbers the first item 1, the next 2, and so on.
		final int which = ++count;
		TextView tv = item(strItem, color.color);
		if (which > 1) {
			View line = new View(context);
			line.setBackgroundColor(Color.LTGRAY);
			items.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
		items.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the callback, so the listener may open another
				// dialog. The listener is called without a null check and must be non-null.
				dialog.dismiss();
				listener.onClick(which);
			}
		});
		return this;
	}

	public void show() {
		dialog.show();
	}
}
