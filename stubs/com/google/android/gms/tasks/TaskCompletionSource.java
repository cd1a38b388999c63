// Stand-in for Google Play services' TaskCompletionSource (play-services-tasks): the client
// libraries that return Tasks need the Google Play services app on a device. The producer side of
// a Task: the location stand-ins complete their Tasks with it once the answer is known.
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {

    private final Task.Completable<TResult> task = new Task.Completable<>();

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        task.complete(result, null);
    }

    public void setException(Exception e) {
        task.complete(null, e);
    }
}
