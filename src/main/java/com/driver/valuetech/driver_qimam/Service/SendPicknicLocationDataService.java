/*
 * Turns high-accuracy fused location fixes into speed alarms and server posts for the bus and
 * driver stored in the local DRIVER_LOGIN table. onStartCommand loads those values, builds the
 * location request and connects a Google API client. onConnected starts the updates, and each fix
 * goes to onLocationChanged and then updateCurrentLocationAndSpeed. That method converts the fix
 * to latitude, longitude and km/h, starts or stops OverSpeedMusicService against the stored limit,
 * and, when online and moving, hands the fix to a sendDataToServer task. That task calls postData
 * off the main thread, which posts the values as JSON with trip type "3". The latitude, longitude
 * and speed fields are written both by the main-thread callback and by postData.
 */
package com.driver.valuetech.driver_qimam.Service;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.driver.valuetech.driver_qimam.DB.DatabaseAdapter;
import com.driver.valuetech.driver_qimam.R;
import com.driver.valuetech.driver_qimam.commonclass.CommonClass;
import com.driver.valuetech.driver_qimam.libs.Jsonfunctions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SendPicknicLocationDataService extends Service implements LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {



    //Google API Client object
    GoogleApiClient mGoogleApiClient;
    //Location Request object
    LocationRequest mLocationRequest;
    //Location object
    Location mCurrentLocation;
    //Stores the last update time
    String mLastUpdateTime;


    DatabaseAdapter dbh;
    CommonClass cc;
    SQLiteDatabase db;

    final int MY_PERMISSIONS_REQUEST = 1;

    Boolean MapActivityStart = false;

    // Constants for Interval
    private static final long INTERVAL = 5000;
    private static final long FASTEST_INTERVAL = 6000;


    String latitude = "", longitude = "",speed="", responsecode = "";
    /**
     * Sent unchanged as trip_type in every post.
     */
    String TRIP_TYPE = "3";
    /**
     * These stay empty if DRIVER_LOGIN has no row. With an empty SPEEDLIMIT no fix counts as over
     * speed.
     */
    String BUS_ID = "",DRIVER_ID="", SPEEDLIMIT = "";
    MediaPlayer mp;

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        mp=MediaPlayer.create(this, R.raw.dingding);
        mp.setLooping(true);

        Log.e("Inside On Start", "Inside On Start");

        createLocationRequest();
        dbh = new DatabaseAdapter(this);
        db = dbh.getWritableDatabase();
        cc = new CommonClass(this);


        // Only the first DRIVER_LOGIN row is read; its values stay in fields that the speed check
        // and postData read on every later fix.
        Cursor c = db.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
        if(c.getCount() != 0){
            c.moveToFirst();
            BUS_ID = c.getString(c.getColumnIndex("BUS_ID"));
            DRIVER_ID = c.getString(c.getColumnIndex("DRIVER_ID"));
            SPEEDLIMIT = c.getString(c.getColumnIndex("SPEEDLIMIT"));
        }


        // This service is both connection and failure listener, so the outcome of connect()
        // arrives in onConnected or onConnectionFailed, and updates are only requested from
        // onConnected.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        mGoogleApiClient.connect();

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public IBinder onBind(Intent intent) {

        // The service is only started, never bound.
        return null;
    }


    @Override
    public void onConnected(Bundle bundle) {
        Log.d("On Connected", "onConnected - isConnected ...............: " + mGoogleApiClient.isConnected());
        // Updates are requested here because requestLocationUpdates needs an already connected
        // client.
        startLocationUpdates();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        // On failure the error is only logged; no updates are requested, so no speed checks or
        // posts happen.
        Log.d("On Connection Failed", "Connection failed: " + connectionResult.toString());

    }

    @Override
    public void onLocationChanged(Location location) {

        Log.d("On Location Changed", "Firing onLocationChanged..............................................");
        mCurrentLocation = location;
        mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
        updateCurrentLocationAndSpeed();

    }

    /**
     * Creating location request object
     * */
    private void createLocationRequest() {

        mLocationRequest = new LocationRequest();
        // Updates are asked for about every 5 seconds, and the fastest interval caps how often
        // they may arrive.
        mLocationRequest.setInterval(INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Starting the location updates
     * */

    protected void startLocationUpdates() {

        //----------------Check Permission-----------------
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // With neither fine nor coarse location granted the method returns silently; the
            // service requests no permission itself, so no fixes ever arrive.
            return;
        }
        // Passing this as the listener routes every fix to onLocationChanged.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

        Log.d("On Start", "Location update started ..............: ");
    }

    /**
     * Checks the speed against the limit and sends the location data to the server
     * */
    private void updateCurrentLocationAndSpeed() {

        Log.d("Update UI", "UI update initiated .............");
        if (null != mCurrentLocation) {

            latitude = String.valueOf(mCurrentLocation.getLatitude());

            longitude = String.valueOf(mCurrentLocation.getLongitude());

            // getSpeed() is in m/s, and multiplying by 18/5 (that is, 3.6) gives km/h. For
            // example, 12.5 m/s * 18 / 5 = "45.00". Locale.ENGLISH keeps "." and ASCII digits,
            // whatever the device locale, so Double.valueOf and the "0.00" check below work.
            speed = String.format(Locale.ENGLISH, "%.2f", mCurrentLocation.getSpeed() * 18 / 5);

            Double speed_value = Double.valueOf(speed);
            Double speed_limit_value = TextUtils.isEmpty(SPEEDLIMIT) ? Double.MAX_VALUE : Double.valueOf(SPEEDLIMIT);
            // The comparison is strict: with SPEEDLIMIT "60", "72.00" shows the toast and starts
            // the alarm service, while "60.00" or "45.00" stops it. stopService runs on every fix
            // that is not over, so the alarm ends on the first fix at or below the limit.
            if(speed_value > speed_limit_value){
                Toast.makeText(getApplicationContext(),"Over Speeding",Toast.LENGTH_SHORT).show();
                Intent i = new Intent(SendPicknicLocationDataService.this, OverSpeedMusicService.class);
                startService(i);

            }else{
                Intent i = new Intent(SendPicknicLocationDataService.this, OverSpeedMusicService.class);
                stopService(i);
            }

            Log.e("Lat", latitude);
            Log.e("Long", longitude);
            Log.e("Speed", speed+"");
            // postData splits this string on "," and reads parts 0, 1 and 2, so this format and
            // that split must change together. A "-" would also split negative coordinates.
            String location = latitude+ "," +longitude+ "," +speed;

            if(MapActivityStart){
            }
            // Each fix posts only when online and moving. A fix of 0.001 m/s gives 0.0036 km/h,
            // formatted as "0.00", and is dropped. When offline, the toast repeats on every fix.
            if(cc.isOnline()){
                if(!speed.equals("0.00")){
                    // A new task is created per fix; execute() queues it on AsyncTask's default
                    // serial executor, so posts go out one after another.
                    new sendDataToServer(location).execute();
                }
            }else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            }

        } else {

            // Reached when the callback delivered a null location.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.gps_not_working), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the AsyncTask worker thread. Any exception, including a bad split or a JSON error,
     * is caught and logged below, so nothing reaches the caller despite the throws clause.
     */
    public void postData(String location) throws JSONException {

        try {

            Log.e("SendData", "InsidePost");

            // A null string posts nothing.
            if(location != null){

                // These assignments overwrite the same fields the main-thread callback writes.
                latitude = location.split(",")[0];
                longitude = location.split(",")[1];
                speed = location.split(",")[2];

                Jsonfunctions jsonfunctions = new Jsonfunctions();

                JSONObject paramJson = new JSONObject();
                paramJson.put("bus_id", BUS_ID);
                paramJson.put("driver_id", DRIVER_ID);
                paramJson.put("latitude", latitude);
                // The server keys are used exactly as spelled here, and distance is always sent as
                // "0".
                paramJson.put("langitude", longitude);
                paramJson.put("cur_speed", speed);
                paramJson.put("distance", "0");
                paramJson.put("trip_type", TRIP_TYPE);

                // The reply is read as a JSON string; a null reply only produces a log line.
                String json_result =  cc.oKHttpPost("BusCoordinates_api/insertCoordinates", paramJson.toString());
                Log.e("Json_Post",String.valueOf(json_result));

                if (json_result != null) {
                    try {
                        JSONObject obj = new JSONObject(json_result);

                        // getString throws JSONException when the key is absent, and the inner
                        // catch handles it. Only "1" is logged as a success.
                        responsecode = obj.getString("responsecode");

                        Log.e("res+",responsecode);

                        if (obj.getString("responsecode").equals("1")) {

                            Log.e("sent","successfully");

                        } else {
                            Log.e("sent","Location Not Sent");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                } else {
                    Log.e("ServiceHandler", "Couldn't get any data from the url");

                }
            }



        } catch (Exception e) {
            Log.e("Execption", "Came In Exceptuion"+e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Disconnects only when a connection was made.
        if (mGoogleApiClient.isConnected()) {

           mGoogleApiClient.disconnect();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {

                    Toast.makeText(this, "No Permission",Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * Carries one "lat,long,speed" string from the main thread to postData on a worker thread; the
     * pre and post hooks add nothing.
     */
    private class sendDataToServer extends AsyncTask<Void, Void, Void> {

        String locationDetails;

        public sendDataToServer(String locationDetails) {
            this.locationDetails = locationDetails;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                postData(locationDetails);
            } catch (Exception e) {
                // Failures are printed and the task still finishes with a null result.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {


        }

    }
}
