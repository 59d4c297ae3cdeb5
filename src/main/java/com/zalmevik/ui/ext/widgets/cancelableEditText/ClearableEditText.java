/*
 * The right compound drawable serves as a clear button. The text watcher and focus changes show or
 * hide it, and a finger lifted over its column empties the text and tells the callback.
 */
package com.zalmevik.ui.ext.widgets.cancelableEditText;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 带清除按钮的输入框：有文字且获得焦点时右侧显示清除图标（布局里的 drawableRight，没有则用系统图标），
 * 点它清空文字并回调 ClearableEditTextCallBack.onDidClear()。
 */
public class ClearableEditText extends EditText {

	private Drawable clearDrawable;
	private ClearableEditTextCallBack callBack;

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Index 2 is the right drawable from the layout. It is kept in a field because
		// updateClearIcon puts null in that slot whenever the icon is hidden.
		clearDrawable = getCompoundDrawables()[2];
		if (clearDrawable == null) {
			clearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		}
		// The icon is a square 1.2 times the text size, so 48 px text gives a 57 px icon after
		// truncation.
		int size = (int) (getTextSize() * 1.2f);
		clearDrawable.setBounds(0, 0, size, size);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateClearIcon();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		updateClearIcon();
	}

	public void setClearableEditTextCallBack(ClearableEditTextCallBack callBack) {
		this.callBack = callBack;
	}

	private void updateClearIcon() {
		Drawable[] d = getCompoundDrawables();
		// The icon shows only while the field is focused and has text. The other three drawables
		// are passed back unchanged.
		boolean show = hasFocus() && length() > 0;
		setCompoundDrawables(d[0], d[1], show ? clearDrawable : null, d[3]);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (clearDrawable != null) {
			updateClearIcon();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Acts only while the icon is shown. The hit area runs from the right edge, less the
		// padding, back by the icon's width, over the full height.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() >= getWidth() - getPaddingRight() - clearDrawable.getBounds().width()) {
			setText("");
			if (callBack != null) {
				callBack.onDidClear();
			}
			// Returning true consumes the event, so super.onTouchEvent does not also handle it.
			return true;
		}
		return super.onTouchEvent(event);
	}
}
