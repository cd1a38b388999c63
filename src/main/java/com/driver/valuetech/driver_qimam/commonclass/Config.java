package com.driver.valuetech.driver_qimam.commonclass;

import android.os.Environment;

/**
 * Settings and trip state shared by the screens and services.
 */
public class Config {

    /**
     * Base address of the school's server; API paths are appended to it. It comes from the system
     * property "school.server" and points at this machine unless that is set.
     */
    public static String ip = System.getProperty("school.server", "http://localhost:8765/");

    public static String student_image_ip = ip + "images/student/";
    public static String landmark_image_ip = ip + "images/landmark/";
    public static String driver_image_ip = ip + "images/driver/";

    /** Local folders for the downloaded photos; both end with a separator. */
    public static String ImgPath = Environment.getExternalStorageDirectory() + "/StudentImages/";
    public static String LandImgPath = Environment.getExternalStorageDirectory() + "/LandmarkImages/";

    /** Password for resetting the day's trip data and for logging out. */
    public static String Password = "1234";

    /** Distance in metres at which the bus counts as at a student's stop. */
    public static int checkdistance = 100;
    /** Distance in metres at which the bus counts as at the school or the home stop. */
    public static int checkSchoolDistance = 200;

    public static String CurrentLat = "";
    public static String CurrentLong = "";
    public static String PreviousLat = "";
    public static String PreviousLong = "";

    public static int Current_Student = 0;
    public static int Morning_Student = 0;

    public static String ScreenType = "";
    public static String GoogleMapScreen = "";
    public static String School_Location = "";
    public static String Skippedid = "";
    public static String Matrix = "";

    public static boolean SkippedStudent = false;
    public static boolean AttendancePopped = false;
    public static boolean QrPopped = false;
    public static boolean AttendanceServiceRunning = false;
    public static boolean firstAlertFlag = false;
}
