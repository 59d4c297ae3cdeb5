package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the AMap SDK's MapView: a plain FrameLayout (no tiles are drawn) holding one AMap.
 * The lifecycle calls drive the map's "my location" source: onResume activates it again, onDestroy
 * deactivates it.
 */
public class MapView extends FrameLayout {
	private final AMap map = new AMap();

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AMap getMap() {
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
		map.activateLocation();
	}

	public void onPause() {
	}

	public void onLowMemory() {
	}

	public void onDestroy() {
		map.deactivateLocation();
	}
}
