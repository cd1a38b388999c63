/*
 * Lets a driver choose one of the routes stored in the local SQLite database, preview it in a map
 * fragment and start the trip with a swipe. onCreate reads the logged-in driver from DRIVER_LOGIN,
 * or opens the login screen if there is none. It then fills the route spinner through
 * populatetoadapter and wires the selection and swipe listeners. A swipe runs
 * SendArrivalDepartureToServer, which posts the trip start time and the driver's attendance on a
 * background thread and stores the server's reply code in the shared response field. Only a code
 * of "1" starts the location service and opens the trip map at the first pending stop.
 */
package com.driver.valuetech.driver_qimam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.driver.valuetech.driver_qimam.DB.DatabaseAdapter;
import com.driver.valuetech.driver_qimam.Service.SendLocationDataService;
import com.driver.valuetech.driver_qimam.commonclass.CommonClass;
import com.driver.valuetech.driver_qimam.commonclass.Config;
import com.ebanx.swipebtn.OnStateChangeListener;
import com.ebanx.swipebtn.SwipeButton;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every query, including those made from the background task, goes through the one routedb handle
 * opened in onCreate.
 */
public class RouteMapActivtiy extends AppCompatActivity {

    LinearLayout mapframe;
    SwipeButton swipemebtn;
    ProgressDialog authProgressDialog;
    /**
     * Today holds a four-digit year, two-digit month and two-digit day and is sent as the trip and
     * attendance date. The driver fields come from the first DRIVER_LOGIN row. response is written
     * on the background thread and read in onPostExecute.
     */
    String BUS_ID = "",
            DRIVER_ID = "",
            Today = "",
            Month = "",
            PICKROUTE = "",
            DROPROUTE = "",
            DRIVER_NAME = "",
            response = "";

