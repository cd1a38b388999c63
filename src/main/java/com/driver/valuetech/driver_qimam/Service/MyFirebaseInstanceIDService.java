/*
 * Receives Firebase Cloud Messaging token updates. Each new token is saved in the "ah_firebase"
 * preferences under "regId", logged, and then sent as a local broadcast with action
 * "registrationComplete" and a "token" extra to receivers inside the app.
 */
package com.driver.valuetech.driver_qimam.Service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.driver.valuetech.driver_qimam.DB.DatabaseAdapter;
import com.driver.valuetech.driver_qimam.LocationCheck;
import com.driver.valuetech.driver_qimam.commonclass.CommonClass;
import com.driver.valuetech.driver_qimam.commonclass.NotificationUtils;
import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {
    int studentCount = 0;
    Intent resultIntent;
    CommonClass commonClass;
    SQLiteDatabase database;
    DatabaseAdapter databaseHelper;
    String Trip_Type = "", Driver_Id = "", Bus_Id = "", SCHOOLLOC = "", DefaultResponse = "", HomeLoc = "";
    SharedPreferences sharedpreferences;
    public static final String AppSettingPreference = "AppSettings",
            resetDate = "resetDate";
    public static final String mypreference = "datepref";
    LocationCheck locationCheck;
    private static final String TAG = MyFirebaseInstanceIDService.class.getSimpleName();
    private NotificationUtils notificationUtils;


    /**
     * Called by Firebase when a token is issued or refreshed. The token is stored before the
     * broadcast, so receivers can read it from preferences.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        storeRegIdInPref(s);
        sendRegistrationToServer(s);

        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("token", s);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Only logs the token.
     */
    private void sendRegistrationToServer(final String token) {
        Log.e(TAG, "sendRegistrationToServer: " + token);
    }

    private void storeRegIdInPref(String token) {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("regId", token);
        // commit() writes synchronously, so the value is saved before onNewToken sends the
        // broadcast.
        editor.commit();
    }

}
