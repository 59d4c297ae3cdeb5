package com.amap.api.maps;

/** Stand-in for the AMap SDK's UiSettings: remembers which map controls are switched on. */
public class UiSettings {
	public boolean myLocationButtonEnabled, scaleControlsEnabled, zoomControlsEnabled = true, compassEnabled;

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setScaleControlsEnabled(boolean enabled) {
		scaleControlsEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}
}