    Spinner spn_for_route;
    SQLiteDatabase routedb;
    CommonClass cc;
    DatabaseAdapter routeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_map_activtiy);

        // The orientation is locked only when the portrait_only resource is true, so it can differ
        // per device configuration.
        if (getResources().getBoolean(R.bool.portrait_only))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        routeAdapter = new DatabaseAdapter(this);
        routedb = routeAdapter.getWritableDatabase();

        cc = new CommonClass(this);

        // Locale.ENGLISH keeps the digits and month name in Western form whatever the device
        // language is, so the server gets a stable date format.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Today = sdf.format(new Date());

        Calendar now = Calendar.getInstance();//Month value
        sdf = new SimpleDateFormat("MMMM", Locale.ENGLISH);
        Month = sdf.format(now.getTime());

        mapframe = findViewById(R.id.mapframe);
        spn_for_route = findViewById(R.id.spn_for_routes2);
        swipemebtn = findViewById(R.id.swipemebtn);

        // This must run after spn_for_route is looked up, because it sets the adapter on that
        // view.
        populatetoadapter();

        spn_for_route.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The first entry is the select_trip prompt, not a route. Choosing it leaves
                // whatever map is already shown.
                if (!spn_for_route.getSelectedItem().toString().equals(getResources().getString(R.string.select_trip))) {

                    // Labels are built in populatetoadapter as "route_id - route_name - Pick
                    // Up|Drop", so splitting on "-" puts the route id first and the trip type
                    // last. For example, "12 - North - Drop" gives "12" and "Drop", as does
                    // "12 - North-East - Drop".
                    String[] s = spn_for_route.getSelectedItem().toString().split("-");
                    String route = s[0].trim();
                    String triptype = s[s.length - 1].trim();

                    Log.e("Selected", route);

                    // The route id and trip type reach RouteMapFragment only through its
                    // arguments. replace removes any earlier fragment in mapframe, so only one
                    // route map is shown at a time.
                    Bundle bundle = new Bundle();
                    bundle.putString("route", route);
                    bundle.putString("triptype", triptype);

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    Fragment routeMapFragment = new RouteMapFragment();
                    routeMapFragment.setArguments(bundle);

                    transaction.replace(R.id.mapframe, routeMapFragment);
                    transaction.commit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Only the first login row is used. With no row, the login screen opens and this activity
        // finishes. The listeners set above stay attached but are not reached.
        Cursor logincursor = routedb.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
        if (logincursor.getCount() == 0) {
            Intent in = new Intent(RouteMapActivtiy.this, LoginActivity.class);
            startActivity(in);
            finish();
        } else {
            logincursor.moveToFirst();

            BUS_ID = logincursor.getString(logincursor.getColumnIndex("BUS_ID"));
            DRIVER_ID = logincursor.getString(logincursor.getColumnIndex("DRIVER_ID"));
            DRIVER_NAME = logincursor.getString(logincursor.getColumnIndex("DRIVER_NAME"));
        }

        // Stops still to be served are StudentLocationDetails rows with Status '1'. If none are
        // left, the driver is told the trip is complete and nothing is sent.
        swipemebtn.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {

                try {

                    Cursor locationCursor = routedb.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);
                    if(locationCursor.getCount() != 0) {

                        // Connectivity is checked before the task starts, so the progress dialog
                        // never appears while offline.
                        if (cc.isOnline()) {
                            Log.e("Here", "Here");
                            new SendArrivalDepartureToServer().execute();

                        } else
                            cc.showAlertForInternet();
                    }else
                        cc.showAlertWithTitle(getResources().getString(R.string.trip), getResources().getString(R.string.trip_complete));

                }catch (Exception e){
                    Log.e("Exception", String.valueOf(e));
                }
            }
        });
    }

    /**
     * Raw AsyncTask whose parameters and result are unused. Both network calls run one after the
     * other on the worker thread, but only the reply to the arrival post decides whether the trip
     * starts.
     */
    @SuppressLint("LongLogTag")
    private class SendArrivalDepartureToServer extends AsyncTask {

        @Override
        protected void onPreExecute() {
            // Clearing the field first means a "1" left from an earlier swipe cannot start a trip
            // after a failed post.
            response = "";
            // showProgressDialog reuses the first dialog it created, so the message set on the
            // first swipe is kept for later ones.
            showProgressDialog(getResources().getString(R.string.starting_Trip));
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // postArrivalDeparture catches its own exceptions, so attendance is still sent
                // even when the arrival post fails.
                postArrivalDeparture();
                markdriverAttendance();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            closeProgressbars();
            // The trip starts only once the server has taken its start time; otherwise the
            // driver is told, as when offline, and can try again.
            if (!response.equals("1")) {
                cc.showAlertForInternet();
                return;
            }

            try {

                // The first pending row is the starting point: its coordinates open the trip map
                // and its stop number becomes the current stop.
                Cursor startingLocationCursor = routedb.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);
                if(startingLocationCursor.getCount() != 0){
                    startingLocationCursor.moveToFirst();

                    Log.e("Student Id", startingLocationCursor.getString(startingLocationCursor.getColumnIndex("user_id")));
                    // These shared static values in Config are set before the service and the trip
                    // map are started.
                    Config.firstAlertFlag = true;

                    String lat = startingLocationCursor.getString(startingLocationCursor.getColumnIndex("latitude"));
                    String lang = startingLocationCursor.getString(startingLocationCursor.getColumnIndex("langitude"));

                    // A stop number of 0 only shows the school message and leaves
                    // Config.Current_Student at whatever value it already had.
                    int stopNumber = startingLocationCursor.getInt(startingLocationCursor.getColumnIndex("stop_number"));
                    if(stopNumber != 0)
                        Config.Current_Student = stopNumber;
                    else
                        Toast.makeText(RouteMapActivtiy.this, getResources().getString(R.string.school), Toast.LENGTH_SHORT).show();;

                    Log.e("StudentPassed", String.valueOf(startingLocationCursor.getInt(startingLocationCursor.getColumnIndex("stop_number"))));

                    // startForegroundService is used because later Android versions do not allow a
                    // plain service start in some app states.
                    Intent intent1 = new Intent(RouteMapActivtiy.this, SendLocationDataService.class);
                    ContextCompat.startForegroundService(RouteMapActivtiy.this, intent1);

                    // Built as "latitude,longitude", for example "24.7,46.6", and passed to
                    // TripMapActivity as the "location" extra.
                    String start = lat+","+lang;

                    Intent intent = new Intent(RouteMapActivtiy.this, TripMapActivity.class);
                    intent.putExtra("location", start);
                    startActivity(intent);
                    // Finishing here means Back from the trip map does not return to route
                    // selection.
                    finish();

                }else
                    cc.showAlertWithTitle(getResources().getString(R.string.trip), getResources().getString(R.string.trip_complete));
            }catch (Exception e){
                Log.e("Exception", String.valueOf(e));
            }
        }
    }

    /**
     * Finds the trip type from the first TRIP_TYPE row, then the pick or drop route id from
     * DRIVER_LOGIN, then that route's assignment id from DriverRoute. It stamps the current time
     * into BusTimings and posts all four times; the reply code goes into response.
     */
    @SuppressLint("LongLogTag")
    private void postArrivalDeparture() {

        Cursor typecursor = routedb.rawQuery("SELECT * FROM TRIP_TYPE", null);
        String BUS_ROUTE = "";
        String TRIP_STATUS = "";

        int typecount = typecursor.getCount();
        if (typecount != 0) {
            typecursor.moveToFirst();
            TRIP_STATUS = typecursor.getString(typecursor.getColumnIndex("TripType"));
        }

        Cursor logincursor = routedb.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
        int logincount = logincursor.getCount();
        if (logincount != 0) {
            logincursor.moveToFirst();
            // Any value other than "Pick Up" (case ignored) takes the drop route. That includes
            // the empty string left when TRIP_TYPE has no rows.
            if (TRIP_STATUS.equalsIgnoreCase("Pick Up")) {
                PICKROUTE = logincursor.getString(logincursor.getColumnIndex("PICKROUTE"));
                BUS_ROUTE = PICKROUTE;
            } else {
                DROPROUTE = logincursor.getString(logincursor.getColumnIndex("DROPROUTE"));
                BUS_ROUTE = DROPROUTE;
            }
        }

        String ROUTEASSID= "";
        // If no DriverRoute row matches, ROUTEASSID stays "" and is still sent.
        Cursor routeCursor = routedb.rawQuery("SELECT * FROM DriverRoute WHERE route_id=?", new String[]{String.valueOf(BUS_ROUTE)});
        int count = routeCursor.getCount();

        if (count != 0) {
            routeCursor.moveToFirst();
            ROUTEASSID = routeCursor.getString(routeCursor.getColumnIndex("route_bus_ass_id"));
        }
        routeCursor.close();

        // 12-hour time such as "07:45 AM". URLEncoder later turns this into "07%3A45+AM" inside
        // the JSON.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        String time = sdf.format(new Date()).toString();

        // "0" stands for a time not yet recorded. No end time is stamped here: drop_end is always
        // "0", and pickup_end is "0" unless the drop branch reads it from BusTimings.
        String pickup_start = "0";
        String pickup_end = "0";
        String drop_start = "0";
        String drop_end = "0";

        if (TRIP_STATUS.equalsIgnoreCase("Pick Up")) {
            Log.e("InsideArriveDep", "Pickup");
            // A pickup clears BusTimings and inserts a single row. A later drop updates that row
            // and keeps the pickup times recorded here.
            routedb.delete("BusTimings", null, null);

            pickup_start = time;

            ContentValues cv = new ContentValues();
            cv.put("Pick_Start", pickup_start);
            cv.put("Pick_End", pickup_end);
            cv.put("Drop_Start", drop_start);
            cv.put("Drop_End", drop_end);

            routedb.insert("BusTimings", null, cv);
        } else {
            Log.e("InsideArriveDep", "Drop");

            // If BusTimings is empty, for example because no pickup was recorded, the update below
            // changes nothing and both pickup times are sent as "0".
            Cursor bustimingcursor = routedb.rawQuery("SELECT * FROM BusTimings", null);
            int timingcount = bustimingcursor.getCount();

            if (timingcount != 0) {
                bustimingcursor.moveToFirst();
                pickup_start = bustimingcursor.getString(bustimingcursor.getColumnIndex("Pick_Start"));
                pickup_end = bustimingcursor.getString(bustimingcursor.getColumnIndex("Pick_End"));
            }

            drop_start = time;

            ContentValues cv = new ContentValues();
            cv.put("Pick_Start", pickup_start);
            cv.put("Pick_End", pickup_end);
            cv.put("Drop_Start", drop_start);
            cv.put("Drop_End", drop_end);

            // A null where clause updates every row. After a pickup there is only one.
            routedb.update("BusTimings", cv, null, null);
        }

        try {
            JSONObject js = new JSONObject();
            js.put("route_bus_ass_id", ROUTEASSID);
            js.put("date", Today);
            js.put("pickup_start_time", URLEncoder.encode(pickup_start, "UTF-8"));
            js.put("pickup_end_time", URLEncoder.encode(pickup_end, "UTF-8"));
            js.put("drop_start_time", URLEncoder.encode(drop_start, "UTF-8"));
            js.put("drop_end_time", URLEncoder.encode(drop_end, "UTF-8"));

            // The reply's responsecode is stored in response. If the reply is null or not JSON,
            // response stays "" and onPostExecute shows the internet alert.
            String jsonData = cc.oKHttpPost("ArrivalDeparture_api/addArrivalDeparture", js.toString());
            Log.e("Attendance_Url", jsonData);

            if (jsonData != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonData);
                    response = jsonObj.getString("responsecode");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends attendance only when a DriverAttendance row for today and this driver has Status
     * 'Sent'. It uses that row's InTime and the current time as the out time, and sets both
     * statuses to "1". Its reply does not affect whether the trip starts.
     */
    @SuppressLint("LongLogTag")
    public void markdriverAttendance() {

        try {
            Log.e("Inside DriverAttendance", "Here");
            Cursor attendanceCursor = routedb.rawQuery("SELECT * FROM DriverAttendance WHERE Date=? AND DriverId=? AND Status='Sent'",
                    new String[]{String.valueOf(Today), String.valueOf(DRIVER_ID)});

            int count = attendanceCursor.getCount();
            if(count != 0) {
                attendanceCursor.moveToFirst();

                // 24-hour format with seconds, for example "14:05:30", unlike the 12-hour trip
                // times in postArrivalDeparture.
                SimpleDateFormat localDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
                String out_time = localDateFormat.format(new Date()).toString();

                String in_time = attendanceCursor.getString(attendanceCursor.getColumnIndex("InTime"));
                String att_status = "1";

                try {
                    JSONObject js = new JSONObject();
                    js.put("att_date", Today);
                    js.put("emp_id", DRIVER_ID);
                    js.put("in_status", att_status);
                    js.put("in_time", URLEncoder.encode(in_time, "UTF-8"));
                    js.put("out_status", att_status);
                    js.put("out_time", URLEncoder.encode(out_time, "UTF-8"));

                    String jsonData = cc.oKHttpPost("Attendance_api/staffAttendance", js.toString());
                    Log.e("DriverAttendance_Url", jsonData);

                    if (jsonData != null) {
                        try {
                            JSONObject jsonObj = new JSONObject(jsonData);
                            String attendanceResponse = jsonObj.getString("responsecode");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.e("ServiceHandler", "Couldn't get any data from the url");
                    }
                } catch (Exception e) {
                    Log.e("THis Exception", e.getMessage());
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one label per DriverRoute row as "route_id - route_name - Pick Up" when trip_type is
     * "1" and "- Drop" otherwise. The selection listener in onCreate splits these labels apart
     * again.
     */
    public void populatetoadapter() {
        List<String> list = new ArrayList<>();

        Cursor triproutecursor = routedb.rawQuery("SELECT * FROM DriverRoute", null);
        int count = triproutecursor.getCount();

        // The prompt is always added first, so the list is never empty and the adapter is always
        // set. Position 0 is the prompt, which the spinner selects on first layout.
        list.add(getResources().getString(R.string.select_trip));
        if (count != 0) {
            triproutecursor.moveToFirst();

            do {
                if (triproutecursor.getString(triproutecursor.getColumnIndex("trip_type")).equalsIgnoreCase("1")) {
                    list.add(triproutecursor.getString(triproutecursor.getColumnIndex("route_id")) + " - " + triproutecursor.getString(triproutecursor.getColumnIndex("route_name")) + " - Pick Up");
                } else {
                    list.add(triproutecursor.getString(triproutecursor.getColumnIndex("route_id")) + " - " + triproutecursor.getString(triproutecursor.getColumnIndex("route_name")) + " - Drop");
                }
            } while (triproutecursor.moveToNext());
        }

        if (!list.isEmpty()) {
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item,
                    list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spn_for_route.setAdapter(dataAdapter);
        }
    }

    /**
     * The dialog is built once and cannot be cancelled, so it stays until closeProgressbars
     * dismisses it.
     */
    private void showProgressDialog(final String message){
        if(authProgressDialog == null) {
            authProgressDialog = new ProgressDialog(this);
            authProgressDialog.setMessage(message);
            authProgressDialog.setIndeterminate(false);
            authProgressDialog.setCancelable(false);
        }
        authProgressDialog.show();
    }

    private void closeProgressbars(){
        if(authProgressDialog != null) {
            if (authProgressDialog.isShowing())
                dismissWithCheck(authProgressDialog);
        }
    }

    @SuppressLint("LongLogTag")
    public void dismissWithCheck(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            Context contextDialog = ((ContextWrapper) dialog.getContext()).getBaseContext();
            if (contextDialog instanceof Activity) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (!((Activity) contextDialog).isFinishing()
                            && !((Activity) contextDialog).isDestroyed()) {
                        dismissWithTryCatch(dialog);
                    }
                } else if (!((Activity) contextDialog).isFinishing()) {
                    dismissWithTryCatch(dialog);
                }
            } else {
                dismissWithTryCatch(dialog);
            }
        }
    }

    /**
     * Any exception from dismiss is ignored.
     */
    public void dismissWithTryCatch(Dialog dialog) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            // the dialog's window may already be gone
        }
    }

    /**
     * Back finishes this screen and opens HomeActivity explicitly, so it always leads home
     * whatever screen came before.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        startActivity(new Intent(RouteMapActivtiy.this, HomeActivity.class));
    }
}
