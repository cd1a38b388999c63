// Stand-in for Fabric (io.fabric.sdk.android): Fabric's libraries are not served any more and their
// backend is gone. Fabric.with logs the kits it is given (android.util.Log, tag "Fabric") and keeps
// one kit per class for Fabric.getKit; a later call adds the kits not yet there, as Answers after
// Crashlytics. Nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Fabric {

    private static final String TAG = "Fabric";
    private static Fabric singleton;

    private final Map<Class<? extends Kit>, Kit> kits = new LinkedHashMap<>();

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        synchronized (Fabric.class) {
            if (singleton == null) {
                singleton = new Fabric();
            }
            for (Kit kit : kits) {
                if (!singleton.kits.containsKey(kit.getClass())) {
                    singleton.kits.put(kit.getClass(), kit);
                    Log.i(TAG, "Started kit " + kit.getClass().getName() + " for "
                            + context.getPackageName());
                }
            }
            return singleton;
        }
    }

    /** The kit of that class given to with(); null when none was. */
    public static <T extends Kit> T getKit(Class<T> kitClass) {
        synchronized (Fabric.class) {
            if (singleton == null) {
                throw new IllegalStateException("Must Initialize Fabric before using singleton()");
            }
            return kitClass.cast(singleton.kits.get(kitClass));
        }
    }
}
