package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap location SDK's LocationManagerProxy. There is no positioning device:
 * each proxy keeps the listeners registered on it until removeUpdates/destroy, and fixes come
 * from feed(), the hook the start or a test uses to play the device. A fix is delivered on the
 * main looper to every listener of every live proxy; the last one is kept and handed to a
 * listener registered later.
 */
public class LocationManagerProxy {
	private static final List<LocationManagerProxy> live = new ArrayList<LocationManagerProxy>();
	private static AMapLocation lastFix;

	private final List<AMapLocationListener> listeners = new ArrayList<AMapLocationListener>();
	boolean gpsEnabled;

	private LocationManagerProxy() {
	}

	public static LocationManagerProxy getInstance(Context context) {
		LocationManagerProxy proxy = new LocationManagerProxy();
		synchronized (live) {
			live.add(proxy);
		}
		return proxy;
	}

	/** Test/start hook: a fix at lat/lng with the given address, error code 0. */
	public static void feed(double lat, double lng, String address) {
		final AMapLocation fix = new AMapLocation("lbs", lat, lng, address, 0);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				lastFix = fix;
				List<AMapLocationListener> all = new ArrayList<AMapLocationListener>();
				synchronized (live) {
					for (LocationManagerProxy p : live) all.addAll(p.listeners);
				}
				for (AMapLocationListener l : all) l.onLocationChanged(fix);
			}
		});
	}

	public static AMapLocation getLastFix() {
		return lastFix;
	}

	public void requestLocationData(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		synchronized (live) {
			if (!listeners.contains(listener)) listeners.add(listener);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (lastFix != null && listeners.contains(listener)) listener.onLocationChanged(lastFix);
			}
		});
	}

	public void setGpsEnable(boolean enabled) {
		gpsEnabled = enabled;
	}

	public void removeUpdates(AMapLocationListener listener) {
		synchronized (live) {
			listeners.remove(listener);
		}
	}

	public void destroy() {
		synchronized (live) {
			listeners.clear();
			live.remove(this);
		}
	}

	public void destory() {
		destroy();
	}
}
