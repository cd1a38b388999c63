// Stand-in for Google Play services' Result (play-services-base): the real library needs the
// Google Play services app on a device. A Result is anything that carries a Status.
package com.google.android.gms.common.api;

public interface Result {

    Status getStatus();
}
