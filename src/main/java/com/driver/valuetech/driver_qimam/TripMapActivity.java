/*
 * Runs the in-trip screen for a bus driver. It hosts a map fragment and a lower fragment, and
 * shows two lists built from local SQLite cursors: a horizontal strip of student cards and a
 * vertical column of stop numbers. onCreate reads the driver, bus and trip type from local tables
 * into fields that both adapters and the dialog handlers use. Tapping a card opens an attendance
 * dialog whose buttons write status values into StudentAttendance and StudentLocationDetails,
 * start AttendanceMarkingService, then pick the next stop still at Status '1' and relaunch this
 * activity with its coordinates. Config.Current_Student, a 1-based stop number shared through
 * Config, decides which rows count as current, passed or upcoming, and
 * SendArrivalDepartureToServer closes a drop trip once no stop is left.
 */
package com.driver.valuetech.driver_qimam;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.driver.valuetech.driver_qimam.DB.DatabaseAdapter;
import com.driver.valuetech.driver_qimam.Service.AttendanceMarkingService;
import com.driver.valuetech.driver_qimam.Service.SendLocationDataService;
import com.driver.valuetech.driver_qimam.commonclass.CommonClass;
import com.driver.valuetech.driver_qimam.commonclass.Config;
import com.driver.valuetech.driver_qimam.libs.CursorRecyclerViewAdapter;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TripMapActivity extends AppCompatActivity {

    /**
     * Layout containers found in onCreate. The view with id frameing1 receives the MapsActivity
     * fragment and frame2 receives TripMapBelow; both are filled by replace transactions, so any
     * fragment already there is swapped out.
     */
    LinearLayout frame1;
    RelativeLayout frame2;
    LinearLayout frame3;
    /**
     * recyclerView holds the horizontal student cards (recyc_view_stdent), fed by the union
     * cursor. recyclerView2 holds the vertical stop numbers (recyc_view), fed by
     * StudentLocationDetails alone, so rows from StudentOnLeaveDetail appear only in the
     * horizontal strip.
     */
    RecyclerView recyclerView;
    RecyclerView recyclerView2;
    RecyclerView.Adapter adapter;
    RecyclerView.Adapter adapter2;
    RecyclerView.LayoutManager layoutManager;
    RecyclerView.LayoutManager layoutManager2;
    /**
     * A single writable database handle opened in onCreate. Every read and write in this class
     * goes through it, including the calls made from SendArrivalDepartureToServer's background
     * thread.
     */
    DatabaseAdapter dbh;
    SQLiteDatabase db;
    /**
     * Holds the blinking animation most recently started by startBlinkingAnimation.
     * RecyclerViewAdapter2 checks this one shared instance when it stops blinking on rows that are
     * no longer current, so only the latest blink is tracked.
     */
    Animation startAnimation;
    LocationCheck lc;
    CommonClass cc;
    /**
     * Result of the last location-setting check. It is read again in onStart, so the alert appears
     * again whenever the screen returns with location still off.
     */
    boolean locmode = false;

    /**
     * Trip type from the first TRIP_TYPE row, compared without case against "Drop" and "Pick Up".
     * A value that matches neither takes the non-Drop branches in the adapters but the non-"Pick
     * Up" branches in the dialog. It stays empty when the table has no rows.
     */
    String Trip_Type = "";
    /**
     * Driver and bus details copied from the first DRIVER_LOGIN row. They remain empty strings
     * when that table is empty, and Bus_Id and Driver_Id are written into each StudentAttendance
     * row this screen inserts.
     */
    String Driver_Id = "";
    String Bus_Id = "";
    String DRIVER_NAME = "";
    String BUS_NO = "";
    /**
     * Set only by postArrivalDeparture on the background thread and read in onPostExecute. It
     * changes only when the server reply parses as JSON that holds a "responsecode" field.
     */
    String responseCode = "";
    /**
     * Today is formatted as yyyy-MM-dd with Locale.ENGLISH, so its digits stay ASCII whatever the
     * device locale. It is the date sent to the server and the key used to find the driver's
     * attendance row. Month holds the full English month name and is written to the log.
     */
    String Today = "";
    String Month = "";
    String PICKROUTE = "";
    String DROPROUTE = "";
    /**
     * Zero-based index of the current stop, computed as Config.Current_Student minus one. With
     * Config.Current_Student at 3 this holds 2, so the row with stop_number 3 counts as current,
     * lower numbers as passed and higher ones as upcoming.
     */
    int Current_Student = 0;
    /**
     * The attendance dialog last shown. onPause, onStop and onDestroy dismiss it so it is not left
     * attached to a window that is going away.
     */
    AlertDialog attendanceDialog;
    /**
     * Cursor over students on the route and students on leave. It is kept in a field because the
     * horizontal adapter reads from it for as long as the list is shown.
     */
    Cursor RecycleCursor;

    /**
     * Builds the screen in a fixed order: the database and helpers first, then the two fragments,
     * then the driver and trip-type fields, and last the two adapters, whose bind code reads
     * Trip_Type and Current_Student.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_map);
        // The portrait_only resource boolean decides whether orientation is locked. On
        // configurations where it is false, the screen may rotate.
        if (this.getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        dbh = new DatabaseAdapter(this);
        db = dbh.getWritableDatabase();

        cc = new CommonClass(this);
        lc = new LocationCheck(this);

        // Marks this screen as the one in front through the shared Config field. onStart and
        // onResume set the same value again each time the activity comes back.
        Config.ScreenType = "MapScreen";

        Intent i = getIntent();
        Bundle b = i.getExtras();
        // The launching intent must carry extras. Its "location" string is passed unchanged to the
        // map fragment, and the handlers below build it as latitude + "," + longitude, for example
        // "12.5,40.25".
        String location = b.getString("location");

        // The check runs once on creation when location is off. It does not stop the rest of
        // onCreate from building the screen.
        locmode = CommonClass.isLocationEnabled();
        if (locmode == false) {
            cc.showGPSSettingsAlert();
        }

        frame1 = findViewById(R.id.frameing1);
        frame2 = findViewById(R.id.frame2);
        frame3 = findViewById(R.id.frame3);

        recyclerView2 = findViewById(R.id.recyc_view);
        recyclerView = findViewById(R.id.recyc_view_stdent);

        // Replaces whatever is in frameing1 with a new MapsActivity fragment carrying the location
        // argument. commit only schedules the transaction, so the fragment is attached after
        // onCreate goes on.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new MapsActivity();
        Bundle bundle = new Bundle();
        bundle.putString("location", location);
        fragment.setArguments(bundle);
        ft.replace(R.id.frameing1, fragment);
        ft.commit();

        // Reads only the first DRIVER_LOGIN row; any further rows are ignored. The cursor is
        // closed right away because only the four strings are kept.
        Cursor myCursor = db.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
        if (myCursor.getCount() != 0) {
            myCursor.moveToFirst();
            Driver_Id = myCursor.getString(myCursor.getColumnIndex("DRIVER_ID"));
            Bus_Id = myCursor.getString(myCursor.getColumnIndex("BUS_ID"));
            DRIVER_NAME = myCursor.getString(myCursor.getColumnIndex("DRIVER_NAME"));
            BUS_NO = myCursor.getString(myCursor.getColumnIndex("BUS_NO"));
        }
        myCursor.close();

        // Follows the same pattern for the trip type: first row only, and an empty string when
        // there is none.
        Cursor tripTypeCursor = db.rawQuery("SELECT * FROM TRIP_TYPE", null);
        if (tripTypeCursor.getCount() != 0) {
            tripTypeCursor.moveToFirst();
            Trip_Type = tripTypeCursor.getString(tripTypeCursor.getColumnIndex("TripType"));
        }
        tripTypeCursor.close();

        // The lower frame gets a fresh TripMapBelow fragment, committed the same way as the map
        // fragment.
        FragmentTransaction ft2 = getSupportFragmentManager().beginTransaction();
        ft2.replace(R.id.frame2, new TripMapBelow());
        ft2.commit();

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Today = df.format(new Date());
        Calendar c = Calendar.getInstance();
        SimpleDateFormat month = new SimpleDateFormat("MMMM", Locale.ENGLISH);
        Month = month.format(c.getTime());
        Log.e("Today", Month);

        // This cursor is handed to adapter2 and must stay open while that list is shown. When
        // StudentLocationDetails is empty, the stop column gets no adapter and a toast is shown
        // instead.
        Cursor stopCursor = db.rawQuery("SELECT * FROM StudentLocationDetails", null);
        if (stopCursor.getCount() != 0) {
            stopCursor.moveToFirst();
            // use a linear layout manager
            layoutManager2 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            recyclerView2.setLayoutManager(layoutManager2);

            adapter2 = new RecyclerViewAdapter2(this, stopCursor);
            recyclerView2.setAdapter(adapter2);

            // Converts the shared 1-based stop number to a zero-based list index, and scrolling to
            // it brings the current stop into view. With Config.Current_Student at 1, the list
            // scrolls to position 0.
            Current_Student = Config.Current_Student;
            Current_Student = Current_Student - 1;
            Log.e("Current Student", String.valueOf(Current_Student));

            recyclerView2.scrollToPosition(Current_Student);
            adapter2.notifyDataSetChanged();
        } else {
            Toast.makeText(this, this.getResources().getString(R.string.school), Toast.LENGTH_SHORT).show();
        }
        // Combines students still on the route with students on leave and sorts them by
        // stop_number under the alias SN, so leave rows sit in stop order among the others. Both
        // SELECT * parts must give the same number of columns for UNION ALL to run. Rows that
        // share a stop number have no defined order between them.
        RecycleCursor = db.rawQuery("SELECT *,stop_number AS SN FROM StudentLocationDetails UNION ALL SELECT *,stop_number AS SN FROM StudentOnLeaveDetail ORDER BY SN", null);
        if (RecycleCursor.getCount() != 0) {

            RecycleCursor.moveToFirst();
            Log.e("CursorCount", String.valueOf(RecycleCursor.getCount()));
            // use a linear layout manager
            layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);

            // The union cursor becomes the adapter's data. notifyDataSetChanged right after
            // setAdapter only asks for a full rebind.
            adapter = new RecyclerViewAdapter(this, RecycleCursor);
            recyclerView.setAdapter(adapter);

            // Repeats the same conversion so the horizontal strip also scrolls to the current
            // stop, whether or not the stop column got an adapter.
            Current_Student = Config.Current_Student;
            Current_Student = Current_Student - 1;
            Log.e("Current Student", String.valueOf(Current_Student));

            recyclerView.scrollToPosition(Current_Student);

            adapter.notifyDataSetChanged();
        } else {
            Toast.makeText(this, this.getResources().getString(R.string.school), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Binds one card per row of the union cursor. Colours depend on Trip_Type and the
     * In_Status/Out_Status pair, and the connector lines depend on the row's place relative to
     * Current_Student. A tap on a card opens the attendance dialog, whose buttons update the
     * database and move the trip to its next stop.
     */
    private class RecyclerViewAdapter extends CursorRecyclerViewAdapter<RecyclerViewAdapter.ViewHolder> {

        public RecyclerViewAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.studentdata_card_view, parent, false);
            return new ViewHolder(itemView);

        }

        @Override
        public void onBindViewHolder(ViewHolder holder, Cursor cursor) {

            // Every column is read through getColumnIndex, so both tables in the union must
            // provide these names. Student_no keeps the printed 1-based stop number, while Stop is
            // turned into a zero-based index below.
            final String StudentId = cursor.getString(cursor.getColumnIndex("user_id"));
            final String StudentName = cursor.getString(cursor.getColumnIndex("student_name"));
            final String StudentImage = cursor.getString(cursor.getColumnIndex("photo"));
            final String inStatus = cursor.getString(cursor.getColumnIndex("In_Status"));
            final String outStatus = cursor.getString(cursor.getColumnIndex("Out_Status"));
            final int Student_no = cursor.getInt(cursor.getColumnIndex("stop_number"));
            int Stop = cursor.getInt(cursor.getColumnIndex("stop_number"));
            final String Street_Name = cursor.getString(cursor.getColumnIndex("Street_Name"));
            final String Landmark = cursor.getString(cursor.getColumnIndex("Landmark"));
            final String contact_num = cursor.getString(cursor.getColumnIndex("contact_num"));
            final String status = cursor.getString(cursor.getColumnIndex("Status"));
            final String user_type = cursor.getString(cursor.getColumnIndex("user_type"));
            Log.e("StudentName", StudentName);
            Log.e("STATUS", status);
            Log.e("InStatus", inStatus);
            Log.e("OutStatus", outStatus);


            // Made zero-based so it can be compared with Current_Student. stop_number 4 becomes 3,
            // which counts as current when Config.Current_Student is 4.
            Stop = Stop - 1;
            Log.e("Stop", String.valueOf(Stop));
            Log.e("Current Student", String.valueOf(Current_Student));
            // Pads to at least two digits: 4 prints as "04", 12 as "12" and 105 as "105".
            DecimalFormat df = new DecimalFormat("00");
            String stopNumberText = df.format(Student_no);
            holder.roundedtext.setText(stopNumberText);

            // On drop trips, only cards with In_Status "1" and Out_Status "0" (grey) or "1"
            // (green) stay enabled. Cards with In_Status "2", the pair "5"/"5" or any other values
            // are disabled, so tapping them opens no dialog.
            if (Trip_Type.equalsIgnoreCase("Drop")) {
                if (inStatus.equals("1") && outStatus.equals("0")) {
                    holder.outer.setEnabled(true);
                    holder.name_in_student_details.setTextColor(getResources().getColor(R.color.black));
                    holder.circleImage.setBorderColor(getResources().getColor(R.color.gray));
                    holder.textlinegrey.setBackground(getResources().getDrawable(R.drawable.linegrey));
                    holder.roundedtext.setBackground(getResources().getDrawable(R.drawable.rounded_corner_grey));
                    holder.circle_nametext.setBackground(getResources().getDrawable(R.drawable.rounded_corner_grey));
                    holder.roundedtext.setPadding(10, 10, 10, 10);
                    holder.outer.setBackgroundColor(getResources().getColor(R.color.bgColor));
                } else if (inStatus.equals("1") && outStatus.equals("1")) {
                    holder.outer.setEnabled(true);
                    holder.name_in_student_details.setTextColor(getResources().getColor(R.color.black));
                    holder.circleImage.setBorderColor(getResources().getColor(R.color.darkgreen));
                    holder.textlinegrey.setBackground(getResources().getDrawable(R.drawable.linegreen));
                    holder.roundedtext.setBackground(getResources().getDrawable(R.drawable.rounded_corner_green));
                    holder.circle_nametext.setBackground(getResources().getDrawable(R.drawable.rounded_corner_green));
                    holder.roundedtext.setPadding(10, 10, 10, 10);
                    holder.outer.setBackgroundColor(getResources().getColor(R.color.bgColor));
                } else if (inStatus.equals("2")) {
                    holder.outer.setEnabled(false);
                    holder.name_in_student_details.setTextColor(getResources().getColor(R.color.black));
                    holder.circleImage.setBorderColor(getResources().getColor(R.color.sos));
                    holder.textlinegrey.setBackground(getResources().getDrawable(R.drawable.linered));
                    holder.roundedtext.setBackground(getResources().getDrawable(R.drawable.rounded_corner_red));
                    holder.circle_nametext.setBackground(getResources().getDrawable(R.drawable.rounded_corner_red));
                    holder.roundedtext.setPadding(10, 10, 10, 10);
                    holder.outer.setBackgroundColor(getResources().getColor(R.color.bgColor));
                } else if (inStatus.equals("5") && outStatus.equals("5")) {
                    holder.outer.setEnabled(false);
                    holder.name_in_student_details.setTextColor(getResources().getColor(R.color.testcolor));
                    holder.circleImage.setBorderColor(getResources().getColor(R.color.sos));
                    holder.textlinegrey.setBackground(getResources().getDrawable(R.drawable.linered));
                    holder.roundedtext.setBackground(getResources().getDrawable(R.drawable.rounded_corner_red));
                    holder.circle_nametext.setBackground(getResources().getDrawable(R.drawable.rounded_corner_red));
                    holder.roundedtext.setPadding(10, 10, 10, 10);
                    holder.outer.setBackgroundColor(getResources().getColor(R.color.bgColor));
                } else {
                    holder.outer.setEnabled(false);
                    holder.name_in_student_details.setTextColor(getResources().getColor(R.color.black));
                    holder.circleImage.setBorderColor(getResources().getColor(R.color.red));
                    holder.roundedtext.setPadding(10, 10, 10, 10);
                    holder.textlinegrey.setBackground(getResources().getDrawable(R.drawable.linered));
                    holder.roundedtext.setBackground(getResources().getDrawable(R.drawable.rounded_corner_red));
                    holder.circle_nametext.setBackground(getResources().getDrawable(R.drawable.rounded_corner_red));
                    holder.roundedtext.setPadding(10, 10, 10, 10);
                    holder.outer.setBackgroundColor(getResources().getColor(R.color.bgColor));
                }

                // The connector lines follow the trip's progress. With Current_Student 2, the card
                // with Stop 2 gets a blue left line and a grey right line, and cards 0 and 1 get
                // both lines blue. Cards from 3 on get grey lines, or red ones when their statuses
                // are "5"/"5".
                if (Current_Student == Stop) {
                    holder.greylineleft.setBackground(getResources().getDrawable(R.drawable.lineblue));
                    holder.greylineright.setBackground(getResources().getDrawable(R.drawable.linegrey));
                } else if (Current_Student > Stop) {
                    holder.greylineleft.setBackground(getResources().getDrawable(R.drawable.lineblue));
                    holder.greylineright.setBackground(getResources().getDrawable(R.drawable.lineblue));
                } else {

                    if (inStatus.equals("5") && outStatus.equals("5")) {
                        holder.greylineleft.setBackgroundColor(getResources().getColor(R.color.red));
                        holder.greylineright.setBackgroundColor(getResources().getColor(R.color.red));

                    } else {
                        holder.greylineleft.setBackground(getResources().getDrawable(R.drawable.linegrey));
                        holder.greylineright.setBackground(getResources().getDrawable(R.drawable.linegrey));
                    }
                }

                Log.e("Student name", StudentName);

                // The first card has no line on its left and the last has none on its right. These
                // views are hidden here and never shown again, which works because a holder is
                // only reused at its own position.
                if (cursor.isFirst()) {
                    holder.greylineleft.setVisibility(View.GONE);
                }

                if (cursor.isLast()) {
                    holder.greylineright.setVisibility(View.GONE);
                }
            } else {
                if (cursor.isFirst()) {
                    holder.greylineleft.setVisibility(View.GONE);
                }

                if (cursor.isLast()) {
                    holder.greylineright.setVisibility(View.GONE);
                }

                // Status pairs on these trips: "3"/"3" grey, "1"/"0" green, "2"/"2" red, "5"/"5"
                // red on a transparent card, and anything else red. A student marked present in
                // the dialog below gets "1"/"0"; one marked absent gets "2"/"2".
                if (inStatus.equals("3") && outStatus.equals("3")) {
                    holder.name_in_student_details.setTextColor(getResources().getColor(R.color.black));
                    holder.circleImage.setBorderColor(getResources().getColor(R.color.gray));
                    holder.textlinegrey.setBackground(getResources().getDrawable(R.drawable.linegrey));
                    holder.roundedtext.setBackground(getResources().getDrawable(R.drawable.rounded_corner_grey));
                    holder.circle_nametext.setBackground(getResources().getDrawable(R.drawable.rounded_corner_grey));
                    holder.roundedtext.setPadding(10, 10, 10, 10);
                    holder.outer.setBackgroundColor(getResources().getColor(R.color.bgColor));
                } else if (inStatus.equals("1") && outStatus.equals("0")) {
                    holder.name_in_student_details.setTextColor(getResources().getColor(R.color.black));
                    holder.circleImage.setBorderColor(getResources().getColor(R.color.darkgreen));
                    holder.textlinegrey.setBackground(getResources().getDrawable(R.drawable.linegreen));
                    holder.roundedtext.setBackground(getResources().getDrawable(R.drawable.rounded_corner_green));
                    holder.circle_nametext.setBackground(getResources().getDrawable(R.drawable.rounded_corner_green));
                    holder.roundedtext.setPadding(10, 10, 10, 10);
                    holder.outer.setBackgroundColor(getResources().getColor(R.color.bgColor));
                } else if (inStatus.equals("2") && outStatus.equals("2")) {
                    holder.name_in_student_details.setTextColor(getResources().getColor(R.color.black));
                    holder.circleImage.setBorderColor(getResources().getColor(R.color.sos));
                    holder.textlinegrey.setBackground(getResources().getDrawable(R.drawable.linered));
                    holder.roundedtext.setBackground(getResources().getDrawable(R.drawable.rounded_corner_red));
                    holder.circle_nametext.setBackground(getResources().getDrawable(R.drawable.rounded_corner_red));
                    holder.roundedtext.setPadding(10, 10, 10, 10);
                    holder.outer.setBackgroundColor(getResources().getColor(R.color.bgColor));
                } else if (inStatus.equals("5") && outStatus.equals("5")) {
                    holder.name_in_student_details.setTextColor(getResources().getColor(R.color.black));
                    holder.circleImage.setBorderColor(getResources().getColor(R.color.sos));
                    holder.textlinegrey.setBackground(getResources().getDrawable(R.drawable.linered));
                    holder.roundedtext.setBackground(getResources().getDrawable(R.drawable.rounded_corner_red));
                    holder.circle_nametext.setBackground(getResources().getDrawable(R.drawable.rounded_corner_red));
                    holder.roundedtext.setPadding(10, 10, 10, 10);
                    holder.outer.setBackgroundColor(getResources().getColor(R.color.transparent));
                } else {
                    holder.name_in_student_details.setTextColor(getResources().getColor(R.color.black));
                    holder.circleImage.setBorderColor(getResources().getColor(R.color.red));
                    holder.textlinegrey.setBackground(getResources().getDrawable(R.drawable.linered));
                    holder.roundedtext.setBackground(getResources().getDrawable(R.drawable.rounded_corner_red));
                    holder.circle_nametext.setBackground(getResources().getDrawable(R.drawable.rounded_corner_red));
                    holder.roundedtext.setPadding(10, 10, 10, 10);
                    holder.outer.setBackgroundColor(getResources().getColor(R.color.bgColor));

                }
                // Applies the same connector rule as on drop trips, after the status colours.
                if (Current_Student == Stop) {
                    holder.greylineleft.setBackground(getResources().getDrawable(R.drawable.lineblue));
                    holder.greylineright.setBackground(getResources().getDrawable(R.drawable.linegrey));
                } else if (Current_Student > Stop) {
                    holder.greylineleft.setBackground(getResources().getDrawable(R.drawable.lineblue));
                    holder.greylineright.setBackground(getResources().getDrawable(R.drawable.lineblue));
                } else {

                    if (inStatus.equals("5") && outStatus.equals("5")) {
                        holder.greylineleft.setBackgroundColor(getResources().getColor(R.color.red));
                        holder.greylineright.setBackgroundColor(getResources().getColor(R.color.red));

                    } else {
                        holder.greylineleft.setBackground(getResources().getDrawable(R.drawable.linegrey));
                        holder.greylineright.setBackground(getResources().getDrawable(R.drawable.linegrey));
                    }
                }

            }

            // A user_id of "0" is treated as the school stop. It shows the school image and the
            // label "School", and the click handler below ignores taps on it.
            if (StudentId.equals("0")) {
                holder.circleImage.setVisibility(View.VISIBLE);
                holder.circle_nametext.setVisibility(View.GONE);
                holder.circleImage.setImageResource(R.mipmap.school_image);
                holder.name_in_student_details.setText("School");
            } else {
                // Names longer than 30 characters are cut: a 35-character name shows its first 30
                // characters followed by "..".
                if (StudentName.length() <= 30) {
                    holder.name_in_student_details.setText(StudentName);
                } else {
                    holder.name_in_student_details.setText(StudentName.substring(0, 30) + "..");
                }
                // An empty or missing photo value (the home stop has none) shows the name inside
                // the circle instead. Otherwise the file is loaded from Config.ImgPath, with
                // user_icon as the placeholder.
                if (StudentImage != null && !StudentImage.equals("")) {
                    holder.circleImage.setVisibility(View.VISIBLE);
                    holder.circle_nametext.setVisibility(View.GONE);
                    File f = new File(Config.ImgPath + StudentImage);
                    Picasso.get()
                            .load(f)
                            .placeholder(R.mipmap.user_icon)
                            .into(holder.circleImage);
                } else {
                    holder.circleImage.setVisibility(View.GONE);
                    holder.circle_nametext.setVisibility(View.VISIBLE);
                    holder.circle_nametext.setText(StudentName);
                }
            }

            // The listener captures this row's values as final locals, so the dialog always
            // describes the row as it was bound, not wherever the cursor has moved since.
            holder.outer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!StudentId.equals("0")) {

                        AlertDialog.Builder dialog = new AlertDialog.Builder(TripMapActivity.this);
                        dialog.setCancelable(true);

                        View dialogView;

                        // Drop trips inflate a separate dialog layout. The lookups below read
                        // presentbutton and goto_image from either layout, and absentbutton only
                        // from the pick-up one.
                        if (Trip_Type.equalsIgnoreCase("Drop")) {
                            dialogView = getLayoutInflater().inflate(R.layout.new_alert_studentdetail_attendance_drop, null);
                        } else {
                            dialogView = getLayoutInflater().inflate(R.layout.new_alert_studentdetail_attendance, null);
                        }

                        CircleImageView dialogImage = dialogView.findViewById(R.id.student_circle_image);
                        TextView dialogName = dialogView.findViewById(R.id.student_name_value);
                        TextView dialogImageReplace = dialogView.findViewById(R.id.imageReplaceTv);
                        TextView dialogContact = dialogView.findViewById(R.id.student_contact_value);
                        TextView attendanceStatus = dialogView.findViewById(R.id.attendance_item);

                        // only looked up for pick-up trips; stays null on drop trips
                        final ImageButton[] absent_image = {null};
                        if (Trip_Type.equalsIgnoreCase("Pick Up")) {
                            absent_image[0] = dialogView.findViewById(R.id.absentbutton);
                        }
                        final ImageButton present_image = dialogView.findViewById(R.id.presentbutton);
                        final ImageButton goto_image = dialogView.findViewById(R.id.goto_image);
                        dialogName.setText(StudentName);
                        dialogImageReplace.setText(StudentName);
                        dialogContact.setText(contact_num);

                        if (!StudentImage.equals("")) {
                            dialogImageReplace.setVisibility(View.GONE);
                            dialogImage.setVisibility(View.VISIBLE);

                            File f = new File(Config.ImgPath + StudentImage);
                            Picasso.get()
                                    .load(f)
                                    .placeholder(R.mipmap.user_icon)
                                    .into(dialogImage);

                        } else {
                            dialogImageReplace.setVisibility(View.VISIBLE);
                            dialogImage.setVisibility(View.GONE);
                        }

                        // The dialog's first state comes from the row's Status column. For
                        // pick-up, "2" reads as Present and anything else as Absent. For drop, "1"
                        // reads as In Bus, "2" as Out Of Bus, and anything else as Absent.
                        if (Trip_Type.equalsIgnoreCase("Pick Up")) {
                            if (status.equals("2")) {
                                present_image.setBackgroundColor(getResources().getColor(R.color.roundgreen));
                                if (absent_image[0] != null) {
                                    absent_image[0].setBackgroundColor(getResources().getColor(R.color.lightgray));
                                }
                                attendanceStatus.setText("Present" + "  ");
                                attendanceStatus.setTextColor(Color.GREEN);
                            } else {
                                if (absent_image[0] != null) {
                                    absent_image[0].setBackgroundColor(getResources().getColor(R.color.red));
                                }
                                present_image.setBackgroundColor(getResources().getColor(R.color.lightgray));
                                attendanceStatus.setText("Absent" + "  ");
                                attendanceStatus.setTextColor(Color.RED);
                            }

                        } else {
                            if (status.equals("1")) {
                                if (absent_image[0] != null) {
                                    absent_image[0].setBackgroundColor(getResources().getColor(R.color.red));
                                }
                                present_image.setBackgroundColor(getResources().getColor(R.color.lightgray));
                                attendanceStatus.setText("In Bus" + "  ");
                                attendanceStatus.setTextColor(Color.BLACK);
                            } else if (status.equals("2")){
                                present_image.setBackgroundColor(getResources().getColor(R.color.roundgreen));
                                if (absent_image[0] != null) {
                                    absent_image[0].setBackgroundColor(getResources().getColor(R.color.lightgray));
                                }
                                attendanceStatus.setText("Out Of Bus" + "  ");
                                attendanceStatus.setTextColor(Color.GREEN);
                            }else{
                                if (absent_image[0] != null) {
                                    absent_image[0].setVisibility(View.GONE);
                                }
                                attendanceStatus.setText("Absent");
                                attendanceStatus.setTextColor(Color.RED);
                            }
                        }

                        // Only stops already passed show the go-to button and the status text.
                        // With Current_Student 3, cards with stop_number 4 or more hide them, and
                        // cards with stop_number 3 or less show them. For current and upcoming
                        // stops, the absent button is also greyed.
                        if (Current_Student == Student_no - 1) {
                            goto_image.setVisibility(View.GONE);
                            attendanceStatus.setVisibility(View.GONE);
                            if (absent_image[0] != null) {
                                absent_image[0].setBackgroundColor(getResources().getColor(R.color.lightgray));
                            }
                        } else if (Current_Student < Student_no - 1) {
                            goto_image.setVisibility(View.GONE);
                            attendanceStatus.setVisibility(View.GONE);
                            if (absent_image[0] != null) {
                                absent_image[0].setBackgroundColor(getResources().getColor(R.color.lightgray));
                            }
                        } else {
                            goto_image.setVisibility(View.VISIBLE);
                            attendanceStatus.setVisibility(View.VISIBLE);
                        }

                        // ApiTime is taken when the dialog opens, not when a button is pressed.
                        // The 24-hour format leaves no AM/PM suffix in the stored time.
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                        final String ApiTime = df.format(Calendar.getInstance().getTime());

                        if (Trip_Type.equalsIgnoreCase("Pick Up")) {
                            // Marks the student present on a pick-up trip. The buttons and label
                            // change at once; then the local tables are written, the service is
                            // started and the next stop is chosen, in that order.
                            present_image.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    present_image.setBackgroundColor(getResources().getColor(R.color.roundgreen));
                                    absent_image[0].setBackgroundColor(getResources().getColor(R.color.lightgray));
                                    attendanceStatus.setText(getResources().getString(R.string.present) + "  ");
                                    attendanceStatus.setTextColor(Color.GREEN);

                                    // An attendance row is inserted with Status "0" only when none
                                    // exists for this user_id and user_type. The update that
                                    // follows then sets the real values, so repeated taps change
                                    // one row instead of adding more.
                                    Cursor myCursor1 = db.rawQuery("SELECT * FROM StudentAttendance WHERE user_id = '" + StudentId + "' AND user_type = '" + user_type + "'", null);
                                    if (myCursor1.getCount() <= 0) {
                                        ContentValues values1 = new ContentValues();
                                        values1.put("student_name", StudentName);
                                        values1.put("user_id", StudentId);
                                        values1.put("user_type", user_type);
                                        values1.put("Bus_id", Bus_Id);
                                        values1.put("Driver_id", Driver_Id);
                                        values1.put("Trip_Type", Trip_Type);
                                        values1.put("photo", StudentImage);
                                        values1.put("Status", "0");
                                        // Config.CurrentLat and CurrentLong use the text "null" to
                                        // mean no coordinate. A stored pair is copied into the new
                                        // row and then reset to "null", so it is not copied into a
                                        // later row. Otherwise lc.updateCurrentLocationAndSpeed()
                                        // is called first, and whatever the fields then hold is
                                        // stored before the same reset.
                                        if (!Config.CurrentLat.equals("null") && !Config.CurrentLong.equals("null")) {
                                            values1.put("Latitude", Config.CurrentLat);
                                            values1.put("Longitude", Config.CurrentLong);

                                            Config.CurrentLat = "null";
                                            Config.CurrentLong = "null";
                                        } else {
                                            lc.updateCurrentLocationAndSpeed();
                                            values1.put("Latitude", Config.CurrentLat);
                                            values1.put("Longitude", Config.CurrentLong);

                                            Config.CurrentLat = "null";
                                            Config.CurrentLong = "null";
                                        }
                                        db.insert("StudentAttendance", null, values1);
                                        Log.e("StudentAttendance_DB", "inserted");
                                    }

                                    //update in database
                                    ContentValues values = new ContentValues();
                                    // These are the pick-up boarded values. The card colouring
                                    // shows "1"/"0" in green, and the dialog reads Status "2" as
                                    // Present the next time it opens.
                                    values.put("Status", "2");
                                    values.put("In_Status", "1");
                                    values.put("Out_Status", "0");
                                    values.put("In_Time", ApiTime);
                                    values.put("Out_Time", "0");

                                    db.update("StudentAttendance", values, "user_id" + " ='" + StudentId + "' AND " + "user_type" + " ='" + user_type + "'", null);

                                    // The route table gets the same statuses. Moving this row's
                                    // Status off "1" is what removes it from the next-stop query
                                    // below.
                                    ContentValues values2 = new ContentValues();
                                    values2.put("Status", "2");
                                    values2.put("In_Status", "1");
                                    values2.put("Out_Status", "0");
                                    values.put("In_Time", ApiTime);
                                    values.put("Out_Time", "0");

                                    db.update("StudentLocationDetails", values2, "user_id" + " ='" + StudentId + "' AND " + "user_type" + " ='" + user_type + "'", null);

                                    // Started after both tables are written, so the service starts
                                    // only once the new status values are in place.
                                    Intent intent = new Intent(TripMapActivity.this, AttendanceMarkingService.class);
                                    startService(intent);

                                    try {
                                        // The next target is the first row still at Status '1'.
                                        // With no ORDER BY, that is the first row SQLite happens
                                        // to return.
                                        Cursor myCursor = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);
                                        if (myCursor.getCount() != 0) {
                                            myCursor.moveToFirst();
                                            String StudentId = myCursor.getString(myCursor.getColumnIndex("user_id"));
                                            Log.e("Student Id", StudentId);
                                            String latitude = myCursor.getString(myCursor.getColumnIndex("latitude"));
                                            // The longitude column in this table is named
                                            // "langitude", so the lookup must use that spelling.
                                            String longitude = myCursor.getString(myCursor.getColumnIndex("langitude"));
                                            int Student_no = myCursor.getInt(myCursor.getColumnIndex("stop_number"));
                                            // A stop_number of 0 leaves Config.Current_Student
                                            // unchanged and only shows a toast; navigation still
                                            // goes ahead.
                                            if (Student_no != 0) {
                                                Config.Current_Student = Student_no;
                                            } else {
                                                Toast.makeText(TripMapActivity.this, getResources().getString(R.string.no_student_data), Toast.LENGTH_SHORT).show();
                                            }
                                            Log.e("StudentPassed", String.valueOf(myCursor.getInt(myCursor.getColumnIndex("stop_number"))));
                                            // The static locationcheck flag on
                                            // SendLocationDataService is cleared before this
                                            // screen is left.
                                            SendLocationDataService.locationcheck = false;
                                            String location = latitude + "," + longitude;

                                            // If either coordinate is the text "0.00", the driver
                                            // is sent to TripManualActivtiy. Otherwise this
                                            // activity is started again with "lat,lng" and the
                                            // current one is finished, so onCreate rebuilds both
                                            // lists from the updated tables and the new
                                            // Config.Current_Student.
                                            if (latitude.equals("0.00") || longitude.equals("0.00")) {
                                                Toast.makeText(TripMapActivity.this, getResources().getString(R.string.no_location), Toast.LENGTH_SHORT).show();
                                                Intent i2 = new Intent(TripMapActivity.this, TripManualActivtiy.class);
                                                startActivity(i2);
                                                finish();
                                            } else {
                                                Log.e("EMILZOLA", "1");
                                                Log.e("latitude", latitude);
                                                Log.e("latitude", longitude);
                                                Intent intent1 = new Intent(TripMapActivity.this, TripMapActivity.class);
                                                intent1.putExtra("location", location);
                                                startActivity(intent1);
                                                finish();
                                            }
                                        } else {
                                            cc.showAlertWithTitle(getResources().getString(R.string.trip),
                                                    getResources().getString(R.string.trip_complete));
                                        }
                                        myCursor.close();
                                        myCursor1.close();

                                    } catch (Exception e) {
                                        Toast.makeText(TripMapActivity.this, String.valueOf(e), Toast.LENGTH_SHORT).show();
                                    }

                                }
                            });

                            // Marks the student absent on a pick-up trip. This listener is set
                            // only in the pick-up branch, where absent_image[0] was looked up.
                            absent_image[0].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    present_image.setBackgroundColor(getResources().getColor(R.color.lightgray));
                                    absent_image[0].setBackgroundColor(getResources().getColor(R.color.red));
                                    attendanceStatus.setText(getResources().getString(R.string.absent) + "  ");
                                    attendanceStatus.setTextColor(Color.RED);

                                    Cursor myCursor1 = db.rawQuery("SELECT * FROM StudentAttendance WHERE user_id = '" + StudentId + "' AND user_type = '" + user_type + "'", null);
                                    if (myCursor1.getCount() <= 0) {

                                        ContentValues values1 = new ContentValues();
                                        values1.put("student_name", StudentName);
                                        values1.put("user_id", StudentId);
                                        values1.put("user_type", user_type);
                                        values1.put("Bus_id", Bus_Id);
                                        values1.put("Driver_id", Driver_Id);
                                        values1.put("Trip_Type", Trip_Type);
                                        values1.put("photo", StudentImage);
                                        values1.put("Status", "0");
                                        if (!Config.CurrentLat.equals("null") && !Config.CurrentLong.equals("null")) {
                                            values1.put("Latitude", Config.CurrentLat);
                                            values1.put("Longitude", Config.CurrentLong);

                                            Config.CurrentLat = "null";
                                            Config.CurrentLong = "null";
                                        } else {
                                            lc.updateCurrentLocationAndSpeed();
                                            values1.put("Latitude", Config.CurrentLat);
                                            values1.put("Longitude", Config.CurrentLong);

                                            Config.CurrentLat = "null";
                                            Config.CurrentLong = "null";
                                        }
                                        db.insert("StudentAttendance", null, values1);
                                        Log.e("StudentAttendance_DB", "inserted");
                                    }

                                    //update in database
                                    ContentValues values = new ContentValues();
                                    // Absent values are Status "3", both statuses "2" and both
                                    // times "0". The card colouring shows "2"/"2" in red, and the
                                    // stop column draws it in dark red.
                                    values.put("Status", "3");
                                    values.put("In_Status", "2");
                                    values.put("Out_Status", "2");
                                    values.put("In_Time", "0");
                                    values.put("Out_Time", "0");

                                    db.update("StudentAttendance", values, "user_id" + " ='" + StudentId + "' AND " + "user_type" + " ='" + user_type + "'", null);

                                    ContentValues values2 = new ContentValues();
                                    values2.put("Status", "3");
                                    values2.put("In_Status", "2");
                                    values2.put("Out_Status", "2");
                                    values.put("In_Time", "0");
                                    values.put("Out_Time", "0");

                                    // As in the present handler, leaving Status '1' drops this row
                                    // from the next-stop query.
                                    db.update("StudentLocationDetails", values2, "user_id" + " ='" + StudentId + "' AND " + "user_type" + " ='" + user_type + "'", null);

                                    Intent intent2 = new Intent(TripMapActivity.this, AttendanceMarkingService.class);
                                    startService(intent2);
                                    try {
                                        // Picks the next stop exactly as the present handler does.
                                        Cursor myCursor = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);
                                        if (myCursor.getCount() != 0) {
                                            myCursor.moveToFirst();
                                            String StudentId = myCursor.getString(myCursor.getColumnIndex("user_id"));
                                            Log.e("Student Id", StudentId);
                                            String latitude = myCursor.getString(myCursor.getColumnIndex("latitude"));
                                            String longitude = myCursor.getString(myCursor.getColumnIndex("langitude"));
                                            int Student_no = myCursor.getInt(myCursor.getColumnIndex("stop_number"));
                                            if (Student_no != 0) {
                                                Config.Current_Student = Student_no;
                                            } else {
                                                Toast.makeText(TripMapActivity.this, getResources().getString(R.string.no_student_data), Toast.LENGTH_SHORT).show();
                                            }
                                            Log.e("StudentPassed", String.valueOf(myCursor.getInt(myCursor.getColumnIndex("stop_number"))));
                                            SendLocationDataService.locationcheck = false;
                                            String location = latitude + "," + longitude;

                                            if (latitude.equals("0.00") || longitude.equals("0.00")) {
                                                Toast.makeText(TripMapActivity.this, getResources().getString(R.string.no_location), Toast.LENGTH_SHORT).show();
                                                Intent i2 = new Intent(TripMapActivity.this, TripManualActivtiy.class);
                                                startActivity(i2);
                                                finish();
                                            } else {
                                                Log.e("EMILZOLA", "2");
                                                Intent intent1 = new Intent(TripMapActivity.this, TripMapActivity.class);
                                                intent1.putExtra("location", location);
                                                startActivity(intent1);
                                                finish();
                                            }
                                        } else {
                                            cc.showAlertWithTitle(getResources().getString(R.string.trip),
                                                    getResources().getString(R.string.trip_complete));
                                        }
                                        myCursor.close();

                                    } catch (Exception e) {
                                        Toast.makeText(TripMapActivity.this, String.valueOf(e), Toast.LENGTH_SHORT).show();
                                    }
                                    myCursor1.close();
                                }
                            });
                        } else {
                            // Drop-trip handler for the present button, which reads as Out Of Bus
                            // here. No absent handler is set on drop trips.
                            present_image.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    present_image.setBackgroundColor(getResources().getColor(R.color.roundgreen));
                                    attendanceStatus.setText(getResources().getString(R.string.outbus) + "  ");
                                    attendanceStatus.setTextColor(Color.GREEN);

                                    Cursor myCursor1 = db.rawQuery("SELECT * FROM StudentAttendance WHERE user_id = '" + StudentId + "' AND user_type = '" + user_type + "'", null);
                                    if (myCursor1.getCount() <= 0) {
                                        ContentValues values3 = new ContentValues();
                                        values3.put("student_name", StudentName);
                                        values3.put("user_id", StudentId);
                                        values3.put("user_type", user_type);
                                        values3.put("Bus_id", Bus_Id);
                                        values3.put("Driver_id", Driver_Id);
                                        values3.put("Trip_Type", Trip_Type);
                                        values3.put("photo", StudentImage);
                                        values3.put("Status", "0");
                                        // Both branches store whatever Config holds after at most
                                        // two calls to lc.updateCurrentLocationAndSpeed(), and
                                        // both leave the two fields as "null". Traced: with a pair
                                        // already set, the inner test is also true and the pair is
                                        // stored once. With "null" values, one call is made, and a
                                        // second only if the fields still read "null".
                                        if (!Config.CurrentLat.equals("null") && !Config.CurrentLong.equals("null")) {
                                            values3.put("Latitude", Config.CurrentLat);
                                            values3.put("Longitude", Config.CurrentLong);

                                            if (!Config.CurrentLat.equals("null") && !Config.CurrentLong.equals("null")) {
                                                values3.put("Latitude", Config.CurrentLat);
                                                values3.put("Longitude", Config.CurrentLong);

                                                Config.CurrentLat = "null";
                                                Config.CurrentLong = "null";
                                            } else {
                                                lc.updateCurrentLocationAndSpeed();
                                                values3.put("Latitude", Config.CurrentLat);
                                                values3.put("Longitude", Config.CurrentLong);

                                                Config.CurrentLat = "null";
                                                Config.CurrentLong = "null";
                                            }
                                        } else {
                                            lc.updateCurrentLocationAndSpeed();
                                            values3.put("Latitude", Config.CurrentLat);
                                            values3.put("Longitude", Config.CurrentLong);

                                            if (!Config.CurrentLat.equals("null") && !Config.CurrentLong.equals("null")) {
                                                values3.put("Latitude", Config.CurrentLat);
                                                values3.put("Longitude", Config.CurrentLong);

                                                Config.CurrentLat = "null";
                                                Config.CurrentLong = "null";
                                            } else {
                                                lc.updateCurrentLocationAndSpeed();
                                                values3.put("Latitude", Config.CurrentLat);
                                                values3.put("Longitude", Config.CurrentLong);

                                                Config.CurrentLat = "null";
                                                Config.CurrentLong = "null";
                                            }
                                        }
                                        db.insert("StudentAttendance", null, values3);
                                        Log.e("StudentAttendance_DB", "inserted");
                                    }

                                    //update in database
                                    ContentValues values = new ContentValues();
                                    // Drop values are Status "2" with In_Status "1" and Out_Status
                                    // "1". The card colouring shows this in green, and the dialog
                                    // reads it as Out Of Bus.
                                    values.put("Status", "2");
                                    values.put("In_Status", "1");
                                    values.put("Out_Status", "1");
                                    values.put("Out_Time", ApiTime);

                                    db.update("StudentAttendance", values, "user_id" + " ='" + StudentId + "' AND " + "user_type" + " ='" + user_type + "'", null);

                                    ContentValues values2 = new ContentValues();
                                    values2.put("Status", "2");
                                    values2.put("In_Status", "1");
                                    values2.put("Out_Status", "1");
                                    values.put("Out_Time", ApiTime);

                                    db.update("StudentLocationDetails", values2, "user_id" + " ='" + StudentId + "' AND " + "user_type" + " ='" + user_type + "'", null);

                                    Intent intent3 = new Intent(TripMapActivity.this, AttendanceMarkingService.class);
                                    startService(intent3);
                                    try {
                                        // Skips rows with user_id '-1' when choosing the next
                                        // stop, so the else branch below is reached once that is
                                        // the only row still at Status '1'.
                                        Cursor myCursor = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1' AND user_id != '-1'", null);
                                        if (myCursor.getCount() != 0) {
                                            myCursor.moveToFirst();
                                            String StudentId = myCursor.getString(myCursor.getColumnIndex("user_id"));
                                            Log.e("Student Id", StudentId);
                                            String latitude = myCursor.getString(myCursor.getColumnIndex("latitude"));
                                            String longitude = myCursor.getString(myCursor.getColumnIndex("langitude"));
                                            int Student_no = myCursor.getInt(myCursor.getColumnIndex("stop_number"));
                                            if (Student_no != 0) {
                                                Config.Current_Student = Student_no;
                                            } else {
                                                Toast.makeText(TripMapActivity.this, getResources().getString(R.string.no_student_data), Toast.LENGTH_SHORT).show();
                                            }
                                            Log.e("StudentPassed", String.valueOf(myCursor.getInt(myCursor.getColumnIndex("stop_number"))));
                                            SendLocationDataService.locationcheck = false;
                                            String location = latitude + "," + longitude;

                                            if (latitude.equals("0.00") || longitude.equals("0.00")) {
                                                Toast.makeText(TripMapActivity.this, getResources().getString(R.string.no_location), Toast.LENGTH_SHORT).show();
                                                Intent i2 = new Intent(TripMapActivity.this, TripManualActivtiy.class);
                                                startActivity(i2);
                                                finish();
                                            } else {
                                                Log.e("EMILZOLA", "3");
                                                Intent intent1 = new Intent(TripMapActivity.this, TripMapActivity.class);
                                                intent1.putExtra("location", location);
                                                startActivity(intent1);
                                                finish();
                                            }
                                        } else {
                                            // Only the drop "out of bus" path ends the trip
                                            // automatically when no Status '1' stop but the home
                                            // stop remains. The other handlers just show the
                                            // trip-complete alert.
                                            if (cc.isOnline()) {
                                                // The background task posts the trip times and the
                                                // driver attendance. When cc.isOnline() is false,
                                                // cc.showAlertForInternet() is called instead and
                                                // the local tables are left as they are.
                                                new SendArrivalDepartureToServer().execute();
                                            } else {
                                                cc.showAlertForInternet();
                                            }
                                        }
                                        myCursor.close();
                                    } catch (Exception e) {
                                        Toast.makeText(TripMapActivity.this, String.valueOf(e), Toast.LENGTH_SHORT).show();
                                    }
                                    myCursor1.close();
                                }
                            });
                        }

                        // Sets the tapped student back to Status "1", and the query below makes
                        // that row the target again, even when earlier rows are also at Status
                        // '1'.
                        goto_image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Resets the tapped row to Status "1" with both statuses "2". The
                                // card colouring draws that pair in red until the student is
                                // marked again.
                                ContentValues values = new ContentValues();
                                values.put("Status", "1");
                                values.put("In_Status", "2");
                                values.put("Out_Status", "2");

                                db.update("StudentLocationDetails", values, "user_id" + " ='" + StudentId + "' AND " + "user_type" + " ='" + user_type + "'", null);

                                try {
                                    // The ids are bound as query arguments here rather than pasted
                                    // into the SQL text. A user_type that matches no row leaves
                                    // the cursor empty, and the trip-complete alert is shown.
                                    Cursor myCursor = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1' AND user_id =? AND user_type =?", new String[]{StudentId, user_type});
                                    if (myCursor.getCount() != 0) {
                                        myCursor.moveToFirst();
                                        String StudentId = myCursor.getString(myCursor.getColumnIndex("user_id"));
                                        Log.e("Student Id", StudentId);
                                        String latitude = myCursor.getString(myCursor.getColumnIndex("latitude"));
                                        String longitude = myCursor.getString(myCursor.getColumnIndex("langitude"));
                                        int Student_no = myCursor.getInt(myCursor.getColumnIndex("stop_number"));
                                        if (Student_no != 0) {
                                            Config.Current_Student = Student_no;
                                        } else {
                                            Toast.makeText(TripMapActivity.this, getResources().getString(R.string.no_student_data), Toast.LENGTH_SHORT).show();
                                        }
                                        Log.e("StudentPassed", String.valueOf(myCursor.getInt(myCursor.getColumnIndex("stop_number"))));
                                        SendLocationDataService.locationcheck = false;
                                        String location = latitude + "," + longitude;

                                        if (latitude.equals("0.00") || longitude.equals("0.00")) {
                                            Toast.makeText(TripMapActivity.this, getResources().getString(R.string.no_location), Toast.LENGTH_SHORT).show();
                                            Intent i2 = new Intent(TripMapActivity.this, TripManualActivtiy.class);
                                            startActivity(i2);
                                            finish();
                                        } else {
                                            Log.e("EMILZOLA", "4");
                                            Intent intent1 = new Intent(TripMapActivity.this, TripMapActivity.class);
                                            intent1.putExtra("location", location);
                                            startActivity(intent1);
                                            finish();
                                        }
                                    } else {
                                        cc.showAlertWithTitle(getResources().getString(R.string.trip),
                                                getResources().getString(R.string.trip_complete));
                                    }
                                    myCursor.close();
                                } catch (Exception e) {
                                    Toast.makeText(TripMapActivity.this, String.valueOf(e), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        dialog.setView(dialogView);
                        attendanceDialog = dialog.create();

                        attendanceDialog.show();
                    }
                }
            });
        }

        /**
         * Item ids are plain positions, so they carry no identity across data changes.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returning the position as the view type gives each position its own pool of holders. The
         * bind code hides connector lines and disables cards without undoing it, and this keeps
         * those changes from reaching other positions.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * Caches the card's views once per holder, so binding does not look them up again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView name_in_student_details;
            TextView textlinegrey;
            TextView greylineleft;
            TextView greylineright;
            TextView roundedtext;
            TextView circle_nametext;
            LinearLayout outer;
            CircleImageView circleImage;

            public ViewHolder(View view) {
                super(view);
                name_in_student_details = view.findViewById(R.id.name_in_student_details);
                textlinegrey = view.findViewById(R.id.textlinegrey);
                greylineleft = view.findViewById(R.id.greylineleft);
                greylineright = view.findViewById(R.id.greylineright);
                roundedtext = view.findViewById(R.id.roundedtext);
                circle_nametext = view.findViewById(R.id.circle_nametext);
                outer = view.findViewById(R.id.outer);
                circleImage = view.findViewById(R.id.circle_image);
            }
        }
    }

    /**
     * Binds the vertical column of stop numbers from StudentLocationDetails. The current stop
     * blinks, passed and upcoming stops are coloured by their status pair, and the school row
     * shows the school image instead of a number.
     */
    private class RecyclerViewAdapter2 extends CursorRecyclerViewAdapter<RecyclerViewAdapter2.ViewHolder2> {
        public RecyclerViewAdapter2(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public ViewHolder2 onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.stop_view, parent, false);
            return new ViewHolder2(itemView);
        }

        @Override
        public void onBindViewHolder(final ViewHolder2 holder, Cursor cursor) {
            // The cluster value read here is used only for the colouring of upcoming stops on
            // non-drop trips.
            final int Student_no = cursor.getInt(cursor.getColumnIndex("stop_number"));
            final String inStatus = cursor.getString(cursor.getColumnIndex("In_Status"));
            final String StudentId = cursor.getString(cursor.getColumnIndex("user_id"));
            final String outStatus = cursor.getString(cursor.getColumnIndex("Out_Status"));
            final String cluster = cursor.getString(cursor.getColumnIndex("cluster"));

            // With Current_Student 2, the row with stop_number 3 is current and blinks.
            // startBlinkingAnimation also stores that animation in the shared field.
            if (Current_Student == Student_no - 1) {
                startBlinkingAnimation(holder.circleText);
                holder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_corner));
                holder.circleText.setPadding(10, 10, 10, 10);
                holder.circleText.setTextColor(getResources().getColor(R.color.black));
            } else if (Current_Student > Student_no - 1) {
                // For a row that is no longer current, the blink is cancelled only while the
                // shared animation is still running. Because the field holds only the latest
                // animation, the check is about that one, and any exception is caught and printed.
                try {
                    if (startAnimation != null) {
                        if (!startAnimation.hasEnded() && startAnimation.hasStarted()) {
                            if (holder.circleText != null) {
                                holder.circleText.getAnimation().cancel();
                                holder.circleText.clearAnimation();
                                startAnimation.setAnimationListener(null);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Passed stops on a drop trip: "1"/"1" green, "2"/"2" dark red, "5"/"5" yellow,
                // and anything else green as well.
                if (Trip_Type.equalsIgnoreCase("Drop")) {
                    if (inStatus.equals("1") && outStatus.equals("1")) {
                        holder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_corner_green));
                        holder.circleText.setPadding(10, 10, 10, 10);
                        holder.circleText.setTextColor(getResources().getColor(R.color.black));
                    } else if (inStatus.equals("2") && outStatus.equals("2")) {
                        holder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_corner_darkred));
                        holder.circleText.setPadding(10, 10, 10, 10);
                        holder.circleText.setTextColor(getResources().getColor(R.color.black));
                    } else if (inStatus.equals("5") && outStatus.equals("5")) {

                        holder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        holder.circleText.setPadding(10, 10, 10, 10);
                        holder.circleText.setTextColor(getResources().getColor(R.color.black));
                    } else {
                        holder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_corner_green));
                        holder.circleText.setPadding(10, 10, 10, 10);
                        holder.circleText.setTextColor(getResources().getColor(R.color.black));
                    }
                } else {
                    // Passed stops on other trips: "5"/"5" yellow, "1"/"0" green, "2"/"2" dark
                    // red, and anything else green with colorPrimaryDark text.
                    if (inStatus.equals("5") && outStatus.equals("5")) {

                        holder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        holder.circleText.setPadding(10, 10, 10, 10);
                        holder.circleText.setTextColor(getResources().getColor(R.color.black));
                    } else if (inStatus.equals("1") && outStatus.equals("0")) {
                        holder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_corner_green));
                        holder.circleText.setPadding(10, 10, 10, 10);
                        holder.circleText.setTextColor(getResources().getColor(R.color.black));
                    } else if (inStatus.equals("2") && outStatus.equals("2")) {
                        holder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_corner_darkred));
                        holder.circleText.setPadding(10, 10, 10, 10);
                        holder.circleText.setTextColor(getResources().getColor(R.color.black));
                    } else {
                        holder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_corner_green));
                        holder.circleText.setPadding(10, 10, 10, 10);
                        holder.circleText.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    }
                }
            } else {
                // Uses the same blink cancel as for passed stops, but exceptions here are dropped
                // without printing.
                try {
                    if (startAnimation != null) {
                        if (!startAnimation.hasEnded() && startAnimation.hasStarted()) {
                            if (holder.circleText != null) {
                                holder.circleText.getAnimation().cancel();
                                holder.circleText.clearAnimation();
                                startAnimation.setAnimationListener(null);
                            }
                        }
                    }
                } catch (Exception e) {

                }

                // Upcoming stops on a drop trip use the same colours as passed ones, except that
                // any other pair gets the plain rounded_corner.
                if (Trip_Type.equalsIgnoreCase("Drop")) {

                    if (inStatus.equals("1") && outStatus.equals("1")) {

                        holder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_corner_green));
                        holder.circleText.setPadding(10, 10, 10, 10);
                        holder.circleText.setTextColor(getResources().getColor(R.color.black));
                    } else if (inStatus.equals("2") && outStatus.equals("2")) {
                        holder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_corner_darkred));
                        holder.circleText.setPadding(10, 10, 10, 10);
                        holder.circleText.setTextColor(getResources().getColor(R.color.black));
                    } else if (inStatus.equals("5") && outStatus.equals("5")) {
                        holder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        holder.circleText.setPadding(10, 10, 10, 10);
                        holder.circleText.setTextColor(getResources().getColor(R.color.black));
                    } else {
                        holder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_corner));
                        holder.circleText.setPadding(10, 10, 10, 10);
                        holder.circleText.setTextColor(getResources().getColor(R.color.black));
                    }
                } else {
                    // Upcoming stops on other trips. After the "5"/"5", "2"/"2" and "1"/"0" cases,
                    // cluster colours apply only when In_Status is none of "5", "1", "2" and
                    // Out_Status is none of "5", "0", "2". Traced: In "3", Out "3" with cluster
                    // "C1" gives rounded_corner_blue, and with "C2" or "C3" gives
                    // rounded_corner_clusterblue. In "0", Out "0" fails on Out_Status "0" and
                    // falls to the plain rounded_corner.
                    if (inStatus.equals("5") && outStatus.equals("5")) {
                        holder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        holder.circleText.setPadding(10, 10, 10, 10);
                        holder.circleText.setTextColor(getResources().getColor(R.color.black));
                    } else if (inStatus.equals("2") && outStatus.equals("2")) {
                        holder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_corner_darkred));
                        holder.circleText.setPadding(10, 10, 10, 10);
                        holder.circleText.setTextColor(getResources().getColor(R.color.black));
                    } else if (inStatus.equals("1") && outStatus.equals("0")) {
                        holder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_corner_green));
                        holder.circleText.setPadding(10, 10, 10, 10);
                        holder.circleText.setTextColor(getResources().getColor(R.color.black));
                    } else
                        if ((!inStatus.equals("5") && !outStatus.equals("5")) && (!inStatus.equals("1") && !outStatus.equals("0")) && (!inStatus.equals("2") && !outStatus.equals("2")) && cluster.equals("C1")) {
                        holder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_corner_blue));
                        holder.circleText.setPadding(10, 10, 10, 10);
                        holder.circleText.setTextColor(getResources().getColor(R.color.black));
                    } else if ((!inStatus.equals("5") && !outStatus.equals("5")) && (!inStatus.equals("1") && !outStatus.equals("0")) && (!inStatus.equals("2") && !outStatus.equals("2")) && cluster.equals("C2")) {
                        holder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_corner_clusterblue));
                        holder.circleText.setPadding(10, 10, 10, 10);
                        holder.circleText.setTextColor(getResources().getColor(R.color.black));
                    } else if ((!inStatus.equals("5") && !outStatus.equals("5")) && (!inStatus.equals("1") && !outStatus.equals("0")) && (!inStatus.equals("2") && !outStatus.equals("2")) && cluster.equals("C3")) {
                        holder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_corner_clusterblue));
                        holder.circleText.setPadding(10, 10, 10, 10);
                        holder.circleText.setTextColor(getResources().getColor(R.color.black));
                    } else {
                        holder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_corner));
                        holder.circleText.setPadding(10, 10, 10, 10);
                        holder.circleText.setTextColor(getResources().getColor(R.color.black));
                    }
                }
            }
            // An empty listener makes the circle clickable with no action, so taps on it do
            // nothing.
            holder.circleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            final DecimalFormat df = new DecimalFormat("00");
            String stopNumberText = df.format(Student_no);

            // Rows with user_id "0" show the school image as the circle's background and no
            // number.
            if (!StudentId.equals("0")) {
                holder.circleText.setText(stopNumberText);
            } else {
                holder.circleText.setBackground(getResources().getDrawable(R.mipmap.school_image));
            }

            // The last row hides its connector line below. As in the card adapter, per-position
            // view types keep this from reaching other rows.
            if (cursor.isLast()) {
                holder.linetext.setVisibility(View.GONE);
            }

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Uses the same per-position view types as the card adapter, for the same reason.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * Holds the number circle and the connector line below it.
         */
        public class ViewHolder2 extends RecyclerView.ViewHolder {
            TextView circleText;
            TextView linetext;

            public ViewHolder2(View view) {
                super(view);
                circleText = view.findViewById(R.id.circletext);
                linetext = view.findViewById(R.id.textline);
            }
        }
    }

    /**
     * Runs on SendArrivalDepartureToServer's background thread. It takes the pick-up or drop route
     * id from the first DRIVER_LOGIN row, maps it to route_bus_ass_id through DriverRoute, and
     * posts the four trip times. The server's response code is left in responseCode for
     * onPostExecute.
     */
    private void postArrivalDeparture() {
        Log.e("InsideArrivalDeparture", "InsideArrivalDeparture");
        String route = "";
        String Route_bus_ass_id = "";
        Cursor DriverDet = db.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
        if (DriverDet.getCount() != 0) {
            DriverDet.moveToFirst();
            if (Trip_Type.equalsIgnoreCase("Pick Up")) {
                PICKROUTE = DriverDet.getString(DriverDet.getColumnIndex("PICKROUTE"));
                route = PICKROUTE;
            } else {
                DROPROUTE = DriverDet.getString(DriverDet.getColumnIndex("DROPROUTE"));
                route = DROPROUTE;
            }
        }
        // When no DriverRoute row matches the route id, including an empty one from an empty
        // DRIVER_LOGIN, route_bus_ass_id is sent as an empty string.
        Cursor CheckRouteId = db.rawQuery("SELECT * FROM DriverRoute WHERE route_id='" + route + "'", null);
        if (CheckRouteId.getCount() != 0) {
            CheckRouteId.moveToFirst();
            Route_bus_ass_id = CheckRouteId.getString(CheckRouteId.getColumnIndex("route_bus_ass_id"));
        }
        CheckRouteId.close();
        // The time is taken when the send runs, in 12-hour form with an English AM/PM marker, for
        // example "04:30 PM".
        String departureTime = new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(new Date()).toString();
        Log.e("InsideArrivalDeparture", "InsideArrivalDeparture");
        try {
            String pickUpStartTime = "0";
            String pickUpEndTime = "0";
            String dropStartTime = "0";
            String dropEndTime = "0";

            // A pick-up trip sends only its end time and "0" for the other three. A drop trip
            // sends the stored times plus its own end time.
            if (Trip_Type.equalsIgnoreCase("Pick Up")) {
                pickUpEndTime = departureTime;
            } else {
                // Only the first BusTimings row is read. The table is cleared only once the
                // server has confirmed the send, so a later try sends the same times.
                Cursor Timing = db.rawQuery("SELECT * FROM BusTimings", null);
                if (Timing.getCount() != 0) {
                    Timing.moveToFirst();
                    pickUpStartTime = Timing.getString(Timing.getColumnIndex("Pick_Start"));
                    pickUpEndTime = Timing.getString(Timing.getColumnIndex("Pick_End"));
                    dropStartTime = Timing.getString(Timing.getColumnIndex("Drop_Start"));
                }
                dropEndTime = departureTime;
                Timing.close();
            }

            JSONObject json = new JSONObject();
            json.put("route_bus_ass_id", Route_bus_ass_id);
            json.put("date", Today);
            // Each time is URL-encoded inside the JSON: "04:30 PM" becomes "04%3A30+PM", and the
            // "0" defaults stay "0".
            json.put("pickup_start_time", URLEncoder.encode(pickUpStartTime, "UTF-8"));
            json.put("pickup_end_time", URLEncoder.encode(pickUpEndTime, "UTF-8"));
            json.put("drop_start_time", URLEncoder.encode(dropStartTime, "UTF-8"));
            json.put("drop_end_time", URLEncoder.encode(dropEndTime, "UTF-8"));

            // The endpoint is a relative path handed to cc.oKHttpPost, with the JSON text as the
            // body; the reply comes back as a string.
            String url1 =  "ArrivalDeparture_api/addArrivalDeparture";

            String jsonData = cc.oKHttpPost(url1,json.toString());
            Log.e("Attendance_Url", jsonData);

            // A null reply, or one that is not JSON with "responsecode", leaves responseCode as it
            // was.
            if (jsonData != null) {
                try {
                    JSONObject mainJson = new JSONObject(jsonData);
                    responseCode = mainJson.getString("responsecode");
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
     * Loads a fresh animation on each call and replaces the shared field, so only the most
     * recently started blink can be cancelled through it.
     */
    public void startBlinkingAnimation(View v) {
        startAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blinking_animation);
        v.startAnimation(startAnimation);
    }

    /**
     * Dismisses the attendance dialog before the activity pauses.
     */
    @Override
    protected void onPause() {
        if (attendanceDialog != null) {
            attendanceDialog.dismiss();
        }
        super.onPause();
    }

    /**
     * Besides dismissing the dialog, stopping removes the keep-screen-on flag that onResume adds.
     */
    @Override
    protected void onStop() {
        if (attendanceDialog != null) {
            attendanceDialog.dismiss();
        }
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The screen is kept on while this activity is in front; onStop and onDestroy clear the flag
     * again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Config.ScreenType = "MapScreen";
    }

    /**
     * Checks location again each time the screen becomes visible, so coming back from the settings
     * with location still off shows the alert again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.e("OnStart", "OnStart");
        locmode = CommonClass.isLocationEnabled();
        Config.ScreenType = "MapScreen";
        if (locmode == false) {
            cc.showGPSSettingsAlert();
        }
    }

    @Override
    protected void onDestroy() {
        if (attendanceDialog != null) {
            attendanceDialog.dismiss();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    /**
     * Ends the trip. A progress dialog is shown while postArrivalDeparture and then
     * markdriverAttendance run off the main thread, and onPostExecute decides from responseCode
     * whether to clear the trip data.
     */
    private class SendArrivalDepartureToServer extends AsyncTask {

        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            // ProgressDialog.show is called with indeterminate true and cancelable false, so the
            // driver cannot dismiss it before onPostExecute runs.
            authProgressDialog = ProgressDialog.show(TripMapActivity.this, "", getResources().getString(R.string.ending_trip), true, false);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // Trip times are posted before the driver's attendance. Only the first call sets
                // responseCode, so the outcome shown depends on that call alone.
                postArrivalDeparture();
                markdriverAttendance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {

            if (authProgressDialog != null)
                authProgressDialog.dismiss();

            // Any response other than "1" is reported to the driver, including no response at
            // all, since responseCode starts as "".
            if (responseCode.equals("1")) {

                // On success, the shared stop counter goes back to 0 and the listed trip tables
                // are emptied, so the next trip starts from fresh rows.
                Config.Current_Student = 0;

                db.delete("TRIP_TYPE", null, null);
                db.delete("StudentLocationDetails", null, null);
                db.delete("StudentAttendance", null, null);
                db.delete("ArrivalStatus", null, null);

                // A pick-up trip goes on to QrCode, with the trip type passed as an extra.
                if (Trip_Type.equalsIgnoreCase("Pick Up")) {
                    Intent i = new Intent(TripMapActivity.this, QrCode.class);
                    i.putExtra("tripType", Trip_Type);
                    startActivity(i);
                } else {
                    // On a drop trip, success clears the confirmed times and closes every
                    // activity in this task instead of opening another screen.
                    db.delete("BusTimings", null, null);
                    finishAffinity();
                }
            } else {
                cc.showAlertForInternet();
            }
        }
    }

    /**
     * Runs on the background thread after postArrivalDeparture. It sends only when a
     * DriverAttendance row for Today and Driver_Id has Status 'Sent', taking in_time from that
     * row, out_time from now, and "1" for both statuses.
     */
    public void markdriverAttendance() {
        try {
            Log.e("Inside DriverAttendance", "Here");
            Cursor AttendanceCheck = db.rawQuery("SELECT * FROM DriverAttendance WHERE Date='" + Today + "' AND DriverId='" + Driver_Id + "' AND Status='Sent'", null);
            if (AttendanceCheck.getCount() != 0) {
                AttendanceCheck.moveToFirst();
                // 24-hour time with seconds, for example "17:05:42", which is URL-encoded below to
                // "17%3A05%3A42".
                String out_time = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date()).toString();
                String in_time = AttendanceCheck.getString(AttendanceCheck.getColumnIndex("InTime"));
                String status = "1";
                JSONObject json1 = new JSONObject();
                try {
                    json1.put("att_date", Today);
                    json1.put("emp_id", Driver_Id);
                    json1.put("in_status", status);
                    json1.put("in_time", URLEncoder.encode(in_time, "UTF-8"));
                    json1.put("out_status", status);
                    json1.put("out_time", URLEncoder.encode(out_time, "UTF-8"));
                    String url =  "Attendance_api/staffAttendance";
                    String jsonData = cc.oKHttpPost(url,json1.toString());
                    Log.e("DriverAttendance_Url", jsonData);
                    if (jsonData != null) {
                        try {
                            JSONObject mainJson = new JSONObject(jsonData);
                            // The response code is parsed but not kept, so this call never affects
                            // whether the trip data is cleared.
                            mainJson.getString("responsecode");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.e("ServiceHandler", "Couldn't get any data from the url");
                    }
                } catch (Exception e1) {
                    Log.e("THis Exception", e1.getMessage());
                    e1.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back asks for confirmation. No only closes the alert; Yes opens HomeActivity without calling
     * finish on this activity.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder exitAlert = new AlertDialog.Builder(this);
        exitAlert.setTitle(getResources().getString(R.string.Alert));
        exitAlert.setMessage(getResources().getString(R.string.trip_not_complete));
        exitAlert.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        exitAlert.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(TripMapActivity.this, HomeActivity.class);
                startActivity(intent);
            }
        });
        exitAlert.setIcon(R.mipmap.alert);
        exitAlert.create().show();
    }
}
