// Stand-in for the Google Maps SDK's CameraUpdateFactory (play-services-maps): the real map needs
// the Google Play services app on a device. Makes the camera moves. newLatLngBounds works out, in
// Web Mercator as the real map, the centre and the largest zoom at which the bounds fit into the
// given size less the padding (a 256 dp world at zoom 0), with tilt and bearing reset to 0.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, float density) {
                return new CameraPosition(latLng, current.zoom, current.tilt, current.bearing);
            }
        }, "newLatLng " + latLng);
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, float density) {
                return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
            }
        }, "newLatLngZoom " + latLng + " " + zoom);
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, float density) {
                return cameraPosition;
            }
        }, "newCameraPosition " + cameraPosition);
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height,
                                               final int padding) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, float density) {
                double west = mercatorX(bounds.southwest.longitude);
                double dx = mercatorX(bounds.northeast.longitude) - west;
                if (dx < 0) {
                    dx += 1.0;
                }
                double north = mercatorY(bounds.northeast.latitude);
                double south = mercatorY(bounds.southwest.latitude);
                double dy = south - north;
                LatLng centre = new LatLng(latitudeOf((north + south) / 2),
                        bounds.southwest.longitude + dx * 360.0 / 2);
                double widthDp = Math.max(1.0, (width - 2.0 * padding) / density);
                double heightDp = Math.max(1.0, (height - 2.0 * padding) / density);
                double zoom = Math.min(zoomToFit(widthDp, dx), zoomToFit(heightDp, dy));
                return new CameraPosition(centre, (float) zoom, 0f, 0f);
            }
        }, "newLatLngBounds " + bounds + " " + width + "x" + height + " padding " + padding);
    }

    /** Zoom at which a span (a fraction of the world) fills size dp; unbounded for an empty span. */
    private static double zoomToFit(double sizeDp, double span) {
        if (span <= 0) {
            return Double.POSITIVE_INFINITY;
        }
        return Math.log(sizeDp / (256.0 * span)) / Math.log(2);
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double latitudeOf(double mercatorY) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - mercatorY) * 2 * Math.PI)) - Math.PI / 2);
    }
}
