// Stand-in for Google Play services' PendingResult (play-services-base): the real library needs
// the Google Play services app on a device. A PendingResult hands its Result to the callback set
// with setResultCallback, always on the main thread (as the real one does for a client built on
// the main looper), also when the result was known before the callback was set.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {

    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
