/*
 * Shows a draggable floating bubble over other apps during a trip. onCreate reads active rows from
 * the local StudentLocationDetails table: the first row supplies the bubble's photo, the landmark
 * image and an origin point, and every other active row within Config.checkdistance metres of that
 * origin is counted on the badge. Each ParentMarkedAbsent row then raises a blinking, ringing
 * banner on a 10-second timer, and the timer deletes that row when it ends. While startedAnimation
 * is non-null, clicks and touches are ignored. Otherwise a tap opens the map or the manual trip
 * screen and stops the service. Config.GoogleMapScreen is "true" while the bubble lives and
 * "false" once a tap or onDestroy runs.
 */
package com.driver.valuetech.driver_qimam.Service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.driver.valuetech.driver_qimam.DB.DatabaseAdapter;
import com.driver.valuetech.driver_qimam.R;
import com.driver.valuetech.driver_qimam.TripManualActivtiy;
import com.driver.valuetech.driver_qimam.TripMapActivity;
import com.driver.valuetech.driver_qimam.commonclass.CommonClass;
import com.driver.valuetech.driver_qimam.commonclass.Config;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;

public class FloatService extends Service implements View.OnTouchListener, View.OnClickListener {
    private WindowManager windowManager;
    private View rootView;
    private TextView counterTv;
    private WindowManager.LayoutParams params;
    private View headerView;
    /**
     * Raw-pixel movement limit on each axis: a touch that ends closer than this to where it
     * started is handled as a tap, not a drag.
     */
    final int THRES_HOLD = 5;
    RelativeLayout outlr;
    private float touchX, touchY;
    private int initX, initY;
    DatabaseAdapter databhelp;
    CommonClass commonClass;
    /**
     * Stays null unless the first query finds active rows. It then collects the user ids that
     * checkItsNearOrNot finds close to the origin, and its size becomes the badge number.
     */
    ArrayList StudentIdList = null;
    SQLiteDatabase datab;
    /**
     * Coordinate strings of the first active row, used as the origin for the distance checks.
     */
    String StudLat = "", StudLog = "";
    /**
     * Reassigned for every row in the distance loop, so after onCreate they hold the last row's
     * values.
     */
    String Latitude = "", Longitude = "", Student_Id = "", Landmark_img = "";
    CircleImageView headApp;
    ImageView landmark;
    TextView absenttext;
    ImageView AbsentAStudent;

    /**
     * Shared by all absent alerts: each alert replaces it, and a timer's onFinish stops whichever
     * ringtone the field holds at that moment.
     */
    Ringtone ringtone;
    File headImageFile, landmarkImageFile,absentStudentImageFile;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A running bubble means the Maps screen. Set here as well, because a restarted bubble's
        // old instance runs onDestroy (which resets it) after its starter set it.
        Config.GoogleMapScreen = "true";

        // Opened writable because the absent-alert timers delete rows from ParentMarkedAbsent.
        databhelp = new DatabaseAdapter(this);
        commonClass = new CommonClass(this);
        datab = databhelp.getWritableDatabase();

