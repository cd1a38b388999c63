// Stand-in for Google Play services' SettingsApi (play-services-location): the real settings check
// runs in the Google Play services app. Answers SUCCESS when the GPS provider is on, else
// RESOLUTION_REQUIRED with the system's location settings screen as the resolution.
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface SettingsApi {

    PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                LocationSettingsRequest request);
}
