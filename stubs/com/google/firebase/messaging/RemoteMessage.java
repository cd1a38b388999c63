// Stand-in for Firebase's RemoteMessage (firebase-messaging): real pushes come from Google's
// servers, which no machine here can reach. A push read from a Bundle in the FCM wire layout, as
// the real RemoteMessage(Bundle): "from", "collapse_key", notification fields under "gcm.n." or
// "gcm.notification." (e.g. "gcm.n.body", "gcm.n.body_loc_key"), and every other key that does not
// start with "google." or "gcm." (and is not "from", "message_type" or "collapse_key") is a data
// entry. getData() is an ArrayMap, so its toString() is "{key=value, ...}" as the real one's.
package com.google.firebase.messaging;

import android.os.Bundle;
import android.util.ArrayMap;

import java.util.Map;

public final class RemoteMessage {

    public static class Notification {
        private final String body;
        private final String bodyLocalizationKey;

        Notification(Bundle bundle) {
            body = notificationString(bundle, "body");
            bodyLocalizationKey = notificationString(bundle, "body_loc_key");
        }

        public String getBody() {
            return body;
        }

        public String getBodyLocalizationKey() {
            return bodyLocalizationKey;
        }
    }

    private final Bundle bundle;
    private Map<String, String> data;
    private Notification notification;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public String getCollapseKey() {
        return bundle.getString("collapse_key");
    }

    public Map<String, String> getData() {
        if (data == null) {
            ArrayMap<String, String> entries = new ArrayMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                    entries.put(key, (String) value);
                }
            }
            data = entries;
        }
        return data;
    }

    /** The notification part, or null when the push has none. */
    public Notification getNotification() {
        if (notification == null && hasNotification(bundle)) {
            notification = new Notification(bundle);
        }
        return notification;
    }

    private static boolean hasNotification(Bundle bundle) {
        for (String key : bundle.keySet()) {
            if (key.startsWith("gcm.n.") || key.startsWith("gcm.notification.")) {
                return true;
            }
        }
        return false;
    }

    private static String notificationString(Bundle bundle, String field) {
        String value = bundle.getString("gcm.n." + field);
        return value != null ? value : bundle.getString("gcm.notification." + field);
    }
}
