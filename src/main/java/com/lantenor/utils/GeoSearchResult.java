package com.lantenor.utils;

import android.location.Address;

// one place found by the geocoder
public class GeoSearchResult {

    private final String address;
    private final double latitude;
    private final double longitude;

    public GeoSearchResult(Address address) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(address.getAddressLine(i));
        }
        if (sb.length() == 0 && address.getFeatureName() != null) sb.append(address.getFeatureName());
        this.address = sb.toString();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return address;
    }
}
