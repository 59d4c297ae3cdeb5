/*
 * The selected date lives in calendar. initialize() sets it, and every change passes through
 * updateDisplay(), which writes the header, moves the DatePicker if it differs and notifies
 * registered listeners. The picker's change callback is split into onYearSelected and
 * onDayOfMonthSelected. The confirm button, or a day tap when closeOnSingleTapDay is set, reports
 * the date to OnDateSetListener and dismisses the dialog. The year range is read only once, in
 * onCreateView, so setYearRange must be called before the view is created.
 */
package com.zalmevik.core.ext.widgets.datetimepicker.date;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * 日期选择对话框：上方显示选中的日期，下方是月历；点“确定”（或设置了 setCloseOnSingleTapDay 时直接点某一天）
 * 把年、月（从 0 开始）、日交给 OnDateSetListener 并关闭。
 */
public class DatePickerDialog extends DialogFragment implements DatePickerController, View.OnClickListener {

	public interface OnDateSetListener {
		void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day);
	}

	public interface OnDateChangedListener {
		void onDateChanged();
	}

	private final Calendar calendar = Calendar.getInstance();
	private final List<OnDateChangedListener> listeners = new ArrayList<OnDateChangedListener>();
	private OnDateSetListener callBack;
	private boolean vibrate = true;
	private boolean closeOnSingleTapDay;
	private int minYear = 1900;
	private int maxYear = 2100;
	private TextView header;
	private DatePicker picker;

	public static DatePickerDialog newInstance(OnDateSetListener onDateSetListener, int year, int month, int day,
			boolean vibrate) {
		DatePickerDialog dialog = new DatePickerDialog();
		dialog.initialize(onDateSetListener, year, month, day, vibrate);
		return dialog;
	}

	public void initialize(OnDateSetListener onDateSetListener, int year, int month, int day, boolean vibrate) {
		callBack = onDateSetListener;
		calendar.set(year, month, day);
		this.vibrate = vibrate;
		// Before onCreateView runs, header and picker are null, so this call only notifies
		// listeners. The view reads calendar when it is built.
		updateDisplay();
	}

	public void setVibrate(boolean vibrate) {
		this.vibrate = vibrate;
	}

	public void setYearRange(int minYear, int maxYear) {
		this.minYear = minYear;
		this.maxYear = maxYear;
	}

	public void setCloseOnSingleTapDay(boolean closeOnSingleTapDay) {
		this.closeOnSingleTapDay = closeOnSingleTapDay;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Dialog dialog = getDialog();
		if (dialog != null) {
			// requestFeature only works before content is added, so it is done here while the view
			// is being built.
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		Context context = getActivity();
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		header = new TextView(context);
		header.setTextSize(22);
		header.setGravity(Gravity.CENTER);
		header.setPadding(0, 20, 0, 20);
		root.addView(header);
		picker = new DatePicker(context);
		// The bounds run from 1 January of minYear to 31 December of maxYear, which is 1900-01-01
		// to 2100-12-31 by default.
		picker.setMinDate(new GregorianCalendar(minYear, 0, 1).getTimeInMillis());
		picker.setMaxDate(new GregorianCalendar(maxYear, 11, 31).getTimeInMillis());
		picker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year, int month, int day) {
						// 只换了年份时按选年处理，否则是点了某一天；同一天的重复通知（月历跟着滚轮再报一次）不处理
						if (year == calendar.get(Calendar.YEAR) && month == calendar.get(Calendar.MONTH)
								&& day == calendar.get(Calendar.DAY_OF_MONTH)) {
							return;
						}
						if (year != calendar.get(Calendar.YEAR) && month == calendar.get(Calendar.MONTH)
								&& day == calendar.get(Calendar.DAY_OF_MONTH)) {
							onYearSelected(year);
						} else {
							onDayOfMonthSelected(year, month, day);
						}
					}
				});
		root.addView(picker);
		TextView done = new TextView(context);
		done.setText("确定");
		done.setTextSize(18);
		done.setGravity(Gravity.CENTER);
		done.setPadding(0, 20, 0, 20);
		done.setOnClickListener(this);
		root.addView(done);
		updateDisplay();
		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// These are cleared so that an updateDisplay after the view is gone touches only calendar
		// and listeners.
		header = null;
		picker = null;
	}

	private void updateDisplay() {
		int y = calendar.get(Calendar.YEAR), m = calendar.get(Calendar.MONTH), d = calendar.get(Calendar.DAY_OF_MONTH);
		if (header != null) {
			// The month is shown 1-based. For example, 2016 with MONTH 2 and day 5 shows
			// 2016年3月5日.
			header.setText(y + "年" + (m + 1) + "月" + d + "日");
		}
		// updateDate is skipped when the picker already shows the date. When it does run, the
		// callback it triggers finds calendar already matching and returns at its first check.
		if (picker != null && (picker.getYear() != y || picker.getMonth() != m || picker.getDayOfMonth() != d)) {
			picker.updateDate(y, m, d);
		}
		for (OnDateChangedListener listener : listeners) {
			listener.onDateChanged();
		}
	}

	@Override
	public void onClick(View v) {
		tryVibrate();
		if (callBack != null) {
			callBack.onDateSet(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
		}
		dismiss();
	}

	@Override
	public SimpleMonthAdapter.CalendarDay getSelectedDay() {
		return new SimpleMonthAdapter.CalendarDay(calendar);
	}

	@Override
	public int getMinYear() {
		return minYear;
	}

	@Override
	public int getMaxYear() {
		return maxYear;
	}

	@Override
	public void onYearSelected(int year) {
		tryVibrate();
		// This keeps the day valid in the new year. For example, 29 February 2016 moved to 2017,
		// where February has 28 days, becomes 28 February.
		int day = Math.min(calendar.get(Calendar.DAY_OF_MONTH),
				new GregorianCalendar(year, calendar.get(Calendar.MONTH), 1).getActualMaximum(Calendar.DAY_OF_MONTH));
		calendar.set(year, calendar.get(Calendar.MONTH), day);
		updateDisplay();
	}

	@Override
	public void onDayOfMonthSelected(int year, int month, int day) {
		calendar.set(year, month, day);
		// The display and listeners are updated before closing. In the close branch, onClick
		// vibrates by itself, so only the other branch vibrates here.
		updateDisplay();
		if (closeOnSingleTapDay) {
			onClick(null);
		} else {
			tryVibrate();
		}
	}

	@Override
	public void registerOnDateChangedListener(OnDateChangedListener listener) {
		listeners.add(listener);
	}

	@Override
	public int getFirstDayOfWeek() {
		return calendar.getFirstDayOfWeek();
	}

	@Override
	public void tryVibrate() {
		if (vibrate && getActivity() != null) {
			Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null) {
				// A 5 ms tick, skipped when vibration is off or the fragment has no activity.
				vibrator.vibrate(5);
			}
		}
	}
}
