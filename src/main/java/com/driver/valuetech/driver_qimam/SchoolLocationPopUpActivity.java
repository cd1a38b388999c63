/*
 * Runs the attendance step of a trip. It pauses the tracking and overlay services, reads the
 * driver, route and trip type from local SQLite tables, and shows one card per student whose check
 * box writes status codes into StudentLocationDetails. Submit uploads those rows as comma-joined,
 * URL-encoded JSON through CommonClass.oKHttpPost inside AsyncTasks. Their background steps fill
 * the fields response, locationResponse and responseCode, which onPostExecute then reads on the
 * main thread. Depending on the reply and trip type, control resends missing student coordinates,
 * restarts tracking and navigation to the next Status '1' stop, or posts arrival, departure and
 * driver attendance, clears the trip tables and closes the task.
 */
package com.driver.valuetech.driver_qimam;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.driver.valuetech.driver_qimam.DB.DatabaseAdapter;
import com.driver.valuetech.driver_qimam.Service.AlertFloatService;
import com.driver.valuetech.driver_qimam.Service.AttendanceMarkingService;
import com.driver.valuetech.driver_qimam.Service.FloatService;
import com.driver.valuetech.driver_qimam.Service.OverSpeedMusicService;
import com.driver.valuetech.driver_qimam.Service.SendLocationDataService;
import com.driver.valuetech.driver_qimam.Service.SkipFloatService;
import com.driver.valuetech.driver_qimam.commonclass.CommonClass;
import com.driver.valuetech.driver_qimam.commonclass.Config;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SchoolLocationPopUpActivity extends AppCompatActivity {
    Button SubmitBtn;
    CommonClass cc;
    TextView in_out_status;
    /**
     * studentcounterno shows total_count. studentmorningcounterno shows Config.Morning_Student on
     * drop trips and is hidden on pick-up trips.
     */
    TextView studentcounterno, studentmorningcounterno;
    /**
     * Static, so every instance shares one adapter and one database handle. onCreate opens them,
     * and onResume replaces them with fresh ones before the resumed screen runs any query.
     */
    static DatabaseAdapter dbh;
    static SQLiteDatabase db;
    /**
     * A single progress dialog reused by all three upload tasks. showProgressDialog creates it
     * once and shows it again on later calls.
     */
    ProgressDialog authProgressDialog;
    /**
     * schoolviewlayer holds the main card list and schoolabsentviewlayer holds the cards of
     * students found in AbsentStudents, which are built on drop trips only. Each is emptied before
     * it is rebuilt.
     */
    LinearLayout schoolviewlayer,schoolabsentviewlayer;
    /**
     * startAnimation refers only to the card blink started last. startSUBMITAnimation is the
     * submit button's blink, which the click handler stops on the first press.
     */
    Animation startAnimation,startSUBMITAnimation;
    /**
     * Request code passed with the draw-over-apps settings screen, both in onCreate and in
     * initFloating.
     */
    final int OVERLAY_PER = 101;//draw over other apps
    /**
     * Filled by postAttendance on the worker thread with ids that were sent with In_Status '1' but
     * whose stored latitude or langitude is '0.00' or 'null'. sendAttendanceToServer reads it
     * after the upload to decide whether coordinates must be posted. It stays null until
     * postAttendance finds rows to send.
     */
    List<String> No_StudLoc_Student_Id=null;
    /**
     * Starts true, so the first build of the drop list ticks every box in code. The first toggle
     * on a drop trip sets it false, and after that a rebuild no longer ticks the boxes.
     */
    boolean CheckedOnce=true;
    /**
     * Name of the SharedPreferences file whose 'AppSetting' entry makes startFloating choose
     * between manual and map navigation.
     */
    public static final String AppSettingPreference = "AppSettings";
    /**
     * Reply code of the main attendance upload, written by postAttendance only when a reply
     * parses. When nothing parses it keeps its previous value, which is '' before the first
     * upload, so the failure branch runs.
     */
    String response = "";
    /**
     * Reply code of the coordinates upload, written by postLocation and read by
     * sendNewLocationToServer. Like response, it keeps its last value when no reply parses.
     */
    String locationResponse = "";
    Boolean attendancechanged = false;
    int StudentPresentCount = 0,TotalCount=0,AbsentTotal=0;
    AlertDialog dialog1;
    /**
     * Today is 'yyyy-MM-dd' and Month is the full English month name. The driver, bus and route
     * values come from the first DRIVER_LOGIN row and Trip_Type from the first TRIP_TYPE row; each
     * stays '' when its table is empty. responseCode holds the reply code of the
     * remaining-attendance upload.
     */
    String Today = "",Month="", Driver_Id = "", Bus_Id = "", Trip_Type = "",responseCode="",DRIVER_NAME="",BUS_NO="",PICKROUTE="",DROPROUTE="";
    /**
     * total_count starts as the number of main-list cards and moves up or down by one on each
     * check-box toggle; studentcounterno shows the result. For example, 6 cards with two boxes
     * cleared show 4.
     */
    int total_count=0,marked_count=0;
    /**
     * Builds the screen once: reads the driver and trip rows, writes default attendance for each
     * listed student, builds the card lists and wires the submit button. The defaults are written
     * before any card exists, so postAttendance finds every listed student marked even when no box
     * is touched.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_location_pop_up);
        // Keeps the screen on while attendance is taken. onStop clears the flag again.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Locks the screen to portrait only when the portrait_only boolean resource is true, so
        // other resource configurations can allow rotation.
        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // From API 23, drawing over other apps needs a grant from the user. When the grant is
        // missing, the settings page for this package opens with request code OVERLAY_PER, and the
        // screen keeps loading behind it.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())), OVERLAY_PER);
            }
        }
        // Clears the location service's static locationcheck flag, then stops the location sender,
        // the over-speed sound, the floating services and the attendance service while attendance
        // is taken. After a drop upload, the location service is started again, and initFloating
        // may restart two of the overlays.
        SendLocationDataService.locationcheck = false;
        stopService(new Intent(this, SendLocationDataService.class));
        stopService(new Intent(this, OverSpeedMusicService.class));
        stopService(new Intent(this, FloatService.class));
        stopService(new Intent(this, AlertFloatService.class));
        stopService(new Intent(this, SkipFloatService.class));
        stopService(new Intent(this, AttendanceMarkingService.class));
        // Locale.ENGLISH keeps digits and the month name in English whatever the device language.
        // Month is the full name, for example 'March'.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Today = dateFormat.format(new Date());
        Calendar calendar = Calendar.getInstance();
        dateFormat = new SimpleDateFormat("MMMM",Locale.ENGLISH);
        Month = dateFormat.format(calendar.getTime());
        SubmitBtn = findViewById(R.id.Attendance_Submit_Btn);
        in_out_status = findViewById(R.id.in_out_status);
        studentcounterno = findViewById(R.id.studentcounterno);
        studentmorningcounterno = findViewById(R.id.studentmorningcounterno);
        schoolviewlayer = findViewById(R.id.schoolviewlayer);
        schoolabsentviewlayer = findViewById(R.id.schoolabsentviewlayer);
        dbh = new DatabaseAdapter(this);
        db = dbh.getWritableDatabase();
        cc = new CommonClass(this);
        // Only the first DRIVER_LOGIN row is read. With no rows, the ids, names and routes stay
        // empty strings.
        Cursor c = db.rawQuery("SELECT * FROM DRIVER_LOGIN",null);
        if(c.getCount()!=0){
            c.moveToFirst();
            Driver_Id = c.getString(c.getColumnIndex("DRIVER_ID"));
            Bus_Id = c.getString(c.getColumnIndex("BUS_ID"));
            DRIVER_NAME = c.getString(c.getColumnIndex("DRIVER_NAME"));
            BUS_NO = c.getString(c.getColumnIndex("BUS_NO"));
            PICKROUTE = c.getString(c.getColumnIndex("PICKROUTE"));
            DROPROUTE = c.getString(c.getColumnIndex("DROPROUTE"));
        }
        // Trip_Type steers every branch below and in the tasks. Here it is compared to 'Pick Up'
        // ignoring case, so any other value, including an empty one, takes the drop path in
        // onCreate.
        Cursor c1 = db.rawQuery("SELECT * FROM TRIP_TYPE", null);
        if (c1.getCount() != 0) {
            c1.moveToFirst();
            Trip_Type = c1.getString(c1.getColumnIndex("TripType"));
            in_out_status.setText(Trip_Type);
        }
        // The submit button blinks until it is first pressed. The click handler cancels the blink.
        startSUBMITBTNBlinkingAnimation(SubmitBtn);
        if(Trip_Type.equalsIgnoreCase("Pick Up")){
            // Pick-up list: Status '2' rows of real users (user_id not 0 or -1) whose In_Status is
            // not '2'. Defaults are written for every listed student first. The pick-up card boxes
            // are disabled, so these defaults are what postAttendance later sends.
            Cursor cursor = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '2' AND user_id != 0 AND In_Status != '2' AND user_id != '-1'", null);
            if(cursor.getCount()!=0){
                MarkDefaultAttendance(cursor);
                inflateIntoRecycler(cursor);
                // total_count is set after inflateIntoRecycler. That method ticks boxes before
                // attaching their listeners, so building the cards does not move the count.
                total_count = cursor.getCount();
                Log.e("Morning Value",String.valueOf(Config.Morning_Student));
                studentmorningcounterno.setVisibility(View.GONE);
                studentcounterno.setText(getResources().getString(R.string.no_of_students_to_drop)+" : "+String.valueOf(total_count));
            }
            else {
                Toast.makeText(this, getResources().getString(R.string.no_student), Toast.LENGTH_SHORT).show();
            }
        }
        else {
            // Drop trip, first list: Status '1' or '2' students whose id is in AbsentStudents.
            // Each is first written Status '4', In_Status '2', Out_Status '2', so it starts as not
            // riding until the driver ticks its card.
            Cursor absentCursor = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE (Status= '2' OR Status= '1') AND user_id != 0 AND user_id IN (SELECT student_id FROM AbsentStudents)", null);
            if(absentCursor.getCount()!=0){
                MarkDefaultAbsentAttendance(absentCursor);
                inflateAbsentIntoRecycler(absentCursor);
            }
            // Drop, second list: Status 1 students not in AbsentStudents, so no student appears in
            // both lists.
            Cursor cursor = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1' AND user_id != 0 AND user_id != '-1' AND user_id NOT IN (SELECT student_id FROM AbsentStudents)", null);
            if(cursor.getCount()!=0){
                // Drop defaults: every student in this list is written Status '1', In '1', Out
                // '0', with In_Time set to now. Clearing a box later rewrites only that row, to
                // Status '4'.
                MarkDefaultAttendance(cursor);
                inflateIntoRecycler(cursor);
                total_count = cursor.getCount();
                studentmorningcounterno.setText(getResources().getString(R.string.morning_students)+" : "+String.valueOf(Config.Morning_Student));
                studentcounterno.setText(getResources().getString(R.string.no_of_students_to_drop)+" : "+String.valueOf(total_count));
            }
            else {
                Toast.makeText(this, getResources().getString(R.string.no_student), Toast.LENGTH_SHORT).show();
            }
        }
    // Submit handler. On a pick-up trip it uploads only when no listed row has Out_Status '2';
    // otherwise it shows an alert and rebuilds the list with just those rows. On any other trip it
    // snapshots CompleteAttendance and uploads at once.
    SubmitBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            attendancechanged = true;
            // Cancels the submit blink only while it is running. Removing the listener keeps an
            // end callback from firing after the cancel.
            if(startSUBMITAnimation!=null && !startSUBMITAnimation.hasEnded() && startSUBMITAnimation.hasStarted()) {
                SubmitBtn.getAnimation().cancel();
                SubmitBtn.clearAnimation();
                startSUBMITAnimation.setAnimationListener(null);
            }
            if(Trip_Type.equalsIgnoreCase("Pick up")) {
                // Out_Status '2' is written when a pick-up card's box is cleared. Rows in that
                // state hold back the upload.
                Cursor l = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '2' AND Out_Status= '2' AND user_id != 0 AND In_Status != '2' AND user_id != '-1' ", null);
                if (l.getCount() != 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SchoolLocationPopUpActivity.this);
                    builder.setTitle(getResources().getString(R.string.Alert));
                    builder.setMessage(getResources().getString(R.string.check_students));
                    builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    });
                    builder.setIcon(R.mipmap.alert);
                    builder.create().show();
                    // The rebuild replaces every card with only the flagged rows, and total_count
                    // becomes their number; for example, 2 flagged rows show 2.
                    inflateIntoRecycler(l);
                    total_count = l.getCount();
                    studentcounterno.setText(getResources().getString(R.string.no_of_students)+" : "+String.valueOf(total_count));
                } else {
                    new sendAttendanceToServer().execute();
                }
            }
            else {
                // AddCompleteAttendance runs on the main thread before the task starts, so the
                // saved In_Status values are the ones present at the moment of submit.
                AddCompleteAttendance();
                new sendAttendanceToServer().execute();
            }
        }
    });
}
    /**
     * Writes the not-riding default for each absent-list row: Status '4', In_Status '2',
     * Out_Status '2', plus the current Config coordinates. Rows are matched on user_id and
     * user_type together. The do-while starts at the first row, so the cursor must hold at least
     * one row; onCreate checks getCount before calling.
     */
    private void MarkDefaultAbsentAttendance(Cursor l){
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        l.moveToFirst();
        do{
            String user_id = l.getString(l.getColumnIndex("user_id"));
            String user_type = l.getString(l.getColumnIndex("user_type"));
            ContentValues value= new ContentValues();
            value.put("Status", "4");
            value.put("In_Status", "2");
            value.put("Out_Status", "2");
            value.put("CurrentLat", Config.CurrentLat);
            value.put("CurrentLong", Config.CurrentLong);
            db.update("StudentLocationDetails", value, "user_id ='"+user_id+"' AND user_type ='"+user_type+"'",null);
        }while (l.moveToNext());

    }
    /**
     * Writes defaults for each row of the cursor, chosen by trip type. On 'Drop' each student gets
     * Status '1', In_Status '1', Out_Status '0', In_Time now and Out_Time '0'. Any other trip type
     * leaves Status alone and sets In_Status '1', Out_Status '1' and Out_Time now. Both paths also
     * store the current Config coordinates, and both need a non-empty cursor.
     */
    private void MarkDefaultAttendance(Cursor l){
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Calendar.getInstance().getTime());
            if(Trip_Type.equalsIgnoreCase("Drop")) {
                l.moveToFirst();
                do{
                    String user_id = l.getString(l.getColumnIndex("user_id"));
                    String user_type = l.getString(l.getColumnIndex("user_type"));
                    ContentValues value= new ContentValues();
                    value.put("Status", "1");
                    value.put("In_Status", "1");
                    value.put("Out_Status", "0");
                    value.put("CurrentLat", Config.CurrentLat);
                    value.put("CurrentLong", Config.CurrentLong);
                    value.put("In_Time",now);
                    value.put("Out_Time", "0");
                    db.update("StudentLocationDetails", value, "user_id ='"+user_id+"' AND user_type ='"+user_type+"'",null);
                }while (l.moveToNext());
            }
            else {
                l.moveToFirst();
                do{
                    String user_id = l.getString(l.getColumnIndex("user_id"));
                    String user_type = l.getString(l.getColumnIndex("user_type"));
                    ContentValues value= new ContentValues();
                    value.put("In_Status", "1");
                    value.put("Out_Status", "1");
                    value.put("CurrentLat", Config.CurrentLat);
                    value.put("CurrentLong", Config.CurrentLong);
                    value.put("Out_Time", now);
                    db.update("StudentLocationDetails", value, "user_id ='"+user_id+"' AND user_type ='"+user_type+"'",null);
                    Log.e("outstatus","2 user id"+user_id);
                }while (l.moveToNext());
            }
    }
    /**
     * For each real student row (user_id not 0 or -1), copies the name, id and current In_Status
     * into CompleteAttendance under DROPROUTE and Today. It is called only from the drop branch of
     * the submit handler.
     */
    private void AddCompleteAttendance(){
        // Rows are keyed by student and route.
        String Route_Id = DROPROUTE;
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        Log.e("TIMING",now);
        Cursor cursor = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE user_id != 0 AND user_id !='-1'", null);
        if(cursor.getCount()!=0){
            cursor.moveToFirst();
            do {
                String StudentId = cursor.getString(cursor.getColumnIndex("user_id"));
                // Deleting before each insert keeps one row per student and route, so submitting
                // twice replaces rows instead of duplicating them.
                db.delete("CompleteAttendance","StudentId='"+StudentId+"' AND RouteId='"+Route_Id+"'",null);
                String Photo = cursor.getString(cursor.getColumnIndex("photo"));
                String StudentName = cursor.getString(cursor.getColumnIndex("student_name"));
                String InStatus = cursor.getString(cursor.getColumnIndex("In_Status"));
                ContentValues values = new ContentValues();
                values.put("StudentName", StudentName);
                values.put("StudentId", StudentId);
                values.put("RouteId", Route_Id);
                values.put("Status", InStatus);
                values.put("date",Today);
                db.insert("CompleteAttendance", null, values);
                Log.e("Inserting Xomplete", StudentName);

            } while (cursor.moveToNext());
        }
    }
    /**
     * Back never leaves this screen. super is not called, so the press only shows the alert asking
     * for attendance to be marked.
     */
    @Override
    public void onBackPressed() {
        cc.showAlertWithTitle(getResources().getString(R.string.Alert),getResources().getString(R.string.kindly_mark_attendance));
    }

    /**
     * Runs on the sendAttendanceToServer worker thread. It picks the rows to send, joins each
     * column into one comma string in cursor order (so the n-th value of every field belongs to
     * the same student), adds route_bus_ass_id from DriverRoute, and posts the result. On
     * responsecode '1' it sorts the sent ids. Those with stored coordinates lose their
     * StudentAttendance rows; those with In_Status '1' and no coordinates go into
     * No_StudLoc_Student_Id.
     */
    private void postAttendance() {
        String Att_Date = Today;
        String Att_Month = Month;
        String Bus_id = Bus_Id;
        String Driver_id = Driver_Id;
        String Trip_type;
        String Route_Id;
        String Student_id;
        String Student_Name;
        String In_Status;
        String Out_Status;
        String Latitude;
        String Longitude;
        String User_Type;
        String Reset_Status;
        String In_Status_Time;
        String Out_Status_Time;
        String fence_in_time;
        Cursor cursor;
        if(Trip_Type.equalsIgnoreCase("Pick Up")){
            // A pick-up trip sends only boarded rows (In_Status '1'). Other trips send every row
            // except user_id 0 and -1.
            cursor = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE user_id != 0 AND In_Status='1'", null);
        }
        else {
            cursor = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE user_id != 0 AND user_id !='-1'", null);
        }
        StringBuffer Std_Id = null;
        StringBuffer Std_Name = null;
        StringBuffer In_Status_Buffer = null;
        StringBuffer Out_Status_Buffer = null;
        StringBuffer Lat_Buffer = null;
        StringBuffer Long_Buffer = null;
        StringBuffer User_Type_buffer = null;
        StringBuffer Reset_Status_buffer = null;
        StringBuffer In_Status_Time_Buffer = null;
        StringBuffer Out_Status_Time_Buffer = null;
        StringBuffer Fence_in_time_buffer = null;
        List<String> Arr_Student_Id = null;
        if(cursor.getCount()!=0){
            Std_Id = new StringBuffer();
            Std_Name = new StringBuffer();
            In_Status_Buffer = new StringBuffer();
            Out_Status_Buffer = new StringBuffer();
            Lat_Buffer = new StringBuffer();
            Long_Buffer = new StringBuffer();
            User_Type_buffer = new StringBuffer();
            Reset_Status_buffer = new StringBuffer();
            In_Status_Time_Buffer = new StringBuffer();
            Out_Status_Time_Buffer = new StringBuffer();
            Fence_in_time_buffer = new StringBuffer();
            Arr_Student_Id = new ArrayList<String>();
            // A fresh list is made on each upload, so ids from an earlier submit are not carried
            // over.
            No_StudLoc_Student_Id = new ArrayList<String>();
            cursor.moveToFirst();
            do{
                Arr_Student_Id.add(cursor.getString(cursor.getColumnIndex("user_id")));
                Std_Id.append(cursor.getString(cursor.getColumnIndex("user_id")));
                Std_Id.append(",");
                Std_Name.append(cursor.getString(cursor.getColumnIndex("student_name")));
                Std_Name.append(",");
                In_Status_Buffer.append(cursor.getString(cursor.getColumnIndex("In_Status")));
                In_Status_Buffer.append(",");
                Out_Status_Buffer.append(cursor.getString(cursor.getColumnIndex("Out_Status")));
                Out_Status_Buffer.append(",");
                // Latitude and longitude go out as '0' for every student here. Stored coordinates
                // are sent separately through postLocation.
                Lat_Buffer.append("0");
                Lat_Buffer.append(",");
                Long_Buffer.append("0");
                Long_Buffer.append(",");
                // Rows whose user_type equals ' student' (with a leading space, any case) are sent
                // as 1; all other rows are sent as 2.
                if(cursor.getString(cursor.getColumnIndex("user_type")).equalsIgnoreCase(" student")){
                    User_Type_buffer.append("1");
                    User_Type_buffer.append(",");
                }
                else{
                    User_Type_buffer.append("2");
                    User_Type_buffer.append(",");
                }
                In_Status_Time_Buffer.append(cursor.getString(cursor.getColumnIndex("In_Time")));
                In_Status_Time_Buffer.append(",");
                Out_Status_Time_Buffer.append(cursor.getString(cursor.getColumnIndex("Out_Time")));
                Out_Status_Time_Buffer.append(",");
                Fence_in_time_buffer.append(cursor.getString(cursor.getColumnIndex("fence_in_time")));
                Fence_in_time_buffer.append(",");
                // reset_status comes from the first StutsChanged row for this id, or '0' when
                // there is none. The inner cursor is closed on each pass, so no cursor is left
                // open per student.
                Cursor resetCursor = db.rawQuery("SELECT * FROM StutsChanged WHERE StudId='"+cursor.getString(cursor.getColumnIndex("user_id"))+"'",null);
                if(resetCursor.getCount()!=0){
                    resetCursor.moveToFirst();
                    Reset_Status_buffer.append(resetCursor.getString(resetCursor.getColumnIndex("Status")));
                    Reset_Status_buffer.append(",");
                }else {
                    Reset_Status_buffer.append("0");
                    Reset_Status_buffer.append(",");
                }
                resetCursor.close();
            }while (cursor.moveToNext());
        }
        // Drops the trailing comma: rows 12 and 15 give '12,15,', which becomes '12,15'.
        Student_id = Std_Id.substring(0, Std_Id.length() - 1);
        Student_Name = Std_Name.substring(0, Std_Name.length() - 1);
        In_Status = In_Status_Buffer.substring(0, In_Status_Buffer.length() - 1);
        Out_Status = Out_Status_Buffer.substring(0, Out_Status_Buffer.length() - 1);
        User_Type = User_Type_buffer.substring(0, User_Type_buffer.length() - 1);
        Latitude = Lat_Buffer.substring(0, Lat_Buffer.length() - 1);
        Longitude = Long_Buffer.substring(0, Long_Buffer.length() - 1);

        Reset_Status = Reset_Status_buffer.substring(0, Reset_Status_buffer.length() - 1);
        In_Status_Time = In_Status_Time_Buffer.substring(0, In_Status_Time_Buffer.length() - 1);
        Out_Status_Time = Out_Status_Time_Buffer.substring(0, Out_Status_Time_Buffer.length() - 1);
        fence_in_time = Fence_in_time_buffer.substring(0, Fence_in_time_buffer.length() - 1);
        // This comparison is case-sensitive: only the exact text 'Pick Up' gives trip_type '1' and
        // PICKROUTE. Any other text gives '2' and DROPROUTE.
        if(Trip_Type.equals("Pick Up")){
            Trip_type = "1";
            Route_Id = PICKROUTE;
        }
        else {
            Trip_type = "2";
            Route_Id = DROPROUTE;
        }
        String Route_Bus_Ass_Id= "";
        // Uses route_bus_ass_id from the first DriverRoute row for the route, or '' when no row
        // matches.
        Cursor routeCursor = db.rawQuery("SELECT * FROM DriverRoute WHERE route_id='"+Route_Id+"'",null);
        if(routeCursor.getCount()!=0){
            routeCursor.moveToFirst();
            Route_Bus_Ass_Id = routeCursor.getString(routeCursor.getColumnIndex("route_bus_ass_id"));
        }
        else {
            Route_Bus_Ass_Id = "";
        }
        routeCursor.close();
        try {
            Log.e("before JsonPassed","&Att_Date=" + Att_Date + "&Att_Month=" + Att_Month +"&driver_id="+Driver_id+"&bus_id="+Bus_id+"&trip_type="+Trip_type + "&Stu_id=" + Student_id + "&Stu_Name=" + Student_Name + "&In_Status=" + In_Status + "&Out_Status=" +Out_Status + "&user_type=" + User_Type + "&route_id="+Route_Id+"&reset_status="+Reset_Status+"&In_Status_Time="+ URLEncoder.encode(In_Status_Time,"UTF-8")+"&Out_Status_Time="+ URLEncoder.encode(Out_Status_Time,"UTF-8")+"&fence_in_time="+URLEncoder.encode(fence_in_time,"UTF-8"));
            JSONObject json = new JSONObject();
            json.put("Att_Date", Att_Date);
            json.put("route_bus_ass_id", Route_Bus_Ass_Id);
            json.put("trip_type", Trip_type);
            // Each joined field is URL-encoded before it goes into the JSON. Commas travel as
            // '%2C' (for example '12%2C15'), and in the time lists ':' becomes '%3A' and a space
            // becomes '+'. Att_Date, trip_type and reset_status go in unencoded.
            json.put("Stu_id", URLEncoder.encode(Student_id,"UTF-8"));
            json.put("In_Status", URLEncoder.encode(In_Status,"UTF-8"));
            json.put("Out_Status",  URLEncoder.encode(Out_Status,"UTF-8"));
            json.put("user_type",  URLEncoder.encode(User_Type,"UTF-8"));
            json.put("latitude",  URLEncoder.encode(Latitude,"UTF-8"));
            json.put("longitude",  URLEncoder.encode(Longitude,"UTF-8"));
            json.put("reset_status", Reset_Status);
            json.put("In_Status_Time",  URLEncoder.encode(In_Status_Time,"UTF-8"));
            json.put("Out_Status_Time",  URLEncoder.encode(Out_Status_Time,"UTF-8"));
            json.put("fence_in_time",  URLEncoder.encode(fence_in_time,"UTF-8"));
            // Blocking call on the worker thread. Its reply is parsed for responsecode, which the
            // task reads after doInBackground returns.
            String  Attendance_Reply = cc.oKHttpPost("Attendance_api/insertAttendanceDriver", json.toString());
            Log.e("Attendance_Url",Attendance_Reply);
            if (Attendance_Reply != null) {
                try {
                    JSONObject jsonObject = new JSONObject(Attendance_Reply);
                    response = jsonObject.getString("responsecode");
                    Log.e("response",response);
                    // The sent ids are checked against their current rows only when the server
                    // answers '1'.
                    if(response.equals("1")){
                        for(int i = 0; i < Arr_Student_Id.size(); i++) {
                            Log.e("ResponsemarkingAtt STID", Arr_Student_Id.get(i));
                            Cursor C = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE user_id='"+ Arr_Student_Id.get(i) +"'", null);
                            if (C.getCount() != 0) {
                                C.moveToFirst();
                                String Latitude1 = C.getString(C.getColumnIndex("latitude"));
                                String Longitude1 = C.getString(C.getColumnIndex("langitude"));
                                String In_Status_Student = C.getString(C.getColumnIndex("In_Status"));
                                // A coordinate counts as missing when latitude or langitude is the
                                // text '0.00' or 'null' (any case). Only such students with
                                // In_Status '1' are queued for postLocation.
                                if(Latitude1.equals("0.00") || Longitude1.equals("0.00") || Latitude1.equalsIgnoreCase("null") || Longitude1.equalsIgnoreCase("null")) {
                                    String StudentId = Arr_Student_Id.get(i);
                                    if (In_Status_Student.equals("1")) {
                                        No_StudLoc_Student_Id.add(Arr_Student_Id.get(i));
                                        Log.e("StudentIdWhoHasNoLoc", Arr_Student_Id.get(i));
                                    }
                                }
                                else {
                                    // Students with stored coordinates have their
                                    // StudentAttendance rows removed. The id goes into the where
                                    // clause without quotes.
                                    db.delete("StudentAttendance", "user_id ="+Arr_Student_Id.get(i), null);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Reopens the database and CommonClass on every resume, replacing the static handle. It stops
     * the same services as onCreate except SkipFloatService. It does not rebuild the lists or add
     * the keep-screen-on flag again.
     */
    @Override protected void onResume()
    {
        dbh = new DatabaseAdapter(SchoolLocationPopUpActivity.this);
        db = dbh.getWritableDatabase();
        cc = new CommonClass(this);
        SendLocationDataService.locationcheck = false;
        stopService(new Intent(this, SendLocationDataService.class));
        stopService(new Intent(this, OverSpeedMusicService.class));
        stopService(new Intent(this, FloatService.class));
        stopService(new Intent(this, AlertFloatService.class));
        stopService(new Intent(this, AttendanceMarkingService.class));
        super.onResume();

    }
    /**
     * Dismisses the progress dialog before the window goes away, since a dialog still showing on a
     * destroyed activity leaks its window.
     */
    @Override
    protected void onDestroy() {
        closeProgressbars();
        super.onDestroy();
    }

    /**
     * Uploads every StudentAttendance row in the same joined format as postAttendance; these rows
     * are saved when a drop upload fails. Each row's own Latitude and Longitude columns are sent.
     * The method only records the reply code in responseCode, and the calling task decides what to
     * clear.
     */
    private void postRemaingAttendance() {
        String Att_Date = Today;
        String Trip_type;
        String Route_Id;
        String Student_id;
        String Student_Name;
        String In_Status;
        String Out_Status;
        String Latitude;
        String Longitude;
        String User_Type;
        String Reset_Status;
        String In_Status_Time;
        String Out_Status_Time;
        String fence_in_time;
        Cursor cursor;
            cursor = db.rawQuery("SELECT * FROM StudentAttendance", null);
        StringBuffer Std_Id = null;
        StringBuffer Std_Name = null;
        StringBuffer In_Status_Buffer = null;
        StringBuffer Out_Status_Buffer = null;
        StringBuffer Lat_Buffer = null;
        StringBuffer Long_Buffer = null;
        StringBuffer User_Type_buffer = null;
        StringBuffer Reset_Status_buffer = null;
        StringBuffer In_Status_Time_Buffer = null;
        StringBuffer Out_Status_Time_Buffer = null;
        StringBuffer Fence_in_time_buffer = null;
        if(cursor.getCount()!=0){
            Std_Id = new StringBuffer();
            Std_Name = new StringBuffer();
            In_Status_Buffer = new StringBuffer();
            Out_Status_Buffer = new StringBuffer();
            Lat_Buffer = new StringBuffer();
            Long_Buffer = new StringBuffer();
            User_Type_buffer = new StringBuffer();
            Reset_Status_buffer = new StringBuffer();
            In_Status_Time_Buffer = new StringBuffer();
            Out_Status_Time_Buffer = new StringBuffer();
            Fence_in_time_buffer = new StringBuffer();
            cursor.moveToFirst();
            do{
                Std_Id.append(cursor.getString(cursor.getColumnIndex("user_id")));
                Std_Id.append(",");
                Std_Name.append(cursor.getString(cursor.getColumnIndex("student_name")));
                Std_Name.append(",");
                In_Status_Buffer.append(cursor.getString(cursor.getColumnIndex("In_Status")));
                In_Status_Buffer.append(",");
                Out_Status_Buffer.append(cursor.getString(cursor.getColumnIndex("Out_Status")));
                Out_Status_Buffer.append(",");
                // Unlike postAttendance, stored coordinates are sent here. Rows saved by the drop
                // failure path hold '0' for both.
                Lat_Buffer.append(cursor.getString(cursor.getColumnIndex("Latitude")));
                Lat_Buffer.append(",");
                Long_Buffer.append(cursor.getString(cursor.getColumnIndex("Longitude")));
                Long_Buffer.append(",");
                if(cursor.getString(cursor.getColumnIndex("user_type")).equalsIgnoreCase(" student")){
                    User_Type_buffer.append("1");
                    User_Type_buffer.append(",");
                }
                else{
                    User_Type_buffer.append("2");
                    User_Type_buffer.append(",");
                }
                In_Status_Time_Buffer.append(cursor.getString(cursor.getColumnIndex("In_Time")));
                In_Status_Time_Buffer.append(",");
                Out_Status_Time_Buffer.append(cursor.getString(cursor.getColumnIndex("Out_Time")));
                Out_Status_Time_Buffer.append(",");
                Fence_in_time_buffer.append(cursor.getString(cursor.getColumnIndex("fence_in_time")));
                Fence_in_time_buffer.append(",");
                Cursor C = db.rawQuery("SELECT * FROM StutsChanged WHERE StudId='"+cursor.getString(cursor.getColumnIndex("user_id"))+"'",null);
                if(C.getCount()!=0){
                    C.moveToFirst();
                    Reset_Status_buffer.append(C.getString(C.getColumnIndex("Status")));
                    Reset_Status_buffer.append(",");
                }else {
                    Reset_Status_buffer.append("0");
                    Reset_Status_buffer.append(",");
                }
                C.close();
            }while (cursor.moveToNext());
        }
        Student_id = Std_Id.substring(0, Std_Id.length() - 1);
        Student_Name = Std_Name.substring(0, Std_Name.length() - 1);
        In_Status = In_Status_Buffer.substring(0, In_Status_Buffer.length() - 1);
        Out_Status = Out_Status_Buffer.substring(0, Out_Status_Buffer.length() - 1);
        User_Type = User_Type_buffer.substring(0, User_Type_buffer.length() - 1);
        Latitude = Lat_Buffer.substring(0, Lat_Buffer.length() - 1);
        Longitude = Long_Buffer.substring(0, Long_Buffer.length() - 1);
        Reset_Status = Reset_Status_buffer.substring(0, Reset_Status_buffer.length() - 1);
        In_Status_Time = In_Status_Time_Buffer.substring(0, In_Status_Time_Buffer.length() - 1);
        Out_Status_Time = Out_Status_Time_Buffer.substring(0, Out_Status_Time_Buffer.length() - 1);
        fence_in_time = Fence_in_time_buffer.substring(0, Fence_in_time_buffer.length() - 1);
        // The same case-sensitive match as in postAttendance decides trip_type and route.
        if(Trip_Type.equals("Pick Up")){
            Trip_type = "1";
            Route_Id = PICKROUTE;
        }
        else {
            Trip_type = "2";
            Route_Id = DROPROUTE;
        }
        String Route_Bus_Ass_Id= "";
        Cursor routeCursor = db.rawQuery("SELECT * FROM DriverRoute WHERE route_id='"+Route_Id+"'",null);
        if(routeCursor.getCount()!=0){
            routeCursor.moveToFirst();
            Route_Bus_Ass_Id = routeCursor.getString(routeCursor.getColumnIndex("route_bus_ass_id"));
        }
        else {
            Route_Bus_Ass_Id = "";
        }
        routeCursor.close();
        String Attendance_Reply = null;
        try {
            JSONObject json = new JSONObject();
            json.put("Att_Date", Att_Date);
            json.put("route_bus_ass_id", Route_Bus_Ass_Id);
            json.put("trip_type", Trip_type);
            json.put("Stu_id", URLEncoder.encode(Student_id,"UTF-8"));
            json.put("In_Status", URLEncoder.encode(In_Status,"UTF-8"));
            json.put("Out_Status", URLEncoder.encode(Out_Status,"UTF-8"));
            json.put("user_type",  URLEncoder.encode(User_Type,"UTF-8"));
            json.put("latitude",  URLEncoder.encode(Latitude,"UTF-8"));
            json.put("longitude",  URLEncoder.encode(Longitude,"UTF-8"));
            json.put("reset_status", Reset_Status);
            json.put("In_Status_Time",  URLEncoder.encode(In_Status_Time,"UTF-8"));
            json.put("Out_Status_Time",  URLEncoder.encode(Out_Status_Time,"UTF-8"));
            json.put("fence_in_time",  URLEncoder.encode(fence_in_time,"UTF-8"));
            // Called on the sendRemaingAttendanceToServer worker thread, and blocks until the
            // reply arrives.
            Attendance_Reply= cc.oKHttpPost("Attendance_api/insertAttendanceDriver", json.toString());
            Log.e("Attendance_Url",Attendance_Reply);
            if (Attendance_Reply != null) {
                try {
                    JSONObject jsonObject = new JSONObject(Attendance_Reply);
                    responseCode = jsonObject.getString("responsecode");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Runs on the SendArrivalDepartureToServer worker thread. It re-reads the route for the trip
     * type from DRIVER_LOGIN, refreshing PICKROUTE or DROPROUTE, and finds its route_bus_ass_id.
     * It then stamps the current time into BusTimings as the pick-up end or the drop start, and
     * posts the four times.
     */
    private void postArrivalDeparture() {
        Log.e("InsideArrivalDeparture","InsideArrivalDeparture");
        String Route_Id = "",Route_Bus_Ass_Id = "";
        Cursor cursor = db.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            if (Trip_Type.equalsIgnoreCase("Pick Up")) {
                PICKROUTE = cursor.getString(cursor.getColumnIndex("PICKROUTE"));
                Route_Id = PICKROUTE;
            } else {
                DROPROUTE = cursor.getString(cursor.getColumnIndex("DROPROUTE"));
                Route_Id = DROPROUTE;
            }

        }
        Cursor routeCursor = db.rawQuery("SELECT * FROM DriverRoute WHERE route_id='"+Route_Id+"'",null);
        if(routeCursor.getCount()!=0){
            routeCursor.moveToFirst();
            Route_Bus_Ass_Id = routeCursor.getString(routeCursor.getColumnIndex("route_bus_ass_id"));
        }
        routeCursor.close();
        String Pick_Start = "";
        String Pick_End = "";
        String Drop_Start = "";
        String Drop_End = "0";
        String Att_Date = Today;
        // Uses a 12-hour clock with AM/PM in English, for example '07:45 AM'. URL encoding later
        // sends this as '07%3A45+AM'.
        String Current_Time = new SimpleDateFormat("hh:mm a",Locale.ENGLISH).format(new Date()).toString();
        String Arrival_Departure_Reply = null;
        Log.e("InsideArrivalDeparture","InsideArrivalDeparture");
        if(Trip_Type.equalsIgnoreCase("Pick Up")) {
            // Pick-up: keeps the stored Pick_Start ('0' when BusTimings has no row), sets Pick_End
            // to now and resets both drop times to '0'.
            Cursor timingsCursor = db.rawQuery("SELECT * FROM BusTimings", null);
            if (timingsCursor.getCount() != 0) {
                timingsCursor.moveToFirst();
                Pick_Start = timingsCursor.getString(timingsCursor.getColumnIndex("Pick_Start"));
            } else {
                Pick_Start = "0";
            }
            ContentValues value = new ContentValues();
            value.put("Pick_Start", Pick_Start);
            value.put("Pick_End", Current_Time);
            value.put("Drop_Start","0");
            value.put("Drop_End", "0");
            // A null where clause updates every BusTimings row. With an empty table nothing is
            // written, but the values are still posted.
            db.update("BusTimings", value, null, null);

            Pick_End = Current_Time;
            Drop_Start = "0";
        }
        else{
            // Drop: keeps both pick-up times, sets Drop_Start to now and leaves Drop_End at '0'.
            Cursor timingsCursor = db.rawQuery("SELECT * FROM BusTimings", null);
            if (timingsCursor.getCount() != 0) {
                timingsCursor.moveToFirst();
                Pick_Start = timingsCursor.getString(timingsCursor.getColumnIndex("Pick_Start"));
                Pick_End = timingsCursor.getString(timingsCursor.getColumnIndex("Pick_End"));
            } else {
                Pick_Start = "0";
                Pick_End = "0";
            }
            ContentValues value = new ContentValues();
            value.put("Pick_Start", Pick_Start);
            value.put("Pick_End",Pick_End);
            value.put("Drop_Start",Current_Time);
            value.put("Drop_End", "0");
            db.update("BusTimings", value, null, null);
            Drop_Start = Current_Time;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("route_bus_ass_id", Route_Bus_Ass_Id);
            json.put("date", Att_Date);
            json.put("pickup_start_time", URLEncoder.encode(Pick_Start,"UTF-8"));
            json.put("pickup_end_time",  URLEncoder.encode(Pick_End,"UTF-8"));
            json.put("drop_start_time",  URLEncoder.encode(Drop_Start,"UTF-8"));
            json.put("drop_end_time",  URLEncoder.encode(Drop_End,"UTF-8"));
            Arrival_Departure_Reply= cc.oKHttpPost("ArrivalDeparture_api/addArrivalDeparture", json.toString());
            Log.e("Attendance_Url",Arrival_Departure_Reply);
            if (Arrival_Departure_Reply != null) {
                try {
                    JSONObject jsonObject = new JSONObject(Arrival_Departure_Reply);
                    String replyCode = jsonObject.getString("responsecode");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Builds one card per cursor row in schoolviewlayer after clearing it. Each card shows the
     * name, plus the photo resized to 80x80 through CommonClass when photo is not empty. Its
     * check-box listener writes that student's row by user_id and user_type. A null cursor is
     * ignored; otherwise the walk starts at the first row, so the cursor must not be empty.
     */
    void inflateIntoRecycler(final Cursor C){
        if(C!=null){
            schoolviewlayer.removeAllViews();
            C.moveToFirst();
            do {
                View l = getLayoutInflater().inflate(R.layout.school_location_card, null);
                ImageView studentimage = l.findViewById(R.id.stud_image);
                final CheckBox chk_status = l.findViewById(R.id.attendance_status);
                final TextView studentname = l.findViewById(R.id.stud_name);
                final TextView legend_tv = l.findViewById(R.id.legend_tv);
                TextView studentimagereplaceTv = l.findViewById(R.id.student_image_replaceTv);
                final CardView card_view = l.findViewById(R.id.card_view);

                final String UserId = C.getString(C.getColumnIndex("user_id"));
                final String UserType = C.getString(C.getColumnIndex("user_type"));
                String Photo = C.getString(C.getColumnIndex("photo"));
                card_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
                // Captured once per card at build time. In_Time and Out_Time written on later
                // toggles therefore carry the time the list was built, not the time of the toggle.
                String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Calendar.getInstance().getTime());
                final String timing = now;

                studentname.setText(C.getString(C.getColumnIndex("student_name")));
                studentimagereplaceTv.setText(C.getString(C.getColumnIndex("student_name")));
                if(!Photo.equals("")){
                    studentimagereplaceTv.setVisibility(View.GONE);
                    studentimage.setVisibility(View.VISIBLE);
                    File imgFile = new  File(cc.resizeImage(Config.ImgPath+Photo, 80, 80));
                    Glide.with(this).load(imgFile).centerCrop().override(80, 80).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.mipmap.user_icon).error(R.mipmap.user_icon).fallback(R.mipmap.user_icon).into(studentimage);
                }
                else {
                    studentimagereplaceTv.setVisibility(View.VISIBLE);
                    studentimage.setVisibility(View.GONE);
                }
                // The box is ticked before the listener is attached below, so this first tick
                // neither moves total_count nor writes to the database. On a pick-up trip the box
                // is also disabled.
                if(Trip_Type.equalsIgnoreCase("Drop")){
                    ContentValues value = new ContentValues();
                    if(CheckedOnce) {
                        chk_status.setChecked(true);
                    }
                }
                else {
                    chk_status.setEnabled(false);
                    chk_status.setChecked(true);
                }
                chk_status.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Pick-up toggle: a tick keeps In_Status '1' and sets Out_Status '1'.
                        // Clearing sets Out_Status '2', which makes the submit handler hold back
                        // the upload.
                        if(Trip_Type.equalsIgnoreCase("Pick up")){
                            if(isChecked) {
                                total_count++;
                                studentcounterno.setText(getResources().getString(R.string.no_of_students)+" : "+String.valueOf(total_count));
                                ContentValues value = new ContentValues();
                                value.put("In_Status", "1");
                                value.put("Out_Status", "1");
                                value.put("Out_Time", timing);
                                db.update("StudentLocationDetails", value, "user_id ='"+UserId+"' AND user_type ='"+UserType+"'",null);
                                Log.e("outstatus","1 user id"+UserId);
                            }
                            else {
                                total_count--;
                                studentcounterno.setText(getResources().getString(R.string.no_of_students)+" : "+String.valueOf(total_count));
                                ContentValues value = new ContentValues();
                                value.put("In_Status", "1");
                                value.put("Out_Status", "2");
                                value.put("Out_Time", timing);
                                db.update("StudentLocationDetails", value, "user_id ='"+UserId+"' AND user_type ='"+UserType+"'",null);
                                Log.e("outstatus","2 user id"+UserId);
                            }
                        }
                        else {
                            // Drop toggle: any change ends the CheckedOnce default. A tick
                            // restores Status '1', In '1', Out '0' and a white card. Clearing
                            // writes Status '4', In '2', Out '2' and shows the yellow card with
                            // the child_with_parent legend.
                            CheckedOnce=false;
                            if(isChecked) {
                                total_count++;
                                studentcounterno.setText(getResources().getString(R.string.no_of_students_to_drop)+" : "+String.valueOf(total_count));
                                legend_tv.setVisibility(View.GONE);
                                card_view.setBackgroundColor(getResources().getColor(R.color.white));
                                ContentValues value = new ContentValues();
                                value.put("Status", "1");
                                value.put("In_Status", "1");
                                value.put("Out_Status", "0");
                                value.put("In_Time", timing);
                                db.update("StudentLocationDetails", value, "user_id ='"+UserId+"' AND user_type ='"+UserType+"'",null);
                            }
                            else {
                                total_count--;
                                studentcounterno.setText(getResources().getString(R.string.no_of_students_to_drop)+" : "+String.valueOf(total_count));
                                legend_tv.setVisibility(View.VISIBLE);
                                legend_tv.setText(getResources().getString(R.string.child_with_parent));
                                card_view.setBackgroundColor(getResources().getColor(R.color.yellow));
                                ContentValues value = new ContentValues();
                                value.put("Status", "4");
                                value.put("In_Status", "2");
                                value.put("Out_Status", "2");
                                db.update("StudentLocationDetails", value, "user_id ='"+UserId+"' AND user_type ='"+UserType+"'",null);
                            }
                        }
                    }
                });
                    schoolviewlayer.addView(l);
            }while (C.moveToNext());
        }
    }
    /**
     * Builds the drop trip's absent-list cards in schoolabsentviewlayer. Each card's colour comes
     * from the first AbsentStudents row for the id: '1' is green and blinking, '2' is light red,
     * and anything else is yellow. The photo loads from Config.ImgPath directly, without the
     * resize used in the main list.
     */
    void inflateAbsentIntoRecycler(final Cursor C){
        if(C!=null){
            schoolabsentviewlayer.removeAllViews();
            C.moveToFirst();
            do {
                View l = getLayoutInflater().inflate(R.layout.school_location_card, null);
                TextView studentimagereplaceTv = l.findViewById(R.id.student_image_replaceTv);
                ImageView studentimage = l.findViewById(R.id.stud_image);
                final CheckBox chk_status = l.findViewById(R.id.attendance_status);
                TextView studentname = l.findViewById(R.id.stud_name);
                TextView legend_tv = l.findViewById(R.id.legend_tv);
                final CardView card_view = l.findViewById(R.id.card_view);
                final String UserId = C.getString(C.getColumnIndex("user_id"));
                Log.e("AB1",UserId);
                final String UserType = C.getString(C.getColumnIndex("user_type"));
                String Photo = C.getString(C.getColumnIndex("photo"));
                String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Calendar.getInstance().getTime());
                final String timing = now;
                String Status = "";
                // Status stays '' when the student has no AbsentStudents row, which falls through
                // to the pending colour below.
                Cursor C1 = db.rawQuery("SELECT * FROM AbsentStudents WHERE student_id='"+UserId+"'",null);
                if(C1.getCount()!=0){
                    C1.moveToFirst();
                    Status = C1.getString(C1.getColumnIndex("status"));
                }
                else{
                    Status = "";
                }
                if(Status.equals("1")){//Going
                    legend_tv.setVisibility(View.VISIBLE);
                    legend_tv.setText(getResources().getString(R.string.child_coming));
                    card_view.setBackgroundColor(getResources().getColor(R.color.roundgreen));
                    // startAnimation keeps only the most recently started blink, so a tap or
                    // toggle checks the card's own animation.
                    startBlinkingAnimation(card_view);
                }
                else if(Status.equals("2")){//notGoing
                    legend_tv.setVisibility(View.VISIBLE);
                    legend_tv.setText(getResources().getString(R.string.child_not_coming));
                    card_view.setBackgroundColor(getResources().getColor(R.color.lightred));
                }
                else{//pending
                    legend_tv.setVisibility(View.VISIBLE);
                    legend_tv.setText(getResources().getString(R.string.child_with_parent));
                    card_view.setBackgroundColor(getResources().getColor(R.color.yellow));
                }
                // Tapping a card stops its own blink while the blink is running.
                card_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(card_view.getAnimation()!=null && !card_view.getAnimation().hasEnded() && card_view.getAnimation().hasStarted()) {
                            card_view.getAnimation().cancel();
                            card_view.clearAnimation();
                            startAnimation.setAnimationListener(null);
                        }
                    }
                });
                studentname.setText(C.getString(C.getColumnIndex("student_name")));
                studentimagereplaceTv.setText(C.getString(C.getColumnIndex("student_name")));
                if(!Photo.equals("")){
                    studentimagereplaceTv.setVisibility(View.GONE);
                    studentimage.setVisibility(View.VISIBLE);
                    File imgFile = new  File(Config.ImgPath+Photo);
                    Glide.with(this).load(imgFile).centerCrop().override(80, 80).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.mipmap.user_icon).error(R.mipmap.user_icon).fallback(R.mipmap.user_icon).into(studentimage);
                }
                else {
                    studentimagereplaceTv.setVisibility(View.VISIBLE);
                    studentimage.setVisibility(View.GONE);
                }

                // On non-drop trips the box is ticked and the row is written In '1', Out '1' with
                // the current coordinates. This happens before the listener is attached, so the
                // count is untouched.
                if(!Trip_Type.equalsIgnoreCase("Drop")){
                    chk_status.setChecked(true);
                    ContentValues value= new ContentValues();
                    value.put("In_Status", "1");
                    value.put("Out_Status", "1");
                    value.put("CurrentLat", Config.CurrentLat);
                    value.put("CurrentLong", Config.CurrentLong);
                    value.put("Out_Time", timing);
                    db.update("StudentLocationDetails", value, "user_id ='"+UserId+"' AND user_type ='"+UserType+"'",null);
                    Log.e("outstatus","2 user id"+UserId);
                }
                // The pick-up branch matches inflateIntoRecycler. On a drop trip, a tick turns the
                // card green and writes Status '1', In '1', Out '0'; clearing turns it light red
                // and writes Status '4', In '2', Out '2'. Both stop the blink and move
                // total_count, which was counted from the main list only. For example, 4 main
                // cards plus one ticked absent card show 5.
                chk_status.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(Trip_Type.equalsIgnoreCase("Pick up")){
                            if(isChecked) {
                                total_count++;
                                studentcounterno.setText(getResources().getString(R.string.no_of_students)+" : "+String.valueOf(total_count));
                                ContentValues value = new ContentValues();
                                value.put("In_Status", "1");
                                value.put("Out_Status", "1");
                                value.put("Out_Time", timing);
                                db.update("StudentLocationDetails", value, "user_id ='"+UserId+"' AND user_type ='"+UserType+"'",null);
                                Log.e("outstatus","1 user id"+UserId);
                            }
                            else {
                                total_count--;
                                studentcounterno.setText(getResources().getString(R.string.no_of_students)+" : "+String.valueOf(total_count));
                                ContentValues value = new ContentValues();
                                value.put("In_Status", "1");
                                value.put("Out_Status", "2");
                                value.put("Out_Time", timing);
                                db.update("StudentLocationDetails", value, "user_id ='"+UserId+"' AND user_type ='"+UserType+"'",null);
                                Log.e("outstatus","2 user id"+UserId);
                            }
                        }
                        else {
                            CheckedOnce = false;
                            if(isChecked) {
                                if(card_view.getAnimation()!=null && !card_view.getAnimation().hasEnded() && card_view.getAnimation().hasStarted()) {
                                    card_view.getAnimation().cancel();
                                    card_view.clearAnimation();
                                    startAnimation.setAnimationListener(null);
                                }
                                legend_tv.setVisibility(View.VISIBLE);
                                legend_tv.setText(getResources().getString(R.string.child_coming));
                                card_view.setBackgroundColor(getResources().getColor(R.color.roundgreen));

                                total_count++;
                                studentcounterno.setText(getResources().getString(R.string.no_of_students_to_drop)+" : "+String.valueOf(total_count));
                                ContentValues value = new ContentValues();
                                value.put("Status", "1");
                                value.put("In_Status", "1");
                                value.put("Out_Status", "0");
                                value.put("In_Time", timing);
                                db.update("StudentLocationDetails", value, "user_id ='"+UserId+"' AND user_type ='"+UserType+"'",null);
                            }
                            else {
                                if(card_view.getAnimation()!=null && !card_view.getAnimation().hasEnded() && card_view.getAnimation().hasStarted()) {
                                    card_view.getAnimation().cancel();
                                    card_view.clearAnimation();
                                    startAnimation.setAnimationListener(null);
                                }
                                legend_tv.setVisibility(View.VISIBLE);
                                legend_tv.setText(getResources().getString(R.string.child_not_coming));
                                card_view.setBackgroundColor(getResources().getColor(R.color.lightred));
                                total_count--;
                                studentcounterno.setText(getResources().getString(R.string.no_of_students_to_drop)+" : "+String.valueOf(total_count));
                                ContentValues value = new ContentValues();
                                value.put("Status", "4");
                                value.put("In_Status", "2");
                                value.put("Out_Status", "2");
                                db.update("StudentLocationDetails", value, "user_id ='"+UserId+"' AND user_type ='"+UserType+"'",null);

                            }
                        }
                    }
                });
                schoolabsentviewlayer.addView(l);
            }while (C.moveToNext());
        }
    }
    /**
     * Uploads stored attendance coordinates for the ids it is given, then finishes the trip much
     * like the success path of sendAttendanceToServer. retried is false on the first run and true
     * on the single retry.
     */
    private class sendNewLocationToServer extends AsyncTask {
        List<String> Arr_Student_Id = null;
        boolean retried = false;
        /**
         * Keeps a reference to the caller's list, so clearing Arr_Student_Id after success also
         * empties No_StudLoc_Student_Id.
         */
        public sendNewLocationToServer(List<String> studentIds){
            Arr_Student_Id = new ArrayList<>();
            Arr_Student_Id = studentIds;
        }
        /**
         * Runs postLocation off the main thread. Any exception is only printed, and onPostExecute
         * then reads whatever locationResponse holds.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            try {
                postLocation(Arr_Student_Id);
            }catch (Exception je){je.printStackTrace();}
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // On '1' for a pick-up trip, records a Completed row in Trip_Status with the RouteId
            // from TRIP_TYPE, resets Config.Current_Student and starts the arrival/departure task.
            // Other trips close the user_id '0' row and go on to the next Status '1' stop, or
            // finish when none is left.
            if(locationResponse.equals("1")){
                Arr_Student_Id.clear();
                if(Trip_Type.equalsIgnoreCase("Pick Up")){
                    String Route_Id = "";
                    Cursor C1 = db.rawQuery("SELECT * FROM TRIP_TYPE",null);
                    if(C1.getCount()!=0){
                        C1.moveToFirst();
                        Route_Id = C1.getString(C1.getColumnIndex("RouteId"));
                    }
                    ContentValues value = new ContentValues();
                    value.put("Date", Today);
                    value.put("Trip_type", Trip_Type);
                    value.put("RouteId", Route_Id);
                    value.put("Status","Completed");
                    db.insert("Trip_Status", null, value);
                    Config.Current_Student = 0;
                    Toast.makeText(SchoolLocationPopUpActivity.this, getResources().getString(R.string.mark_sucess), Toast.LENGTH_SHORT).show();
                    try {
                        new SendArrivalDepartureToServer().execute();
                    }catch (Exception je){}
                }
                else {
                    ContentValues value= new ContentValues();
                    value.put("Status", "2");
                    value.put("In_Status", "1");
                    value.put("Out_Status", "1");
                    // The user_id '0' row is set to Status '2' before the next-stop query, so that
                    // query does not return it as a Status '1' stop.
                    db.update("StudentLocationDetails", value, "user_id ='0'", null);
                    // The first row the query returns becomes the next stop. Its stop_number goes
                    // into Config.Current_Student, and the location service restarts in the
                    // foreground before navigation starts.
                    Cursor cursor = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);
                    if (cursor.getCount() != 0) {
                        cursor.moveToFirst();
                        Config.Current_Student = cursor.getInt(cursor.getColumnIndex("stop_number"));
                        String latitude = cursor.getString(cursor.getColumnIndex("latitude"));
                        String langitude = cursor.getString(cursor.getColumnIndex("langitude"));
                        SendLocationDataService.locationcheck = false;
                        Intent serviceIntent = new Intent(SchoolLocationPopUpActivity.this, SendLocationDataService.class);
                        ContextCompat.startForegroundService(SchoolLocationPopUpActivity.this, serviceIntent);
                        String location = latitude + "," + langitude;
                        initFloating();
                    } else {
                        // No Status '1' rows are left, so the trip is over. This activity is
                        // finished, and from API 16 every activity below it in the task is
                        // finished as well.
                        Toast.makeText(SchoolLocationPopUpActivity.this, getResources().getString(R.string.trip_completed), Toast.LENGTH_SHORT).show();
                        finish();
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            finishAffinity();
                        }
                    }
                }
            }
            else{
                // On failure, the upload is tried once more, off the main thread as the first.
                Toast.makeText(SchoolLocationPopUpActivity.this,getResources().getString(R.string.loc_fail), Toast.LENGTH_SHORT).show();
                if(!retried) {
                    sendNewLocationToServer again = new sendNewLocationToServer(Arr_Student_Id);
                    again.retried = true;
                    again.execute();
                }
            }
        }
    }
    /**
     * Posts the stored attendance coordinates for the given user_ids and puts the result code into
     * locationResponse. Runs on whichever thread calls it.
     */
    private void postLocation(List<String> studentIds) {
        Log.e("PostLocationHere","Here");
        Cursor C;
        List<String> Arr_Student_Id = new ArrayList<>();
        Log.e("Size",String.valueOf(studentIds));
        // Turns the list's text form into an SQL list: [7, 9] becomes (7, 9), which the IN clause
        // below uses.
        String stu_ids = (studentIds.toString().replace("[", "(")).replace("]", ")");
        String Student_Id = "";
        String latitude = "";
        String longitude = "";
        StringBuffer StId = new StringBuffer();
        StringBuffer Lat = new StringBuffer();
        StringBuffer lang = new StringBuffer();
        // Reads only boarded students (In_Status 1). Their AttendanceLat and AttendnceLong columns
        // are joined in cursor order, so the n-th id, latitude and longitude match.
        C = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE user_id IN "+ stu_ids + " AND In_Status=1", null);
        if (C.getCount() != 0) {
            C.moveToFirst();
            do {
                StId.append(C.getString(C.getColumnIndex("user_id")));
                Log.e("DevStudentId",C.getString(C.getColumnIndex("user_id")));
                StId.append(",");
                Lat.append(C.getString(C.getColumnIndex("AttendanceLat")));
                Log.e("DevLat",C.getString(C.getColumnIndex("AttendanceLat")));
                Lat.append(",");
                lang.append(C.getString(C.getColumnIndex("AttendnceLong")));
                Log.e("DevLong",C.getString(C.getColumnIndex("AttendnceLong")));
                lang.append(",");
            } while (C.moveToNext());
            C.close();
            // When no row matches, the three fields stay '' and are posted empty.
            Student_Id = StId.substring(0, StId.length() - 1);
            latitude = Lat.substring(0, Lat.length() - 1);
            longitude = lang.substring(0, lang.length() - 1);
        }
        String Location_Reply = null;
        try {
            Log.e("LocationApi", Config.ip+"Attendance_api/updateStudentLocation"+ "student_id=" + URLEncoder.encode(Student_Id,"UTF-8") + "&latitude=" + URLEncoder.encode(latitude,"UTF-8") + "&longitude=" + URLEncoder.encode(longitude,"UTF-8") + "&driver_name=" + URLEncoder.encode(DRIVER_NAME,"UTF-8"));
            JSONObject json = new JSONObject();
            json.put("student_id", URLEncoder.encode(Student_Id,"UTF-8"));
            json.put("latitude", URLEncoder.encode(latitude,"UTF-8"));
            json.put("longitude", URLEncoder.encode(longitude,"UTF-8"));
            // driver_name is the DRIVER_NAME value read from DRIVER_LOGIN in onCreate.
            json.put("driver_name", URLEncoder.encode(DRIVER_NAME,"UTF-8"));
            Location_Reply = cc.oKHttpPost("Attendance_api/updateStudentLocation", json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
        Log.e("ChangeLocation", String.valueOf(Location_Reply));
        Log.e("Json", String.valueOf(Location_Reply));
        if (Location_Reply != null) {
            try {
                JSONObject jsonObject = new JSONObject(Location_Reply);
                locationResponse = jsonObject.getString("responsecode");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }
    }
    /**
     * Loads a fresh blink on each call and stores it in startAnimation, replacing the reference to
     * any earlier card's blink.
     */
    public void startBlinkingAnimation(View view)
    {
        startAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blinking_animation);
        view.startAnimation(startAnimation);
    }
    /**
     * Loads the submit button's blink and keeps it in startSUBMITAnimation, so the click handler
     * can test it and cancel it.
     */
    public void startSUBMITBTNBlinkingAnimation(View view)
    {
        startSUBMITAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blinking_animation);
        view.startAnimation(startSUBMITAnimation);
    }
    /**
     * Main upload task, started from the submit handler. It shows the progress dialog, runs
     * postAttendance off the main thread, then picks the next step from response and
     * No_StudLoc_Student_Id.
     */
    private class sendAttendanceToServer extends AsyncTask {
        @Override
        protected void onPreExecute() {
            showProgressDialog(getResources().getString(R.string.mark_attendance));
        }
        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // Exceptions are only printed, so a failed upload still reaches onPostExecute with
                // response unchanged.
                postAttendance();

            }catch (Exception je){je.printStackTrace();}
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The dialog is closed before any branch runs; each follow-up task shows it again
            // through showProgressDialog.
            closeProgressbars();
            // Success with no missing coordinates. Pick-up trips record Completed in Trip_Status
            // and end the trip. Other trips go on to the next Status '1' stop, or end through the
            // arrival/departure task when none is left.
            if (response.equals("1")) {
                if(No_StudLoc_Student_Id.isEmpty()) {
                    if (Trip_Type.equalsIgnoreCase("Pick Up")) {
                        String Route_Id = "";
                        // The Completed row stores the trip type text and the RouteId of the first
                        // TRIP_TYPE row, or '' when that table is empty.
                        Cursor C1 = db.rawQuery("SELECT * FROM TRIP_TYPE",null);
                        if(C1.getCount()!=0){
                            C1.moveToFirst();
                            Route_Id = C1.getString(C1.getColumnIndex("RouteId"));
                        }
                        ContentValues value = new ContentValues();
                        value.put("Date", Today);
                        value.put("Trip_type", Trip_Type);
                        value.put("RouteId", Route_Id);
                        value.put("Status","Completed");
                        db.insert("Trip_Status", null, value);
                        Config.Current_Student = 0;
                        Toast.makeText(SchoolLocationPopUpActivity.this, getResources().getString(R.string.mark_sucess), Toast.LENGTH_SHORT).show();
                        try {
                            new SendArrivalDepartureToServer().execute();
                        }catch (Exception je){}
                    } else {
                        ContentValues value= new ContentValues();
                        value.put("Status", "2");
                        value.put("In_Status", "1");
                        value.put("Out_Status", "1");
                        db.update("StudentLocationDetails", value, "user_id ='0'", null);
                        Cursor C1 = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);
                        if (C1.getCount() != 0) {
                            C1.moveToFirst();
                            Config.Current_Student = C1.getInt(C1.getColumnIndex("stop_number"));
                            String latitude = C1.getString(C1.getColumnIndex("latitude"));
                            String langitude = C1.getString(C1.getColumnIndex("langitude"));
                            SendLocationDataService.locationcheck = false;
                            Intent serviceIntent = new Intent(SchoolLocationPopUpActivity.this, SendLocationDataService.class);
                            ContextCompat.startForegroundService(SchoolLocationPopUpActivity.this, serviceIntent);
                            String loc = latitude + "," + langitude;
                            initFloating();
                        } else {
                            new SendArrivalDepartureToServer().execute();
                        }
                    }
                }
                else {
                    // Success, but some students lack coordinates. Pick-up trips post their stored
                    // attendance coordinates first. Other trips skip that step and move straight
                    // to the next stop, with a trip_completed toast when none is left.
                    if(Trip_Type.equalsIgnoreCase("Pick Up")) {
                        new sendNewLocationToServer(No_StudLoc_Student_Id).execute();
                    }
                    else {
                        ContentValues value= new ContentValues();
                        value.put("Status", "2");
                        value.put("In_Status", "1");
                        value.put("Out_Status", "1");
                        db.update("StudentLocationDetails", value, "user_id ='0'", null);
                        Cursor C1 = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);
                        if (C1.getCount() != 0) {
                            C1.moveToFirst();
                            Config.Current_Student = C1.getInt(C1.getColumnIndex("stop_number"));
                            String latitude = C1.getString(C1.getColumnIndex("latitude"));
                            String langitude = C1.getString(C1.getColumnIndex("langitude"));
                            SendLocationDataService.locationcheck = false;
                            Intent serviceIntent = new Intent(SchoolLocationPopUpActivity.this, SendLocationDataService.class);
                            ContextCompat.startForegroundService(SchoolLocationPopUpActivity.this, serviceIntent);
                            String loc = latitude + "," + langitude;
                            initFloating();
                        } else {
                            Toast.makeText(SchoolLocationPopUpActivity.this, getResources().getString(R.string.trip_completed), Toast.LENGTH_SHORT).show();
                            new SendArrivalDepartureToServer().execute();
                        }
                    }
                }
            } else {
                // Upload failed. A pick-up trip shows an alert and stays on this screen, so the
                // driver can press submit again. A drop trip saves each In_Status '1' row into
                // StudentAttendance with coordinates '0' and Status '1', In '1', Out '0', starts
                // AttendanceMarkingService, and carries on to the next stop as the success path
                // does.
                if(Trip_Type.equalsIgnoreCase("Pick Up")) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(SchoolLocationPopUpActivity.this);
                    builder.setTitle(getResources().getString(R.string.Alert));
                    builder.setMessage(getResources().getString(R.string.mark_failed));
                    builder.setCancelable(true);
                    builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    builder.setIcon(R.mipmap.alert);
                    builder.create().show();
                }
                else {
                    Cursor cursor = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE user_id != 0 AND In_Status='1'", null);
                    if(cursor.getCount()!=0) {
                        cursor.moveToFirst();
                        do {
                            ContentValues value = new ContentValues();
                            value.put("student_name", cursor.getString(cursor.getColumnIndex("student_name")));
                            value.put("user_id", cursor.getString(cursor.getColumnIndex("user_id")));
                            value.put("user_type", cursor.getString(cursor.getColumnIndex("user_type")));
                            value.put("Bus_id", Bus_Id);
                            value.put("Driver_id", Driver_Id);
                            value.put("Trip_Type", Trip_Type);
                            value.put("photo", cursor.getString(cursor.getColumnIndex("photo")));
                            value.put("Latitude", "0");
                            value.put("Longitude", "0");
                            value.put("Status", "1");
                            value.put("In_Status", "1");
                            value.put("Out_Status", "0");
                            db.insert("StudentAttendance", null, value);
                        } while (cursor.moveToNext());
                    }
                    Intent serviceIntent = new Intent(SchoolLocationPopUpActivity.this, AttendanceMarkingService.class);
                    startService(serviceIntent);
                    ContentValues value= new ContentValues();
                    value.put("Status", "2");
                    value.put("In_Status", "1");
                    value.put("Out_Status", "1");
                    db.update("StudentLocationDetails", value, "user_id ='0'", null);
                    Cursor C1 = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);
                    if(C1.getCount()!=0) {
                        C1.moveToFirst();
                        Config.Current_Student = C1.getInt(C1.getColumnIndex("stop_number"));
                        String latitude = C1.getString(C1.getColumnIndex("latitude"));
                        String langitude = C1.getString(C1.getColumnIndex("langitude"));
                        SendLocationDataService.locationcheck = false;
                        Intent serviceIntent1 = new Intent(SchoolLocationPopUpActivity.this, SendLocationDataService.class);
                        ContextCompat.startForegroundService(SchoolLocationPopUpActivity.this, serviceIntent1);
                        String loc = latitude + "," + langitude;
                        initFloating();
                    }
                    else {
                        Toast.makeText(SchoolLocationPopUpActivity.this, getResources().getString(R.string.trip_completed), Toast.LENGTH_SHORT).show();
                        new SendArrivalDepartureToServer().execute();
                    }
                }
            }
        }
    }
    /**
     * Uploads the rows kept in StudentAttendance through postRemaingAttendance. On '1' it clears
     * StudentAttendance and StudentLocationDetails and ends the trip. Otherwise it shows a
     * non-cancelable alert whose OK button runs a new instance of this task, so it repeats until
     * the server answers '1'.
     */
    private class sendRemaingAttendanceToServer extends AsyncTask {
        @Override
        protected void onPreExecute() {
            showProgressDialog(getResources().getString(R.string.mark_reming_Student));
        }
        @Override
        protected Object doInBackground(Object[] params) {
            try {
                postRemaingAttendance();
            }catch (Exception je){je.printStackTrace();}
            return null;
        }
        @Override
        protected void onPostExecute(Object result) {
            closeProgressbars();
            if(responseCode.equals("1")){
                Toast.makeText(SchoolLocationPopUpActivity.this, getResources().getString(R.string.mark_sucess), Toast.LENGTH_SHORT).show();
                // Both tables are emptied only after the server accepts the rows, so a failed
                // attempt keeps them for the retry.
                db.delete("StudentAttendance", null,
                        null);
                db.delete("StudentLocationDetails", null,
                        null);
                try {
                    new SendArrivalDepartureToServer().execute();
                }catch (Exception je){}
            }
            else{
                Log.e("Response",responseCode);
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(SchoolLocationPopUpActivity.this);
                builder.setTitle(getResources().getString(R.string.Alert));
                builder.setMessage(getResources().getString(R.string.few_notUpdated));
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        new sendRemaingAttendanceToServer().execute();
                    }
                });
                builder.setIcon(R.mipmap.alert);
                builder.create().show();
                Toast.makeText(SchoolLocationPopUpActivity.this, getResources().getString(R.string.few_notUpdated), Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Final task of a trip. It posts the arrival/departure times and the driver's attendance, then
     * on the main thread resets Config.Current_Student, deletes TRIP_TYPE, StudentLocationDetails,
     * StudentAttendance and ArrivalStatus, and finishes every activity in the task. The clean-up
     * runs whatever the posts returned, since doInBackground only prints exceptions.
     */
    private class SendArrivalDepartureToServer extends AsyncTask{
        @Override
        protected void onPreExecute() {
            showProgressDialog(getResources().getString(R.string.ending_trip));
        }
        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // Both calls share one try block, so an exception in postArrivalDeparture skips
                // markdriverAttendance.
                postArrivalDeparture();
                markdriverAttendance();
            }catch (Exception je){je.printStackTrace();}
            return null;
        }
        @Override
        protected void onPostExecute(Object result) {
            closeProgressbars();
            Config.Current_Student=0;
            db.delete("TRIP_TYPE", null,
                    null);
            db.delete("StudentLocationDetails", null,
                    null);
            db.delete("StudentAttendance", null,
                    null);
            db.delete("ArrivalStatus", null,
                    null);
            finishAffinity();
        }
    }
    /**
     * Sends the driver's clock-out only when DriverAttendance has a row for Today and Driver_Id
     * with Status 'Sent'; without such a row nothing is sent. in_time is that row's InTime, and
     * both statuses are '1'. out_time is now in 24-hour 'HH:mm:ss', for example '14:05:30', sent
     * as '14%3A05%3A30'.
     */
    public void markdriverAttendance(){
        try {
            Log.e("Inside DriverAttendance", "Here");
            Cursor c1 = db.rawQuery("SELECT * FROM DriverAttendance WHERE Date='" + Today + "' AND DriverId='" + Driver_Id + "' AND Status='Sent'", null);
            if(c1.getCount()!=0){
                 String Current_Time = "";
                c1.moveToFirst();
                 Current_Time = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date()).toString();
                String In_Time = c1.getString(c1.getColumnIndex("InTime"));
                String Out_Time = Current_Time;
                String In_Status = "1";
                String Out_Status = "1";
                try {
                    JSONObject json = new JSONObject();
                    json.put("att_date", Today);
                    json.put("emp_id", Driver_Id);
                    json.put("in_status", In_Status);
                    json.put("in_time", URLEncoder.encode(In_Time, "UTF-8"));
                    json.put("out_status", Out_Status);
                    json.put("out_time", URLEncoder.encode(Out_Time, "UTF-8"));
                    String DriverAttendance_Reply = cc.oKHttpPost("Attendance_api/staffAttendance", json.toString());
                    Log.e("DriverAttendance_Url", DriverAttendance_Reply);
                    if (DriverAttendance_Reply != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(DriverAttendance_Reply);
                            String replyCode =(jsonObject.getString("responsecode"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.e("ServiceHandler", "Couldn't get any data from the url");
                    }
                } catch (Exception e) {
                    Log.e("THis Exception",e.getMessage());
                    e.printStackTrace();
                }
            }
        }catch (Exception e){e.printStackTrace();}
    }
    /**
     * From API 23, when draw-over-apps permission is missing, it opens that settings page instead
     * of starting navigation, and this screen stays open. With the permission, or below API 23, it
     * calls startFloating.
     */
    private void initFloating() {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                //Draw over apps permission not allowed,we will request user to allow this permission.
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())), OVERLAY_PER);
            } else {
                startFloating();
            }
        }
        else startFloating();
    }
    /**
     * Sends the driver toward the first Status '1' row. When the 'AppSetting' preference is
     * 'Matrix' (its value when unset), it opens TripManualActivtiy. Any other value sets
     * Config.GoogleMapScreen, starts two floating services and opens driving navigation in the
     * maps app, falling back to TripManualActivtiy when the coordinates are unusable.
     */
    private void startFloating() {
        Cursor cursor = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);
        String latitude = "",langitude = "",location= "";
        if(cursor.getCount()!=0) {
            cursor.moveToFirst();
            Config.Current_Student = cursor.getInt(cursor.getColumnIndex("stop_number"));
            latitude = cursor.getString(cursor.getColumnIndex("latitude"));
            langitude = cursor.getString(cursor.getColumnIndex("langitude"));
            // location is latitude and langitude joined by a comma, for example '10.5,20.25'. It
            // stays '' when there is no Status '1' row.
            location = latitude + "," + langitude;
        }
        SharedPreferences sp = getApplicationContext().getSharedPreferences(AppSettingPreference, MODE_PRIVATE);
        String type = sp.getString("AppSetting","Matrix");
        if(type.equalsIgnoreCase("Matrix")) {
            Intent intent = new Intent(SchoolLocationPopUpActivity.this, TripManualActivtiy.class);
            intent.putExtra("location", location);
            startActivity(intent);
            finish();
        }
        else {
            Config.GoogleMapScreen = "true";
            // The coordinates are used only when latitude is neither 'null' nor '' and langitude
            // is neither '0.00' nor ''.
            if (!latitude.equals("null") && !latitude.equals("") && !langitude.equals("0.00") && !langitude.equals("")) {
                startService(new Intent(SchoolLocationPopUpActivity.this, FloatService.class));
                startService(new Intent(SchoolLocationPopUpActivity.this, AlertFloatService.class));
                if (isGoogleMapsInstalled()) {
                    // mode=d asks for driving directions. The new-task and clear-task flags start
                    // the maps app in its own task, and this activity is then finished.
                    Uri gmmIntentUri = Uri.parse("google.navigation:q=" + location + "&mode=d");
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mapIntent);
                    finish();
                } else {
                    try {
                        // Without the maps app, its store page opens through the market scheme, or
                        // through the web page when no app handles that scheme. This activity is
                        // not finished in that case.
                        String appPackageName = "com.google.android.apps.maps";
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException e) {
                        String appPackageName = "com.google.android.apps.maps";
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }

            } else {
                Toast.makeText(SchoolLocationPopUpActivity.this, getResources().getString(R.string.no_location), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(SchoolLocationPopUpActivity.this, TripManualActivtiy.class);
                intent.putExtra("location", location);
                startActivity(intent);
                finish();
            }
        }
    }
    /**
     * getApplicationInfo throws NameNotFoundException when the package is not installed, and that
     * exception becomes false.
     */
    public boolean isGoogleMapsInstalled() {
        try {
            getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /**
     * Clears the keep-screen-on flag set in onCreate once the activity is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    /**
     * Shows the progress loader. The message is set only when the loader is first created, so
     * later calls show the first message again.
     */
    private void showProgressDialog(String msg) {
        if (authProgressDialog == null) {
            authProgressDialog = new ProgressDialog(this);
            authProgressDialog.setMessage(msg);
            authProgressDialog.setIndeterminate(false);
            authProgressDialog.setCancelable(false);
        }
        authProgressDialog.show();
    }
    /**
     * Closes the progress loader if it is showing.
     */
    private void closeProgressbars() {

        if (authProgressDialog != null && authProgressDialog.isShowing()) {

            dismissWithCheck(authProgressDialog);

        }
    }

    /**
     * Dismisses only when the dialog is showing and, if its base context is an activity, that
     * activity is not finishing (and from API 17 not destroyed). Dismissing a dialog whose
     * activity window is gone can throw. The cast assumes the dialog's context is a
     * ContextWrapper.
     */
    public void dismissWithCheck(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            Context baseContext = ((ContextWrapper) dialog.getContext()).getBaseContext();
            if (baseContext instanceof Activity) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                    if (!((Activity) baseContext).isFinishing() && !((Activity) baseContext).isDestroyed()) {
                        dismissWithTryCatch(dialog);
                    }
                }
                else{
                    if(!((Activity) baseContext).isFinishing()){
                        dismissWithTryCatch(dialog);
                    }
                }
            } else
                dismissWithTryCatch(dialog);
        }
    }
    /**
     * Final guard: any exception from dismiss, including IllegalArgumentException for a window
     * that is no longer attached, is swallowed.
     */
    public void dismissWithTryCatch(Dialog dialog) {
        try {
            dialog.dismiss();
        } catch (final IllegalArgumentException e) {
            // Do nothing.
        } catch (final Exception e) {

        }
    }
}
