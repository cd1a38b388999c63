/*
 * Uploads attendance recorded on the bus from local SQLite tables to the server in batches, then
 * sends trip timings, a parent ETA alert, driver check-in and missing student locations. onCreate
 * reads the trip type and driver login row into fields and starts sendAttendanceToServer. That
 * task's background step, postAttendance, posts every StudentAttendance row as comma-joined lists
 * and deletes settled rows on reply "1". Its onPostExecute then picks the next step: the
 * arrival/departure task when no "Send" ArrivalStatus row exists for today's trip and route, a
 * location update for students still without coordinates, another batch while rows remain, or
 * stopSelf. All tasks share the static database handle and the reply fields response and
 * responses, so each task clears its field before it sends.
 */
package com.driver.valuetech.driver_qimam.Service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.driver.valuetech.driver_qimam.DB.DatabaseAdapter;
import com.driver.valuetech.driver_qimam.R;
import com.driver.valuetech.driver_qimam.commonclass.CommonClass;
import com.driver.valuetech.driver_qimam.commonclass.Config;
import com.driver.valuetech.driver_qimam.commonclass.PreferenceManager;
import com.driver.valuetech.driver_qimam.libs.Jsonfunctions;

import io.fabric.sdk.android.Fabric;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Handler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A started service whose work runs entirely in the AsyncTask chain begun in onCreate.
 * Config.AttendanceServiceRunning is true from onCreate until onDestroy or onUnbind.
 */
public class AttendanceMarkingService extends Service
{
    /**
     * Static handles, reassigned in every onCreate and used by all tasks here, on both background
     * and main threads.
     */
    static DatabaseAdapter AttDataAdap;
    static SQLiteDatabase Attdb;
    Handler h;
    Runnable r;
    int xx = 1;
    CommonClass cc;
    /**
     * Reply code of the latest student location update, read only by
     * sendNewLocationToServer.onPostExecute.
     */
    String responses="";
    /**
     * Students from the last accepted batch whose location still has to be sent. It is rebuilt by
     * postAttendance for each batch with rows, and the same list object is handed to
     * sendNewLocationToServer.
     */
    List<String> No_StudLoc_Student_Id = null;
    /**
     * yyyy-MM-dd date fixed in onCreate. It dates the attendance, arrival/departure and driver
     * check-in, so a service created before midnight keeps the earlier date for its whole run.
     */
    String Today ="";
    String Month = "";
    String Driver_Id = "";
    String Bus_Id = "";
    String DRIVER_NAME = "";
    /**
     * Reply code of the latest attendance batch, also overwritten by sendEtaToParent; "" means no
     * usable reply arrived.
     */
    String response = "";
    PreferenceManager pf;
    /**
     * Route ids from DRIVER_LOGIN. Several methods re-read them, but they keep the value from
     * onCreate until then.
     */
    String PICKROUTE = "";
    String DROPROUTE = "";
    String TRIPTYPE = "";
    /**
     * SharedPreferences file and key; postLocation removes the key before each location update.
     */
    public static final String mypreference = "datepref";
    public static final String resetDate = "resetDate";
    @Override
    public IBinder onBind(Intent intent)
    {
        // No binder is returned, so the service is only driven by being started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Answers must be registered with Fabric here, before onPostExecute logs its content view
        // event.
        Fabric.with(this, new Answers());
        AttDataAdap = new DatabaseAdapter(this);
        // A writable handle is needed because every task inserts, updates or deletes rows.
        Attdb = AttDataAdap.getWritableDatabase();
        cc = new CommonClass(this);
        pf = new PreferenceManager(this);
        Config.AttendanceServiceRunning = true;
        // Locale.ENGLISH keeps ASCII digits and English month names whatever the device locale is.
        Today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        Calendar cal = Calendar.getInstance();
        Month = new SimpleDateFormat("MMMM",Locale.ENGLISH).format(cal.getTime());


        // Only the first TRIP_TYPE row counts. With no row, TRIPTYPE stays "", and
        // postArrivalDeparture and sendEtaToParent take their non-"Pick Up" (drop) branch.
        Cursor TripType = Attdb.rawQuery("SELECT * FROM TRIP_TYPE",null);
        if(TripType.getCount()!=0)
        {
            TripType.moveToFirst();
            TRIPTYPE = TripType.getString(TripType.getColumnIndex("TripType"));
        }
        TripType.close();

        // Only the first DRIVER_LOGIN row is read. With none, the driver id, name and routes stay
        // "".
        Cursor driver = Attdb.rawQuery("SELECT * FROM DRIVER_LOGIN",null);
        if(driver.getCount()!=0)
        {
            driver.moveToFirst();
            Driver_Id = driver.getString(driver.getColumnIndex("DRIVER_ID"));
            Bus_Id = driver.getString(driver.getColumnIndex("BUS_ID"));
            DRIVER_NAME = driver.getString(driver.getColumnIndex("DRIVER_NAME"));
            PICKROUTE = driver.getString(driver.getColumnIndex("PICKROUTE"));
            DROPROUTE = driver.getString(driver.getColumnIndex("DROPROUTE"));



        }
        driver.close();
                    // Everything else runs as a chain of tasks started from here; the service
                    // stops itself once the attendance table is emptied or a batch is not accepted.
                    new sendAttendanceToServer().execute();




        }


