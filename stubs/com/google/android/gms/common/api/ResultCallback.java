// Stand-in for Google Play services' ResultCallback (play-services-base): the real library needs
// the Google Play services app on a device. It receives the Result of a PendingResult.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {

    void onResult(R result);
}
