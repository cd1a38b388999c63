package com.driver.valuetech.driver_qimam;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.driver.valuetech.driver_qimam.DB.DatabaseAdapter;
import com.driver.valuetech.driver_qimam.Service.AlertFloatService;
import com.driver.valuetech.driver_qimam.Service.FloatService;
import com.driver.valuetech.driver_qimam.Service.OverSpeedMusicService;
import com.driver.valuetech.driver_qimam.Service.PicknicFloatService;
import com.driver.valuetech.driver_qimam.Service.SendLocationDataService;
import com.driver.valuetech.driver_qimam.Service.SendNewPicknicLocationService;
import com.driver.valuetech.driver_qimam.Service.SkipFloatService;
import com.driver.valuetech.driver_qimam.commonclass.CommonClass;
import com.driver.valuetech.driver_qimam.commonclass.Config;
import com.driver.valuetech.driver_qimam.commonclass.PreferenceManager;
import com.driver.valuetech.driver_qimam.libs.Jsonfunctions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both GoogleApiClient callback interfaces so that connect(), called in onCreate and
 * again from the location-declined alert, ends in onConnected, which runs the location settings
 * check; the suspended and failed callbacks do nothing.
 */
public class HomeActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Name of the preference file whose "appPassword" and "modulePassword" keys showSelectAppModel
     * compares entered passwords against; when a key was never written, a default built into that
     * method is used instead.
     */
    public static final String AppPasswordPreference = "AppPassword";
    /**
     * Name of the preference file holding the "AppSetting" value, "Matrix" or "Navigation", which
     * startFloating reads (defaulting to "Matrix") to choose between the manual trip screen and
     * turn-by-turn navigation.
     */
    public static final String AppSettingPreference = "AppSettings";
    /**
     * Request code given to startResolutionForResult in onConnected; onActivityResult matches on
     * it to react to the user enabling or declining location.
     */
    static final int REQUEST_LOCATION = 199;
    /**
     * Preference file storing resetDate, the yyyy-MM-dd day on which the default stop download
     * last finished. onCreate downloads again once 30 days have passed, and a language change or
     * logout removes the key to force a download on the next start.
     */
    public static final String mypreference = "datepref";
    public static final String resetDate = "resetDate";
    /**
     * Requested together under request code 1 whenever any of the five is missing;
     * onRequestPermissionsResult looks only at the first result, the storage read permission.
     */
    private static String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Request code for the system screen that grants drawing over other apps, opened from onCreate
     * and from initFloating; the floating services that startFloating launches rely on that
     * permission.
     */
    final int OVERLAY_PER = 101;
    /**
     * Recreated in onCreate and again in every onResume that finds a saved language;
     * retrieveStudentDetails speaks the download outcome through whichever instance is current at
     * that moment.
     */
    TextToSpeech textToSpeech;
    DatabaseAdapter dbh;
    /**
     * Opened once in onCreate and shared by UI code and the background part of every AsyncTask;
     * trip state such as route choice, stops, timings and send flags lives in its tables rather
     * than in fields.
     */
    SQLiteDatabase db;
    PreferenceManager pf;
    CommonClass cc;
    SharedPreferences sharedpreferences;
    SharedPreferences passwordpreferences, appsettingpreference;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    ImageView lang_settings, profileImage;
    Button StartBtn;
    CardView studentList;
    TextView title;
    /**
     * dialog1 is reused: pickup_or_drop_dialogBox and showAlertForUpdate both assign it, and each
     * of their button handlers dismisses or cancels whatever dialog1 holds at that moment, so the
     * dialog created last is the one closed.
     */
    AlertDialog dialog1, languageDialog, passwordDialog, matrixDialog, appModelDialog;
    GoogleApiClient mGoogleApiClient;
    /**
     * Pending location-settings check created in onConnected; its callback decides whether the
     * system enable-location dialog is shown.
     */
    PendingResult<LocationSettingsResult> result;
    CardView breakdown, picnicbtn, routemap, fuel, addstudlocbtn;
    /**
     * The single progress dialog shared by every task in this activity; showProgressDialog creates
     * it on first use and closeProgressbars hides it again.
     */
    ProgressDialog authProgressDialog;
    LocationRequest mLocationRequest;
    Locale myLocale;
    /**
     * Entries are "assigned_id-update_by-in_status-out_status", built in getAbsentAndLeaveLists.
     */
    ArrayList<String> AbsentList = new ArrayList<>();
    /**
     * Assigned ids whose leave_status is anything other than "1", "0" or empty; when it is
     * non-empty, retrieveStudentDetails leaves these students out of StudentLocationDetails.
     */
    ArrayList<String> LeaveList = new ArrayList<>();
    /**
     * Held so the Start click handler can tell whether the blinking animation begun by
     * startBlinkingAnimation is still running and cancel it before opening the route picker.
     */
    Animation startAnimation;
    /**
     * Created in onCreate to ask the store whether a newer build can be installed; this runs
     * alongside the server-side version check done by GetVersionCode.
     */
    private AppUpdateManager appUpdateManager;
    static final int REQUEST_APP_UPDATE = 222;
    TextView student_list_tv, routemap_tv, brakdown_tv, events_tv, fuel_tv, addstudenttv, driverName, busNo, trip_type_details;
    /**
     * Mutable trip state shared between the UI thread and the AsyncTasks. TRIP_TYPE is "Pick Up"
     * or "Drop", copied from the TRIP_TYPE table; PICKROUTE and DROPROUTE are reloaded from
     * DRIVER_LOGIN by each method that needs a route; StudentResponse and Arrival_Departure_Marked
     * hold server responsecode strings; Today is the yyyy-MM-dd date fixed when onCreate runs.
     */
    String DRIVER_NAME = "", BUS_NO = "", BUS_NAME = "", PICKROUTE = "", DROPROUTE = "", DRIVER_ID = "", PHOTO = "",
            SCHOOLLOC = "", BUS_ID = "", response = "",
            TRIP_TYPE = "", Leave_Status = "", StudentResponse = "", DefaultResponse = "", HomeLoc = "",
            Arrival_Departure_Marked = "", Lang = "", Today = "";
    /**
     * Running stop counter shared by the download and leave code; getDefaultStudents resets it per route.
     */
    int studentCount = 0;
    /**
     * Month is the English month name of the creation day, RouteName comes from the TRIP_TYPE row,
     * and updateresponse is overwritten by both GetVersionCode and GetAcademicId with their
     * responsecode.
     */
    String Month = "", config = "", RouteName = "", updateresponse = "";
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    /**
     * Builds the screen and queues background work in this order: driver and bus from
     * DRIVER_LOGIN, version and academic-year fetches, saved language, stale-table cleanup,
     * default stop refresh if due, then resuming a half-prepared trip. Tasks started with
     * execute() run one after another on the shared serial executor, so DownloadDefaultStudents
     * finishes its background work before a retrieveStudentDetails queued later reads
     * DefaultStudentDetail.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());
        // Registers the Answers kit, which the logContentView calls at the end of onCreate and in
        // retrieveStudentDetails.onPostExecute depend on; the call just above registers
        // Crashlytics alone.
        Fabric.with(this, new Answers(), new Crashlytics());

        setContentView(R.layout.new_home);

        // portrait_only is a boolean resource that can differ per device configuration; when it is
        // true the screen is locked to portrait.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Today is computed once, so every date-keyed query in this activity (Trip_Status,
        // ArrivalStatus, DriverAttendance) uses the day the activity was created, even if it stays
        // open past midnight.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Today = df.format(new Date());
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat month_date = new SimpleDateFormat("MMMM", Locale.ENGLISH);
        Month = month_date.format(cal.getTime());

        // From Android M the overlay permission is granted on a settings screen; if it is missing
        // that screen opens now, so the floating services can run later when a trip starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, OVERLAY_PER);

            }

        }

        // Home means no trip is being driven, so both location-sending services are stopped here,
        // and again with the other trip services in onResume.
        SendLocationDataService.locationcheck = false;
        stopService(new Intent(this, SendLocationDataService.class));
        stopService(new Intent(this, SendNewPicknicLocationService.class));

        dbh = new DatabaseAdapter(this);
        db = dbh.getWritableDatabase();
        cc = new CommonClass(this);
        pf = new PreferenceManager(this);

        // StudentAttendance rows are discarded on every creation of this screen, unlike the other
        // daily tables, which checkForOldData clears only once their date has passed.
        db.delete("StudentAttendance", null, null);

        drawerLayout = findViewById(R.id.drawerlayout);

        student_list_tv = findViewById(R.id.student_list_tv);
        routemap_tv = findViewById(R.id.routemap_tv);
        brakdown_tv = findViewById(R.id.brakdown_tv);
        events_tv = findViewById(R.id.events_tv);
        fuel_tv = findViewById(R.id.fuel_tv);
        addstudenttv = findViewById(R.id.addstudenttv);
        driverName = findViewById(R.id.driverName);
        busNo = findViewById(R.id.busNo);
        trip_type_details= findViewById(R.id.trip_type_details);

        StartBtn = findViewById(R.id.startBtn);
        studentList = findViewById(R.id.studentList);
        profileImage = findViewById(R.id.profileImage);
        breakdown = findViewById(R.id.breakdown);
        picnicbtn = findViewById(R.id.picnicbtn);
        routemap = findViewById(R.id.routemap);
        fuel = findViewById(R.id.fuel);
        addstudlocbtn = findViewById(R.id.addstudlocbtn);
        title = findViewById(R.id.appname);
        lang_settings = findViewById(R.id.lang_settings);

        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open, R.string.close);

        // Requests the whole PERMISSIONS set when any one of the five is missing; the answer
        // arrives in onRequestPermissionsResult with request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, PERMISSIONS, 1);


        }

        // Only warns; the rest of setup continues while offline.
        if (cc.isOnline() == false) {
            cc.showAlertForInternet();
        }

        // connect() is asynchronous; onConnected runs later and performs the location settings
        // check.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        mGoogleApiClient.connect();

        Cursor cursorLogin = db.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
        // With no stored login the login screen opens. finish() only schedules closing, so the
        // rest of onCreate still runs with the driver fields left as empty strings.
        if (cursorLogin.getCount() == 0) {
            Intent RD = new Intent(HomeActivity.this, LoginActivity.class);
            startActivity(RD);
            finish();
        } else {
            cursorLogin.moveToFirst();
            // Only the first DRIVER_LOGIN row is read; the update calls in this activity pass no
            // where clause and rewrite every row, so the table is treated as holding one driver.
            DRIVER_NAME = cursorLogin.getString(cursorLogin.getColumnIndex("DRIVER_NAME"));
            PICKROUTE = cursorLogin.getString(cursorLogin.getColumnIndex("PICKROUTE"));
            DROPROUTE = cursorLogin.getString(cursorLogin.getColumnIndex("DROPROUTE"));
            BUS_NO = cursorLogin.getString(cursorLogin.getColumnIndex("BUS_NO"));
            BUS_ID = cursorLogin.getString(cursorLogin.getColumnIndex("BUS_ID"));
            BUS_NAME = cursorLogin.getString(cursorLogin.getColumnIndex("BUS_NAME"));
            DRIVER_ID = cursorLogin.getString(cursorLogin.getColumnIndex("DRIVER_ID"));
            PHOTO = cursorLogin.getString(cursorLogin.getColumnIndex("PHOTO"));
            SCHOOLLOC = cursorLogin.getString(cursorLogin.getColumnIndex("SCHOOL"));


            // The stored bus name and number are shown only when both are non-null, non-empty and
            // not the literal text "Null" in any letter case; otherwise the first DriverRoute row
            // supplies both.
            if (BUS_NAME != null && BUS_NO != null && !BUS_NO.equalsIgnoreCase("Null") && !BUS_NAME.equalsIgnoreCase("Null") && !BUS_NAME.equals("")  && !BUS_NO.equals("")){
                trip_type_details.setText(BUS_NAME);
                busNo.setText(BUS_NO);
            }else {
                // If DriverRoute is empty too, the values read from DRIVER_LOGIN are displayed
                // unchanged, which may be null or "Null".
                Cursor cursor12 = db.rawQuery("SELECT * FROM DriverRoute", null);
                if (cursor12.getCount() == 0) {
                } else {
                    cursor12.moveToFirst();
                    BUS_NO = cursor12.getString(cursor12.getColumnIndex("plate_number"));
                    BUS_NAME = cursor12.getString(cursor12.getColumnIndex("bus_name"));
                }
                cursor12.close();
                trip_type_details.setText(BUS_NAME);
                busNo.setText(BUS_NO);
            }

            // The version check needs the network and runs only online; GetAcademicId is queued
            // either way and stores nothing when its response is null.
            if (cc.isOnline() == true) {
                new GetVersionCode().execute();
            }
            new GetAcademicId().execute();
        }
        cursorLogin.close();

        // The language table holds at most one row, written by onRadioButtonClicked. When it is
        // empty no locale is applied and the device language stays. Speech is set to US English in
        // both branches, whatever the screen language.
        Cursor cursorLang = db.rawQuery("SELECT * FROM language", null);
        if (cursorLang.getCount() == 0) {
            textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status != TextToSpeech.ERROR) {
                        textToSpeech.setLanguage(Locale.US);
                    }

                }
            });
        } else {
            cursorLang.moveToFirst();
            Lang = cursorLang.getString(cursorLang.getColumnIndex("selected_language"));
            setLocale(Lang);
            textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status != TextToSpeech.ERROR) {
                        textToSpeech.setLanguage(Locale.US);
                    }

                }
            });
        }
        cursorLang.close();

        // setLocale runs after setContentView, so the inflated layout still shows the old
        // language; setting these texts again from resources makes them follow the locale applied
        // above.
        title.setText(getResources().getString(R.string.app_name));
        StartBtn.setText(getResources().getString(R.string.start));
        student_list_tv.setText(getResources().getString(R.string.student_attendance));
        routemap_tv.setText(getResources().getString(R.string.route_map));
        brakdown_tv.setText(getResources().getString(R.string.breakdown));
        fuel_tv.setText(getResources().getString(R.string.fuel));
        events_tv.setText(getResources().getString(R.string.picknic));
        addstudenttv.setText(getResources().getString(R.string.Add_Student));

        // Runs before the TRIP_TYPE check further down, so a trip type left over from an earlier
        // day is deleted rather than resumed.
        checkForOldData();
        sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);
        passwordpreferences = getSharedPreferences(AppPasswordPreference, Context.MODE_PRIVATE);
        appsettingpreference = getSharedPreferences(AppSettingPreference, Context.MODE_PRIVATE);

        // Default stop lists are refreshed every 30 days. With resetDate stored as day D, c
        // becomes D+30: on D+29 today is still before it and nothing happens; from D+30 on the
        // download runs. A missing key downloads at once, while a stored value that cannot be
        // parsed is only logged and skips the download.
        if (sharedpreferences.contains(resetDate)) {
            try {
                String storedLastResettedDate = sharedpreferences.getString(resetDate, "");
                Calendar c = Calendar.getInstance();
                c.setTime(df.parse(storedLastResettedDate));
                c.add(Calendar.DATE, 30);
                Date dateOnex = c.getTime();
                // Formatting and reparsing strips the time of day, so both sides of the comparison
                // are midnight dates and the test works in whole days.
                Date Todayd1 = df.parse(df.format(Calendar.getInstance().getTime()));
                if (Todayd1.before(dateOnex)) {

                } else {
                    Log.e("After Expiry", "After Expiry");

                    new DownloadDefaultStudents().execute();

                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

        } else {
            Log.e("No Reset", "No Reset");

            new DownloadDefaultStudents().execute();
        }


        studentList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, StudentList.class);
                startActivity(intent);
            }
        });

        // The drawer header shows the same photo and name as the main screen; both images load
        // from Config.driver_image_ip plus the stored photo file name, with the user icon as
        // placeholder.
        navigationView = findViewById(R.id.nv);
        View headerView = navigationView.getHeaderView(0);
        ImageView driver_image_hr = headerView.findViewById(R.id.driver_image_hr);
        TextView driver_name_hr = headerView.findViewById(R.id.driver_name_hr);
        Picasso.get().load(Config.driver_image_ip + PHOTO).placeholder(R.mipmap.user_icon).into(driver_image_hr);
        driver_name_hr.setText(DRIVER_NAME);

        // A null tint list keeps each menu icon's own colours instead of tinting them with the
        // text colour.
        navigationView.setItemIconTintList(null);

        navigationView.setItemIconPadding(30);
        navigationView.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        navigationView.setItemTextColor(ColorStateList.valueOf(getResources().getColor(R.color.white)));
        navigationView.setItemTextAppearance(R.style.menu_text_style);


        // The drawer opens from the right edge, so each item closes Gravity.RIGHT after starting
        // its action; returning true marks every selection as handled.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {

                switch (menuItem.getItemId()) {
                    case R.id.mlogout_item:
                        PasswordPopUpLogout();
                        drawerLayout.closeDrawer(Gravity.RIGHT);
                        break;
                    case R.id.lang_item:
                        showLangPopUp();
                        drawerLayout.closeDrawer(Gravity.RIGHT);
                        break;
                    case R.id.appconfig_item:
                        showSelectAppModel();
                        drawerLayout.closeDrawer(Gravity.RIGHT);
                        break;
                    case R.id.reset_item:
                        PasswordPopUp();
                        drawerLayout.closeDrawer(Gravity.RIGHT);
                        break;
                    case R.id.help_item:
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://helpdesk.example/"));
                        startActivity(browserIntent);
                        drawerLayout.closeDrawer(Gravity.RIGHT);
                        break;
                }
                return true;
            }
        });


        lang_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        });

        Picasso.get().load(Config.driver_image_ip + PHOTO).placeholder(R.mipmap.user_icon).into(profileImage);


        startBlinkingAnimation(StartBtn);

        driverName.setText(DRIVER_NAME);

        // Resumes a trip chosen earlier the same day: if a TRIP_TYPE row survived checkForOldData
        // but no stop list was built yet, the list for that trip type is rebuilt. Throughout this
        // class trip code "1" means pickup and "2" means drop.
        Cursor cursor34 = db.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
        if (cursor34.getCount() == 0) {

        } else {
            Cursor cursor = db.rawQuery("SELECT * FROM TRIP_TYPE", null);
            if (cursor.getCount() == 0) {

            } else {
                cursor.moveToFirst();
                TRIP_TYPE = cursor.getString(cursor.getColumnIndex("TripType"));
                RouteName = cursor.getString(cursor.getColumnIndex("RouteName"));

                if (TRIP_TYPE.equalsIgnoreCase("Pick Up")) {
                } else {
                }

                Cursor cursor2 = db.rawQuery("SELECT * FROM StudentLocationDetails", null);
                if (cursor2.getCount() == 0) {
                    if (TRIP_TYPE.equalsIgnoreCase("Pick Up")) {
                        new retrieveStudentDetails("1").execute();
                    } else {
                        new retrieveStudentDetails("2").execute();
                    }

                } else {

                }
                cursor2.close();

            }
            cursor.close();
        }
        cursor34.close();


        // In-app update check through the Play Core library: when an update is available and
        // update type 1 (AppUpdateType.IMMEDIATE) is allowed, the blocking update flow starts with
        // request code 10025.
        appUpdateManager = AppUpdateManagerFactory.create(this);
        com.google.android.play.core.tasks.Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {

            @Override

            public void onSuccess(AppUpdateInfo appUpdateInfo) {

                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(1)) {

                    // Request the update.

                    try {

                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, 1, HomeActivity.this, 10025);

                    } catch (IntentSender.SendIntentException e) {

                        e.printStackTrace();

                    }

                }

            }

        });


        // Stops the blinking before opening the route picker. Any exception, such as a route id
        // that does not parse as an integer while the buttons are built, is swallowed, so the
        // picker simply does not appear.
        StartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    if (startAnimation != null && !startAnimation.hasEnded() && startAnimation.hasStarted()) {
                        StartBtn.getAnimation().cancel();
                        StartBtn.clearAnimation();
                        startAnimation.setAnimationListener(null);
                    }

                    pickup_or_drop_dialogBox();

                } catch (Exception ex) {

                }


            }
        });

        // Asks for confirmation before reporting a breakdown; the report is sent only when online,
        // and sendBreakDownAlertToServer shows its outcome as a toast.
        breakdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                builder.setTitle(getResources().getString(R.string.Alert));
                builder.setMessage(getResources().getString(R.string.breakdown_alert));
                builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        if (cc.isOnline() == true) {
                            new sendBreakDownAlertToServer().execute();
                        } else {
                            cc.showAlertForInternet();
                        }

                    }
                });
                builder.setIcon(R.mipmap.alert);
                builder.create().show();


            }
        });

        // Picnic, route map, fuel and add-location each open their own screen and finish home,
        // removing it from the back stack.
        picnicbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, PicknicSelectActivity.class);
                startActivity(intent);

                finish();
            }
        });

        routemap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, RouteMapActivtiy.class);
                startActivity(intent);
                finish();
            }
        });
        fuel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(HomeActivity.this, FuelManagement.class);
                startActivity(intent);
                finish();
            }
        });
        addstudlocbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, SetStudentLocationActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // Logs the screen view with the driver's name as content type and the driver id as content
        // id.
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("Home Activity")
                .putContentType(DRIVER_NAME)
                .putContentId(DRIVER_ID));

    }

    /**
     * Clears the per-day trip tables once their day is over. The first CompleteAttendance row's
     * date decides: with date D the tables survive while today is D and are cleared from D+1 on.
     * When CompleteAttendance is empty they are cleared at once. StudentLocationDetails and
     * BusTimings are among them, so each new day rebuilds the stop list and start times.
     */
    private void checkForOldData() {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Cursor cursor = db.rawQuery("SELECT * FROM CompleteAttendance", null);
        if (cursor.getCount() == 0) {
            db.delete("DriverAttendance", null, null);
            db.delete("ArrivalStatus", null, null);
            db.delete("Trip_Status", null, null);
            db.delete("TRIP_TYPE", null, null);
            db.delete("CompleteAttendance", null, null);
            db.delete("StudentLocationDetails", null, null);
            db.delete("BusTimings", null, null);
            db.delete("LocationChanged", null, null);
        } else {
            cursor.moveToFirst();
            String Date = cursor.getString(cursor.getColumnIndex("date"));
            Calendar c = Calendar.getInstance();
            Date dateOne = null;
            try {
                dateOne = df.parse(Date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            c.setTime(dateOne);
            c.add(Calendar.DATE, 1);
            Date Tomorrow = c.getTime();
            // Despite the name this holds today's date; formatting and reparsing it gives midnight
            // today, so comparing it with Tomorrow works in whole days.
            String Tomorrow1 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Calendar.getInstance().getTime());

            Date Todayd1 = null;
            try {
                Todayd1 = df.parse(Tomorrow1);
            } catch (ParseException e) {
                e.printStackTrace();

            }
            if (Todayd1.before(Tomorrow)) {
                Log.e("Before DD Expiry", "Before DD Expiry");
            } else {
                Log.e("After DD Expiry", "After DD Expiry");
                db.delete("DriverAttendance", null, null);
                db.delete("ArrivalStatus", null, null);
                db.delete("Trip_Status", null, null);
                db.delete("TRIP_TYPE", null, null);
                db.delete("CompleteAttendance", null, null);
                db.delete("StudentLocationDetails", null, null);
                db.delete("BusTimings", null, null);
                db.delete("LocationChanged", null, null);
            }
        }
        cursor.close();
    }

    /**
     * Decides how a trip starts once downloads are done. A server "1" in Arrival_Departure_Marked,
     * a Completed Trip_Status row for today and this route, or no pending stop (Status '1') each
     * end in the trip-complete alert. Otherwise the first pending stop becomes the current stop
     * and tracking starts, unless today's start for this trip and route still has to be posted,
     * which SendArrivalDepartureToServer does before starting.
     */
    private void startTrip() {
        Boolean trip_completed = false;
        if (Arrival_Departure_Marked.equals("1")) {
            Log.e("ArrivalMarked", "ArrivalMarked");
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(HomeActivity.this);
            alertDialog.setTitle(getResources().getString(R.string.Alert));
            alertDialog.setMessage(getResources().getString(R.string.trip_complete));
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            alertDialog.setIcon(R.mipmap.alert);
            alertDialog.create().show();
        } else {
            String RouteId = "";
            // The route id follows the TRIP_TYPE field: pickup uses PICKROUTE, anything else
            // DROPROUTE. An empty DRIVER_LOGIN leaves RouteId empty, which matches no Trip_Status
            // or ArrivalStatus row.
            Cursor cursor34 = db.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
            if (cursor34.getCount() == 0) {

            } else {
                cursor34.moveToFirst();
                if (TRIP_TYPE.equalsIgnoreCase("Pick Up")) {
                    PICKROUTE = cursor34.getString(cursor34.getColumnIndex("PICKROUTE"));
                    RouteId = PICKROUTE;
                } else {
                    DROPROUTE = cursor34.getString(cursor34.getColumnIndex("DROPROUTE"));
                    RouteId = DROPROUTE;
                }
            }
            cursor34.close();

            // trip_completed records whether a Completed Trip_Status row exists for today and
            // this route.
            Cursor cursor235 = db.rawQuery("SELECT * FROM Trip_Status WHERE Date =? AND Status = 'Completed' AND RouteId =?",
                    new String[]{Today, String.valueOf(RouteId)});
            if (cursor235.getCount() == 0) {

            } else {
                trip_completed = true;
            }

            if (trip_completed == false) {
                // Pending stops are the rows built with Status '1' by retrieveStudentDetails; none
                // left means every stop is already dealt with.
                Cursor cursor125 = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);
                if (cursor125.getCount() == 0) {
                    Log.e("NoStudent1", "NoStudent1");
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(HomeActivity.this);
                    alertDialog.setTitle(getResources().getString(R.string.Alert));
                    alertDialog.setMessage(getResources().getString(R.string.trip_complete));
                    alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alertDialog.setIcon(R.mipmap.alert);
                    alertDialog.create().show();
                } else {
                    // TRIP_TYPE is refreshed from its table here because the ArrivalStatus lookup
                    // below is keyed by the same string that postArrivalDeparture stored.
                    Cursor cursor = db.rawQuery("SELECT * FROM TRIP_TYPE", null);
                    if (cursor.getCount() == 0) {

                    } else {
                        cursor.moveToFirst();
                        TRIP_TYPE = cursor.getString(cursor.getColumnIndex("TripType"));
                    }
                    cursor.close();


                    // An ArrivalStatus row with Status 'Send' is written by postArrivalDeparture
                    // only after the server accepted the post, so its absence means the start time
                    // still has to be sent.
                    Cursor cursorz = db.rawQuery("SELECT * FROM ArrivalStatus WHERE Date=? AND Trip_type=? AND route_id =? AND Status='Send'",
                            new String[]{Today, String.valueOf(TRIP_TYPE), String.valueOf(RouteId)});
                    if (cursorz.getCount() == 0) {
                        // This branch stops here; the task's onPostExecute repeats the start logic
                        // below after posting the times, the ETA trigger and the driver
                        // attendance.
                        new SendArrivalDepartureToServer().execute();
                    } else {
                        try {
                            // The first pending row in query order is the next stop. Its
                            // stop_number becomes Config.Current_Student, and a value of 0, which
                            // is also what getInt returns for a null column, shows the school
                            // toast instead.
                            Cursor cursor1 = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);
                            if (cursor1.getCount() == 0) {
                                Log.e("NoStudent", "NoStudent");
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(HomeActivity.this);
                                alertDialog.setTitle(getResources().getString(R.string.Alert));
                                alertDialog.setMessage(getResources().getString(R.string.trip_complete));
                                alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                alertDialog.setIcon(R.mipmap.alert);
                                alertDialog.create().show();
                            } else {
                                cursor1.moveToFirst();
                                String StudentId = cursor1.getString(cursor1.getColumnIndex("user_id"));
                                Config.firstAlertFlag = true;
                                String Latitude = cursor1.getString(cursor1.getColumnIndex("latitude"));
                                String Langitude = cursor1.getString(cursor1.getColumnIndex("langitude"));

                                int StudentStopNumber = cursor1.getInt(cursor1.getColumnIndex("stop_number"));
                                if (StudentStopNumber != 0) {
                                    Config.Current_Student = StudentStopNumber;
                                } else {
                                    Toast.makeText(HomeActivity.this, getResources().getString(R.string.school), Toast.LENGTH_SHORT).show();
                                }
                                // Pickup always starts location sending and the floating trip UI.
                                // On a drop trip, a first pending row with user_id "0" is the
                                // school stop written by getDefaultStudents, so the school
                                // location screen opens instead and home finishes.
                                if (TRIP_TYPE.equalsIgnoreCase("Pick Up")) {
                                    SendLocationDataService.locationcheck = false;
                                    Intent intent = new Intent(this, SendLocationDataService.class);
                                    ContextCompat.startForegroundService(this, intent);
                                    String coordinates = Latitude + "," + Langitude;
                                    initFloating();
                                } else {
                                    if (StudentId.equals("0")) {
                                        Intent intent = new Intent(this, SchoolLocationPopUpActivity.class);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        SendLocationDataService.locationcheck = false;
                                        Intent intent = new Intent(this, SendLocationDataService.class);
                                        ContextCompat.startForegroundService(this, intent);

                                        String coordinates = Latitude + "," + Langitude;
                                        initFloating();
                                    }
                                }
                            }
                            cursor1.close();
                        } catch (Exception ex) {

                        }


                    }

                    cursorz.close();
                }
                cursor125.close();
            } else {
                Log.e("NoStudent2", "NoStudent2");
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(HomeActivity.this);
                alertDialog.setTitle(getResources().getString(R.string.Alert));
                alertDialog.setMessage(getResources().getString(R.string.trip_complete));
                alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alertDialog.setIcon(R.mipmap.alert);
                alertDialog.create().show();
            }
            cursor235.close();
        }
    }

    /**
     * Builds the route picker from DriverRoute: one button per row, trip_type "1" in the pickup
     * column and any other value in the drop column. A click stores the choice in TRIP_TYPE and
     * DRIVER_LOGIN, updates the bus fields, closes the picker and starts retrieveStudentDetails
     * with "1" or "2". The dialog cannot be cancelled, so a route must be chosen to leave it.
     */
    private void pickup_or_drop_dialogBox() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        View dialogLayout = getLayoutInflater().inflate(R.layout.multi_triptype_dialog_new, null);
        LinearLayout pickuplayout = dialogLayout.findViewById(R.id.pickuplayout);
        LinearLayout droplayout = dialogLayout.findViewById(R.id.droplayout);


        Cursor cursor48 = db.rawQuery("SELECT * FROM DriverRoute", null);
        if (cursor48.getCount() == 0) {
        } else {
            cursor48.moveToFirst();
            do {

                final String routeid = cursor48.getString(cursor48.getColumnIndex("route_id"));
                final String routename = cursor48.getString(cursor48.getColumnIndex("route_name"));
                // trip_type is compared with the string "1"; any other value is labelled and
                // handled as a drop.
                final String trip_type = cursor48.getString(cursor48.getColumnIndex("trip_type"));
                String trip_type_string = "";
                if (trip_type.equals("1")) {
                    trip_type_string = "Pick Up";
                } else {
                    trip_type_string = "Drop";
                }
                LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                buttonLayoutParams.weight = 1;
                buttonLayoutParams.setMargins(20, 20, 20, 20);
                final Button btnTag = new Button(this);

                final String finalTrip_type_string = trip_type_string;
                if (trip_type.equals("1")) {
                    // Button id is the cursor's column count plus the numeric route id; for
                    // example 10 columns and route 7 give id 17. A non-numeric route_id throws
                    // NumberFormatException here, which the Start click handler swallows.
                    btnTag.setId(cursor48.getColumnCount() + Integer.parseInt(routeid));
                    final int id_ = btnTag.getId();
                    btnTag.setText(routename + "-" + trip_type_string);
                    btnTag.setBackgroundColor(getResources().getColor(R.color.specialTripBg));
                    btnTag.setTextColor(getResources().getColor(R.color.btntextColor));
                    btnTag.setTextSize(40);
                } else {
                    btnTag.setId(cursor48.getColumnCount() + Integer.parseInt(routeid));
                    final int id_ = btnTag.getId();
                    btnTag.setText(routename + "-" + trip_type_string);
                    btnTag.setBackgroundColor(getResources().getColor(R.color.btnColor));
                    btnTag.setTextColor(getResources().getColor(R.color.btntextColor));
                    btnTag.setTextSize(40);
                }

                if (trip_type.equals("1")) {
                    pickuplayout.addView(btnTag, buttonLayoutParams);
                } else {
                    droplayout.addView(btnTag, buttonLayoutParams);
                }

                btnTag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String DropBus = "", DropRoute = "", DropEnd = "", DropStart = "";
                        String PickBus = "", PickRoute = "", PickEnd = "", PickStart = "", BusId = "", PlateNumber = "";
                        String BusName = "";


                        if (finalTrip_type_string.equalsIgnoreCase("Pick Up")) {
                            // Looks up the full pickup row for this route; if none matches, the
                            // Pick strings stay empty and are written as empty values below.
                            Cursor cursorZ = db.rawQuery("SELECT * FROM DriverRoute WHERE route_id =? AND trip_type=1",
                                    new String[]{String.valueOf(routeid)});
                            if (cursorZ.getCount() == 0) {
                            } else {
                                cursorZ.moveToFirst();
                                PickBus = cursorZ.getString(cursorZ.getColumnIndex("bus_id"));
                                PlateNumber = cursorZ.getString(cursorZ.getColumnIndex("plate_number"));
                                BusName = cursorZ.getString(cursorZ.getColumnIndex("bus_name"));
                                PickRoute = cursorZ.getString(cursorZ.getColumnIndex("route_id"));
                                PickStart = cursorZ.getString(cursorZ.getColumnIndex("start_time"));
                                PickEnd = cursorZ.getString(cursorZ.getColumnIndex("end_time"));
                            }
                            cursorZ.close();
                            // TRIP_TYPE is kept to a single row: cleared, then the new choice
                            // inserted. onCreate, startTrip, postArrivalDeparture and
                            // getArrivalStatus read it back.
                            db.delete("TRIP_TYPE", null, null);
                            ContentValues cv = new ContentValues();
                            cv.put("TripType", "Pick Up");
                            cv.put("RouteName", routename);
                            cv.put("RouteId", routeid);
                            db.insert("TRIP_TYPE", null, cv);


                            TRIP_TYPE = "Pick Up";



                            // BUS is cleared before the pickup bus is stored; the drop branch
                            // below inserts its bus without clearing first.
                            db.delete("BUS", null, null);
                            ContentValues cd = new ContentValues();
                            cd.put("pickup_bus_id", PickBus);
                            cd.put("pickup_bus_number", PlateNumber);
                            db.insert("BUS", null, cd);

                            ContentValues cp = new ContentValues();
                            cp.put("PICKROUTE", PickRoute);
                            cp.put("PICK_UP_START", PickStart);
                            cp.put("PICK_UP_END", PickEnd);
                            cp.put("BUS_ID", PickBus);
                            cp.put("BUS_NO", PlateNumber);
                            cp.put("BUS_NAME", BusName);
                            // With a null where clause the update rewrites every DRIVER_LOGIN row;
                            // only the pickup columns and bus details change, so the drop columns
                            // from login stay as they were.
                            db.update("DRIVER_LOGIN", cp, null, null);
                            BUS_NO = PlateNumber;
                            BUS_ID = PickBus;
                            // Dismisses through the dialog1 field, which holds this picker as long
                            // as no update alert was created after it.
                            dialog1.dismiss();
                            new retrieveStudentDetails("1").execute();
                        } else {
                            Cursor cursorx = db.rawQuery("SELECT * FROM DriverRoute WHERE route_id =? AND trip_type=2",
                                    new String[]{String.valueOf(routeid)});
                            if (cursorx.getCount() == 0) {

                            } else {
                                cursorx.moveToFirst();

                                PlateNumber = cursorx.getString(cursorx.getColumnIndex("plate_number"));
                                BusId = cursorx.getString(cursorx.getColumnIndex("bus_id"));


                                DropBus = cursorx.getString(cursorx.getColumnIndex("bus_id"));
                                DropRoute = cursorx.getString(cursorx.getColumnIndex("route_id"));
                                DropStart = cursorx.getString(cursorx.getColumnIndex("start_time"));
                                DropEnd = cursorx.getString(cursorx.getColumnIndex("end_time"));
                                BusName = cursorx.getString(cursorx.getColumnIndex("bus_name"));


                            }
                            cursorx.close();


                            db.delete("TRIP_TYPE", null, null);
                            ContentValues cv = new ContentValues();
                            cv.put("TripType", "Drop");
                            cv.put("RouteName", routename);
                            cv.put("RouteId", routeid);
                            db.insert("TRIP_TYPE", null, cv);
                            TRIP_TYPE = "Drop";


                            // The drop choice writes DROPROUTE, drop times and bus details into
                            // every DRIVER_LOGIN row, keeping the pickup columns.
                            ContentValues cp = new ContentValues();
                            cp.put("DROPROUTE", DropRoute);
                            cp.put("DROP_START", DropStart);
                            cp.put("DROP_END", DropEnd);
                            cp.put("BUS_ID", DropBus);
                            cp.put("BUS_NO", PlateNumber);
                            cp.put("BUS_NAME", BusName);
                            db.update("DRIVER_LOGIN", cp, null, null);

                            ContentValues cd = new ContentValues();
                            cd.put("drop_bus_id", DropBus);
                            cd.put("drop_bus_number", PlateNumber);
                            db.insert("BUS", null, cd);
                            BUS_NO = PlateNumber;
                            BUS_ID = BusId;
                            dialog1.dismiss();
                            new retrieveStudentDetails("2").execute();
                        }
                    }
                });
            } while (cursor48.moveToNext());
        }
        cursor48.close();

        builder.setView(dialogLayout);
        dialog1 = builder.create();
        dialog1.show();
        // Fixes the dialog height at 400 pixels and lets the width wrap its content.
        dialog1.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, 400);


    }

    /**
     * Runs after connect() succeeds. It builds a high-accuracy request with a 30 second interval
     * and a 5 second fastest interval only to ask whether device settings can satisfy it; no
     * location updates are requested here. setAlwaysShow(true) asks for the enable-location dialog
     * to be shown whenever a resolution is needed.
     */
    @Override
    public void onConnected(Bundle bundle) {

        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(30 * 1000);
        mLocationRequest.setFastestInterval(5 * 1000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        builder.setAlwaysShow(true);

        result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can initialize location
                        // requests here.
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            status.startResolutionForResult(HomeActivity.this, REQUEST_LOCATION);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        break;
                }
            }
        });

    }

    /**
     * Runs on the retrieveStudentDetails background thread. It finds the route for the trip code
     * ("1" pickup, otherwise drop) and that route's route_bus_ass_id, then fetches the absent
     * list. A parsed reply clears StudentOnLeaveDetail, AbsentStudents and AbsentList and stores
     * responsecode in StudentResponse, which onPostExecute uses to choose how the stop list is
     * built.
     */
    private void getAbsentAndLeaveLists(String code) {
        String RouteId = "";
        String Route_bus_id = "";
        Cursor cursor = db.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
        if (cursor.getCount() == 0) {
        } else {
            cursor.moveToFirst();
            if (code.equals("1")) {
                PICKROUTE = cursor.getString(cursor.getColumnIndex("PICKROUTE"));
                RouteId = PICKROUTE;
            } else {
                DROPROUTE = cursor.getString(cursor.getColumnIndex("DROPROUTE"));
                RouteId = DROPROUTE;
            }

            // route_bus_ass_id is the key the server endpoints use for a route and bus pair; when
            // no DriverRoute row matches, Route_bus_id stays empty.
            Cursor cursor12 = db.rawQuery("SELECT * FROM DriverRoute WHERE route_id=?", new String[]{String.valueOf(RouteId)});
            if (cursor12.getCount() == 0) {

            } else {
                cursor12.moveToFirst();
                Route_bus_id = cursor12.getString(cursor12.getColumnIndex("route_bus_ass_id"));
            }
            cursor12.close();
        }
        cursor.close();

        try {
            // An empty Route_bus_id leaves the last path segment empty; the server's reply then
            // decides the outcome.
            String Absent = new Jsonfunctions().makeServiceCall(Config.ip + "Attendance_api/absentListForDriver/driver_id/" + DRIVER_ID + "/route_bus_ass_id/" + Route_bus_id, Jsonfunctions.GET);
            if (Absent != null) {
                JSONObject mainJsonAbsent = null;
                try {
                    mainJsonAbsent = new JSONObject(Absent);
                    // AbsentStudents is cleared here, before getAbsentStudents refills it on drop
                    // trips; doInBackground calls the two in that order so the refill is not
                    // wiped.
                    db.delete("StudentOnLeaveDetail", null, null);
                    db.delete("AbsentStudents", null, null);
                    AbsentList.clear();
                    // Set before the list is walked, so a JSONException part way through still
                    // leaves the responsecode for onPostExecute.
                    StudentResponse = mainJsonAbsent.getString("responsecode");
                    if (mainJsonAbsent.getString("responsecode").equals("1")) {

                        JSONArray jArrayAbsent = mainJsonAbsent.getJSONArray("result_arr");
                        for (int i = 0; i < jArrayAbsent.length(); i++) {
                            // Leave_Status is a field and is cleared per entry; optString below
                            // also gives "" for a missing key, so no entry inherits the previous
                            // entry's status.
                            Leave_Status = "";
                            JSONObject TemAbsentData = jArrayAbsent.getJSONObject(i);
                            ContentValues cv = new ContentValues();

                            Leave_Status = TemAbsentData.optString("leave_status");

                            // Leave status "1", "0" or missing goes into AbsentList for status
                            // merging; any other value puts the id in LeaveList and copies the
                            // student's default stop data into StudentOnLeaveDetail.
                            if (Leave_Status.equals("1") || Leave_Status.equals("0") || Leave_Status.equals("")) {
                                // getString throws JSONException on a missing key; the catch below
                                // then ends the loop, keeping the entries already added.
                                String assigned_id = TemAbsentData.getString("assigned_id");
                                String update_by = TemAbsentData.getString("update_by");
                                String In_Status = TemAbsentData.getString("in_status");
                                String Out_Status = TemAbsentData.getString("out_status");
                                AbsentList.add(assigned_id + "-" + update_by + "-" + In_Status + "-" + Out_Status);
                            } else {
                                String assigned_id = TemAbsentData.getString("assigned_id");
                                LeaveList.add(assigned_id);
                                Cursor cursor12 = db.rawQuery("SELECT * FROM DefaultStudentDetail WHERE route_id =? AND user_id =?",
                                        new String[]{String.valueOf(RouteId), assigned_id});
                                if (cursor12.getCount() == 0) {
                                } else {
                                    cursor12.moveToFirst();
                                    // studentCount is a field shared with getDefaultStudents,
                                    // which resets it for each route. Stop numbers given here
                                    // continue from the last route it downloaded.
                                    studentCount = studentCount + 1;
                                    cv.put("student_name", cursor12.getString(cursor12.getColumnIndex("student_name")));
                                    cv.put("stope_time", cursor12.getString(cursor12.getColumnIndex("stope_time")));
                                    cv.put("user_id", assigned_id);
                                    cv.put("user_type", cursor12.getString(cursor12.getColumnIndex("user_type")));
                                    cv.put("photo", cursor12.getString(cursor12.getColumnIndex("photo")));

                                    cv.put("first_name", cursor12.getString(cursor12.getColumnIndex("first_name")));
                                    cv.put("middle_name", cursor12.getString(cursor12.getColumnIndex("middle_name")));
                                    cv.put("last_name", cursor12.getString(cursor12.getColumnIndex("last_name")));
                                    // Fixed values are written for every copied leave row:
                                    // In_Status and Out_Status "5" and leave_status "2". The row
                                    // is stored only if DefaultStudentDetail has the student for
                                    // this route.
                                    cv.put("In_Status", "5");
                                    cv.put("Out_Status", "5");

                                    cv.put("stop_number", studentCount);
                                    cv.put("leave_status", "2");
                                    db.insert("StudentOnLeaveDetail", null, cv);

                                }
                                cursor12.close();
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }
        } catch (Exception ex) {

        }


    }

    /**
     * Drop trips only. The route comes from the TRIP_TYPE field rather than a parameter, so
     * TRIP_TYPE must already be set, as the route picker and onCreate do before starting
     * retrieveStudentDetails. It also refreshes BUS_ID from DRIVER_LOGIN and inserts each returned
     * entry into AbsentStudents, which getAbsentAndLeaveLists has just cleared.
     */
    void getAbsentStudents() {
        try {
            String RouteId = "";
            String Route_bus_id = "";
            Cursor cursor = db.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
            if (cursor.getCount() == 0) {

            } else {
                cursor.moveToFirst();
                if (TRIP_TYPE.equals("Pick Up")) {
                    PICKROUTE = cursor.getString(cursor.getColumnIndex("PICKROUTE"));
                    BUS_ID = cursor.getString(cursor.getColumnIndex("BUS_ID"));
                    RouteId = PICKROUTE;
                } else {
                    DROPROUTE = cursor.getString(cursor.getColumnIndex("DROPROUTE"));
                    BUS_ID = cursor.getString(cursor.getColumnIndex("BUS_ID"));
                    RouteId = DROPROUTE;
                }
                Cursor cursor12 = db.rawQuery("SELECT * FROM DriverRoute WHERE route_id=?", new String[]{String.valueOf(RouteId)});
                if (cursor12.getCount() == 0) {

                } else {
                    cursor12.moveToFirst();
                    Route_bus_id = cursor12.getString(cursor12.getColumnIndex("route_bus_ass_id"));
                }
                cursor12.close();
            }
            cursor.close();

            // BUS_ID and the drop route's route_bus_ass_id are both path segments; an empty value
            // leaves an empty segment.
            String Response = new Jsonfunctions().makeServiceCall(Config.ip + "GetRouteDetails_api/getDropRouteByDriver/driver_id/" + DRIVER_ID + "/bus_id/" + BUS_ID + "/drop_route_bus_ass_id/" + Route_bus_id, Jsonfunctions.GET);
            if (Response != null) {
                try {
                    JSONObject mainJsonObject = new JSONObject(Response);
                    // Only responsecode "1" inserts rows; any other code leaves AbsentStudents as
                    // getAbsentAndLeaveLists left it.
                    if (mainJsonObject.getString("responsecode").equals("1")) {

                        JSONArray jArray = mainJsonObject.getJSONArray("result_arr");

                        for (int i = 0; i < jArray.length(); i++) {

                            JSONObject TemData = jArray.getJSONObject(i);
                            ContentValues cv = new ContentValues();
                            cv.put("student_id", TemData.getString("student_id"));

                            cv.put("student_name", TemData.getString("student_name"));
                            cv.put("in_status", TemData.getString("in_status"));
                            cv.put("out_status", TemData.getString("out_status"));
                            cv.put("status", TemData.getString("status"));
                            db.insert("AbsentStudents", null, cv);

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Counts the entries with in_status "1" in the trip_type 1 list and stores the count in
     * Config.Morning_Student. Example: three entries with in_status "1", "0" and "1" give 2;
     * entries without in_status are skipped. The counter is reset only when responsecode is "1",
     * so a failed call keeps the previous value.
     */
    void getTotalStudentInMorningCount() {
        try {
            String Route_bus_id = "";
            String RouteId = "";
            Cursor cursor = db.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
            if (cursor.getCount() == 0) {

            } else {
                cursor.moveToFirst();
                DROPROUTE = cursor.getString(cursor.getColumnIndex("DROPROUTE"));
                RouteId = DROPROUTE;

            }
            cursor.close();
            Cursor cursor12 = db.rawQuery("SELECT * FROM DriverRoute WHERE route_id=?", new String[]{String.valueOf(RouteId)});
            if (cursor12.getCount() == 0) {

            } else {
                cursor12.moveToFirst();
                Route_bus_id = cursor12.getString(cursor12.getColumnIndex("route_bus_ass_id"));
            }
            cursor12.close();
            try {
                String Response = new Jsonfunctions().makeServiceCall(Config.ip + "GetRouteDetails_api/getRouteByDriver/driver_id/" + DRIVER_ID + "/trip_type/1/route_bus_ass_id/" + Route_bus_id, Jsonfunctions.GET);
                if (Response != null) {
                    JSONObject mainJsonObject = null;
                    try {
                        mainJsonObject = new JSONObject(Response);
                        if (mainJsonObject.getString("responsecode").equals("1")) {
                            Config.Morning_Student = 0;
                            JSONArray jArray = mainJsonObject.getJSONArray("result_arr");
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject TemData = jArray.getJSONObject(i);
                                // has() guards the lookup so entries without in_status are skipped
                                // instead of throwing and ending the count.
                                if (TemData.has("in_status")) {
                                    String In_Status = TemData.getString("in_status");
                                    if (In_Status.equals("1")) {
                                        Config.Morning_Student = Config.Morning_Student + 1;
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Only request code 1 is handled, and only grantResults[0] (READ_EXTERNAL_STORAGE, first in
     * PERMISSIONS) decides between the toast and the alert; the other four results are not
     * inspected.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(HomeActivity.this, "Permission Granted.", Toast.LENGTH_SHORT).show();

            } else

                cc.showAlertWithTitle(getResources().getString(R.string.Alert), getResources().getString(R.string.cant_capture));
        }
    }


    /**
     * Shows the overflow menu anchored to lang_settings. The reflection block reaches the popup's
     * internal helper to force icons; if the field or method is not found the exception is logged
     * and the menu shows without icons.
     */
    void showPopup() {
        PopupMenu popup = new PopupMenu(HomeActivity.this, lang_settings);
        popup.getMenuInflater().inflate(R.menu.menu, popup.getMenu());
        try {
            Field field = popup.getClass().getDeclaredField("mPopup");
            field.setAccessible(true);
            Object menuPopupHelper = field.get(popup);
            Method setForceIcons = Class.forName("com.android.internal.view.menu.MenuPopupHelper")
                    .getDeclaredMethod("setForceShowIcon", boolean.class);
            setForceIcons.setAccessible(true);
            setForceIcons.invoke(menuPopupHelper, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Items are matched by their displayed title against localized strings, so each
                // title in the menu resource must equal the string resource it is compared with.
                if (item.toString().equalsIgnoreCase(getResources().getString(R.string.logout))) {
                    popup.dismiss();
                    PasswordPopUpLogout();
                } else if (item.toString().equalsIgnoreCase(getResources().getString(R.string.lang))) {
                    showLangPopUp();
                } else if (item.toString().equalsIgnoreCase(getResources().getString(R.string.appconfig))) {
                    showSelectAppModel();
                } else if (item.toString().equalsIgnoreCase(getResources().getString(R.string.help))) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://helpdesk.example/"));
                    startActivity(browserIntent);
                } else if (item.toString().equalsIgnoreCase(getResources().getString(R.string.reset))) {
                }

                return false;
            }

        });
        popup.show();
    }

    /**
     * Lets the driver switch between the "Matrix" and "Navigation" trip screens, each behind its
     * own password. The password field and submit button appear only after a radio button is
     * clicked, so the submit handler's else branch means Navigation was chosen. The dialog is not
     * cancelable and has no cancel button; it closes only after a correct password.
     */
    private void showSelectAppModel() {
        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
        builder.setCancelable(false);
        View v = getLayoutInflater().inflate(R.layout.select_app_type, null);
        final RadioGroup radiogp = v.findViewById(R.id.radiogp);
        final RadioButton matCheck = v.findViewById(R.id.matCheck);
        final RadioButton navCheck = v.findViewById(R.id.navCheck);
        final EditText passwordedtInSelect = v.findViewById(R.id.passwordedtInSelect);
        Button submitin_selectApp = v.findViewById(R.id.submitin_selectApp);

        matCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (matCheck.isChecked()) {
                    passwordedtInSelect.setVisibility(View.VISIBLE);
                    submitin_selectApp.setVisibility(View.VISIBLE);
                }
            }
        });

        navCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (navCheck.isChecked()) {
                    passwordedtInSelect.setVisibility(View.VISIBLE);
                    submitin_selectApp.setVisibility(View.VISIBLE);
                }
            }
        });

        passwordedtInSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordedtInSelect.setError(null);
                passwordedtInSelect.setText("");
            }
        });

        submitin_selectApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor is taken before the remove call below; the put goes through it after
                // the password check succeeds.
                SharedPreferences.Editor editor = appsettingpreference.edit();
                if (matCheck.isChecked()) {
                    String enteredPassword = passwordedtInSelect.getText().toString();
                    // Empty input or the text "Null" in any letter case is rejected with an error
                    // on the field before any comparison.
                    if (enteredPassword.equals("") || enteredPassword.equalsIgnoreCase("Null") || enteredPassword == null) {
                        passwordedtInSelect.setError(getResources().getString(R.string.enter_password));
                    } else {
                        appsettingpreference.edit().remove(AppSettingPreference).apply();
                        // The stored password is compared ignoring case; if the key was never
                        // written, a default built into this call is used. A match stores "Matrix"
                        // under AppSetting, which startFloating reads.
                        if (enteredPassword.equalsIgnoreCase(getApplicationContext().getSharedPreferences(AppPasswordPreference, Context.MODE_PRIVATE).getString("appPassword", "11223344"))) {
                            editor.putString("AppSetting", "Matrix").apply();
                            appModelDialog.dismiss();
                        } else {
                            passwordedtInSelect.setError(getResources().getString(R.string.wrong_password));
                        }
                    }
                } else {
                    String enteredPassword = passwordedtInSelect.getText().toString();
                    if (enteredPassword.equals("") || enteredPassword.equalsIgnoreCase("Null") || enteredPassword == null) {
                        passwordedtInSelect.setError(getResources().getString(R.string.enter_password));
                    } else {
                        appsettingpreference.edit().remove(AppSettingPreference).apply();
                        // Navigation uses the separate modulePassword key with its own built-in
                        // default; a match stores "Navigation".
                        if (enteredPassword.equalsIgnoreCase(getApplicationContext().getSharedPreferences(AppPasswordPreference, Context.MODE_PRIVATE).getString("modulePassword", "44332211"))) {
                            editor.putString("AppSetting", "Navigation").apply();
                            appModelDialog.dismiss();
                        } else {
                            passwordedtInSelect.setError(getResources().getString(R.string.wrong_password));
                        }
                    }
                }
            }
        });

        builder.setView(v);
        appModelDialog = builder.create();
        appModelDialog.show();
    }

    /**
     * Every language radio button funnels into onRadioButtonClicked, which saves the choice and
     * restarts the activity. The dialog is not cancelable, so it closes only when a language is
     * picked.
     */
    private void showLangPopUp() {

        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
        builder.setCancelable(false);
        View v = getLayoutInflater().inflate(R.layout.language_popup, null);
        final RadioGroup radiogroup = v.findViewById(R.id.radiogroup);
        final RadioButton engCheck = v.findViewById(R.id.engCheck);
        final RadioButton arabCheck = v.findViewById(R.id.arabCheck);
        final RadioButton urdCheck = v.findViewById(R.id.urdCheck);
        final RadioButton hindCheck = v.findViewById(R.id.hindCheck);
        final RadioButton malCheck = v.findViewById(R.id.malCheck);
        final RadioButton tamCheck = v.findViewById(R.id.tamCheck);
        final RadioButton telCheck = v.findViewById(R.id.telCheck);
        final RadioButton inCheck = v.findViewById(R.id.inCheck);

        engCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Perform action on click
                onRadioButtonClicked(v);
            }
        });

        arabCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Perform action on click
                onRadioButtonClicked(v);
            }
        });

        urdCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Perform action on click
                onRadioButtonClicked(v);
            }
        });

        hindCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Perform action on click
                onRadioButtonClicked(v);
            }
        });
        malCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Perform action on click
                onRadioButtonClicked(v);
            }
        });
        tamCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Perform action on click
                onRadioButtonClicked(v);
            }
        });
        telCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Perform action on click
                onRadioButtonClicked(v);
            }
        });
        inCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Perform action on click
                onRadioButtonClicked(v);
            }
        });
        builder.setView(v);
        languageDialog = builder.create();
        languageDialog.show();
    }

    /**
     * Each case replaces the single language row, applies the locale and removes resetDate before
     * restarting home. Removing resetDate makes the new onCreate run DownloadDefaultStudents,
     * because getDefaultStudents picks stop names by Lang: "ar" prefers stop_name, other languages
     * english_name.
     */
    public void onRadioButtonClicked(View view) {

        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch (view.getId()) {

            case R.id.arabCheck:
                if (checked) {
                    db.delete("language", null, null);
                    ContentValues cv = new ContentValues();
                    cv.put("selected_language", "ar");
                    db.insert("language", null, cv);
                    setLocale("ar");
                    languageDialog.dismiss();
                    sharedpreferences.edit().remove(resetDate).apply();
                    // Home restarts itself so onCreate inflates the layout under the new locale
                    // and reloads the language row.
                    Intent intent = new Intent(HomeActivity.this, HomeActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
            case R.id.engCheck:
                if (checked) {
                    db.delete("language", null, null);
                    ContentValues cv = new ContentValues();
                    cv.put("selected_language", "en");
                    db.insert("language", null, cv);
                    setLocale("en");
                    languageDialog.dismiss();
                    sharedpreferences.edit().remove(resetDate).apply();
                    Intent intent = new Intent(HomeActivity.this, HomeActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
            case R.id.urdCheck:
                if (checked) {
                    db.delete("language", null, null);
                    ContentValues cv = new ContentValues();
                    cv.put("selected_language", "ur");
                    db.insert("language", null, cv);
                    setLocale("urd");
                    languageDialog.dismiss();
                    sharedpreferences.edit().remove(resetDate).apply();
                    Intent intent = new Intent(HomeActivity.this, HomeActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;

            case R.id.hindCheck:
                if (checked) {
                    db.delete("language", null, null);
                    ContentValues cv = new ContentValues();
                    cv.put("selected_language", "hin");
                    db.insert("language", null, cv);
                    setLocale("hin");
                    languageDialog.dismiss();
                    sharedpreferences.edit().remove(resetDate).apply();
                    Intent intent = new Intent(HomeActivity.this, HomeActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;

            case R.id.malCheck:
                if (checked) {
                    db.delete("language", null, null);
                    ContentValues cv = new ContentValues();
                    cv.put("selected_language", "mal");
                    db.insert("language", null, cv);
                    setLocale("mal");
                    languageDialog.dismiss();
                    sharedpreferences.edit().remove(resetDate).apply();
                    Intent intent = new Intent(HomeActivity.this, HomeActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;

            case R.id.tamCheck:
                if (checked) {
                    db.delete("language", null, null);
                    ContentValues cv = new ContentValues();
                    cv.put("selected_language", "tam");
                    db.insert("language", null, cv);
                    setLocale("tam");
                    languageDialog.dismiss();
                    sharedpreferences.edit().remove(resetDate).apply();
                    Intent intent = new Intent(HomeActivity.this, HomeActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;

            case R.id.telCheck:
                if (checked) {
                    db.delete("language", null, null);
                    ContentValues cv = new ContentValues();
                    cv.put("selected_language", "tel");
                    db.insert("language", null, cv);
                    setLocale("tel");
                    languageDialog.dismiss();
                    sharedpreferences.edit().remove(resetDate).apply();
                    Intent intent = new Intent(HomeActivity.this, HomeActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;


            case R.id.inCheck:
                if (checked) {
                    db.delete("language", null, null);
                    ContentValues cv = new ContentValues();
                    cv.put("selected_language", "in");
                    db.insert("language", null, cv);
                    setLocale("in");
                    languageDialog.dismiss();
                    sharedpreferences.edit().remove(resetDate).apply();
                    Intent intent = new Intent(HomeActivity.this, HomeActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;

        }
    }

    /**
     * Runs after onCreate and on every return to this screen. It repeats the daily cleanup,
     * reapplies the saved language with a fresh speech engine, and stops every trip service
     * (location sending, floating windows, over-speed sound), so none keeps running while home is
     * visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkForOldData();
        Cursor cursorLang = db.rawQuery("SELECT * FROM language", null);
        if (cursorLang.getCount() == 0) {

        } else {
            cursorLang.moveToFirst();
            Lang = cursorLang.getString(cursorLang.getColumnIndex("selected_language"));
            setLocale(Lang);
            textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status != TextToSpeech.ERROR) {
                        textToSpeech.setLanguage(Locale.US);
                    }

                }
            });
        }
        cursorLang.close();

        SendLocationDataService.locationcheck = false;
        stopService(new Intent(this, SendLocationDataService.class));
        stopService(new Intent(this, SendNewPicknicLocationService.class));
        stopService(new Intent(this, FloatService.class));
        stopService(new Intent(this, OverSpeedMusicService.class));
        stopService(new Intent(this, PicknicFloatService.class));
        stopService(new Intent(this, SkipFloatService.class));
        stopService(new Intent(this, AlertFloatService.class));

    }


    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Clears the chosen trip type so the next onCreate does not resume that trip, then closes
     * every activity in this task.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
        db.delete("TRIP_TYPE", null, null);
        finishAffinity();
    }

    /**
     * Hides the shared progress dialog through closeProgressbars before the superclass tears the
     * activity down.
     */
    @Override
    protected void onDestroy() {
        closeProgressbars();
        super.onDestroy();
    }

    /**
     * Runs on the SendArrivalDepartureToServer background thread. It records the trip start time
     * in BusTimings and posts all four times for today and this route's route_bus_ass_id. When the
     * server answers "1", an ArrivalStatus row with Status "Send" is stored, which makes startTrip
     * skip this post for the same day, trip type and route.
     */
    private void postArrivalDeparture() {

        String RouteId = "";
        String TripType = "";
        String Route_bus_id = "";
        Cursor cursor34 = db.rawQuery("SELECT * FROM TRIP_TYPE", null);
        if (cursor34.getCount() == 0) {

        } else {
            cursor34.moveToFirst();

            TripType = cursor34.getString(cursor34.getColumnIndex("TripType"));

        }
        cursor34.close();

        Cursor cursor = db.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
        if (cursor.getCount() == 0) {

        } else {
            cursor.moveToFirst();
            if (TripType.equalsIgnoreCase("Pick Up")) {
                PICKROUTE = cursor.getString(cursor.getColumnIndex("PICKROUTE"));
                RouteId = PICKROUTE;
            } else {
                DROPROUTE = cursor.getString(cursor.getColumnIndex("DROPROUTE"));
                RouteId = DROPROUTE;
            }

        }
        cursor.close();
        Cursor cursor12 = db.rawQuery("SELECT * FROM DriverRoute WHERE route_id=?", new String[]{String.valueOf(RouteId)});
        if (cursor12.getCount() == 0) {

        } else {
            cursor12.moveToFirst();
            Route_bus_id = cursor12.getString(cursor12.getColumnIndex("route_bus_ass_id"));
        }
        cursor12.close();


        // 12-hour time with AM/PM in English, for example "07:45 AM"; the URL encoding below sends
        // it as "07%3A45+AM".
        DateFormat tm = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        String Time = tm.format(new Date()).toString();

        String Pick_Start = "0", Pick_End = "0", Drop_Start = "0", Drop_End = "0";
        // A pickup start replaces BusTimings with one row holding only Pick_Start. A drop start
        // keeps Pick_Start and Pick_End from the existing row and sets Drop_Start, so after a
        // pickup at 07:45 AM and a drop at 01:30 PM both start times are posted. Times not set are
        // the string "0".
        if (TripType.equalsIgnoreCase("Pick Up")) {
            db.delete("BusTimings", null, null);
            Pick_Start = Time;
            Pick_End = "0";
            Drop_Start = "0";
            Drop_End = "0";
            ContentValues cv = new ContentValues();
            cv.put("Pick_Start", Pick_Start);
            cv.put("Pick_End", Pick_End);
            cv.put("Drop_Start", Drop_Start);
            cv.put("Drop_End", Drop_End);
            db.insert("BusTimings", null, cv);
        } else {
            Cursor cursorBus = db.rawQuery("SELECT * FROM BusTimings", null);
            if (cursorBus.getCount() == 0) {

            } else {
                cursorBus.moveToFirst();
                Pick_Start = cursorBus.getString(cursorBus.getColumnIndex("Pick_Start"));
                Pick_End = cursorBus.getString(cursorBus.getColumnIndex("Pick_End"));
            }
            cursorBus.close();

            Drop_Start = Time;
            Drop_End = "0";
            ContentValues cv = new ContentValues();
            cv.put("Pick_Start", Pick_Start);
            cv.put("Pick_End", Pick_End);
            cv.put("Drop_Start", Drop_Start);
            cv.put("Drop_End", Drop_End);

            Cursor cursor55 = db.rawQuery("SELECT * FROM BusTimings", null);
            if (cursor55.getCount() == 0) {

                // Inserts when no pickup ever created a row, otherwise overwrites the single
                // existing row.
                db.insert("BusTimings", null, cv);
            } else {

                db.update("BusTimings", cv, null, null);

            }
            cursor55.close();

        }


        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("route_bus_ass_id", Route_bus_id);
            jsonObject.put("date", Today);
            jsonObject.put("pickup_start_time", URLEncoder.encode(Pick_Start, "UTF-8"));
            jsonObject.put("pickup_end_time", URLEncoder.encode(Pick_End, "UTF-8"));
            jsonObject.put("drop_start_time", URLEncoder.encode(Drop_Start, "UTF-8"));
            // drop_end_time is always "0" when sent from here.
            jsonObject.put("drop_end_time", URLEncoder.encode("0", "UTF-8"));
            String input = jsonObject.toString();
            String Arrival_Departure = cc.oKHttpPost("ArrivalDeparture_api/addArrivalDeparture", input);
            if (Arrival_Departure != null) {
                try {
                    JSONObject mainJson = new JSONObject(Arrival_Departure);
                    if (mainJson.getString("responsecode").equals("1")) {
                        ContentValues cv = new ContentValues();
                        cv.put("Date", Today);
                        cv.put("Trip_type", TripType);
                        cv.put("route_id", RouteId);
                        cv.put("Status", "Send");
                        db.insert("ArrivalStatus", null, cv);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Middle step of the start chain: after retrieveStudentDetails it fetches whether arrival or
     * departure is already marked on the server, then hands over to DownloadFileAsync, which ends
     * in startTrip.
     */
    private class RetrieveArrivalMarkedStatus extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(getResources().getString(R.string.pleasewait));
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                getArrivalStatus();
            } catch (Exception ex) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            closeProgressbars();
            new DownloadFileAsync().execute();

        }
    }

    /**
     * Background helper for RetrieveArrivalMarkedStatus. It turns the TRIP_TYPE row into trip code
     * "1" or "2", finds that route's route_bus_ass_id and stores the server's responsecode in
     * Arrival_Departure_Marked; startTrip treats "1" as already marked. A null response leaves the
     * field unchanged and shows the slow-internet alert.
     */
    private void getArrivalStatus() {
        try {
            String TripTypeString = "";
            String TripTypeNum = "";
            String Route_bus_id = "";
            String RouteId = "";
            Cursor cursor34 = db.rawQuery("SELECT * FROM TRIP_TYPE", null);
            if (cursor34.getCount() == 0) {

            } else {
                cursor34.moveToFirst();

                TripTypeString = cursor34.getString(cursor34.getColumnIndex("TripType"));

            }
            cursor34.close();

            Cursor cursor = db.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
            if (cursor.getCount() == 0) {

            } else {
                cursor.moveToFirst();
                if (TripTypeString.equalsIgnoreCase("Pick Up")) {
                    TripTypeNum = "1";
                    PICKROUTE = cursor.getString(cursor.getColumnIndex("PICKROUTE"));
                    RouteId = PICKROUTE;
                } else {
                    TripTypeNum = "2";
                    DROPROUTE = cursor.getString(cursor.getColumnIndex("DROPROUTE"));
                    RouteId = DROPROUTE;
                }

                Cursor cursor12 = db.rawQuery("SELECT * FROM DriverRoute WHERE route_id=?", new String[]{String.valueOf(RouteId)});
                if (cursor12.getCount() == 0) {

                } else {
                    cursor12.moveToFirst();
                    Route_bus_id = cursor12.getString(cursor12.getColumnIndex("route_bus_ass_id"));
                }
                cursor12.close();
            }
            cursor.close();


            // Unlike most requests here, the trip code is sent as the number "1" or "2", derived
            // from the stored "Pick Up" or "Drop" text.
            String Responce = new Jsonfunctions().makeServiceCall(Config.ip + "ArrivalDeparture_api/arrivalDepartureStatus/route_bus_ass_id/" + Route_bus_id + "/trip_type/" + TripTypeNum, Jsonfunctions.GET);
            if (Responce != null) {
                try {
                    JSONObject mainJsonStatus = new JSONObject(Responce);
                    Arrival_Departure_Marked = mainJsonStatus.getString("responsecode");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                cc.showAlertWithTitle(getResources().getString(R.string.slow_internet), getResources().getString(R.string.slow_internet));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reports whether StudentLocationDetails already holds a row for this user_id;
     * retrieveStudentDetails calls it before each insert.
     */
    private boolean CheckIfStudentExists(String StudentId) {
        boolean Found = false;
        Cursor cur = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE user_id=?", new String[]{String.valueOf(StudentId)});
        if (cur.getCount() == 0) {
            Found = false;
            cur.close();
        } else {
            cur.close();
            Found = true;
        }
        return Found;
    }

    /**
     * Only REQUEST_LOCATION is handled. Declining location shows an alert whose OK builds and
     * connects a new client, so onConnected checks the settings again and re-prompts; this repeats
     * until location is enabled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        switch (requestCode) {
            // Check for the integer request code originally supplied to startResolutionForResult().
            case REQUEST_LOCATION:
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        // All required changes were successfully made
                        Toast.makeText(HomeActivity.this, "Location enabled by user!", Toast.LENGTH_LONG).show();
                        break;
                    }
                    case Activity.RESULT_CANCELED: {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(HomeActivity.this);
                        alertDialog.setTitle(getResources().getString(R.string.Alert));
                        alertDialog.setMessage(getResources().getString(R.string.on_gps));
                        alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A new client is built instead of reconnecting the old one; the
                                // old field value is simply replaced.
                                mGoogleApiClient = new GoogleApiClient.Builder(HomeActivity.this)
                                        .addApi(LocationServices.API)
                                        .addConnectionCallbacks(HomeActivity.this)
                                        .addOnConnectionFailedListener(HomeActivity.this).build();
                                mGoogleApiClient.connect();
                            }
                        });
                        alertDialog.setIcon(R.mipmap.alert);
                        alertDialog.create().show();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
        }
    }


    /**
     * Sends the driver's check-in once per day. If no 'Sent' row exists for Today and this driver,
     * the table is emptied, a row with the current 24-hour time is stored and the attendance is
     * posted. The row is written before the post, so a post that fails is not repeated that day;
     * the reply is only parsed.
     */
    public void markdriverAttendance() {
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM DriverAttendance WHERE Date=? AND DriverId=? AND Status='Sent'",
                    new String[]{Today, String.valueOf(DRIVER_ID)});
            if (cursor.getCount() == 0) {
                DateFormat tm = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
                String InTime = tm.format(new Date()).toString();
                // Emptying first keeps DriverAttendance to the single row for today.
                db.delete("DriverAttendance", null, null);
                ContentValues cv = new ContentValues();
                cv.put("Date", Today);
                cv.put("DriverId", DRIVER_ID);
                cv.put("InTime", InTime);
                cv.put("Status", "Sent");
                db.insert("DriverAttendance", null, cv);
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("att_date", Today);
                    jsonObject.put("emp_id", DRIVER_ID);
                    jsonObject.put("in_status", "1");
                    jsonObject.put("in_time", URLEncoder.encode(InTime, "UTF-8"));
                    jsonObject.put("out_status", "0");
                    jsonObject.put("out_time", "0");
                    String input = jsonObject.toString();
                    String UserResponce = cc.oKHttpPost("Attendance_api/staffAttendance", input);
                    if (UserResponce != null) {
                        try {
                            new JSONObject(UserResponce);
                        } catch (JSONException e) {

                            e.printStackTrace();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

            cursor.close();
        } catch (Exception ex) {

        }
    }

    /**
     * Refreshes DefaultStudentDetail for every assigned route, one getDefaultStudents call per
     * DriverRoute row, then records today as resetDate so the next download is due in 30 days. The
     * date is written whatever each route's download returned.
     */
    class DownloadDefaultStudents extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(getResources().getString(R.string.download_default));
        }


        @Override
        protected Object doInBackground(Object[] params) {

            // Emptied first so routes no longer assigned leave no rows; each getDefaultStudents
            // call only inserts.
            db.delete("DefaultStudentDetail", null, null);

            Cursor cursor22 = db.rawQuery("SELECT * FROM DriverRoute", null);
            if (cursor22.getCount() == 0) {

            } else {
                cursor22.moveToFirst();

                do {
                    // Each DriverRoute row carries its own trip type, so a driver with a pickup
                    // and a drop route gets both lists in one pass.
                    String Route_bus_id = cursor22.getString(cursor22.getColumnIndex("route_bus_ass_id"));
                    String RouteId = cursor22.getString(cursor22.getColumnIndex("route_id"));
                    String TripType = cursor22.getString(cursor22.getColumnIndex("trip_type"));
                    getDefaultStudents(RouteId, Route_bus_id, TripType);
                } while (cursor22.moveToNext());
            }
            cursor22.close();
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            closeProgressbars();
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String date = df.format(Calendar.getInstance().getTime());


            sharedpreferences.edit().remove(resetDate).apply();
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString(resetDate, date);
            editor.apply();


        }
    }

    /**
     * Same download as DownloadDefaultStudents, used after a reset; when done it restarts
     * HomeActivity so the screen reloads with the cleared tables and fresh stop data.
     */
    class DownloadDefaultStudentsAfterReset extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(getResources().getString(R.string.download_default));
        }


        @Override
        protected Object doInBackground(Object[] params) {

            db.delete("DefaultStudentDetail", null, null);

            Cursor cursor22 = db.rawQuery("SELECT * FROM DriverRoute", null);
            if (cursor22.getCount() == 0) {

            } else {
                cursor22.moveToFirst();

                do {
                    String Route_bus_id = cursor22.getString(cursor22.getColumnIndex("route_bus_ass_id"));
                    String RouteId = cursor22.getString(cursor22.getColumnIndex("route_id"));
                    String TripType = cursor22.getString(cursor22.getColumnIndex("trip_type"));
                    getDefaultStudents(RouteId, Route_bus_id, TripType);
                } while (cursor22.moveToNext());
            }
            cursor22.close();
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            closeProgressbars();
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String date = df.format(Calendar.getInstance().getTime());

            sharedpreferences.edit().remove(resetDate).apply();
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString(resetDate, date);
            editor.apply();


            Intent intent = new Intent(HomeActivity.this,HomeActivity.class);
            startActivity(intent);
            finish();

        }
    }

    /**
     * Downloads one route's stops into DefaultStudentDetail. A drop route starts with a school row
     * (user_id "0", coordinates from SCHOOLLOC, no stop_number). Every returned stop follows, then
     * a pickup route ends with another school row and a drop route with a home row (user_id "-1").
     * A SCHOOLLOC without a comma throws on SPLIT[1], and the outer catch drops the rest of that
     * route.
     */
    private void getDefaultStudents(String RouteId, String Route_bus_id, String TripType) {
        // Each route counts its own stops for its end row's stop_number.
        studentCount = 0;
        try {
            String Responce = new Jsonfunctions().makeServiceCall(Config.ip + "GetRouteDetails_api/getRouteByDriver/driver_id/" + DRIVER_ID + "/trip_type/" + TripType + "/route_bus_ass_id/" + Route_bus_id, Jsonfunctions.GET);
            if (Responce != null) {
                try {
                    JSONObject mainJsonObject = new JSONObject(Responce);
                    DefaultResponse = mainJsonObject.getString("responsecode");
                    if (mainJsonObject.getString("responsecode").equals("1")) {
                        // Trip type "2" is a drop route, whose list begins at the school before
                        // the student stops.
                        if (TripType.equals("2")) {
                            String[] SPLIT = SCHOOLLOC.split(",");
                            String Latitude = SPLIT[0];
                            String Langitude = SPLIT[1];
                            ContentValues cv = new ContentValues();
                            cv.put("user_id", "0");
                            cv.put("student_name", getResources().getString(R.string.school_name));
                            cv.put("latitude", Latitude);
                            cv.put("langitude", Langitude);
                            cv.put("route_id", RouteId);
                            db.insert("DefaultStudentDetail", null, cv);
                        }
                        JSONArray jArray = mainJsonObject.getJSONArray("result_arr");
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject TemData = jArray.getJSONObject(i);
                            // assigned_to holds the user id and user type joined by "-"; for
                            // example "57-2" stores user_id 57 and user_type 2. A value without
                            // "-" throws on SPLIT[1], ending this route's loop.
                            String[] SPLIT = TemData.getString("assigned_to").split("-");

                            ContentValues cv = new ContentValues();
                            cv.put("route_id", RouteId);
                            // Arabic shows stop_name whenever it has real text. Other languages
                            // use english_name, falling back to stop_name when english_name is
                            // empty, JSON null or the text "null". getString on a JSON null yields
                            // the text "null", which these checks also catch.
                            if (Lang.equalsIgnoreCase("ar") && !TemData.getString("stop_name").equals("") && !TemData.isNull("stop_name") && !TemData.getString("stop_name").equalsIgnoreCase("null")) {
                                cv.put("student_name", TemData.getString("stop_name"));
                                Log.e("SavedName", TemData.getString("stop_name"));
                            } else {
                                if (TemData.getString("english_name").equals("") || TemData.isNull("english_name") || TemData.getString("english_name").equalsIgnoreCase("null")) {
                                    cv.put("student_name", TemData.getString("stop_name"));
                                    Log.e("SavedName ELSE", TemData.getString("stop_name"));
                                } else {
                                    cv.put("student_name", TemData.getString("english_name"));
                                    Log.e("SavedName", TemData.getString("english_name"));
                                }
                            }
                            cv.put("stope_time",TemData.getString("stop_time"));

                            cv.put("user_id", SPLIT[0]);
                            cv.put("user_type", SPLIT[1]);

                            // Coordinates that are empty, JSON null, "(null)" or not a number are
                            // stored as "0.00"; the parsed double only validates the text, and the
                            // original string is what gets stored. startFloating later treats
                            // "0.00" as a stop without a location.
                            if (TemData.getString("latitude").equals("") || TemData.isNull("latitude") || TemData.getString("latitude").equals("(null)")) {
                                cv.put("latitude", "0.00");
                            } else {
                                try {
                                    double Lat = Double.parseDouble(TemData.getString("latitude"));
                                    cv.put("latitude", TemData.getString("latitude"));
                                    Log.e("Latitude", TemData.getString("latitude"));
                                } catch (NumberFormatException ex) {
                                    cv.put("latitude", "0.00");
                                    Log.e("Latitude", "0.00");
                                }
                            }


                            if (TemData.getString("langitude").equals("") || TemData.isNull("langitude") || TemData.getString("langitude").equals("(null)")) {
                                cv.put("langitude", "0.00");
                            } else {
                                try {
                                    double Lag = Double.parseDouble(TemData.getString("langitude"));
                                    cv.put("langitude", TemData.getString("langitude"));
                                    Log.e("langitude", TemData.getString("langitude"));
                                } catch (NumberFormatException ex) {
                                    cv.put("langitude", "0.00");
                                    Log.e("Latitude", "0.00");
                                }
                            }


                            // Both ETAs are kept for every stop whatever the route's trip type, so
                            // the same row can serve either direction.
                            cv.put("pickup_eta", TemData.getString("pickup_eta"));
                            cv.put("drop_eta", TemData.getString("drop_eta"));
                            if (TemData.getString("photo").equals("") || TemData.isNull("photo") || TemData.getString("photo").equalsIgnoreCase("null")) {
                                cv.put("photo", "");
                            } else {
                                cv.put("photo", TemData.getString("photo"));
                            }

                            if (TemData.getString("first_name").equals("") || TemData.isNull("first_name") || TemData.getString("first_name").equalsIgnoreCase("null")) {
                                cv.put("first_name", "");
                            } else {
                                cv.put("first_name", TemData.getString("first_name"));
                            }

                            if (TemData.getString("middle_name").equals("") || TemData.isNull("middle_name") || TemData.getString("middle_name").equalsIgnoreCase("null")) {
                                cv.put("middle_name", "");
                            } else {
                                cv.put("middle_name", TemData.getString("middle_name"));
                            }

                            if (TemData.getString("last_name").equals("") || TemData.isNull("last_name") || TemData.getString("last_name").equalsIgnoreCase("null")) {
                                cv.put("last_name", "");
                            } else {
                                cv.put("last_name", TemData.getString("last_name"));
                            }

                            cv.put("door_number", TemData.getString("door_number"));
                            cv.put("Street_Name", TemData.getString("Street_Name"));
                            cv.put("Area", TemData.getString("Area"));
                            cv.put("contact_num", TemData.getString("contact_num"));
                            cv.put("Landmark", TemData.getString("Landmark"));


                            // landmark_img is optional: a missing key or empty value stores "",
                            // which DownloadFileAsync skips.
                            if (TemData.has("landmark_img")) {
                                if(TemData.getString("landmark_img").equals("")){
                                    cv.put("landmark_img", "");
                                }else{
                                    cv.put("landmark_img", TemData.getString("landmark_img"));
                                }

                            } else {
                                cv.put("landmark_img", "");
                            }

                            // getInt throws when stop_number is missing or not numeric, ending
                            // this route's loop with the rows inserted so far kept.
                            cv.put("stop_number", TemData.getInt("stop_number"));
                            cv.put("cluster", TemData.getString("cluster"));


                            // studentCount counts this route's stops only. With route A holding
                            // 5 stops and then route B holding 3, B's closing school or home stop
                            // gets number 4.
                            studentCount = studentCount + 1;
                            db.insert("DefaultStudentDetail", null, cv);


                        }

                        // Closing row numbering: if this route returned 8 stops, studentCount is 8
                        // and the school (pickup) or home (drop) row gets stop_number 9.
                        if (TripType.equals("1")) {

                            String[] SPLIT = SCHOOLLOC.split(",");
                            String Latitude = SPLIT[0];
                            String Langitude = SPLIT[1];
                            ContentValues cv = new ContentValues();
                            cv.put("user_id", "0");
                            cv.put("student_name", getResources().getString(R.string.school_name));
                            cv.put("latitude", Latitude);
                            cv.put("langitude", Langitude);
                            cv.put("route_id", RouteId);
                            cv.put("stop_number", studentCount + 1);
                            db.insert("DefaultStudentDetail", null, cv);

                        } else {
                            // ending_point is read into the HomeLoc field; when no DriverRoute row
                            // matches, HomeLoc keeps the value from the previous route processed.
                            // An empty ending point falls back to the school coordinates.
                            Cursor cursor23 = db.rawQuery("SELECT * FROM DriverRoute WHERE route_id=?", new String[]{String.valueOf(RouteId)});
                            if (cursor23.getCount() == 0) {

                            } else {
                                cursor23.moveToFirst();
                                HomeLoc = cursor23.getString(cursor23.getColumnIndex("ending_point"));
                            }
                            cursor23.close();

                            if (HomeLoc.equals("")) {
                                String[] SPLIT = SCHOOLLOC.split(",");
                                String Latitude = SPLIT[0];
                                String Langitude = SPLIT[1];
                                ContentValues cv = new ContentValues();
                                cv.put("user_id", "-1");
                                cv.put("student_name", getResources().getString(R.string.home));
                                cv.put("latitude", Latitude);
                                cv.put("langitude", Langitude);
                                cv.put("stop_number", studentCount + 1);
                                cv.put("route_id", RouteId);
                                db.insert("DefaultStudentDetail", null, cv);
                            } else {
                                String[] SPLIT = HomeLoc.split(",");
                                String Latitude = SPLIT[0];
                                String Langitude = SPLIT[1];
                                ContentValues cv = new ContentValues();
                                cv.put("user_id", "-1");
                                cv.put("student_name", getResources().getString(R.string.home));
                                cv.put("latitude", Latitude);
                                cv.put("langitude", Langitude);
                                cv.put("route_id", RouteId);
                                cv.put("stop_number", studentCount + 1);
                                db.insert("DefaultStudentDetail", null, cv);
                            }
                        }


                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A null response shows the slow-internet alert through cc and inserts nothing for
                // this route.
                cc.showAlertWithTitle(getResources().getString(R.string.slow_internet), getResources().getString(R.string.slow_internet));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Last download step: fetches each stop's student photo and landmark image into Config.ImgPath
     * and Config.LandImgPath when the file is not already there, then calls startTrip. Each file
     * has its own try, so one failed download does not stop the others.
     */
    class DownloadFileAsync extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(getResources().getString(R.string.donload_image));
            // The folders are created on the UI thread before the background loop; mkdir creates
            // only the last path segment, so parent directories must already exist.
            File imagesFolder = new File(Config.ImgPath);
            File LandimagesFolder = new File(Config.LandImgPath);
            if (!imagesFolder.exists()) {
                imagesFolder.mkdir();
            }
            if (!LandimagesFolder.exists()) {
                LandimagesFolder.mkdir();
            }
        }

        @Override
        protected String doInBackground(String... aurl) {
            try {
                Cursor cursor = db.rawQuery("SELECT * FROM StudentLocationDetails", null);
                if (cursor.getCount() == 0) {

                } else {
                    cursor.moveToFirst();
                    // rowCount is the number of stops, used as the divisor for the progress value
                    // below.
                    int rowCount = cursor.getCount();
                    do {
                        String photo = cursor.getString(cursor.getColumnIndex("photo"));
                        String landmark_img = cursor.getString(cursor.getColumnIndex("landmark_img"));
                        File photoFilec = null;
                        // A download is tried only for a non-empty name with no file of that name
                        // on disk yet, so images already saved are never fetched again; the
                        // literal text "null" is also skipped.
                        if (photo != null && !photo.equals("") && !photo.isEmpty()) {
                            photoFilec = new File(Config.ImgPath + photo);
                        }

                        File landpFilec = null;

                        if (landmark_img != null && !landmark_img.equals("") && !landmark_img.isEmpty()) {
                            landpFilec = new File(Config.LandImgPath + landmark_img);
                        }
                        if (photoFilec != null && !photoFilec.exists()) {
                            if (photo.equals("null") || photo.equals("") || photo.equals(null)) {

                            } else {
                                File folder = new File(Config.ImgPath);
                                if (!folder.exists()) {
                                    folder.mkdir();
                                }
                                try {
                                    // resolveInside returns null for names that would land outside
                                    // the folder, and such names are not downloaded.
                                    File outFile = resolveInside(folder, photo);
                                    if (outFile != null) {
                                        URL url = new URL(Config.student_image_ip + photo);
                                        URLConnection connection = url.openConnection();
                                        connection.connect();
                                        InputStream input = new BufferedInputStream(url.openStream());
                                        OutputStream output = new FileOutputStream(outFile);

                                        byte data[] = new byte[1024];
                                        long total = 0;
                                        int count;
                                        while ((count = input.read(data)) != -1) {
                                            total += count;
                                            publishProgress("" + (int) ((total * 100) / rowCount));
                                            output.write(data, 0, count);
                                        }
                                        output.flush();
                                        output.close();
                                        input.close();
                                    }
                                } catch (Exception ex) {

                                }
                            }

                        }
                        if (landpFilec != null && !landpFilec.exists()) {
                            if (landmark_img.equals("null") || landmark_img.equals("") || landmark_img.equals(null)) {

                            } else {
                                File folder = new File(Config.LandImgPath);
                                if (!folder.exists()) {
                                    folder.mkdir();
                                }
                                try {
                                    File outFile = resolveInside(folder, landmark_img);
                                    if (outFile != null) {
                                        URL url = new URL(Config.landmark_image_ip + landmark_img);
                                        URLConnection connection = url.openConnection();
                                        connection.connect();
                                        InputStream input = new BufferedInputStream(url.openStream());
                                        OutputStream output = new FileOutputStream(outFile);

                                        byte data[] = new byte[1024];
                                        long total = 0;
                                        int count;
                                        while ((count = input.read(data)) != -1) {
                                            total += count;
                                            publishProgress("" + (int) ((total * 100) / rowCount));
                                            output.write(data, 0, count);
                                        }
                                        output.flush();
                                        output.close();
                                        input.close();
                                    }
                                } catch (Exception ex) {

                                }
                            }

                        }

                    } while (cursor.moveToNext());

                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String unused) {
            closeProgressbars();
            // Runs on the UI thread after all downloads; startTrip then chooses between the
            // trip-complete alert and starting the trip.
            startTrip();

        }
    }


    /**
     * Returns the file for name inside base, or null if its canonical path leaves base. A
     * separator is added to the base path before the prefix test so a sibling folder sharing the
     * prefix fails: with base /data/imgs, "../x.jpg" resolves to /data/x.jpg and is rejected, and
     * /data/imgs2/x.jpg does not start with "/data/imgs/". getCanonicalPath can throw IOException,
     * which the callers catch.
     */
    private static File resolveInside(File base, String name) throws IOException {
        File target = new File(base, name);
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
            return null;
        }
        return target;
    }

    /**
     * Keeps the loaded animation in startAnimation so the Start click handler can cancel it.
     */
    public void startBlinkingAnimation(View view) {
        startAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blinking_animation);
        view.startAnimation(startAnimation);
    }

    /**
     * Compares the installed versionCode with the version_code the server lists for this app; when
     * several entries come back the last one wins. Example: server "12" parses to 12.0 and
     * installed 11 is lower, so the update alert appears; an equal or higher installed version
     * shows nothing.
     */
    private class GetVersionCode extends AsyncTask {

        Double newVersion= null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            String Responce = new Jsonfunctions().makeServiceCall(Config.ip + "Settings_api/latestVersion/For/driver/os/1/branch_id/44", Jsonfunctions.GET);
            if (Responce != null) {
                try {
                    JSONObject mainjson = new JSONObject(Responce);
                    JSONArray jarray = mainjson.getJSONArray("result_arr");
                    updateresponse = mainjson.getString("responsecode");
                    for (int i = 0; i < jarray.length(); i++) {
                        JSONObject jsonObject = jarray.getJSONObject(i);
                        newVersion = Double.parseDouble(jsonObject.getString("version_code"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            PackageInfo pInfo = null;
            try {
                // Looking up this app's own package normally succeeds; if it fails pInfo stays
                // null and no alert is shown.
                pInfo = HomeActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }


            // Both values must be known; a failed fetch or package lookup shows no alert.
            if (newVersion != null && pInfo != null && pInfo.versionCode < newVersion) {
                showAlertForUpdate();
            }
        }

    }

    /**
     * Blocking update prompt, not cancelable, with a single button. The button opens this app's
     * store page through the market scheme and falls back to the web store page when no app
     * handles that scheme. The dialog is kept in dialog1, replacing any route picker held there.
     */
    public void showAlertForUpdate() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(HomeActivity.this);
        alertDialog.setCancelable(false);
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.update_app_ui, null);
        Button updateBtn = dialogLayout.findViewById(R.id.updatebtn);

        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String appPackageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));

                }
                dialog1.cancel();
            }

        });


        alertDialog.setView(dialogLayout);
        dialog1 = alertDialog.create();
        dialog1.show();
        dialog1.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Posts a sync-status record for this driver with table_name "2" and user_type "driver"; the
     * reply is parsed only so malformed JSON gets logged.
     */
    public void sendSyncStat() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", DRIVER_ID);
            jsonObject.put("table_name", "2");
            jsonObject.put("user_type", "driver");
            String input = jsonObject.toString();
            String SyncResponce = cc.oKHttpPost("GetRouteDetails_api/updateSyncStatus", input);
            if (SyncResponce != null) {
                try {
                    new JSONObject(SyncResponce);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Password-gated reset of today's trip. Config.Matrix is cleared when the dialog opens. A
     * password equal to Config.Password, compared case-sensitively, starts resetData when online
     * and clears Arrival_Departure_Marked, so startTrip no longer shows trip complete from the old
     * status; a wrong password closes the dialog with a toast.
     */
    public void PasswordPopUp() {
        Config.Matrix = "";
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(HomeActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.password_alert, null);
        final EditText Code = dialogLayout.findViewById(R.id.codeEdit);
        Button codeIn = dialogLayout.findViewById(R.id.codeSubmit);
        Button cancelSubmit = dialogLayout.findViewById(R.id.cancelSubmit);
        codeIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String passWord = Code.getText().toString();
                // Dismissing happens after the task is queued, in both the online and offline
                // branches.
                if (passWord.equals(Config.Password)) {
                    if (cc.isOnline() == true) {
                        new resetData().execute();
                        Arrival_Departure_Marked = "";
                    } else {
                        cc.showAlertForInternet();
                    }
                    passwordDialog.dismiss();
                } else {
                    Toast.makeText(HomeActivity.this, getResources().getString(R.string.wrong_password), Toast.LENGTH_SHORT).show();
                    passwordDialog.dismiss();
                }
            }
        });
        cancelSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordDialog.dismiss();
            }
        });

        alertDialog.setView(dialogLayout);
        passwordDialog = alertDialog.create();
        passwordDialog.show();
    }

    /**
     * Password-gated logout: deletes the login and daily trip tables, drops resetDate so the next
     * login downloads default stops again, deletes every file directly inside Config.ImgPath and
     * closes all activities in the task. Landmark images in Config.LandImgPath are left in place.
     */
    public void PasswordPopUpLogout() {
        Config.Matrix = "";
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(HomeActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.password_alert, null);
        final EditText Code = dialogLayout.findViewById(R.id.codeEdit);
        Button codeIn = dialogLayout.findViewById(R.id.codeSubmit);
        Button cancelSubmit = dialogLayout.findViewById(R.id.cancelSubmit);
        codeIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String passWord = Code.getText().toString();
                if (passWord.equals(Config.Password)) {
                    // Without DRIVER_LOGIN rows, the next onCreate sends the driver to the login
                    // screen.
                    db.delete("DRIVER_LOGIN", null, null);
                    db.delete("TRIP_TYPE", null, null);

                    db.delete("DriverAttendance", null, null);
                    db.delete("ArrivalStatus", null, null);
                    db.delete("Trip_Status", null, null);
                    db.delete("CompleteAttendance", null, null);
                    sharedpreferences.edit().remove(resetDate).apply();
                    File dir = new File(Config.ImgPath);
                    if (dir.isDirectory()) {
                        String[] children = dir.list();
                        for (int i = 0; i < children.length; i++) {
                            new File(dir, children[i]).delete();
                        }
                    }
                    finish();
                    finishAffinity();
                    passwordDialog.dismiss();
                } else {
                    Toast.makeText(HomeActivity.this, getResources().getString(R.string.wrong_password), Toast.LENGTH_SHORT).show();
                    passwordDialog.dismiss();
                }
            }
        });
        cancelSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordDialog.dismiss();
            }
        });

        alertDialog.setView(dialogLayout);
        passwordDialog = alertDialog.create();
        passwordDialog.show();
    }

    /**
     * Sets Config.Matrix to "3", "4" or "5" from the chosen radio button and closes; the dialog is
     * not cancelable, so one of them must be picked.
     */
    public void showMatrixAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(HomeActivity.this);
        alertDialog.setCancelable(false);
        View dialogLayout = getLayoutInflater().inflate(R.layout.matrix_alert, null);
        RadioButton radio3col = dialogLayout.findViewById(R.id.radio3col);
        RadioButton radio4col = dialogLayout.findViewById(R.id.radio4col);
        RadioButton radio5col = dialogLayout.findViewById(R.id.radio5col);
        radio3col.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Config.Matrix = "3";
                matrixDialog.dismiss();
            }
        });
        radio4col.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Config.Matrix = "4";
                matrixDialog.dismiss();
            }
        });
        radio5col.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Config.Matrix = "5";
                matrixDialog.dismiss();
            }
        });

        alertDialog.setView(dialogLayout);
        matrixDialog = alertDialog.create();
        matrixDialog.show();
    }

    /**
     * Runs the server-side reset for this driver, then the local one. After clearing,
     * DownloadDefaultStudentsAfterReset refreshes stop data and restarts home.
     * StudentLocationDetails is not among the tables cleared here.
     */
    private class resetData extends AsyncTask {
        String response1;
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(getResources().getString(R.string.reset));
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            try {
                // response1 starts as "1", so when the request returns null the local tables are
                // still cleared; only a parsed code other than "1" shows the failure toast.
                response1 = "1";
                String Responce = new Jsonfunctions().makeServiceCall(Config.ip + "Attendance_api/deleteBusAttendance/driver_id/" + DRIVER_ID, Jsonfunctions.GET);
                if (Responce != null) {
                    try {
                        JSONObject mainJson = new JSONObject(Responce);
                        response1 = mainJson.getString("responsecode");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception ex) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            super.onPostExecute(o);
            closeProgressbars();
            try {
                // Local trip tables are cleared only after the server call has finished, so a new
                // trip starts from an empty local state.
                if (response1.equals("1")) {
                    db.delete("DriverAttendance", null, null);
                    db.delete("ArrivalStatus", null, null);
                    db.delete("Trip_Status", null, null);
                    db.delete("TRIP_TYPE", null, null);
                    db.delete("CompleteAttendance", null, null);

                    db.delete("BusTimings", null, null);
                    db.delete("LocationChanged", null, null);

                    new DownloadDefaultStudentsAfterReset().execute();
                } else {
                    Toast.makeText(HomeActivity.this, "UNABLE TO RESET", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sets the locale on the app's shared Resources configuration, so getResources().getString
     * calls after it return the chosen language; views already inflated keep their text until it
     * is set again.
     */
    public void setLocale(String lang) {
        myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);

    }

    /**
     * Reports a breakdown with status "2" and the branch id from PreferenceManager. success_status
     * becomes 1 only for responsecode "1"; a null reply, a parse error or any other code shows the
     * failure toast.
     */
    private class sendBreakDownAlertToServer extends AsyncTask<Void, Void, Void> {
        String Response;
        int success_status = 0;
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            showProgressDialog(getResources().getString(R.string.breakdown_alert_admin));
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                // DRIVER_ID is placed in the bus_id segment of this request.
                String Responcee = new Jsonfunctions().makeServiceCall(Config.ip + "BusCoordinates_api/recordBusBreakdown/bus_id/" + DRIVER_ID + "/status/" + "2" + "/branch_id/" + pf.getBranch_id(), Jsonfunctions.GET);
                if (Responcee != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(Responcee);
                        Response = jsonObject.getString("responsecode");
                        if (Response.equals("1")) {
                            success_status = 1;
                        } else {

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            closeProgressbars();
            if (success_status == 1) {
                Toast.makeText(HomeActivity.this, getResources().getString(R.string.breakdown_alert_success), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(HomeActivity.this, getResources().getString(R.string.breakdown_alert_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Background step of SendArrivalDepartureToServer: calls the near-alert trigger for the
     * current route, trip code, driver and academic year id and keeps the responsecode in
     * response. The academic id comes from what GetAcademicId saved through PreferenceManager.
     */
    private void sendEtaToParent() {
        try {
            String RouteId = "";
            String tripTypeNum = "";
            String Route_bus_id = "";
            Cursor cursor34 = db.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
            if (cursor34.getCount() == 0) {

            } else {
                cursor34.moveToFirst();
                if (TRIP_TYPE.equalsIgnoreCase("Pick Up")) {
                    PICKROUTE = cursor34.getString(cursor34.getColumnIndex("PICKROUTE"));
                    RouteId = PICKROUTE;
                    tripTypeNum = "1";
                } else {
                    DROPROUTE = cursor34.getString(cursor34.getColumnIndex("DROPROUTE"));
                    RouteId = DROPROUTE;
                    tripTypeNum = "2";
                }

            }

            cursor34.close();

            Cursor cursor = db.rawQuery("SELECT * FROM DriverRoute WHERE route_id=?", new String[]{String.valueOf(RouteId)});
            if (cursor.getCount() == 0) {

            } else {
                cursor.moveToFirst();
                Route_bus_id = cursor.getString(cursor.getColumnIndex("route_bus_ass_id"));
            }
            cursor.close();
            // The trip code here is "1" for pickup and "2" otherwise, chosen from the TRIP_TYPE
            // field above.
            String Responce = new Jsonfunctions().makeServiceCall(Config.ip + "BusCoordinates_api/triggerNearAlert/route_bus_ass_id/" + Route_bus_id + "/trip_type/" + tripTypeNum + "/driver_id/" + DRIVER_ID + "/route_id/" + RouteId + "/ac_id/" + pf.getAcademic_id(), Jsonfunctions.GET);
            if (Responce != null) {
                try {
                    JSONObject jsonObject = new JSONObject(Responce);
                    response = jsonObject.getString("responsecode");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts the trip start, then runs the start logic. doInBackground calls postArrivalDeparture,
     * sendEtaToParent and markdriverAttendance in that order, each catching its own errors, so a
     * failure in one does not skip the next. onPostExecute then takes the first pending stop
     * exactly as startTrip does when the post was already made.
     */
    private class SendArrivalDepartureToServer extends AsyncTask {

        @Override
        protected void onPreExecute() {
            showProgressDialog(getResources().getString(R.string.starting_Trip));
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                postArrivalDeparture();
                sendEtaToParent();
                markdriverAttendance();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            closeProgressbars();
            try {
                // The stop list is read again after the posts, on the UI thread, because the
                // dialogs and services below must start from there.
                Cursor cursor1 = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);
                if (cursor1.getCount() == 0) {
                    Log.e("NoStudent3", "NoStudent3");
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(HomeActivity.this);
                    alertDialog.setTitle(getResources().getString(R.string.Alert));
                    alertDialog.setMessage(getResources().getString(R.string.trip_complete));
                    alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alertDialog.setIcon(R.mipmap.alert);
                    alertDialog.create().show();
                } else {
                    cursor1.moveToFirst();
                    String StudentId = cursor1.getString(cursor1.getColumnIndex("user_id"));
                    Config.firstAlertFlag = true;
                    String Latitude = cursor1.getString(cursor1.getColumnIndex("latitude"));
                    String Langitude = cursor1.getString(cursor1.getColumnIndex("langitude"));

                    int StudentStopNumber = cursor1.getInt(cursor1.getColumnIndex("stop_number"));
                    if (StudentStopNumber != 0) {
                        Config.Current_Student = StudentStopNumber;
                    } else {
                        Toast.makeText(HomeActivity.this, getResources().getString(R.string.school), Toast.LENGTH_SHORT).show();
                    }
                    if (TRIP_TYPE.equalsIgnoreCase("Pick Up")) {
                        SendLocationDataService.locationcheck = false;
                        Intent intent = new Intent(HomeActivity.this, SendLocationDataService.class);
                        ContextCompat.startForegroundService(HomeActivity.this, intent);
                        String coordinates = Latitude + "," + Langitude;
                        initFloating();
                    } else {
                        if (StudentId.equals("0")) {
                            Intent intent = new Intent(HomeActivity.this, SchoolLocationPopUpActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            SendLocationDataService.locationcheck = false;
                            Intent intent = new Intent(HomeActivity.this, SendLocationDataService.class);
                            ContextCompat.startForegroundService(HomeActivity.this, intent);

                            String coordinates = Latitude + "," + Langitude;
                            initFloating();
                        }
                    }
                }
                cursor1.close();
            } catch (Exception ex) {

            }
        }
    }

    /**
     * First step of the start chain. The constructor takes the trip code, "1" for pickup and "2"
     * for drop. The background part fetches absence and leave lists and, for drop, the absent
     * students and morning count; onPostExecute rebuilds StudentLocationDetails from
     * DefaultStudentDetail for that route and starts RetrieveArrivalMarkedStatus.
     */
    private class retrieveStudentDetails extends AsyncTask {
        String tripTypestatus;

        public retrieveStudentDetails(String tripTypestatus) {
            this.tripTypestatus = tripTypestatus;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(getResources().getString(R.string.retrieving_details));
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Cleared so a fetch that never parses leaves "" and onPostExecute takes the fallback
            // branch.
            StudentResponse = "";
            getAbsentAndLeaveLists(tripTypestatus);
            if (tripTypestatus.equals("2")) {
                getAbsentStudents();
                getTotalStudentInMorningCount();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            closeProgressbars();

            Answers.getInstance().logContentView(new ContentViewEvent()
                    .putContentName("Home Activity")
                    .putCustomAttribute("Trip Type", TRIP_TYPE)
                    .putCustomAttribute("Response", StudentResponse));

            // Only responsecode "1" merges absence and leave data into the stop list.
            if (StudentResponse.equals("1")) {

                String toSpeech = getResources().getString(R.string.donload_complete);
                // textToSpeech is created in onCreate and onResume. speak only has effect once
                // its init callback has run.
                textToSpeech.speak(toSpeech, TextToSpeech.QUEUE_FLUSH, null);

                // The stop list is rebuilt from scratch for the chosen route each time.
                db.delete("StudentLocationDetails", null, null);
                String RouteId = "";
                Cursor cursor34 = db.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
                if (cursor34.getCount() == 0) {

                } else {
                    cursor34.moveToFirst();

                    if (tripTypestatus.equals("1")) {
                        PICKROUTE = cursor34.getString(cursor34.getColumnIndex("PICKROUTE"));
                        RouteId = PICKROUTE;
                    } else {
                        DROPROUTE = cursor34.getString(cursor34.getColumnIndex("DROPROUTE"));
                        RouteId = DROPROUTE;
                    }
                }
                cursor34.close();
                // One ContentValues is reused for every row; each put overwrites its key, and a
                // key not put for a row keeps its value from the previous row.
                ContentValues cv = new ContentValues();
                Cursor cursor23 = db.rawQuery("SELECT * FROM DefaultStudentDetail WHERE route_id =?", new String[]{String.valueOf(RouteId)});
                if (cursor23.getCount() == 0) {
                } else {
                    cursor23.moveToFirst();
                    do {
                        cv.put("student_name", cursor23.getString(cursor23.getColumnIndex("student_name")));
                        cv.put("stope_time", cursor23.getString(cursor23.getColumnIndex("stope_time")));
                        cv.put("user_id", cursor23.getString(cursor23.getColumnIndex("user_id")));
                        String STDID = cursor23.getString(cursor23.getColumnIndex("user_id"));
                        cv.put("user_type", cursor23.getString(cursor23.getColumnIndex("user_type")));

                        cv.put("latitude", cursor23.getString(cursor23.getColumnIndex("latitude")));
                        cv.put("langitude", cursor23.getString(cursor23.getColumnIndex("langitude")));

                        cv.put("pickup_eta", cursor23.getString(cursor23.getColumnIndex("pickup_eta")));
                        cv.put("photo", cursor23.getString(cursor23.getColumnIndex("photo")));
                        cv.put("door_number", cursor23.getString(cursor23.getColumnIndex("door_number")));
                        cv.put("Street_Name", cursor23.getString(cursor23.getColumnIndex("Street_Name")));
                        cv.put("Area", cursor23.getString(cursor23.getColumnIndex("Area")));
                        cv.put("Landmark", cursor23.getString(cursor23.getColumnIndex("Landmark")));
                        cv.put("landmark_img", cursor23.getString(cursor23.getColumnIndex("landmark_img")));
                        cv.put("contact_num", cursor23.getString(cursor23.getColumnIndex("contact_num")));
                        // On pickup the school row (user_id "0") gets stop_number set to the row
                        // count plus one; with 5 students and the school row that is "7". On drop
                        // no stop_number is put for it.
                        if (cursor23.getString(cursor23.getColumnIndex("user_id")).equals("0")) {
                            if (tripTypestatus.equals("1")) {
                                cv.put("stop_number", String.valueOf(cursor23.getCount() + 1));
                            }
                        } else {
                            cv.put("stop_number", cursor23.getString(cursor23.getColumnIndex("stop_number")));
                        }


                        cv.put("cluster", cursor23.getString(cursor23.getColumnIndex("cluster")));

                        cv.put("first_name", cursor23.getString(cursor23.getColumnIndex("first_name")));
                        cv.put("middle_name", cursor23.getString(cursor23.getColumnIndex("middle_name")));
                        cv.put("last_name", cursor23.getString(cursor23.getColumnIndex("last_name")));


                        cv.put("drop_eta", cursor23.getString(cursor23.getColumnIndex("drop_eta")));

                        // Status merging: each AbsentList entry that does not match this user
                        // resets the row to pending (Status "1", In and Out "3"); the first match
                        // sets the status and breaks. Example: entry "12-1-1-0" for user 12 gives
                        // In 1 and Out 0, with Status "1" on drop but "2" on pickup; other In/Out
                        // pairs give "2" on drop and "3" on pickup.
                        for (int h = 0; h < AbsentList.size(); h++) {
                            String[] SPLIT = AbsentList.get(h).split("-");
                            String StudentID = SPLIT[0];
                            String Type = SPLIT[1];
                            String InStatus = SPLIT[2];
                            String OutStatus = SPLIT[3];


                            if (StudentID.equals(cursor23.getString(cursor23.getColumnIndex("user_id")))) {
                                if (Type.equals("1")) {
                                    cv.put("In_Status", InStatus);
                                    cv.put("Out_Status", OutStatus);
                                    // Every update_by "1" match deletes any school row (user_id
                                    // "0") already inserted into StudentLocationDetails.
                                    db.delete("StudentLocationDetails", "user_id= '0'", null);
                                    if (tripTypestatus.equals("2")) {
                                        if (InStatus.equals("1") && OutStatus.equals("0")) {
                                            cv.put("Status", "1");
                                        } else {
                                            cv.put("Status", "2");
                                        }
                                    } else {

                                        if (InStatus.equals("1") && OutStatus.equals("0")) {
                                            cv.put("Status", "2");
                                        } else {
                                            cv.put("Status", "3");
                                        }

                                    }

                                } else {
                                    // update_by "2" and "4" both set the row's In, Out and Status
                                    // to "2" and copy the student into AbsentStudents, with status
                                    // "3" and "2" respectively; any other update_by sets "2"
                                    // without a copy.
                                    if (Type.equals("2")) {
                                        cv.put("In_Status", "2");
                                        cv.put("Out_Status", "2");
                                        cv.put("Status", "2");
                                        ContentValues cv1 = new ContentValues();
                                        cv1.put("student_id", StudentID);
                                        cv1.put("student_name", cursor23.getString(cursor23.getColumnIndex("student_name")));
                                        cv1.put("in_status", InStatus);
                                        cv1.put("out_status", OutStatus);
                                        cv1.put("status", "3");
                                        db.insert("AbsentStudents", null, cv1);

                                    } else if (Type.equals("4")) {
                                        cv.put("In_Status", "2");
                                        cv.put("Out_Status", "2");
                                        cv.put("Status", "2");
                                        ContentValues cv1 = new ContentValues();
                                        cv1.put("student_id", StudentID);
                                        cv1.put("student_name", cursor23.getString(cursor23.getColumnIndex("student_name")));
                                        cv1.put("in_status", InStatus);
                                        cv1.put("out_status", OutStatus);
                                        cv1.put("status", "2");

                                        db.insert("AbsentStudents", null, cv1);

                                    } else {
                                        cv.put("In_Status", "2");
                                        cv.put("Out_Status", "2");
                                        cv.put("Status", "2");
                                    }

                                }
                                break;
                            } else {
                                cv.put("Status", "1");
                                cv.put("In_Status", "3");
                                cv.put("Out_Status", "3");
                            }

                        }
                        // CheckIfStudentExists keeps each user_id to one row in
                        // StudentLocationDetails.
                        if (LeaveList.isEmpty()) {
                            // With no leave entries every default stop not yet present is inserted
                            // with whatever status values cv holds after the loop above.
                            if (CheckIfStudentExists(STDID)) {

                            } else {
                                db.insert("StudentLocationDetails", null, cv);
                                Log.e("AddedDefault", "inserted" + cursor23.getString(cursor23.getColumnIndex("student_name")));
                            }
                        } else {
                            // A student on leave gets no row. Any other student is inserted with
                            // the status worked out above, or as pending (Status 1, In/Out 3)
                            // when there are no absent entries to work it out from.
                            if (LeaveList.contains(cursor23.getString(cursor23.getColumnIndex("user_id")))) {
                                Log.e("Should not", "Should not");
                            } else {
                                if (AbsentList.isEmpty()) {
                                    cv.put("Status", "1");
                                    cv.put("In_Status", "3");
                                    cv.put("Out_Status", "3");
                                }
                                Log.e("Come Here", "COme Here");
                                if (CheckIfStudentExists(cursor23.getString(cursor23.getColumnIndex("user_id")))) {

                                } else {
                                    db.insert("StudentLocationDetails", null, cv);
                                    Log.e("AddedDefaultShould", "inserted" + cursor23.getString(cursor23.getColumnIndex("student_name")));
                                }
                            }
                        }


                    } while (cursor23.moveToNext());
                }
                cursor23.close();

            } else {

                // Any responsecode other than "1", including "" after a failed fetch, builds the
                // list with every stop pending (Status "1", In and Out "3"), ignoring absences and
                // leave. Speech reports completion for "2" and no internet otherwise.
                String toSpeech;
                if (StudentResponse.equals("2")) {
                    toSpeech = getResources().getString(R.string.donload_complete);
                } else {
                    toSpeech = getResources().getString(R.string.no_internet);
                }
                textToSpeech.speak(toSpeech, TextToSpeech.QUEUE_FLUSH, null);


                db.delete("StudentLocationDetails", null, null);
                String RouteId = "";
                Cursor cursor34 = db.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
                if (cursor34.getCount() == 0) {

                } else {
                    cursor34.moveToFirst();

                    if (tripTypestatus.equals("1")) {
                        PICKROUTE = cursor34.getString(cursor34.getColumnIndex("PICKROUTE"));
                        RouteId = PICKROUTE;
                    } else {
                        DROPROUTE = cursor34.getString(cursor34.getColumnIndex("DROPROUTE"));
                        RouteId = DROPROUTE;
                    }
                }
                cursor34.close();
                ContentValues cv = new ContentValues();
                Log.e("ImHereKai", "ImHereKai");
                Cursor cursor23 = db.rawQuery("SELECT * FROM DefaultStudentDetail WHERE route_id =?", new String[]{String.valueOf(RouteId)});
                if (cursor23.getCount() == 0) {
                } else {
                    Log.e("TOtoal", String.valueOf(cursor23.getCount()));
                    cursor23.moveToFirst();
                    do {
                        cv.put("student_name", cursor23.getString(cursor23.getColumnIndex("student_name")));
                        cv.put("stope_time", cursor23.getString(cursor23.getColumnIndex("stope_time")));
                        cv.put("user_id", cursor23.getString(cursor23.getColumnIndex("user_id")));
                        String STDID = cursor23.getString(cursor23.getColumnIndex("user_id"));
                        cv.put("user_type", cursor23.getString(cursor23.getColumnIndex("user_type")));

                        cv.put("latitude", cursor23.getString(cursor23.getColumnIndex("latitude")));
                        cv.put("langitude", cursor23.getString(cursor23.getColumnIndex("langitude")));

                        cv.put("pickup_eta", cursor23.getString(cursor23.getColumnIndex("pickup_eta")));
                        cv.put("photo", cursor23.getString(cursor23.getColumnIndex("photo")));
                        cv.put("door_number", cursor23.getString(cursor23.getColumnIndex("door_number")));
                        cv.put("Street_Name", cursor23.getString(cursor23.getColumnIndex("Street_Name")));
                        cv.put("Area", cursor23.getString(cursor23.getColumnIndex("Area")));
                        cv.put("Landmark", cursor23.getString(cursor23.getColumnIndex("Landmark")));
                        cv.put("landmark_img", cursor23.getString(cursor23.getColumnIndex("landmark_img")));
                        cv.put("contact_num", cursor23.getString(cursor23.getColumnIndex("contact_num")));

                        // Same stop numbering as the merge branch: on pickup the school row
                        // becomes the row count plus one.
                        if (cursor23.getString(cursor23.getColumnIndex("user_id")).equals("0")) {
                            if (tripTypestatus.equals("1")) {
                                cv.put("stop_number", String.valueOf(cursor23.getCount() + 1));
                            }
                        } else {
                            cv.put("stop_number", cursor23.getString(cursor23.getColumnIndex("stop_number")));
                        }


                        cv.put("cluster", cursor23.getString(cursor23.getColumnIndex("cluster")));

                        cv.put("first_name", cursor23.getString(cursor23.getColumnIndex("first_name")));
                        cv.put("middle_name", cursor23.getString(cursor23.getColumnIndex("middle_name")));
                        cv.put("last_name", cursor23.getString(cursor23.getColumnIndex("last_name")));


                        cv.put("drop_eta", cursor23.getString(cursor23.getColumnIndex("drop_eta")));
                        cv.put("Status", "1");
                        cv.put("In_Status", "3");
                        cv.put("Out_Status", "3");
                        // Duplicate user ids within the route keep only their first row.
                        if (CheckIfStudentExists(STDID)) {

                        } else {
                            db.insert("StudentLocationDetails", null, cv);
                            Log.e("AddedDefault", "inserted" + cursor23.getString(cursor23.getColumnIndex("student_name")) + RouteId);
                        }
                    } while (cursor23.moveToNext());
                }
                cursor23.close();

            }

            // Continues the chain from both branches: arrival status, then image downloads, then
            // startTrip.
            new RetrieveArrivalMarkedStatus().execute();
        }
    }

    /**
     * Only android.R.id.home is intercepted; any other item, or a null item, goes to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null) {
            // Open or close the navigation drawer from the home button
            if (item.getItemId() == android.R.id.home) {
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                } else {
                    drawerLayout.openDrawer(Gravity.RIGHT);
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Only one ProgressDialog exists. Its message is set when it is first created, so later calls
     * show it again with that first message.
     */
    private void showProgressDialog(String message) {
        if (authProgressDialog == null) {
            authProgressDialog = new ProgressDialog(this);
            authProgressDialog.setMessage(message);
            authProgressDialog.setIndeterminate(false);
            authProgressDialog.setCancelable(false);
        }
        authProgressDialog.show();
    }

    /**
     * Dismisses the shared dialog only when it is showing, through dismissWithCheck.
     */
    private void closeProgressbars() {
        if (authProgressDialog != null) {
            if (authProgressDialog.isShowing()) {
                dismissWithCheck(authProgressDialog);
            }
        }

    }

    /**
     * A dialog built with the activity wraps it in a ContextWrapper, so getBaseContext reaches the
     * activity. Dismissing is skipped once that activity is finishing or, from API 17 where
     * isDestroyed exists, destroyed; any other base context dismisses directly. A dialog context
     * that is not a ContextWrapper throws ClassCastException at the cast.
     */
    public void dismissWithCheck(Dialog progressDialog) {
        if (progressDialog != null && progressDialog.isShowing()) {
            // getBaseContext unwraps one level only, which is enough for a dialog built directly
            // on this activity.
            Context tempContext = ((ContextWrapper) progressDialog.getContext()).getBaseContext();
            if (tempContext instanceof Activity) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (!((Activity) tempContext).isFinishing() && !((Activity) tempContext).isDestroyed()) {
                        dismissWithTryCatch(progressDialog);
                    }
                } else {
                    if (!((Activity) tempContext).isFinishing()) {
                        dismissWithTryCatch(progressDialog);
                    }
                }
            } else {
                dismissWithTryCatch(progressDialog);
            }
        }
    }

    /**
     * Any exception thrown by dismiss is ignored.
     */
    public void dismissWithTryCatch(Dialog progressDialog) {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * Starts the floating trip UI only when drawing over other apps is allowed, which is always
     * the case before M. Otherwise it opens the permission screen, and the trip screen is not
     * started from this call.
     */
    private void initFloating() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, OVERLAY_PER);
            } else {
                startFloating();
            }
        } else {
            startFloating();
        }
    }

    /**
     * Opens the trip screen for the first pending stop. AppSetting, defaulting to "Matrix",
     * selects the manual trip screen. For "Navigation", a stop with missing or "0.00" coordinates
     * switches the setting back to "Matrix" for good and opens the manual screen; otherwise the
     * floating services start and the maps app navigates to the stop in driving mode.
     */
    private void startFloating() {
        String Latitude = "", Langitude = "";
        String PickLatlong = "";
        // Config.Current_Student is refreshed from the first pending row, the same row startTrip
        // already used.
        Cursor cursor1 = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1'", null);
        if (cursor1.getCount() == 0) {

        } else {
            cursor1.moveToFirst();
            Config.Current_Student = cursor1.getInt(cursor1.getColumnIndex("stop_number"));
            Latitude = cursor1.getString(cursor1.getColumnIndex("latitude"));
            Langitude = cursor1.getString(cursor1.getColumnIndex("langitude"));
            PickLatlong = Latitude + "," + Langitude;
        }
        cursor1.close();

        // Read from the application context's preferences, the same file showSelectAppModel
        // writes.
        String AppConfig = getApplicationContext().getSharedPreferences(AppSettingPreference, Context.MODE_PRIVATE).getString("AppSetting", "Matrix");
        if (AppConfig.equalsIgnoreCase("Matrix")) {
            Intent intent = new Intent(HomeActivity.this, TripManualActivtiy.class);
            startActivity(intent);
            finish();
        } else {
            Config.GoogleMapScreen = "true";
            // getDefaultStudents stores "0.00" for unknown coordinates, so either value means the
            // stop cannot be navigated to. With no pending row both stay "" and the same fallback
            // applies.
            if (Latitude.equals("0.00") || Langitude.equals("0.00") || Langitude.equals("") || Latitude.equals("")) {
                SharedPreferences.Editor editor = appsettingpreference.edit();
                appsettingpreference.edit().remove(AppSettingPreference).apply();
                editor.putString("AppSetting", "Matrix").apply();
                Toast.makeText(this, getResources().getString(R.string.no_location), Toast.LENGTH_SHORT).show();
                Intent inte = new Intent(HomeActivity.this, TripManualActivtiy.class);
                startActivity(inte);
                finish();
            } else {

                // The floating services are started before navigation opens, so they are already
                // running when the maps app takes the screen.
                startService(new Intent(this, FloatService.class));
                startService(new Intent(this, AlertFloatService.class));

                if (isGoogleMapsInstalled()) {
                    Config.ScreenType = "GoogleNav";
                    Uri gmmIntentUri = Uri.parse("google.navigation:q=" + PickLatlong + "&mode=d");
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    // NEW_TASK together with CLEAR_TASK starts navigation in its own cleared task
                    // before home finishes.
                    mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mapIntent);
                    finish();
                } else {
                    final String appPackageName = "com.google.android.apps.maps";
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }

            }
        }
    }

    /**
     * Presence test by package name: getApplicationInfo throws NameNotFoundException when the
     * package cannot be found.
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
     * Fetches the running academic year for the branch stored in PreferenceManager and passes each
     * returned ac_id in turn to saveAcademicYearDetails; sendEtaToParent later reads it back
     * through getAcademic_id.
     */
    private class GetAcademicId extends AsyncTask {


        @Override
        protected Object doInBackground(Object[] objects) {
            String Responce = new Jsonfunctions().makeServiceCall(Config.ip + "AcademicYear_api/running_year/branch_id/" + pf.getBranch_id(), Jsonfunctions.GET);
            if (Responce != null) {
                try {
                    JSONObject mainjson = new JSONObject(Responce);
                    JSONArray jarray = mainjson.getJSONArray("result_arr");
                    updateresponse = mainjson.getString("responsecode");
                    // Only responsecode "1" saves anything; the code also overwrites the shared
                    // updateresponse field.
                    if (updateresponse.equals("1")) {
                        for (int i = 0; i < jarray.length(); i++) {
                            JSONObject jsonObject = jarray.getJSONObject(i);
                            pf.saveAcademicYearDetails(jsonObject.getString("ac_id"));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

    }

}