        rootView = LayoutInflater.from(this).inflate(R.layout.widget_floating, null);
        // The origin stays 0.0,0.0 when the first row's coordinates are placeholders, and
        // distances are then measured from that point.
        Double StFrmLat = 0.0;
        Double StTolog = 0.0;
        Double StFrmLog = 0.0;
        headerView = rootView.findViewById(R.id.header);
        headApp = rootView.findViewById(R.id.headApp);
        counterTv = rootView.findViewById(R.id.counterTv);
        landmark = rootView.findViewById(R.id.landmark);
        AbsentAStudent = rootView.findViewById(R.id.AbsentAStudent);
        absenttext = rootView.findViewById(R.id.absenttext);
        outlr = rootView.findViewById(R.id.outlr);
        String filename = "";
        // Only the first matching row is read here. user_id 0 rows are excluded.
        Cursor studentCursor = datab.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1' AND user_id != 0 ", null);
        if (studentCursor.getCount() != 0) {
            studentCursor.moveToFirst();
            String photo = studentCursor.getString(studentCursor.getColumnIndex("photo"));
            StudLat = studentCursor.getString(studentCursor.getColumnIndex("latitude"));
            Log.e("StLat", StudLat);
            StudLog = studentCursor.getString(studentCursor.getColumnIndex("langitude"));
            Log.e("StLon", StudLog);
            Landmark_img = studentCursor.getString(studentCursor.getColumnIndex("landmark_img"));
            // Parses only real values: for example "24.71" and "46.67" become the origin, while
            // "0.00", "null" or "" leave it at 0.0.
            if (!StudLat.equals("0.00") && !StudLat.equalsIgnoreCase("null") && !StudLog.equals("0.00") && !StudLat.equals("") && !StudLog.equals("null") && !StudLog.equals("")) {
                StFrmLat = Double.valueOf(StudLat);
                StFrmLog = Double.valueOf(StudLog);
            }

            // Created only in this branch, so the badge is only set when there are active rows.
            StudentIdList = new ArrayList<>();
            // The resized image path from commonClass becomes the File that Picasso loads, with
            // the placeholder shown until loading finishes.
            headImageFile = new File(commonClass.resizeImage(com.driver.valuetech.driver_qimam.commonclass.Config.ImgPath + photo, 200, 200));
            landmarkImageFile = new File(commonClass.resizeImage(Config.LandImgPath + Landmark_img, 200, 200));
            Picasso.get().load(headImageFile).placeholder(R.mipmap.user_icon).into(headApp);
            Picasso.get().load(landmarkImageFile).placeholder(R.mipmap.bg).into(landmark);
            // Also excludes user_id -1. Every remaining row with real coordinates is tested
            // against the origin; "0.00", "null" and empty ones are skipped.
            Cursor curntStu = datab.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1' AND user_id != 0 AND user_id != -1", null);
            if (curntStu.getCount() != 0) {
                curntStu.moveToFirst();
                do {
                    Student_Id = curntStu.getString(curntStu.getColumnIndex("user_id"));
                    Latitude = curntStu.getString(curntStu.getColumnIndex("latitude"));
                    Longitude = curntStu.getString(curntStu.getColumnIndex("langitude"));
                    if (Latitude.equals("0.00") || Longitude.equals("0.00") || Latitude.equalsIgnoreCase("null")
                            || Longitude.equalsIgnoreCase("null") || Latitude.equals("") || Longitude.equals("")) {
                        // Inside a do-while, continue jumps to the moveToNext() condition, so a
                        // placeholder row is skipped and the cursor still advances.
                        continue;
                    } else {

                        Double studentLatitiude = Double.valueOf(Latitude);
                        Double studentLangitude = Double.valueOf(Longitude);
                        // Adds Student_Id to StudentIdList when the distance is under
                        // Config.checkdistance.
                        checkItsNearOrNot(StFrmLat, StFrmLog, studentLatitiude, studentLangitude, Student_Id);
                    }
                } while (curntStu.moveToNext());
            }
        } else {
            // With no active student, the bubble shows the school image and the badge keeps its
            // layout text.
            Picasso.get().load(R.mipmap.school_image).placeholder(R.mipmap.school_image).into(headApp);
        }

