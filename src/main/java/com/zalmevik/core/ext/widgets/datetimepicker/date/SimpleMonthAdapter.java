/*
 * Holds CalendarDay, an immutable year, month and day. The Calendar constructor reads the three
 * fields at call time, so later changes to that calendar don't affect it.
 */
package com.zalmevik.core.ext.widgets.datetimepicker.date;

import java.util.Calendar;

/**
 * 月历数据；CalendarDay 是日期选择器里选中的一天（month 从 0 开始）。
 */
public class SimpleMonthAdapter {

	public static class CalendarDay {
		public final int year;
		public final int month;
		public final int day;

		public CalendarDay(int year, int month, int day) {
			this.year = year;
			this.month = month;
			this.day = day;
		}

		public CalendarDay(Calendar calendar) {
			this(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		}
	}
}
