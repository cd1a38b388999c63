/*
 * Runs the screen shown at each bus stop. It takes the pending students near the stop from the
 * local SQLite tables, copies them into PopedUpStudents and shows them as cards, then records each
 * tap, double tap or long press as attendance in StudentLocationDetails, StudentAttendance and
 * CompleteAttendance. Submit is refused while any card is unmarked; otherwise it opens Google Maps
 * navigation to the next pending row and closes, or ends the trip when nothing is pending. Ending
 * the trip chains server posts on AsyncTasks, and only a responsecode of "1" at the
 * arrival/departure step and at the final-attendance step clears the trip tables. Any other
 * outcome opens a retry alert whose alternative is an offline list with a QR code of the same
 * attendance data.
 */
package com.driver.valuetech.driver_qimam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.driver.valuetech.driver_qimam.DB.DatabaseAdapter;
import com.driver.valuetech.driver_qimam.Service.AlertFloatService;
import com.driver.valuetech.driver_qimam.Service.AttendanceMarkingService;
import com.driver.valuetech.driver_qimam.Service.FloatService;
import com.driver.valuetech.driver_qimam.Service.OverSpeedMusicService;
import com.driver.valuetech.driver_qimam.Service.SendLocationDataService;
import com.driver.valuetech.driver_qimam.commonclass.CommonClass;
import com.driver.valuetech.driver_qimam.commonclass.Config;
import com.driver.valuetech.driver_qimam.libs.CursorRecyclerViewAdapter;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in fields rather than being passed around. onCreate fills the driver, bus, route and
 * trip fields once, and the card gesture handlers and AsyncTasks read them later. All reads and
 * writes, including those made from AsyncTask background methods, go through the one writable
 * database opened in onCreate.
 */
