/*
 * Shows the students still marked as boarded on the current picnic leg, marks each listed row as
 * both in and out, and then reports the leg's attendance to the server. onCreate reads the driver,
 * the picnic and the destination from local tables, stops the picnic location service and lists
 * the boarded rows. The submit button relists any row still at Out_Status 2, and only once none
 * remain does it run sendAttendanceToServer in the background. That task calls sendingAttendance
 * and, on the drop leg, sendDropStatus. Their replies are shared through the response and
 * responsecode fields, which onPostExecute and onBackPressed read. Leaving by back restarts the
 * location service and opens PicknicMap toward the picnic or, on the drop leg, the school.
 */
package com.driver.valuetech.driver_qimam;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.driver.valuetech.driver_qimam.DB.DatabaseAdapter;
import com.driver.valuetech.driver_qimam.Service.SendNewPicknicLocationService;
import com.driver.valuetech.driver_qimam.commonclass.CommonClass;
import com.driver.valuetech.driver_qimam.commonclass.Config;
import com.driver.valuetech.driver_qimam.commonclass.PreferenceManager;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PicknickLocationPopUp extends AppCompatActivity {
    Button SubmitBtn;
    PreferenceManager pf;
    SQLiteDatabase db;
    TextView in_out_status;
    DatabaseAdapter dbh;
    CommonClass cc;
    RecyclerView recyclerView;
    RecyclerView.Adapter adapter;
    RecyclerView.LayoutManager layoutManager;
    LinearLayout recyclerlayer;
    /**
     * Holds the responsecode of the attendance call. It stays "10" until a reply is parsed, which
     * onBackPressed takes as attendance not yet sent, and "1" is read as success.
     */
    String response = "10";
    /**
     * Responsecode of the completion call, which is made only on the drop leg, so it stays "" on
     * pick-up.
     */
    String responsecode = "";
    ProgressDialog authProgressDialog;
    String Driver_Id = "";
    String Bus_Id = "";
    String DRIVER_NAME = "";
    String PICKNIC_ID = "";
    String LATITUDE = "";
    String LONGITUDE = "";
    /**
     * First taken from the picnic trip preference, which picks the list shown at start. It is then
     * overwritten from the TRIP_TYPE table when that has a row.
     */
    String Trip_TYPE = "";
    Boolean attendancechanged = false;
    /**
     * total_count is the number of rows relisted on the last submit, and in_count the number of
     * rows listed at start.
     */
    int total_count = 0, in_count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picknick_location_pop_up);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        pf = new PreferenceManager(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Stop Sending Location
        Intent location_data = new Intent(PicknickLocationPopUp.this, SendNewPicknicLocationService.class);
        // Stopped here and again in onResume. onBackPressed restarts it when leaving for the map.
        stopService(location_data);

        SubmitBtn = findViewById(R.id.Attendance_Submit_Btn);
        in_out_status = findViewById(R.id.in_out_status);
        recyclerlayer = findViewById(R.id.recyclerlayer);
        dbh = new DatabaseAdapter(this);
        db = dbh.getWritableDatabase();
        cc = new CommonClass(this);


        // Only the first login row is used. With no row the ids and Trip_TYPE stay "", and a
        // Trip_TYPE of "" takes the drop branch below.
        Cursor login_cursor = db.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
        if (login_cursor.getCount() != 0) {
            login_cursor.moveToFirst();
            Driver_Id = login_cursor.getString(login_cursor.getColumnIndex("DRIVER_ID"));
            DRIVER_NAME = login_cursor.getString(login_cursor.getColumnIndex("DRIVER_NAME"));
            Bus_Id = login_cursor.getString(login_cursor.getColumnIndex("BUS_ID"));
            Trip_TYPE = pf.getPicknicTrip();
        }
        login_cursor.close();
        // Lists every boarded row of the leg's table. inflateIntoRecycler also sets each listed
        // row to In_Status 1 and Out_Status 1, and it closes the cursor itself.
        if (Trip_TYPE.equalsIgnoreCase("Pick Up")) {
            Cursor in_cursor = db.rawQuery("SELECT * FROM PicknicAttendance WHERE In_Status = '1'", null);
            if (in_cursor.getCount() != 0) {
                inflateIntoRecycler(in_cursor);
                in_count = in_cursor.getCount();
                Log.e("TripType", String.valueOf(in_count));
            } else {
                Toast.makeText(this, getResources().getString(R.string.no_student), Toast.LENGTH_SHORT).show();
            }
            in_cursor.close();

        } else {
            Cursor out_cursor = db.rawQuery("SELECT * FROM PicknicDropAttendance WHERE In_Status = 1", null);
            if (out_cursor.getCount() != 0) {
                inflateIntoRecycler(out_cursor);
                in_count = out_cursor.getCount();
            } else {
                Toast.makeText(this, getResources().getString(R.string.no_student), Toast.LENGTH_SHORT).show();
            }
            out_cursor.close();
        }
        // The first Picnic row supplies the id for both server calls and, on the pick-up leg, the
        // coordinates passed to PicknicMap. With no row they all stay "".
        Cursor cursor = db.rawQuery("SELECT * FROM Picknic", null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            PICKNIC_ID = cursor.getString(cursor.getColumnIndex("picnic_id"));
            LATITUDE = cursor.getString(cursor.getColumnIndex("latitude"));
            LONGITUDE = cursor.getString(cursor.getColumnIndex("longitude"));
        } else {
            Toast.makeText(this, "No Picnic Details", Toast.LENGTH_SHORT).show();
        }
        cursor.close();
        // The drop leg heads for the school (as PicknicMapBelow does), not the picnic.
        Cursor school = db.rawQuery("SELECT SCHOOL FROM DRIVER_LOGIN", null);
        // SCHOOL holds "lat,lng", so "24.7,46.6" gives LATITUDE "24.7" and LONGITUDE "46.6". The
        // check reads the preference, not the TRIP_TYPE table read next.
        if (pf.getPicknicTrip().equalsIgnoreCase("Drop") && school.moveToFirst()) {
            LATITUDE = school.getString(0).split(",")[0];
            LONGITUDE = school.getString(0).split(",")[1];
        }
        school.close();


        // When this table has a row, its value replaces the preference, and everything after
        // onCreate (submit, table updates, server calls) follows it.
        Cursor trip_cursor = db.rawQuery("SELECT * FROM TRIP_TYPE", null);
        if (trip_cursor.getCount() != 0) {
            trip_cursor.moveToFirst();
            Trip_TYPE = trip_cursor.getString(trip_cursor.getColumnIndex("TripType"));


        }
        trip_cursor.close();

        SubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attendancechanged = true;

                if (Trip_TYPE.equalsIgnoreCase("Pick Up")) {

                    // Rows still at In_Status 1 and Out_Status 2 are shown with an alert instead
                    // of being submitted. Listing them sets them to Out_Status 1, so the next
                    // press finds none and submits. For example, two such rows make total_count 2
                    // and need a second press.
                    Cursor in_cursor = db.rawQuery("SELECT * FROM PicknicAttendance WHERE In_Status = 1 AND Out_Status = 2", null);
                    if (in_cursor.getCount() != 0) {
                        cc.showAlertWithTitle(getResources().getString(R.string.Alert), getResources().getString(R.string.check_students));

                        inflateIntoRecycler(in_cursor);
                        total_count = in_cursor.getCount();
                    } else {
                        // The send happens only when no such row remains and the device is online.
                        // Offline, only the internet alert shows and nothing is sent.
                        if (cc.isOnline()) {
                            new sendAttendanceToServer().execute();
                        } else {
                            cc.showAlertForInternet();
                        }
                    }
                    in_cursor.close();
                } else {
                    Log.e("Drop", "Drop");
                    // Same check on the drop table.
                    Cursor out_cursor = db.rawQuery("SELECT * FROM PicknicDropAttendance WHERE In_Status = 1 AND Out_Status = 2", null);
                    if (out_cursor.getCount() != 0) {
                        cc.showAlertWithTitle(getResources().getString(R.string.Alert), getResources().getString(R.string.check_students));
                        inflateIntoRecycler(out_cursor);
                        total_count = out_cursor.getCount();
                    } else {
                        if (cc.isOnline()) {
                            new sendAttendanceToServer().execute();
                        } else {
                            cc.showAlertForInternet();
                        }
                    }
                    out_cursor.close();
                }
            }
        });
    }

    /**
     * Replaces the cards in recyclerlayer with one card per cursor row, starting from the first
     * row. Each listed student is written back as In_Status 1 and Out_Status 1 in the table chosen
     * by Trip_TYPE. The do-while reads the first row before any check, so it expects at least one
     * row, and both callers check the count first.
     */
    void inflateIntoRecycler(Cursor cursor) {
        if (cursor != null) {
            // Clears the cards of an earlier listing, so a relist on submit replaces them instead
            // of stacking.
            recyclerlayer.removeAllViews();
            cursor.moveToFirst();
            do {
                View layout = getLayoutInflater().inflate(R.layout.school_location_card, null);
                ImageView stud_image = layout.findViewById(R.id.stud_image);
                CheckBox attendance_status_cb = layout.findViewById(R.id.attendance_status);
                TextView stud_name_tv = layout.findViewById(R.id.stud_name);
                TextView stdNameLegend_tv = layout.findViewById(R.id.legend_tv);
                TextView replace_student_name_tv = layout.findViewById(R.id.student_image_replaceTv);
                CardView cardView = layout.findViewById(R.id.card_view);

                String Student_Id = cursor.getString(cursor.getColumnIndex("student_id"));
                String student_name = cursor.getString(cursor.getColumnIndex("student_name"));
                String photo_url = cursor.getString(cursor.getColumnIndex("photo"));
                stud_name_tv.setText(cursor.getString(cursor.getColumnIndex("student_name")));
                replace_student_name_tv.setText(cursor.getString(cursor.getColumnIndex("student_name")));

                // A non-empty photo path is resized to 80 by 80 through CommonClass and loaded
                // from that file, with user_icon shown when loading fails. An empty path shows the
                // name text in place of the image.
                if (!photo_url.equals("")) {
                    replace_student_name_tv.setVisibility(View.GONE);
                    stud_image.setVisibility(View.VISIBLE);
                    File myImgFile = new File(cc.resizeImage(Config.ImgPath + photo_url, 80, 80));

                    Glide.with(this)
                            .load(myImgFile)
                            .centerCrop()
                            .override(80, 80)
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.mipmap.user_icon)
                            .error(R.mipmap.user_icon)
                            .fallback(R.mipmap.user_icon)
                            .into(stud_image);
                } else {
                    replace_student_name_tv.setVisibility(View.VISIBLE);
                    stud_image.setVisibility(View.GONE);
                }

                // The checkbox is always checked and locked, so the card only reflects the status
                // the update below writes.
                attendance_status_cb.setEnabled(false);
                attendance_status_cb.setChecked(true);
                ContentValues cv = new ContentValues();
                cv.put("In_Status", "1");
                cv.put("Out_Status", "1");
                if (Trip_TYPE.equalsIgnoreCase("Pick Up")) {
                    db.update("PicknicAttendance", cv, "student_id = ?", new String[]{Student_Id});
                } else {
                    db.update("PicknicDropAttendance", cv, "student_id = ?", new String[]{Student_Id});
                }
                recyclerlayer.addView(layout);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Sends the leg's whole attendance table in one request. Each column becomes a comma-separated
     * list in row order, so the nth entry of every list belongs to the same student. The in time
     * is the stored picnic trip time, repeated for each row, and the out time is the current time.
     * On a null reply or a parse failure, response keeps its earlier value.
     */
    private void sendingAttendance() {
        StringBuffer studentIdBuffer = null, inBuffer = null, outBuffer = null, inTripTimeBuffer = null, outTripTimeBuffer = null;
        String current_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        String tripType = "1";
        Cursor attendance_cursor = null;
        // Any Trip_TYPE other than "Drop" counts as pick-up, trip "1".
        if (Trip_TYPE.equalsIgnoreCase("Drop")) {
            tripType = "2";
        } else {
            tripType = "1";
        }
        if (tripType.equals("1")) {
            attendance_cursor = db.rawQuery("SELECT * FROM PicknicAttendance", null);
        } else {
            attendance_cursor = db.rawQuery("SELECT * FROM PicknicDropAttendance", null);
        }
        if (attendance_cursor.getCount() != 0) {
            studentIdBuffer = new StringBuffer();
            inBuffer = new StringBuffer();
            outBuffer = new StringBuffer();
            inTripTimeBuffer = new StringBuffer();
            outTripTimeBuffer = new StringBuffer();
            attendance_cursor.moveToFirst();
            // Two rows with ids 5 and 9, both In_Status 1, give "5,9," and "1,1," here, trimmed
            // below to "5,9" and "1,1".
            do {
                studentIdBuffer.append(attendance_cursor.getString(attendance_cursor.getColumnIndex("student_id")));
                studentIdBuffer.append(",");
                inBuffer.append(attendance_cursor.getString(attendance_cursor.getColumnIndex("In_Status")));
                inBuffer.append(",");
                outBuffer.append(attendance_cursor.getString(attendance_cursor.getColumnIndex("Out_Status")));
                outBuffer.append(",");
                inTripTimeBuffer.append(pf.getPicknicTripTime());
                inTripTimeBuffer.append(",");
                outTripTimeBuffer.append(current_time);
                outTripTimeBuffer.append(",");
            } while (attendance_cursor.moveToNext());
        }
        attendance_cursor.close();
        // Drops the trailing comma. With an empty table the buffers are still null and the lists
        // are sent empty.
        String student_id = "", in_status = "", out_status = "", inTripTime = "", outTripTime = "";
        if (studentIdBuffer != null) {
            student_id = studentIdBuffer.substring(0, studentIdBuffer.length() - 1);
            in_status = inBuffer.substring(0, inBuffer.length() - 1);
            out_status = outBuffer.substring(0, outBuffer.length() - 1);
            inTripTime = inTripTimeBuffer.substring(0, inTripTimeBuffer.length() - 1);
            outTripTime = outTripTimeBuffer.substring(0, outTripTimeBuffer.length() - 1);
        }
        try {
            Log.e("Attendance_Url", "Here");
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("picnic_id", PICKNIC_ID);
            // URLEncoder turns each comma into "%2C", so "5,9" is sent inside the JSON as "5%2C9".
            // picnic_id and trip are put unencoded.
            jsonobj.put("student_id", URLEncoder.encode(student_id, "UTF-8"));
            jsonobj.put("in_status", URLEncoder.encode(in_status, "UTF-8"));
            jsonobj.put("out_status", URLEncoder.encode(out_status, "UTF-8"));
            jsonobj.put("trip", tripType);
            jsonobj.put("in_status_time", URLEncoder.encode(inTripTime, "UTF-8"));
            jsonobj.put("out_status_time", URLEncoder.encode(outTripTime, "UTF-8"));
            jsonobj.put("update_by", "1");

            // Called from doInBackground, so this post runs off the main thread.
            String jsonStr = cc.oKHttpPost("GetRouteDetails_api/updatePicnicAttendanceStatus", jsonobj.toString());
            Log.e("Attendance_Url", "&picnic_id=" + PICKNIC_ID + "&student_id=" + student_id + "&pickup_status=" + in_status + "&drop_status=" + out_status);
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // getString throws when the key is missing. That is caught below and leaves
                    // response unchanged.
                    response = jsonObj.getString("responsecode");


                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Error", String.valueOf(e));
        }

    }

    /**
     * Reports the picnic as completed for this driver, then clears both local attendance tables
     * once both calls succeeded.
     */
    private void sendDropStatus() {
        try {
            Log.e("Attendance_Url", "Here");
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("picnic_id", PICKNIC_ID);
            jsonobj.put("driver_id", Driver_Id);


            // responsecode keeps its earlier value when the reply is null or has no responsecode
            // key.
            String jsonStr = cc.oKHttpPost("GetRouteDetails_api/updatePicnicCompleted", jsonobj.toString());
            Log.e("Attendance_Url", "&picnic_id=" + PICKNIC_ID + "&driver_id=" + Driver_Id);
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    responsecode = jsonObj.getString("responsecode");


                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }


        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Error", String.valueOf(e));
        }
        // Only after both replies are "1", so a failed submit keeps the rows for the retry.
        // sendingAttendance has already read the rows by this point.
        if (response.equals("1") && responsecode.equals("1")) {
            db.delete("PicknicAttendance", null, null);
            db.delete("PicknicDropAttendance", null, null);
        }
    }

    /**
     * Leaving always ends at PicknicMap with the location service restarted. The only difference
     * is a confirmation while response is still "10", before any attendance reply was parsed.
     * Choosing no just closes the dialog and stays here.
     */
    @Override
    public void onBackPressed() {
        if (response.equals("10")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.Alert));
            builder.setMessage(getResources().getString(R.string.not_marked_attendance));
            builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // The extra is "latitude,longitude", for example "12.5,45.25". It is "," when
                    // no coordinates were read.
                    String destination = LATITUDE + "," + LONGITUDE;
                    Intent send_data = new Intent(PicknickLocationPopUp.this, SendNewPicknicLocationService.class);
                    startService(send_data);
                    Intent map_intent = new Intent(PicknickLocationPopUp.this, PicknicMap.class);
                    map_intent.putExtra("location", destination);
                    PicknickLocationPopUp.this.startActivity(map_intent);
                    PicknickLocationPopUp.this.finish();

                }
            });
            builder.setIcon(R.mipmap.alert);
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // Same as the yes branch. On a drop leg with school "24.7,46.6", that string goes to
            // the map as the location extra.
            String destination = LATITUDE + "," + LONGITUDE;
            Intent send_data = new Intent(PicknickLocationPopUp.this, SendNewPicknicLocationService.class);
            startService(send_data);
            Intent map_intent = new Intent(PicknickLocationPopUp.this, PicknicMap.class);
            map_intent.putExtra("location", destination);
            PicknickLocationPopUp.this.startActivity(map_intent);
            PicknickLocationPopUp.this.finish();

        }
    }

    /**
     * Runs the server calls off the main thread and shows the outcome on it. A new instance is
     * made for each submit, since an AsyncTask executes only once.
     */
    private class sendAttendanceToServer extends AsyncTask {
        @Override
        protected void onPreExecute() {
            // Showing progress dialog
            showProgressDialog(getResources().getString(R.string.mark_attendance));
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                sendingAttendance();
                // sendDropStatus starts only after sendingAttendance returns, so its delete check
                // sees this run's response.
                if (Trip_TYPE.equalsIgnoreCase("Drop")) {
                    sendDropStatus();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            closeProgressbars();
            // Drop needs both the attendance and the completion replies to be "1", while pick-up
            // needs only the attendance one. Success opens HomeActivity and closes this screen.
            // Failure stays here so the driver can submit again.
            if (Trip_TYPE.equalsIgnoreCase("Drop")) {
                if (response.equals("1") && responsecode.equals("1")) {
                    Toast.makeText(PicknickLocationPopUp.this, getResources().getString(R.string.mark_sucess), Toast.LENGTH_SHORT).show();
                    Intent home = new Intent(PicknickLocationPopUp.this, HomeActivity.class);
                    PicknickLocationPopUp.this.startActivity(home);
                    PicknickLocationPopUp.this.finish();
                } else {
                    Toast.makeText(PicknickLocationPopUp.this, getResources().getString(R.string.mark_failed), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (response.equals("1")) {
                    Toast.makeText(PicknickLocationPopUp.this, getResources().getString(R.string.mark_sucess), Toast.LENGTH_SHORT).show();
                    Intent home = new Intent(PicknickLocationPopUp.this, HomeActivity.class);
                    PicknickLocationPopUp.this.startActivity(home);
                    PicknickLocationPopUp.this.finish();
                } else {
                    Toast.makeText(PicknickLocationPopUp.this, getResources().getString(R.string.mark_failed), Toast.LENGTH_SHORT).show();
                }
            }


        }
    }

    /**
     * The dialog is built once and reused, so the message from the first call stays for later
     * calls.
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

    private void closeProgressbars() {
        if (authProgressDialog != null && authProgressDialog.isShowing()) {
            dismissWithCheck(authProgressDialog);
        }
    }

    /**
     * Dismisses only while the dialog's base context is an Activity that is not finishing and,
     * from API 17 where isDestroyed exists, not destroyed. This keeps a late onPostExecute from
     * dismissing into a window that is gone. A base context that is not an Activity is dismissed
     * directly.
     */
    public void dismissWithCheck(Dialog dialog) {

        if (null != dialog && dialog.isShowing()) {
            Context context = ((ContextWrapper) dialog.getContext())
                    .getBaseContext();
            if (context instanceof Activity) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (!((Activity) context).isFinishing()
                            && !((Activity) context).isDestroyed()) {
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
     * Exceptions from dismiss are swallowed, while other throwables such as Errors are rethrown.
     */
    public void dismissWithTryCatch(Dialog dialog) {

        try {
            dialog.dismiss();
        } catch (Exception e) {
            /* dismiss failures are ignored */
        } catch (Throwable th) {
            throw th;
        }

    }

    /**
     * Stops the service each time the screen comes back to the front, in addition to the stop in
     * onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Intent location_data = new Intent(PicknickLocationPopUp.this, SendNewPicknicLocationService.class);
        stopService(location_data);
    }
}
