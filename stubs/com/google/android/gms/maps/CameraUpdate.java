// Stand-in for the Google Maps SDK's CameraUpdate (play-services-maps): the real map needs the
// Google Play services app on a device. A camera move made by CameraUpdateFactory: from the camera
// position before it, it gives the position after it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    /** Computes the new position from the old one; density turns pixels into the map's dp. */
    interface Move {
        CameraPosition apply(CameraPosition current, float density);
    }

    private final Move move;
    private final String description;

    CameraUpdate(Move move, String description) {
        this.move = move;
        this.description = description;
    }

    CameraPosition apply(CameraPosition current, float density) {
        return move.apply(current, density);
    }

    @Override
    public String toString() {
        return "CameraUpdate{" + description + "}";
    }
}
