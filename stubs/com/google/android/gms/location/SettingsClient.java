// Stand-in for Google Play services' SettingsClient (play-services-location): the real settings
// check runs in the Google Play services app. The Task succeeds when the GPS provider is on and
// fails with an ApiException holding RESOLUTION_REQUIRED otherwise; it is complete at once.
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class SettingsClient {

    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        TaskCompletionSource<LocationSettingsResponse> source = new TaskCompletionSource<>();
        Status status = LocationUpdates.checkSettings(context);
        if (status.getStatusCode() == LocationSettingsStatusCodes.SUCCESS) {
            source.setResult(new LocationSettingsResponse(new LocationSettingsResult(status)));
        } else {
            source.setException(new ApiException(status));
        }
        return source.getTask();
    }
}
