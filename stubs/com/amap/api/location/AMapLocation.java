package com.amap.api.location;

import android.location.Location;

/** Stand-in for the AMap location SDK's AMapLocation: an android Location with an address and an error holder. */
public class AMapLocation extends Location {
	private final AMapLocException exception;
	private final String address;

	public AMapLocation(String provider, double latitude, double longitude, String address, int errorCode) {
		super(provider);
		setLatitude(latitude);
		setLongitude(longitude);
		setTime(System.currentTimeMillis());
		this.address = address;
		this.exception = new AMapLocException(errorCode);
	}

	public AMapLocException getAMapException() {
		return exception;
	}

	public String getAddress() {
		return address;
	}
}
