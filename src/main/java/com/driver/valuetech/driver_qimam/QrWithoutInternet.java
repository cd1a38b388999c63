/*
 * Runs an offline trip-completion flow on the local SQLite tables. On creation it sets Out_Status
 * to 1 on the qualifying StudentLocationDetails and CompleteAttendance rows, then shows a dialog
 * that can only be left through its Retry or student-list button. Retry swaps in NewQrFragment.
 * The student-list dialog shows one card per rider, a QR code built from the route's
 * CompleteAttendance rows, and a completion button that records the trip, clears the trip tables
 * and closes the activity stack. Route ids come from DRIVER_LOGIN in onCreateView, so that method
 * must run before StudentList and GenerateQr.
 */
package com.driver.valuetech.driver_qimam;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.driver.valuetech.driver_qimam.DB.DatabaseAdapter;
import com.driver.valuetech.driver_qimam.commonclass.CommonClass;
import com.driver.valuetech.driver_qimam.commonclass.Config;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be created with an arguments Bundle holding "tripType", because onCreateView reads it
 * straight from getArguments().
 */
public class QrWithoutInternet extends Fragment {

    /**
     * Filled from the "tripType" argument. GenerateQr compares it exactly with "Pick Up", and it
     * is passed on to NewQrFragment and written into Trip_Status.
     */
    String Trip_Type = "";
    String out_time = "";
    /**
     * TRIP_TYPE is separate from Trip_Type: only the completion button assigns it, from the
     * TRIP_TYPE table, so it is empty until then.
     */
    String StId = "",UserType = "",Today = "", TRIP_TYPE= "";
    DatabaseAdapter Dbh;
    SQLiteDatabase db;
    AlertDialog dialog1,dialog2;
    /**
     * Id is the route id written to Trip_Status. PICKROUTE and DROPROUTE stay empty when
     * DRIVER_LOGIN has no rows, and GenerateQr then queries with an empty route id.
     */
    String Id = "", Month = "", Driver_Id = "", Bus_Id = "", PICKROUTE = "", DROPROUTE= "";
    CommonClass cc;
    LinearLayout studentlistlayer;
    ImageView qrimg;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_qr_without_internet, container, false);
        Dbh=new DatabaseAdapter(getActivity());
        cc = new CommonClass(getActivity());
        db=Dbh.getWritableDatabase();

        Trip_Type = getArguments().getString("tripType");

        // Only the first DRIVER_LOGIN row is read.
        Cursor c5 = db.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
        if(c5.getCount() != 0)
        {
            c5.moveToFirst();
            PICKROUTE = c5.getString(c5.getColumnIndex("PICKROUTE"));
            DROPROUTE = c5.getString(c5.getColumnIndex("DROPROUTE"));
        }
        c5.close();

        // Picks rows with Status '2' whose In_Status is not '2', leaving out user ids 0 and -1.
        // Each picked row has Out_Status set to 1 below.
        Cursor cursor = db.rawQuery("SELECT * FROM StudentLocationDetails " +
                "WHERE Status= '2' AND user_id != 0 AND In_Status != '2' AND user_id != '-1'",null);
        if (cursor.getCount()!=0){
            cursor.moveToFirst();
            do
            {
                out_time = cursor.getString(cursor.getColumnIndex("Out_Time"));
                StId = cursor.getString(cursor.getColumnIndex("user_id"));
                UserType = cursor.getString(cursor.getColumnIndex("user_type"));
                // An Out_Time of "0" means no out time was stored, so the current time is written
                // first. Any other value is kept as it is.
                if(out_time.equals("0"))
                {
                    SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    Calendar c = Calendar.getInstance();
                    String out_time = sdf.format(c.getTime());
                    Log.e("TIMING",out_time);

                    ContentValues cv = new ContentValues();
                    cv.put("Out_Time",out_time);
                    cv.put("Out_Status","1");
                    // The WHERE clause matches every row with this user id and user type, not only
                    // the cursor's current row. CompleteAttendance uses different column names
                    // (StudentId, out_time) for the same data.
                    db.update("StudentLocationDetails",cv,"user_id ='"+StId +"' AND user_type ='"+ UserType+"'",null);

                    ContentValues cv3 = new ContentValues();
                    cv3.put("out_time",out_time);
                    cv3.put("Out_Status","1");
                    db.update("CompleteAttendance",cv3,"StudentId ='"+StId +"' AND user_type ='"+ UserType+"'",null);
                }
                else{

                    // The existing out time is left unchanged, and only Out_Status is set to 1 in
                    // both tables.
                    ContentValues cv = new ContentValues();
                    cv.put("Out_Status","1");
                    db.update("StudentLocationDetails",cv,"user_id ='"+StId +"' AND user_type ='"+ UserType+"'",null);

                    ContentValues cv3 = new ContentValues();
                    cv3.put("Out_Status","1");
                    db.update("CompleteAttendance",cv3,"StudentId ='"+StId +"' AND user_type ='"+ UserType+"'",null);
                }
            }while(cursor.moveToNext());
        }
        cursor.close();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        // Because the dialog is not cancelable, back presses and outside touches don't close it,
        // so only the two buttons below can dismiss it.
        dialogBuilder.setCancelable(false);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.no_internet_alert, null);
        final Button retryBtn=dialogView.findViewById(R.id.retryBtn);
        final Button view_studlistBtn=dialogView.findViewById(R.id.view_studlistBtn);

        // DRIVER_LOGIN is read a second time, here to fill Driver_Id, Bus_Id and Id.
        Cursor c2 = db.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
        if(c2.getCount() != 0)
        {
            c2.moveToFirst();

            Driver_Id = c2.getString(c2.getColumnIndex("DRIVER_ID"));
            Bus_Id = c2.getString(c2.getColumnIndex("BUS_ID"));
            // When the fragment is first created TRIP_TYPE is still empty, so this check fails and
            // Id takes DROPROUTE. The completion button reads the table again before Id is used.
            if (TRIP_TYPE.equalsIgnoreCase("Pick Up")){
                Id = c2.getString(c2.getColumnIndex("PICKROUTE"));
            }
            else{
                Id  = c2.getString(c2.getColumnIndex("DROPROUTE"));
            }
        }
        c2.close();

        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the transaction, so it does not stay on screen
                // over the new fragment.
                dialog1.dismiss();
                Bundle bnd=new Bundle();
                bnd.putString("tripType",Trip_Type);
                Fragment fragment = new NewQrFragment();
               // Replace fragment
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                // R.id.qrlayer must be a container in the host activity's layout. addToBackStack
                // lets the back key return to this fragment.
                fragmentTransaction.replace(R.id.qrlayer, fragment);
                // Arguments are attached before commit, and the commit is what runs the
                // transaction.
                fragment.setArguments(bnd);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        view_studlistBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // StudentList builds a second, separate dialog, so the first one is closed here.
                dialog1.dismiss();
                StudentList();
            }
        });


        dialogBuilder.setView(dialogView);
        dialog1 = dialogBuilder.create();
        dialog1.show();

        return  rootView;
    }

    /**
     * Builds and shows the list dialog, then fills its QR image. GenerateQr relies on qrimg, which
     * is looked up here.
     */
    private void StudentList() {
        AlertDialog.Builder dialogBuilder2 = new AlertDialog.Builder(getActivity());
        dialogBuilder2.setCancelable(false);
        View dialogView2 = getActivity().getLayoutInflater().inflate(R.layout.no_internet_student_list, null);
        studentlistlayer = (LinearLayout) dialogView2.findViewById(R.id.studentlistlayer);
        qrimg = (ImageView) dialogView2.findViewById(R.id.qrimg);

        // This query is broader than the one in onCreateView: it only drops user_id 0, so rows
        // with user_id -1 or In_Status '2' are listed too.
        Cursor cursor= db.rawQuery("SELECT * FROM StudentLocationDetails WHERE user_id != 0",null);

        if (cursor.getCount() != 0){
            inflateStudent(cursor);
        }
        else {
            // Even with no rows, the empty dialog is still shown and GenerateQr still runs.
            Toast.makeText(getActivity(), getResources().getString(R.string.no_student), Toast.LENGTH_SHORT).show();
        }
        cursor.close();

        dialogBuilder2.setView(dialogView2);
        dialog2 = dialogBuilder2.create();
        dialog2.show();

        GenerateQr();
    }

    /**
     * Expects a cursor with at least one row, because the do-while loop reads a row after
     * moveToFirst before checking anything. StudentList checks the count first.
     */
    private void inflateStudent(Cursor cursor) {
        //removing all views from layer
        studentlistlayer.removeAllViews();
        // The cursor's position is reset here, so how the caller left it does not matter.
        cursor.moveToFirst();

        do{
            ImageView Student_icon;
            TextView Student_name,Student_img_replaceTv;
            ImageView in_status;

            // A fresh card is inflated for each row and added to studentlistlayer in cursor order.
            View layout_adddetails = getLayoutInflater().inflate(R.layout.no_internet_studentlist_card, null);
            Student_icon = layout_adddetails.findViewById(R.id.stud_image1);
            Student_name = layout_adddetails.findViewById(R.id.stud_name1);
            Student_img_replaceTv = layout_adddetails.findViewById(R.id.student_img_replaceTv1);
            in_status = layout_adddetails.findViewById(R.id.in_status1);
            in_status.setVisibility(View.VISIBLE);

            String id = cursor.getString(cursor.getColumnIndex("user_id"));
            String photo = cursor.getString(cursor.getColumnIndex("photo"));
            String name= cursor.getString(cursor.getColumnIndex("student_name"));
            String in_stat = cursor.getString(cursor.getColumnIndex("In_Status"));

            //---------------------------- Student Image-------------------------------------------------------
            Student_img_replaceTv.setText(name);
            // A non-empty photo name is joined to Config.ImgPath, and cc.resizeImage turns that
            // into the local file path that Picasso loads at 80 by 80. The user_icon placeholder
            // is shown while it loads.
            if (!photo.equals("")) {
                Student_icon.setVisibility(View.VISIBLE);
                String userimage = Config.ImgPath+photo;
                String path = cc.resizeImage(userimage,80,80);

                //-------------------Picasso Library-------------------
                File imgFile = new File(path);
                Picasso.get()
                        .load(imgFile)
                        .placeholder(R.mipmap.user_icon)
                        .resize(80, 80)
                        .into(Student_icon);
            } else {
                // With no photo, the icon is hidden and the name text takes its place.
                Student_img_replaceTv.setVisibility(View.VISIBLE);
                Student_icon.setVisibility(View.GONE);
            }

            Student_name.setText(name);
            // Only an In_Status of exactly "1" shows a tick. Any other value, such as "0" or "2",
            // shows a cross.
            if (in_stat.equals("1")){
                in_status.setImageResource(R.mipmap.tick);  // Check Mark
            }
            else{
                in_status.setImageResource(R.mipmap.cross); //Cross Mark
            }
            studentlistlayer.addView(layout_adddetails);
        }while(cursor.moveToNext());

        // Full-width button with 20-pixel margins, added after all the cards so it sits at the
        // bottom of the list.
        LinearLayout.LayoutParams buttonParam= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParam.setMargins(20,20,20,20);

        Button btn = new Button(getActivity());
        // The view id is set to the cursor's column count.
        btn.setId(cursor.getColumnCount());

        final int id_= btn.getId();
        btn.setText(getResources().getString(R.string.ihave_updated));
        btn.setBackgroundColor(getResources().getColor(R.color.btnColor));
        btn.setTextColor(getResources().getColor(R.color.btntextColor));
        btn.setTextSize(40);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the first TRIP_TYPE row is read. If the table is empty, TRIP_TYPE keeps
                // whatever value it had before.
                Cursor c = db.rawQuery("SELECT * FROM TRIP_TYPE", null);
                if (c.getCount() != 0) {
                    c.moveToFirst();
                    TRIP_TYPE = c.getString(c.getColumnIndex("TripType"));
                }
                c.close();

                Cursor c2 = db.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
                if (c2.getCount() != 0) {
                    c2.moveToFirst();

                    Driver_Id = c2.getString(c2.getColumnIndex("DRIVER_ID"));
                    Bus_Id = c2.getString(c2.getColumnIndex("BUS_ID"));
                    // Unlike GenerateQr, this check ignores case, so "pick up" also selects
                    // PICKROUTE here.
                    if (TRIP_TYPE.equalsIgnoreCase("Pick Up")) {
                        Id = c2.getString(c2.getColumnIndex("PICKROUTE"));
                    } else {
                        Id = c2.getString(c2.getColumnIndex("DROPROUTE"));
                    }
                }
                c2.close();

                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                Date date = new Date();
                Today = dateFormat.format(date);

                ContentValues cv = new ContentValues();
                cv.put("Date", Today);
                // Trip_type comes from the fragment argument, while RouteId follows the TRIP_TYPE
                // table, so the two values can come from different sources.
                cv.put("Trip_type", Trip_Type);
                cv.put("RouteId", Id);
                cv.put("Status", "Completed");
                // The completed-trip row is inserted before the clearing below, so Trip_Status
                // keeps a record of the trip.
                db.insert("Trip_Status", null, cv);

                //------------------ Clear the table values on trip complete-------------------///
                Config.Current_Student = 0;
                // These four tables are emptied. CompleteAttendance, DRIVER_LOGIN, DriverRoute,
                // StutsChanged and Trip_Status are left as they are.
                db.delete("TRIP_TYPE", null, null);
                db.delete("StudentLocationDetails", null, null);
                db.delete("StudentAttendance", null, null);
                db.delete("ArrivalStatus", null, null);


                //----------closing the activity on trip complete and clearing the stack---------------
                if (getActivity() != null) {
                    // finishAffinity closes this activity and the ones below it in the task that
                    // share its affinity. The getActivity null check covers a fragment that has
                    // already been detached.
                    getActivity().finishAffinity();
                }
            }
        });
        studentlistlayer.addView(btn,buttonParam);
    }

    /**
     * Collects the route's attendance into comma-separated lists, builds a JSON object and a
     * pipe-separated string from them, and draws that string as a QR code into qrimg.
     */
    private void GenerateQr() {
        StringBuffer Stu_IdBuffer = null,
                Stu_NameBuffer = null,
                LatitudeBuffer = null,
                LongitudeBuffer = null,
                UserTypeBuffer= null;
        StringBuffer In_StatusBuffer=null,Out_StatusBuffer=null,In_StatusTimeBuffer=null,resetBuffer=null;
        StringBuffer Out_StatusTimeBuffer=null,FenceInTimeBuffer=null;
        JSONObject jo = null;

        String Route_Id = "";
        String Trip_code = "",Route_Bus_Assid="";
        // This is an exact, case-sensitive match: "pick up" falls into the else branch and gives
        // trip code "2" with DROPROUTE.
        if(Trip_Type.equals("Pick Up")){
            Route_Id = PICKROUTE;Trip_code="1";
        }else {
            Route_Id = DROPROUTE;Trip_code="2";
        }

        // Only the first DriverRoute row for the route is used. With none, Route_Bus_Assid stays
        // empty and the QR text starts with "|".
        Cursor c = db.rawQuery("SELECT * FROM DriverRoute Where route_id= '"+Route_Id+"'", null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            Route_Bus_Assid=c.getString(c.getColumnIndex("route_bus_ass_id"));
        }
        c.close();

        // The buffers are only created when this query returns rows, which is what the null check
        // after the loop relies on.
        Cursor c1 = db.rawQuery("SELECT * FROM CompleteAttendance Where RouteId= '"+Route_Id+"'", null);
        if (c1.getCount() != 0) {
            Stu_IdBuffer = new StringBuffer();
            Stu_NameBuffer = new StringBuffer();
            In_StatusBuffer = new StringBuffer();
            Out_StatusBuffer = new StringBuffer();
            LatitudeBuffer = new StringBuffer();
            LongitudeBuffer = new StringBuffer();
            UserTypeBuffer = new StringBuffer();
            resetBuffer = new StringBuffer();
            In_StatusTimeBuffer = new StringBuffer();
            Out_StatusTimeBuffer = new StringBuffer();
            FenceInTimeBuffer = new StringBuffer();


            List<String> labels = new ArrayList<String>();
            c1.moveToFirst();
            // Each row appends one value to every buffer, so index i in each list belongs to the
            // same row. For example, rows 5 and 9 give ids "5,9," and statuses "1,0,".
            do {
                labels.add(c1.getString(c1.getColumnIndex("StudentId")));

                Stu_IdBuffer.append(c1.getString(c1.getColumnIndex("StudentId"))).append(",");

                Stu_NameBuffer.append(c1.getString(c1.getColumnIndex("StudentName"))).append(",");

                In_StatusBuffer.append(c1.getString(c1.getColumnIndex("In_Status"))).append(",");

                Out_StatusBuffer.append(c1.getString(c1.getColumnIndex("Out_Status"))).append(",");

                LatitudeBuffer.append(c1.getString(c1.getColumnIndex("latitude"))).append(",");

                LongitudeBuffer.append(c1.getString(c1.getColumnIndex("longitude"))).append(",");


                // The comparison string has a leading space. " Student" becomes 1, while "student"
                // with no space becomes 2.
                if (c1.getString(c1.getColumnIndex("user_type")).equalsIgnoreCase(" student")){
                    UserTypeBuffer.append("1").append(",");
                }
                else{
                    UserTypeBuffer.append("2").append(",");
                }

                In_StatusTimeBuffer.append(c1.getString(c1.getColumnIndex("in_time"))).append(",");

                Out_StatusTimeBuffer.append(c1.getString(c1.getColumnIndex("out_time"))).append(",");

                FenceInTimeBuffer.append(c1.getString(c1.getColumnIndex("fence_time"))).append(",");


                // The first matching StutsChanged row supplies the reset status. Without one, "0"
                // is appended, so resetBuffer keeps the same length as the other lists.
                Cursor c4 = db.rawQuery("SELECT * FROM StutsChanged Where StudId= '" + c1.getString(c1.getColumnIndex("StudentId")) + "'", null);
                if (c4.getCount() != 0) {
                    c4.moveToFirst();
                    resetBuffer.append(c4.getString(c4.getColumnIndex("Status"))).append(",");
                }
                else {
                    resetBuffer.append("0").append(",");
                }
                c4.close();


            } while (c1.moveToNext());
        }
        c1.close();
        // With no attendance rows for the route (or no login row) there is nothing to encode, so
        // no QR code is shown.
        if (Stu_IdBuffer == null) {
            return;
        }

        // Drops the trailing comma, so "5,9," becomes "5,9". The loop above added at least one row.
        String stu_id = Stu_IdBuffer.substring(0,Stu_IdBuffer.length()-1);
        String stu_name = Stu_NameBuffer.substring(0,Stu_NameBuffer.length()-1);
        String inStatus = In_StatusBuffer.substring(0,In_StatusBuffer.length()-1);
        String outStatus = Out_StatusBuffer.substring(0,Out_StatusBuffer.length()-1);
        String userType = UserTypeBuffer.substring(0,UserTypeBuffer.length()-1);
        String latitude = LatitudeBuffer.substring(0,LatitudeBuffer.length()-1);
        String longitude = LongitudeBuffer.substring(0,LongitudeBuffer.length()-1);
        String status_reset = resetBuffer.substring(0,resetBuffer.length()-1);
        String inStatusTime = In_StatusTimeBuffer.substring(0,In_StatusTimeBuffer.length()-1);
        String outStatusTime = Out_StatusTimeBuffer.substring(0,Out_StatusTimeBuffer.length()-1);
        String fenceInTime = FenceInTimeBuffer.substring(0,FenceInTimeBuffer.length()-1);



        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date now = new Date();
        Today = format.format(now);
        // "MMMM" gives the full English month name, which becomes Att_Month.
        DateFormat formatmonth = new SimpleDateFormat("MMMM",Locale.ENGLISH);
        Calendar cal = Calendar.getInstance();
        Month = formatmonth.format(cal .getTime());


        String QR_TO_GENERATE = ""; // String To Generate Qr

        try {
            // The log shows a query-string form in which only the three time lists are
            // URL-encoded.
            Log.e("before JsonPassed","&Att_Date="+Today+"&Att_Month="+
                    Month+"&driver_id="+Driver_Id+"&bus_id="+Bus_Id+"&trip_type="+
                    Trip_code+"&Stu_id="+stu_id+"&Stu_Name="+stu_name+"&In_Status="+inStatus+
                    "&Out_Status="+outStatus+"&user_type="+userType+
                    "&route_id="+Route_Id+"&reset_status="+status_reset+
                    "&In_Status_Time="+ URLEncoder.encode(inStatusTime, "UTF-8")+
                    "&Out_Status_Time="+URLEncoder.encode(outStatusTime, "UTF-8")
                    +"&fence_in_time="+URLEncoder.encode(fenceInTime, "UTF-8"));

            // The list fields are URL-encoded before they go into the JSON object, so commas
            // become %2C. For example, ids "5,9" are stored as "5%2C9".
            jo = new JSONObject();
            try {
                jo.put("Att_Date", Today);
                jo.put("Att_Month", Month);
                jo.put("driver_id", Driver_Id);
                jo.put("bus_id", Bus_Id);
                jo.put("trip_type", Trip_code);
                jo.put("Stu_id", URLEncoder.encode(stu_id, "UTF-8"));
                jo.put("Stu_Name",URLEncoder.encode(stu_name, "UTF-8"));
                jo.put("In_Status", URLEncoder.encode(inStatus, "UTF-8"));
                jo.put("Out_Status",URLEncoder.encode(outStatus, "UTF-8"));
                jo.put("user_type", URLEncoder.encode(userType, "UTF-8"));
                jo.put("latitude", URLEncoder.encode(latitude, "UTF-8"));
                jo.put("longitude", URLEncoder.encode(longitude, "UTF-8"));
                jo.put("route_id", Route_Id);
                jo.put("reset_status", status_reset);
                jo.put("In_Status_Time", URLEncoder.encode(inStatusTime, "UTF-8"));
                jo.put("Out_Status_Time", URLEncoder.encode(outStatusTime, "UTF-8"));
                jo.put("fence_in_time", URLEncoder.encode(fenceInTime, "UTF-8"));

                // Fields are separated by pipes, and the lists inside them use commas. For
                // example, assignment id 12, pick up, ids 5 and 9, statuses 1 and 0, types 1 and
                // 2 give "12|1|5,9|1,0|1,2".
                QR_TO_GENERATE = Route_Bus_Assid+"|"+Trip_code+"|"+stu_id+"|"+inStatus+"|"+userType;

                Log.e("QRTOGENERATE", QR_TO_GENERATE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }

        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            // The QR code is 600 by 600 pixels. If encoding fails, the error is only logged and
            // qrimg keeps its previous content.
            BitMatrix bitMatrix = multiFormatWriter.encode(QR_TO_GENERATE, BarcodeFormat.QR_CODE, 600, 600);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            qrimg.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }

    }
}
