// Stand-in for Google Play services' FusedLocationProviderApi (play-services-location): the real
// fused location provider runs in the Google Play services app. Used through a connected
// GoogleApiClient; the work is done by android.location.LocationManager (see LocationUpdates).
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface FusedLocationProviderApi {

    /**
     * Hands each GPS position to listener on the calling thread's looper (the main one if it has
     * none), at most every request's interval, until the client is disconnected.
     */
    PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                 LocationListener listener);

    /** The last known position, or null. */
    Location getLastLocation(GoogleApiClient client);
}
