package com.amap.api.maps;

import android.location.Location;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Poi;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap SDK's AMap controller. No map is drawn: it keeps the markers in a list,
 * records camera moves, holds the listeners and the LocationSource the app sets, and activates
 * that source while "my location" is on. The click*() methods are test/start hooks that play a
 * user's tap on the map.
 */
public class AMap {
	public static final int LOCATION_TYPE_LOCATE = 1;

	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<CameraUpdate> cameraUpdates = new ArrayList<CameraUpdate>();
	private LocationSource locationSource;
	private boolean myLocationEnabled;
	private int myLocationType;
	private Location myLocation;
	private OnMapClickListener mapClickListener;
	private OnMapLongClickListener mapLongClickListener;
	private OnPOIClickListener poiClickListener;
	private OnMarkerClickListener markerClickListener;
	private OnMarkerDragListener markerDragListener;

	private final LocationSource.OnLocationChangedListener myLocationListener = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
			myLocation = location;
			if (myLocationType == LOCATION_TYPE_LOCATE) {
				moveCamera(new CameraUpdate(new LatLng(location.getLatitude(), location.getLongitude()), getZoom()));
			}
		}
	};

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setLocationSource(LocationSource source) {
		locationSource = source;
		activateLocation();
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		activateLocation();
	}

	public void setMyLocationType(int type) {
		myLocationType = type;
	}

	void activateLocation() {
		if (myLocationEnabled && locationSource != null) locationSource.activate(myLocationListener);
	}

	void deactivateLocation() {
		if (myLocationEnabled && locationSource != null) locationSource.deactivate();
	}

	public void moveCamera(CameraUpdate update) {
		cameraUpdates.add(update);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	public void setOnMapClickListener(OnMapClickListener l) {
		mapClickListener = l;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener l) {
		mapLongClickListener = l;
	}

	public void setOnPOIClickListener(OnPOIClickListener l) {
		poiClickListener = l;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener l) {
		markerClickListener = l;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener l) {
		markerDragListener = l;
	}

	/** Markers on the map now (removed ones are gone). */
	public List<Marker> getMarkers() {
		return markers;
	}

	public List<CameraUpdate> getCameraUpdates() {
		return cameraUpdates;
	}

	public Location getMyLocation() {
		return myLocation;
	}

	/**
	 * Gives the last recorded zoom above 0, or 0 when none was set, so a locate-mode move can
	 * carry zoom 0. The AMap SDK's map always has a zoom of at least its minimum level.
	 */
	private float getZoom() {
		for (int i = cameraUpdates.size() - 1; i >= 0; i--) {
			if (cameraUpdates.get(i).zoom > 0) return cameraUpdates.get(i).zoom;
		}
		return 0;
	}

	public void clickMap(LatLng latLng) {
		if (mapClickListener != null) mapClickListener.onMapClick(latLng);
	}

	public void longClickMap(LatLng latLng) {
		if (mapLongClickListener != null) mapLongClickListener.onMapLongClick(latLng);
	}

	public void clickPoi(Poi poi) {
		if (poiClickListener != null) poiClickListener.onPOIClick(poi);
	}

	public boolean clickMarker(Marker marker) {
		return markerClickListener != null && markerClickListener.onMarkerClick(marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng latLng);
	}

	public interface OnPOIClickListener {
		void onPOIClick(Poi poi);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface OnMapLoadedListener {
		void onMapLoaded();
	}
}
