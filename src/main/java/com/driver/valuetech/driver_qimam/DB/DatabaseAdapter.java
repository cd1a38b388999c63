/*
 * Defines the app's local SQLite database "emil.db" through the platform's SQLiteOpenHelper, which
 * calls onCreate when the file is first created and onUpgrade when the version passed to the
 * constructor is higher than the stored one. onCreate builds every table: driver login and routes,
 * trip types, student stop and attendance data, picnic attendance, bus timings, fuel records, trip
 * and arrival status, language and several status lists. onUpgrade wipes every table outside a
 * fixed keep-list and then reruns onCreate, so kept tables hold their rows while the rest come
 * back empty. The class holds no fields; all state lives in the database file.
 */
package com.driver.valuetech.driver_qimam.DB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tables are created lazily: the framework runs onCreate or onUpgrade only when a readable or
 * writable database is first requested from this helper, not in the constructor.
 */
public class DatabaseAdapter extends SQLiteOpenHelper {

    /**
     * The null cursor factory makes queries return the default cursor type. The version is fixed
     * at 1, so onUpgrade runs only after this number is raised, for example to 2 on an install
     * that already has version 1.
     */
    public DatabaseAdapter(Context context) {
        super(context, "emil.db", null, 1);
    }

    // Creating Table...
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column except _id is TEXT, so numbers and flags stored here come back as strings.
        // This table is on the keep-list in dropAllTables, so an upgrade leaves its rows and its
        // column layout untouched.
        String DRIVERS_LOGIN = "CREATE TABLE IF NOT EXISTS DRIVER_LOGIN("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "USERNAME TEXT,"
                + "PASSWORD TEXT,"
                + "DRIVER_NAME TEXT,"
                + "BUS_ID TEXT,"
                + "DRIVER_ID TEXT,"
                + "SCHOOL TEXT,"
                + "PHOTO TEXT,"
                + "PICKROUTE TEXT,"
                + "DROPROUTE TEXT,"
                + "BUS_NO TEXT,"
                + "BUS_NAME TEXT,"
                + "school_fence TEXT,"
                + "starting_point TEXT,"
                + "ending_point TEXT,"
                + "PICK_UP_START TEXT,"
                + "PICK_UP_END TEXT,"
                + "DROP_START TEXT,"
                + "DROP_END TEXT,"
                + "SPEEDLIMIT TEXT)";
        // CREATE TABLE IF NOT EXISTS lets onUpgrade call onCreate again without failing on the
        // kept tables. It also means that a column added to a kept table's statement here does not
        // reach an existing install through onUpgrade, because the old table is kept as it is.
        db.execSQL(DRIVERS_LOGIN);

        String TRIPTYPE = "CREATE TABLE IF NOT EXISTS TRIP_TYPE("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "TripType TEXT,"
                + "RouteName TEXT,"
                + "RouteId TEXT,"
                + "val TEXT)";
        db.execSQL(TRIPTYPE);

        String LOCATION_CHANGED = "CREATE TABLE IF NOT EXISTS LocationChanged("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "StudentName TEXT,"
                + "StudentId TEXT)";
        db.execSQL(LOCATION_CHANGED);

        // rest_stat has DEFAULT 0 on a TEXT column. SQLite's text affinity turns that 0 into the
        // string '0', so a row inserted without rest_stat reads back as "0".
        String COMPLETE_ATTENDANCE = "CREATE TABLE IF NOT EXISTS CompleteAttendance("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "StudentId TEXT,"
                + "StudentName TEXT,"
                + "RouteId TEXT,"
                + "Status TEXT,"
                + "Month TEXT,"
                + "Driver_id TEXT,"
                + "bus_id TEXT,"
                + "trip_type TEXT,"
                + "In_Status TEXT,"
                + "Out_Status TEXT,"
                + "user_type TEXT,"
                + "latitude TEXT,"
                + "longitude TEXT,"
                + "rest_stat TEXT DEFAULT 0,"
                + "in_time TEXT,"
                + "out_time TEXT,"
                + "fence_time TEXT,"
                + "date TEXT)";
        db.execSQL(COMPLETE_ATTENDANCE);

        // The dates, times and coordinates of each picnic are kept as TEXT. Any ordering or
        // comparison done on them in SQL is therefore by string, not by number or date.
        String PICKNIC = "CREATE TABLE IF NOT EXISTS Picknic("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "picnic_id TEXT,"
                + "title TEXT,"
                + "from_date TEXT,"
                + "to_date TEXT,"
                + "pickup_time TEXT,"
                + "drop_time TEXT,"
                + "latitude TEXT,"
                + "longitude TEXT,"
                + "year TEXT)";
        db.execSQL(PICKNIC);

