// Stand-in for the Google Maps SDK's SupportMapFragment (play-services-maps): the real map needs
// the Google Play services app on a device, which no machine here has. An androidx Fragment whose
// view is a plain, empty FrameLayout (no map is drawn). It can be added in code or inflated from a
// <fragment android:name="com.google.android.gms.maps.SupportMapFragment" .../> tag (public no-arg
// constructor). Its GoogleMap (one per fragment) is made with its first view; getMapAsync must be
// called on the main thread and calls onMapReady on the main looper once the view exists (posted
// at once when it already does).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private GoogleMap map;

    private final Runnable deliverMap = new Runnable() {
        @Override
        public void run() {
            if (map == null || getView() == null) {
                return;
            }
            List<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
            for (OnMapReadyCallback callback : callbacks) {
                callback.onMapReady(map);
            }
        }
    };

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap(inflater.getContext());
        }
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!pendingCallbacks.isEmpty()) {
            handler.post(deliverMap);
        }
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        pendingCallbacks.add(callback);
        if (getView() != null) {
            handler.post(deliverMap);
        }
    }
}