        // A header click and a short touch on headApp run the same screen-opening logic.
        headerView.findViewById(R.id.header).setOnClickListener(this);
        headerView.findViewById(R.id.headApp).setOnTouchListener(this);
        // Overlay window type: TYPE_APPLICATION_OVERLAY on Android 8.0 and later,
        // TYPE_SYSTEM_ALERT before. Either one needs the draw-over-other-apps permission.
        final int LAYOUT_FLAG = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Top-left gravity makes params.x and params.y plain offsets from the screen corner, which
        // onTouch changes while dragging.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 50;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(rootView, params);
        // For example, 3 ids collected shows "3".
        if (StudentIdList != null){
            int StNearCount = StudentIdList.size();
            counterTv.setText(String.valueOf(StNearCount));
        }
        // Every absent row drives the same banner views, so a later row overwrites the name, photo
        // and text set by an earlier one.
        Cursor cursor = datab.rawQuery("SELECT * FROM ParentMarkedAbsent", null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            // Declared outside the loop: if a row has no matching student, stName and filename
            // keep the previous row's values (filename starts as "").
            String stName = "";
            do {
                final String finalAbId = cursor.getString(cursor.getColumnIndex("StudentId")) ;
                    try {
                        // Bound parameter: the id is passed as a query argument instead of being
                        // pasted into the SQL.
                        Cursor cursor2 = datab.rawQuery("SELECT * FROM StudentLocationDetails WHERE user_id = ?", new String[]{finalAbId});
                        if (cursor2.getCount() != 0) {
                            cursor2.moveToFirst();
                            stName = cursor2.getString(cursor2.getColumnIndex("student_name"));
                            filename = cursor2.getString(cursor2.getColumnIndex("photo"));
                        }
                        cursor2.close();
                        absentStudentImageFile = new File(commonClass.resizeImage(Config.ImgPath + filename, 200, 200));
                        Picasso.get().load(absentStudentImageFile).placeholder(R.mipmap.ic_launcher).into(AbsentAStudent);
                        absenttext.setText(stName +" "+getResources().getText(R.string.marked_absent_parent));
                        outlr.setVisibility(View.VISIBLE);
                        absenttext.setVisibility(View.VISIBLE);
                        // Plays the device's default notification sound.
                        Uri alert = RingtoneManager
                                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        ringtone = RingtoneManager.getRingtone(getApplicationContext(),
                                alert);

                        if (!ringtone.isPlaying())
                            ringtone.play();

                        // Sets startedAnimation, which blocks taps and drags until onFinish clears
                        // it.
                        startAbsentBlinkingAnimation(outlr);
                        // A 10000 ms run with 1000 ms ticks. onTick does nothing, so only onFinish
                        // matters.
                        timeCountInMilliSeconds = 10000;
                        countDownTimer = new CountDownTimer(timeCountInMilliSeconds, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                // Clears the banner, sound and animation only while the animation
                                // is still running. Setting startedAnimation to null re-enables
                                // taps and drags.
                                if (startedAnimation != null && !startedAnimation.hasEnded() && startedAnimation.hasStarted() && outlr != null) {
                                    outlr.getAnimation().cancel();
                                    outlr.clearAnimation();
                                    startedAnimation.setAnimationListener(null);
                                    startedAnimation = null;
                                    outlr.setVisibility(View.GONE);
                                    absenttext.setVisibility(View.GONE);
                                    if (ringtone != null && ringtone.isPlaying())
                                        ringtone.stop();
                                }
                                // Each row's own timer deletes it, also when an earlier timer has
                                // already cleared the shared banner, so no alert shows again the
                                // next time onCreate runs.
                                datab.delete("ParentMarkedAbsent","StudentId =" +finalAbId ,null);
                            }
                        }.start();
                        countDownTimer.start();
                    }catch (Exception e){
                        e.printStackTrace();
                        Log.e("Null Blinked ERR", "Null Blinked");
                    }
            }while(cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Holds the timer of the last absent row started.
     */
    CountDownTimer countDownTimer;
    /**
     * Overwritten with 10000 before each timer is built.
     */
    private long timeCountInMilliSeconds = 60000;
    /**
     * Non-null while an absent banner blinks. onClick and onTouch check it.
     */
    Animation startedAnimation = null;

    /**
     * Keeps the loaded animation in startedAnimation so the timer can check whether it has started
     * or ended.
     */
    public void startAbsentBlinkingAnimation(View viewToAnimate) {
        startedAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blinking_animation);
        viewToAnimate.startAnimation(startedAnimation);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after killing it, and the recreation
        // runs onCreate again.
        return START_STICKY;
    }

