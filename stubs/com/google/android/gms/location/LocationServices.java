// Stand-in for Google Play services' LocationServices (play-services-location): the real fused
// location provider and settings check run in the Google Play services app, which no machine here
// has. Everything here hands on to android.location.LocationManager of the application context
// (see LocationUpdates): updates from the GPS provider, the last known position from GPS, else the
// network or fused provider, and the settings check from the GPS provider's enabled state.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

public final class LocationServices {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                            LocationListener listener) {
            checkConnected(client);
            LocationUpdates.request(client.getContext(), request, listener, Looper.myLooper(), client);
            return PendingResults.immediatePendingResult(new Status(LocationSettingsStatusCodes.SUCCESS));
        }

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            checkConnected(client);
            return LocationUpdates.lastLocation(client.getContext());
        }
    };

    public static final SettingsApi SettingsApi = new SettingsApi() {
        @Override
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                           LocationSettingsRequest request) {
            return PendingResults.immediatePendingResult(
                    new LocationSettingsResult(LocationUpdates.checkSettings(client.getContext())));
        }
    };

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }
}
