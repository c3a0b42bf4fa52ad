// Stand-in for the Google Maps Android API (renderer not rebuilt): a marker icon, kept as a hue or a resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final float hue;
    private final int resourceId;

    BitmapDescriptor(float hue, int resourceId) {
        this.hue = hue;
        this.resourceId = resourceId;
    }

    // NaN when the icon comes from a resource
    public float getHue() {
        return hue;
    }

    // 0 when the icon is a default marker
    public int getResourceId() {
        return resourceId;
    }
}
