// Stand-in for Firebase's FirebaseMessagingService (firebase-messaging): real pushes come from
// Google's servers, which no machine here can reach. A plain android.app.Service with the methods
// an app overrides; nothing delivers messages by itself: a caller (a test) creates the service and
// calls onMessageReceived(new RemoteMessage(bundle)) or onNewToken(token). Not bindable.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
