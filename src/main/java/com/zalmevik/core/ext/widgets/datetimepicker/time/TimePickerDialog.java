/*
 * newInstance stores the start time in fields, and onCreateView builds a TimePicker from them plus
 * a confirm button. Each change in the picker is copied back into hourOfDay and minute, so a
 * recreated view starts at the last choice. Confirm vibrates, reports the picker's hour and minute
 * to the callback when there is one, then dismisses.
 */
package com.zalmevik.core.ext.widgets.datetimepicker.time;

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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

/**
 * 时间选择对话框：表盘选时和分，点“确定”把 hourOfDay（0-23）和 minute 交给 OnTimeSetListener 并关闭。
 */
public class TimePickerDialog extends DialogFragment {

	public interface OnTimeSetListener {
		void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
	}

	private OnTimeSetListener callback;
	private int hourOfDay;
	private int minute;
	private boolean is24HourMode;
	private boolean vibrate = true;

	public static TimePickerDialog newInstance(OnTimeSetListener callback, int hourOfDay, int minute,
			boolean is24HourMode) {
		TimePickerDialog dialog = new TimePickerDialog();
		dialog.callback = callback;
		dialog.hourOfDay = hourOfDay;
		dialog.minute = minute;
		dialog.is24HourMode = is24HourMode;
		return dialog;
	}

	public void setVibrate(boolean vibrate) {
		this.vibrate = vibrate;
	}

	private void tryVibrate() {
		if (vibrate && getActivity() != null) {
			// A 5 ms tick on each time change and on confirm. It needs vibrate on and an attached
			// activity.
			Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null) {
				vibrator.vibrate(5);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		Context context = getActivity();
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		final RadialPickerLayout picker = new RadialPickerLayout(context);
		picker.setIs24HourView(is24HourMode);
		picker.setHour(hourOfDay);
		picker.setMinute(minute);
		// The listener is attached after setHour and setMinute, so setting the start time neither
		// vibrates nor rewrites the fields.
		picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int h, int m) {
				hourOfDay = h;
				minute = m;
				tryVibrate();
			}
		});
		root.addView(picker);
		TextView done = new TextView(context);
		done.setText("确定");
		done.setTextSize(18);
		done.setGravity(Gravity.CENTER);
		done.setPadding(0, 20, 0, 20);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tryVibrate();
				if (callback != null) {
					// The values are read from the picker at tap time, not from the fields.
					callback.onTimeSet(picker, picker.getHour(), picker.getMinute());
				}
				dismiss();
			}
		});
		root.addView(done);
		return root;
	}
}