        String BUS = "CREATE TABLE IF NOT EXISTS BUS("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "pickup_bus_id TEXT,"
                + "drop_bus_id TEXT,"
                + "pickup_bus_number TEXT,"
                + "drop_bus_number TEXT)";
        db.execSQL(BUS);

        String ABSENT_STATUS = "CREATE TABLE IF NOT EXISTS ParentMarkedAbsent("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "StudentId TEXT)";
        db.execSQL(ABSENT_STATUS);

        // PicknicAttendance and the PicknicDropAttendance table below have identical columns, so
        // the same row-building code can serve either table with only the table name changed.
        String PICKNIC_ATTENDANCE = "CREATE TABLE IF NOT EXISTS PicknicAttendance("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "picnic_id TEXT,"
                + "student_id TEXT,"
                + "class_id TEXT,"
                + "section_id TEXT,"
                + "teacher_id TEXT,"
                + "status TEXT,"
                + "student_name TEXT,"
                + "class_name TEXT,"
                + "photo TEXT,"
                + "In_Status TEXT,"
                + "Out_Status TEXT,"
                + "section_name TEXT)";
        db.execSQL(PICKNIC_ATTENDANCE);

        String PICKNICDROP_ATTENDANCE = "CREATE TABLE IF NOT EXISTS PicknicDropAttendance("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "picnic_id TEXT,"
                + "student_id TEXT,"
                + "class_id TEXT,"
                + "section_id TEXT,"
                + "teacher_id TEXT,"
                + "status TEXT,"
                + "student_name TEXT,"
                + "class_name TEXT,"
                + "photo TEXT,"
                + "In_Status TEXT,"
                + "Out_Status TEXT,"
                + "section_name TEXT)";
        db.execSQL(PICKNICDROP_ATTENDANCE);

        // stop_number is one of only two INTEGER columns outside _id, so ORDER BY stop_number
        // sorts 2 before 10; on a TEXT column "10" would come before "2". cluster, fence_in_time,
        // In_Time and Out_Time default to the text '0' when an insert leaves them out.
        String STUDENT_LOCATION_DETAILS = "CREATE TABLE IF NOT EXISTS StudentLocationDetails("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "student_name TEXT,"
                + "stope_time TEXT,"
                + "user_id TEXT,"
                + "user_type TEXT,"
                + "latitude TEXT,"
                + "langitude TEXT,"
                + "pickup_eta TEXT,"
                + "Status TEXT,"
                + "In_Status TEXT,"
                + "Out_Status TEXT,"
                + "photo TEXT,"
                + "door_number TEXT,"
                + "Street_Name TEXT,"
                + "Area TEXT,"
                + "Landmark TEXT,"
                + "CurrentLat TEXT,"
                + "contact_num TEXT,"
                + "CurrentLong TEXT,"
                + "AttendanceLat TEXT,"
                + "AttendnceLong TEXT,"
                + "stop_number INTEGER,"
                + "leave_status TEXT,"
                + "cluster TEXT DEFAULT 0,"
                + "first_name TEXT,"
                + "middle_name TEXT,"
                + "last_name TEXT,"
                + "landmark_img TEXT,"
                + "route_id TEXT,"
                + "fence_in_time TEXT DEFAULT 0,"
                + "In_Time TEXT DEFAULT 0,"
                + "Out_Time TEXT DEFAULT 0,"
                + "drop_eta TEXT)";
        db.execSQL(STUDENT_LOCATION_DETAILS);

        // The columns match StudentLocationDetails, but contact_num sits after AttendnceLong
        // instead of between CurrentLat and CurrentLong. Any copy between the two tables must name
        // its columns, because a positional INSERT ... SELECT * would shift contact_num and
        // CurrentLong into the wrong columns.
        String STUDENT_ON_LEAVE = "CREATE TABLE IF NOT EXISTS StudentOnLeaveDetail("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "student_name TEXT,"
                + "stope_time TEXT,"
                + "user_id TEXT,"
                + "user_type TEXT,"
                + "latitude TEXT,"
                + "langitude TEXT,"
                + "pickup_eta TEXT,"
                + "Status TEXT,"
                + "In_Status TEXT,"
                + "Out_Status TEXT,"
                + "photo TEXT,"
                + "door_number TEXT,"
                + "Street_Name TEXT,"
                + "Area TEXT,"
                + "Landmark TEXT,"
                + "CurrentLat TEXT,"
                + "CurrentLong TEXT,"
                + "AttendanceLat TEXT,"
                + "AttendnceLong TEXT,"
                + "contact_num TEXT,"
                + "stop_number INTEGER,"
                + "leave_status TEXT,"
                + "cluster TEXT DEFAULT 0,"
                + "first_name TEXT,"
                + "middle_name TEXT,"
                + "last_name TEXT,"
                + "landmark_img TEXT,"
                + "route_id TEXT,"
                + "fence_in_time TEXT DEFAULT 0,"
                + "In_Time TEXT DEFAULT 0,"
                + "Out_Time TEXT DEFAULT 0,"
                + "drop_eta TEXT)";

