/*
 * Marks attendance for one picnic trip, on either the pick-up leg or the drop leg, keeping each
 * student's checkbox state in local SQLite tables and posting the result to a server. onCreate
 * reads the first picnic row and the driver row and takes the trip type from preferences. On Drop
 * it copies the students marked present on pick-up into PicknicDropAttendance; otherwise a
 * background task downloads the student list into PicknicAttendance. inflateintoRecycler draws one
 * card per row, and each card's checkbox writes back to that leg's table. Submit posts
 * comma-joined columns through sendingAttendance and, on responsecode "1", starts the location
 * service and opens the map. The response field is shared by both tasks: it is written on a worker
 * thread and read in onPostExecute.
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
import android.widget.CompoundButton;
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
import com.driver.valuetech.driver_qimam.libs.Jsonfunctions;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PicknicAttendance extends AppCompatActivity {

    /**
     * Helper that opens the database. db is the one writable handle, opened in onCreate and used
     * by every query, including those run from doInBackground.
     */
    DatabaseAdapter dbh;
    SQLiteDatabase db;
    CommonClass cc;

    ProgressDialog authProgressDialog;

    PreferenceManager pf;
    TextView locationvaluetv , strengthvaluetv;

    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    RecyclerView.Adapter adapter;

    Button submit_btn;
    LinearLayout cotentlayer;

    int present_count = 0 , absent_count = 0 ;

    /**
     * Stays 0 until the first Submit on Drop finds unmarked students. That press only shows them;
     * every later press sends. It is never reset.
     */
    int submitpress = 0;

    String Location = "";
    String PICKNIC_ID = "";
    /**
     * Last responsecode parsed by getStudentData or sendingAttendance. "1" is the only value
     * treated as success.
     */
    String response = "";
    String DRIVER_ID = "" , DRIVER_NAME = "";
    /**
     * Destination handed to PicknicMap after a successful submit. It holds the picnic's
     * coordinates on pick-up and is overwritten with the school's coordinates on Drop.
     */
    String LATITUDE = "" , LONGITUDE = "";

    /**
     * Read from preferences and compared case-insensitively. The values tested are "Drop" and
     * "Pick Up".
     */
    String Trip_TYPE = "";

    /**
     * Expected as "lat,lng" from the SCHOOL column of DRIVER_LOGIN. It is read only on the Drop
     * leg.
     */
    String SCHOOLLOC = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picknic_attendance);

        pf = new PreferenceManager(PicknicAttendance.this);

        // Keeps the display on while the driver works through the list.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        locationvaluetv = findViewById(R.id.locationvaluetv);
        strengthvaluetv = findViewById(R.id.strengthvaluetv);
        cotentlayer = findViewById(R.id.cotentlayer);
        submit_btn = findViewById(R.id.submit_btn);

        dbh = new DatabaseAdapter(PicknicAttendance.this);
        db = dbh.getWritableDatabase();
        cc = new CommonClass(PicknicAttendance.this);

        // Only the first picnic row is used. With no rows, PICKNIC_ID stays "" and is still
        // appended to the fetch URL.
        Cursor pc = db.rawQuery("SELECT * FROM Picknic",null);

        if(pc.getCount() != 0 ){

            pc.moveToFirst();

            Location = pc.getString(pc.getColumnIndex("title"));
            PICKNIC_ID = pc.getString(pc.getColumnIndex("picnic_id"));

            LATITUDE = pc.getString(pc.getColumnIndex("latitude"));
            LONGITUDE = pc.getString(pc.getColumnIndex("longitude"));

            locationvaluetv.setText(Location);

        }else{

            Toast.makeText(PicknicAttendance.this, "No Picnic Details", Toast.LENGTH_SHORT).show();
        }

        pc.close();

        // Must be read before the driver cursor, because the Drop branch below depends on it.
        Trip_TYPE = pf.getPicknicTrip();

        Cursor dc = db.rawQuery("SELECT * FROM DRIVER_LOGIN",null);

        if(dc.getCount() != 0 ){

            dc.moveToFirst();

            DRIVER_ID = dc.getString(dc.getColumnIndex("DRIVER_ID"));
            DRIVER_NAME = dc.getString(dc.getColumnIndex("DRIVER_NAME"));

            if(Trip_TYPE.equalsIgnoreCase("Drop")){

                SCHOOLLOC = dc.getString(dc.getColumnIndex("SCHOOL"));

                Log.e("School_Loc",SCHOOLLOC);

                // Example: "24.7,46.6" gives LATITUDE "24.7" and LONGITUDE "46.6", replacing the
                // picnic coordinates so the map heads to the school.
                String[] loc = SCHOOLLOC.split(",");

                LATITUDE = loc[0];
                LONGITUDE = loc[1];
            }

        }else{

            Toast.makeText(PicknicAttendance.this, "No Driver Details", Toast.LENGTH_SHORT).show();
        }

        dc.close();

        // Drop works from local data alone, while pick-up needs the network to download the
        // student list.
        if(Trip_TYPE.equalsIgnoreCase("Drop")){

            populateintoAdapter();

        }else{

            if(cc.isOnline()){

                new getStuentDetailsFromServer().execute();
            }else{

                cc.showAlertForInternet();
            }
        }

        submit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(Trip_TYPE.equalsIgnoreCase("Drop")){

                    // Rows still at 2/2 are the students whose checkbox was never ticked, or was
                    // ticked and then cleared.
                    Cursor absent_cursor = db.rawQuery("SELECT * FROM PicknicDropAttendance WHERE In_Status = 2 AND Out_Status = 2",null);

                    if(absent_cursor.getCount() != 0 ){

                        // Two-step confirmation. The first press warns and redraws the list with
                        // only the unmarked students, who can still be ticked there. The next
                        // press sends.
                        if(submitpress == 0){

                            submitpress = 1;

                            cc.showAlertWithTitle("Alert","You have marked these students as Absent");

                            inflateintoRecycler(absent_cursor);

                        }else{

                            if(cc.isOnline()){

                                new sendAttendanceToServer().execute();

                            }else{

                                cc.showAlertForInternet();
                            }
                        }

                    }else{

                        if(cc.isOnline()){

                            new sendAttendanceToServer().execute();

                        }else{

                            cc.showAlertForInternet();
                        }
                    }

                    // Closed only after inflateintoRecycler has read every row.
                    absent_cursor.close();

                }else {

                    if(cc.isOnline()){

                        new sendAttendanceToServer().execute();

                    }else{

                        cc.showAlertForInternet();
                    }
                }

            }
        });
    }

    /**
     * Fills the card list for the current leg. On Drop it rebuilds PicknicDropAttendance from
     * pick-up rows with In_Status 1, and the strength label shows that count. If none were picked
     * up, a dialog sends the driver to HomeActivity. On pick-up it lists every downloaded student.
     */
    private void populateintoAdapter() {

        if(Trip_TYPE.equalsIgnoreCase("Drop")){

            Cursor dc = db.rawQuery("SELECT * FROM PicknicAttendance WHERE In_Status = 1 ",null);

            strengthvaluetv.setText(String.valueOf(dc.getCount()));

            if(dc.getCount() != 0 ){

                // Clearing first keeps repeated visits from duplicating rows, and drops any
                // earlier drop marks.
                db.delete("PicknicDropAttendance", null, null);

                dc.moveToFirst();

                do{

                    ContentValues values = new ContentValues();
                    // Creating an Inserting Row
                    values.put("picnic_id", dc.getString(dc.getColumnIndex("picnic_id")));
                    values.put("student_id", dc.getString(dc.getColumnIndex("student_id")));
                    values.put("class_id", dc.getString(dc.getColumnIndex("class_id")));
                    values.put("section_id", dc.getString(dc.getColumnIndex("section_id")));
                    values.put("teacher_id", dc.getString(dc.getColumnIndex("teacher_id")));
                    values.put("status", dc.getString(dc.getColumnIndex("status")));
                    values.put("student_name", dc.getString(dc.getColumnIndex("student_name")));
                    values.put("class_name", dc.getString(dc.getColumnIndex("class_name")));
                    values.put("section_name", dc.getString(dc.getColumnIndex("section_name")));
                    values.put("photo",dc.getString(dc.getColumnIndex("photo")));
                    // Each copied student starts unmarked, so the driver must tick them again for
                    // the drop.
                    values.put("In_Status", "2");
                    values.put("Out_Status", "2");

                    db.insert("PicknicDropAttendance", null, values);

                    Log.e("PicknicDropAttendanceDB","Data Inserted");

                }while (dc.moveToNext());

            }else{

                AlertDialog.Builder builder = new AlertDialog.Builder(PicknicAttendance.this);
                builder.setTitle(getResources().getString(R.string.Alert));
                builder.setMessage(getResources().getString(R.string.complete_pickup));

                builder.setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                Intent home = new Intent(PicknicAttendance.this , HomeActivity.class);
                                startActivity(home);
                                finish();

                            }
                        });

                builder.setIcon(R.mipmap.alert);
                builder.create().show();
            }

            dc.close();

            // Cards are built from the drop table rather than dc, so they refer to the copied rows
            // that the checkboxes update.
            Cursor drop_cursor = db.rawQuery("SELECT * FROM PicknicDropAttendance",null);

            if(drop_cursor.getCount() != 0 ){

                inflateintoRecycler(drop_cursor);

            }else{

                Toast.makeText(this, getResources().getString(R.string.no_student), Toast.LENGTH_SHORT).show();

                Log.e("Here","Here");
            }

            drop_cursor.close();

        }else{

            Cursor dc = db.rawQuery("SELECT * FROM PicknicAttendance",null);

            strengthvaluetv.setText(String.valueOf(dc.getCount()));

            if(dc.getCount() != 0 ){
                Log.e("HERE","HeERE");
                inflateintoRecycler(dc);

            }else{

                Toast.makeText(this, getResources().getString(R.string.no_student), Toast.LENGTH_SHORT).show();

            }

            dc.close();

        }

    }

    /**
     * Runs on the worker thread of getStuentDetailsFromServer. It GETs the picnic's student list,
     * replaces PicknicAttendance with it and sets response for onPostExecute.
     */
    private void getStudentData() {

        try{

            Jsonfunctions jsonobject = new Jsonfunctions();

            String PARAMS = Config.ip+"GetRouteDetails_api/getPicnicStudentListForDriver/picnic_id/"+PICKNIC_ID;

            Log.e("url",PARAMS);

            String json = jsonobject.makeServiceCall(PARAMS , Jsonfunctions.GET);

            if (json != null) {

                try {

                    JSONObject obj = new JSONObject(json);

                    // The table is cleared once the body parses as JSON, before the fields are
                    // read. A body without result_arr therefore leaves the table empty and
                    // response unchanged.
                    db.delete("PicknicAttendance", null, null);

                    JSONArray students_arr = obj.getJSONArray("result_arr");

                    response = obj.getString("responsecode");

                    for (int i = 0; i < students_arr.length(); i++) {
                        JSONObject student = students_arr.getJSONObject(i);

                        ContentValues values = new ContentValues();
                        // Creating an Inserting Row
                        values.put("picnic_id", student.getString("picnic_id"));
                        values.put("student_id", student.getString("student_id"));
                        values.put("class_id", student.getString("class_id"));
                        values.put("section_id", student.getString("section_id"));
                        values.put("teacher_id", student.getString("teacher_id"));
                        values.put("status", student.getString("status"));
                        values.put("student_name", student.getString("student_name"));
                        values.put("class_name", student.getString("class_name"));
                        values.put("section_name", student.getString("section_name"));
                        // The server's student_image field is stored in the photo column that
                        // inflateintoRecycler reads.
                        values.put("photo",student.getString("student_image"));
                        // 2/2 is the unmarked state. A ticked checkbox sets 1/0.
                        values.put("In_Status", "2");
                        values.put("Out_Status", "2");

                        db.insert("PicknicAttendance", null, values);


                        Log.e("Picknic DB","Data Inserted");

                    }

                } catch (JSONException e) {

                    e.printStackTrace();

                }
            } else {

                Log.e("ServiceHandler", "Couldn't get any data from the url");
                cc.showAlertWithTitle(getResources().getString(R.string.slow_internet),""+getResources().getString(R.string.slow_internet));
            }

        }catch (Exception e){

            e.printStackTrace();
        }

    }

    /**
     * Adds one card per cursor row to cotentlayer. The do-while reads the first row without
     * checking, so callers pass a cursor with at least one row. Callers also close the cursor.
     */
    public void inflateintoRecycler(Cursor ic){

        if(ic != null){

            // Clearing first lets a redraw, such as the absent-only list, replace the cards
            // instead of appending to them.
            cotentlayer.removeAllViews();

            ic.moveToFirst();

            do{

                View picnicview = getLayoutInflater().inflate(R.layout.picnic_attendance_card , null);

                // Final so that this card's listener keeps its own row's id after the cursor moves
                // on.
                final String StudentId = ic.getString(ic.getColumnIndex("student_id"));
                String STUD_NAME = ic.getString(ic.getColumnIndex("student_name"));
                String PHOTO = ic.getString(ic.getColumnIndex("photo"));

                CardView card_view = picnicview.findViewById(R.id.card_view);
                ImageView stud_image = picnicview.findViewById(R.id.stud_image);
                TextView stud_name = picnicview.findViewById(R.id.stud_name);
                TextView stud_image_replace = picnicview.findViewById(R.id.stud_image_replace);

                CheckBox attendance_status = picnicview.findViewById(R.id.attendance_status);

                stud_name.setText(STUD_NAME);
                stud_image_replace.setText(STUD_NAME);

                // An empty photo value shows the name text in place of the image.
                if(!PHOTO.equals("")){

                    stud_image_replace.setVisibility(View.GONE);
                    stud_image.setVisibility(View.VISIBLE);

                    String url2 = Config.ImgPath+PHOTO;

                    // The image URL is passed to cc.resizeImage with 80x80, and the path it
                    // returns is loaded as a local file.
                    File imgFile =new File(cc.resizeImage(url2, 80, 80));

                    Glide.with(PicknicAttendance.this)
                            .load(imgFile)
                            .centerCrop()
                            .override(80, 80)// resizing
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.mipmap.user_icon)  // Placeholder Image
                            .error(R.mipmap.user_icon)
                            .fallback(R.mipmap.user_icon)
                            .into(stud_image);

                }else{

                    stud_image_replace.setVisibility(View.VISIBLE);
                    stud_image.setVisibility(View.GONE);

                }

                // Ticking writes In_Status 1 and Out_Status 0, and unticking restores 2/2. The
                // update is keyed by student_id, so it changes every row with that id.
                attendance_status.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                        if(b == true){

                            // "Pick Up" writes to PicknicAttendance; any other trip type writes to
                            // the drop table.
                            if(Trip_TYPE.equalsIgnoreCase("Pick Up")){

                                ContentValues Cvalues = new ContentValues();
                                Cvalues.put("In_Status", "1");
                                Cvalues.put("Out_Status", "0");
                                db.update("PicknicAttendance",Cvalues,"student_id = ?",new String[]{StudentId});

                            }else{

                                ContentValues Cvalues = new ContentValues();
                                Cvalues.put("In_Status", "1");
                                Cvalues.put("Out_Status", "0");
                                db.update("PicknicDropAttendance",Cvalues,"student_id = ?",new String[]{StudentId});

                            }

                        }else{

                            if(Trip_TYPE.equalsIgnoreCase("Pick Up")){

                                ContentValues Cvalues = new ContentValues();
                                Cvalues.put("In_Status", "2");
                                Cvalues.put("Out_Status", "2");
                                db.update("PicknicAttendance",Cvalues,"student_id = ?",new String[]{StudentId});

                            }else{

                                ContentValues Cvalues = new ContentValues();
                                Cvalues.put("In_Status", "2");
                                Cvalues.put("Out_Status", "2");
                                db.update("PicknicDropAttendance",Cvalues,"student_id = ?",new String[]{StudentId});

                            }

                        }

                    }
                });

                cotentlayer.addView(picnicview);


            }while (ic.moveToNext());
        }

    }

    /**
     * Back always returns to PicknicSelectActivity and closes this screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        Intent picnic_select = new Intent(PicknicAttendance.this , PicknicSelectActivity.class);
        startActivity(picnic_select);
        finish();

    }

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

    /**
     * Runs on a worker thread. It builds five comma lists in the same row order and posts them as
     * JSON with trip 1 or 2. Example with ids 11 and 12, only the first ticked: student_id
     * "11,12", in_status "1,2", out_status "0,2", out_status_time "0,0".
     */
    private void sendingAttendance() {

        SimpleDateFormat simpleDateFormat;
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();

        String dtime = simpleDateFormat.format(calendar.getTime());

        // The same timestamp is saved to preferences and used as every student's in time.
        pf.savePicknicTripTime(dtime);

        int tripID = 0;

        if(Trip_TYPE.equalsIgnoreCase("Drop")){
            // The server receives 2 for Drop and 1 for any other trip type.
            tripID = 2;
        }else{
            tripID = 1;
        }

        String student_id = "";
        String pickup_status = "";
        String drop_status = "";
        String inStatusTime = "";
        String outStatusTime = "";

        if(tripID == 1){

            StringBuffer sb;
            StringBuffer sbP;
            StringBuffer sbD;
            StringBuffer sbInT;
            StringBuffer sbOutT;

            sb = null;
            sbP = null;
            sbD = null;
            sbInT = null;
            sbOutT = null;

            // The pick-up branch reads PicknicAttendance. The drop branch below is the same except
            // that it reads PicknicDropAttendance.
            Cursor tc = db.rawQuery("SELECT * FROM PicknicAttendance",null);

            if(tc.getCount() != 0 ){
                sb = new StringBuffer();
                sbP  = new StringBuffer();
                sbD  = new StringBuffer();
                sbInT  = new StringBuffer();
                sbOutT  = new StringBuffer();

                tc.moveToFirst();

                do{

                    sb.append(tc.getString(tc.getColumnIndex("student_id")));
                    sb.append(",");

                    sbP.append(tc.getString(tc.getColumnIndex("In_Status")));
                    sbP.append(",");

                    sbD.append(tc.getString(tc.getColumnIndex("Out_Status")));
                    sbD.append(",");

                    // Every row gets the submit time as its in time, ticked or not, and "0" as its
                    // out time.
                    sbInT.append(dtime);
                    sbInT.append(",");

                    sbOutT.append("0");
                    sbOutT.append(",");

                }while (tc.moveToNext());

            }

            tc.close();

            // Drops the trailing comma added after the last row, for example "11,12," becomes
            // "11,12". With no rows the buffers stay null and the lists are sent empty.
            if(sb != null){
                student_id = sb.substring(0, sb.length()-1);
                pickup_status = sbP.substring(0, sbP.length()-1);
                drop_status = sbD.substring(0, sbD.length()-1);
                inStatusTime = sbInT.substring(0, sbInT.length()-1);
                outStatusTime = sbOutT.substring(0, sbOutT.length()-1);
            }

        }else{

            StringBuffer sb;
            StringBuffer sbP;
            StringBuffer sbD;
            StringBuffer sbInT;
            StringBuffer sbOutT;

            sb = null;
            sbP = null;
            sbD = null;
            sbInT = null;
            sbOutT = null;

            Cursor oc = db.rawQuery("SELECT * FROM PicknicDropAttendance",null);

            if(oc.getCount() != 0 ){
                sb = new StringBuffer();
                sbP  = new StringBuffer();
                sbD  = new StringBuffer();
                sbInT  = new StringBuffer();
                sbOutT  = new StringBuffer();

                oc.moveToFirst();

                do{

                    sb.append(oc.getString(oc.getColumnIndex("student_id")));
                    sb.append(",");

                    sbP.append(oc.getString(oc.getColumnIndex("In_Status")));
                    sbP.append(",");

                    sbD.append(oc.getString(oc.getColumnIndex("Out_Status")));
                    sbD.append(",");

                    sbInT.append(dtime);
                    sbInT.append(",");

                    sbOutT.append("0");
                    sbOutT.append(",");

                }while (oc.moveToNext());

            }

            oc.close();

            if(sb != null){
                student_id = sb.substring(0, sb.length()-1);
                pickup_status = sbP.substring(0, sbP.length()-1);
                drop_status = sbD.substring(0, sbD.length()-1);
                inStatusTime = sbInT.substring(0, sbInT.length()-1);
                outStatusTime = sbOutT.substring(0, sbOutT.length()-1);
            }

        }

        try {

            Log.e("Attendance_Url", "Here");

            JSONObject ob = new JSONObject();

            ob.put("picnic_id",PICKNIC_ID);
            // Each list is URL-encoded inside the JSON body, so commas become "%2C" and the space
            // in the timestamp becomes "+".
            ob.put("student_id", URLEncoder.encode(student_id, "UTF-8"));
            ob.put("in_status", URLEncoder.encode(pickup_status, "UTF-8"));
            ob.put("out_status", URLEncoder.encode(drop_status, "UTF-8"));
            ob.put("trip", String.valueOf(tripID));
            ob.put("in_status_time", URLEncoder.encode(inStatusTime, "UTF-8"));
            ob.put("out_status_time", URLEncoder.encode(outStatusTime, "UTF-8"));
            ob.put("update_by", "1");

            // cc.oKHttpPost is given a path under the API plus the JSON text, and returns the
            // reply body or null.
            String JSON = cc.oKHttpPost("GetRouteDetails_api/updatePicnicAttendanceStatus",ob.toString());

            Log.e("Attendance_Url","&picnic_id="+PICKNIC_ID+"&student_id="+student_id+"&pickup_status="+pickup_status+"&drop_status="+drop_status);

            if (JSON != null) {
                try {

                    JSONObject obj = new JSONObject(JSON);

                    // Only a reply that parses updates response. Otherwise it keeps the "" set in
                    // onPreExecute, which onPostExecute treats as failure.
                    response = obj.getString("responsecode");

                } catch (JSONException e) {

                    e.printStackTrace();

                }
            } else {

                Log.e("ServiceHandler", "Couldn't get any data from the url");

            }
        }catch (Exception e){

            e.printStackTrace();

            Log.e("Error", String.valueOf(e));
        }

    }

    /**
     * Shows a progress dialog, runs getStudentData off the main thread, then draws the list only
     * when response is "1".
     */
    private class getStuentDetailsFromServer extends AsyncTask<Object, Object, Object> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgressDialog(getResources().getString(R.string.retreiving_students));

        }

        @Override
        protected Object doInBackground(Object[] params) {

            getStudentData();

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {

            closeProgressbars();

            // response starts as "", so a fetch that never parses shows the no-student toast.
            if(response.equals("1")){

                populateintoAdapter();

            }else{

                Toast.makeText(PicknicAttendance.this, getResources().getString(R.string.no_student), Toast.LENGTH_SHORT).show();

            }

        }

    }

    /**
     * Sends the marks in the background. On success it starts SendNewPicknicLocationService, opens
     * PicknicMap and finishes this screen.
     */
    private class sendAttendanceToServer extends AsyncTask<Object, Object, Object> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The fetch's "1" must not count for this request.
            response = "";

            showProgressDialog(getResources().getString(R.string.mark_attendance));

        }

        @Override
        protected Object doInBackground(Object[] params) {

            sendingAttendance();

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {

            closeProgressbars();

            if (response.equals("1")) {

                Intent location_service = new Intent(PicknicAttendance.this , SendNewPicknicLocationService.class);
                startService(location_service);

                Toast.makeText(PicknicAttendance.this, getResources().getString(R.string.mark_sucess), Toast.LENGTH_SHORT).show();

                // Example: LATITUDE "24.7" and LONGITUDE "46.6" are passed as "24.7,46.6".
                String DESLOC = LATITUDE+","+LONGITUDE;

                Intent intent = new Intent(PicknicAttendance.this, PicknicMap.class);
                intent.putExtra("location",DESLOC);
                startActivity(intent);

                finish();

            }else{

                Log.e("Resposecode",response);

                Toast.makeText(PicknicAttendance.this, getResources().getString(R.string.mark_failed), Toast.LENGTH_SHORT).show();

            }

        }
    }

    /**
     * The dialog is created once and reused, and its message is set only then. Later calls show it
     * with the message from the first call.
     */
    private void showProgressDialog(String message) {

        if(authProgressDialog == null) {

            authProgressDialog = new ProgressDialog(PicknicAttendance.this);
            authProgressDialog.setMessage(message);
            authProgressDialog.setIndeterminate(false);
            authProgressDialog.setCancelable(false);

        }

        authProgressDialog.show();
    }

    /**
     * Dismisses the shared progress dialog only if it exists and is showing.
     */
    private void closeProgressbars(){
        if(authProgressDialog != null){
            if(authProgressDialog.isShowing()){
                dismissWithCheck(authProgressDialog);
            }
        }

    }

    /**
     * Dismisses only while the dialog's activity is neither finishing nor destroyed.
     * Activity.isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices check
     * isFinishing alone.
     */
    public void dismissWithCheck(Dialog dialog) {
        if (dialog == null) return;
        if (dialog.isShowing()) {
            // The dialog's context is unwrapped once to reach its base context, which is tested
            // for being an Activity.
            ContextWrapper contextWrapper = (ContextWrapper) dialog.getContext();
            Context context = contextWrapper.getBaseContext();
            if (context instanceof Activity) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                    if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
                        dismissWithTryCatch(dialog);
                    }
                } else {
                    if (!((Activity) context).isFinishing()) {
                        dismissWithTryCatch(dialog);
                    }
                }
            } else
                dismissWithTryCatch(dialog);
        }
    }

    /**
     * Any exception thrown by dismiss is swallowed.
     */
    public void dismissWithTryCatch(Dialog dialog) {
        try {
            dialog.dismiss();
        } catch (final Exception ignored) {
        }
    }

}
