// Stand-in for Google Play services' Task (play-services-tasks): the client libraries that return
// Tasks need the Google Play services app on a device. A Task completes once, with a result or an
// exception (through its TaskCompletionSource). Success listeners run on the main thread, as the
// real ones added without an Executor do: after completion, or, when the Task is already complete,
// posted to the main looper at once.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public abstract class Task<TResult> {

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    /** The one implementation, driven by TaskCompletionSource. */
    static final class Completable<TResult> extends Task<TResult> {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<>();
        private boolean complete;
        private TResult result;
        private Exception exception;

        @Override
        public synchronized Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
            if (complete) {
                if (exception == null) {
                    post(listener, result);
                }
            } else {
                successListeners.add(listener);
            }
            return this;
        }

        synchronized void complete(TResult result, Exception exception) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            this.result = result;
            this.exception = exception;
            if (exception == null) {
                for (OnSuccessListener<? super TResult> listener : successListeners) {
                    post(listener, result);
                }
            }
            successListeners.clear();
        }

        private void post(final OnSuccessListener<? super TResult> listener, final TResult value) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(value);
                }
            });
        }
    }
}
