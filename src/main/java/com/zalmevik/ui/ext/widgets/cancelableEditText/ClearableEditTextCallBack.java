/*
 * Callback with one method, onDidClear, that runs after a clearable text field has been emptied.
 */
package com.zalmevik.ui.ext.widgets.cancelableEditText;

public interface ClearableEditTextCallBack {
	
	/**
	 * 清空事件完成后调用
	 */
	public void onDidClear();

}
