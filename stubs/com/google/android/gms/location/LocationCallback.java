// Stand-in for Google Play services' LocationCallback (play-services-location): the real fused
// location provider runs in the Google Play services app. Receives, as a LocationResult, each
// position that FusedLocationProviderClient hands on from android.location.LocationManager.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
