/*
 * Adds nothing to ListView; its only constructor is the one layout inflation calls.
 */
package com.zalmevik.core.ext.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 游记详情列表，用法与 ListView 相同（头部视图与滚动监听由页面设置）。
 */
public class NaliListView extends ListView {

	public NaliListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
