package com.driver.valuetech.driver_qimam;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.driver.valuetech.driver_qimam.commonclass.Config;

/**
 * Reads the device's last known position into Config.CurrentLat and Config.CurrentLong at once,
 * so a caller can store it right after. Without a fix the fields keep what they hold.
 */
public class LocationCheck {

    private final Context context;

    public LocationCheck(Context context) {
        this.context = context;
    }

    public void updateCurrentLocationAndSpeed() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return;
        }
        if (best != null) {
            Config.CurrentLat = String.valueOf(best.getLatitude());
            Config.CurrentLong = String.valueOf(best.getLongitude());
        }
    }
}
