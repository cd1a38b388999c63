// Stand-in for the Google Maps SDK's OnMapReadyCallback (play-services-maps): the real map needs
// the Google Play services app on a device. Receives the GoogleMap from SupportMapFragment.getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
