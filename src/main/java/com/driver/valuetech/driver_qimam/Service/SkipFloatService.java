/*
 * Shows a floating button over other apps that skips the current student stop. A click marks the
 * first StudentLocationDetails row with Status '1' as status "5" and remembers its user_id in
 * Config. The same query then picks the next student as the navigation target. If none remains,
 * the skip is undone and the same student is kept. It then restarts SendLocationDataService and
 * FloatService, stops OverSpeedMusicService, and opens Google Maps driving navigation to the
 * target. Finally it stops itself, and onDestroy removes the overlay.
 */
package com.driver.valuetech.driver_qimam.Service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.driver.valuetech.driver_qimam.DB.DatabaseAdapter;
import com.driver.valuetech.driver_qimam.R;
import com.driver.valuetech.driver_qimam.commonclass.CommonClass;
import com.driver.valuetech.driver_qimam.commonclass.Config;

public class SkipFloatService extends Service implements View.OnTouchListener, View.OnClickListener {

    private WindowManager windowManager;
    private View rootView;
    private View headerView;
    /**
     * Layout of the overlay window, shared by onCreate and onTouch.
     */
    private WindowManager.LayoutParams params;
    DatabaseAdapter databhelp;
    SQLiteDatabase datab;
    private int initX, initY;
    private float touchX, touchY;
    CommonClass cc;
    /**
     * Movement in pixels below which a lift counts as a tap in onTouch.
     */
    final int THRES_HOLD = 5;

