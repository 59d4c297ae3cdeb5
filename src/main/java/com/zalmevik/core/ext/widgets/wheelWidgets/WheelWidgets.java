/*
 * Holds a title and a type string, each set through its own setter.
 */
package com.zalmevik.core.ext.widgets.wheelWidgets;

/**
 * 时间选择菜单的一项：分组标题（Date / Time / GMT）或子项类型。
 */
public class WheelWidgets {

	private String title;
	private String type;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(String type) {
		this.type = type;
	}
}
