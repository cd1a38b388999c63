/*
 * Lets a driver pick one of their routes, pick a student on that route, pan the map to the
 * student's home and send the map centre to the server as that student's new location. Routes and
 * students come from local SQLite tables, and the driver's name and id come from the first
 * DRIVER_LOGIN row. Choosing a route fills the student autocomplete, and picking a student sets
 * StudentId and shows the photo. The submit button checks the typed text against StudentId, then a
 * confirm dialog starts the background post. The camera is first moved to the device's last known
 * location once the API client connects, and each time it settles its centre is stored in
 * mPosition, which is what gets posted.
 */
package com.driver.valuetech.driver_qimam;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.driver.valuetech.driver_qimam.DB.DatabaseAdapter;
import com.driver.valuetech.driver_qimam.commonclass.CommonClass;
import com.driver.valuetech.driver_qimam.commonclass.Config;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The camera listener methods implemented here are empty; the camera callbacks that do work are
 * anonymous listeners registered in onMapReady.
 */
public class SetStudentLocationActivity extends FragmentActivity
        implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener {

    GoogleApiClient mGoogleApiClient;
    Location mLastLocation;
    Marker mCurrLocationMarker;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    AutoCompleteTextView acSelectStudent;
    Button btnsubmitlocation;
    /**
     * Filled from the last known location in onConnected; postLocation reads mPosition instead and
     * declares its own local lat and lng.
     */
    double lat, lng;
    private GoogleMap mMap;
    DatabaseAdapter setlocationdb;
    SQLiteDatabase locationSqlite;
    Spinner spn_for_routes;
    CommonClass cc;
    ArrayList<LatLng> MarkerPoints;
    ProgressDialog authProgressDialog;
    /**
     * StudentId is written by the autocomplete item click and read by the submit check and
     * postLocation. response is written on the background thread by postLocation and read in
     * onPostExecute.
     */
    String Driver_Id = "", StudentId = "", response = "", DRIVER_NAME = "", Image = "";
    /**
     * Camera target at the moment the map last stopped moving; null until the camera first goes
     * idle.
     */
    LatLng mPosition;
    CircleImageView locatestudentimage;
    public static final String mypreference = "datepref";
    /**
     * Key removed from the "datepref" preferences after a successful update.
     */
    public static final String resetDate = "resetDate";
    SharedPreferences sharedpreferences;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_student_location);
        if (getResources().getBoolean(R.bool.portrait_only))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        setlocationdb = new DatabaseAdapter(this);
        locationSqlite = setlocationdb.getWritableDatabase();
        cc = new CommonClass(this);
        acSelectStudent = findViewById(R.id.selectstudenttv);
        btnsubmitlocation = findViewById(R.id.btnsubmitlocation);
        locatestudentimage = findViewById(R.id.locatestudentimage);
        spn_for_routes = findViewById(R.id.spn_for_routes3);
        sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);
        // Only the first row is read; with an empty table DRIVER_NAME and Driver_Id stay "".
        Cursor c = locationSqlite.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
        if (c.getCount() != 0) {
            c.moveToFirst();

            DRIVER_NAME = c.getString(c.getColumnIndex("DRIVER_NAME"));
            Driver_Id = c.getString(c.getColumnIndex("DRIVER_ID"));
        }
        // The route list starts with the select_trip placeholder, and the listener below ignores
        // that entry, so no student list is loaded until a real route is chosen.
        populatetoadapter();
        spn_for_routes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (!spn_for_routes.getSelectedItem().toString().equals(getResources().getString(R.string.select_trip))) {
                    String a = spn_for_routes.getSelectedItem().toString();
                    // For "12 - North - Pick Up" the first piece is "12 ", trimmed to "12"; only
                    // the first piece is used, so dashes in the route name do not matter.
                    String[] sa = a.split("-");
                    String RouteId = sa[0].trim();
                    Log.e("Selected", RouteId);
                    populateStudents(RouteId);

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        acSelectStudent.setEnabled(true);
        // Suggestions appear after a single typed character.
        acSelectStudent.setThreshold(1);
        acSelectStudent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e("Here", "Here");
                // Recolours the first row of the suggestion list, the parent adapter view passed
                // to this callback.
                TextView tv = (TextView) parent.getChildAt(0);
                tv.setTextColor(getResources().getColor(R.color.textColor));
                String a = acSelectStudent.getText().toString();
                Log.e("Student",a);
                String[] sa = a.split("-");
                // For "7  -  Ali" the lookup uses "7". Text without a dash is looked up whole,
                // which normally finds no row and leads to the error branch.
                Cursor c = locationSqlite.rawQuery("SELECT * FROM DefaultStudentDetail WHERE user_id=?", new String[]{sa[0].trim()});
                if (c.getCount() != 0) {
                    c.moveToFirst();
                    StudentId = c.getString(c.getColumnIndex("user_id"));
                    Image = c.getString(c.getColumnIndex("photo"));
                    locatestudentimage.setVisibility(View.VISIBLE);
                    // The stored photo name is joined to Config.ImgPath; Picasso shows user_icon
                    // while the file loads.
                    File f = new File(Config.ImgPath + Image);
                    Picasso.get().load(f).placeholder(R.mipmap.user_icon).into(locatestudentimage);
                } else {

                        locatestudentimage.setVisibility(View.INVISIBLE);
                    acSelectStudent.setError("Kindly Select Student from given selection");
                }
            }
        });
        acSelectStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the field clears it and restores black text, undoing the red prompt that
                // submit writes into the field itself.
                locatestudentimage.setVisibility(View.INVISIBLE);
                acSelectStudent.setText("");
                acSelectStudent.setTextColor(Color.BLACK);
            }
        });
        btnsubmitlocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String a = acSelectStudent.getText().toString();
                // An empty field is filled with a red prompt. That prompt has no dash, so further
                // submits show the selection error until the field is tapped and cleared.
                if (a.equals("")){
                    acSelectStudent.setText("Kindly Enter Student Name");
                    acSelectStudent.setTextColor(Color.RED);
                }else{
                    if(a.contains("-") && !StudentId.equals("") && a.split("-")[0].trim().equals(StudentId)){
                        // Only the student picked from the list, whose id the item click looked
                        // up, reaches the confirm dialog; "7  -  Ali" gives "7".
                        StudentId = a.split("-")[0].trim();
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SetStudentLocationActivity.this);
                        alertDialogBuilder.setTitle(getResources().getString(R.string.Alert));
                        alertDialogBuilder.setMessage(getResources().getString(R.string.promptlocation));
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A new task object is made on each confirmation, because an
                                // AsyncTask instance can be executed only once.
                                new SetStudentLocationActivity.sendNewLocationToServer().execute();
                            }
                        });
                        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        });
                        alertDialogBuilder.setIcon(R.mipmap.alert);
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }else{
                        acSelectStudent.setError("Kindly Select Student from given selection");
                    }
                }
            }
        });


        // Below Android M, location permission is granted at install, so no runtime request is
        // made.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            checkLocationPermission();
        }

    }

    @Override
       public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap=googleMap;


        // The map style, location layer and API client are set up only when fine location is
        // already granted. Otherwise onRequestPermissionsResult builds the client after the user
        // grants it. The camera listeners are set either way.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            try {
                // Customise the styling of the base map using a JSON object defined
                // in a raw resource file.
                mMap.setMapStyle( MapStyleOptions.loadRawResourceStyle(this, R.raw.custom_route_map));

            } catch (Resources.NotFoundException e) {
                Log.e("Style", "Can't find style. Error: ", e);
            }
            buildGoogleApiClient();
            mMap.setMyLocationEnabled(true);
        }
        mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int i) {

            }
        });
        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // remember the LatLng at the map center
                if (mMap != null){
                    // Each time the camera settles, all markers and overlays are removed before
                    // the new centre is read.
                    mMap.clear();
                }
                // This is the point postLocation sends, so panning the map is how the driver
                // chooses the student's location.
                mPosition = mMap.getCameraPosition().target;
                Log.e("centerLat",String.valueOf(mPosition));

            }
        });
    }

    @Override
    public void onCameraMoveStarted(int i) {
    }

    @Override
    public void onCameraMove() {
    }

    @Override
    public void onCameraIdle() {

    }

    /**
     * The client reports back to this activity's onConnected and onConnectionFailed, and connect
     * returns before the connection is made.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // May be null when no fix is known; the camera then stays where it is and mPosition
            // comes only from panning.
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

                if (mLastLocation != null) {

                    if (mCurrLocationMarker != null) {
                        mCurrLocationMarker.remove();
                    }

                    lat = mLastLocation.getLatitude();
                    lng = mLastLocation.getLongitude();
                    LatLng latLng = new LatLng(lat, lng);
                    // An instant move followed by an animation to zoom 17 and tilt 30 at the same
                    // point. When the animation ends, the idle listener stores this point, so
                    // submitting without panning sends the device's own position.
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(latLng)
                            .zoom(17)                   // Sets the zoom
                            .tilt(30)                   // Sets the tilt of the camera to 30 degrees
                            .build();                   // Creates a CameraPosition from the builder
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
        }
    }


    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {


            // Both branches send the same request, so the result does not depend on whether a
            // rationale would be shown.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
            // false means the request is pending and the result arrives in
            // onRequestPermissionsResult; onCreate does not use the return value.
            return false;
        } else {
            return true;
        }
    }


    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }


    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {

                        // Before the map is ready, onMapReady sets up the client and the location
                        // layer itself, now that the permission is granted.
                        if (mMap != null) {
                            if (mGoogleApiClient == null) {
                                buildGoogleApiClient();
                            }
                            mMap.setMyLocationEnabled(true);
                        }
                    }

                } else {
                    // After a denial no client or location layer is set up, so the camera starts
                    // at the map default and only panning sets mPosition.
                    Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show();
                }
                return;
            }

        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public void populatetoadapter() {
        List<String> list = new ArrayList<String>();
        Cursor c = locationSqlite.rawQuery("SELECT * FROM DriverRoute", null);
        // The list always holds at least this placeholder, so the non-empty check below always
        // passes and the adapter is always set.
        list.add(getResources().getString(R.string.select_trip));
        if (c.getCount() != 0) {
            c.moveToFirst();
            do {
                // trip_type "1" is labelled Pick Up and any other value Drop; route 12 named North
                // with type 2 becomes "12 - North - Drop".
                if (c.getString(c.getColumnIndex("trip_type")).equalsIgnoreCase("1")) {
                    list.add(c.getString(c.getColumnIndex("route_id")) + " - " + c.getString(c.getColumnIndex("route_name"))+ " - Pick Up");
                } else {
                    list.add(c.getString(c.getColumnIndex("route_id")) + " - " + c.getString(c.getColumnIndex("route_name"))+ " - Drop");
                }
            } while (c.moveToNext());
        }
        if (!list.isEmpty()) {
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spn_for_routes.setAdapter(dataAdapter);

        }
    }
    private void populateStudents(String routeId) {
        acSelectStudent.setEnabled(true);
        // Rows with user_id 0 are left out. Each entry is "id  -  name", and the item click and
        // submit split it on the dash and trim the id.
        Cursor c = locationSqlite.rawQuery("SELECT * FROM DefaultStudentDetail WHERE user_id != 0 AND route_id= ?", new String[]{routeId});
        if (c.getCount() != 0) {
            Log.e("Here", "Here");
            List<String> list = new ArrayList<String>();
            c.moveToFirst();
            do {

                list.add(c.getString(c.getColumnIndex("user_id")) + "  -  " + c.getString(c.getColumnIndex("student_name")));
            } while (c.moveToNext());

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>
                    (this, android.R.layout.simple_list_item_1, list);


            acSelectStudent.setAdapter(dataAdapter);
        } else {
            // The adapter is left unchanged here, so students of a previously chosen route can
            // still be suggested.
            Toast.makeText(SetStudentLocationActivity.this, "No Student Data", Toast.LENGTH_SHORT).show();

        }
    }
    private void postLocation() {
        // mPosition is read before the try block, so a null centre throws out of this method into
        // the catch in doInBackground, and response keeps its earlier value.
        String lat = String.valueOf(mPosition.latitude);
        String lng = String.valueOf(mPosition.longitude);

        String jsString = null;
        // Any exception while encoding or posting leaves jsString null, and the reply is then not
        // parsed.
        try {
            Log.e("SetLoc", "Attendance_api/updateStudentLocation" + "student_id=" +StudentId.trim()+"&latitude="+lat+"&longitude="+lng+"&driver_name="+java.net.URLEncoder.encode(DRIVER_NAME,"UTF-8"));
            JSONObject data = new JSONObject();
            data.put("student_id", StudentId);
            data.put("latitude", lat);
            data.put("longitude", lng);
            // The name is URL-encoded and then placed inside the JSON, so it is sent in encoded
            // form; for example, spaces become "+".
            data.put("driver_name", java.net.URLEncoder.encode(DRIVER_NAME,"UTF-8"));
            jsString = cc.oKHttpPost("Attendance_api/updateStudentLocation", data.toString());
            Log.e("JsonAr", jsString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("ChangeLocation", jsString);
        Log.e("Json", jsString);
        if (jsString != null) {
            try {
                JSONObject jo = new JSONObject(jsString);
                // A reply without responsecode throws JSONException, which is caught, and response
                // keeps its previous value.
                response = jo.getString("responsecode");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }
    }
    /**
     * Untyped AsyncTask: doInBackground runs postLocation on a worker thread, while onPreExecute
     * and onPostExecute run on the UI thread around it.
     */
    private class sendNewLocationToServer extends AsyncTask {

        @Override
        protected void onPreExecute() {
            showProgressDialog(getResources().getString(R.string.setlocation));
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // Catching here means onPostExecute always runs, so the progress dialog is always
                // closed and one of the two toasts is shown.
                postLocation();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            closeProgressbars();
            // Only the string "1" counts as success. Any other code, or a response left unchanged
            // from an earlier attempt, shows the failure toast.
            if (response.equals("1")) {
                // Removes the resetDate key, then returns to HomeActivity and finishes this
                // activity.
                sharedpreferences.edit().remove(resetDate).apply();
                Toast.makeText(SetStudentLocationActivity.this, "Location Changed", Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(SetStudentLocationActivity.this,HomeActivity.class);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(SetStudentLocationActivity.this, "Location Update Failed", Toast.LENGTH_SHORT).show();
            }

        }


    }
    private void showProgressDialog(String msg) {
        // The dialog is built once, and its message is set only at that time; later calls show the
        // same dialog with its first message.
        if (authProgressDialog == null) {
            authProgressDialog = new ProgressDialog(this);
            authProgressDialog.setMessage(msg);
            authProgressDialog.setIndeterminate(false);
            // Disable the back button
            authProgressDialog.setCancelable(false);
        }

        authProgressDialog.show();
    }
    /**
     * Dismisses only a dialog that exists and is showing, through the lifecycle check below.
     */
    private void closeProgressbars() {
        if (authProgressDialog != null)
            if (authProgressDialog.isShowing())
                dismissWithCheck(authProgressDialog);
    }
    public void dismissWithCheck(Dialog d) {
        if (d != null && d.isShowing()) {
            // The dialog's context wraps the activity it was created with, so the base context is
            // unwrapped to check that activity's state.
            Context context = ((ContextWrapper) d.getContext()).getBaseContext();
            if (context instanceof Activity) {
                // isDestroyed is available only from API 17, so older versions check isFinishing
                // alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Activity activity = (Activity) context;
                    // Dismissal is skipped while the activity is finishing or destroyed, because
                    // its window may already be gone.
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        dismissWithTryCatch(d);
                    }
                } else {
                    if (!((Activity) context).isFinishing()) {
                        dismissWithTryCatch(d);
                    }
                }
            } else
                dismissWithTryCatch(d);
        }
    }
    /**
     * Any exception thrown by dismiss is swallowed, so closing the dialog never fails the caller.
     */
    public void dismissWithTryCatch(Dialog d) {
        try {
            d.dismiss();
        } catch (Exception ignored) {
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back always opens HomeActivity as a new screen and finishes this one, rather than only
        // returning to the previous screen.
        Intent intent = new Intent(SetStudentLocationActivity.this, HomeActivity.class);
        startActivity(intent);
        finish();

    }
}
