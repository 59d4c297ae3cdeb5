/*
 * Three fragments declared in the layout are looked up in onCreate; the date fragment starts
 * visible and the time and time zone fragments start hidden. Clicks on the three header views
 * switch which fragment is shown, the cancel view closes without a result, and the OK view packs
 * the three fragments' values into result code 10. timelist holds the fragments in the order time,
 * date, time zone for showFragment, and initData rebuilds title and type lists whose length
 * depends on the time zone extra.
 */
package com.zalmevik.ui.activity.team.dataWeight;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.wheelWidgets.WheelWidgets;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.framework.ZalmeVikFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that lets the user pick a date, a time and a time zone through
 * {@link DateFragment}, {@link TimeFragment} and {@link GMTFragment}, and returns them as its result.
 */
public class WheelWidgetsMenu extends ZalmeVikActivity implements View.OnClickListener {

	/** extra key telling whether the time zone picker is needed */
	public static final String KEY_IS_NEED_TIME_ZONE = "timezone";

	private DateFragment dateFragment;
	private TimeFragment timeFragment;
	private GMTFragment timezoneFragment;
	/**
	 * Parent titles Date, Time and, with the time zone extra, GMT, filled by initData.
	 */
	private List<WheelWidgets> listOfWheelWidgets = new ArrayList<WheelWidgets>();;
	/**
	 * Entry types matching listOfWheelWidgets one for one, also filled by initData.
	 */
	private List<WheelWidgets> listOfWheelWidgetsChild = new ArrayList<WheelWidgets>();
	private ExpandableListView expandable_list_view;

	/**
	 * Only decides whether initData adds GMT entries; the time zone fragment and its header are
	 * set up either way.
	 */
	private boolean isNeedTimeZone = false;

	/**
	 * Order matters: index 0 is the time fragment, 1 the date fragment and 2 the time zone
	 * fragment, so showFragment(1) shows the date picker.
	 */
	private List<ZalmeVikFragment> timelist = new ArrayList<ZalmeVikFragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wheel_widgets_menu);
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			isNeedTimeZone = bundle.getBoolean(KEY_IS_NEED_TIME_ZONE, false);
		}

		TextView cancle = (TextView) findViewById(R.id.time_cancle);
		TextView ok = (TextView) findViewById(R.id.time_ok);
		cancle.setOnClickListener(this);
		ok.setOnClickListener(this);

		TextView dateClick = (TextView) findViewById(R.id.date_container);
		dateClick.setOnClickListener(this);
		// findFragmentById returns the fragments the layout created, so these ids must match
		// fragments declared in wheel_widgets_menu.
		timeFragment = ((TimeFragment) getSupportFragmentManager().findFragmentById(R.id.time_fragment));
		// Each commit only schedules its transaction; the hide and show changes are applied when
		// the fragment manager next runs pending transactions.
		getSupportFragmentManager().beginTransaction().hide(timeFragment).commit();
		timelist.add(timeFragment);

		TextView timeClick = (TextView) findViewById(R.id.time_container);
		timeClick.setOnClickListener(this);
		dateFragment = ((DateFragment) getSupportFragmentManager().findFragmentById(R.id.date_fragment));
		getSupportFragmentManager().beginTransaction().show(dateFragment).commit();
		timelist.add(dateFragment);

		TextView gmtClick = (TextView) findViewById(R.id.timezone_container);
		gmtClick.setOnClickListener(this);
		timezoneFragment = ((GMTFragment) getSupportFragmentManager().findFragmentById(R.id.timezone_fragment));
		getSupportFragmentManager().beginTransaction().hide(timezoneFragment).commit();
		timelist.add(timezoneFragment);

	}

	/**
	 * Clears both lists first, so repeated calls rebuild them rather than append; with the time
	 * zone extra set each list ends with three entries, otherwise two.
	 */
	public void initData() {
		listOfWheelWidgets.clear();
		listOfWheelWidgetsChild.clear();

		WheelWidgets widgets = new WheelWidgets();
		widgets.setTitle("Date");
		listOfWheelWidgets.add(widgets);

		widgets = new WheelWidgets();
		widgets.setTitle("Time");
		listOfWheelWidgets.add(widgets);

		if (isNeedTimeZone) {
			widgets = new WheelWidgets();
			widgets.setTitle("GMT");
			listOfWheelWidgets.add(widgets);
		}

		widgets = new WheelWidgets();
		widgets.setType("Date");
		listOfWheelWidgetsChild.add(widgets);

		widgets = new WheelWidgets();
		widgets.setType("Time");
		listOfWheelWidgetsChild.add(widgets);

		if (isNeedTimeZone) {
			widgets = new WheelWidgets();
			widgets.setType("GMT");
			listOfWheelWidgetsChild.add(widgets);

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.date_container:

				// Each header click hides the other two fragments and shows its own, so exactly
				// one picker is visible afterwards.
				getSupportFragmentManager().beginTransaction().hide(timeFragment).commit();
				getSupportFragmentManager().beginTransaction().hide(timezoneFragment).commit();
				getSupportFragmentManager().beginTransaction().show(dateFragment).commit();

				break;

			case R.id.time_container:

				getSupportFragmentManager().beginTransaction().show(timeFragment).commit();
				getSupportFragmentManager().beginTransaction().hide(timezoneFragment).commit();
				getSupportFragmentManager().beginTransaction().hide(dateFragment).commit();

				break;

			case R.id.timezone_container:

				getSupportFragmentManager().beginTransaction().hide(timeFragment).commit();
				getSupportFragmentManager().beginTransaction().show(timezoneFragment).commit();
				getSupportFragmentManager().beginTransaction().hide(dateFragment).commit();

				break;

			// Finishing without setResult leaves the caller with the cancelled result code and no
			// data.
			case R.id.time_cancle:
				finish();
				break;
			case R.id.time_ok:
				// Values are read from each fragment's getter at the moment OK is pressed; the gmt
				// value is the short zone name GMTFragment last stored, and it is included even
				// when isNeedTimeZone is false.
				Log.i("时间选择完成", " -----" + dateFragment.getDate() + timeFragment.getTime() + timezoneFragment.getGMT());

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("date", dateFragment.getDate());
				bundle.putString("time", timeFragment.getTime());
				bundle.putString("gmt", timezoneFragment.getGMT());
				intent.putExtras(bundle);
				// Result code 10 with extras date, time and gmt; the caller tells OK from cancel
				// by this code and the presence of data.
				this.setResult(10, intent);
				finish();
				break;

		}

	}

	/**
	 * Same switch as the header clicks but done in one transaction and indexed by timelist order;
	 * an index outside 0 to 2 makes timelist.get throw IndexOutOfBoundsException.
	 */
	public void showFragment(int index) {

		int size = timelist.size();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < size; i++) {
			ft.hide(timelist.get(i));
		}

		ft.show(timelist.get(index));
		ft.commit();
	}

}
