package com.amap.api.maps.model;

/** Stand-in for the AMap SDK's BitmapDescriptorFactory: builds the icon descriptors the app asks for. */
public class BitmapDescriptorFactory {
	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(0, hue);
	}

	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor(resId, 0);
	}
}
