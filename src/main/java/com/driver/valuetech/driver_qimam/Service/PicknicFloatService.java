/*
 * Shows a draggable floating bubble for a picnic trip. Dragging moves the overlay window. A tap
 * reads the first Picknic row's coordinates, replaces them with the school's location when the
 * picnic trip type is "Drop", opens PicknicMap with that "lat,lng" string, and stops the service.
 * onDestroy removes the overlay.
 */
package com.driver.valuetech.driver_qimam.Service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.driver.valuetech.driver_qimam.DB.DatabaseAdapter;
import com.driver.valuetech.driver_qimam.PicknicMap;
import com.driver.valuetech.driver_qimam.R;
import com.driver.valuetech.driver_qimam.commonclass.PreferenceManager;

public class PicknicFloatService extends Service implements View.OnTouchListener, View.OnClickListener {
    private WindowManager windowManager;
    private View rootView;
    private WindowManager.LayoutParams params;
    private View headerView;
    /**
     * Raw-pixel movement limit per axis that separates a tap from a drag.
     */
    final int THRES_HOLD = 5;
    private float touchX, touchY;
    private int initX, initY;
    DatabaseAdapter databhelp;
    SQLiteDatabase datab;
    /**
     * Destination coordinates. They stay "" when no Picknic row exists, which makes the location
     * extra ",".
     */
    String LATITUDE = "", LONGITUDE = "";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        databhelp = new DatabaseAdapter(this);
        datab = databhelp.getWritableDatabase();
        rootView = LayoutInflater.from(this).inflate(R.layout.widget_picknic_floating, null);
        headerView = rootView.findViewById(R.id.header);
        // The same headApp view receives both the click listener and the touch listener.
        headerView.findViewById(R.id.headApp).setOnClickListener(this);
        headerView.findViewById(R.id.headApp).setOnTouchListener(this);
        // Overlay window type: TYPE_APPLICATION_OVERLAY on Android 8.0 and later,
        // TYPE_SYSTEM_ALERT earlier. The draw-over-other-apps permission is needed.
        final int LAYOUT_FLAG = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Top-left gravity makes params.x and params.y offsets from the corner, which drags
        // change.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 50;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(rootView, params);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.headApp) {
            try {
                Cursor cur = datab.rawQuery("SELECT * FROM Picknic", null);
                // Only the first Picknic row is used. An empty table leaves the previous values.
                if (cur.getCount() != 0) {
                    cur.moveToFirst();
                    LATITUDE = cur.getString(cur.getColumnIndex("latitude"));
                    LONGITUDE = cur.getString(cur.getColumnIndex("longitude"));
                }
                cur.close();
                // Must run after the Picknic read so that the school location can override it on a
                // drop trip.
                schoolOnDrop();

                String latlng = LATITUDE + "," + LONGITUDE;
                Intent intentMapScreen = new Intent(PicknicFloatService.this, PicknicMap.class);
                intentMapScreen.putExtra("location", latlng);
                intentMapScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentMapScreen);
                stopSelf();

            } catch (Exception ex) {

            }
        }
    }

    /** The drop leg heads for the school (as PicknicMapBelow does), not the picnic. */
    private void schoolOnDrop() {
        // SCHOOL is split on its comma: "24.7,46.6" gives latitude "24.7" and longitude "46.6".
        // Only the first DRIVER_LOGIN row is read, and "Drop" is matched case-insensitively.
        Cursor school = datab.rawQuery("SELECT SCHOOL FROM DRIVER_LOGIN", null);
        if (new PreferenceManager(this).getPicknicTrip().equalsIgnoreCase("Drop") && school.moveToFirst()) {
            LATITUDE = school.getString(0).split(",")[0];
            LONGITUDE = school.getString(0).split(",")[1];
        }
        school.close();
    }

    @Override
    public void onDestroy() {
        // Removes the bubble. The service does not touch Config flags.
        if (rootView != null)
            windowManager.removeView(rootView);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // Records the starting window and finger positions. Returning true keeps the later
                // MOVE and UP events coming.
                initX = params.x;
                initY = params.y;
                touchX = event.getRawX();
                touchY = event.getRawY();
                return true;
            case MotionEvent.ACTION_UP:
                int dX = (int) (event.getRawX() - touchX);
                int dY = (int) (event.getRawY() - touchY);
                // Movement below THRES_HOLD on both axes, in either direction, counts as a tap.
                // Example: dX 2 and dY -1 open the map; dX -200 is a drag.
                if (Math.abs(dX) < THRES_HOLD && Math.abs(dY) < THRES_HOLD) {
                    Log.d("TOuCH", "Touched " + v.getId());
                    // Runs the same destination lookup and map launch as onClick.
                    if (v.getId() == R.id.headApp) {
                        Log.e("Clickaed", "CLicked");
                        try {
                            Cursor cur = datab.rawQuery("SELECT * FROM Picknic", null);
                            if (cur.getCount() != 0) {
                                cur.moveToFirst();
                                LATITUDE = cur.getString(cur.getColumnIndex("latitude"));
                                LONGITUDE = cur.getString(cur.getColumnIndex("longitude"));
                            }
                            cur.close();
                            schoolOnDrop();
                            String latlng = LATITUDE + "," + LONGITUDE;
                            Intent intentMapScreen = new Intent(PicknicFloatService.this, PicknicMap.class);
                            intentMapScreen.putExtra("location", latlng);
                            intentMapScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intentMapScreen);
                            stopSelf();

                        } catch (Exception ex) {

                        }
                    } else {
                        Log.e("Clickaed2", "CLicked2");
                        stopSelf();
                    }
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                // Moves the overlay by the finger's displacement since ACTION_DOWN. For example,
                // initY 50 and a 30 px downward move gives y 80.
                params.x = initX + (int) (event.getRawX() - touchX);
                params.y = initY + (int) (event.getRawY() - touchY);
                windowManager.updateViewLayout(rootView, params);
                return true;
        }
        return false;
    }
}