    public SkipFloatService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
       return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after it is killed, and onCreate adds
        // the overlay again.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        databhelp = new DatabaseAdapter(this);
        cc = new CommonClass(this);
        datab = databhelp.getWritableDatabase();
        // Inflated with no parent because the WindowManager, not a view tree, hosts it.
        rootView = LayoutInflater.from(this).inflate(R.layout.skip_floating, null);
        headerView = rootView.findViewById(R.id.alertbutton_float_frame);
        // View.findViewById returns the view itself when its id matches, so the click listener is
        // set on the frame.
        headerView.findViewById(R.id.alertbutton_float_frame).setOnClickListener(this);
        int LAYOUT_FLAG;
        // From API 26 only TYPE_APPLICATION_OVERLAY is allowed for app overlays; either type needs
        // the draw-over-other-apps permission, or addView fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // With top-right gravity, x is measured from the right edge and y from the top, so the
        // button starts 50 px from the right and 10 px down.
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.x = 50;
        params.y = 10;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(rootView, params);
    }

    @Override
    public void onClick(View v) {


        // Status '1' marks the current student. The query has no ORDER BY, so the first row SQLite
        // returns is used. With no such row nothing is marked, and startFloating takes its
        // no-student branch.
        Cursor c = datab.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status ='1'", null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            Config.Skippedid = c.getString(c.getColumnIndex("user_id"));
            Config.SkippedStudent = true;

            ContentValues cv1 = new ContentValues();
            cv1.put("In_Status", "5");
            cv1.put("Out_Status", "5");
            cv1.put("Status", "5");
            // After this update the row no longer matches Status '1', so the same query in
            // startFloating finds the next student.
            datab.update("StudentLocationDetails", cv1, "user_id =" + Config.Skippedid, null);

        }
        c.close();
        startFloating();

    }

    @Override
    public void onDestroy() {
        // Removes the overlay that onCreate added; stopSelf in startFloating leads here.
        if (rootView != null) windowManager.removeView(rootView);
    }

    /**
     * Drag and move floating view using user's touch action.
     */
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                initX = params.x;
                initY = params.y;
                touchX = e.getRawX();
                touchY = e.getRawY();
                return true;
            case MotionEvent.ACTION_UP:
                int Xdiff = (int) (e.getRawX() - touchX);
                int Ydiff = (int) (e.getRawY() - touchY);

                // A lift less than THRES_HOLD pixels right of and below the press is treated as a
                // tap; the differences are signed, so any move left or up also counts.
                if (Xdiff < THRES_HOLD && Ydiff < THRES_HOLD) {
                    Log.d("TOuCH", "Touched " + v.getId());
                    if (v.getId() == R.id.header) {

                        Log.e("Clickaed", "CLicked");
                        startFloating();

                    } else {
                        Log.e("Clickaed2", "CLicked2");
                        stopSelf();
                    }
                }
                return false;
            case MotionEvent.ACTION_MOVE:

                // Moves the window by the finger's offset from the press point. For example,
                // params.x 50, press at raw x 300 and finger at 340 give params.x 90.
                params.x = initX + (int) (e.getRawX() - touchX);
                params.y = initY + (int) (e.getRawY() - touchY);
                Log.e("X Location", String.valueOf(params.x));
                Log.e("Y Location", String.valueOf(params.y));
                windowManager.updateViewLayout(rootView, params);
                return true;
        }
        return false;
    }

    private void startFloating() {

        Cursor c1 = datab.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);
        String destinationLocation = "";


        if (c1.getCount() != 0) {

            c1.moveToFirst();

            // Config.Current_Student takes this row's stop_number, and the destination is its
            // "lat,lng" from the latitude and langitude columns.
            Config.Current_Student = c1.getInt(c1.getColumnIndex("stop_number"));

            destinationLocation = c1.getString(c1.getColumnIndex("latitude")) + "," + c1.getString(c1.getColumnIndex("langitude"));

        } else {

            // With no student left, the skipped row returns to Status "1" with In and Out status
            // "3". The re-query below then selects it again as the current student.
            ContentValues cv1 = new ContentValues();
            cv1.put("In_Status", "3");
            cv1.put("Out_Status", "3");
            cv1.put("Status", "1");
            datab.update("StudentLocationDetails", cv1, "user_id = ?", new String[]{Config.Skippedid});

            Config.Skippedid = "";
            Config.SkippedStudent = false;

            Toast.makeText(getApplication(), "You cannot skip last student", Toast.LENGTH_SHORT).show();

            Cursor c11 = datab.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);

            // If even this finds no row, destinationLocation stays empty and Maps gets a blank q.
            if (c11.getCount() != 0) {

                c11.moveToFirst();

                Config.Current_Student = c11.getInt(c11.getColumnIndex("stop_number"));

                destinationLocation = c11.getString(c11.getColumnIndex("latitude")) + "," + c11.getString(c11.getColumnIndex("langitude"));

            }

            c11.close();


        }
        c1.close();

        // The static flag on SendLocationDataService is cleared before that service is stopped and
        // restarted.
        SendLocationDataService.locationcheck = false;
        Intent locationIntent = new Intent(getApplicationContext(), SendLocationDataService.class);
        stopService(locationIntent);

        Intent overSpeedIntent = new Intent(getApplicationContext(), OverSpeedMusicService.class);
        stopService(overSpeedIntent);


        // Each of the two services is stopped and then started again, so both start anew after the
        // Config values above change.
        Intent floatIntent = new Intent(getApplicationContext(), FloatService.class);
        stopService(floatIntent);

        Config.GoogleMapScreen = "true";
        Intent restartLocationIntent = new Intent(getApplicationContext(), SendLocationDataService.class);

        // On API 26 and later, a service started this way must call startForeground within a few
        // seconds.
        ContextCompat.startForegroundService(getApplicationContext(), restartLocationIntent);


        startService(new Intent(getApplicationContext(), FloatService.class));

        // google.navigation with q=lat,lng and mode=d asks Google Maps for driving turn-by-turn
        // navigation. setPackage pins the intent to that app, so startActivity throws
        // ActivityNotFoundException if the app is absent.
        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + destinationLocation + "&mode=d");
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        // A Service context needs FLAG_ACTIVITY_NEW_TASK to start an activity; CLEAR_TASK replaces
        // any task Maps already has.
        mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mapIntent);

        // Stopping ends the service, and onDestroy removes the button until the service is started
        // again.
        stopSelf();


    }
}
