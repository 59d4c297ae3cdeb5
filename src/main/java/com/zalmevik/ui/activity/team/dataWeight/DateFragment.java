/*
 * Wheel positions are zero-based offsets: the year from the current year, the month from January,
 * the day from the 1st. The year and month wheels share one change listener that rebuilds the day
 * adapter. getDate works only after onCreateView has created the wheels.
 */
package com.zalmevik.ui.activity.team.dataWeight;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.wheelWidgets.OnWheelChangedListener;
import com.zalmevik.core.ext.widgets.wheelWidgets.WheelView;
import com.zalmevik.core.ext.widgets.wheelWidgets.adapters.AbstractWheelTextAdapter;
import com.zalmevik.core.framework.ZalmeVikFragment;

import java.util.Calendar;

/**
 * Year, month and day wheels starting on today; getDate returns the choice as yyyy-MM-dd. The day
 * wheel follows the length of the chosen month.
 */
public class DateFragment extends ZalmeVikFragment {
	/**
	 * Length of the year wheel: a first year Y covers Y to Y+9.
	 */
	private static final int YEARS = 10;
	private WheelView year, month, day;
	private int firstYear;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.models_date, container, false);
		Calendar now = Calendar.getInstance();
		firstYear = now.get(Calendar.YEAR);
		year = initWheel(view, R.id.models_year, new ItemsAdapter(getActivity(), firstYear, firstYear + YEARS - 1), 0);
		// Calendar.MONTH is already zero-based, which matches the wheel, where month 1 sits at
		// position 0.
		month = initWheel(view, R.id.models_month, new ItemsAdapter(getActivity(), 1, 12), now.get(Calendar.MONTH));
		// The day wheel gets its adapter from updateDays, so null here skips setting one.
		day = initWheel(view, R.id.models_day, null, 0);
		// Must run before setting the day, since the day wheel has no adapter until now and the
		// month's length limits the index.
		updateDays();
		day.setCurrentItem(now.get(Calendar.DAY_OF_MONTH) - 1);
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays();
			}
		};
		// The day wheel has no listener, so changing the day never rebuilds anything.
		year.addChangingListener(listener);
		month.addChangingListener(listener);
		return view;
	}

	static WheelView initWheel(View view, int id, ItemsAdapter adapter, int current) {
		WheelView wheel = (WheelView) view.findViewById(id);
		wheel.setVisibleItems(5);
		wheel.setWheelBackground(R.drawable.wheel_bg_holo);
		wheel.setWheelForeground(R.drawable.wheel_val_holo);
		if (adapter != null) {
			wheel.setViewAdapter(adapter);
			wheel.setCurrentItem(current);
		}
		return wheel;
	}

	private void updateDays() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		// clear() drops the time fields so that set() gives the 1st of the chosen month. For
		// example, year offset 0 and month index 1 give February, with 28 or 29 days.
		calendar.set(firstYear + year.getCurrentItem(), month.getCurrentItem(), 1);
		int max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Keeps the chosen day when it fits and otherwise clamps to the last day. For example,
		// index 30 (the 31st) becomes 29 (the 30th) in a 30-day month.
		int current = Math.min(day.getCurrentItem(), max - 1);
		day.setViewAdapter(new ItemsAdapter(getActivity(), 1, max));
		day.setCurrentItem(current);
	}

	public String getDate() {
		// Adds 1 back to the month and day indexes. For example, positions 0, 1 and 4 with first
		// year Y give Y-02-05.
		return String.format("%04d-%02d-%02d", firstYear + year.getCurrentItem(),
				month.getCurrentItem() + 1, day.getCurrentItem() + 1);
	}

	/**
	 * Numbers from min to max, two digits at least.
	 */
	static class ItemsAdapter extends AbstractWheelTextAdapter {
		private int min, max;

		ItemsAdapter(Context context, int min, int max) {
			super(context, R.layout.models_wheel_item, 0);
			setItemTextResource(R.id.models_wheel_text);
			this.min = min;
			this.max = max;
		}

		@Override
		public int getItemsCount() {
			// Inclusive range, so 1 to 12 gives 12 items.
			return max - min + 1;
		}

		@Override
		protected CharSequence getItemText(int index) {
			// Zero-padded, so 5 shows as 05.
			return String.format("%02d", min + index);
		}
	}
}
