/*
 * Runs as a sticky service that tracks the bus's GPS fixes and drives the driver app's trip logic
 * from them. Fixes arrive through a fused-location callback and a GoogleApiClient listener, and
 * both feed onLocationChanged, which stores latitude, longitude and speed in km/h in fields and in
 * Config so two Handler loops can read them. A 5-second loop posts new positions to the server
 * inside the trip's time window and queues failed points in Arr_Loc for the next post. A 3-second
 * loop compares speeds to report hard braking or acceleration. Each fix is also measured against
 * the first active StudentLocationDetails row to drive the overspeed sound, school popups,
 * fence-in stamps and the attendance popup. The trip identity is read from local tables in
 * onStartCommand, which must run before any of this.
 */
package com.driver.valuetech.driver_qimam.Service;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.ContentValues;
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
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.driver.valuetech.driver_qimam.DB.DatabaseAdapter;
import com.driver.valuetech.driver_qimam.NewAttendancePopupActivity;
import com.driver.valuetech.driver_qimam.QrCode;
import com.driver.valuetech.driver_qimam.R;
import com.driver.valuetech.driver_qimam.SchoolLocationPopUpActivity;
import com.driver.valuetech.driver_qimam.commonclass.CommonClass;
import com.driver.valuetech.driver_qimam.commonclass.Config;
import com.driver.valuetech.driver_qimam.commonclass.PreferenceManager;
import com.driver.valuetech.driver_qimam.libs.Jsonfunctions;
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

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SendLocationDataService extends Service implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    final int MY_PERMISSIONS_REQUEST = 1;
    /**
     * Milliseconds between requested location updates; FASTEST_INTERVAL caps how often updates may
     * arrive when other clients request them faster.
     */
    private static final long INTERVAL = 1000;
    private static final long FASTEST_INTERVAL = 500;
    /**
     * Set when the overspeed sound service has been started, so that a run of over-limit fixes
     * starts it only once; any fix at or under the limit clears it.
     */
    boolean MusicTriggered = false;
    /**
     * Backlog of unsent points, each a "lat;long;speed" record returned by postData after a failed
     * post; it is drained into the next batch and emptied only when the server answers
     * responsecode "1".
     */
    List<String> Arr_Loc = null;
    CommonClass cc;
    String latitude = "";
    String longitude = "";
    /**
     * Current speed in km/h, formatted with two decimals by updateCurrentLocationAndSpeed; "0.00"
     * doubles as the "no reading" value in findSuddenBreak.
     */
    String speed = "0.00";
    /**
     * Speed seen on the previous 3-second check, so findSuddenBreak can compare two readings taken
     * one period apart.
     */
    String oldspeed = "0.00";
    String distance = "0";
    String StudentName = "";
    String AcademicId = "";
    String responsecode = "", response = "", Setting = "";
    String DistanceTraveledString = "";
    String route_id = "";
    String Driver_Name = "";
    String route_bus_ass_id = "";
    String Pickup_Start_Time = "";
    String Drop_Start_Time = "";
    TextToSpeech textToSpeech;
    DatabaseAdapter SendLocadbh;
    SQLiteDatabase SendLocdb;
    String BUS_ID = "", DRIVER_ID = "", TRIP_TYPE = "", PICKROUTE = "", DROPROUTE = "", SPEEDLIMIT = "";
    /**
     * Coordinates of the current target row, set by findStudentLocation; 0.0 means the row had no
     * usable coordinates, and null means no row has been read yet.
     */
    Double StudentLatitude, StudentLongitude;
    /**
     * User ids found inside the fence radius during one pass; it is emptied after their
     * fence_in_time is stamped.
     */
    ArrayList<String> nearbyStudents;
    Location mCurrentLocation;
    String mLastUpdateTime;
    private FusedLocationProviderClient mFusedLocationClient;
    LocationRequest mLocationRequest;
    GoogleApiClient mGoogleApiClient;
    Handler handler, handler2;
    LocationCallback mLocationCallback;
    PreferenceManager pf;
    double distance_display;
    /**
     * Radius used for the non-school distance check, chosen in finddistanceMethord from the home
     * or normal setting.
     */
    float checkdistance;

    public static final String AppSettingPreference = "AppSettings";

    public SendLocationDataService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From API 26 the service is promoted to the foreground with notification id 1 and a
        // notification built on the "DriverServiceChannel" channel; older versions skip this and
        // run it as a plain started service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(this, "DriverServiceChannel")
                    .setContentTitle(this.getResources().getString(R.string.app_name))
                    .setContentText(this.getResources().getString(R.string.location_service))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();
            startForeground(1, notification);
        }
    }

    /**
     * Static, so these flags are shared by every instance and survive a restart of the service
     * within the same process. locationcheck tells finddistanceMethord whether a target has been
     * loaded, and homelocationcheck widens the check radius.
     */
    public static Boolean homelocationcheck = false, locationcheck = false;

    /**
     * Builds the whole trip context before any loop starts: driver and bus ids, trip type, route,
     * route-bus assignment and start times come from local tables, then location and the two
     * timers are started. If a table is empty, its fields keep their empty defaults.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SendLocadbh = new DatabaseAdapter(this);
        SendLocdb = SendLocadbh.getWritableDatabase();
        cc = new CommonClass(this);
        pf = new PreferenceManager(this);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Only the first DRIVER_LOGIN row is read. The IDs, route numbers and SPEEDLIMIT kept here
        // are used by every later request and by the overspeed check.
        Cursor c = SendLocdb.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            BUS_ID = c.getString(c.getColumnIndex("BUS_ID"));
            DRIVER_ID = c.getString(c.getColumnIndex("DRIVER_ID"));
            Driver_Name = c.getString(c.getColumnIndex("DRIVER_NAME"));
            PICKROUTE = c.getString(c.getColumnIndex("PICKROUTE"));
            DROPROUTE = c.getString(c.getColumnIndex("DROPROUTE"));
            SPEEDLIMIT = c.getString(c.getColumnIndex("SPEEDLIMIT"));
        }
        c.close();
        // Speech is set to US English only when initialisation did not report an error;
        // textToSpeech is not used again in the methods shown here.
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int i) {
                if (i != TextToSpeech.ERROR) {
                    textToSpeech.setLanguage(Locale.US);
                }
            }
        });

        // "Matrix" is the default when no AppSetting is stored; only "Navigation" enables the
        // QR-code and attendance popups further down.
        Setting = getApplicationContext().getSharedPreferences(AppSettingPreference, MODE_PRIVATE).getString("AppSetting", "Matrix");
        AcademicId = pf.getAcademic_id();
        Arr_Loc = new ArrayList<>();
        nearbyStudents = new ArrayList<>();
        // TRIP_TYPE is rewritten from the stored label to a code: "Pick Up" becomes "1" with the
        // pickup route, and any other label becomes "2" with the drop route. Every later branch
        // tests this code and not the label.
        Cursor c1 = SendLocdb.rawQuery("SELECT * FROM TRIP_TYPE", null);
        if (c1.getCount() != 0) {
            c1.moveToFirst();
            TRIP_TYPE = c1.getString(c1.getColumnIndex("TripType"));
            if (TRIP_TYPE.equals("Pick Up") || TRIP_TYPE == "Pick Up") {
                TRIP_TYPE = "1";
                route_id = PICKROUTE;
            } else {
                TRIP_TYPE = "2";
                route_id = DROPROUTE;
            }
        }
        c1.close();
        // This lookup must follow the trip-type block, because it filters on the route_id chosen
        // there; an empty route_id finds no row and leaves route_bus_ass_id empty.
        Cursor c2 = SendLocdb.rawQuery("SELECT * FROM DriverRoute WHERE route_id=?", new String[]{String.valueOf(route_id)});
        if (c2.getCount() != 0) {
            c2.moveToFirst();
            route_bus_ass_id = c2.getString(c2.getColumnIndex("route_bus_ass_id"));
        }
        c2.close();
        /***********************************For Location***************************************************/
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        // Connecting is asynchronous; onConnected then builds the location request and registers
        // both listeners.
        mGoogleApiClient.connect();
        /**********************For Getting Trip Start Times**************************************/
        Cursor c3 = SendLocdb.rawQuery("SELECT * FROM BusTimings", null);
        // Only the first BusTimings row is read; its "hh:mm a" times set the window in which
        // positions are posted.
        if (c3.getCount() != 0) {
            c3.moveToFirst();
            Pickup_Start_Time = c3.getString(c3.getColumnIndex("Pick_Start"));
            Drop_Start_Time = c3.getString(c3.getColumnIndex("Drop_Start"));

        }
        c3.close();
        /****************************Handler to Send Data to Server**********************************/
        handler = new Handler();
        handler.removeCallbacksAndMessages(null);
        // The position loop runs every 5 seconds from 5 seconds after start and reposts itself at
        // the end of every pass, whether or not it sent anything.
        handler.postDelayed(new Runnable() {
            public void run() {
                // Data is sent only when there is a usable fix and the latitude has changed since
                // the last send. Config.PreviousLat is set below after each such pass, so a
                // stationary bus posts nothing.
                if (!Config.CurrentLat.equalsIgnoreCase("null") && !Config.CurrentLong.equalsIgnoreCase("null")
                        && !Config.CurrentLat.equalsIgnoreCase("")
                        && !Config.CurrentLong.equalsIgnoreCase("")
                        && !Config.PreviousLat.equals(Config.CurrentLat)) {
                    if (TRIP_TYPE.equals("1")) {
                        if (!Pickup_Start_Time.equals("0") && !Pickup_Start_Time.equals("") && !Pickup_Start_Time.equalsIgnoreCase("null")
                                && Pickup_Start_Time != null) {
                            // Parsing "hh:mm a" alone puts both the start and the reparsed current
                            // time on the same base date, so the comparison below is by time of
                            // day only.
                            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                            Calendar calendar = Calendar.getInstance();
                            Date start_time = null;
                            try {
                                start_time = sdf.parse(Pickup_Start_Time);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // A start time that can't be read leaves the window open, like "0".
                            if (start_time != null) calendar.setTime(start_time);
                            // A pickup trip accepts positions for 3 hours after its start: for a
                            // start of "07:00 AM" the end is 10:00 AM, so at 10:15 AM only the
                            // toast is shown and nothing is posted.
                            calendar.add(Calendar.HOUR, 3);
                            Date end_time = calendar.getTime();
                            Date currentTime = null;
                            // The current time goes through the same format and parse so its date
                            // matches the parsed start time; comparing the raw clock would always
                            // fall after the end.
                            String time = sdf.format(new Date()).toString();
                            try {
                                currentTime = sdf.parse(time);
                                Log.e("Timings", currentTime + ":" + end_time);
                                if (start_time != null && currentTime.after(end_time)) {
                                    Toast.makeText(getApplicationContext(), "Your Pickup Trip Time is Over", Toast.LENGTH_SHORT).show();
                                } else {
                                    Log.e("Sending Location", "Sending Location");
                                    new sendDataToServer().execute();
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // With no usable pickup start time ("0", empty or "null"), posting is
                            // not limited by time.
                            new sendDataToServer().execute();
                        }

                    } else {
                        if (!Drop_Start_Time.equals("0") && !Drop_Start_Time.equals("") && !Drop_Start_Time.equalsIgnoreCase("null")
                                && Drop_Start_Time != null) {
                            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                            Calendar calendarend = Calendar.getInstance();
                            Date start_time = null;
                            try {
                                start_time = sdf.parse(Drop_Start_Time);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            if (start_time != null) calendarend.setTime(start_time);
                            // Drop trips get a 4-hour window instead of 3: a start of "01:30 PM"
                            // ends at 05:30 PM.
                            calendarend.add(Calendar.HOUR, 4);
                            Date end_time = calendarend.getTime();

                            Date currentTime = null;
                            String time = sdf.format(new Date()).toString();
                            try {
                                currentTime = sdf.parse(time);
                                if (start_time != null && currentTime.after(end_time)) {
                                    Toast.makeText(getApplicationContext(), "Your Drop Trip Time is Over", Toast.LENGTH_SHORT).show();
                                } else {
                                    Log.e("Sending Location", "Sending Location");
                                    new sendDataToServer().execute();
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // With no usable drop start time, posting is not limited by time.
                            new sendDataToServer().execute();
                        }
                    }
                    // This runs even when the trip window is over and nothing was posted, so the
                    // over-time toast appears only after the latitude changes again.
                    Config.PreviousLat = Config.CurrentLat;
                    Config.PreviousLong = Config.CurrentLong;
                }
                // The delay restarts after the pass, so a slow pass pushes later passes back
                // instead of running them in parallel; the network call itself runs on an
                // AsyncTask.
                handler.postDelayed(this, 5000);
            }
        }, 5000);
        /****************************Handler to Detect Sudden Braking and Acceleration**********************************/
        handler2 = new Handler();
        handler2.removeCallbacksAndMessages(null);
        // The speed check runs every 3 seconds, the same 3 that findSuddenBreak divides by to get
        // m/s².
        handler2.postDelayed(new Runnable() {
            public void run() {
                findSuddenBreak();
                handler2.postDelayed(this, 3000);
            }
        }, 3000);

        // START_STICKY asks the system to restart the service after it is killed; onStartCommand
        // then rebuilds every field from the database and preferences, since nothing here reads
        // the intent.
        return START_STICKY;
    }

    /**
     * Estimates acceleration from two speed readings taken 3 seconds apart and reports it when it
     * reaches 2.5 m/s² either way. Speeds in km/h are converted to m/s by ×1000/3600. For example,
     * 54 km/h (15 m/s) falling to 18 km/h (5 m/s) gives (5−15)/3 ≈ −3.33, which is reported as
     * braking with status "1". 36 to 18 km/h gives −1.67, which is not reported.
     */
    private void findSuddenBreak() {
        // A "0.00" reading on either side skips the check, so starting from rest or stopping
        // completely is never reported; unchanged speeds are skipped too.
        if (!oldspeed.equals("0.00")) {
            if (!speed.equals("0.00")) {
                if (!oldspeed.equals(speed)) {
                    Double finalspeedint = 0.0;
                    Double speedval = Double.valueOf(speed);
                    Double oldspeedval = Double.valueOf(oldspeed);
                    Double speedintms = (speedval * 1000) / 3600;
                    Double oldspeedms = (oldspeedval * 1000) / 3600;
                    // The name reads as deceleration, but the value is signed: negative when
                    // slowing and positive when speeding up. Status "1" is sent for braking and
                    // "2" for acceleration.
                    Double decelleration = (speedintms - oldspeedms) / 3;
                    Log.e("Deceleration", decelleration + "Initial" + oldspeed + ":Final" + speed);
                    if (decelleration <= -2.5) {
                        String dateForDB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Calendar.getInstance().getTime());
                        String latitude = Config.CurrentLat;
                        String longitude = Config.CurrentLong;
                        new SendSuddenBreak(dateForDB, latitude, longitude, oldspeed, speed, "1").execute();
                        Log.e("Triggered", "SuddenBreak" + decelleration + "Initial" + oldspeed + ":Final" + speed);
                    } else if (decelleration >= 2.5) {
                        String dateForDB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Calendar.getInstance().getTime());
                        String latitude = Config.CurrentLat;
                        String longitude = Config.CurrentLong;
                        new SendSuddenBreak(dateForDB, latitude, longitude, oldspeed, speed, "2").execute();
                        Log.e("Triggered", "Acceleration" + decelleration + "Initial" + oldspeed + ":Final" + speed);
                    }
                }
                // oldspeed is moved forward on every path, so each check compares against the
                // reading from exactly one period earlier.
                oldspeed = speed;
            } else {
                oldspeed = speed;
            }
        } else {
            oldspeed = speed;
        }
    }

    /**
     * Builds the high-accuracy request and registers it with the fused client, whose callback
     * forwards the last fix of each batch to onLocationChanged. onConnected relies on
     * mLocationRequest being set here before startLocationUpdates uses it.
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
        // The settings check is only started; its result is not observed, so location that is
        // switched off does not stop the flow here.
        settingsClient.checkLocationSettings(locationSettingsRequest);
        // The request object is already built when this permission guard returns, so
        // startLocationUpdates can still use it once permission exists; in that case
        // mLocationCallback stays null and onDestroy skips removing it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                onLocationChanged(locationResult.getLastLocation());
            }
        };
        // Looper.myLooper() is the looper of the thread calling onConnected, so the callbacks are
        // delivered on that thread.
        LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
    }


    /**
     * Registers two update sources, the fused client callback and the GoogleApiClient listener,
     * and both call onLocationChanged, so fixes can arrive from either route.
     */
    public void onConnected(Bundle bundle) {
        createLocationRequest();
        startLocationUpdates();
    }

    protected void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // The service itself is the listener here; onLocationChanged below receives these updates.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    /**
     * The suspension is only reported to the user; updates are not registered again here.
     */
    public void onConnectionSuspended(int i) {
        Toast.makeText(this, "GPS CONNECTION LOST", Toast.LENGTH_LONG).show();
    }

    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


    /**
     * Shared entry point for both update routes; it records the fix and its local time, then
     * passes on to the speed, position and distance logic.
     */
    @Override
    public void onLocationChanged(Location location) {
        mCurrentLocation = location;
        // mLastUpdateTime is kept as a formatted local time string and is not read elsewhere in
        // this class.
        mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
        updateCurrentLocationAndSpeed();
    }

    /**
     * Binding is not supported; the service is only started and stopped.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private void updateCurrentLocationAndSpeed() {
        // Get current location and speed
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The last-location request completes asynchronously, so the check below reads whatever
        // mCurrentLocation holds at this moment, normally the fix just stored by
        // onLocationChanged. The listener's result, including a null, replaces it later.
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            // Use the obtained location
                            mCurrentLocation = location;
                        } else {
                            // Handle null location
                            mCurrentLocation = null;
                        }
                    }
                });

        // Config.CurrentLat and CurrentLong are the values read by the 5-second post loop and by
        // findSuddenBreak reports, so they are written only from a real fix.
        if (mCurrentLocation != null) {
            latitude = String.valueOf(mCurrentLocation.getLatitude());
            longitude = String.valueOf(mCurrentLocation.getLongitude());
            // getSpeed is in m/s, and ×18/5 turns it into km/h: 10 m/s becomes 36.0, stored as
            // "36.00".
            double speedKmph = mCurrentLocation.getSpeed() * 18 / 5;
            speed = String.format(Locale.ENGLISH, "%.2f", speedKmph);
            Config.CurrentLat = latitude;
            Config.CurrentLong = longitude;
            // Being offline only shows a toast; the position is still stored, and a failed post
            // ends up in the Arr_Loc backlog.
            if (!cc.isOnline()) {
                Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            }
            if (mCurrentLocation != null) {
                finddistanceMethord();
            }

        } else {
            // "null" is written only before any position has been sent (PreviousLat still empty),
            // which keeps the post loop idle. After that, the last good coordinates stay in place.
            if (Config.PreviousLat.equals("")) {
                Config.CurrentLat = "null";
                Config.CurrentLong = "null";
            }
            Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.gps_not_working), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * postData returns "1" on success. Any other result is a "lat;long;speed" record that is
     * queued in Arr_Loc and resent with the next post.
     */
    private class sendDataToServer extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            String result = null;
            try {
                result = postData();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void onPostExecute(String result2) {
            // A result other than "1" is the "lat;long;speed" record of the current point; the
            // backlog points it also carried stay in Arr_Loc because only success clears it.
            if (!result2.equals("1")) {
                Arr_Loc.add(result2);
            }
        }
    }

    /**
     * Builds one batch from the backlog plus the current point, sends it as comma-separated
     * latitude, longitude and speed strings, and returns "1" when the server accepts it. Every
     * failure, including a bad or missing reply, returns the current point's record so the caller
     * can queue it. For example, with backlog "24.1;46.6;30.00" and current 24.2, 46.7 at 32.00,
     * the body holds latitude "24.1,24.2" and cur_speed "30.00,32.00".
     */
    public String postData() throws JSONException {
        // Starts as success, so the only paths that return something else are those that assign or
        // return respString.
        String result2 = "1";
        String latitude = Config.CurrentLat;
        String longitude = Config.CurrentLong;
        String currspeed = speed;
        // This is the record format split on ";" when the backlog is rebuilt. A minus sign can be
        // part of a coordinate, so it cannot separate the fields.
        String respString = latitude + ";" + longitude + ";" + currspeed;
        List<String> LateArr_Loc = new ArrayList<>();
        String routeid = null;
        try {
            if (TRIP_TYPE.equals("1")) {
                routeid = PICKROUTE;
            } else {
                routeid = DROPROUTE;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return respString;
        }
        try {
            try {
                StringBuffer latitudebuff = new StringBuffer();
                StringBuffer longitudebuff = new StringBuffer();
                StringBuffer speedbuff = new StringBuffer();
                // When a backlog exists, the batch starts with the queued points. The current
                // point always comes last.
                if (!Arr_Loc.isEmpty()) {
                    // Backlog records whose latitude or longitude is "null" or empty are left out
                    // of the batch but stay in Arr_Loc until a successful post clears it.
                    for (int i = 0; i < Arr_Loc.size(); i++) {
                        String lastRecord = Arr_Loc.get(i);
                        if (lastRecord != null) {
                            String lat = lastRecord.split(";")[0];
                            String longi = lastRecord.split(";")[1];
                            String spd = lastRecord.split(";")[2];
                            // Speed is not checked here, so a record with valid coordinates always
                            // adds one value to all three lists and they stay the same length.
                            if (!lat.equalsIgnoreCase("null") && !longi.equalsIgnoreCase("null") && !lat.equals("") && !longi.equals("")) {
                                latitudebuff.append(lat).append(",");
                                longitudebuff.append(longi).append(",");
                                speedbuff.append(spd).append(",");
                            }
                        }
                    }
                }
                latitudebuff.append(latitude).append(",");
                longitudebuff.append(longitude).append(",");
                speedbuff.append(currspeed).append(",");
                // This strips the trailing comma, so "24.1,24.2," becomes "24.1,24.2".
                String lastLattitude = latitudebuff.substring(0, latitudebuff.length() - 1);
                String lastLongitude = longitudebuff.substring(0, longitudebuff.length() - 1);
                String lastCurspeed = speedbuff.substring(0, speedbuff.length() - 1);
                // The keys "langitude", "routebus_ass_id" and "ac_id" are sent exactly as written;
                // the server reads fields by these names.
                JSONObject j = new JSONObject();
                j.put("driver_name", Driver_Name);
                j.put("routebus_ass_id", route_bus_ass_id);
                j.put("branch_id", pf.getBranch_id());
                j.put("latitude", lastLattitude);
                j.put("langitude", lastLongitude);
                j.put("cur_speed", lastCurspeed);
                j.put("driver_id", DRIVER_ID);
                j.put("ac_id", pf.getAcademic_id());
                // The endpoint is passed as a relative path; cc.oKHttpPost returns the body as a
                // string or null, and null is treated as a failed post.
                String returnvalue2 = cc.oKHttpPost("BusCoordinates_api/insertCoordinates", j.toString());
                JSONObject jo1;
                if (returnvalue2 != null) {
                    try {
                        jo1 = new JSONObject(returnvalue2);
                        responsecode = jo1.getString("responsecode");
                        // Only responsecode "1" counts as accepted. Clearing Arr_Loc at this point
                        // drops every backlog record that went into this batch.
                        if (String.valueOf(jo1.getString("responsecode")).equals("1")) {
                            result2 = "1";
                            Arr_Loc.clear();
                            return result2;
                        } else {
                            result2 = respString;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return respString;
                    }
                } else {
                    result2 = respString;
                }
            } catch (Exception e) {
                // Any other exception while building or sending the batch returns the current
                // record so the point is queued and not lost.
                return respString;
            }
        } catch (Exception e) {
        }
        return result2;
    }

    /**
     * Runs on every usable fix. It first loads a target row through findStudentLocation, then on
     * later fixes measures the distance to it and handles the speed limit and the proximity
     * actions. The first call after a reset only loads the target and returns.
     */
    private void finddistanceMethord() {
        // Check if location check is needed
        if (!locationcheck) {
            // Loading the target sets locationcheck to true when a row is found, so distance
            // checks begin with the next fix; with no active rows, every fix just queries again.
            findStudentLocation();
            return;
        }

        // Validate latitude and longitude
        if (latitude == null || longitude == null ||
                latitude.isEmpty() || longitude.isEmpty() ||
                "null".equalsIgnoreCase(latitude) || "null".equalsIgnoreCase(longitude) ||
                "0".equals(latitude) || "0.00".equals(latitude) ||
                "0.00".equals(longitude)) {
            return; // Exit if invalid coordinates
        }

        // Stays out of reach when the target has no coordinates to measure against
        float distance = Float.MAX_VALUE;
        double lat = Double.parseDouble(latitude); // Current driver latitude
        double lng = Double.parseDouble(longitude); // Current driver longitude

        // Calculate distance only if both driver and student locations are valid
        if (StudentLatitude != null && StudentLatitude != 0.0 && lat != 0.0 && lng != 0.0) {
            // distanceBetween writes the distance in metres into results[0].
            float[] results = new float[1];
            double stuLat = StudentLatitude; // Student latitude
            double stuLng = StudentLongitude; // Student longitude

            Location.distanceBetween(lat, lng, stuLat, stuLng, results);
            distance = results[0]; // Get the distance in meters
        }

        // Handling first alert flag
        if (Config.firstAlertFlag) {
            // Calculate speed in meters per minute
            Double speeds = (Double.valueOf(speed) * 1000) / 60;

            // Override speed with limit if it's 0
            if (speeds == 0) {
                // When the bus is stopped, the configured speed limit is used as the speed, so the
                // value is never zero; at 30 km/h the computed speed is 500 m/min.
                speeds = Double.valueOf(SPEEDLIMIT);
            }

            // Fetch student details from database
            Cursor c = SendLocdb.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1' AND user_id != 0 AND user_id !='-1'", null);

            // Only the first active row is read, and its pickup_eta or drop_eta is picked by trip
            // type; a non-numeric value there throws NumberFormatException.
            if (c.getCount() != 0) {
                c.moveToFirst();

                // Read ETA value based on trip type
                Double eta = Double.valueOf(TRIP_TYPE.equals("1") ?
                        c.getString(c.getColumnIndex("pickup_eta")) :
                        c.getString(c.getColumnIndex("drop_eta")));
            }
            c.close(); // Close the cursor properly
        }

        // Round distance for display
        distance_display = (int) Math.round(distance * 100.0) / 100.0; // Round to two decimal places

        // Handle speed check
        double currentSpeed = Double.valueOf(speed);
        // Both values are km/h strings; an empty SPEEDLIMIT, left when DRIVER_LOGIN had no row,
        // throws NumberFormatException here.
        double speedLimit = Double.valueOf(SPEEDLIMIT);

        // Over the limit, OverSpeedMusicService is started once per over-limit stretch. Any fix at
        // or under the limit stops it and re-arms the flag, so the next breach starts it again.
        if (currentSpeed > speedLimit) {
            if (!MusicTriggered) {
                startService(new Intent(this, OverSpeedMusicService.class));
                MusicTriggered = true;
            }
        } else {
            MusicTriggered = false;
            stopService(new Intent(this, OverSpeedMusicService.class));
        }

        // Check for school location
        if (Config.School_Location.equals("true")) {
            // The school target (user_id "0") uses Config.checkSchoolDistance; while no target
            // coordinates exist, distance stays Float.MAX_VALUE and this never passes.
            if (distance <= Config.checkSchoolDistance) {
                // On pickup, the QR-code screen opens only in "Navigation" mode; on drop, the
                // school popup opens in any mode. Both fire again on every fix inside the radius.
                if (TRIP_TYPE.equals("1")) {
                    // Show Pop Up Activity for Pick Up
                    if (Setting.equalsIgnoreCase("Navigation")) {
                        Intent intent = new Intent(this, QrCode.class);
                        intent.putExtra("tripType", "Pick Up");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(this, SchoolLocationPopUpActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        } else {
            // Check if the distance is within the allowed limit
            checkdistance = homelocationcheck ? Config.checkSchoolDistance : Config.checkdistance;
            // The radius is Config.checkSchoolDistance for the home target (user_id "-1") and
            // Config.checkdistance otherwise; for example, 80 m from a student with a 100 m radius
            // passes.
            if (distance <= checkdistance) {
                if (Config.School_Location.equals("true")) {
                    if (Config.ScreenType.equals("MapScreen") && !TRIP_TYPE.equals("1")) {
                        Intent intent = new Intent(this, SchoolLocationPopUpActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } else {
                    // Check for fence-in time for students
                    Cursor c = SendLocdb.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1' AND user_id != 0 AND user_id !='-1'", null);
                    // The fence scan runs only while the first active row's fence_in_time is still
                    // "0"; once that row is stamped, later fixes skip the scan.
                    if (c.getCount() != 0) {
                        c.moveToFirst();
                        if (c.getString(c.getColumnIndex("fence_in_time")).equals("0")) {
                            // Every active row is scanned, not only the first, so all students
                            // within Config.checkdistance of the bus get a time stamp in the same
                            // pass.
                            Cursor c1 = SendLocdb.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1' AND user_id != 0 AND user_id !='-1'", null);
                            if (c1.getCount() != 0) {
                                c1.moveToFirst();
                                Log.e("Emil", c1.getString(c1.getColumnIndex("user_id")));

                                do {
                                    // Student coordinates are stored as strings and the longitude
                                    // column is named "langitude".
                                    String lati = c1.getString(c1.getColumnIndex("latitude"));
                                    String longi = c1.getString(c1.getColumnIndex("langitude"));
                                    Double curr_lat = Double.valueOf(latitude);
                                    Double curr_long = Double.valueOf(longitude);

                                    // "0.00", "null" or empty marks a student with no stored
                                    // coordinates, so that student is skipped.
                                    if (!lati.equals("0.00") && !longi.equals("0.00") && !lati.equalsIgnoreCase("null")
                                            && !longi.equalsIgnoreCase("null") && !lati.isEmpty() && !longi.isEmpty()) {
                                        Double stud_lat = Double.valueOf(lati);
                                        Double stud_long = Double.valueOf(longi);
                                        float[] result = new float[1];
                                        Location.distanceBetween(curr_lat, curr_long, stud_lat, stud_long, result);

                                        // Students are collected by their own distance against
                                        // Config.checkdistance, not against the target's distance
                                        // or the home radius.
                                        if (result[0] < Config.checkdistance) {
                                            nearbyStudents.add(c1.getString(c1.getColumnIndex("user_id")));
                                            Log.e("Emil2", c1.getString(c1.getColumnIndex("user_id")));
                                        }
                                    }
                                } while (c1.moveToNext());
                            }
                            c1.close(); // Close the cursor properly


                            // Stamping happens after the cursor is closed; each collected user_id
                            // gets the same time, and the list is cleared so the next pass starts
                            // empty.
                            if (!nearbyStudents.isEmpty()) {
                                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Calendar.getInstance().getTime());

                                for (int i = 0; i < nearbyStudents.size(); i++) {
                                    ContentValues sendLocvalues = new ContentValues();
                                    sendLocvalues.put("fence_in_time", time);
                                    Log.e("Emil3", nearbyStudents.get(i) + ":" + time);
                                    // The update matches on user_id only, so every row with that
                                    // id gets the time, whatever its Status.
                                    SendLocdb.update("StudentLocationDetails", sendLocvalues, "user_id = ?", new String[]{String.valueOf(nearbyStudents.get(i))});
                                }
                                nearbyStudents.clear();
                            }
                        }
                    }
                    c.close(); // Close the cursor properly


                    // Check Attendance Popup if in Navigation mode
                    if (Setting.equalsIgnoreCase("Navigation")) {
                        // The popup opens only while Config.AttendancePopped is false; that flag
                        // is not set in this class, so while it stays false the popup reopens on
                        // each fix inside the radius.
                        if (!Config.AttendancePopped) {
                            String StudLat = "", StudLong = "";
                            Cursor d = SendLocdb.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1' AND user_id != 0 AND user_id !='-1'", null);
                            if (d.getCount() != 0) {
                                d.moveToFirst();
                                StudLat = d.getString(d.getColumnIndex("latitude"));
                                StudLong = d.getString(d.getColumnIndex("langitude"));
                            }
                            d.close(); // Close the cursor properly

                            // A first active row whose coordinates are "0.00" suppresses the
                            // popup; when no row exists, both strings stay empty and the popup
                            // still opens.
                            if (!StudLat.equals("0.00") && !StudLong.equals("0.00")) {
                                Intent intent = new Intent(this, NewAttendancePopupActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("CurrLatitude", latitude);
                                intent.putExtra("CurLongitude", longitude);
                                startActivity(intent);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the first active StudentLocationDetails row as the current target, storing its name
     * and coordinates and setting the flags that finddistanceMethord branches on. user_id "-1"
     * sets homelocationcheck, and user_id "0" sets Config.School_Location to "true". With no
     * active rows, locationcheck becomes false and the next fix queries again.
     */
    private void findStudentLocation() {
        String UserId = "";
        Cursor c = SendLocdb.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);
        if (c.getCount() != 0) {

            c.moveToFirst();
            UserId = c.getString(c.getColumnIndex("user_id"));
            String lati = c.getString(c.getColumnIndex("latitude"));
            String longi = c.getString(c.getColumnIndex("langitude"));
            StudentName = c.getString(c.getColumnIndex("student_name"));
            // A row with "0.00", "null" or empty coordinates gets 0.0, which finddistanceMethord
            // treats as having no position, so distance stays Float.MAX_VALUE.
            if (!lati.equalsIgnoreCase("0.00") && !longi.equalsIgnoreCase("0.00") && !lati.equalsIgnoreCase("null")
                    && !longi.equalsIgnoreCase("null") && !lati.isEmpty() && !longi.isEmpty()) {
                StudentLatitude = Double.valueOf(lati);
                StudentLongitude = Double.valueOf(longi);
            } else {
                StudentLatitude = 0.0;
                StudentLongitude = 0.0;
            }

            if (UserId.equals("-1")) {
                homelocationcheck = true;
            } else {
                homelocationcheck = false;
            }
            locationcheck = true;
            // Both trip types use the same rule: user_id "0" marks the school target.
            if (TRIP_TYPE.equals("1")) {
                if (c.getString(c.getColumnIndex("user_id")).equals("0")) {
                    Config.School_Location = "true";
                } else {
                    Config.School_Location = "false";
                }
            } else {
                if (c.getString(c.getColumnIndex("user_id")).equals("0")) {
                    Config.School_Location = "true";
                } else {
                    Config.School_Location = "false";
                }
            }

        } else {
            locationcheck = false;
        }

        c.close();
    }

    /**
     * Calls sendEtaToParent in the background, then clears Config.firstAlertFlag on the main
     * thread when the server answers "1". This ends the ETA block in finddistanceMethord until the
     * flag is set again.
     */
    private class SendFirstLocationAlertToParent extends AsyncTask {
        public SendFirstLocationAlertToParent() {

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            sendEtaToParent();
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // response is the field that sendEtaToParent wrote in doInBackground, so this reads
            // the result of the call that just finished.
            if (response.equals("1")) {
                Config.firstAlertFlag = false;
            }
        }
    }

    /**
     * Holds one braking or acceleration event and posts it off the main thread; the values are
     * copied in when findSuddenBreak detects the event, so later fixes don't change what is sent.
     */
    private class SendSuddenBreak extends AsyncTask {
        String time = "", latitude = "", longitude = "", initspeed = "", finspeed = "", stat = "";

        public SendSuddenBreak(String time, String latitude, String longitude, String oldspeed, String speed, String stats) {
            this.time = time;
            this.latitude = latitude;
            this.longitude = longitude;
            this.initspeed = oldspeed;
            this.finspeed = speed;
            this.stat = stats;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            sendSuddenBreakData(time, latitude, longitude, initspeed, finspeed, stat);
            return null;
        }
    }

    /**
     * Posts one incident to Incidents_api/recordSuddenBreak with the speeds before and after and
     * status "1" for braking or "2" for acceleration. Errors are only printed, and there is no
     * retry or queue, unlike position posts.
     */
    private void sendSuddenBreakData(String time, String latitude, String longitude, String oldspeed, String speed, String stats) {
        try {

            String routeid = null;
            if (TRIP_TYPE.equals("1")) {
                routeid = PICKROUTE;
            } else {
                routeid = DROPROUTE;
            }
            String returnvalue2 = null;
            // The date was formatted as "yyyy-MM-dd HH:mm:ss" when the event was detected, not
            // when it is sent.
            JSONObject j = new JSONObject();
            j.put("driver_id", DRIVER_ID);
            j.put("route_bus_ass_id", route_bus_ass_id);
            j.put("date", time);
            j.put("latitude", latitude);
            j.put("longitude", longitude);
            j.put("speed_from", oldspeed);
            j.put("speed_to", speed);
            j.put("status", stats);
            j.put("ac_id", AcademicId);

            // The reply's responsecode is read but does not change any state, so a rejected
            // incident is simply dropped.
            returnvalue2 = cc.oKHttpPost("Incidents_api/recordSuddenBreak", j.toString());


            JSONObject jo1 = null;
            if (returnvalue2 != null) {

                try {
                    jo1 = new JSONObject(returnvalue2);
                    jo1.getString("responsecode");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Calls the near-alert endpoint with a GET built from path segments and stores the reply's
     * responsecode in the shared response field. That field keeps its last value when the call or
     * parsing fails.
     */
    private void sendEtaToParent() {
        try {
            String returnvalue;
            String routeid = null;
            if (TRIP_TYPE.equals("1")) {
                routeid = PICKROUTE;
            } else {
                routeid = DROPROUTE;
            }
            //********************** Request URL building and request sent to server*********************//
            Jsonfunctions jsonfunction = new Jsonfunctions();
            // The values go into the path unencoded, so every segment relies on them being plain
            // ids.
            String URL = Config.ip + "BusCoordinates_api/triggerNearAlert" + "/route_bus_ass_id/" + route_bus_ass_id + "/trip_type/" + TRIP_TYPE +
                    "/driver_id/" + DRIVER_ID + "/route_id/" + routeid + "/ac_id/" + pf.getAcademic_id();

            // A null reply leaves response unchanged, so a "1" from an earlier call would still
            // count as success in onPostExecute.
            returnvalue = jsonfunction.makeServiceCall(URL, Jsonfunctions.GET);

            //********************** Response From Server **********************//
            JSONObject jo1;

            if (returnvalue != null) {

                try {
                    jo1 = new JSONObject(returnvalue);
                    response = jo1.getString("responsecode");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Undoes what onStartCommand and onConnected set up, in the same order: it stops both timer
     * loops first so no new posts or speed checks start, then disconnects the client and removes
     * the fused callback.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Remove handler callbacks
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (handler2 != null) {
            handler2.removeCallbacksAndMessages(null);
        }

        // Disconnect GoogleApiClient if connected
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            // Disconnecting is skipped when the client never connected.
            mGoogleApiClient.disconnect();
        }

        // Remove location updates from FusedLocationProviderClient
        if (mFusedLocationClient != null && mLocationCallback != null) {
            // The callback is null when createLocationRequest returned early for missing
            // permission, and then nothing was registered through it.
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

}
