// Stand-in for Google Play services' ApiException (play-services-base): the real library needs the
// Google Play services app on a device. A failed Task carries one, holding the failure's Status.
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    public ApiException(Status status) {
        super(status.getStatusCode() + ": " + status);
    }
}