        db.execSQL(STUDENT_ON_LEAVE);


        // This table is on the keep-list, so its rows survive an upgrade. It holds the stop and
        // address columns of StudentLocationDetails without the status, time and location-tracking
        // ones, and route_id comes second.
        String DEFAULT_STUDENT_DETAIL = "CREATE TABLE IF NOT EXISTS DefaultStudentDetail("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "route_id TEXT,"
                + "student_name TEXT,"
                + "stope_time TEXT,"
                + "user_id TEXT,"
                + "user_type TEXT,"
                + "latitude TEXT,"
                + "langitude TEXT,"
                + "pickup_eta TEXT,"
                + "photo TEXT,"
                + "door_number TEXT,"
                + "Street_Name TEXT,"
                + "Area TEXT,"
                + "Landmark TEXT,"
                + "contact_num TEXT,"
                + "stop_number INTEGER,"
                + "cluster TEXT DEFAULT 0,"
                + "first_name TEXT,"
                + "middle_name TEXT,"
                + "last_name TEXT,"
                + "landmark_img TEXT,"
                + "drop_eta TEXT)";
        db.execSQL(DEFAULT_STUDENT_DETAIL);

        // Lower-case in_status and out_status here differ in case from In_Status elsewhere. SQLite
        // column names are case-insensitive, so either spelling finds the column in SQL.
        String STUDENTS_IN_OUT = "CREATE TABLE IF NOT EXISTS StudentInOutStatus("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "student_id TEXT,"
                + "student_name TEXT,"
                + "trip_type TEXT,"
                + "in_status TEXT,"
                + "out_status TEXT,"
                + "photo TEXT,"
                + "user_type TEXT)";
        db.execSQL(STUDENTS_IN_OUT);

        // Each row pairs a time string with one Locationdetails text value; no key links it to a
        // student or route.
        String BUS_LOCATION_DATA = "CREATE TABLE IF NOT EXISTS BusLocationData("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "time TEXT,"
                + "Locationdetails TEXT)";
        db.execSQL(BUS_LOCATION_DATA);

        // An insert that leaves out the attendance flags gets AttendanceMarked set to not_sent and
        // AttChanged set to '0'. The three time columns also default to '0', the same as in
        // StudentLocationDetails.
        String STUDENT_ATTENDANCE = "CREATE TABLE IF NOT EXISTS StudentAttendance("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "student_name TEXT,"
                + "user_id TEXT,"
                + "user_type TEXT,"
                + "Bus_id TEXT,"
                + "Driver_id TEXT,"
                + "Status TEXT,"
                + "photo TEXT,"
                + "In_Status TEXT,"
                + "Out_Status TEXT,"
                + "Latitude TEXT,"
                + "Longitude TEXT,"
                + "first_name TEXT,"
                + "middle_name TEXT,"
                + "last_name TEXT,"
                + "In_Time TEXT DEFAULT 0,"
                + "Out_Time TEXT DEFAULT 0,"
                + "fence_in_time TEXT DEFAULT 0,"
                + "AttendanceMarked TEXT DEFAULT not_sent,"
                + "AttChanged TEXT DEFAULT 0,"
                + "Trip_Type TEXT)";
        db.execSQL(STUDENT_ATTENDANCE);

        // Time_In has no default here, unlike the In_Time columns of the other student tables, so
        // a row inserted without it holds NULL.
        String POPEDUP_STUDENTS = "CREATE TABLE IF NOT EXISTS PopedUpStudents("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "student_name TEXT,"
                + "user_id TEXT,"
                + "user_type TEXT,"
                + "first_name TEXT,"
                + "last_name TEXT,"
                + "photo TEXT,"
                + "Status TEXT,"
                + "Time_In TEXT,"
                + "fence_in_time TEXT)";
        db.execSQL(POPEDUP_STUDENTS);

        // FuelDetails and FuelHistory below share one schema. Alongside the _id key each has its
        // own TEXT id column, which SQLite does not keep unique.
        String FUEL_DETAILS = "CREATE TABLE IF NOT EXISTS FuelDetails("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id TEXT,"
                + "date TEXT,"
                + "driver_id TEXT,"
                + "amount_given TEXT,"
                + "amount_spend TEXT,"
                + "balance TEXT,"
                + "invoice_doc TEXT,"
                + "amount_for TEXT)";
        db.execSQL(FUEL_DETAILS);

        String ABSENT_STUDENTS = "CREATE TABLE IF NOT EXISTS AbsentStudents("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id TEXT,"
                + "student_id TEXT,"
                + "student_name TEXT,"
                + "in_status TEXT,"
                + "out_status TEXT,"
                + "status TEXT)";
        db.execSQL(ABSENT_STUDENTS);


