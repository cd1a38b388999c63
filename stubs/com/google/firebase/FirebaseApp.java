// Stand-in for Firebase's FirebaseApp (firebase-common): the real Firebase libraries talk to
// Google's servers, which no machine here can reach. Here it only holds the application context,
// recorded at app start by com.google.firebase.provider.FirebaseInitProvider (as the real library
// does), for FirebaseInstanceId. initializeApp with another application context (a new
// Application, as each Robolectric test makes) replaces the default app.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static final Object LOCK = new Object();
    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static FirebaseApp initializeApp(Context context) {
        Context applicationContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        synchronized (LOCK) {
            if (defaultApp == null || defaultApp.applicationContext != applicationContext) {
                defaultApp = new FirebaseApp(applicationContext);
            }
            return defaultApp;
        }
    }

    public static FirebaseApp getInstance() {
        synchronized (LOCK) {
            if (defaultApp == null) {
                throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                        + "Make sure to call FirebaseApp.initializeApp(Context) first.");
            }
            return defaultApp;
        }
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