    @Override
    public void onClick(View v) {
        // Ignored while the absent banner is blinking.
        if (startedAnimation == null) {

            if (v.getId() == R.id.header) {
                try {
                    // Unlike onCreate, this query does not exclude user_id 0. The first row's
                    // stop_number becomes Config.Current_Student.
                    Cursor c = datab.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);

                    if (c.getCount() == 0) {
                        Toast.makeText(FloatService.this, getResources().getString(R.string.no_student), Toast.LENGTH_SHORT).show();
                    } else {
                        c.moveToFirst();
                        Config.Current_Student = c.getInt(c.getColumnIndex("stop_number"));
                        String latitude = c.getString(c.getColumnIndex("latitude"));
                        String longitude = c.getString(c.getColumnIndex("langitude"));

                        // For example, "24.71,46.67" is passed as the "location" extra.
                        String latlng = latitude + "," + longitude;
                        // On MapScreen, real coordinates open TripMapActivity, and a "0.00" part
                        // opens TripManualActivtiy. Any other screen type always opens
                        // TripManualActivtiy.
                        if (Config.ScreenType.equals("MapScreen")) {
                            if (latitude.equals("0.00") || longitude.equals("0.00")) {
                                Config.GoogleMapScreen = "false";
                                Intent intentListScreen = new Intent(FloatService.this, TripManualActivtiy.class);
                                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
                                // service context.
                                intentListScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intentListScreen);
                                stopSelf();
                            } else {
                                Config.GoogleMapScreen = "false";
                                Intent intentMapScreen = new Intent(FloatService.this, TripMapActivity.class);
                                intentMapScreen.putExtra("location", latlng);
                                intentMapScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intentMapScreen);
                                stopSelf();
                            }
                        } else {
                            Config.GoogleMapScreen = "false";
                            Intent intent = new Intent(FloatService.this, TripManualActivtiy.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            stopSelf();
                        }
                    }
                } catch (Exception ex) {
                    // Any error during the lookup or launch is shown as a toast instead of
                    // stopping the service.
                    Toast.makeText(FloatService.this, String.valueOf(ex), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Removing rootView takes the bubble off the screen. The flag reset marks the Maps screen
        // as no longer active.
        Config.GoogleMapScreen = "false";
        if (rootView != null)
            windowManager.removeView(rootView);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches are ignored while the absent banner is blinking.
        if (startedAnimation == null) {
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // Records the window and finger positions at touch start. Returning true keeps
                    // the MOVE and UP events coming.
                    initX = params.x;
                    initY = params.y;
                    touchX = event.getRawX();
                    touchY = event.getRawY();

                    return true;
                case MotionEvent.ACTION_UP:
                    int dX = (int) (event.getRawX() - touchX);
                    int dY = (int) (event.getRawY() - touchY);
                    // Example: dX 3 and dY -2 count as a tap and open a trip screen. dX 40 or -40
                    // is treated as the end of a drag.
                    if (Math.abs(dX) < THRES_HOLD && Math.abs(dY) < THRES_HOLD) {
                        if (v.getId() == R.id.headApp) {
                            try {
                                Cursor c = datab.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);

                                if (c.getCount() == 0) {
                                    Toast.makeText(FloatService.this, getResources().getString(R.string.no_student), Toast.LENGTH_SHORT).show();
                                } else {
                                    c.moveToFirst();
                                    Config.Current_Student = c.getInt(c.getColumnIndex("stop_number"));
                                    String latitude = c.getString(c.getColumnIndex("latitude"));
                                    String longitude = c.getString(c.getColumnIndex("langitude"));

                                    String latlng = latitude + "," + longitude;
                                    if (Config.ScreenType.equals("MapScreen")) {
                                        if (latitude.equals("0.00") || longitude.equals("0.00")) {
                                            Config.GoogleMapScreen = "false";
                                            Intent intentListScreen = new Intent(FloatService.this, TripManualActivtiy.class);
                                            intentListScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intentListScreen);
                                            stopSelf();
                                        } else {
                                            Config.GoogleMapScreen = "false";
                                            Intent intentMapScreen = new Intent(FloatService.this, TripMapActivity.class);
                                            intentMapScreen.putExtra("location", latlng);
                                            intentMapScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intentMapScreen);
                                            stopSelf();
                                        }
                                    } else {
                                        Config.GoogleMapScreen = "false";
                                        Intent intent = new Intent(FloatService.this, TripManualActivtiy.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                        stopSelf();
                                    }
                                }
                            } catch (Exception ex) {
                                Toast.makeText(FloatService.this, String.valueOf(ex), Toast.LENGTH_SHORT).show();
                            }
                        } else {

                            stopSelf();
                        }
                    }
                    return false;
                case MotionEvent.ACTION_MOVE:
                    // The new position is the start position plus the finger displacement. For
                    // example, initX 0 and a 120 px move gives x 120.
                    params.x = initX + (int) (event.getRawX() - touchX);
                    params.y = initY + (int) (event.getRawY() - touchY);
                    windowManager.updateViewLayout(rootView, params);
                    return true;
            }
        }
        return false;
    }

    /**
     * Location.distanceBetween writes the distance in metres into distance[0]. The id is added
     * only when that is below Config.checkdistance: with a limit of 500, a student 320 m away is
     * counted. Exceptions are printed and swallowed, and StudentIdList must already exist.
     */
    void checkItsNearOrNot(double originLatitude, double originLongitude, double studentLatitiude, double studentLangitude, String Student_id) {
        try {
            float[] distance = new float[1];
            Location.distanceBetween(originLatitude, originLongitude, studentLatitiude, studentLangitude, distance);

            if (distance[0] < Config.checkdistance) {
                //distance in meter
                StudentIdList.add(Student_id);
                Log.e("FLoat", Student_id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
