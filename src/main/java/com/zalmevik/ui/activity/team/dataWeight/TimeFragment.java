/*
 * Builds two wheels for picking a time of day, both set to the device's current hour and minute
 * when the view is created, and getTime reads them back zero-padded.
 */
package com.zalmevik.ui.activity.team.dataWeight;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.wheelWidgets.WheelView;
import com.zalmevik.core.framework.ZalmeVikFragment;

import java.util.Calendar;

/**
 * Hour and minute wheels starting on the current time; getTime returns the choice as HH:mm.
 */
public class TimeFragment extends ZalmeVikFragment {
	private WheelView hour, minute;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.models_time, container, false);
		Calendar now = Calendar.getInstance();
		// The hour wheel spans 0 to 23 and the minute wheel below spans 0 to 59.
		hour = DateFragment.initWheel(view, R.id.models_hour,
				new DateFragment.ItemsAdapter(getActivity(), 0, 23), now.get(Calendar.HOUR_OF_DAY));
		minute = DateFragment.initWheel(view, R.id.models_minute,
				new DateFragment.ItemsAdapter(getActivity(), 0, 59), now.get(Calendar.MINUTE));
		return view;
	}

	public String getTime() {
		// Works only after onCreateView has set both wheels; each wheel's current item index is
		// formatted directly, so 7 and 5 give "07:05".
		return String.format("%02d:%02d", hour.getCurrentItem(), minute.getCurrentItem());
	}
}