        // DriverRoute is kept across upgrades. It copies bus_id, starting_point and ending_point
        // per route, alongside the single-row style fields of DRIVER_LOGIN.
        String DRIVER_ROUTE = "CREATE TABLE IF NOT EXISTS DriverRoute("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "route_id TEXT,"
                + "route_name TEXT,"
                + "trip_type TEXT,"
                + "start_time TEXT,"
                + "end_time TEXT,"
                + "bus_id TEXT,"
                + "plate_number TEXT,"
                + "bus_name TEXT,"
                + "route_bus_ass_id TEXT,"
                + "starting_point TEXT,"
                + "ending_point TEXT,"
                + "name TEXT)";
        db.execSQL(DRIVER_ROUTE);

        String FUEL_HISTORY = "CREATE TABLE IF NOT EXISTS FuelHistory("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id TEXT,"
                + "date TEXT,"
                + "driver_id TEXT,"
                + "amount_given TEXT,"
                + "amount_spend TEXT,"
                + "balance TEXT,"
                + "invoice_doc TEXT,"
                + "amount_for TEXT)";
        db.execSQL(FUEL_HISTORY);

        // language is kept across upgrades, so the chosen language outlives a schema change that
        // drops the other tables.
        String LANGUAGE = "CREATE TABLE IF NOT EXISTS language("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "selected_language TEXT,"
                + "val TEXT)";
        db.execSQL(LANGUAGE);

        String BUS_TIMINGS = "CREATE TABLE IF NOT EXISTS BusTimings("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "Pick_Start TEXT,"
                + "Pick_End TEXT,"
                + "Drop_Start TEXT,"
                + "Drop_End TEXT)";
        db.execSQL(BUS_TIMINGS);

        // Trip_Status and ArrivalStatus below both key a Status by date, trip type and route, but
        // the route column is RouteId in one table and route_id in the other.
        String TRIP_STATUS = "CREATE TABLE IF NOT EXISTS Trip_Status("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "Date TEXT,"
                + "Trip_type TEXT,"
                + "RouteId TEXT,"
                + "Status TEXT)";
        db.execSQL(TRIP_STATUS);

        String ARRIVAL_STATUS = "CREATE TABLE IF NOT EXISTS ArrivalStatus("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "Date TEXT,"
                + "Trip_type TEXT,"
                + "route_id TEXT,"
                + "Status TEXT)";
        db.execSQL(ARRIVAL_STATUS);

        String ATTENDANCE_DRIVER = "CREATE TABLE IF NOT EXISTS DriverAttendance("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "Date TEXT,"
                + "DriverId TEXT,"
                + "InTime TEXT,"
                + "Status TEXT)";
        db.execSQL(ATTENDANCE_DRIVER);

        // The table name is spelled StutsChanged; queries must use exactly that name.
        String STATUS_CHANGED = "CREATE TABLE IF NOT EXISTS StutsChanged("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "StudId TEXT,"
                + "Status TEXT)";
        db.execSQL(STATUS_CHANGED);
    }

    // Upgrading Table...
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // The drop must come before onCreate: with the order reversed, CREATE TABLE IF NOT EXISTS
        // would skip the old tables and the drop would then leave them missing. After a move from
        // version 1 to 2, StudentAttendance comes back empty while DRIVER_LOGIN keeps its rows.
        dropAllTables(db);
        onCreate(db);
    }

    /**
     * Drops every table except sqlite_sequence, DRIVER_LOGIN, DriverRoute,
     * language and DefaultStudentDetail.
     */
    private void dropAllTables(SQLiteDatabase db) {
        // List of tables that should be preserved
        final List<String> PRESERVE_TABLES = Arrays.asList(
                "sqlite_sequence",
                "DRIVER_LOGIN",
                "DriverRoute",
                "language",
                "DefaultStudentDetail"
        );

        // sqlite_master lists every table, including sqlite_sequence, which SQLite creates for the
        // AUTOINCREMENT keys and refuses to drop. Keeping it in the list avoids that error and
        // keeps the _id counters of the preserved tables.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        // The names are gathered into a list first, so the cursor is read to its end before any
        // DROP changes the schema it was reading.
        List<String> tables = new ArrayList<>();
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }

        for (String table : tables) {
            // List.contains compares exact, case-sensitive strings, so each kept name must match
            // its CREATE TABLE spelling exactly; for example "driver_login" would not keep
            // DRIVER_LOGIN.
            if (!PRESERVE_TABLES.contains(table)) {
                // The name comes straight from sqlite_master and is concatenated without quotes,
                // which works for the plain names created above.
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
        }
        // The cursor is closed only after every drop has run, having already been read to its end.
        cursor.close();
    }
}
