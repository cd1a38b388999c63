// Stand-in for Google Play services' LocationResult (play-services-location): the real fused
// location provider runs in the Google Play services app. A batch of positions, oldest first.
package com.google.android.gms.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationResult {

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = Collections.unmodifiableList(new ArrayList<>(locations));
    }

    public static LocationResult create(List<Location> locations) {
        if (locations == null) {
            locations = Collections.emptyList();
        }
        return new LocationResult(locations);
    }

    /** The newest position, or null when the result holds none. */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }

    @Override
    public String toString() {
        return "LocationResult" + locations;
    }
}
