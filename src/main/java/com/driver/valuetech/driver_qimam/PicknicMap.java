/*
 * Shows the picnic trip screen by placing the map fragment in frame1 and the PicknicMapBelow
 * control panel in frame2. The "location" extra is passed on to the map as a fragment argument.
 * Before that, it prompts for GPS settings when location is off. It also reads the driver's name
 * and id from the first DRIVER_LOGIN row, and opens LoginActivity when that table is empty.
 * Pressing back only shows a toast.
 */
package com.driver.valuetech.driver_qimam;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.driver.valuetech.driver_qimam.DB.DatabaseAdapter;
import com.driver.valuetech.driver_qimam.commonclass.CommonClass;

public class PicknicMap extends AppCompatActivity {
    CommonClass cc;
    DatabaseAdapter dbh;
    SQLiteDatabase db;
    /**
     * Taken from CommonClass.isLocationEnabled(); when false, the GPS settings alert is shown once
     * during onCreate.
     */
    boolean locmode=false;
    String Driver_Id="";
    String DRIVER_NAME="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picknic_map);
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        cc = new CommonClass(PicknicMap.this);
        dbh = new DatabaseAdapter(PicknicMap.this);
        db = dbh.getWritableDatabase();
        Bundle bundle = getIntent().getExtras();
        String location = bundle.getString("location");
        locmode= CommonClass.isLocationEnabled();
        if(locmode==false){
            cc.showGPSSettingsAlert();
        }
        // Only the first row is read, so any later DRIVER_LOGIN rows have no effect here.
        Cursor checkdriverLogin = db.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
        if (checkdriverLogin.getCount() == 0) {
            Log.e("No Driver data", "No Driver Data");
            startActivity(new Intent(PicknicMap.this, LoginActivity.class));
            finish();
        } else {
            checkdriverLogin.moveToFirst();
            DRIVER_NAME = checkdriverLogin.getString(checkdriverLogin.getColumnIndex("DRIVER_NAME"));
            Driver_Id = checkdriverLogin.getString(checkdriverLogin.getColumnIndex("DRIVER_ID"));

        }
        checkdriverLogin.close();
        // The "location" string is copied into the fragment's arguments, so the map fragment can
        // read it with getArguments().
        FragmentTransaction transactionmap=getSupportFragmentManager().beginTransaction();
        Fragment mapActivity=new MapsActivity();
        Bundle args=new Bundle();
        args.putString("location",location);
        mapActivity.setArguments(args);
        transactionmap.replace(R.id.frame1,mapActivity);
        transactionmap.commit();

        // The bottom panel is committed in a second transaction of its own, separate from the map.
        FragmentTransaction transactionbottom=getSupportFragmentManager().beginTransaction();
        transactionbottom.replace(R.id.frame2,new PicknicMapBelow());
        transactionbottom.commit();




    }

    @Override
    public void onBackPressed() {

        // super.onBackPressed() is not called, so back never leaves this screen; the toast tells
        // the driver to complete the trip instead.
        Toast.makeText(PicknicMap.this, getResources().getString(R.string.complete_trip), Toast.LENGTH_SHORT).show();
    }

}
