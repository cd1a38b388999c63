// Stand-in for Google Play services' PendingResults (play-services-base): the real library needs
// the Google Play services app on a device. immediatePendingResult wraps a Result that is already
// known; the callback still runs later, on the main thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResults {

    private PendingResults() {
    }

    public static <R extends Result> PendingResult<R> immediatePendingResult(final R result) {
        return new PendingResult<R>() {
            private boolean callbackSet;

            @Override
            public void setResultCallback(final ResultCallback<? super R> callback) {
                if (callbackSet) {
                    throw new IllegalStateException("Result callback already set.");
                }
                callbackSet = true;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        };
    }
}
