// Stand-in for the Google Maps SDK's BitmapDescriptor (play-services-maps): the real map needs the
// Google Play services app on a device. Nothing is drawn here, so it only records what the marker
// image would be: the default marker in a hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    @Override
    public String toString() {
        return "BitmapDescriptor{defaultMarker hue=" + hue + "}";
    }
}
