/*
 * Runs the driver sign-in screen. When a driver row is already stored it sends the user straight
 * to HomeActivity; otherwise it asks for a language once and then for a mobile number and
 * password. A submit starts send_login_details_to_server, whose background postData posts the
 * credentials and, on response code "1", replaces the stored driver row. Its onPostExecute then
 * starts get_route_from_server, whose getRoutes reloads the DriverRoute table. A route code of "1"
 * opens a password-guarded choice between two app modes, stored in preferences before HomeActivity
 * opens. The tasks hand results back through the response, routeResponse and SchoolLoc fields, so
 * they must run in this order.
 */
package com.driver.valuetech.driver_qimam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.driver.valuetech.driver_qimam.DB.DatabaseAdapter;
import com.driver.valuetech.driver_qimam.commonclass.ApiCrypter;
import com.driver.valuetech.driver_qimam.commonclass.CommonClass;
import com.driver.valuetech.driver_qimam.commonclass.Config;
import com.driver.valuetech.driver_qimam.commonclass.PreferenceManager;
import com.driver.valuetech.driver_qimam.libs.Jsonfunctions;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity hosting the login form, the language and mode dialogs, and the two chained network
 * tasks; its fields are shared between the UI thread and the tasks' background work.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Copied from the two text fields on each submit and read by postData on the background
     * thread, so they hold the values of the latest tap.
     */
    String MOBILE_ENTERED,PASSWORD_ENTERED;
    EditText  edtMobileInUsrLogin, edtPasswordInUsrLogin;
    Button btnSubmitInUserLogin;
    /**
     * Response codes written by postData and getRoutes and read in the matching onPostExecute; "1"
     * means success, "2" shows the invalid-credentials alert, and anything else shows the Admin
     * alert.
     */
    String response = "",routeResponse = "";
    PreferenceManager pf;
    /**
     * School location of the last driver entry in the login reply; getRoutes uses it when a route
     * has no starting or ending point.
     */
    String SchoolLoc = "";
    ProgressDialog authProgressDialog;
    /**
     * Push token sent with the login; read from the "ah_firebase" preferences under REG_ID, or
     * fetched from FirebaseInstanceId while still null.
     */
    String DeviceID = null;
    SQLiteDatabase db;
    CommonClass cc;
    Locale myLocale;
    DatabaseAdapter dbh;
    /**
     * Kept as fields so the click handlers inside each dialog's own view can dismiss it.
     */
    AlertDialog languageDialog,appTypeDialog;
    private static final String APP_VERSION = "appVersion";

    public static final String REG_ID = "regId";
    SharedPreferences passwordpreferences;
    /**
     * Preferences file holding the QRCode, modulePassword and appPassword values that postData
     * writes and showSelectAppModel reads.
     */
    public static final String AppPasswordPreference="AppPassword";
    /**
     * Preferences file where the chosen mode is stored under the key "AppSetting".
     */
    public static final String AppSettingPreference="AppSettings";
    SharedPreferences appsettingpreference;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);


        // R.bool.portrait_only can differ per resource qualifier, so only configurations that set
        // it to true lock the screen to portrait.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // One writable database handle is opened here and used by every query, insert and delete
        // in this activity, including those made from the background tasks.
        dbh = new DatabaseAdapter(this);
        db = dbh.getWritableDatabase();
        cc = new CommonClass(this);
        pf = new PreferenceManager(this);

        edtMobileInUsrLogin = findViewById(R.id.edtMobileInUsrLogin);
        edtPasswordInUsrLogin = findViewById(R.id.edtPasswordInUsrLogin);
        btnSubmitInUserLogin = findViewById(R.id.btnSubmitInUserLogin);
        edtMobileInUsrLogin.requestFocus();

        // Any row in DRIVER_LOGIN means an earlier login succeeded, so the form is skipped;
        // finish() does not return from onCreate, so the steps below still run for this instance.
        Cursor LoginCursor = db.rawQuery("SELECT * FROM DRIVER_LOGIN",null);

        if(LoginCursor.getCount() != 0){
            Intent i = new Intent(LoginActivity.this, HomeActivity.class);
            startActivity(i);
            finish();
        }
        LoginCursor.close();

        // The language table keeps at most one row, written by onRadioButtonClicked; with a row
        // the saved locale is applied, and without one the language dialog is shown, which
        // restarts this activity after a choice.
        Cursor c = db.rawQuery("SELECT * FROM language",null);
        if(c.getCount() != 0){
            c.moveToFirst();
            setLocale(c.getString(c.getColumnIndex("selected_language")));
            Log.e("val",c.getString(c.getColumnIndex("selected_language")));
        }else{
            showLangPopUp();
        }


        try {
            String token = "";
            if (TextUtils.isEmpty(token)) {
                // The stored registration id may be absent, leaving DeviceID null until the submit
                // handler or postData fetches a token.
                SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", 0);
                DeviceID = pref.getString(REG_ID, null);

                Log.e("RegisterActivity", "GCM RegId: " + DeviceID);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // When the maps package is not installed, its store page is opened, first through the
        // market scheme and, if no app handles that, through the web URL.
        if (!isGoogleMapsInstalled()) {

            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.google.android.apps.maps")));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.google.android.apps.maps")));
            }

        }
        // Both preference files are opened before any handler that reads them can run.
        passwordpreferences = getSharedPreferences(AppPasswordPreference, Context.MODE_PRIVATE);
        appsettingpreference= getSharedPreferences(AppSettingPreference, Context.MODE_PRIVATE);

        // Input is checked only when online, and each kind of empty input gets its own message. A
        // tap while DeviceID is still null only fetches a token and shows the no_gcm toast, so the
        // request is sent on a later tap once DeviceID is set.
        btnSubmitInUserLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MOBILE_ENTERED = edtMobileInUsrLogin.getText().toString();
                PASSWORD_ENTERED = edtPasswordInUsrLogin.getText().toString();
                if (cc.isOnline()) {

                    // Both-empty is tested first so that case gets the combined message rather
                    // than the mobile-only one.
                    if (MOBILE_ENTERED.equals("") && PASSWORD_ENTERED.equals("")) {
                        cc.showAlertWithTitle(getResources().getString(R.string.invalid_credentials),getResources().getString(R.string.enter_usn_pass));
                    }
                    else if (MOBILE_ENTERED.equals("")) {
                        cc.showAlertWithTitle(getResources().getString(R.string.invalid_credentials),getResources().getString(R.string.enter_mobile_no));
                    }
                    else if (PASSWORD_ENTERED.equals("")) {
                        cc.showAlertWithTitle(getResources().getString(R.string.invalid_credentials), getResources().getString(R.string.enter_password));
                    } else {
                        if (DeviceID == null) {

                            Log.e("notyet", "no");

                            DeviceID = FirebaseInstanceId.getInstance().getToken();

                            Toast.makeText(LoginActivity.this, getResources().getString(R.string.no_gcm), Toast.LENGTH_SHORT).show();
                        } else {
                            // Only the login task is started here; the route task is started from
                            // its onPostExecute.
                            new send_login_details_to_server().execute();
                        }

                    }
                } else {
                    cc.showAlertForInternet();

                }
            }
        });


        // The two watchers colour the button green only while both fields hold text.
        // beforeTextChanged greys it on each edit and afterTextChanged checks both fields, so the
        // colour left after an edit is the one afterTextChanged sets.
        edtPasswordInUsrLogin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                btnSubmitInUserLogin.setBackgroundColor(getResources().getColor(R.color.btn_grey));
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!edtMobileInUsrLogin.getText().toString().equals("")) {
                    btnSubmitInUserLogin.setBackgroundColor(getResources().getColor(R.color.btn_green));
                }else{
                    btnSubmitInUserLogin.setBackgroundColor(getResources().getColor(R.color.btn_grey));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!edtMobileInUsrLogin.getText().toString().equals("") && !edtPasswordInUsrLogin.getText().toString().equals("")) {
                    btnSubmitInUserLogin.setBackgroundColor(getResources().getColor(R.color.btn_green));
                }else{
                    btnSubmitInUserLogin.setBackgroundColor(getResources().getColor(R.color.btn_grey));
                }
            }
        });

        // Mirror of the password watcher, with the roles of the two fields swapped.
        edtMobileInUsrLogin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                btnSubmitInUserLogin.setBackgroundColor(getResources().getColor(R.color.btn_grey));
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!edtPasswordInUsrLogin.getText().toString().equals("")) {
                    btnSubmitInUserLogin.setBackgroundColor(getResources().getColor(R.color.btn_green));
                }else{
                    btnSubmitInUserLogin.setBackgroundColor(getResources().getColor(R.color.btn_grey));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!edtPasswordInUsrLogin.getText().toString().equals("") && !edtMobileInUsrLogin.getText().toString().equals("")) {
                    btnSubmitInUserLogin.setBackgroundColor(getResources().getColor(R.color.btn_green));
                }else{
                    btnSubmitInUserLogin.setBackgroundColor(getResources().getColor(R.color.btn_grey));
                }
            }
        });
    }



    /**
     * First network step: shows the progress dialog, runs postData off the UI thread, then on the
     * UI thread either starts the route task or shows an alert chosen by response.
     */
    private class send_login_details_to_server extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // The code of an earlier attempt must not decide this one.
            response = "";
            // Uses the same authProgressDialog as the route task; its message is set only when the
            // dialog is first created.
            showProgressDialog(getResources().getString(R.string.Validating));
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {

                // postData catches its own exceptions, so after a network failure response stays
                // "" and onPostExecute falls through to the Admin alert.
                postData();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            closeProgressbars();

            try {

                // Example: responsecode "1" starts get_route_from_server, "2" asks the user to
                // re-enter credentials, and "" after a failed request or any other code greys the
                // button and shows the Admin alert.
                if (response.equals("1")) {

                    new get_route_from_server().execute();

                } else if (response.equals("2")) {
                    cc.showAlertWithTitle(getResources().getString(R.string.invalid_credentials),getResources().getString(R.string.re_enter_credentials));
                } else {
                    btnSubmitInUserLogin.setBackgroundColor(getResources().getColor(R.color.btn_grey));
                    cc.showAlertWithTitle(getResources().getString(R.string.Alert),getResources().getString(R.string.Admin));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
    /**
     * Asks the driver to pick one of two modes and confirm it with a password. A match stores
     * "Matrix" or "Navigation" under "AppSetting" and opens HomeActivity; anything else leaves the
     * dialog open with an error on the field.
     */
    private void showSelectAppModel(){
        AlertDialog.Builder alertadd = new AlertDialog.Builder(LoginActivity.this);
        // Not cancelable, so the dialog closes only after a matching password.
        alertadd.setCancelable(false);
        LayoutInflater factory1 = LoginActivity.this.getLayoutInflater();
        final View view1 = factory1.inflate(R.layout.select_app_type, null);
        final RadioGroup rg = view1.findViewById(R.id.radiogp);
        final RadioButton matCheck=view1.findViewById(R.id.matCheck);
        final RadioButton navCheck=view1.findViewById(R.id.navCheck);
        final EditText passwordedtInSelect=view1.findViewById(R.id.passwordedtInSelect);
        final Button submitin_selectApp=view1.findViewById(R.id.submitin_selectApp);
        // The password field and submit button appear only after a mode is chosen.
        matCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (matCheck.isChecked()){
                    passwordedtInSelect.setVisibility(View.VISIBLE);
                    submitin_selectApp.setVisibility(View.VISIBLE);
                }
            }
        });
        navCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(navCheck.isChecked()){
                    passwordedtInSelect.setVisibility(View.VISIBLE);
                    submitin_selectApp.setVisibility(View.VISIBLE);
                }
            }
        });
        // Tapping the field clears both its error and its text, so the next entry starts empty.
        passwordedtInSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordedtInSelect.setError(null);
                passwordedtInSelect.setText("");
            }
        });
        // When matCheck is not checked, the navigation branch runs and compares against
        // modulePassword instead of appPassword.
        submitin_selectApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = appsettingpreference.edit();
                if (matCheck.isChecked()){
                    String enteredPassword=passwordedtInSelect.getText().toString();
                    // An empty entry, or the text "null" in any letter case, is rejected with the
                    // enter_password error before any comparison.
                    if(!enteredPassword.equals("")&&!enteredPassword.equalsIgnoreCase("Null")&&enteredPassword!=null){
                        // Removes the key named like the preference file itself; the mode is
                        // written under "AppSetting" only after a match.
                        appsettingpreference.edit().remove(AppSettingPreference).apply();
                        SharedPreferences pref = getApplicationContext().getSharedPreferences(AppPasswordPreference, MODE_PRIVATE);
                        // Reads the password postData saved from the login reply, falling back to
                        // the built-in default before any successful login; the comparison below
                        // ignores letter case.
                        String appPassword= pref.getString("appPassword", "11223344");
                        Log.e("Matchec","checking app password");
                        if(enteredPassword.equalsIgnoreCase(appPassword)){

                            appTypeDialog.dismiss();

                            // Saved in the AppSettings file as "Matrix"; the navigation branch
                            // writes "Navigation" under the same key.
                            editor.putString("AppSetting", "Matrix").apply();


                            Intent i = new Intent(LoginActivity.this, HomeActivity.class);

                            startActivity(i);
                            finish();
                            // The transition override follows finish() so it applies to this exit.
                            overridePendingTransition(R.anim.slide_out_right,R.anim.slide_in_left);
                        }else{
                            passwordedtInSelect.setError(getResources().getString(R.string.wrong_password));
                        }
                    }else{
                        passwordedtInSelect.setError(getResources().getString(R.string.enter_password));
                    }

                }else {
                    String enteredPassword=passwordedtInSelect.getText().toString();
                    if(!enteredPassword.equals("")&&!enteredPassword.equalsIgnoreCase("Null")&&enteredPassword!=null) {
                        appsettingpreference.edit().remove(AppSettingPreference).apply();
                        SharedPreferences pref = getApplicationContext().getSharedPreferences(AppPasswordPreference, MODE_PRIVATE);
                        // Same check as the matrix branch, against modulePassword, which postData
                        // also fills from the login reply or its default.
                        String modulePassword = pref.getString("modulePassword", "44332211");
                        Log.e("Navcheck","checking module password");
                        if (enteredPassword.equalsIgnoreCase(modulePassword)) {
                            appTypeDialog.dismiss();

                            editor.putString("AppSetting", "Navigation").apply();
                            Intent i = new Intent(LoginActivity.this, HomeActivity.class);
                            startActivity(i);
                            finish();
                            overridePendingTransition(R.anim.slide_out_right,R.anim.slide_in_left);
                        } else {
                            passwordedtInSelect.setError(getResources().getString(R.string.wrong_password));
                        }
                    }else{
                        passwordedtInSelect.setError(getResources().getString(R.string.enter_password));
                    }
                }
            }
        });

        // The click handlers above refer to appTypeDialog, which is assigned here before the
        // dialog is shown, so it is set by the time any of them can run.
        alertadd.setView(view1);
        appTypeDialog = alertadd.create();
        appTypeDialog.show();



    }

    /**
     * Runs on the background thread. It posts the mobile number, the encrypted hex-encoded
     * password, the ANDROID_ID and the push token as JSON to Driver_Login_Api/Login and stores
     * responsecode in response. On code "1" it replaces the stored driver row and writes the
     * passwords and QR code to preferences. Exceptions are caught and logged, and response stays
     * "" when no code was read.
     */
    public void postData() throws JSONException {


        try {
            SharedPreferences.Editor editor2 = passwordpreferences.edit();
            // Covers the case where onCreate found no stored registration id.
            if (DeviceID == null) {
                DeviceID = FirebaseInstanceId.getInstance().getToken();
            }

            String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            ApiCrypter crypter = new ApiCrypter();

            Jsonfunctions jsonfunctions = new Jsonfunctions();

            // The logged URL masks the password; the request itself is sent as a JSON POST body
            // through cc.oKHttpPost.
            Log.e("url", Config.ip+"Driver_Login_Api/Login/Mobile/" + MOBILE_ENTERED + "/Password/" + "****" + "/android_id/" + android_id + "/GCM_ID/" + DeviceID);
            JSONObject obj = new JSONObject();
            obj.put("Mobile", MOBILE_ENTERED);
            // The password is encrypted with ApiCrypter and hex-encoded before being placed in the
            // request body.
            obj.put("Password", ApiCrypter.bytesToHex(crypter.encrypt(PASSWORD_ENTERED)));
            obj.put("android_id", android_id);

            obj.put("GCM_ID", DeviceID);

            String jsonStr = cc.oKHttpPost("Driver_Login_Api/Login", obj.toString());

            Log.e("xx", "response received");

            if (jsonStr != null) {

                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // response is set before result_arr is read. A reply with code "1" but no
                    // usable result_arr therefore still makes onPostExecute start the route task,
                    // with the old driver and bus rows already deleted.
                    response = jsonObj.getString("responsecode");


                    Log.e("res+", response);


                    if (jsonObj.getString("responsecode").equals("1")) {

                        // DRIVER_LOGIN and BUS are emptied only after a success code, so a failed
                        // login keeps whatever was stored; BUS is not refilled here.
                        db.delete("DRIVER_LOGIN", null, null);
                        db.delete("BUS", null, null);

                        JSONArray jsonArr = jsonObj.getJSONArray("result_arr");

                        // Each entry becomes a DRIVER_LOGIN row. The preferences, SchoolLoc and
                        // the saved branch and division ids are overwritten per entry, so with
                        // several entries the last one's values remain.
                        for (int j = 0; j < jsonArr.length(); j++) {

                            JSONObject innerObj = jsonArr.getJSONObject(j);
                            ContentValues values = new ContentValues();
                            ContentValues cv = new ContentValues();

                            values.put("USERNAME", MOBILE_ENTERED);
                            values.put("PASSWORD", PASSWORD_ENTERED);
                            // getString throws when a key is missing, which ends the loop at that
                            // entry through the JSONException catch below.
                            values.put("DRIVER_NAME", innerObj.getString("name"));
                            values.put("DRIVER_ID", innerObj.getString("driver_id"));
                            values.put("SCHOOL", innerObj.getString("school_location"));
                            SchoolLoc = innerObj.getString("school_location");
                            values.put("PHOTO", innerObj.getString("photo"));
                            pf.saveBasicDetails(innerObj.getString("branch_id"), innerObj.getString("division_id"));

                            // A speed limit of "0", empty, or "null" in any letter case is
                            // replaced by "80"; for example "0" stores "80" while "60" stores
                            // "60".
                            if (!innerObj.getString("speed_limit").equals("0") && !innerObj.getString("speed_limit").equals("") && !innerObj.getString("speed_limit").equalsIgnoreCase("Null")) {
                                values.put("SPEEDLIMIT", innerObj.getString("speed_limit"));
                            } else {
                                values.put("SPEEDLIMIT", "80");
                            }
                            values.put("school_fence", innerObj.getString("school_fence"));
                            // Each of QRCode, modulePassword and appPassword is taken from the
                            // entry when present and non-empty, otherwise a fixed fallback is
                            // written. showSelectAppModel therefore finds a value once an entry
                            // has been processed.
                            if (innerObj.has("QRCode") && !innerObj.getString("QRCode").equals("") ) {
                                editor2.putString("QRCode",innerObj.getString("QRCode")).apply();
                            }else{
                                editor2.putString("QRCode","985ebe16f22f6c66b8cf54f815c56739").apply();
                            }
                            if (innerObj.has("modulePassword") && !innerObj.getString("modulePassword").equals("") ) {
                                editor2.putString("modulePassword",innerObj.getString("modulePassword")).apply();
                            }else{
                                editor2.putString("modulePassword","44332211").apply();
                            }
                            if (innerObj.has("appPassword") && !innerObj.getString("appPassword").equals("") ) {
                                editor2.putString("appPassword",innerObj.getString("appPassword")).apply();
                            }else{
                                editor2.putString("appPassword","11223344").apply();
                            }
                            Log.e("login test", values.keySet().toString());

                            db.insert("DRIVER_LOGIN", null, values);



                            Log.e("DriverDetails", "Inserted");

                        }


                    }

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
     * Sets the locale on the app's Resources configuration, which affects strings and layouts
     * loaded afterwards; views already inflated keep their text, which is why a language change
     * restarts the activity.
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
     * Non-cancelable language dialog; each of the eight buttons passes its click to
     * onRadioButtonClicked, which saves the choice and restarts the activity.
     */
    private void showLangPopUp() {

        AlertDialog.Builder alertadd = new AlertDialog.Builder(LoginActivity.this);
        alertadd.setCancelable(false);
        LayoutInflater factory = LoginActivity.this.getLayoutInflater();
        final View view = factory.inflate(R.layout.language_popup, null);
        final RadioGroup rg = view.findViewById(R.id.radiogroup);
        final RadioButton engCheck=view.findViewById(R.id.engCheck);
        final RadioButton arabCheck=view.findViewById(R.id.arabCheck);
        final RadioButton urdCheck=view.findViewById(R.id.urdCheck);
        final RadioButton hindCheck=view.findViewById(R.id.hindCheck);
        final RadioButton malCheck=view.findViewById(R.id.malCheck);
        final RadioButton tamCheck=view.findViewById(R.id.tamCheck);
        final RadioButton telCheck=view.findViewById(R.id.telCheck);
        final RadioButton inCheck=view.findViewById(R.id.inCheck);

        engCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRadioButtonClicked(view);
            }
        });
        arabCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRadioButtonClicked(view);
            }
        });
        urdCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRadioButtonClicked(view);
            }
        });
        hindCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRadioButtonClicked(view);
            }
        });
        malCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRadioButtonClicked(view);
            }
        });
        tamCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRadioButtonClicked(view);
            }
        });
        telCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRadioButtonClicked(view);
            }
        });
        inCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRadioButtonClicked(view);
            }
        });


        alertadd.setView(view);
        languageDialog = alertadd.create();
        languageDialog.show();

    }

    /**
     * Matches the clicked button by id. For a checked button it replaces the language row with
     * that button's code, applies the locale, dismisses the dialog and starts a fresh
     * LoginActivity. That new instance finds the row in onCreate and applies it without showing
     * the dialog.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.inCheck:
                if (checked) {
                    // Deleting before inserting keeps the table at one row, which onCreate reads
                    // with moveToFirst.
                    db.delete("language",null,null);
                    ContentValues values1 = new ContentValues();
                    values1.put("selected_language","in");
                    db.insert("language",null,values1);
                    Log.e("LanguageChanged","in");
                    setLocale("in");
                    languageDialog.dismiss();

                    // Starting a new instance and finishing this one re-inflates the layout under
                    // the new locale.
                    Intent refresh = new Intent(LoginActivity.this, LoginActivity.class);
                    startActivity(refresh);
                    finish();
                }

                break;
            case R.id.engCheck:
                if (checked) {
                    db.delete("language",null,null);
                    ContentValues values = new ContentValues();
                    values.put("selected_language","en");
                    db.insert("language",null,values);
                    Log.e("LanguageChanged","english");
                    setLocale("en");
                    languageDialog.dismiss();

                    Intent ref = new Intent(LoginActivity.this, LoginActivity.class);
                    startActivity(ref);
                    finish();
                }

                break;
            case R.id.arabCheck:
                if (checked) {
                    db.delete("language",null,null);
                    ContentValues values2 = new ContentValues();
                    values2.put("selected_language","ar");
                    db.insert("language",null,values2);
                    Log.e("LanguageChanged","arabic");
                    setLocale("ar");
                    languageDialog.dismiss();

                    Intent refresh2 = new Intent(LoginActivity.this, LoginActivity.class);
                    startActivity(refresh2);
                    finish();
                }

                break;
            case R.id.urdCheck:
                if (checked) {
                    db.delete("language",null,null);
                    ContentValues values3 = new ContentValues();
                    values3.put("selected_language","ur");
                    db.insert("language",null,values3);
                    Log.e("LanguageChanged","urdu");
                    setLocale("urd");
                    languageDialog.dismiss();

                    Intent refresh3 = new Intent(LoginActivity.this, LoginActivity.class);
                    startActivity(refresh3);
                    finish();
                }

                break;
            case R.id.hindCheck:
                if (checked) {
                    db.delete("language",null,null);
                    ContentValues values4 = new ContentValues();
                    values4.put("selected_language","hin");
                    db.insert("language",null,values4);
                    Log.e("LanguageChanged","hindi");
                    setLocale("hin");
                    languageDialog.dismiss();

                    Intent refresh4 = new Intent(LoginActivity.this, LoginActivity.class);
                    startActivity(refresh4);
                    finish();
                }

                break;
            case R.id.malCheck:
                if (checked) {
                    db.delete("language",null,null);
                    ContentValues values5 = new ContentValues();
                    values5.put("selected_language","mal");
                    db.insert("language",null,values5);
                    Log.e("LanguageChanged","malayalam");
                    setLocale("mal");
                    languageDialog.dismiss();

                    Intent refresh5 = new Intent(LoginActivity.this, LoginActivity.class);
                    startActivity(refresh5);
                    finish();
                }

                break;
            case R.id.tamCheck:
                if (checked) {
                    db.delete("language",null,null);
                    ContentValues values6 = new ContentValues();
                    values6.put("selected_language","tam");
                    db.insert("language",null,values6);
                    Log.e("LanguageChanged","tamil");
                    setLocale("tam");
                    languageDialog.dismiss();

                    Intent refresh6 = new Intent(LoginActivity.this, LoginActivity.class);
                    startActivity(refresh6);
                    finish();
                }

                break;
            case R.id.telCheck:
                if (checked) {
                    db.delete("language",null,null);
                    ContentValues values7 = new ContentValues();
                    values7.put("selected_language","tel");
                    db.insert("language",null,values7);
                    Log.e("LanguageChanged","telugu");
                    setLocale("tel");
                    languageDialog.dismiss();

                    Intent refresh7 = new Intent(LoginActivity.this, LoginActivity.class);
                    startActivity(refresh7);
                    finish();
                }

                break;
            // Ids other than the eight buttons leave everything unchanged.
            default:
                break;
        }
    }

    /**
     * Runs on the background thread: reads DRIVER_ID from the stored login row, fetches that
     * driver's routes with a GET, and replaces the DriverRoute table with one row per entry in
     * result_arr.
     */
    private void getRoutes() {

        String DRIVER_ID = "";

        // With no stored row DRIVER_ID stays empty, and the URL ends with the driver_id segment
        // and no value.
        Cursor LoginCursor = db.rawQuery("SELECT * FROM DRIVER_LOGIN",null);

        try {
            if(LoginCursor.getCount() != 0){

                LoginCursor.moveToFirst();
                DRIVER_ID = LoginCursor.getString(LoginCursor.getColumnIndex("DRIVER_ID"));
            }


            Jsonfunctions jsonfunctions = new Jsonfunctions();

            Log.e("url", Config.ip+"GetRouteDetails_api/routeListForDriver/driver_id/" + DRIVER_ID);

            String jsonStr = jsonfunctions.makeServiceCall(Config.ip+"GetRouteDetails_api/routeListForDriver/driver_id/" + DRIVER_ID, Jsonfunctions.GET);

            if (jsonStr != null) {

                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);


                    // The old routes are removed before result_arr is read, so a reply without
                    // result_arr leaves the table empty.
                    db.delete("DriverRoute",null,null);

                    JSONArray jsonArr = jsonObj.getJSONArray("result_arr");

                    // responsecode is read after result_arr, so when result_arr is missing the
                    // JSONException skips this line and routeResponse stays "". That gives the
                    // Admin alert even for a code "2" reply.
                    routeResponse = jsonObj.getString("responsecode");

                    for (int j = 0; j < jsonArr.length(); j++) {

                        JSONObject innerObj = jsonArr.getJSONObject(j);
                        ContentValues values = new ContentValues();
                        values.put("route_id", innerObj.getString("route_id"));
                        values.put("route_name", innerObj.getString("route_name"));
                        values.put("trip_type", innerObj.getString("trip_type"));
                        values.put("start_time", innerObj.getString("start_time"));
                        values.put("end_time", innerObj.getString("end_time"));
                        values.put("bus_id", innerObj.getString("bus_id"));
                        values.put("plate_number", innerObj.getString("plate_number"));
                        values.put("bus_name", innerObj.getString("name"));
                        values.put("route_bus_ass_id", innerObj.getString("route_bus_ass_id"));
                        // Missing or empty end points fall back to SchoolLoc from postData; for
                        // example a route with an ending_point but no starting_point stores the
                        // school location as its start.
                        if (innerObj.has("starting_point") && !innerObj.getString("starting_point").equals("")) {
                            values.put("starting_point", innerObj.getString("starting_point"));
                        }else{
                            values.put("starting_point", SchoolLoc);
                        }
                        if (innerObj.has("ending_point") && !innerObj.getString("ending_point").equals("")) {
                            values.put("ending_point", innerObj.getString("ending_point"));
                        }else{
                            values.put("ending_point", SchoolLoc);
                        }
                        values.put("name", innerObj.getString("name"));
                        db.insert("DriverRoute", null, values);


                        Log.e("DRIVER_ROUTE","Data Inserted");

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
                // A null body leaves routeResponse at "", so onPostExecute shows the Admin alert
                // as well.
                cc.showAlertWithTitle(getResources().getString(R.string.slow_internet),getResources().getString(R.string.slow_internet));

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Second network step, started only from send_login_details_to_server on code "1"; it reuses
     * the progress dialog and decides from routeResponse whether to show the mode dialog.
     */
    private class get_route_from_server extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Clears any code from an earlier run so a failed request cannot reuse it.
            routeResponse = "";
            showProgressDialog(getResources().getString(R.string.Validating));
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {

                getRoutes();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            closeProgressbars();

            try {

                // Any code other than "1" keeps the driver on this screen, but the DRIVER_LOGIN
                // rows written by postData remain, so the next start of this activity goes
                // straight to HomeActivity.
                if (routeResponse.equals("1")) {

                    showSelectAppModel();

                } else if (routeResponse.equals("2")) {
                    cc.showAlertWithTitle(getResources().getString(R.string.invalid_credentials),getResources().getString(R.string.re_enter_credentials));
                } else {
                    cc.showAlertWithTitle(getResources().getString(R.string.Alert),getResources().getString(R.string.Admin));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed, which
     * becomes false.
     */
    public boolean isGoogleMapsInstalled()
    {
        try
        {
            getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 );
            return true;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Delegates to the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Creates the dialog once and then reuses it; the message and settings come from the first
     * call, and later calls only show it again.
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
     * Goes through dismissWithCheck only while the dialog is showing, so calling it when nothing
     * is shown does nothing.
     */
    private void closeProgressbars() {
        if (authProgressDialog != null && authProgressDialog.isShowing())
            dismissWithCheck(authProgressDialog);

    }

    /**
     * Dismisses only when the activity behind the dialog is neither finishing nor destroyed (the
     * destroyed check needs API 17). Contexts that are not activities are dismissed directly.
     */
    public void dismissWithCheck(Dialog dialog) {

        if (dialog != null) {

            if (dialog.isShowing()) {
                // A dialog's context wraps its activity, so the base context is unwrapped to reach
                // the Activity.
                ContextWrapper contextWrapper = (ContextWrapper) dialog.getContext();
                Context context = contextWrapper.getBaseContext();
                if (context instanceof Activity) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed())
                            dismissWithTryCatch(dialog);
                    } else {
                        if (!((Activity) context).isFinishing())
                            dismissWithTryCatch(dialog);
                    }
                } else
                    dismissWithTryCatch(dialog);
            }
        }

    }

    /**
     * Any exception from dismiss is swallowed, so a dialog whose window is already gone does not
     * crash the caller.
     */
    public void dismissWithTryCatch(Dialog dialog) {
        try {
            dialog.dismiss();
        } catch (Exception e) {}

    }

    /**
     * Tries to close the progress dialog before the activity goes away; dismissWithCheck decides
     * whether dismiss is actually called.
     */
    @Override
    protected void onDestroy() {

        closeProgressbars();
        super.onDestroy();
    }


}
