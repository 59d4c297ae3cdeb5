/*
 * Places markers on an AMap map, removes them, and handles marker clicks. Every add ends in
 * setMarker, which records the marker, opens its info window and registers this object as the
 * map's click and drag listener. When setOnclick is true, a click stores the marker position as
 * the app's end location. It then replaces the occupied_map container with a NaviStartFragment
 * using the fragment manager passed to the constructor. getViewBitmap renders a view at its
 * natural size into a Bitmap.
 */
package com.zalmevik.core.map.golderMap;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.zalmevik.MainApplication;
import com.zalmevik.R;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.map.golderMap.navigation.NaviStartFragment;
import com.zalmevik.core.utils.Constant;

import java.util.ArrayList;
import java.util.List;

public class GolderMapMarker implements AMap.OnMarkerClickListener, AMap.OnMarkerDragListener {

	/**
	 * This list holds the markers added through setMarker, and removeMarker takes each one off the
	 * map.
	 */
	private List<Marker> markerList = new ArrayList<Marker>();
	private MarkerOptions markerOptions;
	private FragmentManager manager;
	private AMap aMap;
	private LatLonPoint lp;
	/**
	 * This flag is off by default, and only setSetOnclick turns on the navigation jump.
	 */
	private boolean setOnclick = false;
	private ZalmeVikActivity activity = null;

	public GolderMapMarker(AMap aMap,FragmentManager manager) {

		// onMarkerClick's navigation jump needs this manager, and the activity constructor leaves
		// it null.
		this.aMap = aMap;
		this.manager = manager;
	}

	public GolderMapMarker(AMap aMap,ZalmeVikActivity activity) {

		this.aMap = aMap;
		this.activity = activity;
	}

	public void addMarker(LatLonPoint llp,String title) {

		setMarker(aMap.addMarker(getMarkerOptions(new LatLng(llp.getLatitude(), llp.getLongitude()), title, 0)));
	}

	public void addMarker(LatLng position,String title) {

		setMarker(aMap.addMarker(getMarkerOptions(position,title, 0)));
	}

	public void addMarker(LatLng position) {

		// The marker is added with a null title.
		setMarker(aMap.addMarker(getMarkerOptions(position,null, 0)));

	}

	public void addMarker(MarkerOptions markerOptions) {

		setMarker(aMap.addMarker(markerOptions));

	}

	public void setMarker(Marker marker) {

		// Listeners are set again on every add, so this object stays the map's handler even after
		// another one was set.
		markerList.add(marker);
		marker.showInfoWindow();// 设置默认显示一个infowinfow

		aMap.setOnMarkerClickListener(this);// 设置marker点击监听
		aMap.setOnMarkerDragListener(this);// 设置marker拖拽监听
	}

	public MarkerOptions getMarkerOptions(LatLng loatLng, String Title, int img) {
		MarkerOptions options = new MarkerOptions();

		// Every marker uses the default pin at hue 210 on the 0–360 wheel, and none can be
		// dragged.
		options.position(loatLng);// 设置markerOptions的位置

		options.title(Title);// 设置markerOptions的title

		options.icon(BitmapDescriptorFactory.defaultMarker(210.0F));

		options.draggable(false);// 设置markerOptions是否可拖动

		return options;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {

		if( setOnclick ){
			// The clicked position becomes MainApplication's end location, paired with the start
			// location that GolderMapLocation sets from fixes.
			MainApplication.getInstance().setEndLocation(marker.getPosition());
			final FragmentTransaction transaction = manager.beginTransaction();
			// replace swaps whatever occupies occupied_map and is tagged with
			// Constant.GOLDER_NAVISTART. No back-stack entry is added, so Back does not return to
			// the previous fragment.
			transaction.replace(R.id.occupied_map, new NaviStartFragment(), Constant.GOLDER_NAVISTART);
			transaction.commit();
		}

		if( activity != null ){
			Intent intent = new Intent();
			// No screen is opened from a marker here, so the intent names the map's own screen
			// and is not started.
			intent.setClass(this.activity, this.activity.getClass());
		}

		// Returning false tells the map the click was not consumed, so its default handling still
		// runs.
		return false;
	}

	public void removeMarker() {
		for (Marker markeritem : markerList) {
			markeritem.remove();
		}
	}

	@Override
	public void onMarkerDrag(Marker marker) {

	}

	@Override
	public void onMarkerDragEnd(Marker marker) {

	}

	@Override
	public void onMarkerDragStart(Marker marker) {

	}

	public boolean isSetOnclick() {
		return setOnclick;
	}

	public void setSetOnclick(boolean setOnclick) {
		this.setOnclick = setOnclick;
	}

	public Bitmap getViewBitmap(View addViewContent) {

		addViewContent.setDrawingCacheEnabled(true);

		// UNSPECIFIED in both directions lets the view report its natural size, and the layout
		// then places it at that size from the origin.
		addViewContent.measure(View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		addViewContent.layout(0, 0,
				addViewContent.getMeasuredWidth(),
				addViewContent.getMeasuredHeight());

		// The drawing cache must be enabled and built before getDrawingCache returns the rendered
		// image.
		addViewContent.buildDrawingCache();
		Bitmap cacheBitmap = addViewContent.getDrawingCache();
		return Bitmap.createBitmap(cacheBitmap);
	}
}
