package com.driver.valuetech.driver_qimam.libs;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * One driving path between two points, as DirectionFinder reads it.
 */
public class Route {
    public String origin;
    public String destination;
    public LatLng startLocation;
    public LatLng endLocation;
    public List<LatLng> points;
}
