package com.amap.api.maps;

import android.location.Location;

/** Stand-in for the AMap SDK's LocationSource: the map activates it to get "my location" fixes. */
public interface LocationSource {
	void activate(OnLocationChangedListener listener);

	void deactivate();

	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}
}
