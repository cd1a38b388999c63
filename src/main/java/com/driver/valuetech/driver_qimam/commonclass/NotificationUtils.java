/*
 * Builds notifications that open a given Intent and posts them on the shared driver channel. When
 * a second URL is given and loads, a big picture is added. That picture is downloaded
 * synchronously on the calling thread, and any failure just leaves it out. A static check walks
 * ActivityManager's running processes to tell whether any foreground process lists this package.
 */
package com.driver.valuetech.driver_qimam.commonclass;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.driver.valuetech.driver_qimam.R;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * Notifications for push messages, and whether the app is in front.
 */
public class NotificationUtils {

    /**
     * Must match the channel that CommonClass's constructor creates; on Android O and later a
     * notification is posted to that channel.
     */
    private static final String CHANNEL_ID = "DriverServiceChannel";
    private final Context context;

    public NotificationUtils(Context context) {
        this.context = context;
    }

    public void showNotificationMessage(String title, String message, Intent intent, String imageUrl) {
        // Passes no picture URL, so these notifications never get the big-picture style.
        showNotificationMessage(title, message, intent, imageUrl, null);
    }

    /** Shows a notification that opens intent; a big picture is added when imgUrl loads. */
    public void showNotificationMessage(String title, String message, Intent intent, String imageUrl, String imgUrl) {
        // With request code 0 and FLAG_UPDATE_CURRENT, intents that differ only in extras share
        // one PendingIntent, and each call overwrites its extras. An older notification therefore
        // opens with the newest extras. FLAG_IMMUTABLE exists only from API 23.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        Bitmap picture = imgUrl == null ? null : loadBitmap(imgUrl);
        if (picture != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture).setSummaryText(message));
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The remainder of the current time keeps the id a non-negative int, so each call normally
        // posts a separate notification. Two calls in the same millisecond share an id, and the
        // second replaces the first.
        manager.notify((int) (System.currentTimeMillis() % Integer.MAX_VALUE), builder.build());
    }

    /**
     * Returns null for any failure: a bad URL, a network error, or data that decodeStream cannot
     * turn into a bitmap.
     */
    private Bitmap loadBitmap(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** True when none of the app's processes is in the foreground. */
    public static boolean isAppIsInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // With no process list available, the app is treated as being in the background.
        if (processes == null) {
            return true;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // A foreground process counts only if its package list includes this app's package
            // name.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.pkgList != null) {
                for (String pkg : process.pkgList) {
                    if (pkg.equals(context.getPackageName())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
