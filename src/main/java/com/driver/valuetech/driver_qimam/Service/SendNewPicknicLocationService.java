/*
 * Keeps a foreground service that follows the device location and sends it to the server every
 * five seconds for a picnic trip. onStartCommand reads the bus and driver row from DRIVER_LOGIN
 * and the picnic id from PicknicAttendance, connects a GoogleApiClient and starts a 5-second
 * handler loop. Once the client connects, onConnected registers location updates, and each fix
 * reaches updateCurrentLocationAndSpeed. That method writes the coordinates into the shared
 * Config.CurrentLat and Config.CurrentLong fields and starts or stops OverSpeedMusicService. The
 * loop reads those Config fields and runs sendDataToServer, whose postingData sends a batch; a
 * failed point is queued in Arr_Loc and resent ahead of the next current point.
 */
package com.driver.valuetech.driver_qimam.Service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.driver.valuetech.driver_qimam.DB.DatabaseAdapter;
import com.driver.valuetech.driver_qimam.R;
import com.driver.valuetech.driver_qimam.commonclass.CommonClass;
import com.driver.valuetech.driver_qimam.commonclass.Config;
import com.driver.valuetech.driver_qimam.commonclass.PreferenceManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnSuccessListener;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground service that tracks the driver's location during a picnic trip
 * and periodically posts it to the server.
 */
