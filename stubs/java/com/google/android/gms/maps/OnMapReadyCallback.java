// Stand-in for the Google Maps Android API (renderer not rebuilt): called when the map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
