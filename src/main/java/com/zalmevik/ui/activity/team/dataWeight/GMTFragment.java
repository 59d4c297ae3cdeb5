/*
 * Fragment holding a single wheel that lists every time zone known to the JVM and keeps the short
 * name of the selected one, which callers read through getGMT. initListOfTimeZone fills parallel
 * label and value arrays, the adapter shows the labels, and the change listener updates gmtString
 * from the values by wheel position. Values are read through the adapter's static ids field, which
 * its constructor sets, so the adapter must be built before any lookup.
 */
package com.zalmevik.ui.activity.team.dataWeight;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.wheelWidgets.OnWheelChangedListener;
import com.zalmevik.core.ext.widgets.wheelWidgets.WheelView;
import com.zalmevik.core.ext.widgets.wheelWidgets.adapters.AbstractWheelTextAdapter;
import com.zalmevik.core.framework.ZalmeVikFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class GMTFragment extends ZalmeVikFragment {
	private String gmtString = "";
	private String[] names = null;
	private String[] ids = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.gmt_layout, container);

		final WheelView gmt = (WheelView) view.findViewById(R.id.gmt);
		gmt.setVisibleItems(5);

		gmt.setWheelBackground(R.drawable.wheel_bg_holo);
		gmt.setWheelForeground(R.drawable.wheel_val_holo);
		initListOfTimeZone();
		gmt.setViewAdapter(new GMTAdapter(getActivity(), names, ids));
		// Starts on index 3 in the order TimeZone.getAvailableIDs() returns.
		gmt.setCurrentItem(3);

		addChangingListener(gmt, "gmt");
		// Sets gmtString from the starting item, since the listener fires only when the wheel
		// moves; without this getGMT returns an empty string until the user scrolls.
		gmtString = "" + GMTAdapter.ids[gmt.getCurrentItem()];
		return view;
	}

	private void initListOfTimeZone() {
		String[] TZ = TimeZone.getAvailableIDs();
		List<String> listOfTimeZone = new ArrayList<String>();
		names = new String[TZ.length];
		ids = new String[TZ.length];
		// Index i of names and ids describes the same zone: for a zone whose short name is CST and
		// long name China Standard Time, names[i] is "CST China Standard Time" and ids[i] is
		// "CST". Names use the default locale and standard time, never the daylight variant, and
		// many zones share a short name, so ids can hold duplicates.
		for (int i = 0; i < TZ.length; i++) {
			names[i] = TimeZone.getTimeZone(TZ[i]).getDisplayName(false, TimeZone.SHORT) + " "
					+ TimeZone.getTimeZone(TZ[i]).getDisplayName();
			ids[i] = "" + TimeZone.getTimeZone(TZ[i]).getDisplayName(false, TimeZone.SHORT);
		}
	}

	private void addChangingListener(final WheelView wheel, final String label) {
		wheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				gmtString = "" + GMTAdapter.ids[newValue];
				Log.i("gmString", "gmtString=" + gmtString);
			}
		});
	}

	public String getGMT() {
		return gmtString;
	}

	/**
	 * Static fields are shared by every instance, so the most recently built adapter decides what
	 * getItemsCount and the listener both see.
	 */
	private static class GMTAdapter extends AbstractWheelTextAdapter {
		public static String[] ids = null;
		public static String[] cities = null;

		protected GMTAdapter(Context context, String[] listOfTimeZone, String[] listOfTimeZoneIds) {
			super(context, R.layout.city_holo_layout, 0);
			cities = listOfTimeZone;
			ids = listOfTimeZoneIds;
			setItemTextResource(R.id.city_name);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}

		@Override
		public int getItemsCount() {
			// The count comes from the label array, which has one entry per value, so positions in
			// labels and ids line up.
			return cities.length;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return cities[index];
		}
	}
}
