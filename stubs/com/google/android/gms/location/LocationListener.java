// Stand-in for Google Play services' location LocationListener (play-services-location): the real
// fused location provider runs in the Google Play services app, which no machine here has. Receives
// the positions that LocationServices.FusedLocationApi hands on from android.location.LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
