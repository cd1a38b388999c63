// Stand-in for Crashlytics (com.crashlytics.android): Fabric's libraries are not served any more
// and their backend is gone. A kit for Fabric.with that only logs that it was started.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }
}
