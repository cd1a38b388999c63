/*
 * Shows a QR screen for the trip type in the starting intent by loading NewQrFragment with that
 * tripType into qrlayer. Before that, it stops the location, overspeed music, float, alert float
 * and attendance marking services. The static Config.QrPopped flag tracks whether this screen is
 * in front. onCreate, onResume and refresh set it, and onStop and onDestroy clear it unless this
 * instance has just opened a refreshed copy of itself. Back does not leave the screen; it only
 * shows a toast.
 */
package com.driver.valuetech.driver_qimam;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.driver.valuetech.driver_qimam.DB.DatabaseAdapter;
import com.driver.valuetech.driver_qimam.Service.AlertFloatService;
import com.driver.valuetech.driver_qimam.Service.AttendanceMarkingService;
import com.driver.valuetech.driver_qimam.Service.FloatService;
import com.driver.valuetech.driver_qimam.Service.OverSpeedMusicService;
import com.driver.valuetech.driver_qimam.Service.SendLocationDataService;
import com.driver.valuetech.driver_qimam.commonclass.Config;

public class QrCode extends AppCompatActivity {
    DatabaseAdapter dbh;
    SQLiteDatabase db;
    LinearLayout qrlayer;
    Button refresh_btn;
    String Trip_Type = "";
    String DRIVER_ID = "";
    String DRIVER_NAME = "";
    /** Set when refresh opens a new instance on top; onStop and onDestroy then leave QrPopped to it. */
    boolean refreshed = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code2);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // QrPopped is true while this screen is in front. It is set here, on resume and on
        // refresh, and cleared in onStop and onDestroy unless a refresh put a new one in front.
        Config.QrPopped = true;
        // The starting intent must carry a tripType extra, which is passed on to the fragment and
        // to any refreshed copy.
        Trip_Type = getIntent().getExtras().getString("tripType");
        dbh = new DatabaseAdapter(this);
        db = dbh.getWritableDatabase();
        qrlayer = findViewById(R.id.qrlayer);
        refresh_btn = findViewById(R.id.refresh_btn);
        Cursor login_cursor = db.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
        if (login_cursor.getCount() != 0) {
            login_cursor.moveToFirst();
            DRIVER_ID = login_cursor.getString(login_cursor.getColumnIndex("DRIVER_ID"));
            DRIVER_NAME = login_cursor.getString(login_cursor.getColumnIndex("DRIVER_NAME"));
        }
        login_cursor.close();
        // Clears the static locationcheck flag on SendLocationDataService before stopping that
        // service.
        SendLocationDataService.locationcheck = false;
        Intent intent = new Intent(this, SendLocationDataService.class);
        stopService(intent);
        Intent stopMusic = new Intent(QrCode.this, OverSpeedMusicService.class);
        stopService(stopMusic);
        Intent stopFloat = new Intent(this, FloatService.class);
        stopService(stopFloat);
        Intent stopAlertFloat = new Intent(this, AlertFloatService.class);
        stopService(stopAlertFloat);
        Intent stopAttendance = new Intent(this, AttendanceMarkingService.class);
        stopService(stopAttendance);
        Bundle args = new Bundle();
        args.putString("tripType", Trip_Type);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new NewQrFragment();
        fragment.setArguments(args);
        ft.replace(R.id.qrlayer, fragment);
        ft.commit();
        // Refresh opens a new QrCode above this one without finishing this one. Android resumes
        // the new instance before stopping the old one, so without refreshed the old onStop would
        // clear the QrPopped that the new instance had just set.
        refresh_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Config.QrPopped = true;
                refreshed = true;
                Intent refresh = new Intent(QrCode.this, QrCode.class);
                refresh.putExtra("tripType",Trip_Type);
                startActivity(refresh);
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Config.QrPopped = true;
        // Resetting refreshed here means a later stop clears QrPopped as usual. An instance never
        // resumed after a refresh keeps refreshed true and leaves QrPopped alone, even when
        // destroyed.
        refreshed = false;
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Undoes the keep-screen-on flag added in onResume.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (!refreshed) {
            Config.QrPopped = false;
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!refreshed) {
            Config.QrPopped = false;
        }
    }
    @Override
    public void onBackPressed() {
        // super is not called, so back only shows the scan toast and the screen stays open.
        Toast.makeText(this, getResources().getString(R.string.scan), Toast.LENGTH_SHORT).show();
    }
}
