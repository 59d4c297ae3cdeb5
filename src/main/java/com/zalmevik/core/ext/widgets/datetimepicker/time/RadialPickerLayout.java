/*
 * A TimePicker subclass with only a Context constructor, passed to OnTimeSetListener as the view.
 */
package com.zalmevik.core.ext.widgets.datetimepicker.time;

import android.content.Context;
import android.widget.TimePicker;

/**
 * 表盘式时间选择：先在表盘上点小时，再点分钟；TimePickerDialog 用它取选中的时和分。
 */
public class RadialPickerLayout extends TimePicker {

	public RadialPickerLayout(Context context) {
		super(context);
	}
}
