package com.amap.api.maps.model;

/** Stand-in for the AMap SDK's BitmapDescriptor: names a marker icon (a drawable id or a default-marker hue). */
public class BitmapDescriptor {
	public final int resId;
	public final float hue;

	BitmapDescriptor(int resId, float hue) {
		this.resId = resId;
		this.hue = hue;
	}
}
