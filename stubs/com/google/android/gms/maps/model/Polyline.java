// Stand-in for the Google Maps SDK's Polyline (play-services-maps): the real map needs the Google
// Play services app on a device. A line on a GoogleMap: it holds its points, colour, width and
// geodesic flag (in private fields; nothing is drawn), and remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final int color;
    private final float width;
    private final boolean geodesic;
    private final Runnable removeFromMap;

    /** Made by GoogleMap.addPolyline; removeFromMap takes this line out of the map's polylines. */
    public Polyline(PolylineOptions options, Runnable removeFromMap) {
        this.points = new ArrayList<>(options.points);
        this.color = options.color;
        this.width = options.width;
        this.geodesic = options.geodesic;
        this.removeFromMap = removeFromMap;
    }

    public void remove() {
        removeFromMap.run();
    }

    @Override
    public String toString() {
        return "Polyline{" + points.size() + " points, color=#" + Integer.toHexString(color) + ", width="
                + width + (geodesic ? ", geodesic" : "") + "}";
    }
}
