/*
 * Turns data pushes that carry a student ID into attendance records in the local SQLite tables,
 * then moves the driver on to the next stop. onMessageReceived loads the driver, bus and school
 * location from DRIVER_LOGIN into fields and passes the payload to handleDataMessage. On "Pick Up"
 * trips, handleDataMessage writes a StudentAttendance row, changes the student's
 * StudentLocationDetails status and queues AttendanceMarkingService; it then opens the manual trip
 * screen, or uses startFloating to launch navigation. When the ID matches no eligible student, the
 * background tasks rebuild DefaultStudentDetail from the server for every DriverRoute row and then
 * report a sync status. All of them share the database handle and IDs set in onMessageReceived,
 * plus static Config values read by other screens, so that method must run first.
 */
package com.driver.valuetech.driver_qimam.Service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.driver.valuetech.driver_qimam.DB.DatabaseAdapter;
import com.driver.valuetech.driver_qimam.LocationCheck;
import com.driver.valuetech.driver_qimam.R;
import com.driver.valuetech.driver_qimam.TripManualActivtiy;
import com.driver.valuetech.driver_qimam.commonclass.CommonClass;
import com.driver.valuetech.driver_qimam.commonclass.Config;
import com.driver.valuetech.driver_qimam.commonclass.NotificationUtils;
import com.driver.valuetech.driver_qimam.libs.Jsonfunctions;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives pushes that name a student, records that student's attendance in the local SQLite
 * tables, and moves the trip screen on to the next stop. It also rebuilds the route stop list from
 * the server. Firebase hands new tokens to this same service (the one with the MESSAGING_EVENT
 * filter), so it takes onNewToken from MyFirebaseInstanceIDService.
 */
