package com.amap.api.maps.model;

/** Stand-in for the AMap SDK's Poi: a named point of interest the user tapped on the map. */
public class Poi {
	private final String name;
	private final LatLng coordinate;

	public Poi(String name, LatLng coordinate) {
		this.name = name;
		this.coordinate = coordinate;
	}

	public String getName() {
		return name;
	}

	public LatLng getCoordinate() {
		return coordinate;
	}
}