        /**
         * Stores the current time as the trip start in BusTimings, then posts all four pickup and
         * drop times for today's route assignment. It runs on the background thread of
         * SendArrivalDepartureToServerService and uses TRIPTYPE as read in onCreate.
         */
        private void postArrivalDeparture(){
        String tripType =TRIPTYPE;
        String Route_id="";
        String Route_bus_ass_id="";
        String Pick_Start="0",Pick_End="0",Drop_Start="0";
            // The route is re-read from DRIVER_LOGIN, refreshing PICKROUTE or DROPROUTE for the
            // chosen trip type.
            Cursor login = Attdb.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
            if (login.getCount() != 0) {
                login.moveToFirst();
                if (tripType.equalsIgnoreCase("Pick Up")) {
                    PICKROUTE = login.getString(login.getColumnIndex("PICKROUTE"));
                    Route_id = PICKROUTE;
                } else {
                    DROPROUTE = login.getString(login.getColumnIndex("DROPROUTE"));
                    Route_id = DROPROUTE;
                }
            }
            login.close();
        // The route id goes into the SQL text as it is. When no DriverRoute row matches,
        // route_bus_ass_id is sent as "".
        Cursor bus = Attdb.rawQuery("SELECT * FROM DriverRoute WHERE route_id='"+Route_id+"'",null);
        if(bus.getCount()!=0)
        {
            bus.moveToFirst();
            Route_bus_ass_id = bus.getString(bus.getColumnIndex("route_bus_ass_id"));
        }
        bus.close();

            // hh:mm a gives 12-hour time, so quarter to eight in the morning is stored as "07:45
            // AM".
            SimpleDateFormat s = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            String From=s.format(new Date()).toString();
            if(tripType.equalsIgnoreCase("Pick Up"))
           {
               // A pickup starts a new trip. Earlier timings are dropped, and one fresh row holds
               // Pick_Start, with the other three fields set to "0".
               Attdb.delete("BusTimings",null,null);
               ContentValues cv = new ContentValues();
               cv.put("Pick_Start",From);
               cv.put("Pick_End","0");
               cv.put("Drop_Start","0");
               cv.put("Drop_End","0");
               Attdb.insert("BusTimings",null,cv);
               Pick_Start = From;
           }
           else
            {
                // A drop keeps the pickup times already stored; with no BusTimings row they stay
                // "0".
                Cursor ss = Attdb.rawQuery("SELECT * FROM BusTimings", null);
                if (ss.getCount() != 0) {
                    ss.moveToFirst();
                    Pick_Start = ss.getString(ss.getColumnIndex("Pick_Start"));
                    Pick_End = ss.getString(ss.getColumnIndex("Pick_End"));
                }
                ss.close();

                ContentValues cv = new ContentValues();
                cv.put("Pick_Start", Pick_Start);
                cv.put("Pick_End", Pick_End);
                cv.put("Drop_Start", From);
                cv.put("Drop_End", "0");
                // update with no where clause rewrites every row. With no row, one is inserted so
                // the drop start is still kept.
                Cursor bustimings = Attdb.rawQuery("SELECT * FROM BusTimings", null);
                if (bustimings.getCount() != 0) {
                    Attdb.update("BusTimings", cv, null, null);
                } else {
                    Attdb.insert("BusTimings", null, cv);
                }
                bustimings.close();
                Drop_Start = From;
            }

            try {

                // The times are URL-encoded inside the JSON, so "07:45 AM" is sent as
                // "07%3A45+AM". For a pickup, drop_start_time is still "0".
                JSONObject jj = new JSONObject();
                jj.put("route_bus_ass_id",Route_bus_ass_id);
                jj.put("date", Today);
                jj.put("pickup_start_time", URLEncoder.encode(Pick_Start, "UTF-8"));
                jj.put("pickup_end_time", URLEncoder.encode(Pick_End, "UTF-8"));
                jj.put("drop_start_time", URLEncoder.encode(Drop_Start, "UTF-8"));
                jj.put("drop_end_time", URLEncoder.encode("0", "UTF-8"));

                String res = cc.oKHttpPost("ArrivalDeparture_api/addArrivalDeparture", jj.toString());
                if (res != null) {
                    String responsecode = null;
                    try {
                        JSONObject js = new JSONObject(res);
                        responsecode = js.getString("responsecode");
                        // Only an accepted post writes the "Send" ArrivalStatus row that
                        // sendAttendanceToServer.onPostExecute looks for. A rejected or failed
                        // post is therefore tried again after the next accepted batch.
                        if (responsecode.equals("1")) {
                            ContentValues arrival = new ContentValues();
                            arrival.put("Date", Today);
                            arrival.put("Trip_type", tripType);
                            arrival.put("route_id", Route_id);
                            arrival.put("Status", "Send");
                            Attdb.insert("ArrivalStatus", null, arrival);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                } catch(Exception e){
                    e.printStackTrace();
                }
            }


        /**
         * Sends one batch made of all current StudentAttendance rows, then decides on the main
         * thread which task follows.
         */
        private class sendAttendanceToServer extends AsyncTask
        {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Object doInBackground(Object[] params)
            {
                // Cleared per batch, so a reply from an earlier batch or from sendEtaToParent
                // (which runs just before on the same executor) is not read as this batch's answer.
                response = "";
                try {
                    postAttendance();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                // Every batch outcome is logged with the trip type and the reply code, including
                // the empty reply.
                Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Attendance Marking Service")
                        .putCustomAttribute("Trip Type",TRIPTYPE).putCustomAttribute("Attendance Marked Response", response));


                Log.e("AttendaneMarkService",response);


                // Any response other than "1" (also "" when nothing was sent, or the request or
                // parsing failed) stops the service; the rows left go out when it is started again.
                if(response.equals("1"))
                {
                    // This local TRIPTYPE shadows the field, so the freshly read trip type is used
                    // only for the ArrivalStatus check. The route fields, though, are refreshed.
                    String TRIPTYPE  = "";
                    String DRIVER_ROUTE = "";
                    Cursor trip = Attdb.rawQuery("SELECT * FROM TRIP_TYPE",null);
                    if(trip.getCount()!=0)
                    {
                        trip.moveToFirst();
                        TRIPTYPE = trip.getString(trip.getColumnIndex("TripType"));
                    }
                    trip.close();
                    Cursor c = Attdb.rawQuery("SELECT * FROM DRIVER_LOGIN",null);
                    if(c.getCount()!=0)
                    {
                        c.moveToFirst();
                        if(TRIPTYPE.equalsIgnoreCase("Pick Up"))
                        {
                            PICKROUTE = c.getString(c.getColumnIndex("PICKROUTE"));
                            DRIVER_ROUTE = PICKROUTE;
                        }
                        else
                        {
                            DROPROUTE = c.getString(c.getColumnIndex("DROPROUTE"));
                            DRIVER_ROUTE = DROPROUTE;
                        }

                    }
                    c.close();

                    // Trip type, route and date all have to match a "Send" row. For example, a
                    // pickup already reported today does not stop a drop on the drop route from
                    // being reported.
                    Cursor arrivall = Attdb.rawQuery("SELECT * FROM ArrivalStatus WHERE Date='"+Today+"' AND Trip_type='"+TRIPTYPE+"' AND route_id ='"+DRIVER_ROUTE+"' AND Status='Send'",null);
                    if(arrivall.getCount()==0)
                    {

                        // Queued before any batch or location task started below, so on the serial
                        // executor it runs first.
                        new SendArrivalDepartureToServerService().execute();
                    }

                    arrivall.close();


                    // The postAttendance run that produced this "1" filled the list. It holds the
                    // students of this batch who still lack a stored location.
                    if(No_StudLoc_Student_Id.isEmpty())
                    {
                        // With the list empty, every row of the accepted batch was deleted. Any
                        // rows left were added after the batch was read, and they go out in a new
                        // batch.
                        Cursor c2 = Attdb.rawQuery("SELECT * FROM StudentAttendance",null);
                        if(c2.getCount()!=0)
                        {
                            new sendAttendanceToServer().execute();
                        }
                        else
                        {
                            // Nothing is left to send, so success is shown and the chain ends.
                            Toast.makeText(AttendanceMarkingService.this,getResources().getString(R.string.mark_sucess),Toast.LENGTH_SHORT).show();
                            stopSelf();

                        }
                        c2.close();

                    }
                    else
                    {
                        // The same list object goes to the location task, which later clears it.
                        new sendNewLocationToServer(No_StudLoc_Student_Id).execute();
                    }
                }
                else
                {
                    stopSelf();
                }
            }
        }
    /**
     * Runs the arrival/departure post, the parent ETA alert and the driver check-in, in that
     * order, on one background thread. Their replies are only logged or stored locally, so the
     * chain does not branch on them.
     */
    private class SendArrivalDepartureToServerService extends AsyncTask
    {

        @Override
        protected Object doInBackground(Object[] params)
        {

            postArrivalDeparture();
            sendEtaToParent();
            markdriverAttendance();


            return null;
        }


    }


    /**
     * Asks the server to trigger the near-arrival alert with a GET whose values are path segments.
     * trip_type is "1" for "Pick Up" and "2" for any other TRIPTYPE, so a route assignment of 7 on
     * a pickup gives ".../route_bus_ass_id/7/trip_type/1/...".
     */
    private void sendEtaToParent(){
        try {
            String Route_id="";
            String Route_bus_ass_id="";
            String tripType="";


            // With no login row, Route_id and tripType stay "", and their path segments are sent
            // empty.
            Cursor login = Attdb.rawQuery("SELECT * FROM DRIVER_LOGIN", null);

            if (login.getCount() != 0) {
                login.moveToFirst();
                if (TRIPTYPE.equalsIgnoreCase("Pick Up")) {
                    PICKROUTE = login.getString(login.getColumnIndex("PICKROUTE"));
                    Route_id = PICKROUTE;
                    tripType = "1";
                } else {
                    DROPROUTE = login.getString(login.getColumnIndex("DROPROUTE"));
                    Route_id = DROPROUTE;
                    tripType = "2";
                }
            }
            login.close();

            Cursor bus = Attdb.rawQuery("SELECT * FROM DriverRoute WHERE route_id='"+Route_id+"'",null);
            if(bus.getCount()!=0)
            {
                bus.moveToFirst();
                Route_bus_ass_id = bus.getString(bus.getColumnIndex("route_bus_ass_id"));
            }
            bus.close();



            Jsonfunctions js = new Jsonfunctions();
            // The values go into the URL without encoding, after the Config.ip prefix, together
            // with the academic id from preferences.
            String res = js.makeServiceCall(Config.ip+"BusCoordinates_api/triggerNearAlert"+"/route_bus_ass_id/"+Route_bus_ass_id+"/trip_type/"+tripType+"/driver_id/"+Driver_Id+"/route_id/"+Route_id+"/ac_id/"+pf.getAcademic_id(), Jsonfunctions.GET);

            if (res != null)
            {

                try {
                    JSONObject json = new JSONObject(res);
                    response = json.getString("responsecode");


                }
                catch (JSONException e)
                {
                    e.printStackTrace();

                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

/**
 * Checks the driver in at most once per date on this device. The local 'Sent' row is written
 * before the post, so later calls that day skip the request whatever the server answered.
 */
public void markdriverAttendance()
{
    try {

        Cursor DriverAtt = Attdb.rawQuery("SELECT * FROM DriverAttendance WHERE Date='" + Today
                + "' AND DriverId='" + Driver_Id + "' AND Status='Sent'", null);
        if (DriverAtt.getCount() == 0) {
            // 24-hour time, so five past two in the afternoon is "14:05:30", sent encoded as
            // "14%3A05%3A30".
            SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
            String InTime = sdf2.format(new Date()).toString();
            // The table is emptied first, so it only ever holds today's single row and older dates
            // are dropped.
            Attdb.delete("DriverAttendance", null, null);
            ContentValues att = new ContentValues();
            att.put("Date", Today);
            att.put("DriverId", Driver_Id);
            att.put("InTime", InTime);
            att.put("Status", "Sent");
            Attdb.insert("DriverAttendance", null, att);

            try {
                JSONObject js = new JSONObject();

                js.put("att_date", Today);
                js.put("emp_id", Driver_Id);
                js.put("in_status", "1");
                js.put("in_time", URLEncoder.encode(InTime, "UTF-8"));
                js.put("out_status", "0");
                js.put("out_time", "0");


                // Only the check-in half is posted; out_status and out_time stay "0".
                String res = cc.oKHttpPost("Attendance_api/staffAttendance", js.toString());
                if (res != null) {
                    String responsecode = null;
                    try {
                        JSONObject json = new JSONObject(res);
                        responsecode = json.getString("responsecode");

                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DriverAtt.close();

    }
    catch (Exception e)
    {
    }
}
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Clears the running flag as onDestroy also does.
        Config.AttendanceServiceRunning = false;

        return super.onUnbind(intent);
    }

        /**
         * Builds one request from every StudentAttendance row. Each field is a comma-joined list
         * in cursor order, so the nth entry of every list belongs to the nth student. An empty
         * table sends nothing and leaves response at "".
         */
        private void postAttendance()
        {
            Cursor c = Attdb.rawQuery("SELECT * FROM StudentAttendance",null);
            if(c.getCount()!=0) {
                StringBuffer studentid = new StringBuffer();
                StringBuffer stu_name = new StringBuffer();
                StringBuffer inStatus = new StringBuffer();
                StringBuffer outStatus = new StringBuffer();
                StringBuffer Latitude = new StringBuffer();
                StringBuffer Longitude = new StringBuffer();
                StringBuffer utype = new StringBuffer();
                StringBuffer resetstatus = new StringBuffer();
                StringBuffer intime = new StringBuffer();
                StringBuffer outtime = new StringBuffer();
                StringBuffer fenceintime = new StringBuffer();
                String stu_id = "";
                String student_name = "";
                String in_status = "";
                String out_status = "";
                String latitude = "";
                String longitude = "";
                String reset_status = "";
                String route_bus_ass_id = "";
                String trip_type = "";
                String utyp = "";
                String In_Time = "";
                String Out_Time = "";
                List<String> SId = new ArrayList<>();
                // Recreated per batch with rows; it is only filled after a "1" reply.
                No_StudLoc_Student_Id = new ArrayList<String>();
                c.moveToFirst();
                do {
                    SId.add(c.getString(c.getColumnIndex("user_id")));
                    studentid.append(c.getString(c.getColumnIndex("user_id")));
                    studentid.append(",");

                    stu_name.append(c.getString(c.getColumnIndex("student_name")));
                    stu_name.append(",");


                    // A pair where both statuses are "3" is sent as "0","0"; any other pair goes
                    // as stored.
                    if (c.getString(c.getColumnIndex("In_Status")).equals("3") &&
                            c.getString(c.getColumnIndex("Out_Status")).equals("3")) {
                        inStatus.append("0");
                        inStatus.append(",");

                        outStatus.append("0");
                        outStatus.append(",");
                    } else {

                        inStatus.append(c.getString(c.getColumnIndex("In_Status")));
                        inStatus.append(",");

                        outStatus.append(c.getString(c.getColumnIndex("Out_Status")));
                        outStatus.append(",");
                    }

                    Latitude.append(c.getString(c.getColumnIndex("Latitude")));
                    Latitude.append(",");

                    Longitude.append(c.getString(c.getColumnIndex("Longitude")));
                    Longitude.append(",");

                    // Only " student", with its leading space and in any case, maps to "1". Every
                    // other value, including "student" without the space, maps to "2".
                    if (c.getString(c.getColumnIndex("user_type")).equalsIgnoreCase(" student")) {
                        utype.append("1");
                        utype.append(",");
                    } else {
                        utype.append("2");
                        utype.append(",");
                    }

                    intime.append(c.getString(c.getColumnIndex("In_Time")));
                    intime.append(",");

                    outtime.append(c.getString(c.getColumnIndex("Out_Time")));
                    outtime.append(",");

                    fenceintime.append(c.getString(c.getColumnIndex("fence_in_time")));
                    fenceintime.append(",");

                    // The reset status comes from the student's first StutsChanged row, or "0"
                    // when there is none, so the list stays one entry per student.
                    Cursor changed = Attdb.rawQuery("SELECT * FROM StutsChanged WHERE StudId='" + c.getString(c.getColumnIndex("user_id")) + "'", null);
                    if (changed.getCount() != 0) {
                        changed.moveToFirst();
                        String Status = changed.getString(changed.getColumnIndex("Status"));
                        resetstatus.append(Status);
                        resetstatus.append(",");
                    } else {
                        resetstatus.append("0");
                        resetstatus.append(",");
                    }

                    changed.close();


                } while (c.moveToNext());


                // The loop ran at least once, so every buffer ends in a comma. Rows 12 and 15 give
                // "12,15,", and the trim leaves "12,15".
                stu_id = studentid.substring(0, studentid.length() - 1);

                student_name = stu_name.substring(0, stu_name.length() - 1);
                in_status = inStatus.substring(0, inStatus.length() - 1);
                out_status = outStatus.substring(0, outStatus.length() - 1);
                utyp = utype.substring(0, utype.length() - 1);
                latitude = Latitude.substring(0, Latitude.length() - 1);
                longitude = Longitude.substring(0, Longitude.length() - 1);
                reset_status = resetstatus.substring(0, resetstatus.length() - 1);
                In_Time = intime.substring(0, intime.length() - 1);
                Out_Time = outtime.substring(0, outtime.length() - 1);
                String fence_in_time = fenceintime.substring(0, fenceintime.length() - 1);

                String tripType = "";
                Cursor cursor = Attdb.rawQuery("SELECT * FROM TRIP_TYPE", null);
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    tripType = cursor.getString(cursor.getColumnIndex("TripType"));
                }
                cursor.close();

                // Only "Drop", in any case, selects the drop route with trip_type "2". Any other
                // value, including "", selects the pickup route and "1".
                if (tripType.equalsIgnoreCase("Drop")) {
                    Cursor route = Attdb.rawQuery("SELECT * FROM DriverRoute WHERE route_id='" + DROPROUTE + "'", null);
                    if (route.getCount() != 0) {
                        route.moveToFirst();
                        route_bus_ass_id = route.getString(route.getColumnIndex("route_bus_ass_id"));
                    }
                    trip_type = "2";
                    route.close();
                } else {
                    Cursor route = Attdb.rawQuery("SELECT * FROM DriverRoute WHERE route_id='" + PICKROUTE + "'", null);
                    if (route.getCount() != 0) {
                        route.moveToFirst();
                        route_bus_ass_id = route.getString(route.getColumnIndex("route_bus_ass_id"));
                    }
                    trip_type = "1";
                    route.close();
                }


                try {

                    // The list fields are URL-encoded inside the JSON, so "12,15" is sent as
                    // "12%2C15". reset_status, the date, the route assignment and the trip type go
                    // as they are.
                    JSONObject jj = new JSONObject();

                    jj.put("Att_Date", Today);
                    jj.put("route_bus_ass_id", route_bus_ass_id);
                    jj.put("trip_type", trip_type);
                    jj.put("Stu_id", URLEncoder.encode(stu_id, "UTF-8"));

                    jj.put("In_Status", URLEncoder.encode(in_status, "UTF-8"));
                    jj.put("Out_Status", URLEncoder.encode(out_status, "UTF-8"));
                    jj.put("user_type", URLEncoder.encode(utyp, "UTF-8"));
                    jj.put("latitude", URLEncoder.encode(latitude, "UTF-8"));
                    jj.put("longitude", URLEncoder.encode(longitude, "UTF-8"));
                    jj.put("reset_status", reset_status);
                    jj.put("In_Status_Time", URLEncoder.encode(In_Time, "UTF-8"));
                    jj.put("Out_Status_Time", URLEncoder.encode(Out_Time, "UTF-8"));
                    jj.put("fence_in_time", URLEncoder.encode(fence_in_time, "UTF-8"));
                    String res = cc.oKHttpPost("Attendance_api/insertAttendanceDriver", jj.toString());

                    if (res != null) {
                        String responsecode = "";
                        try {
                            JSONObject js = new JSONObject(res);
                            responsecode = js.getString("responsecode");
                            // The shared response field is set only when a reply arrives and
                            // parses; otherwise it stays "" from doInBackground.
                            response = responsecode;


                            if (responsecode.equals("1")) {

                                // After an accepted batch each student is settled one by one.
                                // Students without a StudentLocationDetails row have nothing left
                                // to update, so their attendance row is removed too.
                                for (int st = 0; st < SId.size(); st++) {
                                    // Each student is checked against their stored location. The
                                    // attendance row stays only when the location still has to be
                                    // uploaded.
                                    Cursor LocaDetails = Attdb.rawQuery("SELECT * FROM StudentLocationDetails WHERE user_id='" + SId.get(st) + "'", null);
                                    if (LocaDetails.getCount() != 0) {
                                        LocaDetails.moveToFirst();
                                        String latti = LocaDetails.getString(LocaDetails.getColumnIndex("latitude"));

                                        String longi = LocaDetails.getString(LocaDetails.getColumnIndex("langitude"));
                                        Log.e("EmilAtt", latti + longi);
                                        String status = LocaDetails.getString(LocaDetails.getColumnIndex("In_Status"));


                                        // Reached only for students with a location row; their
                                        // StutsChanged entry is cleared once the server has the
                                        // reset status.
                                        Attdb.delete("StutsChanged", "StudId =" + SId.get(st), null);

                                     // Students without a stored location are kept for a location update
                                     if (latti.equals("0.00") ||
                                                longi.equals("0.00") || latti.equalsIgnoreCase("null") ||
                                                longi.equalsIgnoreCase("null")) {


                                            String student_id = SId.get(st);

                                           // Only a stored In_Status of "1" keeps the attendance
                                           // row and queues the student for a location update. Any
                                           // other status just removes the row.
                                           if (status.equals("1")) {
                                                No_StudLoc_Student_Id.add(SId.get(st));
                                            } else {

                                                Attdb.delete("StudentAttendance", "user_id =" + SId.get(st), null);

                                            }
                                        }
                                        else {

                                            // A real stored location means nothing is left to do
                                            // for this student.
                                            Attdb.delete("StudentAttendance", "user_id =" + SId.get(st), null);
                                        }


                                    } else {
                                        // Without a StudentLocationDetails row there is no
                                        // location to update, so the row is simply removed.
                                        Attdb.delete("StudentAttendance", "user_id = ?", new String[]{SId.get(st)});
                                    }
                                    LocaDetails.close();
                                }
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            c.close();

        }

        /**
         * Uploads coordinates for students of an accepted batch who had no stored location, then
         * updates the local tables and resumes the chain.
         */
        private class sendNewLocationToServer extends AsyncTask
        {

            List<String> Arr_Student_Id = null;

            public sendNewLocationToServer(List<String> SId) {

                Arr_Student_Id = new ArrayList<String>();
                // The caller's list is stored itself, not a copy, so it is the same object as
                // No_StudLoc_Student_Id, and clear() below empties both.
                Arr_Student_Id = SId;
            }

            @Override
            protected Object doInBackground(Object[] params)
            {
                try {
                    postLocation(Arr_Student_Id);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {

                super.onPostExecute(o);

                // Any reply other than "1", including "" when nothing came back, takes the failure
                // branch.
                if(responses.equals("1"))
                {
                    String lat = "";
                    String lang = "";
                    for (int i =0;i<Arr_Student_Id.size();i++)
                    {
                        // The coordinates recorded with the attendance become the student's stored
                        // location.
                        Cursor c2 = Attdb.rawQuery("SELECT * FROM StudentAttendance WHERE user_id='"+Arr_Student_Id.get(i)+"'",null);
                        if(c2.getCount()!=0)
                        {
                            c2.moveToFirst();
                            lat = c2.getString(c2.getColumnIndex("Latitude"));
                            lang = c2.getString(c2.getColumnIndex("Longitude"));
                        }
                        c2.close();

                        ContentValues location =new ContentValues();
                        location.put("latitude",lat);
                        location.put("langitude",lang);

                        // Once the stored coordinates are replaced, later batches find a location
                        // for this student and delete its row instead of queuing it again.
                        Attdb.update("StudentLocationDetails",location,"user_id ='"+Arr_Student_Id.get(i)+"'",null);
                        Attdb.delete("StudentAttendance","user_id ="+Arr_Student_Id.get(i),null);


                        ContentValues cv = new ContentValues();
                        cv.put("StudentId",Arr_Student_Id.get(i));
                        // Each uploaded student id is recorded in LocationChanged.
                        Attdb.insert("LocationChanged",null,cv);

                        Log.e("EmilAtt",Arr_Student_Id.get(i));

                    }
                    Toast.makeText(AttendanceMarkingService.this,getResources().getString(R.string.new_loc),Toast.LENGTH_SHORT).show();
                    Arr_Student_Id.clear();

                    // Rows left now were added after the batch was read and go out in a new batch;
                    // otherwise the run ends with success.
                    Cursor c = Attdb.rawQuery("SELECT * FROM StudentAttendance",null);
                    if(c.getCount()!=0)
                    {
                        new sendAttendanceToServer().execute();
                    }
                    else
                    {
                        Toast.makeText(AttendanceMarkingService.this,getResources().getString(
                                R.string.mark_sucess),Toast.LENGTH_SHORT).show();
                        stopSelf();
                    }
                    c.close();
                }
                else
                {
                       // On failure the rows stay in StudentAttendance and no further task is
                       // started from here.
                       Toast.makeText(AttendanceMarkingService.this,
                               getResources().getString(R.string.loc_fail),Toast.LENGTH_SHORT).show();
                }
            }

        }


        /**
         * Sends the stored coordinates of the given students in one request and leaves the reply
         * code in responses ("" when no reply came). SId must be non-empty and match rows in
         * StudentAttendance, because the trailing-comma trims need at least one row. resetDate is
         * removed from "datepref" first, whether or not the request succeeds.
         */
        private void postLocation(List<String> SId)
        {getSharedPreferences(mypreference, MODE_PRIVATE)
                .edit().remove(resetDate).apply();
        // Cleared per request, so an earlier update's "1" is not taken for this one's answer.
        responses = "";
        List<String> MissingRouteStuId = new ArrayList<>();
        // List.toString gives "[12, 15]", and swapping the brackets yields the SQL IN list "(12,
        // 15)".
        String StudentId = SId.toString();
        StringBuffer stuIds = new StringBuffer();
        StringBuffer latti = new StringBuffer();
        StringBuffer longi = new StringBuffer();
        String ids =StudentId.replace("[","(");
        String idList=ids.replace("]",")");
        // Rows come back in cursor order, so the ids and coordinates stay aligned entry for entry.
        Cursor c = Attdb.rawQuery("SELECT * FROM StudentAttendance WHERE user_id IN "+idList,null);
        if(c.getCount()!=0) {
            c.moveToFirst();
            do {
                stuIds.append(c.getString(c.getColumnIndex("user_id")));
                Log.e("EmilStudentId",c.getString(c.getColumnIndex("user_id")));
                stuIds.append(",");

                latti.append(c.getString(c.getColumnIndex("Latitude")));
                latti.append(",");

                longi.append(c.getString(c.getColumnIndex("Longitude")));
                longi.append(",");
            } while (c.moveToNext());

        }
        c.close();
            // Trims the trailing comma from each list, as in postAttendance.
            String student_id = stuIds.substring(0,stuIds.length()-1);
        String latitude = latti.substring(0,latti.length()-1);
        String longitude = longi.substring(0,longi.length()-1);
            JSONObject js = null;

            try {
                js = new JSONObject();
                js.put("student_id", URLEncoder.encode(student_id, "UTF-8"));
                js.put("latitude", URLEncoder.encode(latitude, "UTF-8"));
                js.put("longitude", URLEncoder.encode(longitude, "UTF-8"));
                // The driver name from onCreate is sent with the coordinates, encoded like the
                // rest.
                js.put("driver_name",URLEncoder.encode(DRIVER_NAME, "UTF-8"));

                // The reply code, when one arrives and parses, is left in responses for
                // onPostExecute.
                String res = cc.oKHttpPost("Attendance_api/updateStudentLocation",js.toString());
                if (res != null) {
                    try {
                        JSONObject json = new JSONObject(res);
                        responses= json.getString("responsecode");


                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }




    }

    @Override
    public void onDestroy() {
        // Clears the running flag when the service stops, whether through stopSelf in the chain or
        // otherwise.
        Config.AttendanceServiceRunning = false;
        super.onDestroy();
    }
}
