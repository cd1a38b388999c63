// Stand-in for the Google Maps SDK's GoogleMap (play-services-maps): the real map needs the Google
// Play services app on a device, which no machine here has. Nothing is drawn; the map keeps its
// state as the real one does, in private fields: the camera (cameraPosition), the markers and
// polylines on the map (markers, polylines), the style (mapStyle), trafficEnabled,
// myLocationEnabled, and the listeners set (onMarkerClickListener, onCameraMoveStartedListener,
// onCameraIdleListener). moveCamera and animateCamera change the camera at once (the animation
// takes no time) and then, on the main looper, call onCameraMoveStarted(REASON_DEVELOPER_ANIMATION)
// (once per run of moves) and onCameraIdle (once, after the last move of the run), as the real map
// does after a move. Zoom is kept within 2..21. A marker click can only come from a caller invoking
// the stored onMarkerClickListener.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GoogleMap {

    private static final String TAG = "GoogleMap";
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private MapStyleOptions mapStyle;
    private boolean trafficEnabled;
    private boolean myLocationEnabled;
    private OnMarkerClickListener onMarkerClickListener;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnCameraIdleListener onCameraIdleListener;
    /** True from a move until the idle report after it. */
    private boolean cameraMoving;

    private final Runnable idleReport = new Runnable() {
        @Override
        public void run() {
            cameraMoving = false;
            if (onCameraIdleListener != null) {
                onCameraIdleListener.onCameraIdle();
            }
        }
    };

    GoogleMap(Context context) {
        this.context = context;
    }

    public final CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public final void moveCamera(CameraUpdate update) {
        changeCamera(update);
    }

    public final void animateCamera(CameraUpdate update) {
        changeCamera(update);
    }

    private void changeCamera(CameraUpdate update) {
        checkMainThread();
        CameraPosition next = update.apply(cameraPosition, context.getResources().getDisplayMetrics().density);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        cameraPosition = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        if (!cameraMoving) {
            cameraMoving = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (onCameraMoveStartedListener != null) {
                        onCameraMoveStartedListener.onCameraMoveStarted(
                                OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
                    }
                }
            });
        }
        handler.removeCallbacks(idleReport);
        handler.post(idleReport);
    }

    public final Marker addMarker(MarkerOptions options) {
        checkMainThread();
        final Marker[] added = new Marker[1];
        added[0] = new Marker(options, new Runnable() {
            @Override
            public void run() {
                markers.remove(added[0]);
            }
        });
        markers.add(added[0]);
        return added[0];
    }

    public final Polyline addPolyline(PolylineOptions options) {
        checkMainThread();
        final Polyline[] added = new Polyline[1];
        added[0] = new Polyline(options, new Runnable() {
            @Override
            public void run() {
                polylines.remove(added[0]);
            }
        });
        polylines.add(added[0]);
        return added[0];
    }

    /** Removes every marker and polyline. */
    public final void clear() {
        checkMainThread();
        markers.clear();
        polylines.clear();
    }

    /**
     * Keeps the style and returns true when its JSON parses as a style (an array of objects whose
     * "stylers" is an array); otherwise logs, keeps the previous style and returns false. Null
     * removes the style.
     */
    public final boolean setMapStyle(MapStyleOptions style) {
        if (style == null) {
            mapStyle = null;
            return true;
        }
        try {
            JSONArray rules = new JSONArray(style.toString());
            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                for (Iterator<String> keys = rule.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!key.equals("featureType") && !key.equals("elementType") && !key.equals("stylers")) {
                        throw new JSONException("unknown style key " + key);
                    }
                }
                if (rule.has("stylers")) {
                    rule.getJSONArray("stylers");
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Map style parsing failed: " + e.getMessage());
            return false;
        }
        mapStyle = style;
        return true;
    }

    public final void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    /** As the real map, needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION, else SecurityException. */
    public final void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or "
                    + "ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    private static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not on the main thread");
        }
    }
}
