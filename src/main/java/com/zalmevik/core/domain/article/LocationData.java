package com.zalmevik.core.domain.article;

import org.json.JSONObject;

/**
 * A place: name and coordinates as text. In JSON the latitude is gpsX, the longitude gpsY and the
 * name address.
 */
public class LocationData {
    private String locationName;
    private String latitude;
    private String longitude;

    public LocationData() {
    }

    public LocationData(JSONObject location) {
        setLatitude(location.optString("gpsX", null));
        setLongitude(location.optString("gpsY", null));
        setLocationName(location.optString("address", null));
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
