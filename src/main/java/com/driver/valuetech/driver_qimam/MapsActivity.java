/*
 * Inflates fragment_maps, finds the map fragment nested in it and asks that fragment for its
 * GoogleMap asynchronously. When the map arrives, the "location" argument is parsed and, if it
 * names a real point, a marker is placed there and the camera jumps to it at zoom 16.
 */
package com.driver.valuetech.driver_qimam;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Map of one place: centred on the "location" argument ("lat,long") with a marker there. A
 * missing or placeholder location ("0.00", "null", ",") leaves the map where it is.
 */
public class MapsActivity extends Fragment implements OnMapReadyCallback {

    public MapsActivity() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_maps, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The map is a child fragment inside this fragment's layout, so it is looked up through
        // the child fragment manager; if it isn't found, onMapReady never runs.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.maps_map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        LatLng place = parse(getArguments() == null ? null : getArguments().getString("location"));
        if (place != null) {
            googleMap.addMarker(new MarkerOptions().position(place));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(place, 16));
        }
    }

    private static LatLng parse(String location) {
        if (location == null) {
            return null;
        }
        // Exactly two parts are needed: "25.1,55.2" passes, while "," splits into an empty array
        // because split drops trailing empty strings, so it is rejected here.
        String[] parts = location.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            // Text such as "null,null" throws NumberFormatException, which the catch below turns
            // into null.
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            // A point at 0,0 counts as no location, so "0.00,0.00" also returns null and the map
            // is left alone.
            return lat == 0 && lng == 0 ? null : new LatLng(lat, lng);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
