// Stand-in for Google Play services' Tasks API (play-services-tasks): the client libraries that
// return these Tasks need the Google Play services app on a device. Called with a Task's result.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}