public class NewAttendancePopupActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    TextView tpcompleteTv;
    Button NewAttendanceSubmitBtn, ChangeRouteBtn;
    LinearLayout mapcontent, studentlistlayer;
    ImageView landmarkimg, qrimg;
    /**
     * When true, each student card starts the blinking animation as it is bound; school and home
     * cards are never made to blink.
     */
    Boolean checkAnimation = false;
    /**
     * responseCode holds the arrival/departure reply and decides whether the final attendance is
     * sent. lastresponse holds the final-attendance reply and decides whether the trip is closed.
     * Both start empty, so a missing reply counts as a failure.
     */
    String responseCode = "", lastresponse = "";
    String Landmark_img = "", Today = "", Month = "", UId = "";
    /**
     * These start as the coordinates passed in the intent. FindStudents replaces them with the
     * first pending student row, which then serves as the stop's reference point for the distance
     * test.
     */
    String myLat = "", myLong = "";
    String DRIVER_NAME = "", BUS_NO = "";
    /**
     * Per-row scratch values. FindStudents overwrites them for each row it visits, and
     * checkItsNearOrNot copies them into PopedUpStudents.
     */
    String StudLat = "";
    String PICKROUTE = "", DROPROUTE = "";
    String First_Name = "", Last_Name = "", StudLong = "";
    RecyclerView.Adapter adapter, adapter2;
    /**
     * These are more scratch fields of the same kind. checkItsNearOrNot reads the name, id, type,
     * photo and Time_In from these fields, not from its arguments, so they must be set for a row
     * before that call.
     */
    String Driver_Id = "", Bus_Id = "", Trip_Type = "", Student_Name = "", Time_In = "", Student_Id = "", User_Type = "", Photo = "", fence_in_time = "";
    ProgressDialog authProgressDialog;
    /**
     * Each dialog is kept as a field so that click handlers created inside it can dismiss it, and
     * so that a later dialog can replace the reference.
     */
    AlertDialog offlineListDialog, noInternetDialog, routePickerDialog, confirmDialog;
    /**
     * Both cursors are handed to views that keep reading from them, so they stay open until onStop
     * closes them.
     */
    Cursor NoInternetCursor, AdapterCursor;
    private GridLayoutManager mGridLayoutManager1, mGridLayoutManager2;
    /**
     * Holds only the animation most recently started by startBlinkingAnimation. The tap handlers
     * test it before cancelling a card's blink.
     */
    Animation startAnimation;
    RecyclerView change_route_recycler_view;
    private RecyclerView.LayoutManager mCurrentLayoutManager;
    /**
     * Opened once in onCreate and shared by the UI thread and by the AsyncTask background methods.
     */
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    CommonClass cc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before any findViewById call, since every view lookup below depends on
        // it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_attendance_popup);
        // Locks the screen to portrait only on devices whose resources set portrait_only.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        recyclerView = findViewById(R.id.recycler_view_std);
        tpcompleteTv = findViewById(R.id.tpcompleteTv);
        NewAttendanceSubmitBtn = findViewById(R.id.NewAttendanceSubmitBtn);
        mapcontent = findViewById(R.id.mapcontent);
        landmarkimg = findViewById(R.id.landmarkimg);
        ChangeRouteBtn = findViewById(R.id.ChangeRouteBtn);
        dbh = new DatabaseAdapter(NewAttendancePopupActivity.this);
        // One writable handle serves every query and update in the activity.
        db = dbh.getWritableDatabase();
        cc = new CommonClass(NewAttendancePopupActivity.this);
        // The coordinates arrive as strings in the extras. They matter only until FindStudents
        // overrides them.
        Bundle bundle = getIntent().getExtras();
        myLat = bundle.getString("CurrLatitude");
        myLong = bundle.getString("CurLongitude");
        // Today is formatted as yyyy-MM-dd and Month as the full English month name, so any day in
        // March gives Month = "March". Locale.ENGLISH keeps digits and names English whatever the
        // device locale. Both values go into CompleteAttendance rows and the uploads.
        SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date dater = new Date();
        Today = curFormater.format(dater);
        Calendar cal = Calendar.getInstance();
        DateFormat monthFormat = new SimpleDateFormat("MMMM", Locale.ENGLISH);
        Month = monthFormat.format(cal.getTime());
        // Reads only the first DRIVER_LOGIN row. If the table is empty, the driver, bus and route
        // fields stay empty strings and are sent that way.
        Cursor CH = db.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
        if (CH.getCount() != 0) {
            CH.moveToFirst();
            Driver_Id = CH.getString(CH.getColumnIndex("DRIVER_ID"));
            Bus_Id = CH.getString(CH.getColumnIndex("BUS_ID"));
            DRIVER_NAME = CH.getString(CH.getColumnIndex("DRIVER_NAME"));
            BUS_NO = CH.getString(CH.getColumnIndex("BUS_NO"));
            PICKROUTE = CH.getString(CH.getColumnIndex("PICKROUTE"));
            DROPROUTE = CH.getString(CH.getColumnIndex("DROPROUTE"));
        }
        CH.close();
        // The first TRIP_TYPE row decides the trip. The value "Pick Up" selects the pick-up rules
        // and any other value selects the drop rules. Some places compare it exactly and others
        // ignoring case.
        Cursor TripTypeCh = db.rawQuery("SELECT * FROM TRIP_TYPE", null);
        if (TripTypeCh.getCount() != 0) {
            TripTypeCh.moveToFirst();
            Trip_Type = (TripTypeCh.getString(TripTypeCh.getColumnIndex("TripType")));
        }
        TripTypeCh.close();
        // Looks at the first pending row that is not the school (user_id 0). If that row is the
        // home stop (user_id -1), the screen switches to the trip-complete view and starts the
        // end-of-trip uploads instead of building the grid.
        Cursor chk = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1' AND user_id != 0", null);
        if (chk.getCount() != 0) {
            chk.moveToFirst();
            // The landmark photo name and user_id are taken from the same first pending row.
            Landmark_img = chk.getString(chk.getColumnIndex("landmark_img"));
            UId = chk.getString(chk.getColumnIndex("user_id"));
            if (UId.equals("-1")) {
                // In the trip-complete view only tpcompleteTv stays visible. The grid, map,
                // landmark, Submit and Change Route controls are all hidden.
                NewAttendanceSubmitBtn.setVisibility(View.GONE);
                tpcompleteTv.setVisibility(View.VISIBLE);
                landmarkimg.setVisibility(View.GONE);
                mapcontent.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                ChangeRouteBtn.setVisibility(View.GONE);
                // Starts the upload chain at once: arrival/departure and driver attendance first,
                // then the final attendance if the first reply is "1".
                new SendArrivalDepartureToServer().execute();
            } else {
                // For a student stop, the controls for marking are shown and the completion text
                // is hidden.
                tpcompleteTv.setVisibility(View.GONE);
                NewAttendanceSubmitBtn.setVisibility(View.VISIBLE);
                landmarkimg.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
                // Fills PopedUpStudents and binds the grid. It must run before the buttons are
                // used, since Submit decides from PopedUpStudents whether the stop is finished.
                FindStudents();
                // CommonClass resizes the landmark photo to 100x100, and Glide loads the resulting
                // file centre-cropped into a 150x150 slot. The bg image is shown while loading or
                // if the load fails.
                File imgFile = new File(cc.resizeImage(Config.LandImgPath + Landmark_img, 100, 100));
                Glide.with(NewAttendancePopupActivity.this)
                        .load(imgFile).centerCrop()
                        .override(150, 150).skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.mipmap.bg)
                        .error(R.mipmap.bg)
                        .fallback(R.mipmap.bg)
                        .into(landmarkimg);
            }
        }
        chk.close();
        // Submit finishes the current stop. PopedUpStudents Status '2' means a card that has not
        // been tapped: rows are inserted with '2' and a long press sets '2' again. Any such row
        // blocks leaving.
        NewAttendanceSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Cursor Pc = db.rawQuery("SELECT * FROM PopedUpStudents WHERE Status= '2'", null);
                if (Pc.getCount() > 0) {
                    Toast.makeText(NewAttendancePopupActivity.this, getResources().getString(R.string.not_marked), Toast.LENGTH_SHORT).show();
                } else {
                    // Any pending row, the school included, means the route continues. The first
                    // such row becomes the navigation target.
                    Cursor myPc = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);
                    if (myPc.getCount() != 0) {
                        myPc.moveToFirst();
                        // Config.Current_Student takes the target row's stop_number, so other
                        // components can tell which stop is next.
                        Config.Current_Student = myPc.getInt(myPc.getColumnIndex("stop_number"));
                        Log.e("Uid", myPc.getString(myPc.getColumnIndex("user_id")));
                        // Builds the destination as "lat,lng" from the row's latitude and
                        // langitude columns. For example, 25.2 and 55.3 give "25.2,55.3".
                        String dloc = myPc.getString(myPc.getColumnIndex("latitude"))
                                + "," + myPc.getString(myPc.getColumnIndex("langitude"));
                        // The map-screen flag and the two floating services are set up before
                        // leaving, so they are running while the map app is in front. onResume
                        // stops the services when this screen returns.
                        Config.GoogleMapScreen = "true";
                        Intent starter = new Intent(NewAttendancePopupActivity.this, FloatService.class);
                        startService(starter);
                        Intent alertFloatIntent = new Intent(NewAttendancePopupActivity.this, AlertFloatService.class);
                        startService(alertFloatIntent);
                        SendLocationDataService.locationcheck = false;
                        // google.navigation with mode=d asks Google Maps for driving navigation,
                        // and setPackage limits the intent to that app.
                        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + dloc + "&mode=d");
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        // NEW_TASK with CLEAR_TASK launches the map in a fresh task. finish() then
                        // removes this screen so it is not left underneath.
                        mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mapIntent);
                        finish();
                    } else {
                        // No pending rows remain at all, so Submit ends the trip with the same
                        // upload chain used for the home stop.
                        new SendArrivalDepartureToServer().execute();
                    }
                    myPc.close();
                }
                Pc.close();
            }
        });
        // Change Route lets the driver pick which student to visit next. Status '7' rows are
        // students parked by an earlier change at this stop, so the first branch offers to undo
        // that change before a new pick.
        ChangeRouteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Cursor crs = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '7'", null);
                if (crs.getCount() != 0) {
                    // The first pending student who is neither school, home nor already on this
                    // stop's grid is the target the earlier change left behind. That student is
                    // named in the prompt.
                    Cursor cr1 = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1' AND user_id != 0 AND user_id != -1 AND user_id NOT IN(SELECT user_id FROM PopedUpStudents)", null);
                    String nextstudentname = "";
                    if (cr1.getCount() != 0) {
                        cr1.moveToFirst();
                        nextstudentname = cr1.getString(cr1.getColumnIndex("student_name"));
                    }
                    cr1.close();
                    AlertDialog.Builder builder = new AlertDialog.Builder(NewAttendancePopupActivity.this);
                    // The prompt can't be dismissed with back; only its two buttons close it.
                    builder.setCancelable(false);
                    View mView = getLayoutInflater().inflate(R.layout.route_change_conf_alert, null);
                    TextView contenttext = mView.findViewById(R.id.contenttext);
                    Button nobtn = mView.findViewById(R.id.nobtn);
                    Button yesbtn = mView.findViewById(R.id.yesbtn);
                    // The message joins route_already_changed, a space, the student's name and
                    // change_again, in that order.
                    contenttext.setText(getResources().getString(R.string.route_already_changed) + " " + nextstudentname + getResources().getString(R.string.change_again));
                    nobtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            confirmDialog.dismiss();
                        }
                    });
                    yesbtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Confirming puts every parked row back to Status '1'. Rows are
                            // matched on user_id and user_type together, so the same id under
                            // another type is untouched.
                            Cursor c = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status='7'", null);
                            if (c.getCount() != 0) {
                                c.moveToFirst();
                                do {
                                    String UserID = c.getString(c.getColumnIndex("user_id"));
                                    String UserType = c.getString(c.getColumnIndex("user_type"));
                                    ContentValues contentValues2 = new ContentValues();
                                    contentValues2.put("Status", "1");
                                    db.update("StudentLocationDetails", contentValues2, "user_id ='" + UserID + "' AND user_type ='" + UserType + "'", null);
                                    Log.e("Reseting", UserID);
                                } while (c.moveToNext());
                                c.close();
                                confirmDialog.dismiss();
                                // Clicking the button again re-enters this listener. With no
                                // Status '7' rows left, it now takes the picker branch, so undoing
                                // and choosing again happen in one flow.
                                ChangeRouteBtn.performClick();
                            }
                        }
                    });
                    builder.setView(mView);
                    confirmDialog = builder.create();
                    confirmDialog.show();
                } else {
                    Log.e("Im Here", "Im Here");
                    // Candidates for the new target are the pending students not already on this
                    // stop's grid, with school and home excluded.
                    Cursor crw = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1' AND user_id != 0 AND user_id != -1 AND user_id NOT IN(SELECT user_id FROM PopedUpStudents)", null);
                    if (crw.getCount() != 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(NewAttendancePopupActivity.this);
                        // The picker can be closed with the back key as well as with the close
                        // icon.
                        builder.setCancelable(true);
                        View mView = getLayoutInflater().inflate(R.layout.change_route_alert, null);
                        change_route_recycler_view = mView.findViewById(R.id.recycler_view_chro);
                        ImageView closeingbtn = mView.findViewById(R.id.closeingbtn);
                        // The crw cursor is handed to RecyclerAdapter2, which keeps reading it.
                        // For that reason crw is closed only in the branch where no picker is
                        // shown.
                        inflateIntoChangeRouteRecycler(crw);
                        closeingbtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                routePickerDialog.dismiss();
                            }
                        });
                        builder.setView(mView);
                        routePickerDialog = builder.create();
                        routePickerDialog.show();
                    } else {
                        // With no candidates, a plain alert reports that no more students remain.
                        cc.showAlertWithTitle(getResources().getString(R.string.Alert), getResources().getString(R.string.no_student_more));
                        crw.close();
                    }
                }
                crs.close();
            }
        });
    }

    /**
     * Builds the grid of students to mark at this stop. The first pending row (Status '1', neither
     * school nor home) supplies the reference coordinates, replacing those taken from the intent.
     * Every pending row within Config.checkdistance of that point is copied into PopedUpStudents.
     * The first row counts too, at distance 0, whenever Config.checkdistance is above 0.
     * Afterwards the rows parked by a route change are restored.
     */
    private void FindStudents() {
        // Emptied first, so each visit starts with no PopedUpStudents rows carried over.
        db.delete("PopedUpStudents", null, null);
        // The query excludes school (0) and home (-1), so the row that becomes the reference point
        // is a student's own stop.
        Cursor chk = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1' AND user_id != 0 AND user_id != -1", null);
        if (chk.getCount() != 0) {
            chk.moveToFirst();
            // Only the first row's coordinates become the reference point; later rows are measured
            // against it.
            myLat = chk.getString(chk.getColumnIndex("latitude"));
            myLong = chk.getString(chk.getColumnIndex("langitude"));
            do {
                // The current row's values are put into fields because checkItsNearOrNot reads
                // them there. The assignments must come before the call, or the previous row's
                // data would be inserted.
                Student_Name = chk.getString(chk.getColumnIndex("student_name"));
                Student_Id = chk.getString(chk.getColumnIndex("user_id"));
                StudLat = chk.getString(chk.getColumnIndex("latitude"));
                StudLong = chk.getString(chk.getColumnIndex("langitude"));
                User_Type = chk.getString(chk.getColumnIndex("user_type"));
                First_Name = chk.getString(chk.getColumnIndex("first_name"));
                Last_Name = chk.getString(chk.getColumnIndex("last_name"));
                Photo = chk.getString(chk.getColumnIndex("photo"));
                fence_in_time = chk.getString(chk.getColumnIndex("fence_in_time"));
                Time_In = chk.getString(chk.getColumnIndex("In_Time"));
                // A stored "0.00" means the student has no saved location. Only that exact text
                // triggers this branch; any other text goes to Double.valueOf.
                if (!StudLat.equals("0.00") && !StudLong.equals("0.00")) {
                    Double PickLatitude = Double.valueOf(myLat);
                    Double PickLongitude = Double.valueOf(myLong);
                    Double StudLatitude = Double.valueOf(StudLat);
                    Double StudLongitude = Double.valueOf(StudLong);
                    // Every pending student is measured against the reference row, the reference
                    // row itself included.
                    checkItsNearOrNot(PickLatitude, PickLongitude, StudLatitude, StudLongitude, Student_Id, User_Type);
                } else {
                    Log.e("EMilHere", StudLat + ":" + StudLong);
                    // Without a location no distance test is possible, so a toast is shown and the
                    // driver is sent to TripManualActivtiy.
                    Toast.makeText(NewAttendancePopupActivity.this, getResources().getString(R.string.no_location), Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(NewAttendancePopupActivity.this, TripManualActivtiy.class));
                    finish();
                }
            } while (chk.moveToNext());
        }
        chk.close();

        // AdapterCursor stays open because the adapter reads from it, and onStop closes it. When
        // PopedUpStudents is empty no adapter is set and the grid stays blank.
        AdapterCursor = db.rawQuery("SELECT * FROM PopedUpStudents", null);
        if (AdapterCursor.getCount() != 0) {
            AdapterCursor.moveToFirst();
            inflateIntoRecycler(AdapterCursor);
        }
        // Rows parked by a route change are restored only here, after the reference point and the
        // nearby set are chosen. They took no part in this visit's search, and they become pending
        // again for the visits that follow.
        Cursor getchanged = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '7'", null);
        if (getchanged.getCount() != 0) {
            getchanged.moveToFirst();
            do {
                String UserID = getchanged.getString(getchanged.getColumnIndex("user_id"));
                String UserType = getchanged.getString(getchanged.getColumnIndex("user_type"));
                ContentValues contentValues2 = new ContentValues();
                contentValues2.put("Status", "1");
                // user_id and user_type are matched together, the same pair that identifies the
                // row elsewhere.
                db.update("StudentLocationDetails", contentValues2, "user_id ='" + UserID + "' AND user_type ='" + UserType + "'", null);
                Log.e("Reseting", UserID);
            } while (getchanged.moveToNext());
        }
        getchanged.close();
    }

    /**
     * Chooses the grid columns from the card count. Three or more cards, and a count of zero, use
     * 3 columns; two cards use 2 and one card uses 1. For example, 5 cards give 3 columns in 2
     * rows.
     */
    private void inflateIntoRecycler(Cursor cr) {
        int count = cr.getCount();
        Log.e("Count", String.valueOf(count));
        if (count >= 3) {
            // Each layout manager is an anonymous subclass that refuses vertical scrolling, so
            // rows beyond the visible area can't be scrolled to within the grid.
            mGridLayoutManager1 = new GridLayoutManager(this, 3) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
        } else if (count == 2) {
            mGridLayoutManager1 = new GridLayoutManager(this, 2) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
        } else if (count == 1) {
            mGridLayoutManager1 = new GridLayoutManager(this, 1) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
        } else {
            mGridLayoutManager1 = new GridLayoutManager(this, 3) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
        }
        // The adapter reads from cr for as long as it is bound. Here cr is AdapterCursor, which
        // onStop closes.
        adapter = new RecyclerAdapter(this, cr);
        recyclerView.setLayoutManager(mGridLayoutManager1);
        // Up to 30 off-screen holders are kept attached. Together with one view type per position,
        // this keeps each card's holder, and its tap count and colours, tied to one student.
        recyclerView.setItemViewCacheSize(30);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Applies the same column rule as inflateIntoRecycler to the route-change picker, again with
     * vertical scrolling turned off.
     */
    private void inflateIntoChangeRouteRecycler(Cursor cr) {
        int count = cr.getCount();
        Log.e("Count", String.valueOf(count));
        if (count >= 3) {
            mGridLayoutManager2 = new GridLayoutManager(this, 3) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
        } else if (count == 2) {
            mGridLayoutManager2 = new GridLayoutManager(this, 2) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
        } else if (count == 1) {
            mGridLayoutManager2 = new GridLayoutManager(this, 1) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
        } else {
            mGridLayoutManager2 = new GridLayoutManager(this, 3) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
        }
        // RecyclerAdapter2 reads from the picker's cursor for as long as the picker is shown.
        adapter2 = new RecyclerAdapter2(this, cr);
        change_route_recycler_view.setLayoutManager(mGridLayoutManager2);
        change_route_recycler_view.setItemViewCacheSize(30);
        change_route_recycler_view.setDrawingCacheEnabled(true);
        change_route_recycler_view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        change_route_recycler_view.setAdapter(adapter2);
    }


    /**
     * Location.distanceBetween writes the distance in metres into results[0]. A student is added
     * only if that distance is strictly below Config.checkdistance. With a limit of 100, for
     * example, a student 99.5 m away is added and one exactly 100 m away is not.
     */
    void checkItsNearOrNot(double lat1, double lng1, double lat2, double lng2, String id, String Usertype) {
        try {
            float[] results = new float[1];
            Location.distanceBetween(lat1, lng1, lat2, lng2, results);
            if (results[0] < Config.checkdistance) {
                // user_id and user_type together identify a person, so the same id with another
                // type gets its own card. An existing pair is not inserted twice.
                Cursor ch = db.rawQuery("SELECT * FROM PopedUpStudents WHERE user_id = '" + id + "' AND user_type = '" + Usertype + "'", null);
                if (ch.getCount() == 0) {
                    ContentValues contentValues = new ContentValues();
                    // The values come from the fields FindStudents set just before the call. The
                    // id and type arguments serve only the duplicate check.
                    contentValues.put("student_name", Student_Name);
                    contentValues.put("user_id", Student_Id);
                    contentValues.put("user_type", User_Type);
                    contentValues.put("photo", Photo);
                    contentValues.put("first_name", First_Name);
                    contentValues.put("last_name", Last_Name);
                    // New cards start at Status '2', meaning unmarked, which blocks Submit until a
                    // tap sets '1'.
                    contentValues.put("Status", "2");
                    // Time_In carries the student's stored In_Time. A drop-off later writes it
                    // into CompleteAttendance as in_time.
                    contentValues.put("Time_In", Time_In);
                    db.insert("PopedUpStudents", null, contentValues);
                    Log.e("PopedUpStudents_DB", "inserted");
                }
                ch.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // Config.AttendancePopped tells other parts of the app that this screen is showing.
        // onPause, onStop and onDestroy set it back to false.
        Config.AttendancePopped = true;
        // Keeps the display on while this screen is in front. onPause and onStop clear the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // The map fragment is pointed at the first pending row, the school included, passed as
        // "lat,lng". With no pending rows, no fragment is added and mapcontent keeps whatever it
        // showed.
        Cursor mr = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);
        if (mr.getCount() != 0) {
            mr.moveToFirst();
            String SingleDloc = mr.getString(mr.getColumnIndex("latitude")) + "," + mr.getString(mr.getColumnIndex("langitude"));
            MapsActivity newFragment = new MapsActivity();
            Bundle bundle = new Bundle();
            bundle.putString("location", SingleDloc);
            newFragment.setArguments(bundle);
            transaction.replace(R.id.mapcontent, newFragment);
            transaction.commit();
        }
        mr.close();
        // Leaving through Submit starts the floating services and the map app. Returning here
        // stops them, along with the over-speed sound service.
        SendLocationDataService.locationcheck = false;
        Intent o = new Intent(this, OverSpeedMusicService.class);
        stopService(o);
        Intent floatIntent = new Intent(this, FloatService.class);
        stopService(floatIntent);
        Intent alertFloatIntent = new Intent(this, AlertFloatService.class);
        stopService(alertFloatIntent);
        // The superclass call comes last, after the flags, fragment and services have been
        // handled.
        super.onResume();
    }

    /**
     * Loads a new animation instance on each call and overwrites startAnimation. Earlier cards
     * keep blinking, but only the newest animation is tracked for cancelling.
     */
    public void startBlinkingAnimation(View v) {
        startAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blinking_animation);
        v.startAnimation(startAnimation);
    }

    /**
     * Binds PopedUpStudents rows to cards and turns gestures into attendance. One tap marks
     * boarding on pick-up or drop-off on a drop trip, two taps mark absence on pick-up, and a long
     * press undoes a mark and makes the student pending again.
     */
    private class RecyclerAdapter extends CursorRecyclerViewAdapter<RecyclerAdapter.ViewHolder> {
        // Constructor
        public RecyclerAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView each_stud_img;
            TextView each_stud_name_tv;
            TextView each_stud_txt, each_stud_last_txt, attstatTV;
            RelativeLayout namelayer, imglayer;
            FrameLayout toplayer;
            /**
             * Counts the taps on this card since the last delayed check ran. The Runnable posted
             * by the click listener reads it and resets it to 0.
             */
            int clickCount;

            public ViewHolder(View itemView) {
                super(itemView);
                each_stud_img = itemView.findViewById(R.id.each_stud_img);
                each_stud_name_tv = itemView.findViewById(R.id.each_stud_name_tv);
                attstatTV = itemView.findViewById(R.id.attstatTV);
                each_stud_txt = itemView.findViewById(R.id.each_stud_txt);
                each_stud_last_txt = itemView.findViewById(R.id.each_stud_last_txt);
                toplayer = itemView.findViewById(R.id.toplayer);
                namelayer = itemView.findViewById(R.id.namelayer);
                imglayer = itemView.findViewById(R.id.imglayer);
            }
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.new_attendance_card, parent, false);
            // Every card uses new_attendance_card, whether it shows a student, the school or home.
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, Cursor cursor) {
            // user_id "0" is the school stop and "-1" the home stop; any other id is a student.
            final String StudentId = cursor.getString(cursor.getColumnIndex("user_id"));
            final String StudentName = cursor.getString(cursor.getColumnIndex("student_name"));
            final String StudentImage = cursor.getString(cursor.getColumnIndex("photo"));
            final String user_type = cursor.getString(cursor.getColumnIndex("user_type"));
            String first_name = cursor.getString(cursor.getColumnIndex("first_name"));
            String last_name = cursor.getString(cursor.getColumnIndex("last_name"));
            String Stat = cursor.getString(cursor.getColumnIndex("Status"));
            final String In_Time = cursor.getString(cursor.getColumnIndex("Time_In"));
            if (StudentId.equals("0")) {
                viewHolder.each_stud_img.setVisibility(View.VISIBLE);
                viewHolder.namelayer.setVisibility(View.GONE);
                // The school card always shows the school image, even when a photo name is stored.
                viewHolder.each_stud_img.setImageResource(R.mipmap.school_image);
                viewHolder.each_stud_name_tv.setText("School");
                // This empty listener is replaced further down, where every card, the school card
                // included, gets the tap listener.
                viewHolder.toplayer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
            } else if (StudentId.equals("-1")) {
                viewHolder.each_stud_img.setVisibility(View.VISIBLE);
                viewHolder.namelayer.setVisibility(View.GONE);
                // The home card shows the backhome image and the home label.
                viewHolder.each_stud_img.setImageResource(R.mipmap.backhome);
                viewHolder.each_stud_name_tv.setText(getResources().getText(R.string.home));
            } else {
                if (checkAnimation) {
                    // Blinking applies only to student cards, and only while checkAnimation is
                    // true.
                    startBlinkingAnimation(viewHolder.toplayer);
                }
                viewHolder.toplayer.setEnabled(true);
                // A non-empty photo name shows the picture. An empty one hides the image and shows
                // the name text in namelayer instead.
                if (!StudentImage.equals("")) {
                    viewHolder.each_stud_img.setVisibility(View.VISIBLE);
                    viewHolder.namelayer.setVisibility(View.GONE);
                    // The photo is resized to 80x80 by CommonClass and shown centre-cropped, with
                    // the user icon while loading or if the load fails.
                    File imgFile = new File(cc.resizeImage(Config.ImgPath + StudentImage, 80, 80));
                    Glide.with(NewAttendancePopupActivity.this)
                            .load(imgFile).centerCrop()
                            .override(80, 80).skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.mipmap.user_icon)
                            .error(R.mipmap.user_icon)
                            .fallback(R.mipmap.user_icon)
                            .into(viewHolder.each_stud_img);
                } else {
                    viewHolder.each_stud_img.setVisibility(View.GONE);
                    viewHolder.namelayer.setVisibility(View.VISIBLE);
                    viewHolder.each_stud_txt.setText(StudentName);
                }
            }
            try {
                // Names longer than 30 characters are cut to 30 and followed by "..". A
                // 35-character name, for example, shows its first 30 characters plus "..". This
                // line also overwrites the "School" label set above with the row's student_name.
                viewHolder.each_stud_name_tv.setTextSize(18);
                if (StudentName.length() <= 30) {
                    viewHolder.each_stud_name_tv.setText(StudentName);
                } else {
                    viewHolder.each_stud_name_tv.setText(StudentName.substring(0, 30) + "..");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            viewHolder.toplayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are told apart by counting. Each tap increments clickCount and posts a
                    // check 500 ms later. Two taps inside that window make the first check see 2
                    // and run the double-tap branch, which resets the count to 0, so the second
                    // check sees 0 and does nothing. Three quick taps leave 3, which matches
                    // neither branch and is simply reset. clickCount belongs to the card, so quick
                    // taps on different cards are counted apart.
                    viewHolder.clickCount++;
                    // A fresh Handler is created on each tap, so clearing its queue leaves the
                    // checks posted by earlier taps in place. Each tap's check runs, which is what
                    // the counting above relies on.
                    Handler handler = new Handler();
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A single tap. The skip flags in Config are cleared if this student
                            // was the one recorded as skipped.
                            if (viewHolder.clickCount == 1) {
                                if (StudentId.equals(Config.Skippedid)) {
                                    Config.Skippedid = "";
                                    Config.SkippedStudent = false;
                                }
                                // Tapping the school card is accepted only when the first pending
                                // row is the school itself, meaning no pending row comes before
                                // it. QrCode is then opened with the trip type.
                                if (StudentId.equals("0")) {
                                    Cursor getStudId = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);
                                    String NextStudId = "";
                                    if (getStudId.getCount() != 0) {
                                        getStudId.moveToFirst();
                                        NextStudId = getStudId.getString(getStudId.getColumnIndex("user_id"));
                                    }
                                    getStudId.close();
                                    if (NextStudId.equals("0")) {
                                        Config.ScreenType = "";
                                        Intent IQR = new Intent(NewAttendancePopupActivity.this, QrCode.class);
                                        IQR.putExtra("tripType", Trip_Type);
                                        startActivity(IQR);
                                    } else {
                                        // Otherwise a snackbar reports that students are still
                                        // unmarked.
                                        Snackbar.make(findViewById(R.id.outerlayout), getResources().getText(R.string.not_marked), Snackbar.LENGTH_LONG).show();
                                    }
                                } else {
                                    // fence_in_time is looked up by user_id alone, whatever the
                                    // user_type. With no matching row it stays an empty string.
                                    String fence_in_time = "";
                                    Cursor c = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE user_id ='" + StudentId + "'", null);
                                    if (c.getCount() != 0) {
                                        c.moveToFirst();
                                        fence_in_time = c.getString(c.getColumnIndex("fence_in_time"));

                                    }
                                    c.close();
                                    // The card is first shown as "P" on green. The drop-trip
                                    // branches below relabel it or undo the colours.
                                    viewHolder.attstatTV.setText("P");
                                    viewHolder.attstatTV.setBackground(getResources().getDrawable(R.drawable.rounded_corner_greenborder));
                                    viewHolder.attstatTV.setVisibility(View.VISIBLE);
                                    viewHolder.each_stud_name_tv.setBackgroundColor(getResources().getColor(R.color.darkgreen));
                                    viewHolder.imglayer.setBackgroundColor(getResources().getColor(R.color.darkgreen));
                                    viewHolder.each_stud_name_tv.setTextColor(getResources().getColor(R.color.white));
                                    // On a pick-up, a tap records boarding. StudentAttendance gets
                                    // Status 2, In_Status 1, Out_Status 0 and the tap time as
                                    // In_Time. StudentLocationDetails gets the same plus the
                                    // current position, and its Status 2 takes the student out of
                                    // the pending rows.
                                    if (Trip_Type.equalsIgnoreCase("Pick Up")) {
                                        Cursor ch = db.rawQuery("SELECT * FROM StudentAttendance WHERE user_id = '" + StudentId + "' AND user_type = '" + user_type + "'", null);
                                        // A base StudentAttendance row with Status "0" is created
                                        // if the id/type pair has none, so the update below has a
                                        // row to change.
                                        if (ch.getCount() <= 0) {
                                            ContentValues contentValues = new ContentValues();
                                            contentValues.put("student_name", StudentName);
                                            contentValues.put("user_id", StudentId);
                                            contentValues.put("user_type", user_type);
                                            contentValues.put("Bus_id", Bus_Id);
                                            contentValues.put("Driver_id", Driver_Id);
                                            contentValues.put("Trip_Type", Trip_Type);
                                            contentValues.put("photo", StudentImage);
                                            contentValues.put("Status", "0");
                                            contentValues.put("Latitude", Config.CurrentLat);
                                            contentValues.put("Longitude", Config.CurrentLong);
                                            db.insert("StudentAttendance", null, contentValues);
                                        }
                                        // The timestamp uses yyyy-MM-dd HH:mm:ss, in 24-hour form
                                        // with English digits.
                                        SimpleDateFormat formatload = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                        String inTime = formatload.format(Calendar.getInstance().getTime());
                                        ContentValues cvs = new ContentValues();
                                        cvs.put("Status", "2");
                                        cvs.put("In_Status", "1");
                                        cvs.put("Out_Status", "0");
                                        cvs.put("In_Time", inTime);
                                        cvs.put("Out_Time", "0");
                                        cvs.put("fence_in_time", fence_in_time);
                                        Log.e("Emil4", fence_in_time);
                                        Log.e("Emil5", inTime);
                                        db.update("StudentAttendance", cvs, "user_id ='" + StudentId + "' AND user_type ='" + user_type + "'", null);
                                        ContentValues contentValues2 = new ContentValues();
                                        contentValues2.put("Status", "2");
                                        contentValues2.put("In_Status", "1");
                                        contentValues2.put("Out_Status", "0");
                                        contentValues2.put("In_Time", inTime);
                                        contentValues2.put("Out_Time", "0");
                                        contentValues2.put("AttendanceLat", Config.CurrentLat);
                                        contentValues2.put("AttendnceLong", Config.CurrentLong);
                                        db.update("StudentLocationDetails", contentValues2, "user_id ='" + StudentId + "' AND user_type ='" + user_type + "'", null);
                                        String routeid;
                                        String tripid;
                                        // Within the pick-up branch, Trip_Type is already known,
                                        // so routeid is PICKROUTE and tripid is "1".
                                        if (Trip_Type.equalsIgnoreCase("Pick Up")) {
                                            routeid = PICKROUTE;
                                            tripid = "1";
                                        } else {
                                            routeid = DROPROUTE;
                                            tripid = "2";
                                        }
                                        //add it to completed list
                                        db.delete("CompleteAttendance", "StudentId='" + StudentId + "' AND RouteId='" + routeid + "'", null);
                                        ContentValues contentValues3 = new ContentValues();
                                        contentValues3.put("StudentName", StudentName);
                                        contentValues3.put("StudentId", StudentId);
                                        contentValues3.put("RouteId", routeid);
                                        contentValues3.put("Status", "1");
                                        // Today and Month come from onCreate, so the row carries
                                        // the day the screen was opened.
                                        contentValues3.put("date", Today);
                                        contentValues3.put("Month", Month);
                                        contentValues3.put("Driver_id", Driver_Id);
                                        contentValues3.put("bus_id", Bus_Id);
                                        contentValues3.put("trip_type", tripid);
                                        contentValues3.put("In_Status", "1");
                                        contentValues3.put("Out_Status", "1");
                                        contentValues3.put("user_type", user_type);
                                        contentValues3.put("latitude", Config.CurrentLat);
                                        contentValues3.put("longitude", Config.CurrentLong);
                                        contentValues3.put("in_time", inTime);
                                        contentValues3.put("out_time", "0");
                                        contentValues3.put("fence_time", fence_in_time);
                                        db.insert("CompleteAttendance", null, contentValues3);
                                        // AttendanceMarkingService is started 20 seconds after the
                                        // mark. Every mark schedules its own start, so several
                                        // marks give several start requests.
                                        Handler handler = new Handler();
                                        handler.removeCallbacksAndMessages(null);
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent GoOnline = new Intent(NewAttendancePopupActivity.this, AttendanceMarkingService.class);
                                                startService(GoOnline);
                                            }
                                        }, 20 * 1000);
                                        ch.close();
                                    } else {
                                        // On a drop trip, tapping the home card is accepted only
                                        // when exactly one pending row is left in
                                        // StudentLocationDetails.
                                        if (StudentId.equals("-1")) {
                                            Cursor crs = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);
                                            if (crs.getCount() == 1) {
                                                viewHolder.attstatTV.setText("E");
                                                viewHolder.attstatTV.setBackground(getResources().getDrawable(R.drawable.rounded_corner_greenborder));
                                                viewHolder.attstatTV.setVisibility(View.VISIBLE);
                                                ContentValues cvs = new ContentValues();
                                                cvs.put("Status", "2");
                                                cvs.put("In_Status", "1");
                                                cvs.put("Out_Status", "1");
                                                // The home row is matched by user_id alone. Status 2
                                                // with In_Status and Out_Status 1 closes it.
                                                db.update("StudentLocationDetails", cvs, "user_id ='" + StudentId + "'", null);
                                            } else {
                                                // If other rows are still pending, the green marking
                                                // just applied is undone and a toast says home can't
                                                // be chosen yet.
                                                viewHolder.attstatTV.setVisibility(View.INVISIBLE);
                                                viewHolder.each_stud_name_tv.setBackgroundColor(getResources().getColor(R.color.white));
                                                viewHolder.imglayer.setBackgroundColor(getResources().getColor(R.color.white));
                                                viewHolder.each_stud_name_tv.setTextColor(getResources().getColor(R.color.black));
                                                Toast.makeText(NewAttendancePopupActivity.this, getString(R.string.cannot_go_home), Toast.LENGTH_SHORT).show();
                                            }
                                            crs.close();
                                        } else {
                                            // On a drop, a tap records the drop-off. The card is
                                            // relabelled "E" but keeps the green set above. Both
                                            // tables get Status 2, In_Status 1, Out_Status 1 and
                                            // the tap time as Out_Time, while In_Time keeps its
                                            // stored value.
                                            viewHolder.attstatTV.setText("E");
                                            viewHolder.attstatTV.setBackground(getResources().getDrawable(R.drawable.rounded_corner_greenborder));
                                            viewHolder.attstatTV.setVisibility(View.VISIBLE);
                                            Cursor ch = db.rawQuery("SELECT * FROM StudentAttendance WHERE user_id = '" + StudentId + "' AND user_type = '" + user_type + "'", null);
                                            if (ch.getCount() <= 0) {
                                                ContentValues contentValues = new ContentValues();
                                                contentValues.put("student_name", StudentName);
                                                contentValues.put("user_id", StudentId);
                                                contentValues.put("user_type", user_type);
                                                contentValues.put("Bus_id", Bus_Id);
                                                contentValues.put("Driver_id", Driver_Id);
                                                contentValues.put("Trip_Type", Trip_Type);
                                                contentValues.put("photo", StudentImage);
                                                contentValues.put("Status", "0");
                                                contentValues.put("Latitude", Config.CurrentLat);
                                                contentValues.put("Longitude", Config.CurrentLong);
                                                db.insert("StudentAttendance", null, contentValues);
                                            }
                                            ch.close();
                                            SimpleDateFormat formatload = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                            String outTime = formatload.format(Calendar.getInstance().getTime());
                                            ContentValues cvs = new ContentValues();
                                            cvs.put("Status", "2");
                                            cvs.put("In_Status", "1");
                                            cvs.put("Out_Status", "1");
                                            cvs.put("Out_Time", outTime);
                                            cvs.put("fence_in_time", fence_in_time);
                                            db.update("StudentAttendance", cvs, "user_id ='" + StudentId + "' AND user_type ='" + user_type + "'", null);
                                            ContentValues contentValues2 = new ContentValues();
                                            contentValues2.put("Status", "2");
                                            contentValues2.put("In_Status", "1");
                                            contentValues2.put("Out_Status", "1");
                                            contentValues2.put("Out_Time", outTime);
                                            contentValues2.put("AttendanceLat", Config.CurrentLat);
                                            contentValues2.put("AttendnceLong", Config.CurrentLong);
                                            db.update("StudentLocationDetails", contentValues2, "user_id ='" + StudentId + "' AND user_type ='" + user_type + "'", null);
                                            String routeid;
                                            String tripid;
                                            if (Trip_Type.equalsIgnoreCase("Pick Up")) {
                                                routeid = PICKROUTE;
                                                tripid = "1";
                                            } else {
                                                routeid = DROPROUTE;
                                                tripid = "2";
                                            }
                                            //add it to completed list
                                            db.delete("CompleteAttendance", "StudentId='" + StudentId + "' AND RouteId='" + routeid + "'", null);
                                            ContentValues contentValues3 = new ContentValues();
                                            contentValues3.put("StudentName", StudentName);
                                            contentValues3.put("StudentId", StudentId);
                                            contentValues3.put("RouteId", routeid);
                                            contentValues3.put("Status", "1");
                                            contentValues3.put("date", Today);
                                            contentValues3.put("Month", Month);
                                            contentValues3.put("Driver_id", Driver_Id);
                                            contentValues3.put("bus_id", Bus_Id);
                                            contentValues3.put("trip_type", tripid);
                                            contentValues3.put("In_Status", "1");
                                            contentValues3.put("Out_Status", "1");
                                            contentValues3.put("user_type", user_type);
                                            contentValues3.put("latitude", Config.CurrentLat);
                                            contentValues3.put("longitude", Config.CurrentLong);
                                            // in_time comes from the card row's Time_In, copied
                                            // from the student's In_Time when the grid was built.
                                            // The drop-off row therefore carries both the boarding
                                            // time and the drop time.
                                            contentValues3.put("in_time", In_Time);
                                            contentValues3.put("out_time", outTime);
                                            contentValues3.put("fence_time", fence_in_time);
                                            db.insert("CompleteAttendance", null, contentValues3);
                                            if (!StudentId.equals("-1")) {
                                                Handler handler = new Handler();
                                                handler.removeCallbacksAndMessages(null);
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Intent GoOnline = new Intent(NewAttendancePopupActivity.this, AttendanceMarkingService.class);
                                                        startService(GoOnline);
                                                    }
                                                }, 20 * 1000);
                                            }
                                            ch.close();
                                        }
                                    }
                                }
                                // Whichever branch ran, school and home included, the card's
                                // PopedUpStudents row gets Status '1', which counts as marked for
                                // Submit. The row is matched by user_id alone.
                                ContentValues contentValues3 = new ContentValues();
                                contentValues3.put("Status", "1");
                                db.update("PopedUpStudents", contentValues3, "user_id ='" + StudentId + "'", null);
                                // The card's blink is cancelled only while the most recently
                                // started animation is running. hasStarted leaves out an animation
                                // that was loaded but never drawn.
                                if (startAnimation != null && !startAnimation.hasEnded() && startAnimation.hasStarted()) {
                                    if (viewHolder.toplayer != null) {
                                        viewHolder.toplayer.getAnimation().cancel();
                                        viewHolder.toplayer.clearAnimation();
                                        startAnimation.setAnimationListener(null);
                                    }
                                }

                            } else if (viewHolder.clickCount == 2) {
                                //code for double click
                                if (StudentId.equals(Config.Skippedid)) {
                                    Config.Skippedid = "";
                                    Config.SkippedStudent = false;
                                }
                                // A double tap clears the skip flags and reads fence_in_time the
                                // same way as a single tap.
                                String fence_in_time = "";
                                Cursor c = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE user_id ='" + StudentId + "'", null);
                                if (c.getCount() != 0) {
                                    c.moveToFirst();
                                    fence_in_time = c.getString(c.getColumnIndex("fence_in_time"));
                                }
                                c.close();
                                // Double-tapping the school card records nothing apart from the
                                // PopedUpStudents update below.
                                if (StudentId.equals("0")) {

                                } else {
                                    // Only pick-up trips record an absence. Both tables get Status
                                    // 3, In_Status 2 and Out_Status 2, and CompleteAttendance gets
                                    // Status 2. On a drop trip, a double tap changes no attendance
                                    // and only marks the card as handled.
                                    if (Trip_Type.equalsIgnoreCase("Pick Up")) {
                                        viewHolder.attstatTV.setText("A");
                                        viewHolder.attstatTV.setBackground(getResources().getDrawable(R.drawable.rounded_corner_redborder));
                                        viewHolder.attstatTV.setVisibility(View.VISIBLE);
                                        viewHolder.each_stud_name_tv.setBackgroundColor(getResources().getColor(R.color.bloodred));
                                        viewHolder.imglayer.setBackgroundColor(getResources().getColor(R.color.bloodred));
                                        viewHolder.each_stud_name_tv.setTextColor(getResources().getColor(R.color.white));
                                        Cursor ch = db.rawQuery("SELECT * FROM StudentAttendance WHERE user_id = '" + StudentId + "' AND user_type = '" + user_type + "'", null);
                                        if (ch.getCount() <= 0) {
                                            ContentValues contentValues = new ContentValues();
                                            contentValues.put("student_name", StudentName);
                                            contentValues.put("user_id", StudentId);
                                            contentValues.put("user_type", user_type);
                                            contentValues.put("Bus_id", Bus_Id);
                                            contentValues.put("Driver_id", Driver_Id);
                                            contentValues.put("Trip_Type", Trip_Type);
                                            contentValues.put("photo", StudentImage);
                                            contentValues.put("Status", "0");
                                            contentValues.put("Latitude", Config.CurrentLat);
                                            contentValues.put("Longitude", Config.CurrentLong);
                                            db.insert("StudentAttendance", null, contentValues);
                                        }
                                        ch.close();
                                        SimpleDateFormat formatload = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                        String inTime = formatload.format(Calendar.getInstance().getTime());
                                        // In_Time still receives the tap time, even though the
                                        // student is recorded as absent.
                                        ContentValues cvs = new ContentValues();
                                        cvs.put("Status", "3");
                                        cvs.put("In_Status", "2");
                                        cvs.put("Out_Status", "2");
                                        cvs.put("In_Time", inTime);
                                        cvs.put("fence_in_time", fence_in_time);
                                        cvs.put("Out_Time", "0");
                                        db.update("StudentAttendance", cvs, "user_id ='" + StudentId + "' AND user_type ='" + user_type + "'", null);
                                        ContentValues contentValues2 = new ContentValues();
                                        contentValues2.put("Status", "3");
                                        contentValues2.put("In_Status", "2");
                                        contentValues2.put("Out_Status", "2");
                                        contentValues2.put("In_Time", inTime);
                                        contentValues2.put("Out_Time", "0");
                                        contentValues2.put("AttendanceLat", Config.CurrentLat);
                                        contentValues2.put("AttendnceLong", Config.CurrentLong);
                                        db.update("StudentLocationDetails", contentValues2, "user_id ='" + StudentId + "' AND user_type ='" + user_type + "'", null);
                                        String routeid;
                                        String tripid;
                                        if (Trip_Type.equalsIgnoreCase("Pick Up")) {
                                            routeid = PICKROUTE;
                                            tripid = "1";
                                        } else {
                                            routeid = DROPROUTE;
                                            tripid = "2";
                                        }
                                        //add it to completed list
                                        db.delete("CompleteAttendance", "StudentId='" + StudentId + "' AND RouteId='" + routeid + "'", null);
                                        ContentValues contentValues3 = new ContentValues();
                                        contentValues3.put("StudentName", StudentName);
                                        contentValues3.put("StudentId", StudentId);
                                        contentValues3.put("RouteId", routeid);
                                        contentValues3.put("Status", "2");
                                        contentValues3.put("date", Today);
                                        contentValues3.put("Month", Month);
                                        contentValues3.put("Driver_id", Driver_Id);
                                        contentValues3.put("bus_id", Bus_Id);
                                        contentValues3.put("trip_type", tripid);
                                        contentValues3.put("In_Status", "2");
                                        contentValues3.put("Out_Status", "2");
                                        contentValues3.put("user_type", user_type);
                                        contentValues3.put("latitude", Config.CurrentLat);
                                        contentValues3.put("longitude", Config.CurrentLong);
                                        contentValues3.put("in_time", inTime);
                                        contentValues3.put("out_time", "0");
                                        contentValues3.put("fence_time", fence_in_time);
                                        db.insert("CompleteAttendance", null, contentValues3);
                                        // The absence is handed to AttendanceMarkingService 20
                                        // seconds later, the same as a tap.
                                        Handler handler = new Handler();
                                        handler.removeCallbacksAndMessages(null);
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent GoOnline = new Intent(NewAttendancePopupActivity.this, AttendanceMarkingService.class);
                                                startService(GoOnline);
                                            }
                                        }, 20 * 1000);
                                    }
                                }
                                // As after a single tap, the card counts as handled for Submit
                                // whatever was recorded.
                                ContentValues contentValues3 = new ContentValues();
                                contentValues3.put("Status", "1");
                                db.update("PopedUpStudents", contentValues3, "user_id ='" + StudentId + "'", null);
                                if (startAnimation != null && !startAnimation.hasEnded() && startAnimation.hasStarted()) {
                                    if (viewHolder.toplayer != null) {
                                        viewHolder.toplayer.getAnimation().cancel();
                                        viewHolder.toplayer.clearAnimation();
                                        startAnimation.setAnimationListener(null);
                                    }
                                }
                            }
                            // Resets the card's count once the check has run, whichever branch was
                            // taken.
                            viewHolder.clickCount = 0;
                        }
                    }, 500);
                    // This flag is cleared at once on every tap, before the delayed check runs.
                    SendLocationDataService.locationcheck = false;
                }
            });
            // A long press undoes a mark on a student card. The card returns to white, and both
            // attendance tables go back to Status 1 with In_Status and Out_Status 3. Status 1 in
            // StudentLocationDetails makes the student pending again for later searches.
            viewHolder.toplayer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (StudentId.equals("0") || StudentId.equals("-1")) {

                    } else {
                        viewHolder.attstatTV.setVisibility(View.INVISIBLE);
                        viewHolder.each_stud_name_tv.setBackgroundColor(getResources().getColor(R.color.white));
                        viewHolder.imglayer.setBackgroundColor(getResources().getColor(R.color.white));
                        viewHolder.each_stud_name_tv.setTextColor(getResources().getColor(R.color.black));
                        // StutsChanged records that the student was reset; GenerateQr sends its
                        // Status as reset_status. Only one row is kept per student id, so later
                        // long presses leave it as it is.
                        Cursor ch2 = db.rawQuery("SELECT * FROM StutsChanged WHERE StudId='" + StudentId + "'", null);
                        if (ch2.getCount() <= 0) {
                            ContentValues cvv = new ContentValues();
                            cvv.put("StudId", StudentId);
                            cvv.put("Status", "1");
                            db.insert("StutsChanged", null, cvv);
                        }
                        ch2.close();
                        Cursor ch = db.rawQuery("SELECT * FROM StudentAttendance WHERE user_id = '" + StudentId + "' AND user_type = '" + user_type + "'", null);
                        if (ch.getCount() <= 0) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("student_name", StudentName);
                            contentValues.put("user_id", StudentId);
                            contentValues.put("user_type", user_type);
                            contentValues.put("Bus_id", Bus_Id);
                            contentValues.put("Driver_id", Driver_Id);
                            contentValues.put("Trip_Type", Trip_Type);
                            contentValues.put("photo", StudentImage);
                            // Here a new base row starts at Status '1', not at '0' as in the tap
                            // branches.
                            contentValues.put("Status", "1");
                            contentValues.put("Latitude", Config.CurrentLat);
                            contentValues.put("Longitude", Config.CurrentLong);
                            db.insert("StudentAttendance", null, contentValues);
                        }
                        ch.close();
                        ContentValues cvs = new ContentValues();
                        cvs.put("Status", "1");
                        cvs.put("In_Status", "3");
                        cvs.put("Out_Status", "3");
                        db.update("StudentAttendance", cvs, "user_id ='" + StudentId + "' AND user_type ='" + user_type + "'", null);
                        ContentValues contentValues2 = new ContentValues();
                        contentValues2.put("Status", "1");
                        contentValues2.put("In_Status", "3");
                        contentValues2.put("Out_Status", "3");
                        // fence_in_time is set to "0", so the earlier fence time isn't kept after
                        // a reset.
                        contentValues2.put("fence_in_time", "0");
                        contentValues2.put("AttendanceLat", Config.CurrentLat);
                        contentValues2.put("AttendnceLong", Config.CurrentLong);
                        db.update("StudentLocationDetails", contentValues2, "user_id ='" + StudentId + "' AND user_type ='" + user_type + "'", null);
                        SendLocationDataService.locationcheck = false;
                        String routeid;
                        if (Trip_Type.equalsIgnoreCase("Pick Up")) {
                            routeid = PICKROUTE;
                        } else {
                            routeid = DROPROUTE;
                        }
                        // On a pick-up, the CompleteAttendance row for this route is removed; on a
                        // drop trip it is kept.
                        if (Trip_Type.equalsIgnoreCase("Pick Up")) {
                            db.delete("CompleteAttendance", "StudentId='" + StudentId + "' AND RouteId='" + routeid + "'", null);
                        }
                        // The reset is also handed to AttendanceMarkingService after 20 seconds.
                        Handler handler = new Handler();
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent GoOnline = new Intent(NewAttendancePopupActivity.this, AttendanceMarkingService.class);
                                startService(GoOnline);
                            }
                        }, 20 * 1000);
                        ch.close();
                    }
                    // For every card, school and home included, PopedUpStudents goes back to
                    // Status '2', so Submit stays blocked until the card is tapped again.
                    ContentValues contentValues3 = new ContentValues();
                    contentValues3.put("Status", "2");
                    db.update("PopedUpStudents", contentValues3, "user_id ='" + StudentId + "'", null);
                    // Returning true consumes the press, so no click follows it.
                    return true;

                }
            });
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each position is its own view type, so RecyclerView reuses a holder only for the
         * position it was made for. getItemId likewise returns the position, not the student id.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground clears the shown flag and lets the display turn off again.
        Config.AttendancePopped = false;
        NewAttendancePopupActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Config.AttendancePopped = false;
        NewAttendancePopupActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // NoInternetCursor exists only once the offline list has been opened, and AdapterCursor
        // only once the grid has been filled, hence the null checks.
        if (NoInternetCursor != null) {
            NoInternetCursor.close();
        }
        if (AdapterCursor != null) {
            AdapterCursor.close();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared once more here, because onDestroy can follow without the app having seen this
        // screen as shown.
        Config.AttendancePopped = false;
    }

    @Override
    public void onBackPressed() {

    }

    /////////////////////////////////////Send final Attendance //////////////////////
    private class sendFinalAttendance extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is shared with the first upload step and reused with a new
            // message.
            showProgressDialog(getResources().getString(R.string.mark_attendance));
        }


        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // Runs on a worker thread. Any exception, such as one caused by an empty student
                // table, is logged, and lastresponse keeps its earlier value.
                sendingFinalAtt();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            closeProgressbars();
            // Only responsecode "1" completes the trip. A Trip_Status row is stored, the trip
            // tables are cleared, location sending stops and every activity of the task finishes.
            // Any other value, including a missing or unparsable reply that leaves lastresponse
            // unchanged, opens the alert that offers a retry or the offline list.
            if (lastresponse.equals("1")) {
                String routeid;
                // Drop trips also clear BusTimings, the stored pick-up times and drop start time
                // that postArrivalDeparture reads.
                if (Trip_Type.equals("Pick Up")) {
                    routeid = PICKROUTE;
                } else {
                    routeid = DROPROUTE;
                    db.delete("BusTimings", null, null);
                }
                ContentValues contentValues3 = new ContentValues();
                contentValues3.put("Date", Today);
                contentValues3.put("Trip_type", Trip_Type);
                contentValues3.put("RouteId", routeid);
                contentValues3.put("Status", "Completed");
                // A Trip_Status row with Status "Completed" records that this route and trip type
                // are done for Today.
                db.insert("Trip_Status", null, contentValues3);
                // Config.Current_Student returns to 0 and the per-trip tables are emptied;
                // TRIP_TYPE is kept.
                Config.Current_Student = 0;
                db.delete("StudentLocationDetails", null, null);
                db.delete("StudentAttendance", null, null);
                db.delete("ArrivalStatus", null, null);
                db.delete("AbsentStudents", null, null);
                Toast.makeText(NewAttendancePopupActivity.this, getResources().getString(R.string.trip_completed), Toast.LENGTH_SHORT).show();
                SendLocationDataService.locationcheck = false;
                // Location sending is stopped. finishAffinity then closes this activity and the
                // ones below it in the task that share its affinity.
                Intent stopIntent = new Intent(NewAttendancePopupActivity.this, SendLocationDataService.class);
                stopService(stopIntent);
                finishAffinity();
            } else {
                showAlertWithNoInternet();
            }
        }

    }


    private void postArrivalDeparture() {
        // Posts the trip's start and end times for the route-bus assignment and stores the reply
        // code in responseCode. The route is re-read from DRIVER_LOGIN, refreshing PICKROUTE or
        // DROPROUTE for the current trip type, and then route_bus_ass_id is looked up in
        // DriverRoute. With no matching row, an empty id is sent.
        String route_bus_id = "";
        Cursor login = db.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
        String routeid = "";
        if (login.getCount() != 0) {
            login.moveToFirst();
            if (Trip_Type.equalsIgnoreCase("Pick Up")) {
                PICKROUTE = (login.getString(login.getColumnIndex("PICKROUTE")));
                routeid = PICKROUTE;
            } else {
                DROPROUTE = (login.getString(login.getColumnIndex("DROPROUTE")));
                routeid = DROPROUTE;
            }
        }
        login.close();
        Cursor r = db.rawQuery("SELECT * FROM DriverRoute WHERE route_id='" + routeid + "'", null);
        if (r.getCount() != 0) {
            r.moveToFirst();
            route_bus_id = r.getString(r.getColumnIndex("route_bus_ass_id"));
        }
        r.close();
        // The end time is in 12-hour form with a marker, such as "04:35 PM". URLEncoder turns it
        // into "04%3A35+PM" before it goes into the JSON.
        SimpleDateFormat formatload = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        String endTime = String.valueOf(formatload.format(new Date()));
        String pickStartTime, pickEndTime, dropStartTime, dropEndTime;
        // A pick-up sends only its own end time, with the other three times as "0". A drop sends
        // the pick-up start, pick-up end and drop start from BusTimings plus its own end time, or
        // "0" for those three when BusTimings is empty.
        if (Trip_Type.equalsIgnoreCase("Pick Up")) {
            pickStartTime = "0";
            pickEndTime = endTime;
            dropStartTime = "0";
            dropEndTime = "0";
        } else {
            //get timings
            Cursor t = db.rawQuery("SELECT * FROM BusTimings", null);
            if (t.getCount() != 0) {
                t.moveToFirst();
                pickStartTime = (t.getString(t.getColumnIndex("Pick_Start")));
                pickEndTime = (t.getString(t.getColumnIndex("Pick_End")));
                dropStartTime = (t.getString(t.getColumnIndex("Drop_Start")));
                dropEndTime = endTime;
            } else {
                pickStartTime = "0";
                pickEndTime = "0";
                dropStartTime = "0";
                dropEndTime = endTime;
            }
            // BusTimings is emptied only once the drop's final attendance is in, so a retry from
            // the no-internet alert sends the same stored times.
            t.close();
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("route_bus_ass_id", route_bus_id);
            jsonObject.put("date", Today);
            jsonObject.put("pickup_start_time", URLEncoder.encode(pickStartTime, "UTF-8"));
            jsonObject.put("pickup_end_time", URLEncoder.encode(pickEndTime, "UTF-8"));
            jsonObject.put("drop_start_time", URLEncoder.encode(dropStartTime, "UTF-8"));
            jsonObject.put("drop_end_time", URLEncoder.encode(dropEndTime, "UTF-8"));
            // cc.oKHttpPost returns the reply text directly and runs on the AsyncTask's worker
            // thread. A null reply, or one without responsecode, leaves responseCode as it was,
            // including a value from an earlier attempt.
            String reply = cc.oKHttpPost("ArrivalDeparture_api/addArrivalDeparture", jsonObject.toString());
            if (reply != null) {
                JSONObject replyJson;
                try {
                    replyJson = new JSONObject(reply);
                    responseCode = replyJson.getString("responsecode");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ////////////////////////////////////////Mark Driver Attendance Post//////////////////////////////
    public void markdriverAttendance() {
        try {
            // Sends the driver's out-time only when today's DriverAttendance row for this driver
            // has Status 'Sent'. The in-time comes from that row and the out-time is the current
            // time as HH:mm:ss.
            Cursor c = db.rawQuery("SELECT * FROM DriverAttendance WHERE Date='" + Today + "' AND DriverId='" + Driver_Id + "' AND Status='Sent'", null);
            if (c.getCount() != 0) {
                c.moveToFirst();
                SimpleDateFormat formatload = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
                String Time = formatload.format(Calendar.getInstance().getTime());
                String In_Time = c.getString(c.getColumnIndex("InTime"));
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("att_date", Today);
                    jsonObject.put("emp_id", Driver_Id);
                    jsonObject.put("in_status", "1");
                    jsonObject.put("in_time", URLEncoder.encode(In_Time, "UTF-8"));
                    jsonObject.put("out_status", "1");
                    // URLEncoder turns a time such as "17:05:09" into "17%3A05%3A09".
                    jsonObject.put("out_time", URLEncoder.encode(Time, "UTF-8"));
                    String reply = cc.oKHttpPost("Attendance_api/staffAttendance", jsonObject.toString());
                    if (reply != null) {
                        JSONObject replyJson;
                        try {
                            replyJson = new JSONObject(reply);
                            // The reply code is parsed here but has no effect on ending the trip.
                            // SendArrivalDepartureToServer decides that from responseCode alone.
                            final String Status = replyJson.getString("responsecode");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ////////////////////////////////////OFFLINE LIST///////////////////////////////////////////////
    private void GetStudentList() {
        // Builds the offline dialog: a card per student with a tick or a cross, a confirmation
        // button, and a QR code of the attendance data. The dialog can't be cancelled, so the
        // driver leaves it through the confirmation button.
        AlertDialog.Builder builder = new AlertDialog.Builder(NewAttendancePopupActivity.this);
        builder.setCancelable(false);
        View mView = getLayoutInflater().inflate(R.layout.no_internet_student_list, null);
        studentlistlayer = mView.findViewById(R.id.studentlistlayer);
        qrimg = mView.findViewById(R.id.qrimg);
        // School and home rows are left out of the list. The cursor is kept as a field and closed
        // in onStop.
        NoInternetCursor = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE user_id != '0' AND user_id !='-1'", null);
        if (NoInternetCursor.getCount() != 0) {
            inflateStudent(NoInternetCursor);
        } else {
            Toast.makeText(NewAttendancePopupActivity.this, getResources().getString(R.string.no_student), Toast.LENGTH_SHORT).show();
        }
        builder.setView(mView);
        offlineListDialog = builder.create();
        offlineListDialog.show();
        // GenerateQr draws into qrimg, which is looked up in this dialog's view above, so the call
        // must come after that lookup.
        GenerateQr();
    }

    private void inflateStudent(Cursor crs) {
        // The list is rebuilt from scratch on each call, starting at the cursor's first row
        // whatever its current position.
        studentlistlayer.removeAllViews();
        crs.moveToFirst();
        do {
            View cardlayout = getLayoutInflater().inflate(R.layout.no_internet_studentlist_card, null);
            ImageView stud_image1 = cardlayout.findViewById(R.id.stud_image1);
            TextView stud_name1 = cardlayout.findViewById(R.id.stud_name1);
            TextView student_img_replaceTv1 = cardlayout.findViewById(R.id.student_img_replaceTv1);
            ImageView in_status1 = cardlayout.findViewById(R.id.in_status1);
            in_status1.setVisibility(View.VISIBLE);
            String stud_id = crs.getString(crs.getColumnIndex("user_id"));
            String stud_image = crs.getString(crs.getColumnIndex("photo"));
            String stud_name = crs.getString(crs.getColumnIndex("student_name"));
            String in_status = crs.getString(crs.getColumnIndex("In_Status"));
            student_img_replaceTv1.setText(stud_name);
            // A null or empty photo name shows the name text in place of the picture.
            if (stud_image != null && !stud_image.equals("")) {
                stud_image1.setVisibility(View.VISIBLE);
                File imgFile = new File(cc.resizeImage(Config.ImgPath + stud_image, 80, 80));
                Glide.with(NewAttendancePopupActivity.this)
                        .load(imgFile).centerCrop()
                        .override(80, 80).skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.mipmap.user_icon)
                        .error(R.mipmap.user_icon)
                        .fallback(R.mipmap.user_icon)
                        .into(stud_image1);
            } else {
                student_img_replaceTv1.setVisibility(View.VISIBLE);
                stud_image1.setVisibility(View.GONE);
            }
            stud_name1.setText(stud_name);
            // In_Status "1" shows a tick. Any other value shows a cross, including 2 for absent
            // and 3 for reset.
            if (in_status.equals("1")) {
                in_status1.setImageResource(R.mipmap.tick);
            } else {
                in_status1.setImageResource(R.mipmap.cross);
            }
            studentlistlayer.addView(cardlayout);
        } while (crs.moveToNext());
        LinearLayout.LayoutParams lprms = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The confirmation button gets a 20-pixel margin on each side and full width.
        lprms.setMargins(20, 20, 20, 20);
        final Button updatedBtn = new Button(NewAttendancePopupActivity.this);
        final int id_Updated = crs.getColumnCount();
        updatedBtn.setId(id_Updated);
        final int id_ = updatedBtn.getId();
        updatedBtn.setText(getResources().getString(R.string.ihave_updated));
        updatedBtn.setBackgroundColor(getResources().getColor(R.color.btnColor));
        updatedBtn.setTextColor(getResources().getColor(R.color.btntextColor));
        updatedBtn.setTextSize(40.0f);
        // Confirms the trip was completed offline. It writes the Trip_Status "Completed" row with
        // a freshly computed Today and empties TRIP_TYPE and the trip tables. It then stops the
        // over-speed, floating and marking services and closes the task's activities. Unlike the
        // online path, it clears TRIP_TYPE and leaves AbsentStudents and BusTimings in place.
        updatedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String routeid = "";
                // The route is read again from DRIVER_LOGIN rather than from the fields, choosing
                // the column by trip type.
                Cursor t = db.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
                if (t.getCount() != 0) {
                    t.moveToFirst();
                    if (Trip_Type.equalsIgnoreCase("Pick Up")) {
                        routeid = (t.getString(t.getColumnIndex("PICKROUTE")));
                    } else {
                        routeid = (t.getString(t.getColumnIndex("DROPROUTE")));
                    }
                }
                t.close();
                SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                Date dater = new Date();
                // Today is recomputed, so the record carries the date of the confirmation.
                Today = curFormater.format(dater);
                ContentValues contentValues2 = new ContentValues();
                contentValues2.put("Date", Today);
                contentValues2.put("Trip_type", Trip_Type);
                contentValues2.put("RouteId", routeid);
                contentValues2.put("Status", "Completed");
                db.insert("Trip_Status", null, contentValues2);
                Config.Current_Student = 0;
                db.delete("TRIP_TYPE", null, null);
                db.delete("StudentLocationDetails", null, null);
                db.delete("StudentAttendance", null, null);
                db.delete("ArrivalStatus", null, null);
                SendLocationDataService.locationcheck = false;
                Intent stopFore = new Intent(NewAttendancePopupActivity.this, OverSpeedMusicService.class);
                stopService(stopFore);
                Intent stopFor = new Intent(NewAttendancePopupActivity.this, FloatService.class);
                stopService(stopFor);
                Intent alertFloatIntent = new Intent(NewAttendancePopupActivity.this, AlertFloatService.class);
                stopService(alertFloatIntent);
                Intent stopIntent = new Intent(NewAttendancePopupActivity.this, AttendanceMarkingService.class);
                stopService(stopIntent);
                finishAffinity();
            }
        });
        studentlistlayer.addView(updatedBtn, lprms);
    }

    /**
     * Flattens StudentLocationDetails into parallel comma-joined lists, one entry per row in
     * cursor order, so the nth item of every list belongs to the same row. Home rows (-1) are
     * included and school rows are not.
     */
    private void sendingFinalAtt() {
        String tripType, routeid, strStatusChange = "";
        StringBuffer stuId = null, instatus = null, outstu = null, Latitude = null, Longitude = null, StatusChange = null, InTime = null, OutTime = null, StudentName = null, FenceTime = null;
        StringBuffer UserType = null;
        Cursor cu = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE user_id != 0", null);

        if (cu.getCount() != 0) {
            stuId = new StringBuffer();
            StudentName = new StringBuffer();
            instatus = new StringBuffer();
            outstu = new StringBuffer();
            Latitude = new StringBuffer();
            Longitude = new StringBuffer();
            UserType = new StringBuffer();
            StatusChange = new StringBuffer();
            InTime = new StringBuffer();
            OutTime = new StringBuffer();
            FenceTime = new StringBuffer();
            List<String> list = new ArrayList<String>();
            cu.moveToFirst();
            do {
                list.add(cu.getString(cu.getColumnIndex("user_id")));
                stuId.append(cu.getString(cu.getColumnIndex("user_id")));
                stuId.append(",");
                StudentName.append(cu.getString(cu.getColumnIndex("student_name")));
                StudentName.append(",");
                instatus.append(cu.getString(cu.getColumnIndex("In_Status")));
                instatus.append(",");
                outstu.append(cu.getString(cu.getColumnIndex("Out_Status")));
                outstu.append(",");
                Latitude.append(cu.getString(cu.getColumnIndex("AttendanceLat")));
                Latitude.append(",");
                Longitude.append(cu.getString(cu.getColumnIndex("AttendnceLong")));
                Longitude.append(",");
                UserType.append(cu.getString(cu.getColumnIndex("user_type")));
                UserType.append(",");
                InTime.append(cu.getString(cu.getColumnIndex("In_Time")));
                InTime.append(",");
                OutTime.append(cu.getString(cu.getColumnIndex("Out_Time")));
                OutTime.append(",");
                FenceTime.append(cu.getString(cu.getColumnIndex("fence_in_time")));
                FenceTime.append(",");
                Cursor ch = db.rawQuery("SELECT * FROM StutsChanged WHERE StudId='" + cu.getString(cu.getColumnIndex("user_id")) + "'", null);
                if (ch.getCount() != 0) {
                    ch.moveToFirst();
                    StatusChange.append(ch.getString(ch.getColumnIndex("Status")));
                    StatusChange.append(",");
                } else {
                    StatusChange.append("0");
                    StatusChange.append(",");
                }
                ch.close();
            } while (cu.moveToNext());
        }
        cu.close();
        // Each list ends with a trailing comma, removed here. Ids 12, 15 and -1 collect as
        // "12,15,-1," and become "12,15,-1". With no rows, the buffers are still null and these
        // calls throw; the caller catches the exception and lastresponse keeps its value.
        String finalstuid = stuId.substring(0, stuId.length() - 1);
        String finalstuName = StudentName.substring(0, StudentName.length() - 1);
        String finalinstu = instatus.substring(0, instatus.length() - 1);
        String finaloutstu = outstu.substring(0, outstu.length() - 1);
        String finalusertype = UserType.substring(0, UserType.length() - 1);
        String finalatLat = Latitude.substring(0, Latitude.length() - 1);
        String finalatLong = Longitude.substring(0, Longitude.length() - 1);
        strStatusChange = StatusChange.substring(0, StatusChange.length() - 1);
        String finalInTime = InTime.substring(0, InTime.length() - 1);
        String finalOutTime = OutTime.substring(0, OutTime.length() - 1);
        String finalFenceTime = FenceTime.substring(0, FenceTime.length() - 1);

        // This comparison is exact, so only "Pick Up" with this case selects the pick-up route and
        // trip type "1".
        if (Trip_Type.equals("Pick Up")) {
            routeid = PICKROUTE;
            tripType = "1";
        } else {
            routeid = DROPROUTE;
            tripType = "2";
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Att_Date", Today);
            jsonObject.put("driver_id", Driver_Id);
            jsonObject.put("bus_id", Bus_Id);
            jsonObject.put("trip_type", tripType);
            // Each list is URL-encoded before it goes into the JSON, so commas arrive as %2C, as
            // in "12%2C15%2C-1". route_id, driver_id and bus_id are sent as plain text.
            jsonObject.put("Stu_id", URLEncoder.encode(finalstuid, "UTF-8"));
            jsonObject.put("In_Status", URLEncoder.encode(finalinstu, "UTF-8"));
            jsonObject.put("Out_Status", URLEncoder.encode(finaloutstu, "UTF-8"));
            jsonObject.put("user_type", URLEncoder.encode(finalusertype, "UTF-8"));
            jsonObject.put("latitude", URLEncoder.encode(finalatLat, "UTF-8"));
            jsonObject.put("longitude", URLEncoder.encode(finalatLong, "UTF-8"));
            jsonObject.put("route_id", routeid);
            jsonObject.put("In_Status_Time", URLEncoder.encode(finalInTime, "UTF-8"));
            jsonObject.put("Out_Status_Time", URLEncoder.encode(finalOutTime, "UTF-8"));
            jsonObject.put("fence_in_time", URLEncoder.encode(finalFenceTime, "UTF-8"));
            // The post is synchronous, and only a parsed responsecode replaces lastresponse.
            String reply = cc.oKHttpPost("Attendance_api/insertLastAttendanceDriver", jsonObject.toString());
            if (reply != null) {
                JSONObject replyJson;
                try {
                    replyJson = new JSONObject(reply);
                    lastresponse = replyJson.getString("responsecode");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /////////////////////////////////////////////////////Generate QR ///////////////////////////////////
    private void GenerateQr() {
        // Builds the same per-row lists as sendingFinalAtt, adding names, the month and reset
        // flags, and draws the resulting JSON as a QR code in the offline dialog.
        String routeid, tripType;
        StringBuffer strStuId = null, strStuName = null, strInstatus = null, strOutstatus = null, strLatitude = null, strLongitude = null, strUserType = null;
        StringBuffer strStatusChange = null, strInTime = null, strOutTime = null, strFenceTime = null;
        Cursor c;
        // On a pick-up the home row (-1) is included in the QR data; on a drop it is left out.
        if (Trip_Type.equalsIgnoreCase("Pick Up")) {
            c = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE user_id != 0", null);
        } else {
            c = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE user_id != 0 AND user_id !='-1'", null);
        }
        if (c.getCount() != 0) {
            strStuId = new StringBuffer();
            strStuName = new StringBuffer();
            strInstatus = new StringBuffer();
            strOutstatus = new StringBuffer();
            strLatitude = new StringBuffer();
            strLongitude = new StringBuffer();
            strUserType = new StringBuffer();
            strFenceTime = new StringBuffer();
            strInTime = new StringBuffer();
            strOutTime = new StringBuffer();
            strStatusChange = new StringBuffer();
            List<String> list
                    = new ArrayList<String>();
            c.moveToFirst();
            do {
                list.add(c.getString(c.getColumnIndex("user_id")));
                strStuId.append(c.getString(c.getColumnIndex("user_id")));
                strStuId.append(",");
                strStuName.append(c.getString(c.getColumnIndex("student_name")));
                strStuName.append(",");
                strInstatus.append(c.getString(c.getColumnIndex("In_Status")));
                strInstatus.append(",");
                strOutstatus.append(c.getString(c.getColumnIndex("Out_Status")));
                strOutstatus.append(",");
                strLatitude.append(c.getString(c.getColumnIndex("AttendanceLat")));
                strLatitude.append(",");
                strLongitude.append(c.getString(c.getColumnIndex("AttendnceLong")));
                strLongitude.append(",");
                strUserType.append(c.getString(c.getColumnIndex("user_type")));
                strUserType.append(",");
                strInTime.append(c.getString(c.getColumnIndex("In_Time")));
                strInTime.append(",");
                strOutTime.append(c.getString(c.getColumnIndex("Out_Time")));
                strOutTime.append(",");
                strFenceTime.append(c.getString(c.getColumnIndex("fence_in_time")));
                strFenceTime.append(",");
                // reset_status per row is the StutsChanged Status written by a long press, or "0"
                // when the student was never reset.
                Cursor ch = db.rawQuery("SELECT * FROM StutsChanged WHERE StudId='" + c.getString(c.getColumnIndex("user_id")) + "'", null);
                if (ch.getCount() != 0) {
                    ch.moveToFirst();
                    strStatusChange.append(ch.getString(ch.getColumnIndex("Status")));
                    strStatusChange.append(",");
                } else {
                    strStatusChange.append("0");
                    strStatusChange.append(",");
                }
                ch.close();
            } while (c.moveToNext());
        }
        c.close();
        // nothing to encode when there are no students
        if (strStuId == null) {
            return;
        }
        // The trailing comma is cut from each list the same way as in sendingFinalAtt.
        String finuserid = strStuId.substring(0, strStuId.length() - 1);
        String finstdName = strStuName.substring(0, strStuName.length() - 1);
        String finalinstu = strInstatus.substring(0, strInstatus.length() - 1);
        String finaloutstu = strOutstatus.substring(0, strOutstatus.length() - 1);
        String finalusertype = strUserType.substring(0, strUserType.length() - 1);
        String finalatLat = strLatitude.substring(0, strLatitude.length() - 1);
        String finalatLong = strLongitude.substring(0, strLongitude.length() - 1);
        String finalStatus = strStatusChange.substring(0, strStatusChange.length() - 1);
        String finalInTime = strInTime.substring(0, strInTime.length() - 1);
        String finalOutTime = strOutTime.substring(0, strOutTime.length() - 1);
        String finalFenceTime = strFenceTime.substring(0, strFenceTime.length() - 1);
        if (Trip_Type.equals("Pick Up")) {
            routeid = PICKROUTE;
            tripType = "1";
        } else {
            routeid = DROPROUTE;
            tripType = "2";
        }
        SimpleDateFormat curFormater2 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date dater2 = new Date();
        // Today and Month are recomputed, so the QR carries the current date rather than the one
        // taken in onCreate.
        Today = curFormater2.format(dater2);
        Calendar cal = Calendar.getInstance();
        DateFormat monthFormat = new SimpleDateFormat("MMMM", Locale.ENGLISH);
        Month = monthFormat.format(cal.getTime());
        String str = "";
        try {
            // The logged line uses a query-string form, while the QR holds the JSON built below.
            Log.e("before JsonPassed", "&Att_Date=" + Today + "&Att_Month=" + Month + "&driver_id=" + Driver_Id
                    + "&bus_id=" + Bus_Id + "&trip_type=" + tripType + "&Stu_id=" + finuserid + "&Stu_Name=" + finstdName
                    + "&In_Status=" + finalinstu + "&Out_Status=" + finaloutstu + "&user_type=" + finalusertype + "&route_id=" + routeid
                    + "&reset_status=" + finalStatus + "&In_Status_Time=" + URLEncoder.encode(finalInTime, "UTF-8")
                    + "&Out_Status_Time=" + URLEncoder.encode(finalOutTime, "UTF-8") + "&fence_in_time="
                    + URLEncoder.encode(finalFenceTime, "UTF-8"));
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Att_Date", Today);
            jsonObject.put("Att_Month", Month);
            jsonObject.put("driver_id", Driver_Id);
            jsonObject.put("bus_id", Bus_Id);
            jsonObject.put("trip_type", tripType);
            jsonObject.put("Stu_id", URLEncoder.encode(finuserid, "UTF-8"));
            jsonObject.put("Stu_Name", URLEncoder.encode(finstdName, "UTF-8"));
            jsonObject.put("In_Status", URLEncoder.encode(finalinstu, "UTF-8"));
            jsonObject.put("Out_Status", URLEncoder.encode(finaloutstu, "UTF-8"));
            jsonObject.put("user_type", URLEncoder.encode(finalusertype, "UTF-8"));
            jsonObject.put("latitude", URLEncoder.encode(finalatLat, "UTF-8"));
            jsonObject.put("longitude", URLEncoder.encode(finalatLong, "UTF-8"));
            jsonObject.put("route_id", routeid);
            // reset_status is stored as plain text, while the other list fields are URL-encoded.
            jsonObject.put("reset_status", finalStatus);
            jsonObject.put("In_Status_Time", URLEncoder.encode(finalInTime, "UTF-8"));
            jsonObject.put("Out_Status_Time", URLEncoder.encode(finalOutTime, "UTF-8"));
            jsonObject.put("fence_in_time", URLEncoder.encode(finalFenceTime, "UTF-8"));
            str = jsonObject.toString();
            Log.e("QRTOGENERATE", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            // ZXing encodes the JSON text into a 600x600 QR matrix, and BarcodeEncoder turns it
            // into a bitmap for qrimg. Text too long for a QR code makes encode throw
            // WriterException, which is logged and leaves the image empty.
            BitMatrix bitMatrix = multiFormatWriter.encode(str, BarcodeFormat.QR_CODE, 600, 600);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            qrimg.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    private class SendArrivalDepartureToServer extends AsyncTask {

        @Override
        protected void onPreExecute() {
            // The progress dialog stays up until onPostExecute, so the driver can't act during the
            // upload.
            showProgressDialog(getResources().getString(R.string.ending_trip));
        }


        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // Both calls run in turn on the worker thread. Only responseCode, set by the first
                // call, decides the next step.
                postArrivalDeparture();
                markdriverAttendance();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            closeProgressbars();
            // Code "1" moves on to the final attendance upload; any other value opens the retry
            // alert.
            if (responseCode.equals("1")) {
                new sendFinalAttendance().execute();
            } else {
                showAlertWithNoInternet();
            }
        }

    }

    ////////////////////////////////////NO INTERNET ALERT/////////////////////////////////////////////
    private void showAlertWithNoInternet() {
        AlertDialog.Builder builder = new AlertDialog.Builder(NewAttendancePopupActivity.this);
        // The alert can't be cancelled, so the driver must either retry or open the offline list.
        builder.setCancelable(false);
        View mView = getLayoutInflater().inflate(R.layout.no_internet_alert, null);
        Button retryBtn = mView.findViewById(R.id.retryBtn);
        Button view_studlistBtn = mView.findViewById(R.id.view_studlistBtn);
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noInternetDialog.dismiss();
                // A retry restarts from the arrival/departure post, even if that step succeeded
                // before.
                new SendArrivalDepartureToServer().execute();
            }
        });
        view_studlistBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noInternetDialog.dismiss();
                // The offline list offers the QR code and a manual confirmation in place of the
                // server reply.
                GetStudentList();
            }
        });
        builder.setView(mView);
        noInternetDialog = builder.create();
        noInternetDialog.show();
    }

    /**
     * Cards for the route-change picker. They use the same layout and display rules as
     * RecyclerAdapter, but a tap opens a confirmation instead of marking attendance.
     */
    private class RecyclerAdapter2 extends CursorRecyclerViewAdapter<RecyclerAdapter2.ViewHolder2> {

        public RecyclerAdapter2(Context context, Cursor cr) {
            super(context, cr);
        }

        public class ViewHolder2 extends RecyclerView.ViewHolder {
            ImageView each_stud_img;
            TextView each_stud_name_tv;
            TextView each_stud_txt, each_stud_last_txt, attstatTV;
            RelativeLayout namelayer;
            FrameLayout toplayer;

            public ViewHolder2(View itemView) {
                super(itemView);
                each_stud_img = itemView.findViewById(R.id.each_stud_img);
                each_stud_name_tv = itemView.findViewById(R.id.each_stud_name_tv);
                attstatTV = itemView.findViewById(R.id.attstatTV);
                each_stud_txt = itemView.findViewById(R.id.each_stud_txt);
                each_stud_last_txt = itemView.findViewById(R.id.each_stud_last_txt);
                toplayer = itemView.findViewById(R.id.toplayer);
                namelayer = itemView.findViewById(R.id.namelayer);
            }
        }

        @Override
        public ViewHolder2 onCreateViewHolder(ViewGroup viewGroup, int i) {
            // create a new view
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.new_attendance_card, viewGroup, false);
            ViewHolder2 vh = new ViewHolder2(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder2 holder, Cursor cr) {
            final String StudentId = cr.getString(cr.getColumnIndex("user_id"));
            final String StudentName = cr.getString(cr.getColumnIndex("student_name"));
            final String StudentImage = cr.getString(cr.getColumnIndex("photo"));
            String First_Name = cr.getString(cr.getColumnIndex("first_name"));
            String Last_Name = cr.getString(cr.getColumnIndex("last_name"));
            if (StudentId.equals("0")) {
                holder.each_stud_img.setVisibility(View.VISIBLE);
                holder.namelayer.setVisibility(View.GONE);
                holder.each_stud_img.setImageResource(R.mipmap.school_image);
                holder.each_stud_name_tv.setText("School");
                // This empty listener is replaced below, where every card gets the confirmation
                // listener.
                holder.toplayer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });

            } else if (StudentId.equals("-1")) {
                holder.each_stud_img.setVisibility(View.VISIBLE);
                holder.namelayer.setVisibility(View.GONE);
                holder.each_stud_img.setImageResource(R.mipmap.backhome);
                holder.each_stud_name_tv.setText(getResources().getText(R.string.home));
            } else {
                if (checkAnimation) {
                    startBlinkingAnimation(holder.toplayer);
                }
                holder.toplayer.setEnabled(true);
                if (!StudentImage.equals("")) {
                    holder.each_stud_img.setVisibility(View.VISIBLE);
                    holder.namelayer.setVisibility(View.GONE);
                    File imgFile = new File(cc.resizeImage(Config.ImgPath + StudentImage, 80, 80));
                    Glide.with(NewAttendancePopupActivity.this)
                            .load(imgFile).centerCrop()
                            .override(80, 80).skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.mipmap.user_icon)
                            .error(R.mipmap.user_icon)
                            .fallback(R.mipmap.user_icon)
                            .into(holder.each_stud_img);
                } else {
                    holder.each_stud_img.setVisibility(View.GONE);
                    holder.namelayer.setVisibility(View.VISIBLE);
                    holder.each_stud_txt.setText(StudentName);
                }
            }
            try {
                holder.each_stud_name_tv.setTextSize(18);
                // Names over 30 characters are shortened to 30 plus "..", the same as on the
                // attendance grid.
                if (StudentName.length() <= 30) {
                    holder.each_stud_name_tv.setText(StudentName);
                } else {
                    holder.each_stud_name_tv.setText(StudentName.substring(0, 30) + "..");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.toplayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker closes before the confirmation opens.
                    routePickerDialog.dismiss();
                    Log.e("StudentId", StudentId);
                    AlertDialog.Builder builder = new AlertDialog.Builder(NewAttendancePopupActivity.this);
                    builder.setCancelable(false);
                    View mView = getLayoutInflater().inflate(R.layout.route_change_conf_alert, null);
                    TextView contenttext = mView.findViewById(R.id.contenttext);
                    Button nobtn = mView.findViewById(R.id.nobtn);
                    Button yesbtn = mView.findViewById(R.id.yesbtn);
                    // The prompt is wish_to_cange_route, a space, the student's name and a
                    // question mark.
                    contenttext.setText(getResources().getString(R.string.wish_to_cange_route)
                            + " " + StudentName + "?");
                    nobtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            confirmDialog.dismiss();
                        }
                    });
                    yesbtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Confirming parks, with Status '7', every other pending student who
                            // is not already on this stop's grid, leaving school and home out. Of
                            // those students only the chosen one stays pending, and the next
                            // FindStudents restores the rest after building its grid.
                            Cursor c1 = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1' AND user_id != 0 AND user_id != -1 AND user_id !='" + StudentId + "' AND user_id NOT IN(SELECT user_id FROM PopedUpStudents)", null);
                            if (c1.getCount() != 0) {
                                c1.moveToFirst();
                                do {
                                    String UserID = c1.getString(c1.getColumnIndex("user_id"));
                                    String UserType = c1.getString(c1.getColumnIndex("user_type"));
                                    ContentValues contentValues2 = new ContentValues();
                                    contentValues2.put("Status", "7");
                                    db.update("StudentLocationDetails", contentValues2, "user_id ='" + UserID + "' AND user_type ='" + UserType + "'", null);
                                    Log.e("Changed", UserID);
                                    SendLocationDataService.locationcheck = false;
                                    confirmDialog.dismiss();
                                } while (c1.moveToNext());
                            }
                            c1.close();
                        }
                    });
                    builder.setView(mView);
                    confirmDialog = builder.create();
                    confirmDialog.show();
                }
            });
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

    ///////////////////////////////////Progressbars//////////////////////////////////////////
    private void showProgressDialog(String text) {
        // A single ProgressDialog is created on first use and reused. Each call changes only the
        // message and shows the dialog again.
        if (authProgressDialog == null) {
            authProgressDialog = new ProgressDialog(this);
            authProgressDialog.setIndeterminate(false);
            authProgressDialog.setCancelable(false);
        }
        authProgressDialog.setMessage(text);
        authProgressDialog.show();
    }

    private void closeProgressbars() {
        // Only a dialog that is showing is passed on to dismissWithCheck.
        if (authProgressDialog != null && authProgressDialog.isShowing()) {
            dismissWithCheck(authProgressDialog);
        }
    }

    public void dismissWithCheck(final Dialog dialog) {
        if (null != dialog && dialog.isShowing()) {
            // The dialog's context wraps the activity, so unwrapping it once gives the activity
            // whose state is checked.
            Context context = ((ContextWrapper) dialog.getContext()).getBaseContext();
            if (context instanceof Activity) {
                // isDestroyed exists only from API 17, hence the version split; older versions
                // check isFinishing alone. Dismissal is skipped while the activity is finishing or
                // destroyed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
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

    public void dismissWithTryCatch(Dialog dialog) {
        try {
            // Any exception thrown by dismiss is swallowed.
            dialog.dismiss();
        } catch (final Exception e) {
            // Nothing to do
        }
    }
    /**
     * A GridLayoutManager whose vertical scrolling can be switched off at run time. Scrolling
     * happens only while the flag is true and the base class allows it.
     */
    public class CustomGridLayoutManager extends GridLayoutManager {
        /**
         * Scrolling is enabled until setScrollEnabled(false) is called.
         */
        private boolean isScrollEnabled = true;

        public CustomGridLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
        }

        public void setScrollEnabled(boolean flag) {
            this.isScrollEnabled = flag;
        }

        @Override
        public boolean canScrollVertically() {
            return isScrollEnabled && super.canScrollVertically();
        }
    }
}
