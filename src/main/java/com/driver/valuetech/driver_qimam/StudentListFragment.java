/*
 * Downloads the driver's default stop list for every assigned route into the local
 * DefaultStudentDetail table, and shows the students of a route picked in a spinner as tappable
 * cards. When the view is created, the driver id and school location are read from DRIVER_LOGIN. A
 * background task then clears DefaultStudentDetail and refills it route by route from the route
 * service, while the spinner is filled from DriverRoute. Each downloaded route also gets extra
 * rows for the school (user_id 0) and the end point (user_id -1) around the real stops, and the
 * card list filters these out again. Picking a route rebuilds the card container from the
 * database, a tap opens the student's detail screen, and a finished download stores the current
 * date as resetDate in the datepref preferences.
 */
package com.driver.valuetech.driver_qimam;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.driver.valuetech.driver_qimam.DB.DatabaseAdapter;
import com.driver.valuetech.driver_qimam.commonclass.CommonClass;
import com.driver.valuetech.driver_qimam.commonclass.Config;
import com.driver.valuetech.driver_qimam.libs.Jsonfunctions;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentListFragment extends Fragment {
    /**
     * These are static, so all instances share them. Each onCreateView replaces them with a new
     * helper, a new adapter and a writable database handle. The download task, the spinner code
     * and the card list all work through this one database handle.
     */
    static CommonClass ccsl;
    static DatabaseAdapter dbhsl;
    static SQLiteDatabase dbsl;
    Spinner spn_for_route;
    LinearLayout containerlayer;
    public static final String mypreference = "datepref";
    public static final String resetDate = "resetDate";
    SharedPreferences sharedpreferences;
    /**
     * Holds the responsecode of the most recent route reply. It is overwritten for every route
     * that is downloaded.
     */
    String DefaultResponse = "";
    /**
     * Filled from the first DRIVER_LOGIN row, and left empty when that table has no row. SCHOOLLOC
     * is split on a comma, e.g. "24.7,46.6" gives latitude "24.7" and longitude "46.6". HomeLoc
     * keeps the ending_point of the last drop route read during the download.
     */
    String DRIVER_ID = "", SCHOOLLOC = "", HomeLoc = "";
    /**
     * Counts inserted stops across every route of one download, because nothing resets it between
     * routes. The closing school or home row of a route takes studentCount + 1 as its stop_number.
     */
    int studentCount = 0;
    /**
     * Created on the first showProgressDialog call and reused after that.
     */
    ProgressDialog authProgressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.student_list_fragment, container, false);
        // These must be set before anything below, because the login query, the spinner fill and
        // the download task all use dbsl and ccsl.
        dbhsl = new DatabaseAdapter(getActivity());
        ccsl = new CommonClass(getActivity());
        dbsl = dbhsl.getWritableDatabase();

        spn_for_route = view.findViewById(R.id.spn_for_routesl);
        containerlayer = view.findViewById(R.id.containerlayersl);

        //Fetch driver id and school location
        Cursor c = dbsl.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
        // With no login row, DRIVER_ID stays empty, so every route URL is built with an empty
        // driver segment.
        if (c.getCount() != 0) {
            c.moveToFirst();
            DRIVER_ID = c.getString(c.getColumnIndex("DRIVER_ID"));
            SCHOOLLOC = c.getString(c.getColumnIndex("SCHOOL"));
        }
        c.close();
        sharedpreferences = getActivity().getSharedPreferences(mypreference, Context.MODE_PRIVATE);
        // The task clears and refills DefaultStudentDetail, while the spinner is filled straight
        // away from DriverRoute, which the task only reads. Filling the spinner therefore does not
        // wait for the download.
        new DownloadDefaultStudents().execute();
        populatetoadapter();
        spn_for_route.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The first entry is the select_trip prompt. Choosing it does nothing, so the
                // cards of the previous route stay on screen.
                if (!spn_for_route.getSelectedItem().toString().equals(getResources().getString(R.string.select_trip))) {
                    // Only the part before the first hyphen is used. For example, "12 - North -
                    // Pick Up" gives parts[0] "12 ", which is trimmed to route id "12", even if
                    // the route name itself contains hyphens.
                    String[] parts = spn_for_route.getSelectedItem().toString().split("-");
                    String routeId = parts[0].trim();
                    Log.e("Selected", routeId);
                    populateStudents(routeId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        return view;
    }

    /**
     * Builds the spinner entries from DriverRoute as "route_id - route_name - Pick Up" when
     * trip_type is "1", and "- Drop" otherwise. For example, route 12 named North with trip_type 1
     * becomes "12 - North - Pick Up". The prompt is added first, so position 0 is never a route.
     */
    public void populatetoadapter() {
        List<String> categories = new ArrayList<String>();
        Cursor c = dbsl.rawQuery("SELECT * FROM DriverRoute", null);
        categories.add(getResources().getString(R.string.select_trip));
        if (c.getCount() != 0) {
            c.moveToFirst();
            do {
                if (c.getString(c.getColumnIndex("trip_type")).equalsIgnoreCase("1")) {
                    categories.add(c.getString(c.getColumnIndex("route_id")) + " - " + c.getString(c.getColumnIndex("route_name")) + " - Pick Up");
                } else {
                    categories.add(c.getString(c.getColumnIndex("route_id")) + " - " + c.getString(c.getColumnIndex("route_name")) + " - Drop");
                }

            }
            while (c.moveToNext());
        }
        if (!categories.isEmpty()) {
            // Creating adapter for spinner
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, categories);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spn_for_route.setAdapter(dataAdapter);
        }
    }

    /**
     * Clears the card container and adds one inflated card per stored student of the route, in the
     * order the query returns them. If the route has no students, an alert is shown instead.
     */
    private void populateStudents(String routeId) {
        containerlayer.removeAllViews();
        // Rows with user_id 0 (the school) and -1 (the home end point) are added by the download
        // only for route navigation. Excluding them leaves just the real students.
        Cursor c = dbsl.rawQuery("SELECT * FROM DefaultStudentDetail WHERE route_id =? AND user_id != 0 AND user_id != -1", new String[]{routeId});
        if (c.getCount() != 0) {
            Log.e("Route Id", routeId);
            c.moveToFirst();
            do {
                LayoutInflater li = getLayoutInflater();
                View card_view = li.inflate(R.layout.student_list_card, null);
                ImageView studentImage = card_view.findViewById(R.id.stud_image1sl);
                TextView stud_name = card_view.findViewById(R.id.stud_name1sl);
                TextView stud_img_replaceTv = card_view.findViewById(R.id.student_img_replaceTv1sl);
                String imageStr = c.getString(c.getColumnIndex("photo"));
                String studentName = c.getString(c.getColumnIndex("student_name"));
                // The name is written into both the fallback text view and the name label, so the
                // card shows the name even when the photo is hidden.
                stud_img_replaceTv.setText(studentName);
                // When no photo file name is stored, the image view is hidden and the name text
                // takes its place.
                if (imageStr == null || imageStr.equals("")) {
                    stud_img_replaceTv.setVisibility(View.VISIBLE);
                    studentImage.setVisibility(View.GONE);
                } else {
                    studentImage.setVisibility(View.VISIBLE);
                    // The photo is taken from Config.ImgPath plus the stored file name and reduced
                    // to 80 by 80 by the helper. Picasso shows the user_icon placeholder until the
                    // file is loaded.
                    File resizeImg = new File(ccsl.resizeImage(Config.ImgPath + imageStr, 80, 80));
                    Picasso
                            .get()
                            .load(resizeImg)
                            .placeholder(R.mipmap.user_icon) // optional
                            .resize(80, 80)
                            .into(studentImage);
                }
                stud_name.setText(studentName);
                // Captured as final so each card's click listener opens the detail screen for its
                // own row's user_id, passed as the StudentId extra.
                final String studentId = c.getString(c.getColumnIndex("user_id"));
                card_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getActivity(), StudentDetailActivity.class).putExtra("StudentId", studentId));
                    }
                });
                containerlayer.addView(card_view);
            } while (c.moveToNext());
        } else {
            // The OK button only closes the dialog. The container stays empty because it was
            // cleared at the start.
            AlertDialog.Builder alertD1 = new AlertDialog.Builder(getActivity());
            alertD1.setTitle(getResources().getString(R.string.Alert));
            alertD1.setMessage(getResources().getString(R.string.no_student_data));
            alertD1.setNegativeButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            alertD1.create().show();
        }
        c.close();
    }

    /**
     * Runs the full download. It clears the table and shows a blocking dialog on the main thread,
     * fetches every route in the background, then closes the dialog and records the date.
     */
    class DownloadDefaultStudents extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The old rows are deleted before any request is made, so a route shows no students
            // until its new rows have been inserted.
            dbsl.delete("DefaultStudentDetail", null, null);
            showProgressDialog(getResources().getString(R.string.download_default));
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Each DriverRoute row becomes one service call, which needs its route_id,
            // route_bus_ass_id and trip_type. The calls run one after another in cursor order.
            Cursor c = dbsl.rawQuery("SELECT * FROM DriverRoute", null);
            if (c.getCount() != 0) {
                c.moveToFirst();
                do {
                    String routeBusAssid = c.getString(c.getColumnIndex("route_bus_ass_id"));
                    String routeId = c.getString(c.getColumnIndex("route_id"));
                    String tripType = c.getString(c.getColumnIndex("trip_type"));
                    getDefaultStudents(routeId, routeBusAssid, tripType);
                }
                while (c.moveToNext());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            closeProgressbars();
            // Formats today's date as yyyy-MM-dd. The English locale keeps the digits ASCII
            // whatever the device language is.
            String dateVal = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Calendar.getInstance().getTime());
            // The old value is removed in one edit and the new date is written in a second edit.
            // Both use apply, so the writes happen asynchronously.
            sharedpreferences.edit().remove(resetDate).apply();
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString(resetDate, dateVal);
            editor.apply();
        }
    }

    /**
     * Fetches one route's stops and inserts them into DefaultStudentDetail. For pick up (trip type
     * "1") the stops are followed by a school row. For trip type "2" a school row comes first, and
     * for any type other than "1" a home row closes the route.
     */
    private void getDefaultStudents(String routeId, String routeBusAssid, String tripType) {
        try {
            String language = "";
            // The first row of the language table picks the name field. With no row, language
            // stays empty and the English name path is used.
            Cursor c = dbsl.rawQuery("SELECT * FROM language", null);
            if (c.getCount() != 0) {
                c.moveToFirst();
                language = c.getString(c.getColumnIndex("selected_language"));
            }
            c.close();
            // The route is requested by path segments, for example
            // ".../driver_id/7/trip_type/1/route_bus_ass_id/30". A null reply goes to the slow
            // internet alert below.
            String json = new Jsonfunctions().makeServiceCall(Config.ip
                            + "GetRouteDetails_api/getRouteByDriver/driver_id/" + DRIVER_ID + "/trip_type/" + tripType + "/route_bus_ass_id/" + routeBusAssid,
                    1);
            if (json != null) {
                JSONObject object = null;
                try {
                    object = new JSONObject(json);
                    DefaultResponse = object.getString("responsecode");
                    // Any responsecode other than "1" inserts nothing for this route.
                    if (object.getString("responsecode").equals("1")) {
                        // For trip type "2" the school row is inserted before the stops, and it
                        // has no stop_number.
                        if (tripType.equals("2")) {
                            String[] schoolLocation = SCHOOLLOC.split(",");
                            String schoolLatitude = schoolLocation[0];
                            String schoolLongitude = schoolLocation[1];
                            ContentValues contentValuesStudent = new ContentValues();
                            contentValuesStudent.put("user_id", "0");
                            contentValuesStudent.put("student_name", getResources().getString(R.string.school_name));
                            contentValuesStudent.put("latitude", schoolLatitude);
                            contentValuesStudent.put("langitude", schoolLongitude);
                            contentValuesStudent.put("route_id", routeId);
                            dbsl.insert("DefaultStudentDetail", null, contentValuesStudent);
                        }
                        // Every element of result_arr becomes one row. A missing key in an element
                        // throws JSONException, which ends the loop for this route.
                        JSONArray students = object.getJSONArray("result_arr");
                        for (int i = 0; i < students.length(); i++) {
                            JSONObject students_obj = students.getJSONObject(i);
                            ContentValues contentValuesStudent = new ContentValues();
                            contentValuesStudent.put("route_id", routeId);
                            // With Arabic selected, stop_name is used when it is neither empty nor
                            // the text "null". Otherwise english_name is used under the same test,
                            // and stop_name is the last fallback.
                            if (language.equalsIgnoreCase("ar")
                                    && !students_obj.getString("stop_name")
                                    .equals("")
                                    && !students_obj.isNull("stop_name")
                                    && !students_obj
                                    .getString("stop_name")
                                    .equalsIgnoreCase(
                                            "null")) {
                                contentValuesStudent.put("student_name", students_obj.getString("stop_name"));
                            } else if (!students_obj
                                    .getString("english_name").equals("")
                                    && !students_obj.isNull("english_name")
                                    && !students_obj
                                    .getString("english_name")
                                    .equalsIgnoreCase("null")) {
                                contentValuesStudent.put("student_name", students_obj.getString("english_name"));
                            } else {
                                contentValuesStudent.put("student_name", students_obj.getString("stop_name"));
                            }
                            students_obj.getString("stop_name");
                            contentValuesStudent.put("stope_time", students_obj.getString("stop_time"));
                            // assigned_to holds id and type joined by a hyphen. For example,
                            // "345-2" stores user_id "345" and user_type "2". A value without a
                            // hyphen throws at index 1, and the outer catch handles it.
                            contentValuesStudent.put("user_id", students_obj.getString("assigned_to").split("-")[0]);
                            Log.e("StudId", students_obj.getString("assigned_to").split("-")[0]);
                            contentValuesStudent.put("user_type", students_obj.getString("assigned_to").split("-")[1]);
                            // An empty or JSON null latitude is stored as the text "null".
                            if (!students_obj
                                    .getString("latitude").equals("")
                                    && !students_obj.isNull("latitude")) {
                                contentValuesStudent.put("latitude", students_obj.getString("latitude"));
                            } else {
                                contentValuesStudent.put("latitude", "null");
                            }
                            // An empty or JSON null longitude is stored as "0.00", in the column
                            // spelled langitude.
                            if (!students_obj.getString("langitude")
                                    .equals("") && !students_obj.isNull("langitude")) {
                                contentValuesStudent.put("langitude",
                                        students_obj.getString("langitude"));
                            } else {
                                contentValuesStudent.put("langitude",
                                        "0.00");
                            }
                            contentValuesStudent.put("pickup_eta", students_obj.getString("pickup_eta"));
                            contentValuesStudent.put("drop_eta", students_obj.getString("drop_eta"));
                            // Empty, JSON null or "null" photo values are stored as an empty
                            // string. populateStudents then shows the name instead of an image.
                            if (!students_obj.getString("photo").equals("") && !students_obj.isNull("photo") && !students_obj.getString("photo").equalsIgnoreCase("null")) {
                                contentValuesStudent.put("photo", students_obj.getString("photo"));
                            } else {
                                contentValuesStudent.put("photo", "");
                            }
                            if (!students_obj.getString("first_name").equals("") && !students_obj.isNull("first_name") && !students_obj.getString("first_name").equalsIgnoreCase("null")) {
                                contentValuesStudent.put("first_name", students_obj.getString("first_name"));
                            } else {
                                contentValuesStudent.put("first_name", "");
                            }
                            if (!students_obj.getString("middle_name").equals("") && !students_obj.isNull("middle_name") && !students_obj.getString("middle_name").equalsIgnoreCase("null")) {
                                contentValuesStudent.put("middle_name", students_obj.getString("middle_name"));
                            } else {
                                contentValuesStudent.put("middle_name", "");
                            }
                            if (!students_obj.getString("last_name").equals("") && !students_obj.isNull("last_name") && !students_obj.getString("last_name").equalsIgnoreCase("null")) {
                                contentValuesStudent.put("last_name", students_obj.getString("last_name"));
                            } else {
                                contentValuesStudent.put("last_name", "");
                            }
                            contentValuesStudent.put("door_number", students_obj.getString("door_number"));
                            contentValuesStudent.put("Street_Name", students_obj.getString("Street_Name"));
                            contentValuesStudent.put("Area", students_obj.getString("Area"));
                            contentValuesStudent.put("contact_num", students_obj.getString("contact_num"));
                            contentValuesStudent.put("Landmark", students_obj.getString("Landmark"));
                            // landmark_img is optional, so has() is checked first to avoid a
                            // JSONException. A missing or empty value is stored as an empty
                            // string.
                            if (students_obj.has("landmark_img") && !students_obj.getString("landmark_img").equals("")) {
                                contentValuesStudent.put("landmark_img", students_obj.getString("landmark_img"));
                            } else {
                                contentValuesStudent.put("landmark_img", "");
                            }
                            // Read as an integer, so a value that cannot be parsed as a number
                            // throws JSONException and ends this route's loop.
                            contentValuesStudent.put("stop_number", students_obj.getInt("stop_number"));
                            contentValuesStudent.put("cluster", students_obj.getString("cluster"));
                            // The counter is increased before the insert, so it counts attempted
                            // rows, including any insert that fails.
                            studentCount++;
                            dbsl.insert("DefaultStudentDetail", null, contentValuesStudent);
                        }
                        // Pick up ends at the school. With studentCount 5, the school row gets
                        // stop_number 6.
                        if (tripType.equals("1")) {
                            String[] schoolLocation = SCHOOLLOC.split(",");
                            String schoolLatitude = schoolLocation[0];
                            String schoolLongitude = schoolLocation[1];
                            ContentValues contentValuesStudent = new ContentValues();
                            contentValuesStudent.put("user_id", "0");
                            contentValuesStudent.put("student_name", getResources().getString(R.string.school_name));
                            contentValuesStudent
                                    .put("latitude", schoolLatitude);
                            contentValuesStudent.put("langitude",
                                    schoolLongitude);
                            contentValuesStudent.put("route_id", routeId);
                            contentValuesStudent.put("stop_number", (studentCount + 1));
                            dbsl.insert("DefaultStudentDetail", null, contentValuesStudent);
                        } else {
                            // Drop routes end at the route's ending_point from DriverRoute. That
                            // value is copied into the HomeLoc field.
                            Cursor cursor = dbsl.rawQuery("SELECT * FROM DriverRoute WHERE route_id=?", new String[]{routeId});
                            if (cursor.getCount() != 0) {
                                cursor.moveToFirst();
                                HomeLoc = cursor.getString(cursor.getColumnIndex("ending_point"));
                            }
                            cursor.close();
                            // A non-empty ending_point such as "24.8,46.7" is split into the home
                            // row's coordinates. It is stored with user_id -1 so the card list
                            // skips it.
                            if (!HomeLoc.equals("")) {
                                String[] homeLocation = HomeLoc.split(",");
                                String homelatitude = homeLocation[0];
                                String homeLongitude = homeLocation[1];
                                ContentValues contentValuesStudent = new ContentValues();
                                contentValuesStudent.put("user_id", "-1");
                                contentValuesStudent.put("student_name", getResources().getString(R.string.home));
                                contentValuesStudent.put("latitude", homelatitude);
                                contentValuesStudent.put("langitude", homeLongitude);
                                contentValuesStudent.put("stop_number", (studentCount + 1));
                                contentValuesStudent.put("route_id", routeId);
                                dbsl.insert("DefaultStudentDetail", null, contentValuesStudent);
                            } else {
                                // With no ending_point, the home row uses the school coordinates
                                // instead.
                                String[] homeLocation = SCHOOLLOC.split(",");
                                String homelatitude = homeLocation[0];
                                String homeLongitude = homeLocation[1];
                                ContentValues contentValuesStudent = new ContentValues();
                                contentValuesStudent.put("user_id", "-1");
                                contentValuesStudent.put("student_name", getResources().getString(R.string.home));
                                contentValuesStudent.put("latitude", homelatitude);
                                contentValuesStudent.put("langitude", homeLongitude);
                                contentValuesStudent.put("stop_number", (studentCount + 1));
                                contentValuesStudent.put("route_id", routeId);
                                dbsl.insert("DefaultStudentDetail", null, contentValuesStudent);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Rows already inserted for this route stay in the table. Later routes are
                    // still fetched, because the loop in doInBackground carries on.
                    e.printStackTrace();
                }
            } else {
                // A null reply means the request failed. The same slow internet text is used for
                // both the title and the message.
                ccsl.showAlertWithTitle(
                        getResources().getString(R.string.slow_internet),
                        getResources().getString(R.string.slow_internet));
            }
        } catch (Exception ex) {
            // Catches anything else, such as a SCHOOLLOC without a comma, which fails at index 1.
            // The remaining rows of this route are then skipped.
            ex.printStackTrace();
        }
    }

    /**
     * The message is set only when the dialog is first created, so later calls show the first
     * message again. The dialog cannot be cancelled by the user.
     */
    private void showProgressDialog(String msg) {
        if (authProgressDialog == null) {
            authProgressDialog = new ProgressDialog(getActivity());
            authProgressDialog.setMessage(msg);
            authProgressDialog.setIndeterminate(false);
            authProgressDialog.setCancelable(false);
        }
        authProgressDialog.show();
    }

    /**
     * Called from onPostExecute. It does nothing if the dialog was never created or is already
     * hidden.
     */
    private void closeProgressbars() {
        if (authProgressDialog != null && authProgressDialog.isShowing()) {
            dismissWithCheck(authProgressDialog);
        }
    }

    /**
     * Dismisses the dialog only while its host activity can still take it. On API 17 and above,
     * destroyed activities are also checked, because isDestroyed exists only from that level.
     */
    public void dismissWithCheck(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            //The dialog passed to this method is always going to have
            //ContextWrapper, so simply cast directly here itself
            ContextWrapper contextWrapper = (ContextWrapper) dialog.getContext();

            Context baseContext = contextWrapper.getBaseContext();
            if (baseContext instanceof Activity) {
                //If base context is an activity context then proceed
                //to dimiss our dialog box otherwise dont do anything simply return
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // isFinishing covers an activity on its way out, and isDestroyed covers one
                    // that is already gone. In either case the dialog is left alone.
                    Activity activity = (Activity) baseContext;
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        //If either activity is getting finished or destroyed then
                        //dont do anything simply return from here
                        return;
                    }
                    //If control reaches here then base context is pointing to Activity resource
                    //proceed to dismiss the box
                    dismissWithTryCatch(dialog);
                } else {
                    if (((Activity) baseContext).isFinishing()) {
                        //Activity is getting finished so dont do anything and simply
                        //return from here
                        return;
                    }
                    //If control reaches here then just dimiss the dialog
                    dismissWithTryCatch(dialog);
                }
            } else
                //Else part here means base context is not an activity
                //context so we cannot compare base context with activity
                //Simply dimiss the Progress dialog
                dismissWithTryCatch(dialog);
        }
    }

    /**
     * Dismisses the dialog and ignores any exception thrown while doing so, so a dismissal that
     * races with the window going away does not crash the fragment.
     */
    public void dismissWithTryCatch(Dialog dialog) {
        try {
            dialog.dismiss();
        } catch (final IllegalArgumentException e) {
            // Do nothing.
        } catch (final Exception e) {
            // Do nothing.
        }
    }
}
