// Stand-in for the Google Maps SDK's Marker (play-services-maps): the real map needs the Google
// Play services app on a device. A marker on a GoogleMap: it holds its position, title, snippet,
// tag, icon and visibility (in private fields; nothing is drawn), and remove() takes it off the map.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;
    private final String snippet;
    private final Object tag;
    private final boolean visible;
    private final BitmapDescriptor icon;
    private final Runnable removeFromMap;

    /** Made by GoogleMap.addMarker; removeFromMap takes this marker out of the map's markers. */
    public Marker(MarkerOptions options, Runnable removeFromMap) {
        if (options.position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = options.position;
        this.title = options.title;
        this.snippet = null;
        this.tag = null;
        this.visible = true;
        this.icon = options.icon;
        this.removeFromMap = removeFromMap;
    }

    public String getTitle() {
        return title;
    }

    public void remove() {
        removeFromMap.run();
    }

    @Override
    public String toString() {
        return "Marker{title=" + title + ", position=" + position + ", visible=" + visible + "}";
    }
}