public class SendNewPicknicLocationService extends Service implements LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    public static final String AppSettingPreference = "AppSettings";
    final int MY_PERMISSIONS_REQUEST = 1;
    DatabaseAdapter SendLocadbh;
    SQLiteDatabase SendLocdb;
    ArrayList<String> nearbyStudents;
    GoogleApiClient mGoogleApiClient;
    Handler handler, handler2;
    PreferenceManager pf;
    CommonClass cc;
    boolean MusicTriggered = false;
    /**
     * speed holds km/h formatted with two decimals; postingData sends it and splits queued entries
     * on it, so the "0.00" default is sent before any fix arrives.
     */
    String latitude = "", longitude = "", speed = "0.00", oldspeed = "0.00", distance = "0";
    Double StudentLatitude, StudentLongitude;
    LocationRequest mLocationRequest;
    TextToSpeech textToSpeech;
    String StudentName = "", AcademicId = "", Picknic_ID = "";
    String responsecode = "", response = "", Setting = "";
    /**
     * Passed to createLocationRequest: updates about every 1000 ms, and never faster than every
     * 500 ms.
     */
    private static final long INTERVAL = 1000;
    private static final long FASTEST_INTERVAL = 500;
    Location mCurrentLocation;
    String mLastUpdateTime;
    private FusedLocationProviderClient mFusedLocationClient;
    LocationCallback mLocationCallback;
    double distance_display;
    String DistanceTraveledString = "";
    String route_id = "";
    String Driver_Name = "";
    String route_bus_ass_id = "";
    String Pickup_Start_Time = "";
    String Drop_Start_Time = "";
    /**
     * Queue of "lat,long,speed" strings for points whose post failed; it stays null until
     * onStartCommand creates it.
     */
    List<String> Arr_Loc = null;
    public static Boolean locationcheck = false;
    /**
     * Filled from the first DRIVER_LOGIN row in onStartCommand; SPEEDLIMIT is later parsed as a
     * number in km/h.
     */
    String BUS_ID = "", DRIVER_ID = "", TRIP_TYPE = "", PICKROUTE = "",
            DROPROUTE = "", SPEEDLIMIT = "";

    public SendNewPicknicLocationService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Only API 26 and above enters the foreground here, with notification id 1; on older
        // versions the service runs as a plain started service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "DriverServiceChannel";

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(getResources().getString(R.string.location_service))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();
            startForeground(1, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start builds new database, helper and location objects, so a repeated start
        // replaces the previous ones held in these fields.
        SendLocadbh = new DatabaseAdapter(SendNewPicknicLocationService.this);
        SendLocdb = SendLocadbh.getWritableDatabase();
        cc = new CommonClass(SendNewPicknicLocationService.this);
        pf = new PreferenceManager(SendNewPicknicLocationService.this);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Only the first row is read; with an empty table the IDs keep their current values, which
        // are "" on a fresh service.
        Cursor cursor = SendLocdb.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            this.BUS_ID = cursor.getString(cursor.getColumnIndex("BUS_ID"));
            this.DRIVER_ID = cursor.getString(cursor.getColumnIndex("DRIVER_ID"));
            this.Driver_Name = cursor.getString(cursor.getColumnIndex("DRIVER_NAME"));
            this.PICKROUTE = cursor.getString(cursor.getColumnIndex("PICKROUTE"));
            this.DROPROUTE = cursor.getString(cursor.getColumnIndex("DROPROUTE"));
            this.SPEEDLIMIT = cursor.getString(cursor.getColumnIndex("SPEEDLIMIT"));
        }
        cursor.close();

        // With no attendance row, Picknic_ID stays "" and is posted as an empty picnic_id.
        Cursor attendanceCursor = SendLocdb.rawQuery("SELECT * FROM PicknicAttendance", null);
        if (attendanceCursor.getCount() != 0) {
            attendanceCursor.moveToFirst();
            this.Picknic_ID = attendanceCursor.getString(attendanceCursor.getColumnIndex("picnic_id"));
        }
        attendanceCursor.close();

        // The engine initialises asynchronously, and the language is set only when onInit does not
        // report ERROR.
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    textToSpeech.setLanguage(Locale.US);
                }
            }
        });
        // Synchronized: onPostExecute adds on the main thread while the next post reads it in the
        // background.
        Arr_Loc = Collections.synchronizedList(new ArrayList<String>());

        // connect() returns at once; location updates start later in onConnected.
        mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        mGoogleApiClient.connect();

        //run every 5000ms and post data in background thread
        // A second start replaces the earlier start's timer instead of running beside it.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // The Handler binds to the looper of the calling thread, which for a service's
        // onStartCommand is the main thread, so the Runnable and the AsyncTask launch run there.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // The "null" strings come from updateCurrentLocationAndSpeed when no fix exists
                // yet, so nothing is posted until a real coordinate arrives.
                if (!Config.CurrentLat.equalsIgnoreCase("null") && !Config.CurrentLong.equalsIgnoreCase("null")
                        && !Config.CurrentLat.equalsIgnoreCase("") && !Config.CurrentLong.equalsIgnoreCase("")) {

                    // Only latitude is compared, so a move that changes just the longitude does
                    // not trigger a post; PreviousLat is updated before the task runs in the
                    // background.
                    if (!Config.PreviousLat.equals(Config.CurrentLat))
                    {
                        new sendDataToServer().execute();
                        Config.PreviousLat = Config.CurrentLat;
                        Config.PreviousLong = Config.CurrentLong;
                    }
                }

                // Reschedules itself, so the loop runs every 5000 ms until onDestroy clears the
                // handler's callbacks.
                SendNewPicknicLocationService.this.handler.postDelayed(this, 5000);
            }
        }, 5000);
        // START_STICKY lets the system recreate the service after it is killed and call
        // onStartCommand again, with a null intent, which this method never reads.
        return START_STICKY;
    }

    /**
     * Builds the high-accuracy request that startLocationUpdates also uses, so it has to run
     * first, and registers a callback on the fused client that forwards each result's last
     * location to onLocationChanged.
     */
    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();

        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        // The settings check's returned task is not observed, so updates are requested whatever
        // the device settings are.
        settingsClient.checkLocationSettings(locationSettingsRequest);
        //noinspection MissingPermission
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                onLocationChanged(locationResult.getLastLocation());
            }
        };
        // Looper.myLooper() is the looper of the thread running onConnected, so callbacks arrive
        // there.
        LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
    }

    @Override
    public void onConnected(Bundle arg0) {
        // Both calls register for updates, once through the callback and once through this
        // LocationListener, so onLocationChanged can receive fixes from both registrations.
        createLocationRequest();
        startLocationUpdates();
    }

    //LOCATION CHANGES CALL-BACK...
    protected void startLocationUpdates() {

        //noinspection MissingPermission
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Reassigns the client that updateCurrentLocationAndSpeed uses for getLastLocation.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Request location updates through the Google API client
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int arg0) {
        // Only shows a message; nothing here reconnects the client.
        Toast.makeText(SendNewPicknicLocationService.this, "GPS CONNECTION LOST", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onLocationChanged(Location location) {
        mCurrentLocation = location;
        // Time-only string in the device's default format; it is not read elsewhere in this class.
        mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());

        updateCurrentLocationAndSpeed();
    }

    private void updateCurrentLocationAndSpeed() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // getLastLocation completes asynchronously, so its result overwrites mCurrentLocation
        // later, and the code below reads the field as onLocationChanged just set it.
        mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // GPS location can be null if GPS is switched off
                if (location != null) {
                    mCurrentLocation = location;
                } else {
                    mCurrentLocation = null;
                }
            }
        });

        if (mCurrentLocation != null) {
            // everything is fine
            latitude = String.valueOf(mCurrentLocation.getLatitude());
            longitude = String.valueOf(mCurrentLocation.getLongitude());
            double speedKmh;

            // Location speed is in m/s (meters per second).
            // Multiplying it by 18/5 gives km/h (kilometers per hour).
            speedKmh = (mCurrentLocation.getSpeed() * 18) / 5;
            // Example: a speed of 10 m/s gives 10 * 18 / 5 = 36, stored as "36.00".
            speed = String.format(Locale.ENGLISH, "%.2f", speedKmh);
            Config.CurrentLat = latitude;
            Config.CurrentLong = longitude;

            // SPEEDLIMIT stays "" when DRIVER_LOGIN had no row (null for a null column); with no
            // limit no fix counts as over speed.
            if (!TextUtils.isEmpty(SPEEDLIMIT) && Double.valueOf(speed) > Double.valueOf(SPEEDLIMIT)) {
                // MusicTriggered makes startService run once per stretch above the limit; with
                // SPEEDLIMIT "40", "45.00" starts the music once, and a later "38.00" stops it and
                // clears the flag.
                if (!MusicTriggered) {
                    Intent intent = new Intent(SendNewPicknicLocationService.this, OverSpeedMusicService.class);
                    startService(intent);
                    MusicTriggered = true;
                }
            } else {
                MusicTriggered = false;
                Intent intent = new Intent(SendNewPicknicLocationService.this, OverSpeedMusicService.class);
                stopService(intent);
            }

            // Only a notice: posting still proceeds, and failed posts end up queued in Arr_Loc.
            if (!cc.isOnline()) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Without a fix, and before any post has happened, the coordinates are marked "null"
            // so the loop skips them; after a post, the last coordinates stay, and the loop does
            // not resend them because PreviousLat already matches.
            if (Config.PreviousLat.equals("")) {
                Config.CurrentLat = "null";
                Config.CurrentLong = "null";
            }
            // since the GPS location is not available show a toast
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.gps_not_working), Toast.LENGTH_SHORT).show();
        }
    }

    //################################    POSTING ASYNC STARTS  ##################################
    private class sendDataToServer extends AsyncTask<String, Void, String> {
        /**
         * Runs postingData off the main thread, and its string result goes to onPostExecute on the
         * main thread.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                return postingData();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // result is either "1" or the "lat,long,speed" string built by postingData.
            Log.e("result", result);
            // "1" means the server accepted the batch and its entries already left Arr_Loc. Any
            // other result is the current point, kept for the next post.
            if (!result.equals("1")) {
                Arr_Loc.add(result);
            }
        }
    }
    //***********POSTING OPERATION ENDS*************


    public String postingData() throws org.json.JSONException {
        // Returned whenever the post does not succeed, and onPostExecute then queues it in
        // Arr_Loc. Queued entries are later split on "," into latitude, longitude and speed, in
        // that order ("-" would also split negative coordinates).
        String outputLocList = Config.CurrentLat + "," + Config.CurrentLong + "," + speed;
        String inputPattern = "yyyy-MM-dd HH:mm:ss";
        // The timestamp uses local device time; URLEncoder later turns the space into "+" and each
        // colon into "%3A" inside added_on.
        SimpleDateFormat newDts = new SimpleDateFormat(inputPattern, Locale.ENGLISH);
        String add_on = newDts.format(Calendar.getInstance().getTime());
        ArrayList<String> listOfString = new ArrayList<>();

        try {
            StringBuffer lats = new StringBuffer();
            StringBuffer longs = new StringBuffer();
            StringBuffer speeds = new StringBuffer();

            // The batch holds the queued entries first, then the current point. Only the entries
            // read here are removed after a success; later ones stay queued.
            int queued = Arr_Loc.size();
            if (!Arr_Loc.isEmpty()) {
                // Example: a queue of ["24.7,46.6,12.00"] with current 24.8, 46.7 and "15.00"
                // sends lat "24.7,24.8", longi "46.6,46.7" and cur_speed "12.00,15.00".
                for (int i = 0; i < queued; i++) {

                    String Content = Arr_Loc.get(i);
                    if (Content != null) {
                        // An entry with fewer than three parts throws here; the outer catch then
                        // returns the current point, and the queue is left untouched.
                        String OutPut_Lat = Content.split(",")[0];
                        String OutPut_Lon = Content.split(",")[1];
                        String OutPut_Speed = Content.split(",")[2];
                        // Entries with "null" or empty coordinates are left out of the batch, but
                        // they still count in queued, so a success removes them too.
                        if (!OutPut_Lat.equalsIgnoreCase("null") &&
                                !OutPut_Lon.equalsIgnoreCase("null") &&
                                !OutPut_Lat.equals("") &&
                                !OutPut_Lon.equals("")) {

                            lats.append(OutPut_Lat);
                            lats.append(",");
                            longs.append(OutPut_Lon);
                            longs.append(",");
                            speeds.append(OutPut_Speed);
                            speeds.append(",");
                        }
                    }
                }
            }
            // The current point is appended unchecked, since the loop only starts a post after
            // confirming Config holds real coordinates.
            lats.append(Config.CurrentLat);
            lats.append(",");

            longs.append(Config.CurrentLong);
            longs.append(",");

            speeds.append(speed);
            speeds.append(",");

            // Drops the trailing comma, e.g. "24.7,24.8," becomes "24.7,24.8".
            String listOfStringLats = lats.substring(0, lats.length() - 1);
            String listOfStringLongs = longs.substring(0, longs.length() - 1);
            String listOfstringspeed = speeds.substring(0, speeds.length() - 1);

            JSONObject json = null;
            json = new JSONObject();
            json.put("picnic_id", Picknic_ID);
            json.put("driver_id", DRIVER_ID);
            json.put("lat", listOfStringLats);
            json.put("longi", listOfStringLongs);
            json.put("status", "1");
            json.put("added_on", URLEncoder.encode(add_on, "UTF-8"));
            json.put("cur_speed", listOfstringspeed);
            json.put("branch_id", pf.getBranch_id());
            json.put("offline", "1");

            // A null response is treated below as a failed post, so the current point is queued.
            String response = cc.oKHttpPost("DriverList_api/postPicnicCords", json.toString());

            Log.e("IMSENDING", json.toString());

            if (response == null) {
                return outputLocList;
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // A missing responsecode key throws JSONException, and control falls through
                    // to return the current point for queueing.
                    responsecode = jsonObject.getString("responsecode");
                    Log.e("resultresponse", responsecode);
                    // The sent entries leave the queue here, before returning "1", so onPostExecute
                    // adds nothing back after a successful batch.
                    if (jsonObject.getString("responsecode").equals("1")) {
                        // Clears the first queued positions through the list view; entries that
                        // onPostExecute added on the main thread during this post sit after them
                        // and remain queued.
                        Arr_Loc.subList(0, queued).clear();
                        return "1";
                    } else {
                        return outputLocList;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("Here", "Here");
                }
            }

        } catch (Exception e) {
        }
        // Reached after a JSON parse failure or any exception caught above, so the current point
        // is queued for the next batch.
        return outputLocList;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the 5-second posting loop so no further sendDataToServer tasks start.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (handler2 != null) {
            handler2.removeCallbacksAndMessages(null);
        }

        // Disconnects the client used for the LocationListener registration made in
        // startLocationUpdates.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

        if (mFusedLocationClient != null) {
            // Removes the LocationCallback registration made in createLocationRequest; the
            // callback is null when the permission check returned early there.
            if (mLocationCallback != null) {
                mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            }
        }
    }
}
