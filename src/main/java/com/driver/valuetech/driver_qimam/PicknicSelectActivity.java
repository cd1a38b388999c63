/*
 * Shows a driver the picnics assigned to them and lets them pick one, plus a trip direction,
 * before opening the picnic attendance screen. In onCreate it reads the logged-in driver from the
 * local DRIVER_LOGIN table. A background task then fetches that driver's picnics from the server,
 * replaces the local Picknic table with them, and fills the spinner with their titles. Choosing a
 * spinner entry looks up that title's row and shows its dates and times. Pressing the button
 * deletes every other picnic row, saves "Pick Up" or "Drop" in preferences and moves on. The
 * response field is written on the background thread and read afterwards in onPostExecute.
 */
package com.driver.valuetech.driver_qimam;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.driver.valuetech.driver_qimam.DB.DatabaseAdapter;
import com.driver.valuetech.driver_qimam.commonclass.CommonClass;
import com.driver.valuetech.driver_qimam.commonclass.Config;
import com.driver.valuetech.driver_qimam.commonclass.PreferenceManager;
import com.driver.valuetech.driver_qimam.libs.Jsonfunctions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PicknicSelectActivity extends AppCompatActivity {
    PreferenceManager pf;
    Button mark_attendance_btn;
    Spinner spn_for_picnic;
    ProgressDialog authProgressDialog;
    AlertDialog tripTypeDialog;
    DatabaseAdapter dbh;
    SQLiteDatabase db;
    CommonClass cc;
    TextView fromvaluetv, tovaluetv, pickupvaluetv, dropvaluetv ;
    /**
     * Holds the server's responsecode. It stays "" when the request returns nothing or the JSON
     * fails before that key is read, so onPostExecute then takes the alert branch.
     */
    String response = "";
    /**
     * Filled from the first DRIVER_LOGIN row. When that table is empty it stays "", and the
     * request URL is still built with it.
     */
    String DRIVER_ID = "";
    String DRIVER_NAME = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picknick_select);
        dbh = new DatabaseAdapter(this);
        db = dbh.getWritableDatabase();
        cc = new CommonClass(this);
        boolean portrait_only = getResources().getBoolean(R.bool.portrait_only);
        if (portrait_only) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        pf = new PreferenceManager(this);
        fromvaluetv=findViewById(R.id.fromvaluetv);
        tovaluetv=findViewById(R.id.tovaluetv);
        pickupvaluetv=findViewById(R.id.pickupvaluetv);
        dropvaluetv=findViewById(R.id.dropvaluetv);
        spn_for_picnic=findViewById(R.id.spn_for_picnic);
        mark_attendance_btn = findViewById(R.id.mark_attendance_btn);

        // Only the first row is used. With no rows the toast is shown, but the screen carries on
        // and still fetches picnics.
        Cursor c = db.rawQuery("SELECT * FROM DRIVER_LOGIN",null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            DRIVER_ID = c.getString(c.getColumnIndex("DRIVER_ID"));
            DRIVER_NAME = c.getString(c.getColumnIndex("DRIVER_NAME"));
        }else {
            Toast.makeText(this, "No Driver Details",Toast.LENGTH_SHORT).show();
        }
        c.close();

        // The fetch runs only when online. Offline, the spinner gets no adapter and the detail
        // fields stay blank.
        if (cc.isOnline()) {
            new getPicnicLocationFromServer().execute();
        } else {
            cc.showAlertForInternet();
        }

        mark_attendance_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next screens take the first Picknic row, so only the chosen picnic is kept.
                if (spn_for_picnic.getSelectedItem() != null) db.delete("Picknic", "title != ?", new String[]{spn_for_picnic.getSelectedItem().toString()});
                // The dialog is not cancelable, so the back button does not close it and the
                // driver must choose one of the two buttons.
                AlertDialog.Builder builder = new AlertDialog.Builder(PicknicSelectActivity.this);
                builder.setCancelable(false);
                LayoutInflater options_inflater = PicknicSelectActivity.this.getLayoutInflater();
                View dialogView = options_inflater.inflate(R.layout.picnic_trip_type, null);
                Button pickupBtn = dialogView.findViewById(R.id.pickupBtn);
                Button dropBtn = dialogView.findViewById(R.id.dropBtn);
                pickupBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The trip type is saved through PreferenceManager before leaving.
                        // finish() takes this screen off the back stack, so going back from
                        // attendance does not return here.
                        pf.savePicknicTrip("Pick Up");
                        // tripTypeDialog is already assigned here, because this listener can only
                        // fire after the dialog has been created and shown.
                        tripTypeDialog.dismiss();
                        Intent intent = new Intent(PicknicSelectActivity.this, PicknicAttendance.class);
                        startActivity(intent);
                        finish();
                    }
                });

                dropBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pf.savePicknicTrip("Drop");
                        tripTypeDialog.dismiss();
                        Intent intent = new Intent(PicknicSelectActivity.this, PicknicAttendance.class);
                        startActivity(intent);
                        finish();
                    }
                });
                builder.setView(dialogView);
                // The field is reassigned on every button press, so both listeners dismiss the
                // dialog created by the latest press.
                tripTypeDialog = builder.create();
                tripTypeDialog.show();
            }
        });

        // Android also calls onItemSelected for the initial selection after setAdapter, so the
        // first picnic's details appear without any user input.
        spn_for_picnic.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The title is the lookup key. If two picnics share a title, only the first
                // matching row's dates and times are shown.
                Cursor c = db.rawQuery("SELECT * FROM Picknic WHERE title=?", new String[]{spn_for_picnic.getSelectedItem().toString()});
                if(c.getCount()>0)
                {
                    c.moveToFirst();
                    String fromdate= c.getString(c.getColumnIndex("from_date"));
                    String todate= c.getString(c.getColumnIndex("to_date"));
                    String pickuptime= c.getString(c.getColumnIndex("pickup_time"));
                    String droptime= c.getString(c.getColumnIndex("drop_time"));

                    fromvaluetv.setText(fromdate);
                    tovaluetv.setText(todate);
                    pickupvaluetv.setText(pickuptime);
                    dropvaluetv.setText(droptime);
                }
                c.close();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    /**
     * doInBackground runs the network call and the database writes off the main thread.
     * onPreExecute and onPostExecute run on the UI thread and show and hide the progress dialog
     * around that work.
     */
    private class getPicnicLocationFromServer extends AsyncTask {
        /**
         * Collects picnic titles in the order the cursor returns the Picknic rows, which is also
         * the spinner's order.
         */
        List<String> list = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(getResources().getString(R.string.picnic_data));
        }

        @Override
        protected Object doInBackground(Object[] params) {
            GetLocationData();
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            closeProgressbars();
            // "1" is the only code treated as success. Any other value, including the "" left by a
            // failed request, shows the alert whose OK button goes back to HomeActivity.
            if (response.equals("1")) {
                Cursor c = db.rawQuery("SELECT * FROM Picknic ", null);

                if (c.getCount() != 0) {
                    c.moveToFirst();
                    do {
                        list.add(c.getString(c.getColumnIndex("title")));
                    } while (c.moveToNext());

                } else {
                    // A success with no rows shows this toast and sets no adapter. getSelectedItem
                    // then returns null, so the button handler skips its delete.
                    Toast.makeText(PicknicSelectActivity.this, getResources().getString(R.string.no_student), Toast.LENGTH_SHORT).show();
                }
                c.close();

                if (!list.isEmpty()) {
                    ArrayAdapter adp = new ArrayAdapter(PicknicSelectActivity.this, android.R.layout.simple_spinner_item, list);
                    adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spn_for_picnic.setAdapter(adp);
                }

            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(PicknicSelectActivity.this);
                builder.setTitle(getResources().getString(R.string.Alert));
                builder.setMessage(getResources().getString(R.string.no_picnic));
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(PicknicSelectActivity.this, HomeActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });

                builder.setIcon(R.mipmap.alert);
                builder.create().show();
            }
        }
    }

    /**
     * Runs on the background thread. It requests the driver's picnics for the current academic id,
     * clears the Picknic table and re-inserts one row per entry of result_arr. It sets response
     * for onPostExecute to check.
     */
    private void GetLocationData() {
        try {
            Jsonfunctions jFunction;
            jFunction = new Jsonfunctions();
            String url = "";

            url = Config.ip + "GetRouteDetails_api/getPicnicForDriver/driver_id/" + DRIVER_ID;

            Log.e("url", url);
            String jsonStr = jFunction.makeServiceCall(Config.ip + "GetRouteDetails_api/getPicnicForDriver/driver_id/" + DRIVER_ID + "/ac_id/" + pf.getAcademic_id(), Jsonfunctions.GET);

            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // The table is emptied as soon as the body parses as a JSON object, before
                    // result_arr and responsecode are read. If either key is missing, the
                    // JSONException leaves the table empty and response unchanged.
                    db.delete("Picknic", null, null);
                    JSONArray picnics_array = jsonObj.getJSONArray("result_arr");
                    // Read after result_arr, so a body lacking result_arr never updates response
                    // even if it carries a responsecode.
                    response = jsonObj.getString("responsecode");

                    // Each element needs all eight keys. A missing one throws, ends the loop, and
                    // leaves the earlier rows already inserted; for example, a bad third entry
                    // keeps two rows.
                    for (int i = 0; i < picnics_array.length(); i++) {
                        JSONObject c = picnics_array.getJSONObject(i);
                        ContentValues contentValues = new ContentValues();

                        contentValues.put("picnic_id", c.getString("picnic_id"));
                        contentValues.put("title", c.getString("title"));
                        contentValues.put("from_date", c.getString("from_date"));
                        contentValues.put("to_date", c.getString("to_date"));
                        contentValues.put("pickup_time", c.getString("pickup_time"));
                        contentValues.put("drop_time", c.getString("drop_time"));
                        contentValues.put("latitude", c.getString("latitude"));
                        contentValues.put("longitude", c.getString("longitude"));
                        db.insert("Picknic", null, contentValues);
                        Log.e("Picknic DB", "Data Inserted");

                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");

                cc.showAlertWithTitle(getResources().getString(R.string.slow_internet), getResources().getString(R.string.slow_internet));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is built once and reused, so the message passed on a later call is ignored and
     * the first message stays.
     */
    private void showProgressDialog(String message) {
        if (authProgressDialog == null) {
            authProgressDialog = new ProgressDialog(this);
            authProgressDialog.setMessage(message);
            authProgressDialog.setIndeterminate(false);
            authProgressDialog.setCancelable(false);
        }
        authProgressDialog.show();
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, HomeActivity is started explicitly, so back always
        // lands there rather than on whichever screen opened this one.
        super.onBackPressed();
        Intent intent = new Intent(PicknicSelectActivity.this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    private void closeProgressbars() {
        if (authProgressDialog != null && authProgressDialog.isShowing())
            dismissWithCheck(authProgressDialog);
    }

    /**
     * Dismisses only when the dialog's owning activity is not finishing and, from JELLY_BEAN_MR1
     * on, not destroyed. Activity.isDestroyed exists only from that API level. Dialogs whose base
     * context is not an Activity are dismissed directly.
     */
    public void dismissWithCheck(Dialog dialog) {
        if ((dialog != null) && dialog.isShowing()) {
            // Assumes the dialog's context is a ContextWrapper around the activity. getBaseContext
            // unwraps it so the instanceof check can see the Activity.
            Context context = ((ContextWrapper) dialog.getContext()).getBaseContext();
            if (context instanceof Activity) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
                        dismissWithTryCatch(dialog);
                    }
                } else {
                    if (!((Activity) context).isFinishing()) {
                        dismissWithTryCatch(dialog);
                    }
                }
            } else {
                dismissWithTryCatch(dialog);
            }
        }
    }

    /**
     * Any exception from dismiss is swallowed, so a dismissal racing with activity teardown cannot
     * crash the screen.
     */
    public void dismissWithTryCatch(Dialog dialog) {
        try {
            dialog.dismiss();
        } catch (final Exception e) {
        }
    }

    /**
     * These lifecycle overrides only delegate to super. The database opened in onCreate is not
     * closed in any of them.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
