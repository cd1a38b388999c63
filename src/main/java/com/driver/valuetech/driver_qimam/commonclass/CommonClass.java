package com.driver.valuetech.driver_qimam.commonclass;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.driver.valuetech.driver_qimam.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Helpers shared by the screens and services: connectivity, alerts, images, dates and the POST
 * requests to the school's server.
 */
public class CommonClass {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    // Kept for the static isLocationEnabled(); every screen builds a CommonClass before calling it.
    private static Context appContext;

    private final Context context;

    public CommonClass(Context context) {
        this.context = context;
        appContext = context.getApplicationContext();
        // The location services post their ongoing notification on this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("DriverServiceChannel",
                    context.getString(R.string.location_service), NotificationManager.IMPORTANCE_LOW));
        }
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void showAlertForInternet() {
        showAlertWithTitle(context.getString(R.string.Alert), context.getString(R.string.no_internet));
    }

    /**
     * Shows a plain alert on the main thread. Callers on worker threads or without an Activity are
     * served too: without a running Activity the alert is skipped.
     */
    public void showAlertWithTitle(final String title, final String message) {
        if (!(context instanceof Activity)) {
            return;
        }
        final Activity activity = (Activity) context;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
    }

    public void showGPSSettingsAlert() {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.gps_not_working)
                .setMessage(R.string.on_gps)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    public static boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Writes a copy of the image scaled to width x height beside it and returns the copy's path.
     * When the image can't be read or written, the given path is returned.
     */
    public String resizeImage(String path, int width, int height) {
        try {
            File source = new File(path);
            if (!source.isFile()) {
                return path;
            }
            File resized = new File(source.getParentFile(), width + "x" + height + "_" + source.getName());
            if (resized.isFile() && resized.lastModified() >= source.lastModified()) {
                return resized.getPath();
            }
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                return path;
            }
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            try (FileOutputStream out = new FileOutputStream(resized)) {
                scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return resized.getPath();
        } catch (Exception e) {
            Log.e("resizeImage", String.valueOf(e.getMessage()));
            return path;
        }
    }

    /** Formats a date with the pattern in English; a null time zone means the device's own. */
    public String formatDateToString(Date date, String format, String timeZone) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
        if (timeZone != null) {
            sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
        return sdf.format(date);
    }

    /**
     * Posts the JSON text to Config.ip + path and returns the reply's body, or null when there is
     * no reply.
     */
    public String oKHttpPost(String path, String json) {
        Request request = new Request.Builder()
                .url(Config.ip + path)
                .post(RequestBody.create(json, JSON))
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            return response.body().string();
        } catch (Exception e) {
            Log.e("oKHttpPost", path + ": " + e.getMessage());
            return null;
        }
    }
}
