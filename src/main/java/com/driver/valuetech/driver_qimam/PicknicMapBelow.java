/*
 * Bottom panel of the picnic map screen with navigate, SOS and trip-complete actions. On creation
 * it takes the destination from the first Picknic row, or from the driver's SCHOOL column on the
 * Drop leg, and the driver and bus ids from DRIVER_LOGIN. Navigate gets overlay permission if
 * needed, then starts PicknicFloatService, hands the coordinates to Google Maps driving navigation
 * and finishes the host activity. SOS asks whether to alert the teacher ("2") or the admin ("3")
 * and sends the choice through SendSosToServer, which shares responsecode with postSOS to pick the
 * result toast.
 */
package com.driver.valuetech.driver_qimam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.driver.valuetech.driver_qimam.DB.DatabaseAdapter;
import com.driver.valuetech.driver_qimam.Service.PicknicFloatService;
import com.driver.valuetech.driver_qimam.commonclass.CommonClass;
import com.driver.valuetech.driver_qimam.commonclass.Config;
import com.driver.valuetech.driver_qimam.commonclass.PreferenceManager;
import com.driver.valuetech.driver_qimam.libs.Jsonfunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class PicknicMapBelow extends Fragment {
    ImageButton navigate,sosbtn, completetrip;
    DatabaseAdapter dbh;
    SQLiteDatabase db;
    /**
     * These stay "" when their table is empty; with both coordinates empty the navigation URI
     * becomes "google.navigation:q=,&mode=d".
     */
    String  LATITUDE = "", LONGITUDE = "", DRIVER_ID = "", BUS_ID = "";
    CommonClass cc;
    RelativeLayout soslayer_picknic,trip_complete_layer,navigatelayer;
    ProgressDialog authProgressDialog;
    /**
     * Request code passed when opening the overlay-permission settings page.
     */
    final int OVERLAY_PER=101;
    /**
     * Holds "2" for teacher or "3" for admin; it becomes the MsgTo path segment of the SOS URL.
     */
    String SosStatus = "";
    /**
     * Written by postSOS on the worker thread and read by onPostExecute on the UI thread.
     */
    String responsecode = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.picknic_map_below, container, false);
        dbh=new DatabaseAdapter(getActivity());
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());
        navigate=view.findViewById(R.id.navigate);
        sosbtn=view.findViewById(R.id.sosbtn);
        completetrip=view.findViewById(R.id.completetrip);
        soslayer_picknic = view.findViewById(R.id.soslayer_picknic);
        trip_complete_layer = view.findViewById(R.id.trip_complete_layer);
        navigatelayer = view.findViewById(R.id.navigatelayer);

        // Only the first Picknic row is used, as the pickup-leg destination.
        Cursor checkPicnic = db.rawQuery("SELECT * FROM Picknic", null);
        if (checkPicnic.getCount() == 0) {
            Toast.makeText(getContext(), "No Picnic Details", Toast.LENGTH_SHORT).show();
        } else {
            checkPicnic.moveToFirst();
            LATITUDE = checkPicnic.getString(checkPicnic.getColumnIndex("latitude"));
            LONGITUDE = checkPicnic.getString(checkPicnic.getColumnIndex("longitude"));
        }
        checkPicnic.close();

        // DRIVER_ID and BUS_ID both go into the SOS URL, so the first DRIVER_LOGIN row decides
        // who the alert is sent for.
        Cursor checkdriverLogin = db.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
        if (checkdriverLogin.getCount() == 0) {
            Toast.makeText(getContext(), "No Picnic Details", Toast.LENGTH_SHORT).show();
        } else {
            checkdriverLogin.moveToFirst();
            DRIVER_ID = checkdriverLogin.getString(checkdriverLogin.getColumnIndex("DRIVER_ID"));
            BUS_ID = checkdriverLogin.getString(checkdriverLogin.getColumnIndex("BUS_ID"));
            // The drop leg heads for the school (as PicknicAttendance opens this map), not the picnic.
            if (new PreferenceManager(getActivity()).getPicknicTrip().equalsIgnoreCase("Drop")) {
                // SCHOOL must hold "lat,lng" with at least one comma. For example, "12.5,45.25"
                // splits into school[0]="12.5" and school[1]="45.25", which replace the picnic
                // coordinates.
                String[] school = checkdriverLogin.getString(checkdriverLogin.getColumnIndex("SCHOOL")).split(",");
                LATITUDE = school[0]; LONGITUDE = school[1];
            }
        }
        checkdriverLogin.close();
        navigatelayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initFloating();
            }
        });
        soslayer_picknic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.Alert));
                builder.setMessage(getResources().getString(R.string.whom));
                // Negative button means teacher; positive button means admin. Both check
                // connectivity before sending.
                builder.setNegativeButton(getResources().getString(R.string.teacher), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SosStatus = "2";
                        if(cc.isOnline()){
                            new SendSosToServer(SosStatus).execute();
                        }else{
                            // Offline, no task is started and no SOS is sent, only the internet
                            // alert is shown.
                            cc.showAlertForInternet();
                        }
                    }
                });
                builder.setPositiveButton(getResources().getString(R.string.admin), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SosStatus = "3";
                        if(cc.isOnline()){
                            new SendSosToServer(SosStatus).execute();
                        }else{
                            cc.showAlertForInternet();
                        }
                    }
                });
                builder.setIcon(R.mipmap.alert);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        trip_complete_layer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Completing the trip is handed to PicknickLocationPopUp; this fragment does
                // nothing further.
                Intent pickloc=new Intent(getActivity(),PicknickLocationPopUp.class);
                startActivity(pickloc);
            }
        });
        return view;
    }

    /**
     * Runs on the AsyncTask worker thread. Every exception is caught here, so a network or parse
     * failure leaves responsecode as onPreExecute reset it.
     */
    private void postSOS(String Status) {
        try {

            Jsonfunctions jsnfunc = new Jsonfunctions();
            Log.e("url",Config.ip+"SendPanicFromDriver_api/insert/MsgTo/"+Status+"/BusID/"+BUS_ID+"/DriverId/"+DRIVER_ID);

            // Example: Status "3", BUS_ID "7", DRIVER_ID "12" gives Config.ip +
            // "SendPanicFromDriver_api/insert/MsgTo/3/BusID/7/DriverId/12".
            String result = jsnfunc.makeServiceCall( Config.ip+"SendPanicFromDriver_api/insert/MsgTo/"+Status+"/BusID/"+BUS_ID+"/DriverId/"+DRIVER_ID, Jsonfunctions.GET);

            // A null result leaves responsecode at "", so onPostExecute shows the failure toast.
            if (result != null) {
                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                    // If the "responsecode" key is missing, getString throws JSONException; it is
                    // caught and responsecode keeps its reset value.
                    responsecode = json.getString("responsecode");
                    // Only logs here; the success toast is chosen later in onPostExecute from the
                    // same field.
                    if (responsecode.equals("1")) {
                            Log.e("ok", "done");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't send any data to the url");
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }
    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread,
     * so the dialog is shown before the request starts and closed after it ends.
     */
    private class SendSosToServer extends AsyncTask {
        String Status = "";

        public SendSosToServer(String status) {
            Status = status;
        }

        protected void onPreExecute() {
            // Things to be done before execution of long running operation.
            // An earlier SOS's "1" must not count for this one.
            responsecode = "";
            // The message is set only when the dialog is first created, and later calls reuse the
            // same dialog.
            showProgressDialog(getResources().getString(R.string.sending_sos));
        }

        protected Object doInBackground(Object... args) {
            try {
                postSOS(Status);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(Object result) {
            // The progress dialog is closed before the toast, whatever the outcome.
            closeProgressbars();
            // Only the exact string "1" counts as success; "" or any other code shows
            // sos_alert_fail.
            if(responsecode.equals("1")){
                Toast.makeText(getActivity(), getResources().getString(R.string.sos_alerted), Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(getActivity(), getResources().getString(R.string.sos_alert_fail), Toast.LENGTH_SHORT).show();
            }

        }
    }
    private void initFloating(){
        // Check if the application has draw over other apps permission or not?
        // This permission is by default available for API<23. But for API > 23
        // you have to ask for the permission in runtime.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getActivity())){
            // Open the permission page
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:"+getActivity().getPackageName()));
            // In this branch startFloating is not called, so the floating service and navigation
            // do not start.
            startActivityForResult(intent,OVERLAY_PER);
        } else{
            // If permission is already available, show floating widget
            startFloating();
        }
    }
    private void startFloating() {
        // The floating service is started first, so it is already running when navigation takes
        // the foreground.
        Intent startFloat = new Intent(getActivity(), PicknicFloatService.class);
        (getActivity()).startService(startFloat);
        String coordinate=LATITUDE+","+LONGITUDE;
        // For example, LATITUDE "12.5" and LONGITUDE "45.25" give
        // "google.navigation:q=12.5,45.25&mode=d", where mode=d asks for driving directions.
        Uri navigationpoint = Uri.parse("google.navigation:q=" + coordinate + "&mode=d");
        Intent nvgtn = new Intent(Intent.ACTION_VIEW, navigationpoint);
        // setPackage makes the intent resolve only to the Google Maps app, not to any other map
        // handler.
        nvgtn.setPackage("com.google.android.apps.maps");
        // The host activity is finished right after this, so returning from Maps does not land
        // back on the picnic map screen.
        startActivity(nvgtn);
        (getActivity()).finish();

    }
    private void showProgressDialog(String message) {
        // The dialog is created lazily once and kept in the field for both show and close.
        if (authProgressDialog == null) {
            authProgressDialog = new ProgressDialog(getActivity());
            authProgressDialog.setMessage(message);
            authProgressDialog.setIndeterminate(false);
            // Not cancelable, so the driver cannot dismiss it while the SOS request is in
            // progress.
            authProgressDialog.setCancelable(false);
        }
        authProgressDialog.show();
    }
    private void closeProgressbars() {
        if (this.authProgressDialog != null && this.authProgressDialog.isShowing()) {
            dismissWithCheck(authProgressDialog);
        }

    }
    public void dismissWithCheck(Dialog dialog) {

        if (dialog != null && dialog.isShowing()) {
            // A dialog's context is usually a wrapper, so its base context is unwrapped to find
            // the owning Activity.
            Context context = ((ContextWrapper) dialog.getContext())
                    .getBaseContext();
            if (context instanceof Activity) {
                // Activity.isDestroyed exists only from API 17 (JELLY_BEAN_MR1); older devices can
                // check only isFinishing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (!((Activity) context).isFinishing()
                            && !((Activity) context).isDestroyed()) {
                        dismissWithTryCatch(dialog);
                    }
                } else {
                    if (!((Activity) context).isFinishing()) {
                        //still cannot avoid leaks as we can't use Activity::isDestroyed
                        dismissWithTryCatch(dialog);
                    }
                }

            } else {
                // A context that is not an Activity has no lifecycle state to check, so the dialog
                // is dismissed directly.
                dismissWithTryCatch(dialog);
            }
        }
    }
    //just to avoid try-catch many times
    public void dismissWithTryCatch(Dialog dialog) {
        try {
            // Any exception thrown by dismiss is swallowed, so closing the dialog never throws to
            // the caller.
            dialog.dismiss();
        } catch (final Exception e) {
            // Do nothing
        }
    }
}
