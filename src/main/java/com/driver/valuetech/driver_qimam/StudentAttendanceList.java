/*
 * Shows a driver's saved attendance for one chosen route and renders a summary of it as a QR code.
 * onCreateView opens the local SQLite database, reads the driver and bus from the first
 * DRIVER_LOGIN row, and fills the route spinner through populatetoadapter. Picking a real route
 * calls populateStudents, which draws one card per CompleteAttendance row and then calls
 * GenerateQr. GenerateQr joins the same rows into comma-separated lists and encodes the bus
 * assignment id, student ids, in-statuses and user types. The static database handles are set only
 * in onCreateView, so every other method depends on it having run first.
 */
package com.driver.valuetech.driver_qimam;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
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
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StudentAttendanceList extends Fragment {
    Spinner spn_for_route;
    /**
     * Static, so all instances share these handles. Each onCreateView replaces them, and
     * populateStudents, populatetoadapter and GenerateQr all query through db.
     */
    static DatabaseAdapter dbh;
    static SQLiteDatabase db;
    static CommonClass cc;
    String Route_id = "";
    /**
     * Set by GenerateQr to the current date as yyyy-MM-dd, for example "2024-03-05", and placed in
     * the JSON body as Att_Date.
     */
    String Today = "";
    /**
     * Set by GenerateQr to the full English month name, such as "March", and sent as Att_Month.
     */
    String Month = "";
    LinearLayout containerlayer;
    /**
     * Driver_Id and Bus_Id come from the first DRIVER_LOGIN row and stay empty strings when that
     * table has no rows; GenerateQr copies both into its JSON body.
     */
    String Driver_Id = "";
    String Bus_Id = "";
    String Trip_Type = "";
    String PICKROUTE = "";
    String DROPROUTE = "";
    /**
     * Hidden when a route has no attendance rows, and shown with a fresh bitmap each time
     * GenerateQr succeeds.
     */
    ImageView qrimging;

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.student_complete_attendance, container, false);
        dbh = new DatabaseAdapter(getActivity());
        cc = new CommonClass(getActivity());
        db = dbh.getWritableDatabase();
        spn_for_route = rootview.findViewById(R.id.spn_for_route);
        containerlayer = rootview.findViewById(R.id.containerlayer);
        qrimging = rootview.findViewById(R.id.qrimging);
        // Only the first row is read, so if DRIVER_LOGIN holds several logins, the earliest row
        // returned decides the driver, bus and route ids.
        Cursor c = db.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            Driver_Id = c.getString(c.getColumnIndex("DRIVER_ID"));
            Bus_Id = c.getString(c.getColumnIndex("BUS_ID"));
            PICKROUTE = c.getString(c.getColumnIndex("PICKROUTE"));
            DROPROUTE = c.getString(c.getColumnIndex("DROPROUTE"));
        }
        c.close();
        // The adapter is filled before the listener is attached, so the spinner starts on the
        // placeholder entry at index 0.
        populatetoadapter();
        spn_for_route.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Skips the placeholder entry, including the selection reported when the adapter
                // is first attached, so no query or dialog runs until a real route is picked.
                if (!spn_for_route.getSelectedItem().toString().equals(getResources().getString(R.string.select_trip))) {
                    // Entries have the form "route_id - name - Pick Up". Splitting on "-" and
                    // trimming the first piece gives the id, so "12 - North - Drop" yields "12".
                    String[] split_route = spn_for_route.getSelectedItem().toString().split("-");
                    String selected_route_id = split_route[0].trim();
                    Log.e("Selected", selected_route_id);
                    populateStudents(selected_route_id);
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        return rootview;
    }


    /**
     * Renders the route's rows from CompleteAttendance as cards. When there are none, it hides the
     * QR image and shows an alert instead of calling GenerateQr.
     */
    private void populateStudents(String Route_id) {
        // Clears the previous route's cards so that switching routes replaces the list rather than
        // adding to it.
        containerlayer.removeAllViews();
        Cursor c = db.rawQuery("SELECT * FROM CompleteAttendance WHERE RouteId =?", new String[]{Route_id});
        String StudentId = "";
        if (c.getCount() != 0) {
            Log.e("Route Id", Route_id);
            c.moveToFirst();
            do {
                View view = getLayoutInflater().inflate(R.layout.no_internet_studentlist_card, null);
                ImageView stud_image = view.findViewById(R.id.stud_image1);
                TextView stud_name = view.findViewById(R.id.stud_name1);
                TextView student_img_replaceTv = view.findViewById(R.id.student_img_replaceTv1);
                ImageView in_status = view.findViewById(R.id.in_status1);
                in_status.setVisibility(View.VISIBLE);
                StudentId = c.getString(c.getColumnIndex("StudentId"));
                String StudentName = c.getString(c.getColumnIndex("StudentName"));
                String Status = c.getString(c.getColumnIndex("Status"));
                student_img_replaceTv.setText(StudentName);
                // The student's name text is shown in place of the photo, since this list has no
                // image to display.
                student_img_replaceTv.setVisibility(View.VISIBLE);
                stud_image.setVisibility(View.GONE);
                // Only the exact string "1" counts as present and gets a tick; any other value
                // shows a cross.
                if (Status.equals("1"))
                in_status.setImageResource(R.mipmap.tick);
                else
                    in_status.setImageResource(R.mipmap.cross);
                stud_name.setText(StudentName);
                containerlayer.addView(view);
            } while (c.moveToNext());
            // Called only after at least one row was found, which GenerateQr relies on when it
            // trims its lists.
            GenerateQr(Route_id);

        } else {
            // Hides any QR image left from a previously selected route, so it cannot be mistaken
            // for this route's data.
            qrimging.setVisibility(View.GONE);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            // set title
            alertDialogBuilder.setTitle(getResources().getString(R.string.Alert));

            // set dialog message
            alertDialogBuilder
                    .setMessage(getResources().getString(R.string.no_student_data))
                    .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });


            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }
        c.close();
    }

    /**
     * Builds the spinner list: first a localized placeholder, then one "id - name - Pick Up" or
     * "id - name - Drop" entry per DriverRoute row.
     */
    public void populatetoadapter() {
        List<String> routelist = new ArrayList<String>();
        Cursor C_route = db.rawQuery("SELECT * FROM DriverRoute", null);
        routelist.add(getResources().getString(R.string.select_trip));
        if (C_route.getCount() != 0) {

            C_route.moveToFirst();
            do {
                // trip_type "1", matched ignoring case, marks a pick-up trip; every other value is
                // labelled Drop.
                if (C_route.getString(C_route.getColumnIndex("trip_type")).equalsIgnoreCase("1")) {
                    routelist.add(C_route.getString(C_route.getColumnIndex("route_id")) + " - " + C_route.getString(C_route.getColumnIndex("route_name")) + " - Pick Up");
                } else {
                    routelist.add(C_route.getString(C_route.getColumnIndex("route_id")) + " - " + C_route.getString(C_route.getColumnIndex("route_name")) + " - Drop");
                }
            } while (C_route.moveToNext());
        }
        C_route.close();
        if (!routelist.isEmpty()) {
            ArrayAdapter<String> routeadapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, routelist);
            routeadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spn_for_route.setAdapter(routeadapter);
        }
    }

    /**
     * Looks up the route's bus assignment id, turns each CompleteAttendance column into one
     * comma-joined string, and builds a JSON body and a pipe-delimited QR payload from them.
     */
    private void GenerateQr(String route_id) {
        String BUS_ASS_ID = "";
        // Takes route_bus_ass_id from the first matching DriverRoute row; if the route is not
        // there, BUS_ASS_ID stays empty in the payload.
        Cursor c_bus_assid = db.rawQuery("SELECT * FROM DriverRoute WHERE route_id=?", new String[]{route_id});
        if (c_bus_assid.getCount() != 0) {
            c_bus_assid.moveToFirst();
            BUS_ASS_ID = c_bus_assid.getString(c_bus_assid.getColumnIndex("route_bus_ass_id"));
        }
        c_bus_assid.close();
        // These buffers are created only when rows exist. The caller must ensure the route has
        // attendance rows, because the trimming below dereferences every buffer.
        StringBuffer StudentId = null;
        StringBuffer StudentName = null;
        StringBuffer In_Status = null;
        StringBuffer latitude = null;
        StringBuffer longitude = null;
        StringBuffer user_type = null;
        StringBuffer in_time = null;
        StringBuffer out_time = null;
        StringBuffer fence_in_time = null;
        StringBuffer reset_status = null;
        StringBuffer Out_Status = null;
        Cursor c2 = db.rawQuery("SELECT * FROM CompleteAttendance WHERE RouteId=?", new String[]{route_id});
        if (c2.getCount() != 0) {
            StudentId = new StringBuffer();
            StudentName = new StringBuffer();
            In_Status = new StringBuffer();
            Out_Status = new StringBuffer();
            latitude = new StringBuffer();
            longitude = new StringBuffer();
            user_type = new StringBuffer();
            in_time = new StringBuffer();
            out_time = new StringBuffer();
            fence_in_time = new StringBuffer();
            reset_status = new StringBuffer();
            List<String> Stud_id_List = new ArrayList<String>();

            c2.moveToFirst();
            do {
                Stud_id_List.add(c2.getString(c2.getColumnIndex("StudentId")));
                StudentId.append(c2.getString(c2.getColumnIndex("StudentId")));
                StudentId.append(",");
                StudentName.append(c2.getString(c2.getColumnIndex("StudentName")));
                StudentName.append(",");
                In_Status.append(c2.getString(c2.getColumnIndex("In_Status")));
                In_Status.append(",");
                Out_Status.append(c2.getString(c2.getColumnIndex("Out_Status")));
                Out_Status.append(",");
                latitude.append(c2.getString(c2.getColumnIndex("latitude")));
                latitude.append(",");
                longitude.append(c2.getString(c2.getColumnIndex("longitude")));
                longitude.append(",");
                user_type.append(c2.getString(c2.getColumnIndex("user_type")));
                user_type.append(",");
                in_time.append(c2.getString(c2.getColumnIndex("in_time"))).append(",");
                out_time.append(c2.getString(c2.getColumnIndex("out_time"))).append(",");
                fence_in_time.append(c2.getString(c2.getColumnIndex("fence_time"))).append(",");
                // A StutsChanged lookup for each student appends that student's first Status, or
                // "0" when none exists. This keeps reset_status holding exactly one entry per
                // student, in the same order as the other lists.
                Cursor c3 = db.rawQuery("SELECT * FROM StutsChanged WHERE StudId=?", new String[]{String.valueOf(c2.getString(c2.getColumnIndex("StudentId")))});
                if (c3.getCount() != 0) {
                    c3.moveToFirst();
                    reset_status.append(c3.getString(c3.getColumnIndex("Status")));
                    reset_status.append(",");
                } else {
                    reset_status.append("0");
                    reset_status.append(",");
                }
                c3.close();
            } while (c2.moveToNext());
        }
        c2.close();
        // Each buffer ends with a comma, which is dropped here. Students 5 and 7 give "5,7," and
        // then "5,7".
        String StudentId_final = StudentId.substring(0, (StudentId.length())-1);
        String StudentName_final = StudentName.substring(0, (StudentName.length())-1);
        String In_Status_final = In_Status.substring(0, (In_Status.length())-1);
        String Out_Status_final = Out_Status.substring(0, (Out_Status.length())-1);
        String user_type_final = user_type.substring(0, (user_type.length())-1);
        String latitude_final = latitude.substring(0, (latitude.length())-1);
        String longitude_final = longitude.substring(0, (longitude.length())-1);
        String reset_status_final = reset_status.substring(0, (reset_status.length())-1);
        String in_time_final = in_time.substring(0, (in_time.length())-1);
        String out_time_final = out_time.substring(0, (out_time.length())-1);
        String fence_in_time_final = fence_in_time.substring(0, (fence_in_time.length())-1);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Today = df.format(new Date());
        // Month is taken from the current calendar time with the full English month name pattern
        // "MMMM".
        Calendar c = Calendar.getInstance();
        Month = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(c.getTime());
        String QRTOGENERATE = "";
        try {
            // Logs the data as a query string, with only the three time lists URL-encoded.
            Log.e("before JsonPassed", "&Att_Date=" + Today + "&Att_Month=" + Month + "&driver_id=" + Driver_Id + "&bus_id=" + Bus_Id + "&trip_type=" + "" + "&Stu_id=" + StudentId_final + "&Stu_Name=" + StudentName_final + "&In_Status=" + In_Status_final + "&Out_Status=" + Out_Status_final + "&user_type=" + user_type_final + "&route_id=" + route_id + "&reset_status=" + reset_status_final + "&In_Status_Time=" + URLEncoder.encode(in_time_final, "UTF-8") + "&Out_Status_Time=" + URLEncoder.encode(out_time_final, "UTF-8") + "&fence_in_time=" + URLEncoder.encode(fence_in_time_final, "UTF-8") );
            // The JSON copy URL-encodes each joined list, so commas become %2C. Route, date,
            // month, driver, bus and reset_status go in unencoded, and the result is only written
            // to the log.
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("Att_Date", Today);
                jsonBody.put("Att_Month", Month);
                jsonBody.put("driver_id", Driver_Id);
                jsonBody.put("bus_id", Bus_Id);
                jsonBody.put("trip_type", "");
                jsonBody.put("Stu_id", URLEncoder.encode(StudentId_final, "UTF-8"));
                jsonBody.put("Stu_Name", URLEncoder.encode(StudentName_final, "UTF-8"));
                jsonBody.put("In_Status", URLEncoder.encode(In_Status_final, "UTF-8"));
                jsonBody.put("Out_Status", URLEncoder.encode(Out_Status_final, "UTF-8"));
                jsonBody.put("user_type", URLEncoder.encode(user_type_final, "UTF-8"));
                jsonBody.put("latitude", URLEncoder.encode(latitude_final, "UTF-8"));
                jsonBody.put("longitude", URLEncoder.encode(longitude_final, "UTF-8"));
                jsonBody.put("route_id", route_id);
                jsonBody.put("reset_status", reset_status_final);
                jsonBody.put("In_Status_Time", URLEncoder.encode(in_time_final, "UTF-8"));
                jsonBody.put("Out_Status_Time", URLEncoder.encode(out_time_final, "UTF-8"));
                jsonBody.put("fence_in_time", URLEncoder.encode(fence_in_time_final, "UTF-8"));
                // The payload is built from the raw, unencoded lists. Bus assignment id "9" with
                // students 5,7, in-statuses 1,0 and user types 2,2 gives "9|||5,7|1,0|2,2". If an
                // exception is thrown earlier in the try, QRTOGENERATE keeps its initial value.
                QRTOGENERATE = BUS_ASS_ID + "|||" + StudentId_final + "|" + In_Status_final + "|" + user_type_final;
                Log.e("QRTOGENERATE", jsonBody.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        BitMatrix bitMatrix = null;
        try {
            // Encodes a 600 by 600 QR matrix. On a WriterException the exception is printed, and
            // the image view keeps its previous visibility and bitmap.
            bitMatrix = multiFormatWriter.encode(QRTOGENERATE, BarcodeFormat.QR_CODE, 600, 600);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            qrimging.setVisibility(View.VISIBLE);
            qrimging.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }


}
