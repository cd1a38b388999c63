/*
 * Runs the driver's manual attendance screen for one trip. It shows a grid of student cards, a
 * vertical stop list and, in the "Navigation" setting, a map of the next pending stop. Taps and
 * long presses on cards write attendance states into local SQLite tables through the shared TMdb
 * handle, then rebuild the stop list and restart a 20 second timer that starts
 * AttendanceMarkingService. Rows of StudentLocationDetails with Status '1' are the pending stops.
 * When none remain, CheckIfLastStudent starts the end-of-trip chain, and the final attendance
 * upload runs only after the arrival/departure post answered responsecode "1"; a failed step
 * offers a retry or an offline QR list.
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
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.driver.valuetech.driver_qimam.DB.DatabaseAdapter;
import com.driver.valuetech.driver_qimam.Service.AlertFloatService;
import com.driver.valuetech.driver_qimam.Service.AttendanceMarkingService;
import com.driver.valuetech.driver_qimam.Service.FloatService;
import com.driver.valuetech.driver_qimam.Service.OverSpeedMusicService;
import com.driver.valuetech.driver_qimam.Service.SendLocationDataService;
import com.driver.valuetech.driver_qimam.Service.SkipFloatService;
import com.driver.valuetech.driver_qimam.commonclass.CommonClass;
import com.driver.valuetech.driver_qimam.commonclass.Config;
import com.driver.valuetech.driver_qimam.libs.CursorRecyclerViewAdapter;
import com.driver.valuetech.driver_qimam.libs.Jsonfunctions;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one trip's state in fields shared by the three adapters, the async tasks and the click
 * handlers. TMdb is the one database handle they all read, and callSideScroll and onStart replace
 * it. Trip_Type selects the status rules. The user ids "0" and "-1" mark the school and home rows
 * of StudentLocationDetails, which the code handles apart from ordinary students.
 */
public class TripManualActivtiy extends AppCompatActivity {
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0L;
    private static final long MIN_TIME_BW_UPDATES = 1L;
    RecyclerView recyclerView, recyclerView2, change_route_recycler_view;
    RecyclerView.Adapter adapter, adapter2;

    CommonClass cc;
    RecyclerView.LayoutManager layoutManager, layoutManager2;
    Animation startAnimation;
    private GridLayoutManager mGridLayoutManager1, mGridLayoutManager2, mGridLayoutManager3;
    private RecyclerView.LayoutManager mCurrentLayoutManager;
    private ScaleGestureDetector mScaleGestureDetector;
    SQLiteDatabase TMdb;
    DatabaseAdapter TMdbh;
    public static final String AppSettingPreference = "AppSettings";
    ArrayList<String> StudentsToAlert;
    AlertDialog dialog2, dialog3, dialog5, dialog6, dialog7, dialog9, dialog8, dialog10;
    ProgressDialog authProgressDialog;
    TextToSpeech textToSpeech;
    /**
     * Adapter position of the current stop. callSideScroll and onCreate copy
     * Config.Current_Student, which is a stop_number, and subtract one, so stop_number 4 becomes
     * position 3. RecyclerAdapter2 compares it with each row's stop_number minus one to choose the
     * blinking, passed and upcoming styles.
     */
    static int Current_Student;
    double getLattitude = 0.0, getLogitude = 0.0;
    private LocationManager locationManager;
    boolean isCounterRunning = false;
    /**
     * Trip_Type is read from the TRIP_TYPE table in onCreate. Most checks compare it
     * case-insensitively with "Pick Up", but GenerateQr, sendingFinalAtt and sendFinalAttendance
     * use an exact match, and any other value is handled as a drop. alertresponse and
     * locationresponse hold the last responsecode of the alert and location requests.
     */
    String Trip_Type = "", response = "", locationresponse = "", alert_type = "", alertresponse = "";
    LinearLayout alertbutton_frame, mapslayer;
    RelativeLayout activtiyframe2;
    /**
     * Gate for the alert button: while it is true, taps on alertbutton_frame do nothing. Example:
     * a reply that arrives 2 s after the tap keeps the button inert until about 32 s, because the
     * reset is posted 30 s after onPostExecute.
     */
    boolean alertsend = false;
    boolean locmode = false;
    /**
     * Responsecode of the final attendance upload, read by sendFinalAttendance.onPostExecute. Only
     * "1" completes the trip; any other value opens the retry dialog.
     */
    String lastresponse = "";
    Button TmChangeRouteBtn;
    /**
     * Column count of the student grid (3, 4 or 5), changed by the pinch gesture. onBindViewHolder
     * uses it for the name size and the cut-off: 18 sp and 30 characters at 3 columns, 16 sp and
     * 25 characters at 4, and 16 sp and 20 characters at 5.
     */
    int matrix = 3;
    LinearLayout studentlistlayer;
    ImageView qrimg;
    /**
     * Blink animation for cards of students listed in ParentMarkedAbsent. One field serves the
     * whole activity, so once it is set, later binds of absent students do not start a new blink.
     * It is kept apart from startAnimation, which lets the stop-list blink be cancelled without
     * touching it.
     */
    Animation startedAnimation = null;
    String Setting = "";
    String Lang = "";
    String Today = "", Month = "";
    /**
     * responseCode holds the arrival/departure post's responsecode. SendArrivalDepartureToServer
     * moves on to the final upload only when it equals "1".
     */
    String Driver_Id = "", Bus_Id = "", DRIVER_NAME = "", BUS_NO = "", responseCode = "";
    CountDownTimer mCountDownTimer;
    private CountDownTimer countDownTimer;
    /**
     * Countdown length shared by two timers. A card bind sets it to 10 s for the absent blink, and
     * setTimerValues sets it to 40 s for the end-of-trip dialog. Whichever ran last decides the
     * value TimerAlert reads first, before startAlertTimer sets it again.
     */
    private long timeCountInMilliSeconds = 60000;
    TextView textViewTime;
    ProgressBar progressBarCircle;
    /**
     * Route ids for the two trip directions, read from DRIVER_LOGIN in onCreate. Attendance rows
     * and uploads use PICKROUTE for a pick-up and DROPROUTE otherwise. userId holds the reference
     * student that the alert button last measured from.
     */
    String DROPROUTE = "", PICKROUTE = "", userId = "";

    /**
     * Binds the student grid. Its cursor, built in onCreate, unions StudentLocationDetails and
     * StudentOnLeaveDetail ordered by stop number, so the cards follow stop order. Binding paints
     * each card from In_Status, Out_Status and cluster, then attaches the tap and long-press
     * handlers that write attendance.
     */
    private class RecyclerAdapter extends CursorRecyclerViewAdapter<RecyclerAdapter.ViewHolder> {

