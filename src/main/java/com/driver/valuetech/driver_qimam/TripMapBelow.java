/*
 * Shows the trip controls below the map: a picked/total student count, a coloured strip and a
 * navigate button. onCreateView opens the local SQLite database and loads the trip type, the
 * logged-in driver and the first active student into fields. It then calls the static
 * setStudentCount, which relies on the static v and counttv set just before. Both navigate views
 * lead to initFloating, which checks overlay permission and then startFloating, which starts two
 * floating services, opens Google Maps navigation and finishes the host activity. postSOS stores
 * the server's responsecode in response, and SendSosToServer reads it afterwards to pick a toast.
 */
package com.driver.valuetech.driver_qimam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.driver.valuetech.driver_qimam.DB.DatabaseAdapter;
import com.driver.valuetech.driver_qimam.Service.AlertFloatService;
import com.driver.valuetech.driver_qimam.Service.FloatService;
import com.driver.valuetech.driver_qimam.commonclass.CommonClass;
import com.driver.valuetech.driver_qimam.commonclass.Config;
import com.driver.valuetech.driver_qimam.commonclass.PreferenceManager;
import com.driver.valuetech.driver_qimam.libs.Jsonfunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class TripMapBelow extends Fragment {

    //Preferences and database
    public static final String AppSettingPreference = "AppSettings";
    /**
     * Opened in onCreateView and closed through dbh in onDestroyView, so startFloating can only
     * query it while the view exists.
     */
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    CommonClass cc;
    SharedPreferences appsettingpreference;
    PreferenceManager pf;
    /**
     * These fields are static so that the static setStudentCount can reach them. They always hold
     * the views from the most recent onCreateView.
     */
    static TextView counttv, topstip;
    static View v;
    ImageView sosbtn, navigate;
    String Trip_Type;
    LinearLayout navigatelayer, topinglayer, soslayer;
    String SosStatus = "";
    /**
     * Written by postSOS on the background thread and read in SendSosToServer.onPostExecute; only
     * "1" counts as success, so the initial empty value shows the failure toast.
     */
    String response = "";
    /**
     * Route ids from the DRIVER_LOGIN row; postSOS sends PICKROUTE for a "Pick Up" trip and
     * DROPROUTE for any other trip type.
     */
    String PICKROUTE = "", DROPROUTE = "";
    /**
     * Request code sent with the overlay-permission settings screen.
     */
    final int OVERLAY_PER = 101;
    int studentCount = 0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.trip_map_below, container, false);

        dbh = new DatabaseAdapter(getActivity());
        db = dbh.getWritableDatabase();
        cc=new CommonClass(getActivity());
        pf = new PreferenceManager(getActivity());

        navigatelayer = v.findViewById(R.id.navigatetriplayer);
        topinglayer = v.findViewById(R.id.topinglayer);
        soslayer = v.findViewById(R.id.sostriplayer);
        counttv = v.findViewById(R.id.counttv);
        sosbtn = v.findViewById(R.id.sostripbtn);
        navigate = v.findViewById(R.id.navigatetrip);
        topstip = v.findViewById(R.id.topstip);
        appsettingpreference = getActivity().getSharedPreferences(AppSettingPreference, 0);

        // A missing AppSetting value defaults to "Matrix" and so to the dark colour; text and
        // background use the same colour, so the strip shows as a solid bar.
        if (getActivity().getSharedPreferences(AppSettingPreference, 0).getString("AppSetting", "Matrix").
                equalsIgnoreCase("Matrix")) {
            topstip.setTextColor(getResources().getColor(R.color.bgColordark));
            topstip.setBackgroundColor(getResources().getColor(R.color.bgColordark));
        }
        else {
            topstip.setTextColor(getResources().getColor(R.color.strip_color));
            topstip.setBackgroundColor(getResources().getColor(R.color.strip_color));
        }

        // Only the first TRIP_TYPE row is used; if the table is empty, Trip_Type stays null.
        Cursor tripTypeCursor = db.rawQuery("SELECT * FROM TRIP_TYPE", null);
        if (tripTypeCursor.getCount() != 0) {
            tripTypeCursor.moveToFirst();
            Trip_Type = tripTypeCursor.getString(tripTypeCursor.getColumnIndex("TripType"));

        }
        tripTypeCursor.close();

        if (Config.ScreenType.equals("")) {
        } else if (Config.ScreenType
                .equals("MapScreen")) {
        }
        // This must run after v and counttv are assigned above, because setStudentCount reads both
        // static fields.
        setStudentCount();
        // Takes the first DRIVER_LOGIN row; with no row the ids keep their "" defaults and a toast
        // is shown.
        Cursor driverCursor = db.rawQuery("SELECT * FROM DRIVER_LOGIN",
                null);
        if (driverCursor.getCount() != 0) {
            driverCursor.moveToFirst();
            DRIVER_ID = driverCursor.getString(driverCursor.getColumnIndex("DRIVER_ID"));
            BUS_ID = driverCursor.getString(driverCursor.getColumnIndex("BUS_ID"));
            PICKROUTE = driverCursor.getString(driverCursor.getColumnIndex("PICKROUTE"));
            DROPROUTE = driverCursor.getString(driverCursor.getColumnIndex("DROPROUTE"));
        }else {
            Toast.makeText(getContext(),"No Driver Details",Toast.LENGTH_SHORT).show();
        }
        driverCursor.close();

        // Picks the first student whose Status is '1' and whose user_id is not 0; with no such row
        // the student fields stay "".
        Cursor studentCursor = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1' AND user_id != 0", null);
        if (studentCursor.getCount() != 0) {
            studentCursor.moveToFirst();
            Student_Name = studentCursor.getString(studentCursor.getColumnIndex("student_name"));
            Student_Id = studentCursor.getString(studentCursor.getColumnIndex("user_id"));
            StudLat = studentCursor.getString(studentCursor.getColumnIndex("latitude"));
            StudLog = studentCursor.getString(studentCursor.getColumnIndex("langitude"));
            User_Type = studentCursor.getString(studentCursor.getColumnIndex("user_type"));
            Photo = studentCursor.getString(studentCursor.getColumnIndex("photo"));
        }else {
            Toast.makeText(getActivity(),getResources().getString(R.string.no_student),Toast.LENGTH_SHORT).show();
        }
        studentCursor.close();

        // The navigate layer and its icon both start navigation, so a tap anywhere on the layer
        // works.
        navigatelayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initFloating();
            }
        });


        navigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initFloating();
            }
        });
        return v;
    }

    @Override
    public void onDestroyView() {
        // The database opened in onCreateView is closed with its view.
        dbh.close();
        super.onDestroyView();
    }

    /**
     * All default to "", so the URL segments and student values are empty when their table has no
     * row.
     */
    String LATITUDE = "", LONGITUDE = "", DRIVER_ID = "", BUS_ID = "",
            Student_Name = "", Student_Id = "", StudLat = "", StudLog = "", User_Type = "", Photo = "";

    /**
     * Sends a panic alert: type fills the MsgTo segment, and the route is chosen by a
     * case-insensitive "Pick Up" match. For example, with type "X", BUS_ID "7", DRIVER_ID "12" and
     * route "3", the path is Config.ip +
     * "SendPanicFromDriver_api/insert/MsgTo/X/BusID/7/DriverId/12/route_id/3/branch_id/…/division_id/…".
     */
    private void postSOS(String type) {
        String routeid = "";
        if (Trip_Type.equalsIgnoreCase("Pick Up"))
            routeid = PICKROUTE;
        else routeid = DROPROUTE;

        try {
            Jsonfunctions mJsonfunctions = new Jsonfunctions();
            String serverResponse;

            Log.e("url",Config.ip+"SendPanicFromDriver_api/insert/" +
                    "MsgTo/" + type +
                    "/BusID/" + BUS_ID +
                    "/DriverId/" + DRIVER_ID +
                    "/route_id/" + routeid +
                    "/branch_id/" + pf.getBranch_id() +
                    "/division_id/" + pf.getDivision_id());
            serverResponse = mJsonfunctions.makeServiceCall(Config.ip + "SendPanicFromDriver_api/insert/" +
                    "MsgTo/" + type +
                    "/BusID/" + BUS_ID +
                    "/DriverId/" + DRIVER_ID +
                    "/route_id/" + routeid +
                    "/branch_id/" + pf.getBranch_id() +
                    "/division_id/" + pf.getDivision_id(), 1);

            // A null reply leaves response unchanged, so the caller sees whatever value it held
            // before.
            if (serverResponse != null) {
                try {

                    JSONObject json_data = new JSONObject(serverResponse);
                    // getString throws JSONException when the key is missing; the catch below then
                    // leaves response unchanged.
                    response = json_data.getString("responsecode");

                    if (response.equals("1")) {
                        Log.e("ok", "done");
                    }

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't send any data to the url");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * From API 23 on, when overlay drawing is not allowed, the user is sent to the settings screen
     * and navigation is not started in this call; it starts on a later tap once permission is
     * granted.
     */
    private void initFloating() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getActivity())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
                startActivityForResult(intent, OVERLAY_PER);
            } else {
                startFloating();
            }
        } else {
            startFloating();
        }
    }

    private void startFloating() {
        // Unlike the query in onCreateView this one does not filter on user_id, so the first
        // Status '1' row of any kind becomes the target stop, and its stop_number is published in
        // Config.Current_Student.
        Cursor stopCursor = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);
        // These locals shadow the fields of the same names; the field values are not used here.
        String LONGITUDE = "";
        String LATITUDE = "";
        String BUS_STOP = "";
        if (stopCursor.getCount() != 0) {
            stopCursor.moveToFirst();
            Config.Current_Student = stopCursor.getInt(stopCursor.getColumnIndex("stop_number"));
            LATITUDE = stopCursor.getString(stopCursor.getColumnIndex("latitude"));
            LONGITUDE = stopCursor.getString(stopCursor.getColumnIndex("langitude"));
            BUS_STOP = LATITUDE + "," + LONGITUDE;

        }
        stopCursor.close();
        // Set before the Maps check, so it is "true" even when Maps is missing and nothing is
        // launched.
        Config.GoogleMapScreen="true";

        if (isGoogleMapsInstalled()) {

            // Rejects "null" strings, an empty latitude and a longitude of exactly "0.00"; a
            // longitude written "0.0" or "0" passes this check.
            if (LATITUDE.equalsIgnoreCase("null") || LONGITUDE.equals("0.00") || LATITUDE.equals("") || LONGITUDE.equals("null")) {
                Toast.makeText(getActivity(), getResources().getString(R.string.no_location), Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(getActivity(), FloatService.class);
                getActivity().startService(intent);

                Intent intentA = new Intent(getActivity(), AlertFloatService.class);
                getActivity().startService(intentA);

                // Builds a driving-mode navigation URI, e.g.
                // "google.navigation:q=24.7,46.6&mode=d" for stored values 24.7 and 46.6.
                Uri mapUri = Uri.parse("google.navigation:q=" + BUS_STOP + "&mode=d");
                Intent SB_intent = new Intent(Intent.ACTION_VIEW, mapUri);
                SB_intent.setPackage("com.google.android.apps.maps");
                // Maps opens in a fresh task of its own, and the host activity is then finished,
                // leaving the two floating services running.
                SB_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(SB_intent);
                getActivity().finish();
            }
        }
    }

    /**
     * getApplicationInfo throws NameNotFoundException when the Maps package is not installed,
     * which becomes false.
     */
    public boolean isGoogleMapsInstalled() {
        try {
            getActivity().getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Runs postSOS off the UI thread while a blocking dialog is shown; the constructor's status
     * becomes the MsgTo value.
     */
    private class SendSosToServer extends AsyncTask {
        ProgressDialog authProgressDialog;
        String Status="";

        public SendSosToServer(String status){
            this.Status=status;
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
            // it.
            authProgressDialog = ProgressDialog.show(getActivity(), "",
                    getResources().getString(R.string.sending_sos), true, false);
        }

        @Override
        protected Object doInBackground(Object[] params) {

            try {

                postSOS(Status);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {

            if (authProgressDialog != null) {
                authProgressDialog.dismiss();
            }
            // Reads the field written by postSOS in doInBackground; a stale "1" from an earlier
            // send would also show success.
            if (response.equals("1")) {
                Toast.makeText(getActivity(), getResources().getString(R.string.sos_alerted), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.sos_alert_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Static so it can be called without a fragment instance; it opens its own DatabaseAdapter
     * from v's context and closes it at the end. For a "Pick Up" trip, students with In_Status 1
     * and Out_Status 0 are counted; otherwise those with both set to 1. The total excludes user_id
     * 0 and '-1', so 3 matches among 10 students shows "3/10".
     */
    public static void setStudentCount(){
        Log.e("SETSTUDENTCOUNT", "SETSTUDENTCOUNT");
        // v's context is cast to Activity, so v must have been inflated with an Activity context.
        Activity activity = (Activity) v.getContext();
        DatabaseAdapter dbh = new DatabaseAdapter(activity);
        SQLiteDatabase db = dbh.getWritableDatabase();

        // Defaults to "", so an empty TRIP_TYPE table takes the drop-off branch below.
        String Trip_Type = "";
        Cursor tripTypeCursor = db.rawQuery("SELECT * FROM TRIP_TYPE", null);
        if (tripTypeCursor.getCount() != 0) {
            tripTypeCursor.moveToFirst();
            Trip_Type = tripTypeCursor.getString(tripTypeCursor.getColumnIndex("TripType"));
        }
        tripTypeCursor.close();
        int studentCount = 0, totalCount =0;
        Cursor d;

        if (Trip_Type.equalsIgnoreCase("Pick Up")) {
            d = db.rawQuery("SELECT * FROM StudentLocationDetails "
                    + "WHERE user_id != 0 AND In_Status = 1 AND Out_Status = 0", null);
            studentCount  = d.getCount();
           d.close();
        }else{
            d = db.rawQuery("SELECT * FROM StudentLocationDetails "
                    + "WHERE user_id != 0 AND user_id != '-1' AND In_Status = 1 AND Out_Status = 1", null);
            studentCount  = d.getCount();
           d.close();
        }

        // The pick-up count query does not exclude user_id '-1' while this total does, so the two
        // use different filters in that case.
        Cursor c = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE user_id != 0 AND user_id !='-1'", null);
        totalCount = c.getCount();
        counttv.setText(String.valueOf(studentCount)+"/"+String.valueOf(totalCount));
        c.close();
        dbh.close();
    }
}
