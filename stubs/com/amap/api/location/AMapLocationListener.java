package com.amap.api.location;

import android.location.LocationListener;

/** Stand-in for the AMap location SDK's listener: an android LocationListener that also gets AMapLocation fixes. */
public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
