// Stand-in for Google Play services' ConnectionResult (play-services-base): the real library needs
// the Google Play services app on a device, which no machine here has. It only carries the error
// code a GoogleApiClient reports to its OnConnectionFailedListener.
package com.google.android.gms.common;

public final class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + errorCode + "}";
    }
}
