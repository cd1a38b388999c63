/*
 * Wraps the private "DriverDetails" preferences file. Each save writes its keys with apply(),
 * which updates the in-memory values at once and writes to disk in the background. Each getter
 * returns "" for a key that was never saved.
 */
package com.driver.valuetech.driver_qimam.commonclass;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The driver's branch, academic year and picnic trip, kept in SharedPreferences.
 */
public class PreferenceManager {

    private static final String PREF_NAME = "DriverDetails";
    private final SharedPreferences preferences;

    public PreferenceManager(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Branch and division go in one edit, so they are stored together.
     */
    public void saveBasicDetails(String branchId, String divisionId) {
        preferences.edit().putString("branch_id", branchId).putString("division_id", divisionId).apply();
    }

    public String getBranch_id() {
        return preferences.getString("branch_id", "");
    }

    public String getDivision_id() {
        return preferences.getString("division_id", "");
    }

    public void saveAcademicYearDetails(String acId) {
        preferences.edit().putString("ac_id", acId).apply();
    }

    public String getAcademic_id() {
        return preferences.getString("ac_id", "");
    }

    public void savePicknicTrip(String trip) {
        preferences.edit().putString("picknic_trip", trip).apply();
    }

    public String getPicknicTrip() {
        return preferences.getString("picknic_trip", "");
    }

    /**
     * The trip time is kept under its own key, so reading it says nothing about whether a trip was
     * saved.
     */
    public void savePicknicTripTime(String time) {
        preferences.edit().putString("picknic_trip_time", time).apply();
    }

    public String getPicknicTripTime() {
        return preferences.getString("picknic_trip_time", "");
    }
}