        public RecyclerAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, Cursor cursor) {
            // Columns are read by name on each bind. The school and home rows come from the same
            // cursor, with "0" and "-1" as user_id, so they are read the same way.
            final String StudentId = cursor.getString(cursor.getColumnIndex("user_id"));
            Log.e("Recycler Id", StudentId);
            final String StudentName = cursor.getString(cursor.getColumnIndex("student_name"));
            final String StudentImage = cursor.getString(cursor.getColumnIndex("photo"));
            String inStatus = cursor.getString(cursor.getColumnIndex("In_Status"));
            String outStatus = cursor.getString(cursor.getColumnIndex("Out_Status"));
            final String user_type = cursor.getString(cursor.getColumnIndex("user_type"));
            String cluster = cursor.getString(cursor.getColumnIndex("cluster"));
            cursor.getString(cursor.getColumnIndex("first_name"));
            cursor.getString(cursor.getColumnIndex("last_name"));
            final String Time_In = cursor.getString(cursor.getColumnIndex("In_Time"));
            Log.e("StudentName", StudentName);
            Log.e("CLUSTER", cluster);
            Log.e("INSTATUS", inStatus);
            Log.e("OUTSTATUS", outStatus);
            Log.e("Trip_Type", Trip_Type);
            // user_id "0" is the school stop. Its card shows the school image in place of a photo
            // or name layer.
            if (StudentId.equals("0")) {
                viewHolder.each_stud_img.setVisibility(View.VISIBLE);
                viewHolder.namelayer.setVisibility(View.GONE);
                viewHolder.each_stud_img.setImageResource(R.mipmap.school_image);
                viewHolder.each_stud_name_tv.setText("School");
                // This empty listener does not last. Unless a status check below returns early,
                // the tap handler attached further down replaces it and handles the school card
                // through its StudentId "0" branch.
                viewHolder.toplayer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
            } else if (StudentId.equals("-1")) {
                // user_id "-1" is the home stop. A single tap on it is accepted only on a trip
                // that is not a pick-up, and only when the home row is the one pending row left.
                viewHolder.each_stud_img.setVisibility(View.VISIBLE);
                viewHolder.namelayer.setVisibility(View.GONE);
                viewHolder.each_stud_img.setImageResource(R.mipmap.backhome);
                viewHolder.each_stud_name_tv.setText(getResources().getText(R.string.home));

            } else {
                // Cards of students listed in ParentMarkedAbsent blink for 10 s, then their row is
                // deleted. The whole table is scanned on each bind and each row is compared with
                // this card's id.
                Cursor absentCursor = TMdb.rawQuery("SELECT * FROM ParentMarkedAbsent", null);
                if (absentCursor.getCount() != 0) {
                    absentCursor.moveToFirst();
                    do {
                        final String finalAbId = absentCursor.getString(absentCursor.getColumnIndex("StudentId"));
                        try {
                            if (StudentId.equals(finalAbId)) {
                                if (startedAnimation == null) {
                                    startAbsentBlinkingAnimation(viewHolder.toplayer);
                                }
                                // Writes the shared countdown field. A later TimerAlert reads it
                                // before resetting it to 40 s.
                                timeCountInMilliSeconds = 10000;
                                countDownTimer = new CountDownTimer(timeCountInMilliSeconds, 1000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                    }

                                    @Override
                                    public void onFinish() {
                                        // The cleanup runs only while the shared blink has started
                                        // and not ended. Otherwise the row stays in
                                        // ParentMarkedAbsent and the card's animation is left
                                        // alone.
                                        if (startedAnimation != null && !startedAnimation.hasEnded() && startedAnimation.hasStarted()) {
                                            if (viewHolder.toplayer != null) {
                                                if (viewHolder.toplayer.getAnimation() != null) {
                                                    viewHolder.toplayer.getAnimation().cancel();
                                                    viewHolder.toplayer.clearAnimation();
                                                }
                                                startedAnimation.setAnimationListener(null);
                                                // Deleting the row stops this student from matching
                                                // on later binds. The id is concatenated without
                                                // quotes, so the filter compares StudentId as a
                                                // number.
                                                TMdb.delete("ParentMarkedAbsent", "StudentId =" + finalAbId, null);
                                            }
                                        }
                                    }
                                }.start();
                                countDownTimer.start();
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Log.e("Null Blinked ERR", "Null Blinked");
                        }
                    } while (absentCursor.moveToNext());
                }
                absentCursor.close();
                // Re-enabled on each bind, because the leave and absent states below disable the
                // card.
                viewHolder.toplayer.setEnabled(true);
                // A non-empty photo name is loaded from a locally resized 80x80 file under
                // Config.ImgPath. An empty name hides the image and shows the name text layer.
                if (!StudentImage.equals("")) {
                    viewHolder.each_stud_img.setVisibility(View.VISIBLE);
                    viewHolder.namelayer.setVisibility(View.GONE);
                    // cc.resizeImage returns a path to the resized image. Glide loads it with the
                    // memory cache skipped and the user icon as placeholder, error and fallback
                    // image.
                    String image = cc.resizeImage(Config.ImgPath + StudentImage, 80, 80);
                    File photo = new File(image);
                    Glide.with(TripManualActivtiy.this)
                            .load(photo)
                            .centerCrop()
                            .override(80, 80)
                            .skipMemoryCache(true)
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
            Log.e("Image", Config.student_image_ip + StudentImage);
            Log.e("Matrix", String.valueOf(matrix));
            try {
                // Example at 4 columns: a 28-character name is cut to its first 25 characters plus
                // "..". A name of 25 characters or fewer is shown whole.
                if (matrix == 3) {
                    viewHolder.each_stud_name_tv.setTextSize(18);
                    if (StudentName.length() <= 30) {
                        viewHolder.each_stud_name_tv.setText(StudentName);
                    } else {
                        viewHolder.each_stud_name_tv.setText(StudentName.substring(0, 30) + "..");
                    }
                } else if (matrix == 4) {
                    viewHolder.each_stud_name_tv.setTextSize(16);
                    if (StudentName.length() <= 25) {
                        viewHolder.each_stud_name_tv.setText(StudentName);
                    } else {
                        viewHolder.each_stud_name_tv.setText(StudentName.substring(0, 25) + "..");
                    }
                } else {
                    viewHolder.each_stud_name_tv.setTextSize(16);
                    if (StudentName.length() <= 20) {
                        viewHolder.each_stud_name_tv.setText(StudentName);
                    } else {
                        viewHolder.each_stud_name_tv.setText(StudentName.substring(0, 20) + "..");
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Drop trips map the status pair to a badge. 1/1 is an exit (E, green), 5/5 a leave
            // (L, yellow) and 2/2 an absence (A, red). Other pairs get their cluster colour, and
            // cards outside C1 to C3 keep whatever colours the view already had.
            if (Trip_Type.equalsIgnoreCase("Drop")) {
                if (inStatus.equals("1") && outStatus.equals("1")) {
                    Log.e("INSIDE DROP", "INSIDE DROP");
                    viewHolder.attstatTV.setText("E");
                    viewHolder.attstatTV.setBackground(getResources().getDrawable(R.drawable.rounded_corner_greenborder));
                    viewHolder.each_stud_name_tv.setBackgroundColor(getResources().getColor(R.color.darkgreen));
                    viewHolder.toplayer.setBackgroundColor(getResources().getColor(R.color.darkgreen));
                    viewHolder.each_stud_name_tv.setTextColor(getResources().getColor(R.color.white));
                    viewHolder.attstatTV.setVisibility(View.VISIBLE);
                } else if (inStatus.equals("5") && outStatus.equals("5")) {
                    viewHolder.attstatTV.setText("L");
                    viewHolder.attstatTV.setBackground(getResources().getDrawable(R.drawable.rounded_corner_yellowborder));
                    viewHolder.attstatTV.setVisibility(View.VISIBLE);
                    viewHolder.each_stud_name_tv.setBackgroundColor(getResources().getColor(R.color.yellow));
                    viewHolder.toplayer.setBackgroundColor(getResources().getColor(R.color.yellow));
                    viewHolder.each_stud_name_tv.setTextColor(getResources().getColor(R.color.white));
                    // A card on leave is disabled so it takes no taps, but its handlers are still
                    // attached below.
                    viewHolder.toplayer.setEnabled(false);
                } else if (inStatus.equals("2") && outStatus.equals("2")) {
                    viewHolder.attstatTV.setText("A");
                    viewHolder.attstatTV.setBackground(getResources().getDrawable(R.drawable.rounded_corner_redborder));
                    viewHolder.attstatTV.setVisibility(View.VISIBLE);
                    viewHolder.toplayer.setEnabled(false);
                    viewHolder.each_stud_name_tv.setBackgroundColor(getResources().getColor(R.color.bloodred));
                    viewHolder.toplayer.setBackgroundColor(getResources().getColor(R.color.bloodred));
                    viewHolder.each_stud_name_tv.setTextColor(getResources().getColor(R.color.white));
                    // Returning here skips attaching the tap and long-press handlers, so an absent
                    // card bound on a drop trip gets no new handlers from this bind.
                    return;
                } else if (!inStatus.equals("5") && !outStatus.equals("5") && !inStatus.equals("2") && !outStatus.equals("2") && cluster.equals("C1")) {
                    viewHolder.each_stud_name_tv.setBackgroundColor(getResources().getColor(R.color.cluster1));
                    viewHolder.toplayer.setBackgroundColor(getResources().getColor(R.color.cluster1));
                    viewHolder.each_stud_name_tv.setTextColor(getResources().getColor(R.color.white));
                } else if (!inStatus.equals("5") && !outStatus.equals("5") && !inStatus.equals("2") && !outStatus.equals("2") && cluster.equals("C2")) {
                    viewHolder.each_stud_name_tv.setBackgroundColor(getResources().getColor(R.color.cluster2));
                    viewHolder.toplayer.setBackgroundColor(getResources().getColor(R.color.cluster2));
                    viewHolder.each_stud_name_tv.setTextColor(getResources().getColor(R.color.white));
                } else if (!inStatus.equals("5") && !outStatus.equals("5") && !inStatus.equals("2") && !outStatus.equals("2") && cluster.equals("C3")) {
                    viewHolder.each_stud_name_tv.setBackgroundColor(getResources().getColor(R.color.cluster3));
                    viewHolder.toplayer.setBackgroundColor(getResources().getColor(R.color.cluster3));
                    viewHolder.each_stud_name_tv.setTextColor(getResources().getColor(R.color.white));
                }
            } else {
                Log.e("INSIDE PICKUP", "INSIDE PICKUP");

                // Pick-up trips: 5/5 is a leave, 1/0 a boarded student (P) and 2/2 an absence.
                // Each of these returns before the handlers are attached, so such a card gets no
                // tap or long-press handler from this bind.
                if (inStatus.equals("5") && outStatus.equals("5")) {
                    viewHolder.attstatTV.setText("L");
                    viewHolder.attstatTV.setBackground(getResources().getDrawable(R.drawable.rounded_corner_yellowborder));
                    viewHolder.attstatTV.setVisibility(View.VISIBLE);
                    viewHolder.each_stud_name_tv.setBackgroundColor(getResources().getColor(R.color.yellow));
                    viewHolder.toplayer.setBackgroundColor(getResources().getColor(R.color.yellow));
                    viewHolder.each_stud_name_tv.setTextColor(getResources().getColor(R.color.white));
                    return;
                } else if (inStatus.equals("1") && outStatus.equals("0")) {
                    viewHolder.attstatTV.setText("P");
                    viewHolder.attstatTV.setBackground(getResources().getDrawable(R.drawable.rounded_corner_greenborder));
                    viewHolder.attstatTV.setVisibility(View.VISIBLE);
                    viewHolder.each_stud_name_tv.setBackgroundColor(getResources().getColor(R.color.darkgreen));
                    viewHolder.toplayer.setBackgroundColor(getResources().getColor(R.color.darkgreen));
                    viewHolder.each_stud_name_tv.setTextColor(getResources().getColor(R.color.white));
                    return;
                } else if (inStatus.equals("2") && outStatus.equals("2")) {
                    viewHolder.attstatTV.setText("A");
                    viewHolder.attstatTV.setBackground(getResources().getDrawable(R.drawable.rounded_corner_redborder));
                    viewHolder.attstatTV.setVisibility(View.VISIBLE);
                    viewHolder.each_stud_name_tv.setBackgroundColor(getResources().getColor(R.color.bloodred));
                    viewHolder.toplayer.setBackgroundColor(getResources().getColor(R.color.bloodred));
                    viewHolder.each_stud_name_tv.setTextColor(getResources().getColor(R.color.white));
                    return;
                } else if ((!inStatus.equals("5") && (!outStatus.equals("5")) && !inStatus.equals("1") && (!outStatus.equals("0") && (!inStatus.equals("2") && (!outStatus.equals("2"))) && cluster.equals("C1")))) {
                    viewHolder.each_stud_name_tv.setBackgroundColor(getResources().getColor(R.color.cluster1));
                    viewHolder.toplayer.setBackgroundColor(getResources().getColor(R.color.cluster1));
                    viewHolder.each_stud_name_tv.setTextColor(getResources().getColor(R.color.white));
                } else if ((!inStatus.equals("5") && (!outStatus.equals("5")) && !inStatus.equals("1") && (!outStatus.equals("0") && (!inStatus.equals("2") && (!outStatus.equals("2"))) && cluster.equals("C2")))) {
                    viewHolder.each_stud_name_tv.setBackgroundColor(getResources().getColor(R.color.cluster2));
                    viewHolder.toplayer.setBackgroundColor(getResources().getColor(R.color.cluster2));
                    viewHolder.each_stud_name_tv.setTextColor(getResources().getColor(R.color.white));
                } else if ((!inStatus.equals("5") && (!outStatus.equals("5")) && !inStatus.equals("1") && (!outStatus.equals("0") && (!inStatus.equals("2") && (!outStatus.equals("2"))) && cluster.equals("C3")))) {
                    viewHolder.each_stud_name_tv.setBackgroundColor(getResources().getColor(R.color.cluster3));
                    viewHolder.toplayer.setBackgroundColor(getResources().getColor(R.color.cluster3));
                    viewHolder.each_stud_name_tv.setTextColor(getResources().getColor(R.color.white));
                }
            }
            // The tap handler does every attendance write for a single or double tap. The branch
            // it takes depends on StudentId ("0" for the school, "-1" for home, anything else a
            // student) and on Trip_Type.
            viewHolder.toplayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    // The tap count belongs to the card, so taps on two different cards are two
                    // single taps. Each tap posts its own runnable, and whichever fires first sees
                    // the card's full count. Example: two taps 200 ms apart on one card. The first
                    // runnable fires at 500 ms, sees 2, handles a double tap and resets the count.
                    // The second fires at 700 ms, sees 0 and does nothing.
                    viewHolder.taps++;
                    Handler handler = new Handler();
                    handler.removeCallbacksAndMessages(null);
                    // a single tap within 500 ms marks present/exited, a double tap marks absent
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // A single tap. On the school card it may end the trip, on the home
                            // card it may close a drop, and on a student it marks boarding
                            // (pick-up) or exit (drop).
                            if (viewHolder.taps == 1) {
                                // Tapping the student who was skipped clears the skip marker in
                                // Config.
                                if (StudentId.equals(Config.Skippedid)) {
                                    Config.Skippedid = "";
                                    Config.SkippedStudent = false;
                                }
                                if (StudentId.equals("0")) {

                                    // The school tap is honoured only when the school row is the
                                    // first row the pending query returns, that is, when the
                                    // school is the current stop. Otherwise the not_marked
                                    // snackbar is shown.
                                    Cursor Rcursor = TMdb.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);
                                    String curid = "", CurLat = "", CurLong = "";
                                    if (Rcursor.getCount() != 0) {
                                        Rcursor.moveToFirst();
                                        curid = Rcursor.getString(Rcursor.getColumnIndex("user_id"));
                                        CurLat = Rcursor.getString(Rcursor.getColumnIndex("latitude"));
                                        CurLong = Rcursor.getString(Rcursor.getColumnIndex("langitude"));
                                    }
                                    Rcursor.close();
                                    if (curid.equals("0")) {
                                        // While no GPS position is stored in Config.CurrentLat (it
                                        // is empty), the tap does nothing and shows no message.
                                        if (!Config.CurrentLat.equals("") && (Config.CurrentLat) != null) {
                                            float storeddistance = 0;
                                            Double Lat1 = Double.valueOf(Config.CurrentLat);
                                            Double Lng1 = Double.valueOf(Config.CurrentLong);
                                            Double Lat2 = Double.valueOf(CurLat);
                                            Double Lng2 = Double.valueOf(CurLong);
                                            float[] results = new float[1];
                                            // storeddistance stays 0 when the stop's longitude or
                                            // either current coordinate is zero, and 0 passes the
                                            // 500 m test below.
                                            if (Lat2 != null && (Lng2 != 0)) {
                                                if (Lat1 != null && (Lng1 != null) && (Lat1 != 0) && (Lng1 != 0)) {
                                                    Location.distanceBetween(Lat1, Lng1, Lat2, Lng2, results);
                                                    storeddistance = results[0];

                                                }
                                            }
                                            Log.e("School Distance", String.valueOf(storeddistance));
                                            // Example: a driver 620 m from the school gets the
                                            // you_cannot snackbar, while at 480 m the trip may
                                            // end. Within range, existing StudentAttendance rows
                                            // lead to the 40 s countdown dialog; otherwise the
                                            // QrCode screen opens at once.
                                            if (storeddistance <= 500) {
                                                Cursor Atcursor = TMdb.rawQuery("SELECT * FROM StudentAttendance", null);
                                                if (Atcursor.getCount() != 0) {
                                                    TimerAlert();
                                                } else {
                                                    // Config.ScreenType is cleared before leaving this
                                                    // screen. onStart and onResume set it back to
                                                    // "Manual".
                                                    Config.ScreenType = "";
                                                    Intent intent = new Intent(TripManualActivtiy.this, QrCode.class);
                                                    intent.putExtra("tripType", Trip_Type);
                                                    startActivity(intent);

                                                }
                                                Atcursor.close();

                                            } else {
                                                Snackbar.make(findViewById(R.id.outerlayout), getResources().getText(R.string.you_cannot), Snackbar.LENGTH_LONG).show();
                                            }
                                        }
                                    } else {
                                        Snackbar.make(findViewById(R.id.outerlayout), getResources().getText(R.string.not_marked), Snackbar.LENGTH_LONG).show();
                                    }
                                } else {

                                    String fence = "";
                                    // fence_in_time is copied from the stop row into the
                                    // attendance rows. It stays "" when the student has no
                                    // StudentLocationDetails row.
                                    Cursor cursor = TMdb.rawQuery("SELECT * FROM StudentLocationDetails WHERE user_id ='" + StudentId + "'", null);
                                    if (cursor.getCount() != 0) {
                                        cursor.moveToFirst();
                                        fence = cursor.getString(cursor.getColumnIndex("fence_in_time"));
                                    }
                                    cursor.close();

                                    // The P badge is painted before the trip type is checked. The
                                    // drop and home branches below repaint it as E or reset the
                                    // card.
                                    viewHolder.attstatTV.setText("P");
                                    viewHolder.attstatTV.setBackground(getResources().getDrawable(R.drawable.rounded_corner_greenborder));
                                    viewHolder.attstatTV.setVisibility(View.VISIBLE);
                                    viewHolder.each_stud_name_tv.setBackgroundColor(getResources().getColor(R.color.darkgreen));
                                    viewHolder.toplayer.setBackgroundColor(getResources().getColor(R.color.darkgreen));
                                    viewHolder.each_stud_name_tv.setTextColor(getResources().getColor(R.color.white));
                                    // Pick-up boarding: the student becomes In_Status 1 and
                                    // Out_Status 0 with In_Time set to now. The stop leaves the
                                    // pending set because StudentLocationDetails.Status becomes
                                    // '2'.
                                    if (Trip_Type.equalsIgnoreCase("Pick Up")) {

                                        Cursor Atcursor = TMdb.rawQuery("SELECT * FROM StudentAttendance WHERE user_id = '" + StudentId + "' AND user_type = '" + user_type + "'", null);
                                        // StudentAttendance gets a base row only the first time.
                                        // The update below then stamps it, so repeated taps keep
                                        // one row per user_id and user_type.
                                        if (Atcursor.getCount() <= 0) {
                                            //If no data is available insert table into DB
                                            ContentValues values = new ContentValues();
                                            values.put("student_name", StudentName);
                                            values.put("user_id", StudentId);
                                            values.put("user_type", user_type);
                                            values.put("Bus_id", Bus_Id);
                                            values.put("Driver_id", Driver_Id);
                                            values.put("Trip_Type", Trip_Type);
                                            values.put("photo", StudentImage);
                                            values.put("Status", "0");
                                            values.put("Latitude", Config.CurrentLat);
                                            values.put("Longitude", Config.CurrentLong);
                                            Log.e("Inserted", "Lat" + Config.CurrentLat);
                                            TMdb.insert("StudentAttendance", null, values);
                                            Log.e("StudentAttendance_DB", "inserted");
                                        }
                                        Atcursor.close();
                                        Calendar c = Calendar.getInstance();
                                        // Timestamps are formatted with Locale.ENGLISH so the
                                        // digits stay ASCII whatever the device language.
                                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                        String formattedDate = df.format(c.getTime());
                                        Log.e("TIMING", formattedDate);
                                        ContentValues values = new ContentValues();
                                        values.put("Status", "2");
                                        values.put("In_Status", "1");
                                        values.put("Out_Status", "0");
                                        values.put("In_Time", formattedDate);
                                        values.put("Out_Time", "0");
                                        values.put("fence_in_time", fence);
                                        Log.e("InoutTimePickupP", formattedDate);
                                        TMdb.update("StudentAttendance", values, "user_id ='" + (StudentId) + "' AND user_type ='" + user_type + "'", null);

                                        // The stop row gets the same stamp, plus the GPS position
                                        // where the mark was made in AttendanceLat and
                                        // AttendnceLong. sendingFinalAtt later uploads these
                                        // columns.
                                        ContentValues values4 = new ContentValues();
                                        values4.put("Status", "2");
                                        values4.put("In_Status", "1");
                                        values4.put("Out_Status", "0");
                                        values4.put("In_Time", formattedDate);
                                        values4.put("Out_Time", "0");
                                        values4.put("AttendanceLat", Config.CurrentLat);
                                        values4.put("AttendnceLong", Config.CurrentLong);
                                        TMdb.update("StudentLocationDetails", values4, "user_id ='" + (StudentId) + "' AND user_type ='" + user_type + "'", null);
                                        // TripMapBelow.setStudentCount is called after every
                                        // status write that a card makes in this class.
                                        TripMapBelow.setStudentCount();
                                        String RouteId = "";
                                        String TripTypeCode = "";
                                        if (Trip_Type.equalsIgnoreCase("Pick Up")) {
                                            TripTypeCode = "1";
                                            RouteId = PICKROUTE;
                                        } else {
                                            TripTypeCode = "2";
                                            RouteId = DROPROUTE;
                                        }
                                        // CompleteAttendance keeps one row per student and route:
                                        // the old row is deleted, then the new state is inserted.
                                        // trip_type is coded "1" for a pick-up and "2" otherwise.
                                        // This row records Status "1" with In_Status and
                                        // Out_Status both "1".
                                        TMdb.delete("CompleteAttendance", "StudentId='" + StudentId + "' AND RouteId='" + RouteId + "'", null);
                                        ContentValues values3 = new ContentValues();
                                        values3.put("StudentName", StudentName);
                                        values3.put("StudentId", StudentId);
                                        values3.put("RouteId", RouteId);
                                        values3.put("Status", "1");
                                        values3.put("date", Today);
                                        values3.put("Month", Month);
                                        values3.put("Driver_id", Driver_Id);
                                        values3.put("bus_id", Bus_Id);
                                        values3.put("trip_type", TripTypeCode);
                                        values3.put("In_Status", "1");
                                        values3.put("Out_Status", "1");
                                        values3.put("user_type", user_type);
                                        values3.put("latitude", Config.CurrentLat);
                                        values3.put("longitude", Config.CurrentLong);
                                        values3.put("in_time", formattedDate);
                                        values3.put("out_time", "0");
                                        values3.put("fence_time", fence);

                                        TMdb.insert("CompleteAttendance", null, values3);
                                        Log.e("CompleteAttendance", RouteId + ":" + StudentId);


                                        // StartTimer restarts the 20 s quiet period before
                                        // AttendanceMarkingService starts, and callSideScroll
                                        // moves the stop list to the new current stop.
                                        StartTimer();
                                        callSideScroll();
                                        Atcursor.close();

                                    } else if (StudentId.equals("-1")) {
                                        Cursor cursor1 = TMdb.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);
                                        // Example: with the home row and one student still pending
                                        // the count is 2. The card is then reset to white and the
                                        // cannot_go_home toast shows.
                                        if (cursor1.getCount() == 1) {
                                            viewHolder.attstatTV.setText("E");
                                            viewHolder.attstatTV.setBackground(getResources().getDrawable(R.drawable.rounded_corner_greenborder));
                                            viewHolder.attstatTV.setVisibility(View.VISIBLE);
                                            ContentValues values2 = new ContentValues();
                                            values2.put("Status", "2");
                                            values2.put("In_Status", "1");
                                            values2.put("Out_Status", "1");
                                            TMdb.update("StudentLocationDetails", values2, "user_id ='" + (StudentId) + "'", null);
                                            TripMapBelow.setStudentCount();
                                            callSideScroll();
                                            // With no pending rows left, CheckIfLastStudent starts
                                            // the end-of-trip chain.
                                            CheckIfLastStudent();

                                        } else {
                                            viewHolder.attstatTV.setVisibility(View.INVISIBLE);
                                            viewHolder.each_stud_name_tv.setBackgroundColor(getResources().getColor(R.color.white));
                                            viewHolder.toplayer.setBackgroundColor(getResources().getColor(R.color.white));
                                            viewHolder.each_stud_name_tv.setTextColor(getResources().getColor(R.color.black));
                                            Toast.makeText(TripManualActivtiy.this, getString(R.string.cannot_go_home), Toast.LENGTH_SHORT).show();

                                        }
                                        cursor1.close();
                                    } else {
                                        // Drop exit: In_Time keeps the value the card was bound
                                        // with (Time_In), Out_Time is set to now, and the stop
                                        // leaves the pending set with Status '2'.
                                        viewHolder.attstatTV.setText("E");
                                        viewHolder.attstatTV.setBackground(getResources().getDrawable(R.drawable.rounded_corner_greenborder));
                                        viewHolder.attstatTV.setVisibility(View.VISIBLE);
                                        Cursor Atcursor = TMdb.rawQuery("SELECT * FROM StudentAttendance WHERE user_id = '" + StudentId + "' AND user_type = '" + user_type + "'", null);
                                        if (Atcursor.getCount() <= 0) {
                                            //If no data is available insert table into DB
                                            ContentValues values = new ContentValues();
                                            values.put("student_name", StudentName);
                                            values.put("user_id", StudentId);
                                            values.put("user_type", user_type);
                                            values.put("Bus_id", Bus_Id);
                                            values.put("Driver_id", Driver_Id);
                                            values.put("Trip_Type", Trip_Type);
                                            values.put("photo", StudentImage);
                                            values.put("Status", "0");
                                            values.put("Latitude", Config.CurrentLat);
                                            values.put("Longitude", Config.CurrentLong);
                                            TMdb.insert("StudentAttendance", null, values);
                                            Log.e("StudentAttendance_DB", "inserted");
                                        }
                                        Atcursor.close();


                                        Calendar c = Calendar.getInstance();
                                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                        String formattedDate = df.format(c.getTime());
                                        Log.e("TIMING", formattedDate);
                                        ContentValues values = new ContentValues();
                                        values.put("Status", "2");
                                        values.put("In_Status", "1");
                                        values.put("Out_Status", "1");
                                        values.put("In_Time", Time_In);
                                        values.put("Out_Time", formattedDate);
                                        values.put("fence_in_time", fence);
                                        TMdb.update("StudentAttendance", values, "user_id ='" + (StudentId) + "' AND user_type ='" + user_type + "'", null);

                                        ContentValues values4 = new ContentValues();
                                        values4.put("Status", "2");
                                        values4.put("In_Status", "1");
                                        values4.put("Out_Status", "1");
                                        values4.put("Out_Time", formattedDate);
                                        values4.put("In_Time", Time_In);
                                        values4.put("AttendanceLat", Config.CurrentLat);
                                        values4.put("AttendnceLong", Config.CurrentLong);
                                        TMdb.update("StudentLocationDetails", values4, "user_id ='" + (StudentId) + "' AND user_type ='" + user_type + "'", null);
                                        TripMapBelow.setStudentCount();
                                        String RouteId = "";
                                        String TripTypeCode = "";
                                        if (Trip_Type.equalsIgnoreCase("Pick Up")) {
                                            TripTypeCode = "1";
                                            RouteId = PICKROUTE;
                                        } else {
                                            TripTypeCode = "2";
                                            RouteId = DROPROUTE;
                                        }
                                        TMdb.delete("CompleteAttendance", "StudentId='" + StudentId + "' AND RouteId='" + RouteId + "'", null);
                                        ContentValues values3 = new ContentValues();
                                        values3.put("StudentName", StudentName);
                                        values3.put("StudentId", StudentId);
                                        values3.put("RouteId", RouteId);
                                        values3.put("Status", "1");
                                        values3.put("date", Today);
                                        values3.put("Month", Month);
                                        values3.put("Driver_id", Driver_Id);
                                        values3.put("bus_id", Bus_Id);
                                        values3.put("trip_type", TripTypeCode);
                                        values3.put("In_Status", "1");
                                        values3.put("Out_Status", "1");
                                        values3.put("user_type", user_type);
                                        values3.put("latitude", Config.CurrentLat);
                                        values3.put("longitude", Config.CurrentLong);
                                        values3.put("in_time", Time_In);
                                        values3.put("out_time", formattedDate);
                                        values3.put("fence_time", fence);

                                        TMdb.insert("CompleteAttendance", null, values3);
                                        // StudentId is never "-1" inside this branch, so the timer
                                        // is restarted for every exit.
                                        if (!StudentId.equals("-1")) {
                                            StartTimer();
                                        }

                                        callSideScroll();
                                        Atcursor.close();
                                        // Each exit checks whether it closed the last pending
                                        // stop.
                                        CheckIfLastStudent();

                                    }
                                }
                                // In the Navigation setting, the map fragment is replaced with one
                                // given the first pending row's "latitude,longitude", so the map
                                // follows the next stop after each tap. With no pending rows the
                                // map keeps its last fragment.
                                if (Setting.equalsIgnoreCase("Navigation")) {
                                    mapslayer.setVisibility(View.VISIBLE);
                                    TmChangeRouteBtn.setVisibility(View.VISIBLE);
                                    FragmentTransaction localFragmentTransaction2 = getSupportFragmentManager().beginTransaction();
                                    Cursor MapCursor = TMdb.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);
                                    if (MapCursor.getCount() != 0) {
                                        MapCursor.moveToFirst();

                                        String StudentID = MapCursor.getString(MapCursor.getColumnIndex("user_id"));
                                        Log.e("Student Id", StudentID);
                                        String Lat = MapCursor.getString(MapCursor.getColumnIndex("latitude"));
                                        String Lng = MapCursor.getString(MapCursor.getColumnIndex("langitude"));

                                        String location = Lat + "," + Lng;
                                        Fragment mapFragment = new MapsActivity();
                                        Bundle args = new Bundle();
                                        args.putString("location", location);
                                        mapFragment.setArguments(args);
                                        localFragmentTransaction2.replace(R.id.mapslayer, mapFragment);
                                        localFragmentTransaction2.commit();
                                    }
                                    MapCursor.close();
                                }
                            } else if (viewHolder.taps == 2) {

                                // A double tap clears the skip marker as a single tap does. Only
                                // on a pick-up trip does it mark the student absent; on a drop
                                // trip, or for the school card, no attendance is written.
                                if (StudentId.equals(Config.Skippedid)) {
                                    Config.Skippedid = "";
                                    Config.SkippedStudent = false;
                                }
                                String fence = "";
                                Cursor cursor = TMdb.rawQuery("SELECT * FROM StudentLocationDetails WHERE user_id ='" + StudentId + "'", null);
                                if (cursor.getCount() != 0) {
                                    cursor.moveToFirst();
                                    fence = cursor.getString(cursor.getColumnIndex("fence_in_time"));
                                }
                                cursor.close();
                                if (!StudentId.equals("0")) {
                                    if (Trip_Type.equalsIgnoreCase("Pick Up")) {
                                        viewHolder.attstatTV.setText("A");
                                        viewHolder.attstatTV.setBackground(getResources().getDrawable(R.drawable.rounded_corner_redborder));
                                        viewHolder.attstatTV.setVisibility(View.VISIBLE);
                                        viewHolder.each_stud_name_tv.setBackgroundColor(getResources().getColor(R.color.bloodred));
                                        viewHolder.toplayer.setBackgroundColor(getResources().getColor(R.color.bloodred));
                                        viewHolder.each_stud_name_tv.setTextColor(getResources().getColor(R.color.white));

                                        Cursor Atcursor = TMdb.rawQuery("SELECT * FROM StudentAttendance WHERE user_id = '" + StudentId + "' AND user_type = '" + user_type + "'", null);
                                        if (Atcursor.getCount() <= 0) {
                                            //If no data is available insert table into DB
                                            ContentValues values = new ContentValues();
                                            values.put("student_name", StudentName);
                                            values.put("user_id", StudentId);
                                            values.put("user_type", user_type);
                                            values.put("Bus_id", Bus_Id);
                                            values.put("Driver_id", Driver_Id);
                                            values.put("Trip_Type", Trip_Type);
                                            values.put("photo", StudentImage);
                                            values.put("Status", "0");
                                            values.put("Latitude", Config.CurrentLat);
                                            values.put("Longitude", Config.CurrentLong);
                                            TMdb.insert("StudentAttendance", null, values);
                                            Log.e("StudentAttendance_DB", "inserted");
                                        }
                                        Atcursor.close();


                                        Calendar c = Calendar.getInstance();
                                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                        String formattedDate = df.format(c.getTime());
                                        Log.e("TIMING", formattedDate);
                                        ContentValues values = new ContentValues();
                                        // An absence on a pick-up gets Status '3' in both tables
                                        // and In/Out 2/2, which the bind shows as the red A badge.
                                        // In_Time records when the absence was marked.
                                        values.put("Status", "3");
                                        values.put("In_Status", "2");
                                        values.put("Out_Status", "2");
                                        values.put("In_Time", formattedDate);
                                        values.put("fence_in_time", fence);
                                        values.put("Out_Time", "0");
                                        TMdb.update("StudentAttendance", values, "user_id ='" + (StudentId) + "' AND user_type ='" + user_type + "'", null);

                                        ContentValues values4 = new ContentValues();
                                        values4.put("Status", "3");
                                        values4.put("In_Status", "2");
                                        values4.put("Out_Status", "2");
                                        values4.put("In_Time", formattedDate);
                                        values4.put("Out_Time", "0");
                                        values4.put("AttendanceLat", Config.CurrentLat);
                                        values4.put("AttendnceLong", Config.CurrentLong);
                                        TMdb.update("StudentLocationDetails", values4, "user_id ='" + (StudentId) + "' AND user_type ='" + user_type + "'", null);
                                        TripMapBelow.setStudentCount();
                                        String RouteId = "";
                                        String TripTypeCode = "";
                                        if (Trip_Type.equalsIgnoreCase("Pick Up")) {
                                            TripTypeCode = "1";
                                            RouteId = PICKROUTE;
                                        } else {
                                            TripTypeCode = "2";
                                            RouteId = DROPROUTE;
                                        }
                                        TMdb.delete("CompleteAttendance", "StudentId='" + StudentId + "' AND RouteId='" + RouteId + "'", null);
                                        ContentValues values3 = new ContentValues();
                                        values3.put("StudentName", StudentName);
                                        values3.put("StudentId", StudentId);
                                        values3.put("RouteId", RouteId);
                                        // In CompleteAttendance an absence is Status "2" with
                                        // In_Status and Out_Status "2".
                                        values3.put("Status", "2");
                                        values3.put("date", Today);
                                        values3.put("Month", Month);
                                        values3.put("Driver_id", Driver_Id);
                                        values3.put("bus_id", Bus_Id);
                                        values3.put("trip_type", TripTypeCode);
                                        values3.put("In_Status", "2");
                                        values3.put("Out_Status", "2");
                                        values3.put("user_type", user_type);
                                        values3.put("latitude", Config.CurrentLat);
                                        values3.put("longitude", Config.CurrentLong);
                                        values3.put("in_time", formattedDate);
                                        values3.put("out_time", "0");
                                        values3.put("fence_time", fence);

                                        TMdb.insert("CompleteAttendance", null, values3);
                                        StartTimer();

                                        callSideScroll();
                                        Atcursor.close();

                                    }
                                }
                                if (Setting.equalsIgnoreCase("Navigation")) {
                                    mapslayer.setVisibility(View.VISIBLE);
                                    TmChangeRouteBtn.setVisibility(View.VISIBLE);
                                    FragmentTransaction localFragmentTransaction2 = getSupportFragmentManager().beginTransaction();
                                    Cursor MapCursor = TMdb.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);
                                    if (MapCursor.getCount() != 0) {
                                        MapCursor.moveToFirst();

                                        String StudentID = MapCursor.getString(MapCursor.getColumnIndex("user_id"));
                                        Log.e("Student Id", StudentID);
                                        String Lat = MapCursor.getString(MapCursor.getColumnIndex("latitude"));
                                        String Lng = MapCursor.getString(MapCursor.getColumnIndex("langitude"));

                                        String location = Lat + "," + Lng;
                                        Fragment mapFragment = new MapsActivity();
                                        Bundle args = new Bundle();
                                        args.putString("location", location);
                                        mapFragment.setArguments(args);
                                        localFragmentTransaction2.replace(R.id.mapslayer, mapFragment);
                                        localFragmentTransaction2.commit();
                                    }
                                    MapCursor.close();
                                }

                            }
                            viewHolder.taps = 0;
                        }
                    }, 500);
                    // Every tap, single or double, clears SendLocationDataService.locationcheck at
                    // once, before the delayed runnable runs.
                    SendLocationDataService.locationcheck = false;
                }
            });
            // Every card bind also calls callSideScroll, which reopens the database into TMdb and
            // rebuilds the stop-list adapter.
            callSideScroll();
            final String clusterValue = cluster;
            // A long press undoes any mark on a student card: the student goes back to pending
            // with In/Out 3/3 and is flagged in StutsChanged. Returning true consumes the press,
            // so it is not also delivered as a tap.
            viewHolder.toplayer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (!StudentId.equals("0")) {
                        if (!StudentId.equals("-1")) {
                            // The badge is hidden and the cluster colour restored. Cards outside
                            // C1 to C3 turn white with black text.
                            viewHolder.attstatTV.setVisibility(View.INVISIBLE);
                            if (clusterValue.equals("C1")) {
                                viewHolder.each_stud_name_tv.setBackgroundColor(getResources().getColor(R.color.cluster1));
                                viewHolder.toplayer.setBackgroundColor(getResources().getColor(R.color.cluster1));
                                viewHolder.each_stud_name_tv.setTextColor(getResources().getColor(R.color.white));
                            } else if (clusterValue.equals("C2")) {
                                viewHolder.each_stud_name_tv.setBackgroundColor(getResources().getColor(R.color.cluster2));
                                viewHolder.toplayer.setBackgroundColor(getResources().getColor(R.color.cluster2));
                                viewHolder.each_stud_name_tv.setTextColor(getResources().getColor(R.color.white));
                            } else if (clusterValue.equals("C3")) {
                                viewHolder.each_stud_name_tv.setBackgroundColor(getResources().getColor(R.color.cluster3));
                                viewHolder.toplayer.setBackgroundColor(getResources().getColor(R.color.cluster3));
                                viewHolder.each_stud_name_tv.setTextColor(getResources().getColor(R.color.white));
                            } else {
                                viewHolder.each_stud_name_tv.setBackgroundColor(getResources().getColor(R.color.white));
                                viewHolder.toplayer.setBackgroundColor(getResources().getColor(R.color.white));
                                viewHolder.each_stud_name_tv.setTextColor(getResources().getColor(R.color.black));
                            }
                            // StutsChanged gets at most one row per student, with Status "1".
                            // GenerateQr puts it in the QR payload as that student's reset_status,
                            // and students without a row get "0".
                            Cursor StatusCursor = TMdb.rawQuery("SELECT * FROM StutsChanged WHERE StudId='" + StudentId + "'", null);
                            if (StatusCursor.getCount() <= 0) {
                                ContentValues cv = new ContentValues();
                                cv.put("StudId", StudentId);
                                cv.put("Status", "1");
                                TMdb.insert("StutsChanged", null, cv);
                            }
                            StatusCursor.close();
                            // If a LocationChanged row exists for the student, the stop
                            // coordinates are set to "0.00". The Navigation map in onCreate and
                            // the alert button treat that value as no known position.
                            Cursor ChCursor = TMdb.rawQuery("SELECT * FROM LocationChanged WHERE StudentId='" + StudentId + "'", null);
                            if (ChCursor.getCount() != 0) {
                                Log.e("EmilAtt", "Here");
                                ContentValues values1 = new ContentValues();
                                values1.put("latitude", "0.00");
                                values1.put("langitude", "0.00");
                                TMdb.update("StudentLocationDetails", values1, "user_id ='" + (StudentId) + "'", null);
                            }
                            ChCursor.close();
                            Cursor Atcursor = TMdb.rawQuery("SELECT * FROM StudentAttendance WHERE user_id = '" + StudentId + "' AND user_type = '" + user_type + "'", null);
                            if (Atcursor.getCount() <= 0) {
                                //If no data is available insert table into DB
                                ContentValues values = new ContentValues();
                                values.put("student_name", StudentName);
                                values.put("user_id", StudentId);
                                values.put("user_type", user_type);
                                values.put("Bus_id", Bus_Id);
                                values.put("Driver_id", Driver_Id);
                                values.put("Trip_Type", Trip_Type);
                                values.put("photo", StudentImage);
                                values.put("Status", "1");
                                values.put("Latitude", Config.CurrentLat);
                                values.put("Longitude", Config.CurrentLong);
                                TMdb.insert("StudentAttendance", null, values);
                                Log.e("StudentAttendance_DB", "inserted");
                            }
                            Atcursor.close();

                            ContentValues values1 = new ContentValues();
                            values1.put("Status", "1");
                            values1.put("In_Status", "3");
                            values1.put("Out_Status", "3");

                            TMdb.update("StudentAttendance", values1, "user_id ='" + (StudentId) + "' AND user_type ='" + user_type + "'", null);

                            // Status '1' puts the stop back in the pending set. It again counts
                            // for CheckIfLastStudent, for the stop list's current stop and for
                            // onBackPressed.
                            ContentValues values4 = new ContentValues();
                            values4.put("Status", "1");
                            values4.put("In_Status", "3");
                            values4.put("Out_Status", "3");
                            values4.put("fence_in_time", "0");
                            values4.put("AttendanceLat", Config.CurrentLat);
                            values4.put("AttendnceLong", Config.CurrentLong);
                            TMdb.update("StudentLocationDetails", values4, "user_id ='" + (StudentId) + "' AND user_type ='" + user_type + "'", null);
                            TripMapBelow.setStudentCount();
                            SendLocationDataService.locationcheck = false;
                            String RouteId = "";
                            if (Trip_Type.equalsIgnoreCase("Pick Up")) {
                                RouteId = PICKROUTE;
                            } else {
                                RouteId = DROPROUTE;
                            }
                            // The CompleteAttendance row is removed only on a pick-up. On a drop
                            // the earlier row stays until the student is marked again.
                            if (Trip_Type.equalsIgnoreCase("Pick Up")) {
                                TMdb.delete("CompleteAttendance", "StudentId='" + StudentId + "' AND RouteId='" + RouteId + "'", null);
                            }

                            StartTimer();
                            callSideScroll();
                            Atcursor.close();

                        }
                    }
                    // The map refresh runs for every long press, including those on the school and
                    // home cards, which change nothing else.
                    if (Setting.equalsIgnoreCase("Navigation")) {
                        mapslayer.setVisibility(View.VISIBLE);
                        TmChangeRouteBtn.setVisibility(View.VISIBLE);
                        FragmentTransaction localFragmentTransaction2 = getSupportFragmentManager().beginTransaction();
                        Cursor MapCursor = TMdb.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);
                        if (MapCursor.getCount() != 0) {
                            MapCursor.moveToFirst();

                            String StudentID = MapCursor.getString(MapCursor.getColumnIndex("user_id"));
                            Log.e("Student Id", StudentID);
                            String Lat = MapCursor.getString(MapCursor.getColumnIndex("latitude"));
                            String Lng = MapCursor.getString(MapCursor.getColumnIndex("langitude"));

                            String location = Lat + "," + Lng;
                            Fragment mapFragment = new MapsActivity();
                            Bundle args = new Bundle();
                            args.putString("location", location);
                            mapFragment.setArguments(args);
                            localFragmentTransaction2.replace(R.id.mapslayer, mapFragment);
                            localFragmentTransaction2.commit();
                        }
                        MapCursor.close();

                    }
                    return true;
                }
            });
        }

        @Override
        public RecyclerAdapter.ViewHolder
        onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each card is inflated from the trip_manual_card layout.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.trip_manual_card, parent, false);
            return new ViewHolder(v);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView each_stud_img;
            TextView each_stud_name_tv, attstatTV, each_stud_txt, each_stud_last_txt;
            FrameLayout toplayer;
            RelativeLayout namelayer;
            /**
             * The delayed runnable in the tap handler sets this back to 0 after it acts.
             */
            int taps;

            public ViewHolder(View view) {
                super(view);

                each_stud_img = view.findViewById(R.id.each_stud_img);
                each_stud_name_tv = view.findViewById(R.id.each_stud_name_tv);
                attstatTV = view.findViewById(R.id.attstatTV);
                each_stud_txt = view.findViewById(R.id.each_stud_txt);
                each_stud_last_txt = view.findViewById(R.id.each_stud_last_txt);
                toplayer = view.findViewById(R.id.toplayer);
                namelayer = view.findViewById(R.id.namelayer);
            }
        }

        @Override
        public long getItemId(int position) {
            // Item id and view type both equal the adapter position. Because each position has its
            // own view type, RecyclerView never gives a holder bound at one position to another.
            // Per-card state such as taps and running animations therefore stays with its row.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

    /**
     * Binds the vertical stop list from all StudentLocationDetails rows. Each row shows a
     * two-digit stop number in a circle, or the school or home image, styled by whether the stop
     * lies before, at or after Current_Student.
     */
    private class RecyclerAdapter2 extends CursorRecyclerViewAdapter<RecyclerAdapter2.ViewHolder2> {

        public RecyclerAdapter2(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public void onBindViewHolder(final ViewHolder2 viewHolder, Cursor cursor) {
            // stop_number is one higher than the adapter position, hence the minus one in the
            // comparisons below.
            int stopNumber = (cursor.getInt(cursor.getColumnIndex("stop_number")));
            String inStatus = cursor.getString(cursor.getColumnIndex("In_Status"));
            String stopId = cursor.getString(cursor.getColumnIndex("user_id"));
            String outStatus = cursor.getString(cursor.getColumnIndex("Out_Status"));
            String cluster = cursor.getString(cursor.getColumnIndex("cluster"));
            viewHolder.circleimg.setVisibility(View.GONE);
            viewHolder.circleText.setVisibility(View.VISIBLE);
            viewHolder.circletextouter.setVisibility(View.VISIBLE);
            // Example: a Current_Student of 3 makes stop 4 the current one, which blinks with a
            // green border. Stops 1 to 3 take the passed styles, and stops 5 onwards the upcoming
            // ones.
            if (Current_Student == (stopNumber) - 1) {
                startBlinkingAnimation(viewHolder.circleText);
                viewHolder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_corner_greenborder));
                viewHolder.circleText.setPadding(10, 10, 10, 10);
                viewHolder.circleText.setTextColor(getResources().getColor(R.color.black));
            } else if (Current_Student > (stopNumber) - 1) {
                // Stops that are not current cancel the stop-list blink on this holder if it is
                // running. The empty catch absorbs the case where this view has no animation
                // attached, because getAnimation() then returns null.
                try {
                    if (startAnimation != null) {
                        if (!startAnimation.hasEnded() && startAnimation.hasStarted()) {
                            if (viewHolder.circleText != null) {
                                viewHolder.circleText.getAnimation().cancel();
                                viewHolder.circleText.clearAnimation();
                                startAnimation.setAnimationListener(null);
                            }
                        }
                    }
                } catch (Exception ex) {

                }
                // Passed drop stops: 1/1 is exited (green), 2/2 absent (red), and any other pair
                // yellow.
                if (Trip_Type.equalsIgnoreCase("Drop")) {
                    if (inStatus.equals("1") && outStatus.equals("1")) {
                        viewHolder.circletextouter.setBackground(getResources().getDrawable(R.drawable.rounded_corner_green));
                        viewHolder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_green_greenborder));
                        viewHolder.circleText.setPadding(10, 10, 10, 10);
                        viewHolder.circleText.setTextColor(getResources().getColor(R.color.white));
                    } else if (inStatus.equals("2") && outStatus.equals("2")) {
                        viewHolder.circletextouter.setBackground(getResources().getDrawable(R.drawable.rounded_corner_darkred));
                        viewHolder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_red_whiteborder));
                        viewHolder.circleText.setPadding(10, 10, 10, 10);
                        viewHolder.circleText.setTextColor(getResources().getColor(R.color.white));
                    } else if (inStatus.equals("5") && outStatus.equals("5")) {
                        viewHolder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        viewHolder.circleText.setPadding(10, 10, 10, 10);
                        viewHolder.circleText.setTextColor(getResources().getColor(R.color.black));
                    } else {
                        viewHolder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        viewHolder.circleText.setPadding(10, 10, 10, 10);
                        viewHolder.circleText.setTextColor(getResources().getColor(R.color.black));
                    }
                } else {
                    // Passed pick-up stops: 5/5 is a leave (yellow), 1/0 boarded (green) and 2/2
                    // absent (red). Any other pair is yellow with the primary-dark text colour.
                    if (inStatus.equals("5") && outStatus.equals("5")) {
                        viewHolder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        viewHolder.circleText.setPadding(10, 10, 10, 10);
                        viewHolder.circleText.setTextColor(getResources().getColor(R.color.black));
                    } else if (inStatus.equals("1") && outStatus.equals("0")) {
                        viewHolder.circletextouter.setBackground(getResources().getDrawable(R.drawable.rounded_corner_green));
                        viewHolder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_green_greenborder));
                        viewHolder.circleText.setPadding(10, 10, 10, 10);
                        viewHolder.circleText.setTextColor(getResources().getColor(R.color.white));
                    } else if (inStatus.equals("2") && outStatus.equals("2")) {
                        viewHolder.circletextouter.setBackground(getResources().getDrawable(R.drawable.rounded_corner_darkred));
                        viewHolder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_red_whiteborder));
                        viewHolder.circleText.setPadding(10, 10, 10, 10);
                        viewHolder.circleText.setTextColor(getResources().getColor(R.color.white));
                    } else {
                        viewHolder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        viewHolder.circleText.setPadding(10, 10, 10, 10);
                        viewHolder.circleText.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    }
                }
            } else {
                try {
                    if (startAnimation != null) {
                        if (!startAnimation.hasEnded() && startAnimation.hasStarted()) {
                            if (viewHolder.circleText != null) {
                                viewHolder.circleText.getAnimation().cancel();
                                viewHolder.circleText.clearAnimation();
                                startAnimation.setAnimationListener(null);
                            }
                        }
                    }
                } catch (Exception ex) {
                }
                // Upcoming drop stops use the same colours for handled states. A stop not yet
                // handled shows the plain green border.
                if (Trip_Type.equalsIgnoreCase("Drop")) {
                    if (inStatus.equals("1") && outStatus.equals("1")) {
                        viewHolder.circletextouter.setBackground(getResources().getDrawable(R.drawable.rounded_corner_green));
                        viewHolder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_green_greenborder));
                        viewHolder.circleText.setPadding(10, 10, 10, 10);
                        viewHolder.circleText.setTextColor(getResources().getColor(R.color.white));
                    } else if (inStatus.equals("2") && outStatus.equals("2")) {
                        viewHolder.circletextouter.setBackground(getResources().getDrawable(R.drawable.rounded_corner_darkred));
                        viewHolder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_red_whiteborder));
                        viewHolder.circleText.setPadding(10, 10, 10, 10);
                        viewHolder.circleText.setTextColor(getResources().getColor(R.color.white));
                    } else if (inStatus.equals("5") && outStatus.equals("5")) {
                        viewHolder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        viewHolder.circleText.setPadding(10, 10, 10, 10);
                        viewHolder.circleText.setTextColor(getResources().getColor(R.color.black));
                    } else {
                        viewHolder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_corner_greenborder));
                        viewHolder.circleText.setPadding(10, 10, 10, 10);
                        viewHolder.circleText.setTextColor(getResources().getColor(R.color.black));
                    }
                } else {
                    if (inStatus.equals("5") && outStatus.equals("5")) {
                        viewHolder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        viewHolder.circleText.setPadding(10, 10, 10, 10);
                        viewHolder.circleText.setTextColor(getResources().getColor(R.color.black));
                    } else if (inStatus.equals("2") && outStatus.equals("2")) {
                        viewHolder.circletextouter.setBackground(getResources().getDrawable(R.drawable.rounded_corner_darkred));
                        viewHolder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_red_whiteborder));
                        viewHolder.circleText.setPadding(10, 10, 10, 10);
                        viewHolder.circleText.setTextColor(getResources().getColor(R.color.white));
                    } else if (inStatus.equals("1") && outStatus.equals("0")) {
                        viewHolder.circletextouter.setBackground(getResources().getDrawable(R.drawable.rounded_corner_green));
                        viewHolder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_green_greenborder));
                        viewHolder.circleText.setPadding(10, 10, 10, 10);
                        viewHolder.circleText.setTextColor(getResources().getColor(R.color.white));
                    } else if ((!inStatus.equals("5") && (!outStatus.equals("5")) && !inStatus.equals("1") && (!outStatus.equals("0") && (!inStatus.equals("2") && (!outStatus.equals("2"))) && cluster.equals("C1")))) {
                        viewHolder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_corner_blue));
                        viewHolder.circleText.setPadding(10, 10, 10, 10);
                        viewHolder.circleText.setTextColor(getResources().getColor(R.color.black));
                    } else if ((!inStatus.equals("5") && (!outStatus.equals("5")) && !inStatus.equals("1") && (!outStatus.equals("0") && (!inStatus.equals("2") && (!outStatus.equals("2"))) && cluster.equals("C2")))) {
                        viewHolder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_corner_clusterblue));
                        viewHolder.circleText.setPadding(10, 10, 10, 10);
                        viewHolder.circleText.setTextColor(getResources().getColor(R.color.black));
                    } else if ((!inStatus.equals("5") && (!outStatus.equals("5")) && !inStatus.equals("1") && (!outStatus.equals("0") && (!inStatus.equals("2") && (!outStatus.equals("2"))) && cluster.equals("C3")))) {
                        viewHolder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_corner_clusterblue));
                        viewHolder.circleText.setPadding(10, 10, 10, 10);
                        viewHolder.circleText.setTextColor(getResources().getColor(R.color.black));
                    } else {
                        viewHolder.circleText.setBackground(getResources().getDrawable(R.drawable.rounded_corner_greenborder));
                        viewHolder.circleText.setPadding(10, 10, 10, 10);
                        viewHolder.circleText.setTextColor(getResources().getColor(R.color.black));
                    }

                }
            }
            viewHolder.circleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            // The number is formatted with the pattern "00" and English symbols. Stop 7 shows "07"
            // and stop 12 shows "12", in ASCII digits whatever the device locale.
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
            DecimalFormat df = new DecimalFormat("00", otherSymbols);
            final String formattedString = df.format(stopNumber);
            // Ids "0" and "-1" replace the number with the school or home image on a yellow ring.
            if (!stopId.equals("0")) {
                if (!stopId.equals("-1")) {
                    viewHolder.circleText.setText(formattedString);
                } else {
                    viewHolder.circleimg.setVisibility(View.VISIBLE);
                    viewHolder.circleText.setVisibility(View.GONE);
                    viewHolder.circletextouter.setBackground(getResources().getDrawable(R.drawable.rounded_corner_yellow));
                    viewHolder.circleimg.setImageResource(R.mipmap.backhome);
                }
            } else {
                viewHolder.circleimg.setVisibility(View.VISIBLE);
                viewHolder.circleText.setVisibility(View.GONE);
                viewHolder.circleimg.setImageResource(R.mipmap.school_image);
                viewHolder.circletextouter.setBackground(getResources().getDrawable(R.drawable.rounded_corner_yellow));
            }
            // The connector line below the circle is hidden on the last row, so the list ends at
            // the final stop.
            if (cursor.isLast()) {
                viewHolder.linetext.setVisibility(View.GONE);
            }
        }

        @Override
        public ViewHolder2 onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.stop_view, parent, false);
            return new ViewHolder2(v);
        }

        public class ViewHolder2 extends RecyclerView.ViewHolder {
            TextView
                    circleText, circletextouter, linetext;
            ImageView circleimg;

            public ViewHolder2(View view) {
                super(view);
                circleText = view.findViewById(R.id.circletext);
                circletextouter = view.findViewById(R.id.circletextouter);
                linetext = view.findViewById(R.id.textline);
                circleimg = view.findViewById(R.id.circleimg);

            }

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

    /**
     * Shows the non-cancelable 40 s countdown dialog that ends the trip. When it runs out, a
     * pick-up opens the QrCode screen and a drop posts the arrival/departure times. It is called
     * from the school tap and from CheckIfLastStudent whenever StudentAttendance still has rows.
     */
    private void TimerAlert() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.timerlayout, null);

        progressBarCircle = dialogLayout.findViewById(R.id.progressBarCircle);
        textViewTime = dialogLayout.findViewById(R.id.textViewTime);
        // The bar is first sized from whatever timeCountInMilliSeconds holds. startAlertTimer then
        // sets 40 s and sizes the bar again before the timer starts.
        progressBarCircle.setMax((int) timeCountInMilliSeconds / 1000);
        progressBarCircle.setProgress((int) timeCountInMilliSeconds / 1000);

        startAlertTimer();

        builder.setView(dialogLayout);
        // Kept in dialog7 so that the timer's onFinish can dismiss it.
        dialog7 = builder.create();
        dialog7.show();
    }

    /**
     * The order matters: the length must be set before the bar is sized and before the
     * CountDownTimer is built from it.
     */
    private void startAlertTimer() {
        setTimerValues();
        setProgressBarValues();
        startCountDownTimer();
    }

    private void startCountDownTimer() {
        // The CountDownTimer is stored in countDownTimer, the same field the absent blink uses,
        // and it ticks every 1000 ms.
        countDownTimer = new CountDownTimer(timeCountInMilliSeconds, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Example: with 25,400 ms left the bar is set to 25 and the text reads "00:25".
                progressBarCircle.setProgress((int) (millisUntilFinished / 1000));
                textViewTime.setText(hmsTimeFormatter(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                // On finish the dialog is closed and the screen is left. A pick-up hands over to
                // QrCode; a drop starts SendArrivalDepartureToServer, which shows its own progress
                // dialog.
                setProgressBarValues();
                Config.ScreenType = "";
                dialog7.dismiss();
                if (Trip_Type.equalsIgnoreCase("Pick Up")) {
                    Intent intent = new Intent(TripManualActivtiy.this, QrCode.class);
                    intent.putExtra("tripType", Trip_Type);
                    startActivity(intent);
                } else {
                    dialog7.dismiss();
                    new SendArrivalDepartureToServer().execute();
                }
            }

        }.start();
    }

    //set timer values
    private void setTimerValues() {
        timeCountInMilliSeconds = 40 * 1000;
    }

    // method to set progressbar values
    private void setProgressBarValues() {
        progressBarCircle.setMax((int) timeCountInMilliSeconds / 1000);
        progressBarCircle.setProgress((int) timeCountInMilliSeconds / 1000);

    }

    // method  to show time like 00:00 min
    private String hmsTimeFormatter(long milliSeconds) {

        // Gives the minutes within the hour and the seconds within the minute. Example: 125,000 ms
        // is 2 minutes, and 125 minus 120 leaves 5 seconds, giving "02:05"; 40,000 ms gives
        // "00:40".
        String hms = String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(milliSeconds)
                        - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliSeconds)),
                TimeUnit.MILLISECONDS.toSeconds(milliSeconds)
                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliSeconds)));
        return hms;
    }

    /**
     * Groups nearby unclustered pending students. It reads a reference row that is pending, not
     * the school and at cluster 0. For the other such rows with a different user_id and user_type,
     * checkItsNearOrNot tags those near it as C1. It runs only while Config.CurrentLong holds a
     * position.
     */
    private void checkClusters() {

        Log.e("Inside Cluster", "CLuster");

        if (!Config.CurrentLong.equals("") && !Config.CurrentLong.equals("")) {
            Cursor Ncursor = TMdb.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1' AND user_id != 0 AND cluster =0", null);
            if (Ncursor.getCount() != 0) {
                Ncursor.moveToFirst();
                String c_id = Ncursor.getString(Ncursor.getColumnIndex("user_id"));
                String lt = Ncursor.getString(Ncursor.getColumnIndex("latitude"));
                String lng = Ncursor.getString(Ncursor.getColumnIndex("langitude"));
                String usertype = Ncursor.getString(Ncursor.getColumnIndex("user_type"));
                do {
                    // Both the id and the type of the reference row are excluded from the
                    // comparison set.
                    Cursor cursor = TMdb.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1' AND user_id != 0 AND cluster =0" + " AND user_id !='" + c_id + "' AND user_type !='" + usertype + "'", null);
                    if (cursor.getCount() != 0) {
                        cursor.moveToFirst();
                        do {
                            String curid = cursor.getString(cursor.getColumnIndex("user_id"));
                            String CurLat = cursor.getString(cursor.getColumnIndex("latitude"));
                            String CurLong = cursor.getString(cursor.getColumnIndex("langitude"));
                            String user_type = cursor.getString(cursor.getColumnIndex("user_type"));
                            Double LattC = Double.valueOf(lt);
                            Double LngtC = Double.valueOf(lng);
                            Double LattO = Double.valueOf(CurLat);
                            Double LngO = Double.valueOf(CurLong);
                            checkItsNearOrNot(LattC, LngtC, LattO, LngO, curid, user_type);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();

                } while (Ncursor.moveToNext());
            }
            Ncursor.close();
        }
    }

    /**
     * Tags a stop as cluster "C1" when it lies closer than Config.checkdistance metres to the
     * given point. Location.distanceBetween writes the distance in metres into results[0].
     * Failures are printed and otherwise ignored.
     */
    void checkItsNearOrNot(double lat1, double lon1, double lat2, double lon2, String id, String type) {
        try {
            float[] results;
            results = new float[1];
            ContentValues values2 = new ContentValues();
            Location.distanceBetween(lat1, lon1, lat2, lon2, results);
            float distanceInMeters = results[0];
            if (distanceInMeters < Config.checkdistance) {
                values2.put("cluster", "C1");
                TMdb.update("StudentLocationDetails", values2, "user_id=" + id + "AND user_type=" + type, null);
                Log.e("Updated Cluster", "updated");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the trip once no StudentLocationDetails row is pending. If StudentAttendance still
     * holds rows, the 40 s countdown runs first; otherwise the arrival/departure post starts at
     * once. Any exception is shown as a toast with its text.
     */
    public void CheckIfLastStudent() {

        try {
            Cursor cursor2 = TMdb.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);
            if (cursor2.getCount() <= 0) {
                Log.e("TripComplete1", "TripComplete1");
                Cursor Atcursor = TMdb.rawQuery("SELECT * FROM StudentAttendance", null);
                if (Atcursor.getCount() != 0) {
                    TimerAlert();
                } else {

                    Log.e("TripComplete", "TripComplete");
                    new SendArrivalDepartureToServer().execute();
                }
                Atcursor.close();
            } else {
                // While the trip is not finished, the first remaining pending id is only logged.
                cursor2.moveToFirst();
                String remaining = cursor2.getString(cursor2.getColumnIndex("user_id"));
                Log.e("THis is remaining", remaining);
            }
            cursor2.close();

        } catch (Exception ex) {
            Toast.makeText(this, String.valueOf(ex), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shown when the arrival/departure or final attendance upload does not return responsecode
     * "1". Retry repeats the whole end-of-trip chain, and the other button opens the offline
     * student list with its QR code.
     */
    private void showAlertWithNoInternet() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.no_internet_alert, null);

        Button retryBtn = dialogLayout.findViewById(R.id.retryBtn);
        Button viewStudLb = dialogLayout.findViewById(R.id.view_studlistBtn);

        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog3.dismiss();
                new SendArrivalDepartureToServer().execute();
            }
        });
        viewStudLb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog3.dismiss();
                GetStudentList();
            }
        });
        builder.setView(dialogLayout);
        // Stored in dialog3 so that both buttons can dismiss it before moving on.
        dialog3 = builder.create();
        dialog3.show();
    }

    /**
     * Opens the offline fallback: a non-cancelable dialog that lists each student with a tick or a
     * cross and a QR code of the attendance payload. It also holds a button that closes the trip
     * on the device.
     */
    private void GetStudentList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.no_internet_student_list, null);

        // studentlistlayer and qrimg are fields so that inflateStudent and GenerateQr, called
        // next, can fill this dialog's views.
        studentlistlayer = dialogLayout.findViewById(R.id.studentlistlayer);
        qrimg = dialogLayout.findViewById(R.id.qrimg);

        // School and home rows are excluded. With no students, a toast is shown in place of the
        // list.
        Cursor cursor = TMdb.rawQuery("SELECT * FROM StudentLocationDetails WHERE user_id != '0' AND user_id !='-1'", null);
        if (cursor.getCount() != 0) {
            inflateStudent(cursor);
        } else {
            Toast.makeText(this, getResources().getString(R.string.no_student), Toast.LENGTH_SHORT).show();
        }
        builder.setView(dialogLayout);
        dialog2 = builder.create();
        dialog2.show();
        // The QR is drawn after the dialog is shown, into the qrimg view found above.
        GenerateQr();
    }

    /**
     * Fills the dialog with one card per cursor row, starting from the first, then appends the
     * completion button. The do/while reads a row before checking, so callers pass a cursor with
     * at least one row, as GetStudentList does.
     */
    private void inflateStudent(Cursor cursor) {
        studentlistlayer.removeAllViews();
        cursor.moveToFirst();
        do {
            final View view = getLayoutInflater().inflate(R.layout.no_internet_studentlist_card, null);
            final ImageView each_stud_img = view.findViewById(R.id.stud_image1);
            final TextView each_stud_name_tv = view.findViewById(R.id.stud_name1);
            final TextView each_stud_name_tv2 = view.findViewById(R.id.student_img_replaceTv1);
            final ImageView in_status_img = view.findViewById(R.id.in_status1);

            in_status_img.setVisibility(View.VISIBLE);
            cursor.getString(cursor.getColumnIndex("user_id"));
            String StudImg = cursor.getString(cursor.getColumnIndex("photo"));
            String StudName = cursor.getString(cursor.getColumnIndex("student_name"));
            String Status = cursor.getString(cursor.getColumnIndex("In_Status"));
            each_stud_name_tv2.setText(StudName);
            // A null or empty photo name shows the name text in place of the picture.
            if (StudImg == null || StudImg.equals("")) {
                each_stud_name_tv2.setVisibility(View.VISIBLE);
                each_stud_img.setVisibility(View.GONE);
            } else {
                each_stud_img.setVisibility(View.VISIBLE);
                String image = cc.resizeImage(Config.ImgPath + StudImg, 80, 80);
                File photo = new File(image);
                Glide.with(TripManualActivtiy.this)
                        .load(photo)
                        .centerCrop()
                        .override(80, 80)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.mipmap.user_icon)
                        .error(R.mipmap.user_icon)
                        .fallback(R.mipmap.user_icon)
                        .into(each_stud_img);
            }
            each_stud_name_tv.setText(StudName);
            // A tick for In_Status "1"; a cross for every other value, including absent and leave.
            if (Status.equals("1")) {
                in_status_img.setImageResource(R.mipmap.tick);
            } else {
                in_status_img.setImageResource(R.mipmap.cross);
            }
            studentlistlayer.addView(view);

        } while (cursor.moveToNext());

        // The completion button gets 20 px margins and is added after the cards.
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lparams.setMargins(20, 20, 20, 20);
        Button myButton = new Button(this);
        // The button id is just the cursor's column count. Nothing looks the button up by it.
        int id = cursor.getColumnCount();

        myButton.setId(id);
        myButton.getId();
        myButton.setText(getResources().getString(R.string.ihave_updated));
        myButton.setBackgroundColor(getResources().getColor(R.color.btnColor));
        myButton.setTextColor(getResources().getColor(R.color.btntextColor));
        myButton.setTextSize(40);

        myButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the trip on the device without the server. It records the trip as
                // Completed in Trip_Status for today's date, route and trip type, wipes the trip
                // tables and stops the trip services. RouteId is re-read from DRIVER_LOGIN and
                // stays "" when that table has no row.
                String RouteId = "";
                Cursor cursor = TMdb.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    if (Trip_Type.equalsIgnoreCase("Pick Up")) {
                        RouteId = cursor.getString(cursor.getColumnIndex("PICKROUTE"));
                    } else {
                        RouteId = cursor.getString(cursor.getColumnIndex("DROPROUTE"));
                    }
                }
                cursor.close();
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                Date today = new Date();
                Today = df.format(today);
                ContentValues values = new ContentValues();
                values.put("Date", Today);
                values.put("Trip_type", Trip_Type);
                values.put("RouteId", RouteId);
                values.put("Status", "Completed");
                TMdb.insert("Trip_Status", null, values);
                Config.Current_Student = 0;
                // Unlike sendFinalAttendance, this path leaves AbsentStudents in place. It also
                // stops the overspeed, float, alert, skip and attendance services.
                TMdb.delete("TRIP_TYPE", null, null);
                TMdb.delete("StudentLocationDetails", null, null);
                TMdb.delete("StudentAttendance", null, null);
                TMdb.delete("ArrivalStatus", null, null);
                SendLocationDataService.locationcheck = false;
                Intent locationService = new Intent(TripManualActivtiy.this, SendLocationDataService.class);
                stopService(locationService);
                Intent OverSpeed = new Intent(TripManualActivtiy.this, OverSpeedMusicService.class);
                stopService(OverSpeed);
                Intent floatSer = new Intent(TripManualActivtiy.this, FloatService.class);
                stopService(floatSer);
                Intent alertFloat = new Intent(TripManualActivtiy.this, AlertFloatService.class);
                stopService(alertFloat);

                Intent skipFloat = new Intent(TripManualActivtiy.this, SkipFloatService.class);
                stopService(skipFloat);

                Intent attendanceService = new Intent(TripManualActivtiy.this, AttendanceMarkingService.class);
                stopService(attendanceService);

                // finishAffinity closes this activity and the activities below it in the same
                // task.
                finishAffinity();
            }
        });
        studentlistlayer.addView(myButton, lparams);
    }

    /**
     * Posts the trip's start and end times to ArrivalDeparture_api/addArrivalDeparture and stores
     * the reply's responsecode in responseCode. It is called from
     * SendArrivalDepartureToServer.doInBackground.
     */
    private void postArrivalDeparture() {
        Log.e("InsideArrivalDeparture", "InsideArrivalDeparture");
        Date date_topass;
        DateFormat date_format;
        String TripEnd;
        String routeBusAssId = "";
        String Route_id = "";

        String pstart = "", pend = "", dstart = "", dend = "";
        Cursor cursor = TMdb.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            if (Trip_Type.equalsIgnoreCase("Pick Up")) {
                // Refreshes the route field for the current direction from DRIVER_LOGIN and uses
                // it to look up the route's route_bus_ass_id in DriverRoute. With no match the id
                // is sent as "".
                PICKROUTE = cursor.getString(cursor.getColumnIndex("PICKROUTE"));
                Route_id = PICKROUTE;
            } else {
                DROPROUTE = cursor.getString(cursor.getColumnIndex("DROPROUTE"));
                Route_id = DROPROUTE;
            }

        }
        cursor.close();
        Cursor Dcursor = TMdb.rawQuery("SELECT * FROM DriverRoute WHERE route_id='" + Route_id + "'", null);
        if (Dcursor.getCount() != 0) {
            Dcursor.moveToFirst();
            routeBusAssId = Dcursor.getString(Dcursor.getColumnIndex("route_bus_ass_id"));
        }
        Dcursor.close();
        // The end time uses the 12-hour pattern "hh:mm a" in English, such as "08:45 AM".
        date_format = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        date_topass = new Date();
        TripEnd = date_format.format(date_topass);
        Log.e("InsideArrivalDeparture", "InsideArrivalDeparture");
        // A pick-up sends only its end time; the other three fields are "0".
        if (Trip_Type.equalsIgnoreCase("Pick Up")) {
            try {
                pstart = "0";
                pend = TripEnd;
                dstart = "0";
                dend = "0";
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // A drop sends the stored pick-up times and drop start from the first BusTimings row,
            // with the drop end set to now. Without a BusTimings row, every field except the drop
            // end is "0".
            Cursor BTcursor = TMdb.rawQuery("SELECT * FROM BusTimings", null);
            if (BTcursor.getCount() != 0) {
                BTcursor.moveToFirst();
                pstart = BTcursor.getString(BTcursor.getColumnIndex("Pick_Start"));
                pend = BTcursor.getString(BTcursor.getColumnIndex("Pick_End"));
                dstart = BTcursor.getString(BTcursor.getColumnIndex("Drop_Start"));
                dend = TripEnd;
            } else {
                pstart = "0";
                pend = "0";
                dstart = "0";
                dend = TripEnd;
                Log.e("CameHere", "Came Here");
            }
            BTcursor.close();
        }
        try {
            JSONObject json = new JSONObject();
            json.put("route_bus_ass_id", routeBusAssId);
            json.put("date", Today);
            // Times are URL-encoded inside the JSON body, so "08:45 AM" is sent as "08%3A45+AM".
            json.put("pickup_start_time", URLEncoder.encode(pstart, "UTF-8"));
            json.put("pickup_end_time", URLEncoder.encode(pend, "UTF-8"));
            json.put("drop_start_time", URLEncoder.encode(dstart, "UTF-8"));
            json.put("drop_end_time", URLEncoder.encode(dend, "UTF-8"));
            String response = cc.oKHttpPost("ArrivalDeparture_api/addArrivalDeparture", json.toString());
            Log.e("Arrival_Url", response);

            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A reply that fails to parse, or that lacks responsecode, leaves responseCode
                    // as it was.
                    responseCode = jsonObject.getString("responsecode");

                } catch (JSONException e) {
                    e.printStackTrace();

                }

            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the stop list from scratch. It detaches the old adapter and layout manager, reopens
     * the database, updates Config.Current_Student from the pending rows and scrolls to the
     * current stop.
     */
    public void callSideScroll() {
        Log.e("Called", "Side");
        recyclerView2.removeAllViews();
        recyclerView2.removeAllViewsInLayout();
        recyclerView2.setAdapter(null);
        recyclerView2.setLayoutManager(null);
        // TMdb is replaced here, and every other method reads the field, so from now on they all
        // use the newest handle.
        TMdbh = new DatabaseAdapter(TripManualActivtiy.this);
        TMdb = TMdbh.getWritableDatabase();

        // The first pending row's stop_number becomes the current stop. A stop_number of 0, or no
        // pending row at all, keeps the previous Config.Current_Student.
        Cursor pendingCursor = TMdb.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);
        if (pendingCursor.getCount() != 0) {
            pendingCursor.moveToFirst();
            Log.e("Here1", "Here1");
            int current_stop_num = pendingCursor.getInt(pendingCursor.getColumnIndex("stop_number"));
            if (current_stop_num != 0) {
                Config.Current_Student = current_stop_num;
            }
        }
        pendingCursor.close();
        // This cursor stays open, because the new adapter reads it while binding.
        Cursor cursor = TMdb.rawQuery("SELECT * FROM StudentLocationDetails", null);
        if (cursor.getCount() != 0) {
            layoutManager2 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            recyclerView2.setLayoutManager(layoutManager2);
            adapter2 = new RecyclerAdapter2(this, cursor);
            recyclerView2.setAdapter(adapter2);
            // Example: a Config.Current_Student of 5 gives position 4, which is scrolled into
            // view.
            Current_Student = Config.Current_Student;
            Current_Student--;
            Log.e("Current Student", String.valueOf(Current_Student));
            recyclerView2.scrollToPosition(Current_Student);
            adapter2.notifyDataSetChanged();
        } else {
            // An empty table shows the school message as a toast and leaves the list empty.
            Toast.makeText(this, getResources().getString(R.string.school), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores the loaded animation in startAnimation so that RecyclerAdapter2 can test whether it
     * is running and cancel it on other rows.
     */
    public void startBlinkingAnimation(View view) {
        startAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blinking_animation);
        view.startAnimation(startAnimation);

    }

    /**
     * The same blink, stored in startedAnimation for the absent-card timer.
     */
    public void startAbsentBlinkingAnimation(View view) {
        startedAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blinking_animation);
        view.startAnimation(startedAnimation);

    }

    /**
     * Sets up the screen in a fixed order: layout and window flags, database, trip and driver
     * data, text-to-speech, dates, the optional map, the stop list, the student grid, the
     * change-route button, and last the attendance timer that StartTimer restarts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = getApplicationContext().getSharedPreferences(AppSettingPreference, MODE_PRIVATE);
        // The layout depends on the stored AppSetting. "Navigation" loads the layout with a map
        // pane; any other value, including the default "Matrix", loads the plain one.
        Setting = preferences.getString("AppSetting", "Matrix");

        if (Setting.equalsIgnoreCase("Navigation")) {
            setContentView(R.layout.activity_trip_manual_activtiy_withmap);
        } else {
            setContentView(R.layout.activity_trip_manual_activtiy);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // portrait_only is a boolean resource, so whether the orientation is locked can differ by
        // device configuration.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Log.e("Matrix Screen", "Matrix Scree");

        // Crashlytics Answers is initialised here for the content-view events logged below and in
        // sendFinalAttendance.
        Fabric.with(this, new Answers());
        TMdbh = new DatabaseAdapter(TripManualActivtiy.this);
        TMdb = TMdbh.getWritableDatabase();

        cc = new CommonClass(TripManualActivtiy.this);
        recyclerView2 = findViewById(R.id.stud_recyc_view);
        recyclerView = findViewById(R.id.recycler_view_stdent);
        activtiyframe2 = findViewById(R.id.activtiyframe2);
        alertbutton_frame = findViewById(R.id.alertbutton_frame);
        mapslayer = findViewById(R.id.mapslayer);
        TmChangeRouteBtn = findViewById(R.id.TmChangeRouteBtn);
        // Marks this screen as active in Config. The school tap, the countdown and onBackPressed
        // clear it when leaving.
        Config.ScreenType = "Manual";
        // Driver, bus and both route ids come from the first DRIVER_LOGIN row; without one they
        // stay "".
        Cursor cursor = TMdb.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            Driver_Id = cursor.getString(cursor.getColumnIndex("DRIVER_ID"));
            Bus_Id = cursor.getString(cursor.getColumnIndex("BUS_ID"));
            DRIVER_NAME = cursor.getString(cursor.getColumnIndex("DRIVER_NAME"));
            BUS_NO = cursor.getString(cursor.getColumnIndex("BUS_NO"));
            PICKROUTE = cursor.getString(cursor.getColumnIndex("PICKROUTE"));
            DROPROUTE = cursor.getString(cursor.getColumnIndex("DROPROUTE"));
        }
        cursor.close();
        // Trip_Type stays "" when TRIP_TYPE has no row, and every trip check then treats the trip
        // as a drop.
        Cursor cursor1 = TMdb.rawQuery("SELECT * FROM TRIP_TYPE", null);
        if (cursor1.getCount() != 0) {
            cursor1.moveToFirst();
            Trip_Type = cursor1.getString(cursor1.getColumnIndex("TripType"));

        }
        cursor1.close();
        // If location services are off, cc.showGPSSettingsAlert is shown; onStart repeats this
        // check.
        locmode = CommonClass.isLocationEnabled();
        if (locmode == false) {
            cc.showGPSSettingsAlert();
        }
        Cursor cursor2 = TMdb.rawQuery("SELECT * FROM language", null);
        if (cursor2.getCount() != 0) {
            cursor2.moveToFirst();
            Lang = cursor2.getString(cursor2.getColumnIndex("selected_language"));
            Log.e("val", cursor2.getString(cursor2.getColumnIndex("selected_language")));
        } else {
            Log.e("No Lang", "No Lang");
        }
        cursor2.close();
        // textToSpeech is created even when the language table is empty. The spoken language is
        // always US English; the stored choice is only logged.
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    textToSpeech.setLanguage(Locale.US);
                }
            }
        });
        // Today (yyyy-MM-dd) and Month (the full English month name) feed CompleteAttendance,
        // Trip_Status and the uploads. GenerateQr and the completion button compute Today again.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date today = new Date();
        Today = df.format(today);
        Calendar month = Calendar.getInstance();
        SimpleDateFormat am = new SimpleDateFormat("MMMM", Locale.ENGLISH);
        Month = am.format(month.getTime());
        Log.e("Today", Month);
        if (Setting.equalsIgnoreCase("Navigation")) {
            mapslayer.setVisibility(View.VISIBLE);
            TmChangeRouteBtn.setVisibility(View.VISIBLE);
            FragmentTransaction localFragmentTransaction2 = getSupportFragmentManager().beginTransaction();
            Cursor MapCursor = TMdb.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);
            if (MapCursor.getCount() != 0) {
                MapCursor.moveToFirst();
                String StudentID = MapCursor.getString(MapCursor.getColumnIndex("user_id"));
                Log.e("Student Id", StudentID);
                String Lat = MapCursor.getString(MapCursor.getColumnIndex("latitude"));
                String Lng = MapCursor.getString(MapCursor.getColumnIndex("langitude"));

                String location = Lat + "," + Lng;
                // A stop stored as "0.00","0.00" has no known position, so no map fragment is
                // added for it.
                if (!Lat.equals("0.00") && (!Lng.equals("0.00"))) {
                    Fragment mapFragment = new MapsActivity();
                    Bundle args = new Bundle();
                    args.putString("location", location);
                    mapFragment.setArguments(args);
                    localFragmentTransaction2.replace(R.id.mapslayer, mapFragment);
                    localFragmentTransaction2.commit();
                }
            }
            MapCursor.close();
        }
        // The TripMapBelow fragment fills activtiyframe2 in both settings.
        FragmentTransaction localFragmentTransaction = getSupportFragmentManager().beginTransaction();
        localFragmentTransaction.replace(R.id.activtiyframe2, new TripMapBelow());
        localFragmentTransaction.commit();
        alertbutton_frame.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("Clicked", "Clicked");
                // While alertsend is true the tap is ignored.
                if (alertsend == false) {
                    StudentsToAlert = new ArrayList<String>();
                    // The first pending row that is not the school is the reference student for
                    // the alert.
                    Cursor Alcursor = TMdb.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1' AND user_id != 0", null);
                    if (Alcursor.getCount() != 0) {
                        Alcursor.moveToFirst();
                        userId = Alcursor.getString(Alcursor.getColumnIndex("user_id"));
                        String Lat = Alcursor.getString(Alcursor.getColumnIndex("latitude"));
                        String Lng = Alcursor.getString(Alcursor.getColumnIndex("langitude"));
                        float[] results = new float[1];

                        // Without a usable driver position or reference location ("", "null" or
                        // "0.00"), only the reference student is alerted, with alert type "1".
                        if (Config.CurrentLat.equals("") || Config.CurrentLong.equals("") || Config.CurrentLat.equalsIgnoreCase("null") || Config.CurrentLong.equalsIgnoreCase("null") || Lat.equalsIgnoreCase("null") || Lng.equalsIgnoreCase("null") || Lat.equals("0.00") || Lng.equals("0.00")) {
                            StudentsToAlert.add(userId);
                            alert_type = "1";

                            // cc.isOnline decides whether to send. Offline, a dialog, a spoken
                            // message and a toast report it, and nothing is queued for later.
                            if (cc.isOnline()) {
                                new SendAlertToParent(alert_type).execute();
                            } else {
                                String msg = getResources().getString(R.string.no_internet);
                                AlertDialog.Builder alert = new AlertDialog.Builder(TripManualActivtiy.this);
                                alert.setCancelable(false);
                                alert.setTitle(getResources().getString(R.string.Alert));
                                alert.setMessage(getResources().getString(R.string.no_internet));
                                alert.setPositiveButton((getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                AlertDialog alert11 = alert.create();
                                alert11.show();
                                textToSpeech.speak(msg, TextToSpeech.QUEUE_FLUSH, null);
                                Toast.makeText(TripManualActivtiy.this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                            }
                        } else {

                            // Both positions are known here, so the driver's distance to the
                            // reference stop decides the alert type.
                            Double LattC = Double.valueOf(Config.CurrentLat);
                            Double LngtC = Double.valueOf(Config.CurrentLong);
                            Double LattO = Double.valueOf(Lat);
                            Double LngO = Double.valueOf(Lng);
                            String student_id = "";
                            Location.distanceBetween(LattC, LngtC, LattO, LngO, results);
                            float distanceInMeters = results[0];
                            // Within Config.checkdistance of the reference, type "2" goes to each
                            // pending student whose stop has a known position within the same
                            // distance of the reference stop. The reference itself is included, at
                            // 0 m.
                            if (distanceInMeters < Config.checkdistance) {
                                Cursor cursor = TMdb.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1' AND user_id != 0", null);
                                if (cursor.getCount() != 0) {
                                    cursor.moveToFirst();

                                    do {
                                        String CurLat = cursor.getString(cursor.getColumnIndex("latitude"));
                                        String CurLong = cursor.getString(cursor.getColumnIndex("langitude"));
                                        if (!Config.CurrentLat.equals("") && !Config.CurrentLong.equals("") && !Config.CurrentLat.equalsIgnoreCase("null") && !Config.CurrentLong.equalsIgnoreCase("null") && !CurLat.equalsIgnoreCase("null") && !CurLong.equalsIgnoreCase("null") && !CurLat.equals("0.00") && !CurLong.equals("0.00")) {
                                            Double LattC1 = Double.valueOf(Lat);
                                            Double LngtC1 = Double.valueOf(Lng);
                                            Double LattO1 = Double.valueOf(CurLat);
                                            Double LngO1 = Double.valueOf(CurLong);
                                            Location.distanceBetween(LattC1, LngtC1, LattO1, LngO1, results);
                                            float distanceInMeters1 = results[0];
                                            if (distanceInMeters1 < Config.checkdistance) {
                                                student_id = cursor.getString(cursor.getColumnIndex("user_id"));
                                                StudentsToAlert.add(student_id);
                                            }
                                        }
                                    } while (cursor.moveToNext());
                                }
                                cursor.close();
                                alert_type = "2";
                                if (cc.isOnline()) {
                                    new SendAlertToParent(alert_type).execute();
                                } else {
                                    String msg = getResources().getString(R.string.no_internet);
                                    AlertDialog.Builder alert = new AlertDialog.Builder(TripManualActivtiy.this);
                                    alert.setCancelable(false);
                                    alert.setTitle(getResources().getString(R.string.Alert));
                                    alert.setMessage(getResources().getString(R.string.no_internet));
                                    alert.setPositiveButton((getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();

                                        }
                                    });
                                    AlertDialog alert11 = alert.create();
                                    alert11.show();
                                    textToSpeech.speak(msg, TextToSpeech.QUEUE_FLUSH, null);
                                    Toast.makeText(TripManualActivtiy.this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // Farther away, the same nearby students are collected but alerted
                                // with type "1".
                                Cursor cursor1 = TMdb.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1' AND user_id != 0", null);
                                if (cursor1.getCount() != 0) {
                                    cursor1.moveToFirst();
                                    do {
                                        String CurLat = cursor1.getString(Alcursor.getColumnIndex("latitude"));
                                        String CurLong = cursor1.getString(Alcursor.getColumnIndex("langitude"));
                                        if (!Lat.equalsIgnoreCase("0.00") && !Lat.equalsIgnoreCase("null") && !Lat.equals("0.00") && !Lat.equals("0.00") && !CurLat.equalsIgnoreCase("null") && !CurLong.equalsIgnoreCase("null") && !CurLat.equals("0.00") && !CurLong.equals("0.00")) {
                                            Double LattC2 = Double.valueOf(Lat);
                                            Double LngtC2 = Double.valueOf(Lng);
                                            Double LattO2 = Double.valueOf(CurLat);
                                            Double LngO2 = Double.valueOf(CurLong);
                                            Location.distanceBetween(LattC2, LngtC2, LattO2, LngO2, results);
                                            float distanceInMeters2 = results[0];
                                            if (distanceInMeters2 < Config.checkdistance) {
                                                student_id = cursor1.getString(cursor1.getColumnIndex("user_id"));
                                                StudentsToAlert.add(student_id);
                                            }
                                        }
                                    } while (cursor1.moveToNext());
                                }
                                cursor1.close();
                                alert_type = "1";
                                if (cc.isOnline()) {
                                    new SendAlertToParent(alert_type).execute();
                                } else {
                                    String msg = getResources().getString(R.string.no_internet);
                                    AlertDialog.Builder alert = new AlertDialog.Builder(TripManualActivtiy.this);
                                    alert.setCancelable(false);
                                    alert.setTitle(getResources().getString(R.string.Alert));
                                    alert.setMessage(getResources().getString(R.string.no_internet));
                                    alert.setPositiveButton((getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }

                                    });
                                    AlertDialog alert11 = alert.create();
                                    alert11.show();
                                    textToSpeech.speak(msg, TextToSpeech.QUEUE_FLUSH, null);
                                    Toast.makeText(TripManualActivtiy.this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();

                                }
                            }
                        }
                    } else {
                        Toast.makeText(TripManualActivtiy.this, getResources().getString(R.string.no_students_to_alert), Toast.LENGTH_SHORT).show();
                    }
                    Alcursor.close();
                }
            }
        }));
        // The stop list is built before the grid, so Config.Current_Student is up to date when the
        // grid scrolls to it below.
        callSideScroll();
        // The grid also shows students on leave. Both tables are unioned with stop_number copied
        // to SN and sorted by it; UNION ALL with SELECT * needs both tables to have the same
        // number of columns.
        Cursor cursor3 = TMdb.rawQuery("SELECT *,stop_number AS SN FROM StudentLocationDetails UNION ALL SELECT *,stop_number AS SN FROM StudentOnLeaveDetail ORDER BY SN ", null);
        if (cursor3.getCount() != 0) {
            cursor3.moveToFirst();
            Log.e("CursorCount", String.valueOf(cursor3.getCount()));
            // All three grid managers are created up front so that the pinch handler can switch
            // between them by identity.
            mGridLayoutManager1 = new GridLayoutManager(this, 3);
            mGridLayoutManager2 = new GridLayoutManager(this, 4);
            mGridLayoutManager3 = new GridLayoutManager(this, 5);
            adapter = new RecyclerAdapter(this, cursor3);
            mCurrentLayoutManager = mGridLayoutManager1;
            recyclerView.setLayoutManager(mCurrentLayoutManager);
            // Up to 30 off-screen cards are kept in the view cache, so cards scrolled away and
            // back are reused without a rebind.
            recyclerView.setItemViewCacheSize(30);
            recyclerView.setDrawingCacheEnabled(true);
            recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
            recyclerView.setAdapter(adapter);
            // pinch to switch between 3, 4 and 5 columns
            mScaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // The pinch counts only once the fingers are more than 200 px apart and more
                    // than 200 ms have passed since the last accepted scale event. A shrinking
                    // span adds a column (3 to 4 to 5); a growing one removes a column (5 to 4 to
                    // 3).
                    if (detector.getCurrentSpan() > 200 && detector.getTimeDelta() > 200) {
                        if ((detector.getCurrentSpan() - detector.getPreviousSpan()) < -1) {
                            if (mCurrentLayoutManager == mGridLayoutManager1) {
                                mCurrentLayoutManager = mGridLayoutManager2;
                                recyclerView.setLayoutManager(mGridLayoutManager2);
                                // matrix follows the layout, so the next bind sizes the names for
                                // the new column count.
                                matrix = 4;
                                return true;
                            } else if (mCurrentLayoutManager == mGridLayoutManager2) {
                                mCurrentLayoutManager = mGridLayoutManager3;
                                recyclerView.setLayoutManager(mGridLayoutManager3);
                                matrix = 5;
                                return true;
                            }
                        } else if ((detector.getCurrentSpan() - detector.getPreviousSpan()) > 1) {
                            if (mCurrentLayoutManager == mGridLayoutManager3) {
                                mCurrentLayoutManager = mGridLayoutManager2;
                                recyclerView.setLayoutManager(mGridLayoutManager2);
                                matrix = 4;
                                return true;
                            } else if (mCurrentLayoutManager == mGridLayoutManager2) {
                                mCurrentLayoutManager = mGridLayoutManager1;
                                recyclerView.setLayoutManager(mGridLayoutManager1);
                                matrix = 3;
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });

            // The touch listener feeds the detector and returns false, so scrolling and card taps
            // still work.
            recyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mScaleGestureDetector.onTouchEvent(event);
                    return false;
                }
            });
            // Scrolls the grid to the current stop's position, computed as in callSideScroll.
            Current_Student = Config.Current_Student;
            Current_Student--;
            Log.e("Current Student", String.valueOf(Current_Student));
            recyclerView.scrollToPosition(Current_Student);
            adapter.notifyDataSetChanged();

        } else {
            Toast.makeText(this, getResources().getString(R.string.school), Toast.LENGTH_SHORT).show();
        }
        // Logs a Crashlytics Answers content view tagged with the trip type.
        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Trip Manual").putCustomAttribute("Trip Type", Trip_Type));

        // The change-route button. If some stops are parked (Status '7') from an earlier change,
        // it asks whether to change again; otherwise it lists the pending students so the driver
        // can choose the next one.
        TmChangeRouteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String Tname = "";
                Cursor cursor = TMdb.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '7'", null);
                if (cursor.getCount() != 0) {
                    // The confirmation names the first pending student who is not in
                    // PopedUpStudents, or no one if there is none.
                    Cursor Rcursor = TMdb.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1' AND user_id != 0 AND user_id != -1 AND user_id NOT IN(SELECT user_id FROM PopedUpStudents)", null);
                    if (Rcursor.getCount() != 0) {
                        Rcursor.moveToFirst();
                        Tname = Rcursor.getString(Rcursor.getColumnIndex("student_name"));
                    }
                    Rcursor.close();

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(TripManualActivtiy.this);
                    alertDialog.setCancelable(false);
                    LayoutInflater inflater = getLayoutInflater();
                    View dialogLayout = inflater.inflate(R.layout.route_change_conf_alert, null);
                    TextView tv = dialogLayout.findViewById(R.id.contenttext);
                    Button noBtn = dialogLayout.findViewById(R.id.nobtn);
                    Button yesBtn = dialogLayout.findViewById(R.id.yesbtn);
                    tv.setText(getResources().getString(R.string.route_already_changed) + " " + Tname + getResources().getString(R.string.change_again));
                    noBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog6.dismiss();
                        }
                    });
                    yesBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Yes sets every parked Status '7' stop back to '1' and clicks the
                            // button again. The button then finds no parked stops and opens the
                            // selection list.
                            Cursor cursor = TMdb.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status='7'", null);
                            if (cursor.getCount() != 0) {
                                cursor.moveToFirst();
                                do {
                                    String curid = cursor.getString(cursor.getColumnIndex("user_id"));
                                    String user_type = cursor.getString(cursor.getColumnIndex("user_type"));
                                    ContentValues values2 = new ContentValues();
                                    values2.put("Status", "1");
                                    TMdb.update("StudentLocationDetails", values2, "user_id ='" + (curid) + "'" + " AND user_type ='" + user_type + "'", null);
                                    Log.e("Reseting", curid);

                                } while (cursor.moveToNext());
                                dialog6.dismiss();
                                TmChangeRouteBtn.performClick();
                            }
                            cursor.close();
                        }
                    });
                    alertDialog.setView(dialogLayout);
                    dialog6 = alertDialog.create();
                    dialog6.show();
                } else {
                    // School and home rows are not offered as a new route target.
                    Cursor cursor2 = TMdb.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1' AND user_id != 0 AND user_id != -1", null);
                    if (cursor2.getCount() != 0) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(TripManualActivtiy.this);
                        alertDialog.setCancelable(true);
                        LayoutInflater inflater = getLayoutInflater();
                        View dialogLayout = inflater.inflate(R.layout.change_route_alert, null);
                        change_route_recycler_view = dialogLayout.findViewById(R.id.recycler_view_chro);
                        ImageView Closebtn = dialogLayout.findViewById(R.id.closeingbtn);
                        inflateIntoChangeRouteRecycler(cursor2);
                        Closebtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog5.dismiss();
                            }
                        });
                        alertDialog.setView(dialogLayout);
                        dialog5 = alertDialog.create();
                        dialog5.show();
                    } else {
                        // With nobody left to choose, only an alert is shown.
                        cc.showAlertWithTitle(getResources().getString(R.string.Alert), getResources().getString(R.string.no_student_more));
                        cursor2.close();
                    }
                }
                cursor.close();
            }
        });
        // The debounce timer that StartTimer restarts on each attendance change.
        // AttendanceMarkingService starts 20 s after the last change, and isCounterRunning is
        // cleared for the next StartTimer call.
        mCountDownTimer = new CountDownTimer(20000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                isCounterRunning = false;
                Intent attendanceService = new Intent(TripManualActivtiy.this, AttendanceMarkingService.class);
                startService(attendanceService);
            }
        };
    }

    /**
     * Builds the offline attendance payload as JSON and draws it as a 600x600 QR code in qrimg. A
     * pick-up lists rows with In_Status '1' other than the school; a drop lists every row except
     * school and home. Each student's reset flag comes from StutsChanged.
     */
    private void GenerateQr() {
        String qrText;
        Cursor cursor;
        if (Trip_Type.equalsIgnoreCase("Pick Up")) {
            cursor = TMdb.rawQuery("SELECT * FROM StudentLocationDetails WHERE user_id != 0 AND In_Status='1'", null);
        } else {
            cursor = TMdb.rawQuery("SELECT * FROM StudentLocationDetails WHERE user_id != 0 AND user_id !='-1'", null);
        }
        StringBuffer Arr_Student_Id = null;
        StringBuffer Arr_Student_Name = null;
        StringBuffer Arr_In_Status = null;
        StringBuffer Arr_Out_Status = null;
        StringBuffer Arr_Lat = null;
        StringBuffer Arr_Long = null;
        StringBuffer Arr_user_type = null;
        StringBuffer Arr_StatTime = null;
        StringBuffer Arr_OutStatTime = null;
        StringBuffer Arr_StatTime_fence = null;
        StringBuffer Arr_StatChanged = null;
        // The buffers are only created inside this branch, and the trimming below reads them, so
        // with no matching row (a pick-up with nobody on board) no QR is drawn.
        if (cursor.getCount() != 0) {
            Arr_Student_Id = new StringBuffer();
            Arr_Student_Name = new StringBuffer();
            Arr_In_Status = new StringBuffer();
            Arr_Out_Status = new StringBuffer();
            Arr_Lat = new StringBuffer();
            Arr_StatTime_fence = new StringBuffer();
            Arr_StatTime = new StringBuffer();
            Arr_OutStatTime = new StringBuffer();
            Arr_Long = new StringBuffer();
            Arr_user_type = new StringBuffer();
            Arr_StatChanged = new StringBuffer();
            List<String> Student_Id = new ArrayList<>();
            cursor.moveToFirst();
            do {
                Student_Id.add(cursor.getString(cursor.getColumnIndex("user_id")));
                Arr_Student_Id.append(cursor.getString(cursor.getColumnIndex("user_id")));
                Arr_Student_Id.append(",");
                Arr_Student_Name.append(cursor.getString(cursor.getColumnIndex("student_name")));
                Arr_Student_Name.append(",");
                Arr_In_Status.append(cursor.getString(cursor.getColumnIndex("In_Status")));
                Arr_In_Status.append(",");
                Arr_Out_Status.append(cursor.getString(cursor.getColumnIndex("Out_Status")));
                Arr_Out_Status.append(",");
                // The position and time lists are filled with "0" for each student here, unlike
                // sendingFinalAtt, which sends the stored values.
                Arr_Lat.append("0");
                Arr_Lat.append(",");
                Arr_Long.append("0");
                Arr_Long.append(",");
                Arr_user_type.append(cursor.getString(cursor.getColumnIndex("user_type")));
                Arr_user_type.append(",");
                Arr_StatTime_fence.append("0");
                Arr_StatTime_fence.append(",");
                Arr_StatTime.append("0");
                Arr_StatTime.append(",");
                Arr_OutStatTime.append("0");
                Arr_OutStatTime.append(",");
                Cursor StatusCursor = TMdb.rawQuery("SELECT * FROM StutsChanged WHERE StudId='" + (cursor.getString(cursor.getColumnIndex("user_id"))) + "'", null);
                if (StatusCursor.getCount() != 0) {
                    StatusCursor.moveToFirst();
                    Arr_StatChanged.append(StatusCursor.getString(StatusCursor.getColumnIndex("Status")));
                    Arr_StatChanged.append(",");
                } else {
                    Arr_StatChanged.append("0");
                    Arr_StatChanged.append(",");
                }
                StatusCursor.close();
            } while (cursor.moveToNext());
        } else {
            return;
        }
        // Each list ends with a comma, which is cut here. Example: ids 12 and 15 build "12,15,"
        // and become "12,15".
        String StudentIds = Arr_Student_Id.substring(0, Arr_Student_Id.length() - 1);
        String StudentNames = Arr_Student_Name.substring(0, Arr_Student_Name.length() - 1);
        String InStatus = Arr_In_Status.substring(0, Arr_In_Status.length() - 1);
        String OutStatus = Arr_Out_Status.substring(0, Arr_Out_Status.length() - 1);
        String User_Type = Arr_user_type.substring(0, Arr_user_type.length() - 1);
        String InTime = Arr_StatTime.substring(0, Arr_StatTime.length() - 1);
        String OutTime = Arr_OutStatTime.substring(0, Arr_OutStatTime.length() - 1);
        String StatTime_Fence = Arr_StatTime_fence.substring(0, Arr_StatTime_fence.length() - 1);
        String Latitude = Arr_Lat.substring(0, Arr_Lat.length() - 1);
        String Longitude = Arr_Long.substring(0, Arr_Long.length() - 1);
        String StatChanged = Arr_StatChanged.substring(0, Arr_StatChanged.length() - 1);
        String RouteId = "";
        String TripTypeCode = "";
        // An exact "Pick Up" match selects the pick-up route and trip code "1"; anything else gets
        // the drop route and "2".
        if (Trip_Type.equals("Pick Up")) {
            RouteId = PICKROUTE;
            TripTypeCode = "1";
        } else {
            RouteId = DROPROUTE;
            TripTypeCode = "2";
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date today = new Date();
        Today = df.format(today);
        Calendar month = Calendar.getInstance();
        SimpleDateFormat am = new SimpleDateFormat("MMMM", Locale.ENGLISH);
        Month = am.format(month.getTime());

        try {
            Log.e("before JsonPassed", "&Att_Date=" + Today + "&Att_Month=" + Month + "&driver_id=" + Driver_Id + "&bus_id=" + Bus_Id + "&trip_type=" + TripTypeCode + "&Stu_id=" + StudentIds + "&Stu_Name=" + StudentNames + "&In_Status=" + InStatus + "&Out_Status=" + OutStatus + "&user_type=" + User_Type + "&route_id=" + RouteId + "&reset_status=" + StatChanged + "&In_Status_Time=" + URLEncoder.encode(InTime, "UTF-8") + "&Out_Status_Time=" + URLEncoder.encode(OutTime, "UTF-8") + "&fence_in_time=" + URLEncoder.encode(StatTime_Fence, "UTF-8"));
            JSONObject json = new JSONObject();
            json.put("Att_Date", Today);
            json.put("Att_Month", Month);
            json.put("driver_id", Driver_Id);
            json.put("bus_id", Bus_Id);
            json.put("trip_type", TripTypeCode);
            // List fields are URL-encoded inside the JSON, so "12,15" is stored as "12%2C15" and a
            // space in a name as "+".
            json.put("Stu_id", URLEncoder.encode(StudentIds, "UTF-8"));
            json.put("Stu_Name", URLEncoder.encode(StudentNames, "UTF-8"));
            json.put("In_Status", URLEncoder.encode(InStatus, "UTF-8"));
            json.put("Out_Status", URLEncoder.encode(OutStatus, "UTF-8"));
            json.put("user_type", URLEncoder.encode(User_Type, "UTF-8"));
            json.put("latitude", URLEncoder.encode(Latitude, "UTF-8"));
            json.put("longitude", URLEncoder.encode(Longitude, "UTF-8"));
            json.put("route_id", RouteId);
            json.put("reset_status", StatChanged);
            json.put("In_Status_Time", URLEncoder.encode(InTime, "UTF-8"));
            json.put("Out_Status_Time", URLEncoder.encode(OutTime, "UTF-8"));
            json.put("fence_in_time", URLEncoder.encode(StatTime_Fence, "UTF-8"));

            qrText = json.toString();
            Log.e("QRTOGENERATE", json.toString());

        } catch (JSONException e) {
            e.printStackTrace();
            qrText = "";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            qrText = "";
        }
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            // ZXing renders the text into a 600x600 BitMatrix, and BarcodeEncoder turns it into
            // the bitmap shown in qrimg.
            BitMatrix bitMatrix = multiFormatWriter.encode(qrText, BarcodeFormat.QR_CODE, 600, 600);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            qrimg.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads a changed stop location for one student, then works through a list of others. After
     * a "1" reply, the stop row takes the position stored in StudentAttendance. Each listed
     * student whose stop is still at "0.00" gets a new task of its own; the others lose their
     * StudentAttendance row.
     */
    private class sendNewLocationToServer extends AsyncTask {
        List<String> Arr_Student_Id = null;
        String Curid = "";

        public sendNewLocationToServer(List<String> Arr_Student_Id, String Curid) {
            this.Arr_Student_Id = new ArrayList<String>();
            this.Arr_Student_Id = Arr_Student_Id;
            this.Curid = Curid;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // postLocation runs off the main thread and leaves its result in the shared
                // locationresponse field.
                postLocation(Curid);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            // onPostExecute runs on the main thread, after the upload has finished, so the
            // database writes and toasts here follow its result.
            if (locationresponse.equals("1")) {
                String lat = "";
                String Lng = "";
                Cursor cursor2 = TMdb.rawQuery("SELECT * FROM StudentAttendance WHERE user_id='" + Curid + "'", null);
                if (cursor2.getCount() != 0) {
                    cursor2.moveToFirst();
                    lat = cursor2.getString(cursor2.getColumnIndex("Latitude"));
                    Lng = cursor2.getString(cursor2.getColumnIndex("Longitude"));

                }
                ContentValues values1 = new ContentValues();
                values1.put("latitude", lat);
                values1.put("langitude", Lng);
                TMdb.update("StudentLocationDetails", values1, "user_id ='" + (Curid) + "'", null);
                cursor2.close();
                Toast.makeText(TripManualActivtiy.this, getResources().getString(R.string.new_loc), Toast.LENGTH_SHORT).show();
                for (int i = 0; i < Arr_Student_Id.size(); i++) {
                    Log.e("ResponsemarkingAtt STID", Arr_Student_Id.get(i));
                    Cursor cursor = TMdb.rawQuery("SELECT * FROM StudentLocationDetails WHERE user_id='" + Arr_Student_Id.get(i) + "'", null);
                    if (cursor.getCount() != 0) {
                        cursor.moveToFirst();
                        String latitude = cursor.getString(cursor.getColumnIndex("latitude"));
                        String langitude = cursor.getString(cursor.getColumnIndex("langitude"));
                        // A stop still at "0.00" has not taken a new position yet, so another task
                        // is started for it with the same list.
                        if (latitude.equals("0.00") || langitude.equals("0.00")) {
                            String Curid = Arr_Student_Id.get(i);
                            new sendNewLocationToServer(Arr_Student_Id, Curid).execute();
                        } else {
                            TMdb.delete("StudentAttendance", "user_id =" + Arr_Student_Id.get(i), null);
                        }
                    }
                    cursor.close();
                }
            } else {
                Toast.makeText(TripManualActivtiy.this, getResources().getString(R.string.loc_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts the student's attendance position from StudentAttendance to
     * Attendance_api/updateStudentLocation, with the driver name URL-encoded. With no
     * StudentAttendance row, nothing is sent and locationresponse stays "".
     */
    private void postLocation(String CurStudId) {
        JSONObject jsonObject;
        String jsonString = null;
        // Cleared per request, so an earlier update's "1" is not taken for this one's answer.
        locationresponse = "";
        Cursor cursor = TMdb.rawQuery("SELECT * FROM StudentAttendance WHERE user_id='" + CurStudId + "'", null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            String Lat = cursor.getString(cursor.getColumnIndex("Latitude"));
            String Lng = cursor.getString(cursor.getColumnIndex("Longitude"));
            try {
                JSONObject json = new JSONObject();
                json.put("student_id", CurStudId);
                json.put("latitude", Lat);
                json.put("longitude", Lng);
                json.put("driver_name", URLEncoder.encode(DRIVER_NAME, "UTF-8"));
                jsonString = cc.oKHttpPost("Attendance_api/updateStudentLocation", json.toString());
                Log.e("JsonAr", jsonString);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Log.e("ChangeLocation", jsonString);
            Log.e("Json", jsonString);
            if (jsonString != null) {
                try {
                    jsonObject = new JSONObject(jsonString);
                    // Only a reply that parses sets locationresponse.
                    locationresponse = jsonObject.getString("responsecode");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        }
        cursor.close();
    }

    /**
     * Sends the driver's own check-out. If today's DriverAttendance row for this driver is marked
     * 'Sent', it posts that row's InTime with the current time as out_time to
     * Attendance_api/staffAttendance. The reply's code is read but does not affect the trip chain.
     */
    public void markdriverAttendance() {

        try {
            Log.e("Inside DriverAttendance", "Here");
            Cursor dcursor = TMdb.rawQuery("SELECT * FROM DriverAttendance WHERE Date='" + Today + "'" + " AND DriverId='" + Driver_Id + "' AND Status='Sent'", null);
            if (dcursor.getCount() != 0) {
                dcursor.moveToFirst();
                String inTime = "";
                // The out time is 24-hour HH:mm:ss, taken when the post is made.
                String outTime = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date());
                inTime = dcursor.getString(dcursor.getColumnIndex("InTime"));
                try {
                    JSONObject json = new JSONObject();
                    json.put("att_date", Today);
                    json.put("emp_id", Driver_Id);
                    json.put("in_status", "1");
                    json.put("in_time", URLEncoder.encode(inTime, "UTF-8"));
                    json.put("out_status", "1");
                    json.put("out_time", URLEncoder.encode(outTime, "UTF-8"));

                    String response = cc.oKHttpPost("Attendance_api/staffAttendance", json.toString());
                    Log.e("DriverAttendance_Url", response);


                    if (response != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            jsonObject.getString("responsecode");
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }

                    } else {
                        Log.e("ServiceHandler", "Couldn't get any data from the url");

                    }
                } catch (Exception ex) {
                    Log.e("THis Exception", ex.getMessage());
                    ex.printStackTrace();
                }
            }
            dcursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The keep-screen-on flag is dropped whenever the screen leaves the foreground and is added
     * back in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    protected void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /**
     * Stops the two floating services that the route change starts before it hands over to Google
     * Maps.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Config.ScreenType = "Manual";
        Intent alertFloat = new Intent(TripManualActivtiy.this, AlertFloatService.class);
        stopService(alertFloat);
        Intent floatSer = new Intent(TripManualActivtiy.this, FloatService.class);
        stopService(floatSer);

    }

    /**
     * Reopens TMdb on each start and repeats the GPS check from onCreate.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Config.ScreenType = "Manual";
        TMdbh = new DatabaseAdapter(TripManualActivtiy.this);
        TMdb = TMdbh.getWritableDatabase();
        Log.e("OnStart", "OnStart");
        locmode = CommonClass.isLocationEnabled();
        Config.ScreenType = "Manual";
        if (locmode == false) {
            cc.showGPSSettingsAlert();
        }
    }

    /**
     * One ProgressDialog is created on first use and reused after that. The message passed in is
     * applied only when the dialog is created.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Closes the shared progress dialog through dismissWithCheck.
     */
    private void closeProgressbars() {
        if (authProgressDialog != null && authProgressDialog.isShowing()) {
            dismissWithCheck(authProgressDialog);
        }
    }

    /**
     * Dismisses the dialog only while its activity is alive. The dialog's context wraps the
     * activity, so its base context is unwrapped first. isDestroyed needs API 17, so older
     * versions check isFinishing alone.
     */
    public void dismissWithCheck(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            Context context = ((ContextWrapper) dialog.getContext()).getBaseContext();
            if (context instanceof Activity) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Activity activity = (Activity) context;
                    if (!(activity.isFinishing() || activity.isDestroyed())) {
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
     * Any exception from dismiss is swallowed, so it does not reach the calling task callback.
     */
    public void dismissWithTryCatch(Dialog dialog) {
        try {
            dialog.dismiss();
        } catch (final Exception e) {
        }
    }

    /**
     * Leaving is blocked while any stop is pending: the driver only sees the complete_trip alert.
     */
    @Override
    public void onBackPressed() {
        Cursor cursor = TMdb.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);
        if (cursor.getCount() != 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.Alert));
            builder.setMessage(getResources().getString(R.string.complete_trip));
            builder.setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).setIcon(R.mipmap.alert).create().show();
        } else {
            // With no pending stop, it returns to HomeActivity and clears the active-screen
            // marker.
            startActivity(new Intent(TripManualActivtiy.this, HomeActivity.class));
            finish();
            Config.ScreenType = "";
        }
    }

    /**
     * Debounces AttendanceMarkingService. Example: marks at 0 s and 15 s restart the 20 s timer,
     * so the service starts at 35 s. A first mark just starts the timer.
     */
    public void StartTimer() {
        if (isCounterRunning == false) {
            isCounterRunning = true;
            mCountDownTimer.start();
        } else {
            mCountDownTimer.cancel();
            mCountDownTimer.start();
        }
    }

    /**
     * Last step of the chain. It uploads the final attendance and, on responsecode "1", records
     * the trip as Completed, clears the trip tables and stops location sending before closing the
     * task.
     */
    private class sendFinalAttendance extends AsyncTask {
        ProgressDialog authProgressDialog3;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(getResources().getString(R.string.mark_attendance));
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                sendingFinalAtt();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            closeProgressbars();
            Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Trip Manual").putCustomAttribute("Trip Type", Trip_Type).putCustomAttribute("Trip Completed Attendnace", lastresponse));
            // The Answers event records the raw responsecode before it is checked.
            if (lastresponse.equals("1")) {

                String RouteId = "";
                if (Trip_Type.equals("Pick Up")) {
                    RouteId = PICKROUTE;
                } else {
                    RouteId = DROPROUTE;
                }
                ContentValues values = new ContentValues();
                values.put("Date", Today);
                values.put("Trip_type", Trip_Type);
                values.put("RouteId", RouteId);
                values.put("Status", "Completed");
                // The Trip_Status row holds today's date, the trip type, the route for that type
                // and "Completed".
                TMdb.insert("Trip_Status", null, values);
                Config.Current_Student = 0;
                TMdb.delete("TRIP_TYPE", null, null);
                TMdb.delete("StudentLocationDetails", null, null);
                TMdb.delete("StudentAttendance", null, null);
                TMdb.delete("ArrivalStatus", null, null);
                // This path also clears AbsentStudents, which the offline completion button leaves
                // in place.
                TMdb.delete("AbsentStudents", null, null);
                Toast.makeText(TripManualActivtiy.this, getResources().getString(R.string.trip_completed), Toast.LENGTH_SHORT).show();
                SendLocationDataService.locationcheck = false;
                Intent intent = new Intent(TripManualActivtiy.this, SendLocationDataService.class);
                stopService(intent);

                finishAffinity();
            } else {
                // Any other code opens the alert that offers a retry or the offline list, as a
                // failed arrival/departure post does.
                showAlertWithNoInternet();
            }
        }
    }

    /**
     * Collects every student row, with school and home excluded, into comma-separated lists and
     * posts them to Attendance_api/insertLastAttendanceDriver. The reply's responsecode goes to
     * lastresponse.
     */
    private void sendingFinalAtt() {
        Cursor cursor = TMdb.rawQuery("SELECT * FROM StudentLocationDetails WHERE user_id != 0 AND user_id != '-1'", null);
        StringBuffer Arr_Student_Id = null;
        StringBuffer Arr_Student_Name = null;
        StringBuffer Arr_In_Status = null;
        StringBuffer Arr_Out_Status = null;
        StringBuffer Arr_Lat = null;
        StringBuffer Arr_Long = null;
        StringBuffer Arr_user_type = null;
        StringBuffer Arr_StatChanged = null;
        StringBuffer Arr_StatTime = null;
        StringBuffer Arr_OutStatTime = null;
        StringBuffer Arr_StatTime_fence = null;
        if (cursor.getCount() != 0) {
            Arr_Student_Id = new StringBuffer();
            Arr_Student_Name = new StringBuffer();
            Arr_In_Status = new StringBuffer();
            Arr_Out_Status = new StringBuffer();
            Arr_Lat = new StringBuffer();
            Arr_StatTime_fence = new StringBuffer();
            Arr_StatTime = new StringBuffer();
            Arr_OutStatTime = new StringBuffer();
            Arr_Long = new StringBuffer();
            Arr_user_type = new StringBuffer();
            Arr_StatChanged = new StringBuffer();
            List<String> Student_Id = new ArrayList<>();
            cursor.moveToFirst();
            do {
                Student_Id.add(cursor.getString(cursor.getColumnIndex("user_id")));
                Arr_Student_Id.append(cursor.getString(cursor.getColumnIndex("user_id")));
                Arr_Student_Id.append(",");
                Arr_Student_Name.append(cursor.getString(cursor.getColumnIndex("student_name")));
                Arr_Student_Name.append(",");
                Arr_In_Status.append(cursor.getString(cursor.getColumnIndex("In_Status")));
                Arr_In_Status.append(",");
                Arr_Out_Status.append(cursor.getString(cursor.getColumnIndex("Out_Status")));
                Arr_Out_Status.append(",");
                // The position sent is the one stored when the mark was made
                // (AttendanceLat/AttendnceLong), together with the stored In_Time, Out_Time and
                // fence_in_time.
                Arr_Lat.append(cursor.getString(cursor.getColumnIndex("AttendanceLat")));
                Arr_Lat.append(",");
                Arr_Long.append(cursor.getString(cursor.getColumnIndex("AttendnceLong")));
                Arr_Long.append(",");
                // user_type is trimmed before it is joined, which GenerateQr does not do.
                Arr_user_type.append((cursor.getString(cursor.getColumnIndex("user_type"))).trim());
                Arr_user_type.append(",");
                Arr_StatTime.append(cursor.getString(cursor.getColumnIndex("In_Time")));
                Arr_StatTime.append(",");
                Arr_OutStatTime.append(cursor.getString(cursor.getColumnIndex("Out_Time")));
                Arr_OutStatTime.append(",");
                Arr_StatTime_fence.append(cursor.getString(cursor.getColumnIndex("fence_in_time")));
                Arr_StatTime_fence.append(",");
                Cursor StatusCursor = TMdb.rawQuery("SELECT * FROM StutsChanged WHERE StudId='" + (cursor.getString(cursor.getColumnIndex("user_id"))) + "'", null);
                if (StatusCursor.getCount() != 0) {
                    StatusCursor.moveToFirst();
                    Arr_StatChanged.append(StatusCursor.getString(StatusCursor.getColumnIndex("Status")));
                    Arr_StatChanged.append(",");
                } else {
                    Arr_StatChanged.append("0");
                    Arr_StatChanged.append(",");
                }
                StatusCursor.close();
            } while (cursor.moveToNext());
        }
        String StudentIds = Arr_Student_Id.substring(0, Arr_Student_Id.length() - 1);
        String StudentNames = Arr_Student_Name.substring(0, Arr_Student_Name.length() - 1);
        String InStatus = Arr_In_Status.substring(0, Arr_In_Status.length() - 1);
        String OutStatus = Arr_Out_Status.substring(0, Arr_Out_Status.length() - 1);
        String User_Type = Arr_user_type.substring(0, Arr_user_type.length() - 1);
        String Latitude = Arr_Lat.substring(0, Arr_Lat.length() - 1);
        String Longitude = Arr_Long.substring(0, Arr_Long.length() - 1);
        String StatChanged = Arr_StatChanged.substring(0, Arr_StatChanged.length() - 1);
        String InTime = Arr_StatTime.substring(0, Arr_StatTime.length() - 1);
        String OutTime = Arr_OutStatTime.substring(0, Arr_OutStatTime.length() - 1);
        String StatTime_Fence = Arr_StatTime_fence.substring(0, Arr_StatTime_fence.length() - 1);
        String RouteId = "";
        String TripTypeCode = "";
        if (Trip_Type.equals("Pick Up")) {
            RouteId = PICKROUTE;
            TripTypeCode = "1";
        } else {
            RouteId = DROPROUTE;
            TripTypeCode = "2";
        }
        try {
            Log.e("before JsonPassed", "&Att_Date=" + Today + "&Att_Month=" + Month + "&driver_id=" + Driver_Id + "&bus_id=" + Bus_Id + "&trip_type=" + TripTypeCode + "&Stu_id=" + StudentIds + "&Stu_Name=" + StudentNames + "&In_Status=" + InStatus + "&Out_Status=" + OutStatus + "&user_type=" + User_Type + "&route_id=" + RouteId + "&In_Status_Time=" + URLEncoder.encode(InTime, "UTF-8") + "&Out_Status_Time=" + URLEncoder.encode(OutTime, "UTF-8") + "&fence_in_time=" + URLEncoder.encode(StatTime_Fence, "UTF-8"));
            // Unlike the QR payload, this JSON has no Stu_Name, Att_Month or reset_status keys.
            JSONObject json = new JSONObject();
            json.put("Att_Date", Today);
            json.put("driver_id", Driver_Id);
            json.put("bus_id", Bus_Id);
            json.put("trip_type", TripTypeCode);
            json.put("Stu_id", URLEncoder.encode(StudentIds, "UTF-8"));
            json.put("In_Status", URLEncoder.encode(InStatus, "UTF-8"));
            json.put("Out_Status", URLEncoder.encode(OutStatus, "UTF-8"));
            json.put("user_type", URLEncoder.encode(User_Type, "UTF-8"));
            json.put("latitude", URLEncoder.encode(Latitude, "UTF-8"));
            json.put("longitude", URLEncoder.encode(Longitude, "UTF-8"));
            json.put("route_id", RouteId);
            json.put("In_Status_Time", URLEncoder.encode(InTime, "UTF-8"));
            json.put("Out_Status_Time", URLEncoder.encode(OutTime, "UTF-8"));
            json.put("fence_in_time", URLEncoder.encode(StatTime_Fence, "UTF-8"));
            String response = cc.oKHttpPost("Attendance_api/insertLastAttendanceDriver", json.toString());
            Log.e("Attendance_Url", response);
            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    lastresponse = jsonObject.getString("responsecode");
                    Log.e("response", lastresponse);
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * First step of the upload chain. It posts the arrival/departure times and then the driver
     * check-out, both in the background behind the ending_trip progress dialog. A responseCode of
     * "1" moves on to sendFinalAttendance; any other value opens the retry/offline dialog.
     */
    private class SendArrivalDepartureToServer extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(getResources().getString(R.string.ending_trip));
            Log.e("ArrivalDeparture", "Called");
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // The arrival/departure post runs before the driver check-out, and only its code
                // is checked afterwards.
                postArrivalDeparture();
                markdriverAttendance();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            closeProgressbars();
            super.onPostExecute(o);
            if (responseCode.equals("1")) {
                new sendFinalAttendance().execute();
            } else {
                showAlertWithNoInternet();
            }
        }
    }

    /**
     * Sends a parent alert for the ids in StudentsToAlert with the given alert type, then speaks
     * and shows the outcome.
     */
    private class SendAlertToParent extends AsyncTask {
        String alert_type1 = "";

        public SendAlertToParent(String alert_type1) {
            this.alert_type1 = alert_type1;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set only when a request is started. Only onPostExecute clears it again.
            alertsend = true;
            // Cleared so that a missing or unreadable reply is not taken for an earlier success.
            alertresponse = "";
        }

        @Override
        protected Object doInBackground(Object[] params) {
            sendAlert(alert_type1);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (alertresponse.equals("1")) {
                Toast.makeText(getBaseContext(), getResources().getString(R.string.alertsend), Toast.LENGTH_SHORT).show();
                String msg = getResources().getString(R.string.alertsend);
                textToSpeech.speak(msg, TextToSpeech.QUEUE_FLUSH, null);
                // After 30 s the alert button works again.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        alertsend = false;
                        handler.removeCallbacksAndMessages(null);
                    }
                }, 30000);
                // The id list is cleared on both outcomes, and the alert button builds a new one
                // on each tap.
                StudentsToAlert.clear();

            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(TripManualActivtiy.this);
                alert.setCancelable(false);
                alert.setTitle(getResources().getString(R.string.Alert));
                alert.setMessage(getResources().getString(R.string.notify_failed));
                alert.setPositiveButton((getResources().getString(R.string.ok)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                    }
                });
                AlertDialog alert11 = alert.create();
                alert11.show();
                String msg = getResources().getString(R.string.notify_failed);
                textToSpeech.speak(msg, TextToSpeech.QUEUE_FLUSH, null);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        alertsend = false;
                        handler.removeCallbacksAndMessages(null);
                    }
                }, 30000);
                StudentsToAlert.clear();
            }
        }
    }

    /**
     * Joins StudentsToAlert into a list such as "12,15", URL-encodes it into the path as
     * "12%2C15", and issues a GET to GetRouteDetails_api/alertParent under Config.ip, with the
     * alert type as the last path segment.
     */
    private void sendAlert(String flag) {
        StringBuffer Arr_Student_Id = new StringBuffer();
        String StudentIds = "";
        for (int i = 0; i < StudentsToAlert.size(); i++) {
            Arr_Student_Id.append(StudentsToAlert.get(i));
            Arr_Student_Id.append(",");
        }
        StudentIds = Arr_Student_Id.substring(0, Arr_Student_Id.length() - 1);
        Log.e("Here", StudentIds);

        Jsonfunctions jsonParser = new Jsonfunctions();
        String jsonString = null;
        try {
            jsonString = jsonParser.makeServiceCall(Config.ip + "GetRouteDetails_api/alertParent/student_id/" + URLEncoder.encode(StudentIds, "UTF-8") + "/alert_type/" + flag, Jsonfunctions.GET);
            Log.e("Sending", Config.ip + "GetRouteDetails_api/alertParent/student_id/" + URLEncoder.encode(StudentIds, "UTF-8") + "/alert_type/" + flag);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (jsonString != null) {
            try {

                JSONObject jsonObject = new JSONObject(jsonString);
                // alertresponse stays "" when there is no reply.
                alertresponse = jsonObject.getString("responsecode");
                Log.e("My Response", alertresponse);
            } catch (JSONException e) {
                e.printStackTrace();

            }

        } else {
            Log.e("ServiceHandler", "Couldn't get any data from the url");

        }

    }

    /**
     * Fills the change-route dialog grid with up to three columns: three or more students use 3,
     * two use 2, one uses 1, and an empty cursor uses 3. Vertical scrolling is turned off. The
     * manager and adapter are stored in mGridLayoutManager2 and adapter2.
     */
    private void inflateIntoChangeRouteRecycler(Cursor cursor) {
        int count = cursor.getCount();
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


        adapter2 = new RecyclerAdapter5(this, cursor);
        change_route_recycler_view.setLayoutManager(mGridLayoutManager2);
        change_route_recycler_view.setItemViewCacheSize(30);
        change_route_recycler_view.setDrawingCacheEnabled(true);
        change_route_recycler_view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        change_route_recycler_view.setAdapter(adapter2);
    }

    /**
     * Binds the student choices in the change-route dialog. Picking one parks every other pending
     * student and starts navigation to the chosen stop.
     */
    private class RecyclerAdapter5 extends CursorRecyclerViewAdapter<RecyclerAdapter5.ViewHolder5> {

        public RecyclerAdapter5(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public void onBindViewHolder(final ViewHolder5 viewHolder, Cursor cursor) {
            final String StudentId = cursor.getString(cursor.getColumnIndex("user_id"));
            final String StudentName = cursor.getString(cursor.getColumnIndex("student_name"));
            final String StudentImage = cursor.getString(cursor.getColumnIndex("photo"));
            cursor.getString(cursor.getColumnIndex("first_name"));
            cursor.getString(cursor.getColumnIndex("last_name"));
            // The query behind this dialog excludes ids "0" and "-1", so these two branches do not
            // run for it.
            if (StudentId.equals("0")) {
                viewHolder.each_stud_img.setVisibility(View.VISIBLE);
                viewHolder.namelayer.setVisibility(View.GONE);
                viewHolder.each_stud_img.setImageResource(R.mipmap.school_image);
                viewHolder.each_stud_name_tv.setText("School");
                viewHolder.toplayer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
            } else if (StudentId.equals("-1")) {
                viewHolder.each_stud_img.setVisibility(View.VISIBLE);
                viewHolder.namelayer.setVisibility(View.GONE);
                viewHolder.each_stud_img.setImageResource(R.mipmap.backhome);
                viewHolder.each_stud_name_tv.setText(getResources().getText(R.string.home));
            } else {
                viewHolder.toplayer.setEnabled(true);
                if (!StudentImage.equals("")) {
                    viewHolder.each_stud_img.setVisibility(View.VISIBLE);
                    viewHolder.namelayer.setVisibility(View.GONE);
                    String image = cc.resizeImage(Config.ImgPath + StudentImage, 80, 80);
                    File photo = new File(image);
                    Glide.with(TripManualActivtiy.this)
                            .load(photo)
                            .centerCrop()
                            .override(80, 80)
                            .skipMemoryCache(true)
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
                viewHolder.each_stud_name_tv.setTextSize(18);
                if (StudentName.length() <= 30) {
                    viewHolder.each_stud_name_tv.setText(StudentName);
                } else {
                    viewHolder.each_stud_name_tv.setText(StudentName.substring(0, 30) + "..");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Tapping a student closes the selection dialog and asks for confirmation in dialog6.
            viewHolder.toplayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog5.dismiss();
                    Log.e("StudentId", StudentId);
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(TripManualActivtiy.this);
                    alertDialog.setCancelable(false);
                    LayoutInflater inflater = getLayoutInflater();
                    View dialogLayout = inflater.inflate(R.layout.route_change_conf_alert, null);
                    TextView tv = dialogLayout.findViewById(R.id.contenttext);
                    Button noBtn = dialogLayout.findViewById(R.id.nobtn);
                    Button yesBtn = dialogLayout.findViewById(R.id.yesbtn);

                    tv.setText(getResources().getString(R.string.wish_to_cange_route) + " " + StudentName + "?");
                    noBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog6.dismiss();
                        }
                    });
                    yesBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Yes parks every other pending student, with school and home
                            // excluded, as Status '7', so the chosen student stays pending.
                            Cursor cursor = TMdb.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1' AND user_id != 0 AND user_id != -1 AND user_id !='" + StudentId + "'", null);
                            if (cursor.getCount() != 0) {
                                cursor.moveToFirst();
                                do {
                                    String curid = cursor.getString(cursor.getColumnIndex("user_id"));
                                    String user_type = cursor.getString(cursor.getColumnIndex("user_type"));
                                    ContentValues values2 = new ContentValues();
                                    values2.put("Status", "7");
                                    TMdb.update("StudentLocationDetails", values2, "user_id ='" + (curid) + "'" + " AND user_type ='" + user_type + "'", null);
                                    Log.e("Changed", curid);
                                    SendLocationDataService.locationcheck = false;
                                } while (cursor.moveToNext());
                                dialog6.dismiss();
                                // The first pending row now sets the current stop and the
                                // navigation target.
                                Cursor Rcursor = TMdb.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);
                                if (Rcursor.getCount() != 0) {
                                    Rcursor.moveToFirst();
                                    Config.Current_Student = Rcursor.getInt(Rcursor.getColumnIndex("stop_number"));
                                    Log.e("Uid", Rcursor.getString(Rcursor.getColumnIndex("user_id")));
                                    String CurLat = Rcursor.getString(Rcursor.getColumnIndex("latitude"));
                                    String CurLong = Rcursor.getString(Rcursor.getColumnIndex("langitude"));
                                    String coordinates = CurLat + "," + CurLong;
                                    // Before switching to Google Maps, Config.GoogleMapScreen is
                                    // set and the float and alert services are started; onResume
                                    // stops them when this screen comes back.
                                    Config.GoogleMapScreen = "true";
                                    Intent floatSer = new Intent(TripManualActivtiy.this, FloatService.class);
                                    startService(floatSer);

                                    Intent alertFloat = new Intent(TripManualActivtiy.this, AlertFloatService.class);
                                    startService(alertFloat);
                                    SendLocationDataService.locationcheck = false;
                                    // start turn-by-turn navigation in Google Maps to the chosen student
                                    String uri = "google.navigation:q=" + coordinates + "&mode=d";
                                    Uri gmmIntentUri = Uri.parse(uri);

                                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                    mapIntent.setPackage("com.google.android.apps.maps");
                                    // NEW_TASK together with CLEAR_TASK starts the maps app in a
                                    // fresh task, and this activity then finishes.
                                    mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(mapIntent);

                                    finish();
                                }
                                Rcursor.close();
                            }
                            cursor.close();
                        }
                    });
                    alertDialog.setView(dialogLayout);
                    dialog6 = alertDialog.create();
                    dialog6.show();
                }
            });
        }

        @Override
        public RecyclerAdapter5.ViewHolder5
        onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.new_attendance_card, parent, false);
            return new RecyclerAdapter5.ViewHolder5(v);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        public class ViewHolder5 extends RecyclerView.ViewHolder {
            ImageView each_stud_img;
            TextView each_stud_name_tv, attstatTV, each_stud_txt, each_stud_last_txt;
            FrameLayout toplayer;
            RelativeLayout namelayer;

            public ViewHolder5(View view) {
                super(view);

                each_stud_img = view.findViewById(R.id.each_stud_img);
                each_stud_name_tv = view.findViewById(R.id.each_stud_name_tv);
                attstatTV = view.findViewById(R.id.attstatTV);
                each_stud_txt = view.findViewById(R.id.each_stud_txt);
                each_stud_last_txt = view.findViewById(R.id.each_stud_last_txt);
                toplayer = view.findViewById(R.id.toplayer);
                namelayer = view.findViewById(R.id.namelayer);

            }
        }
    }

    /**
     * A grid manager whose vertical scrolling can be switched off with setScrollEnabled. It
     * scrolls only while the flag is set and GridLayoutManager itself allows it.
     */
    public class CustomGridLayoutManager extends GridLayoutManager {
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
