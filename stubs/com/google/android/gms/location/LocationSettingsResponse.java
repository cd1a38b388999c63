// Stand-in for Google Play services' LocationSettingsResponse (play-services-location): the real
// settings check runs in the Google Play services app. The result of a successful
// SettingsClient.checkLocationSettings Task.
package com.google.android.gms.location;

public class LocationSettingsResponse {

    private final LocationSettingsResult result;

    LocationSettingsResponse(LocationSettingsResult result) {
        this.result = result;
    }
}
