// Stand-in for Firebase's FirebaseInstanceId (firebase-iid): the real one gets its token from
// Google's servers, which no machine here can reach. getToken() gives THIS INSTALL's token: a
// random token made the first time it is asked for and kept in the app's SharedPreferences
// (file "com.google.android.gms.appid", key "token"), so it stays the same until the app's data is
// cleared. The context is the one FirebaseApp got from FirebaseInitProvider at app start.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final String PREFERENCES = "com.google.android.gms.appid";
    private static final String KEY_TOKEN = "token";
    private static final Object LOCK = new Object();
    private static FirebaseInstanceId instance;

    private final FirebaseApp app;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseInstanceId getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        synchronized (LOCK) {
            if (instance == null || instance.app != app) {
                instance = new FirebaseInstanceId(app);
            }
            return instance;
        }
    }

    public String getToken() {
        synchronized (LOCK) {
            SharedPreferences preferences =
                    app.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String token = preferences.getString(KEY_TOKEN, null);
            if (token == null) {
                token = randomPart(8) + ":" + randomPart(105);
                preferences.edit().putString(KEY_TOKEN, token).commit();
            }
            return token;
        }
    }

    /** bytes random bytes as URL-safe Base64 without padding. */
    private static String randomPart(int bytes) {
        byte[] random = new byte[bytes];
        new SecureRandom().nextBytes(random);
        return Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
