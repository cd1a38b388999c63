// Stand-in for Answers (com.crashlytics.android.answers): Fabric's libraries are not served any
// more and their backend is gone. A kit for Fabric.with; logContentView only logs the event
// (android.util.Log, tag "Answers"). getInstance() is the Answers kit given to Fabric.with, as the
// real one (IllegalStateException before any Fabric.with, null when no Answers kit was given).
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Answers extends Kit {

    private static final String TAG = "Answers";

    public Answers() {
    }

    public static Answers getInstance() {
        return Fabric.getKit(Answers.class);
    }

    public void logContentView(ContentViewEvent event) {
        Log.i(TAG, "logContentView " + event);
    }
}
