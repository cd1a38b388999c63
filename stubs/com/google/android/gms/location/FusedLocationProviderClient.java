// Stand-in for Google Play services' FusedLocationProviderClient (play-services-location): the real
// fused location provider runs in the Google Play services app, which no machine here has. Hands on
// to android.location.LocationManager of the application context (see LocationUpdates): updates come
// from the GPS provider at the request's interval on the given Looper (or the calling thread's, or
// the main one) and reach the LocationCallback as a LocationResult. Its Tasks are complete at once
// and call their listeners on the main thread.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FusedLocationProviderClient {

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Location> getLastLocation() {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        source.setResult(LocationUpdates.lastLocation(context));
        return source.getTask();
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationUpdates.request(context, request, callback, looper, null);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationUpdates.remove(callback);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