public class MyFirebaseMessagingService extends MyFirebaseInstanceIDService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    /**
     * Built again by each notification helper below, so it holds only the last one made.
     */
    private NotificationUtils notificationUtils;
    /**
     * Opened in onMessageReceived and read later by DownloadDefaultStudents.onPostExecute, which
     * stores the reset date under resetDate in the file named by mypreference.
     */
    SharedPreferences sharedpreferences;
    public static final String mypreference = "datepref";
    public static final String resetDate = "resetDate";
    /**
     * File name of the app-settings preferences read in the foreground branch of
     * handleDataMessage.
     */
    public static final String AppSettingPreference = "AppSettings";
    /**
     * Created again on every push in onMessageReceived; the writable handle db is used by every
     * method here and by both background tasks.
     */
    DatabaseAdapter dbh;
    SQLiteDatabase db;
    /**
     * Number of stops inserted for the route being loaded; the route's end row takes the next
     * stop_number.
     */
    int studentCount = 0;
    /**
     * Trip_Type comes from the first TRIP_TYPE row, and Driver_Id and Bus_Id from the first
     * DRIVER_LOGIN row. When a table is empty, the field keeps whatever value it already had
     * (empty at first).
     */
    String Trip_Type = "", Driver_Id = "", Bus_Id = "";
    CommonClass commonClass;
    /**
     * School position as "lat,lng" text, split on the comma wherever a school or fallback home row
     * is built.
     */
    String SCHOOLLOC = "";
    /**
     * Holds the responsecode of the last route download.
     */
    String DefaultResponse = "";
    /**
     * A route's ending point as "lat,lng" text, used for the closing home row of routes whose trip
     * type is not "1".
     */
    String HomeLoc = "";
    Intent resultIntent;
    /**
     * Made again on every push; asked to refresh Config.CurrentLat and Config.CurrentLong when no
     * position is cached.
     */
    LocationCheck lc;

    /**
     * Handles each push. A notification body goes to handleNotification; the driver fields and
     * database are then set up before any data payload is parsed, because handleDataMessage and
     * the tasks it starts depend on them.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.e(TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage.getNotification() != null) {
            Log.e(TAG, "Notification Body: " + remoteMessage.getNotification().getBody());
            Log.e(TAG, "Notification Body: " + remoteMessage.getNotification().getBodyLocalizationKey());
            Log.e(TAG, "Notification Body: " + remoteMessage.getCollapseKey());
            // Runs before the database and driver fields are set up, which is fine because
            // handleNotification uses neither.
            handleNotification(remoteMessage.getNotification().getBody());
        }
        lc = new LocationCheck(this);
        sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);
        dbh = new DatabaseAdapter(getApplicationContext());
        db = dbh.getWritableDatabase();
        commonClass = new CommonClass(getApplicationContext());
        // Reads only the first DRIVER_LOGIN row; these three values are stamped on every
        // attendance row and sent with the route and sync requests.
        Cursor c = db.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            Driver_Id = c.getString(c.getColumnIndex("DRIVER_ID"));
            Bus_Id = c.getString(c.getColumnIndex("BUS_ID"));
            SCHOOLLOC = c.getString(c.getColumnIndex("SCHOOL"));
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Data Payload: " + remoteMessage.getData().toString());

            try {
                // handleDataMessage expects a "message" object inside this payload; a parse
                // failure here, or any exception from handling, is only logged and the push is
                // dropped.
                JSONObject json = new JSONObject(remoteMessage.getData().toString());
                handleDataMessage(json);
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Sends a local broadcast with action "pushNotification" and the body as the "message" extra,
     * but only while the app is in the foreground; in the background nothing is sent from here.
     */
    private void handleNotification(String message) {
        if (!NotificationUtils.isAppIsInBackground(getApplicationContext())) {
            // app is in foreground, broadcast the push message
            Intent pushNotification = new Intent("pushNotification");
            pushNotification.putExtra("message", message);
            LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
        }
    }

    /**
     * Reads text, image_url and type from the "message" object; getString throws if any is
     * missing, so a push without all three is dropped at the catch below. The text names the
     * student. In the foreground, the manual screen marks that student; in the background, the
     * stop list is reloaded, and the map flow may also mark the student.
     */
    private void handleDataMessage(JSONObject json) {
        Log.e(TAG, "push json: " + json.toString());

        try {
            JSONObject data = json.getJSONObject("message");
            Log.e("Data1", String.valueOf(data));

            // title, imageUrl and type are only logged; the rest of the method works from message
            // alone.
            String title = getResources().getString(R.string.hafilaty);
            String message = data.getString("text");
            String imageUrl = data.getString("image_url");
            String type = data.getString("type");

            Log.e(TAG, "message: " + message);
            Log.e(TAG, "title: " + title);
            Log.e(TAG, "type: " + type);
            // Set only in the background map branch, to the user_id of the stop that is currently
            // active.
            String StudId = "";
            int RandomNo = 0;
            Random newrandom = new Random();
            RandomNo = newrandom.nextInt(100);
            Cursor dc;
            // The foreground branch acts only when Config.ScreenType is "Manual"; any other screen
            // reloads the stop list instead.
            if (!NotificationUtils.isAppIsInBackground(getApplicationContext())) {
                // app in foreground: update attendance for the manual trip screen

                SharedPreferences Preference = getApplicationContext().getSharedPreferences(AppSettingPreference, MODE_PRIVATE);
                String AppScreen = Preference.getString("AppSetting", "Matrix");
                Log.e("OPEN", message);

                if (Config.ScreenType.equals("Manual")) {
                    //Manual
                    Log.e("Manual Screen Trigger", "Manual Screen");
                    // Only the first TRIP_TYPE row is read; if the table is empty, the type from
                    // an earlier push is reused.
                    Cursor c = db.rawQuery("SELECT * FROM TRIP_TYPE", null);
                    if (c.getCount() != 0) {
                        c.moveToFirst();
                        Trip_Type = c.getString(c.getColumnIndex("TripType"));
                    }
                    c.close();
                    // Compared without regard to case. Trip types other than "Pick Up" get no
                    // handling at all on the foreground manual path.
                    if (Trip_Type.equalsIgnoreCase("Pick Up")) {
                        String UserId = "", no = "";
                        // Text is "id" or "id-suffix": "57-1" gives UserId "57" and no "1", while
                        // "57" gives no "0". "57-" splits into one piece, so reading index 1
                        // throws and the push is dropped by the outer catch.
                        if (message.contains("-")) {
                            UserId = message.split("-")[0];
                            no = message.split("-")[1];
                        } else {
                            UserId = message;
                            no = "0";
                        }

                        // Only a student not yet picked up (In_Status other than '1') can be
                        // marked, as in the background branch. Any other ID reloads the stop list.
                        dc = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE user_id = ?"
                                + " AND In_Status !='1'", new String[]{UserId});
                        if (dc.getCount() != 0) {
                            dc.moveToFirst();
                            // Type, photo and name are copied from the stop row into the
                            // attendance row, so the record matches the stop list as it was
                            // downloaded.
                            String Type = dc.getString(dc.getColumnIndex("user_type"));
                            String UserImage = dc.getString(dc.getColumnIndex("photo"));
                            String UserName = dc.getString(dc.getColumnIndex("student_name"));
                            // Suffix "0" writes Status 3 with In_Status and Out_Status 2; any
                            // other suffix writes Status 1 with In_Status and Out_Status 3. The
                            // same split is used in the background branch.
                            if (no.equals("0")) {

                                ContentValues cv = new ContentValues();
                                cv.put("student_name", UserName);
                                cv.put("user_id", UserId);
                                cv.put("user_type", Type);
                                cv.put("Bus_id", Bus_Id);
                                cv.put("Driver_id", Driver_Id);
                                cv.put("Trip_Type", Trip_Type);
                                cv.put("photo", UserImage);
                                cv.put("Status", "3");
                                cv.put("In_Status", "2");
                                cv.put("Out_Status", "2");
                                // The fields hold the text "null" when no position is cached, not
                                // a null reference. A cached position is used as is; otherwise lc
                                // is asked to refresh it and whatever it leaves is stored,
                                // possibly still "null". Both branches reset the fields
                                // afterwards, so a position is never reused for a second mark.
                                if (!Config.CurrentLat.equals("null")
                                        && !Config.CurrentLong.equals("null")) {
                                    cv.put("Latitude", Config.CurrentLat);
                                    cv.put("Longitude", Config.CurrentLong);
                                    Config.CurrentLat = "null";
                                    Config.CurrentLong = "null";
                                } else {
                                    lc.updateCurrentLocationAndSpeed();
                                    cv.put("Latitude", Config.CurrentLat);
                                    cv.put("Longitude", Config.CurrentLong);
                                    Config.CurrentLat = "null";
                                    Config.CurrentLong = "null";
                                }
                                db.insert("StudentAttendance", null, cv);
                                ContentValues cv1 = new ContentValues();
                                cv1.put("Status", "3");
                                cv1.put("In_Status", "2");
                                cv1.put("Out_Status", "2");
                                // Matches on both user_id and user_type, so a row with the same ID
                                // but a different type keeps its status.
                                db.update("StudentLocationDetails", cv1,
                                        "user_id = ? AND user_type = ?", new String[]{UserId, String.valueOf(Type)});
                                // Started only after the attendance row and the status change have
                                // been written.
                                Intent intent = new Intent(getApplicationContext(), AttendanceMarkingService.class);
                                startService(intent);

                                ContentValues cv11 = new ContentValues();
                                cv11.put("StudentId", UserId);
                                // Inserted without checking for an existing row, so repeated
                                // pushes for one student add repeated ParentMarkedAbsent rows.
                                db.insert("ParentMarkedAbsent", null, cv11);

                                String location = "";

                                // The next stop is the first row still at Status '1'; this
                                // student's row is already at 3, so it can't be picked. Its
                                // stop_number goes to Config.Current_Student and its position
                                // becomes e.g. "24.71,46.67". With no such row, location stays
                                // empty.
                                dc = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);
                                if (dc.getCount() != 0) {
                                    dc.moveToFirst();
                                    Config.Current_Student = dc.getInt(dc.getColumnIndex("stop_number"));
                                    String Latitude = dc.getString(dc.getColumnIndex("latitude"));
                                    // The column is spelled "langitude" in every table here; it
                                    // must match that spelling.
                                    String Longitude = dc.getString(dc.getColumnIndex("langitude"));
                                    location = Latitude + "," + Longitude;
                                }
                                Config.ScreenType = "Manual";

                                // The manual screen receives the next stop's position in the
                                // "location" extra, which is empty when no stop is left.
                                Intent intent1 = new Intent(MyFirebaseMessagingService.this, TripManualActivtiy.class);
                                intent1.putExtra("location", location);
                                // A service may only start an activity with
                                // FLAG_ACTIVITY_NEW_TASK. CLEAR_TOP replaces an existing manual
                                // screen, and anything above it, rather than stacking a new one.
                                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent1);
                                Log.e("Please", "Be Here");

                            } else {
                                ContentValues cv1 = new ContentValues();
                                cv1.put("student_name", UserName);
                                cv1.put("user_id", UserId);
                                cv1.put("user_type", Type);
                                cv1.put("Bus_id", Bus_Id);
                                cv1.put("Driver_id", Driver_Id);
                                cv1.put("Trip_Type", Trip_Type);
                                cv1.put("photo", UserImage);
                                cv1.put("In_Status", "3");
                                cv1.put("Out_Status", "3");
                                cv1.put("Status", "1");
                                if (!Config.CurrentLat.equals("null")
                                        && !Config.CurrentLong.equals("null")) {
                                    cv1.put("Latitude", Config.CurrentLat);
                                    cv1.put("Longitude", Config.CurrentLong);
                                    Config.CurrentLat = "null";
                                    Config.CurrentLong = "null";
                                } else {
                                    lc.updateCurrentLocationAndSpeed();
                                    cv1.put("Latitude", Config.CurrentLat);
                                    cv1.put("Longitude", Config.CurrentLong);
                                    Config.CurrentLat = "null";
                                    Config.CurrentLong = "null";
                                }
                                db.insert("StudentAttendance", null, cv1);
                                // StutsChanged keeps at most one row per student from this path: a
                                // row is added only when none exists for this StudId.
                                dc = db.rawQuery("SELECT * FROM StutsChanged WHERE StudId = ?",
                                        new String[]{UserId});
                                if (dc.getCount() <= 0) {
                                    ContentValues cv = new ContentValues();
                                    cv.put("StudId", UserId);
                                    cv.put("Status", "1");
                                    db.insert("StutsChanged", null, cv);
                                }
                                ContentValues cv = new ContentValues();
                                cv.put("Status", "1");
                                cv.put("In_Status", "3");
                                cv.put("Out_Status", "3");
                                db.update("StudentLocationDetails", cv,
                                        "user_id = ? AND user_type = ?", new String[]{UserId, String.valueOf(Type)});
                                Intent intent = new Intent(getApplicationContext(), AttendanceMarkingService.class);
                                startService(intent);

                                ContentValues cv2 = new ContentValues();
                                cv2.put("StudentId", UserId);
                                db.insert("ParentMarkedAbsent", null, cv2);
                                Log.e("Adding", UserId);
                                Log.e("Updated2", Type);
                                Log.e("Change", UserId);
                                Config.ScreenType = "Manual";
                                // This intent has no location extra and only
                                // FLAG_ACTIVITY_NEW_TASK, unlike the suffix-"0" path above.
                                Intent manualIntent = new Intent(getApplicationContext(), TripManualActivtiy.class);
                                manualIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(manualIntent);
                            }
                            // Runs for both suffix cases once the student was found.
                            SendSyncStatus SyncTask = new SendSyncStatus();
                            SyncTask.execute();
                        } else {
                            //Reset Sync
                            Log.e("No Student", "No Student");
                            // The pushed ID matched no student still to be picked up (In_Status
                            // other than '1'), so the stop list is downloaded again.
                            DownloadDefaultStudents task = new DownloadDefaultStudents();
                            task.execute();

                        }

                    }
                } else {
                    // Reached when the current screen is not the manual one, whatever the trip
                    // type.
                    Log.e("No Student", "Outside" + Config.ScreenType);
                    DownloadDefaultStudents task = new DownloadDefaultStudents();
                    task.execute();
                }
            } else {
                // app in background: refresh the default students and update the navigation trip
                DownloadDefaultStudents task = new DownloadDefaultStudents();
                // Started on every background push before anything else below, whatever the screen
                // or trip type.
                task.execute();
                // Compared without regard to case. startFloating sets the flag to "true", so once
                // navigation has been launched, later background pushes take this branch.
                if (Config.GoogleMapScreen.equalsIgnoreCase("true")) {
                    //MAP
                    Cursor c = db.rawQuery("SELECT * FROM TRIP_TYPE", null);
                    if (c.getCount() != 0) {
                        c.moveToFirst();
                        Trip_Type = c.getString(c.getColumnIndex("TripType"));
                    }
                    c.close();
                    if (Trip_Type.equalsIgnoreCase("Pick Up")) {
                        String UserId = "", no = "";
                        if (message.contains("-")) {
                            UserId = message.split("-")[0];
                            no = message.split("-")[1];
                        } else {
                            UserId = message;
                            no = "0";
                        }
                        // The current stop is the first row still at Status '1'; StudId stays
                        // empty if there is none, and then no UserId can match it.
                        Cursor dc1 = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);
                        if (dc1.getCount() != 0) {
                            dc1.moveToFirst();
                            StudId = dc1.getString(dc1.getColumnIndex("user_id"));
                        }
                        dc1.close();
                        // A match means the pushed student is the stop the driver is heading to,
                        // so after marking, navigation moves on to the next stop. Any other
                        // student is marked in the else branch without touching navigation.
                        if (UserId.equals(StudId)) {
                            dc = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE user_id = ?"
                                    + " AND In_Status !='1'", new String[]{UserId});
                            if (dc.getCount() != 0) {
                                dc.moveToFirst();
                                String Type = dc.getString(dc.getColumnIndex("user_type"));
                                String UserImage = dc.getString(dc.getColumnIndex("photo"));
                                String UserName = dc.getString(dc.getColumnIndex("student_name"));
                                // Only suffix "0" is handled for the current stop; any other
                                // suffix writes nothing here, though the sync below still runs.
                                if (no.equals("0")) {
                                    ContentValues cv11 = new ContentValues();
                                    cv11.put("student_name", UserName);
                                    cv11.put("user_id", UserId);
                                    cv11.put("user_type", Type);
                                    cv11.put("Bus_id", Bus_Id);
                                    cv11.put("Driver_id", Driver_Id);
                                    cv11.put("Trip_Type", Trip_Type);
                                    cv11.put("photo", UserImage);
                                    cv11.put("Status", "3");
                                    cv11.put("In_Status", "2");
                                    cv11.put("Out_Status", "2");
                                    if (!Config.CurrentLat.equals("null")
                                            && !Config.CurrentLong.equals("null")) {
                                        cv11.put("Latitude", Config.CurrentLat);
                                        cv11.put("Longitude", Config.CurrentLong);
                                        Config.CurrentLat = "null";
                                        Config.CurrentLong = "null";
                                    } else {
                                        lc.updateCurrentLocationAndSpeed();
                                        cv11.put("Latitude", Config.CurrentLat);
                                        cv11.put("Longitude", Config.CurrentLong);
                                        Config.CurrentLat = "null";
                                        Config.CurrentLong = "null";
                                    }

                                    db.insert("StudentAttendance", null, cv11);
                                    ContentValues cv1 = new ContentValues();
                                    cv1.put("Status", "3");
                                    cv1.put("In_Status", "2");
                                    cv1.put("Out_Status", "2");
                                    db.update("StudentLocationDetails", cv1,
                                            "user_id = ? AND user_type = ?", new String[]{UserId, String.valueOf(Type)});
                                    Intent intent = new Intent(getApplicationContext(), AttendanceMarkingService.class);
                                    startService(intent);
                                    //Student No Marking
                                    ContentValues cv13 = new ContentValues();
                                    cv13.put("StudentId", UserId);
                                    db.insert("ParentMarkedAbsent", null, cv13);
                                    // Called after the status update, so its Status '1' query
                                    // skips this student, whose row is now at 3, and finds the
                                    // following stop.
                                    startFloating();
                                }
                                SendSyncStatus SyncTask = new SendSyncStatus();
                                SyncTask.execute();
                            } else {
                                //Reset Sync
                                DownloadDefaultStudents task1 = new DownloadDefaultStudents();
                                task1.execute();
                            }

                        } else {

                            // Same marking as the foreground manual path, but the screen is left
                            // as it is: no activity is started and navigation is not redirected.
                            dc = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE user_id = ?"
                                    + " AND In_Status !='1'", new String[]{UserId});
                            if (dc.getCount() != 0) {
                                dc.moveToFirst();
                                String Type = dc.getString(dc.getColumnIndex("user_type"));
                                String UserImage = dc.getString(dc.getColumnIndex("photo"));
                                String UserName = dc.getString(dc.getColumnIndex("student_name"));
                                if (no.equals("0")) {
                                    ContentValues cv11 = new ContentValues();
                                    cv11.put("student_name", UserName);
                                    cv11.put("user_id", UserId);
                                    cv11.put("user_type", Type);
                                    cv11.put("Bus_id", Bus_Id);
                                    cv11.put("Driver_id", Driver_Id);
                                    cv11.put("Trip_Type", Trip_Type);
                                    cv11.put("photo", UserImage);
                                    cv11.put("Status", "3");
                                    cv11.put("In_Status", "2");
                                    cv11.put("Out_Status", "2");
                                    if (!Config.CurrentLat.equals("null")
                                            && !Config.CurrentLong.equals("null")) {
                                        cv11.put("Latitude", Config.CurrentLat);
                                        cv11.put("Longitude", Config.CurrentLong);
                                        Config.CurrentLat = "null";
                                        Config.CurrentLong = "null";
                                    } else {
                                        lc.updateCurrentLocationAndSpeed();
                                        cv11.put("Latitude", Config.CurrentLat);
                                        cv11.put("Longitude", Config.CurrentLong);
                                        Config.CurrentLat = "null";
                                        Config.CurrentLong = "null";
                                    }

                                    db.insert("StudentAttendance", null, cv11);
                                    ContentValues cv1 = new ContentValues();
                                    cv1.put("Status", "3");
                                    cv1.put("In_Status", "2");
                                    cv1.put("Out_Status", "2");
                                    db.update("StudentLocationDetails", cv1,
                                            "user_id = ? AND user_type = ?", new String[]{UserId, String.valueOf(Type)});
                                    Intent intent = new Intent(getApplicationContext(), AttendanceMarkingService.class);
                                    startService(intent);

                                    //Student No Marking
                                    ContentValues cv13 = new ContentValues();
                                    cv13.put("StudentId", UserId);
                                    db.insert("ParentMarkedAbsent", null, cv13);
                                } else {

                                    ContentValues cv1 = new ContentValues();
                                    cv1.put("student_name", UserName);
                                    cv1.put("user_id", UserId);
                                    cv1.put("user_type", Type);
                                    cv1.put("Bus_id", Bus_Id);
                                    cv1.put("Driver_id", Driver_Id);
                                    cv1.put("Trip_Type", Trip_Type);
                                    cv1.put("photo", UserImage);
                                    cv1.put("In_Status", "3");
                                    cv1.put("Out_Status", "3");
                                    cv1.put("Status", "1");
                                    if (!Config.CurrentLat.equals("null")
                                            && !Config.CurrentLong.equals("null")) {
                                        cv1.put("Latitude", Config.CurrentLat);
                                        cv1.put("Longitude", Config.CurrentLong);
                                        Config.CurrentLat = "null";
                                        Config.CurrentLong = "null";
                                    } else {
                                        lc.updateCurrentLocationAndSpeed();
                                        cv1.put("Latitude", Config.CurrentLat);
                                        cv1.put("Longitude", Config.CurrentLong);
                                        Config.CurrentLat = "null";
                                        Config.CurrentLong = "null";
                                    }

                                    db.insert("StudentAttendance", null, cv1);
                                    // Inserts the StutsChanged row only when none exists for this
                                    // student, as in the foreground branch.
                                    dc = db.rawQuery("SELECT * FROM StutsChanged WHERE StudId = ?",
                                            new String[]{UserId});
                                    if (dc.getCount() <= 0) {
                                        ContentValues cv = new ContentValues();
                                        cv.put("StudId", UserId);
                                        cv.put("Status", "1");
                                        db.insert("StutsChanged", null, cv);
                                    }
                                    ContentValues cv = new ContentValues();
                                    cv.put("Status", "1");
                                    cv.put("In_Status", "3");
                                    cv.put("Out_Status", "3");
                                    db.update("StudentLocationDetails", cv,
                                            "user_id = ? AND user_type = ?", new String[]{UserId, String.valueOf(Type)});
                                    Intent intent = new Intent(getApplicationContext(), AttendanceMarkingService.class);
                                    startService(intent);

                                    ContentValues cv2 = new ContentValues();
                                    cv2.put("StudentId", UserId);
                                    db.insert("ParentMarkedAbsent", null, cv2);
                                }
                                SendSyncStatus SyncTask = new SendSyncStatus();
                                SyncTask.execute();
                            } else {
                                //Reset Sync
                                DownloadDefaultStudents task2 = new DownloadDefaultStudents();
                                task2.execute();
                            }

                        }

                    }
                }
            }
        } catch (JSONException e) {
            // A missing "message", "text", "image_url" or "type" key ends up here, before any row
            // is written.
            Log.e(TAG, "Json Exception: " + e.getMessage());
        } catch (Exception e) {
            // Catches everything else, such as a short split or a failed activity launch. Rows
            // written before the failure stay in the database.
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Showing notification with text only
     */
    private void showNotificationMessage(Context context, String title, String message, Intent intent, String imageUrl) {
        notificationUtils = new NotificationUtils(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationUtils.showNotificationMessage(title, message, intent, imageUrl);
    }

    /**
     * Showing notification with text and image
     */
    private void showNotificationMessageWithBigImage(Context context, String title, String message, Intent intent, String imageUrl, String imgurl) {
        notificationUtils = new NotificationUtils(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationUtils.showNotificationMessage(title, message, intent, imageUrl, imgurl);
    }

    /**
     * Runs on the DownloadDefaultStudents worker thread, once per DriverRoute row. It fetches the
     * route's stops and appends one DefaultStudentDetail row per stop, plus school or home rows.
     * For trip type "2", the school row comes first with no stop_number and a home row comes last.
     * For trip type "1", a school row comes last.
     */
    private void getDefaultStudents(String RouteId, String BusRouteAssId, String TripType) {

        // Each route counts its own stops for its end row's stop_number.
        studentCount = 0;
        try {
            String language = "";
            // The first language row decides the naming: "ar", compared without regard to case,
            // prefers stop_name, and any other value prefers english_name.
            Cursor c1 = db.rawQuery("SELECT * FROM language", null);
            if (c1.getCount() != 0) {
                c1.moveToFirst();
                language = c1.getString(c1.getColumnIndex("selected_language"));
            }
            c1.close();
            // IDs and trip type are joined into the path as they are, without encoding.
            String url = Config.ip + "GetRouteDetails_api/getRouteByDriver/driver_id/" + Driver_Id
                    + "/trip_type/" + TripType
                    + "/route_bus_ass_id/" + BusRouteAssId;

            Jsonfunctions f = new Jsonfunctions();
            String result = f.makeServiceCall(url, Jsonfunctions.GET);
            // A null result means the request got no reply; an alert is shown and nothing is
            // inserted for this route.
            if (result == null) {
                commonClass.showAlertWithTitle(getResources().getString(R.string.slow_internet),
                        getResources().getString(R.string.slow_internet));
            } else {
                try {
                    JSONObject jResponse = new JSONObject(result);
                    DefaultResponse = jResponse.getString("responsecode");
                    // Only responsecode "1" inserts rows; any other code leaves this route with no
                    // rows, because the table was already cleared.
                    if (jResponse.getString("responsecode").equals("1")) {
                        if (TripType.equals("2")) {
                            // SCHOOLLOC "24.71,46.67" gives "24.71" and "46.67". Text without a
                            // comma makes index 1 throw, caught at the end of the method, so none
                            // of this route's rows are written.
                            String[] separated = SCHOOLLOC.split(",");
                            String school_lat = separated[0];
                            String school_lang = separated[1];
                            ContentValues cv = new ContentValues();
                            cv.put("user_id", "0");
                            cv.put("student_name", getResources().getString(R.string.school_name));
                            cv.put("latitude", school_lat);
                            cv.put("langitude", school_lang);
                            cv.put("route_id", RouteId);
                            db.insert("DefaultStudentDetail", null, cv);
                        }

                        JSONArray jarray = jResponse.getJSONArray("result_arr");
                        for (int i = 0; i < jarray.length(); i++) {
                            JSONObject jobj = jarray.getJSONObject(i);
                            ContentValues cv = new ContentValues();
                            cv.put("route_id", RouteId);
                            // org.json's getString gives the text "null" for a JSON null, which
                            // the "null" checks catch. Arabic: stop_name, or english_name when
                            // stop_name is blank, or the blank stop_name when both are. Other
                            // languages: english_name, or else stop_name.
                            if (language.equalsIgnoreCase("ar")) {
                                if (jobj.getString("stop_name").equals("") || jobj.isNull("stop_name") || jobj.getString("stop_name").equalsIgnoreCase("null")) {
                                    if (jobj.getString("english_name").equals("") || jobj.isNull("english_name") || jobj.getString("english_name").equalsIgnoreCase("null")) {
                                        cv.put("student_name", jobj.getString("stop_name"));
                                    } else {
                                        cv.put("student_name", jobj.getString("english_name"));
                                    }
                                } else {
                                    cv.put("student_name", jobj.getString("stop_name"));
                                }
                            } else {
                                if (jobj.getString("english_name").equals("") || jobj.isNull("english_name") || jobj.getString("english_name").equalsIgnoreCase("null")) {
                                    cv.put("student_name", jobj.getString("stop_name"));
                                } else {
                                    cv.put("student_name", jobj.getString("english_name"));
                                }
                            }
                            cv.put("stope_time", jobj.getString("stop_time"));
                            // "assigned_to" is "id-type": "57-2" stores user_id "57" and user_type
                            // "2". A value without a dash throws at index 1, and the catch at the
                            // end drops the rest of this route; rows already inserted stay.
                            String[] separated = jobj.getString("assigned_to").split("-");
                            cv.put("user_id", separated[0]);
                            cv.put("user_type", separated[1]);
                            // Empty text, "(null)" or text that isn't a number is stored as
                            // "0.00"; "null" also becomes "0.00" because parseDouble rejects it.
                            // Valid numbers are stored as the original text, not reformatted.
                            if (jobj.getString("latitude").equals("")
                                    || jobj.isNull("latitude")
                                    || jobj.getString("latitude").equals("(null)")) {
                                cv.put("latitude", "0.00");
                            } else {
                                try {
                                    Double.parseDouble(jobj.getString("latitude"));
                                    cv.put("latitude", jobj.getString("latitude"));
                                    Log.e("Latitude", jobj.getString("latitude"));
                                } catch (NumberFormatException ne) {
                                    cv.put("latitude", "0.00");
                                    Log.e("Latitude", "0.00");
                                }
                            }

                            // Same rule as latitude, for the server's "langitude" key.
                            if (jobj.getString("langitude").equals("") || jobj.isNull("langitude")
                                    || jobj.getString("langitude").equals("(null)")) {
                                cv.put("langitude", "0.00");
                            } else {
                                try {
                                    Double.parseDouble(jobj.getString("langitude"));
                                    cv.put("langitude", jobj.getString("langitude"));
                                    Log.e("langitude", jobj.getString("langitude"));
                                } catch (NumberFormatException ne) {
                                    cv.put("langitude", "0.00");
                                    Log.e("Latitude", "0.00");
                                }
                            }
                            // Stored as raw text; a missing key throws JSONException and ends this
                            // route's load.
                            cv.put("pickup_eta", jobj.getString("pickup_eta"));
                            cv.put("drop_eta", jobj.getString("drop_eta"));
                            // Photo and the three name parts store an empty string for empty, JSON
                            // null or "null" values, so readers never see the text "null".
                            if (jobj.getString("photo").equals("")
                                    || jobj.isNull("photo")
                                    || jobj.getString("photo").equalsIgnoreCase("null")
                                    ) {
                                cv.put("photo", "");
                            } else {
                                cv.put("photo", jobj.getString("photo"));
                            }

                            if (jobj.getString("first_name").equals("")
                                    || jobj.isNull("first_name")
                                    || jobj.getString("first_name").equalsIgnoreCase("null")
                                    ) {
                                cv.put("first_name", "");
                            } else {
                                cv.put("first_name", jobj.getString("first_name"));
                            }

                            if (jobj.getString("middle_name").equals("")
                                    || jobj.isNull("middle_name")
                                    || jobj.getString("middle_name").equalsIgnoreCase("null")
                                    ) {
                                cv.put("middle_name", "");
                            } else {
                                cv.put("middle_name", jobj.getString("middle_name"));
                            }

                            if (jobj.getString("last_name").equals("")
                                    || jobj.isNull("last_name")
                                    || jobj.getString("last_name").equalsIgnoreCase("null")
                                    ) {
                                cv.put("last_name", "");
                            } else {
                                cv.put("last_name", jobj.getString("last_name"));
                            }

                            // Address fields are copied unchecked; a JSON null is stored as the
                            // text "null".
                            cv.put("door_number", jobj.getString("door_number"));
                            cv.put("Street_Name", jobj.getString("Street_Name"));
                            cv.put("Area", jobj.getString("Area"));
                            cv.put("contact_num", jobj.getString("contact_num"));
                            cv.put("Landmark", jobj.getString("Landmark"));
                            // The only optional key in a stop: when landmark_img is absent, an
                            // empty string is stored instead of throwing.
                            if (jobj.has("landmark_img")) {
                                if (jobj.getString("landmark_img").equals("")) {
                                    cv.put("landmark_img", "");
                                } else {
                                    cv.put("landmark_img", jobj.getString("landmark_img"));
                                }
                            } else {
                                cv.put("landmark_img", "");
                            }

                            // getInt throws if stop_number isn't numeric, which stops the load of
                            // this route.
                            cv.put("stop_number", jobj.getInt("stop_number"));
                            cv.put("cluster", jobj.getString("cluster"));
                            // Counted only once a stop's fields have all been read, so a stop that
                            // throws part way is neither counted nor inserted.
                            studentCount++;
                            db.insert("DefaultStudentDetail", null, cv);
                        }
                        if (TripType.equals("1")) {
                            String[] separated = SCHOOLLOC.split(",");
                            String school_lat = separated[0];
                            String school_lang = separated[1];
                            ContentValues cv = new ContentValues();
                            cv.put("user_id", "0");
                            cv.put("student_name", getResources().getString(R.string.school_name));
                            cv.put("latitude", school_lat);
                            cv.put("langitude", school_lang);
                            cv.put("route_id", RouteId);
                            // studentCount counts this route's stops only. For example, routes
                            // with 5 and 3 stops give the second route's end row stop_number 4.
                            cv.put("stop_number", studentCount + 1);
                            db.insert("DefaultStudentDetail", null, cv);
                        } else {
                            // Every trip type other than "1" ends with a home row at the route's
                            // ending_point. The route_id is joined into the SQL text.
                            Cursor hhc = db.rawQuery("SELECT * FROM DriverRoute WHERE route_id='" + RouteId
                                    + "'", null);
                            if (hhc.getCount() != 0) {
                                hhc.moveToFirst();
                                HomeLoc = hhc.getString(hhc.getColumnIndex("ending_point"));
                            }
                            hhc.close();
                            if (!HomeLoc.equals("")) {
                                String[] separated = HomeLoc.split(",");
                                String home_lat = separated[0];
                                String home_lang = separated[1];
                                ContentValues cv = new ContentValues();
                                cv.put("user_id", "-1");
                                cv.put("student_name", getResources().getString(R.string.home));
                                cv.put("latitude", home_lat);
                                cv.put("langitude", home_lang);
                                cv.put("stop_number", studentCount + 1);
                                cv.put("route_id", RouteId);
                                db.insert("DefaultStudentDetail", null, cv);
                            } else {
                                // With no ending point, the home row takes the school's position
                                // but keeps user_id "-1" and the home name.
                                String[] separated = SCHOOLLOC.split(",");
                                String school_lat = separated[0];
                                String school_lang = separated[1];
                                ContentValues cv = new ContentValues();
                                cv.put("user_id", "-1");
                                cv.put("student_name", getResources().getString(R.string.home));
                                cv.put("latitude", school_lat);
                                cv.put("langitude", school_lang);
                                cv.put("stop_number", studentCount + 1);
                                cv.put("route_id", RouteId);
                                db.insert("DefaultStudentDetail", null, cv);
                            }
                        }

                    }
                } catch (JSONException e) {
                    // Only this route's remaining stops are lost; the loop in
                    // DownloadDefaultStudents goes on to the next route.
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stops FloatService so that the start below creates it again. It then reads the next Status
     * '1' stop into Config.Current_Student. Without a usable position it reopens the manual screen
     * with a toast; otherwise it starts both floating services and Google Maps turn-by-turn
     * navigation.
     */
    private void startFloating() {
        stopService(new Intent(getApplicationContext(), FloatService.class));
        String Latitude = "", Longitude = "", location = "";
        Cursor dc = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);
        if (dc.getCount() != 0) {
            dc.moveToFirst();
            Config.Current_Student = dc.getInt(dc.getColumnIndex("stop_number"));
            Latitude = dc.getString(dc.getColumnIndex("latitude"));
            Longitude = dc.getString(dc.getColumnIndex("langitude"));
            location = Latitude + "," + Longitude;
        }

        // Set in both branches, so later background pushes use the map branch even when the manual
        // screen was opened.
        Config.GoogleMapScreen = "true";
        // Only latitude "null"/empty or longitude "0.00"/empty counts as missing. With no Status
        // '1' row, both are empty and the manual screen opens with an empty location.
        if (Latitude.equals("null") || Latitude.equals("")
                || Longitude.equals("0.00") || Longitude.equals("")) {
            // Pushes arrive on a worker thread without a Looper, where a toast cannot be made, so
            // it is shown from the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_location), Toast.LENGTH_SHORT).show();
                }
            });
            Intent intent = new Intent(getApplicationContext(), TripManualActivtiy.class);
            intent.putExtra("location", location);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {

            startService(new Intent(getApplicationContext(), FloatService.class));
            startService(new Intent(getApplicationContext(), AlertFloatService.class));
            // Once ScreenType is "GoogleNav", foreground pushes no longer match "Manual" and only
            // reload the stop list.
            Config.ScreenType = "GoogleNav";
            // The google.navigation scheme with q=lat,lng and mode=d asks Google Maps for driving
            // navigation. If that package is absent, startActivity throws, and handleDataMessage's
            // catch logs it.
            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + location + "&mode=d");
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            // CLEAR_TASK replaces any task already holding the Maps activity, so each new stop
            // starts a fresh navigation.
            mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mapIntent);
        }
    }


    /**
     * Posts the driver ID with table_name "3" and user_type "driver_qimam" to the updateSyncStatus
     * endpoint, using CommonClass's POST helper. Failures are only logged and the task always
     * returns null.
     */
    private class SendSyncStatus extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                JSONObject jsonObject = null;
                jsonObject = new JSONObject();
                jsonObject.put("user_id", Driver_Id);
                jsonObject.put("table_name", "3");
                jsonObject.put("user_type", "driver_qimam");
                String URL = "GetRouteDetails_api/updateSyncStatus";
                String json_response = commonClass.oKHttpPost(URL, jsonObject.toString());
                if (json_response != null) {
                    try {
                        JSONObject jResponse = new JSONObject(json_response);
                        String responseCode = jResponse.getString("responsecode");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                Log.e("THis Exception", e.getMessage());
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Rebuilds DefaultStudentDetail from the server, then records the date and reports sync.
     * Started for every reload case in handleDataMessage.
     */
    class DownloadDefaultStudents extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Clears every route's rows before downloading, so a route whose download fails is
            // left with no rows until the next reload.
            db.delete("DefaultStudentDetail", null, null);
            Cursor cc = db.rawQuery("SELECT * FROM DriverRoute", null);
            if (cc.getCount() != 0) {
                cc.moveToFirst();
                String BusRouteId, RouteId, TripType;
                // Each DriverRoute row adds its own stops; cursor order decides the order in which
                // routes are appended.
                do {
                    BusRouteId = cc.getString(cc.getColumnIndex("route_bus_ass_id"));
                    RouteId = cc.getString(cc.getColumnIndex("route_id"));
                    TripType = cc.getString(cc.getColumnIndex("trip_type"));
                    getDefaultStudents(RouteId, BusRouteId, TripType);
                }
                while (cc.moveToNext());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Locale.ENGLISH keeps Western digits in the yyyy-MM-dd date whatever the device
            // language, such as Arabic.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String date = df.format(Calendar.getInstance().getTime());
            // Removed and then written in a separate edit; the stored value ends as today's date.
            sharedpreferences.edit().remove(resetDate).apply();
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString(resetDate, date);
            editor.apply();
            // Reports sync only after the full reload, in addition to any report made by
            // handleDataMessage.
            SendSyncStatus task = new SendSyncStatus();
            task.execute();
        }
    }
}
