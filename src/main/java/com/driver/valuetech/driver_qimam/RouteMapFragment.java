/*
 * Shows a driver's route on a Google map. onCreateView reads the logged-in driver and the school
 * location from the local SQLite database, then starts getMapDataFromServer, which fetches the
 * route's stops from the server into Locationlist in travel order. After the download, each
 * consecutive pair of points is sent to DirectionFinder, whose callbacks clear the old markers and
 * polyline, draw new ones and fit the camera to every point in Locationlist. Tapping a marker
 * looks up the students stored at that coordinate and lists them in a dialog. mMap must be set by
 * onMapReady before any DirectionFinder success arrives, and Locationlist is shared between the
 * background task and the main-thread callbacks.
 */
package com.driver.valuetech.driver_qimam;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.driver.valuetech.driver_qimam.DB.DatabaseAdapter;
import com.driver.valuetech.driver_qimam.commonclass.CommonClass;
import com.driver.valuetech.driver_qimam.commonclass.Config;
import com.driver.valuetech.driver_qimam.libs.CursorRecyclerViewAdapter;
import com.driver.valuetech.driver_qimam.libs.DirectionFinder;
import com.driver.valuetech.driver_qimam.libs.DirectionFinderListener;
import com.driver.valuetech.driver_qimam.libs.Jsonfunctions;
import com.driver.valuetech.driver_qimam.libs.Route;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteMapFragment extends Fragment implements OnMapReadyCallback,
        DirectionFinderListener, GoogleMap.OnMarkerClickListener {

    /**
     * Set only in onMapReady; onDirectionFinderSuccess and the marker callbacks dereference it, so
     * it must be assigned before the first route result arrives.
     */
    private GoogleMap mMap;
    /**
     * previous_lat and previous_lon hold the last stop read in doInBackground, so each stop can be
     * compared with the one before it.
     */
    String origin = "", destination = "", previous_lat, previous_lon;
    /**
     * Tracks what is currently drawn so onDirectionFinderStart can remove it before the next route
     * is drawn.
     */
    private List<Marker> originMarkers = new ArrayList<Marker>();
    private List<Marker> destinationMarkers = new ArrayList<Marker>();
    private List<Polyline> polylinePaths = new ArrayList<Polyline>();
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    String routeid = "", Driver_Id = "", TripType = "", SCHOOLLOC = "";

    static int count;
    FloatingActionButton alert;
    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    RecyclerView.Adapter adapter;
    LatLng location;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.route_map_fragment, container, false);
        dbh = new DatabaseAdapter(getActivity());
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());
        Locationlist = new ArrayList<String>();

        // Requires arguments carrying "route" and "triptype"; TripType decides both the server
        // trip type and the order of stops.
        routeid = getArguments().getString("route");
        TripType = getArguments().getString("triptype");
        // Only the first DRIVER_LOGIN row is used; if the table is empty, Driver_Id and SCHOOLLOC
        // keep their empty defaults.
        Cursor cursor = db.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            Driver_Id = cursor.getString(cursor.getColumnIndex("DRIVER_ID"));
            SCHOOLLOC = cursor.getString(cursor.getColumnIndex("SCHOOL"));
        }
        cursor.close();
        // Locationlist is created above, before the task starts, because doInBackground appends to
        // it.
        if (cc.isOnline()) {
            new getMapDataFromServer().execute();
        } else {
            cc.showAlertForInternet();
        }
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map1);
        mapFragment.getMapAsync(this);
        return rootView;
    }

    /**
     * Starts one directions lookup; results come back through onDirectionFinderStart and then
     * onDirectionFinderSuccess on this fragment.
     */
    private void sendRequest(String origin, String destination) {
        try {
            new DirectionFinder(this, origin, destination).execute();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.custom_route_map));
        } catch (Resources.NotFoundException e) {
            Log.e("Style", "Can't find style. Error: ", e);
        }
        mMap = googleMap;
        // Initial camera position and marker at zoom 5; they are tracked in originMarkers, so the
        // first onDirectionFinderStart removes them.
        LatLng saudia = new LatLng(17.348402, 78.411722);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(saudia, 5.0f));

        originMarkers.add(mMap.addMarker(new MarkerOptions().title("Saudi Arabia").position(saudia)));
    }

    @Override
    public void onDirectionFinderStart() {

        // Removes only the items in the current lists; because onDirectionFinderSuccess replaces
        // these lists instead of appending, each start clears just what the latest success drew.
        if (originMarkers != null) {
            for (Marker marker : originMarkers) {
                marker.remove();
            }
        }

        if (destinationMarkers != null) {
            for (Marker marker : destinationMarkers) {
                marker.remove();
            }
        }

        if (polylinePaths != null) {
            for (Polyline polyline : polylinePaths) {
                polyline.remove();
            }
        }
    }

    String coordinates[];
    double latitude, longitude;

    @Override
    public void onDirectionFinderSuccess(List<Route> routes) {

        // Fresh lists mean only this result's markers and polyline are tracked for the next
        // removal.
        polylinePaths = new ArrayList<>();
        originMarkers = new ArrayList<>();
        destinationMarkers = new ArrayList<>();

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (Route route : routes) {
            // Jumps to the route start at zoom 18; animateCamera at the end of the same iteration
            // then moves on to the bounds of all stops.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(route.startLocation, 18));

            originMarkers.add(mMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
                    .title(route.origin)
                    .position(route.startLocation)));

            destinationMarkers.add(mMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
                    .title(route.destination)
                    .position(route.endLocation)));

            // Polyline is geodesic and 10 px wide, in the polyline colour resource.
            PolylineOptions polylineOptions = new PolylineOptions().
                    geodesic(true).
                    color(getResources().getColor(R.color.polyline)).
                    width(10);

            for (int i = 0; i < route.points.size(); i++) {
                polylineOptions.add(route.points.get(i));
                Log.e("Points", String.valueOf(route.points.get(i)));
            }


            // Every point in Locationlist, not just this route's ends, goes into the bounds, so
            // the camera frames the whole trip. Each entry must be "lat,lon"; SCHOOLLOC is parsed
            // the same way, and a value without a comma fails on coordinates[1].
            for (int i = 0; i < Locationlist.size(); i++) {

                coordinates = Locationlist.get(i).split(",");
                latitude = Double.parseDouble(coordinates[0]);
                longitude = Double.parseDouble(coordinates[1]);
                builder.include(new LatLng(latitude, longitude));
            }
            // Marker taps are enabled only once a route has been drawn.
            mMap.setOnMarkerClickListener(this);

            polylinePaths.add(mMap.addPolyline(polylineOptions));
            mMap.setTrafficEnabled(false);
            // LatLngBounds.Builder.build throws if nothing was included, so Locationlist must hold
            // at least one point here.
            LatLngBounds bounds = builder.build();
            // For example, a 1080 px wide screen gives 216 px of padding on each side.
            int padding = (int) (getResources().getDisplayMetrics().widthPixels * 0.2); // offset from edges of the map 20% of screen width

            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;

            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
            mMap.animateCamera(cu);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Needs a title of the form "lat,lon"; a title with no comma makes index 1 throw. The
        // strings are compared verbatim to the stored latitude and langitude columns, so
        // formatting must match the stored text exactly.
        String lat = marker.getTitle().split(",")[0];
        String lon = marker.getTitle().split(",")[1];
        Cursor c = db.rawQuery("SELECT * FROM StudentLocationDetails WHERE latitude=? " +
                "AND langitude=?", new String[]{lat, lon});
        AlertDialog.Builder alertDialogbuild = new AlertDialog.Builder(getActivity());
        LayoutInflater alertinflater = getActivity().getLayoutInflater();
        final View dialogView = alertinflater.inflate(R.layout.marker_click, null);
        recyclerView = dialogView.findViewById(R.id.marker_recycler_view);
        RelativeLayout cancel = dialogView.findViewById(R.id.closelayer);
        // With no matching students the dialog still opens, with an empty list.
        if (c.getCount() != 0) {
            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);

            adapter = new RecyclerAdapter(getActivity(), c);
            recyclerView.setAdapter(adapter);
        }

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // markerDialog is assigned below before show(), so it is set by the time this
                // listener can run.
                markerDialog.cancel();
            }
        });

        alertDialogbuild.setView(dialogView);
        markerDialog = alertDialogbuild.create();
        markerDialog.show();
        // Returning false keeps the map's default marker behaviour, centring on the marker and
        // showing its info window, in addition to this dialog.
        return false;
    }

    AlertDialog markerDialog;

    /**
     * Binds rows of the StudentLocationDetails cursor from onMarkerClick to marker_click_card
     * views.
     */
    public class RecyclerAdapter extends CursorRecyclerViewAdapter<ViewHolder> {

        public RecyclerAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }


        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {
            String studentname = cursor.getString(cursor.getColumnIndex("student_name"));
            String path = cursor.getString(cursor.getColumnIndex("photo"));
            Log.e("Student", studentname);
            viewHolder.markerStudentName.setText(studentname);
            // The stored photo value is appended to Config.ImgPath and loaded from local storage
            // by Picasso, with the school image shown until it loads or if it fails.
            String imagePath = Config.ImgPath + path;
            File imageFileStud = new File(imagePath);
            Picasso.get().load(imageFileStud).placeholder(R.mipmap.school_image).into(viewHolder.marker_circle_image);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.marker_click_card, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they stay stable only while the cursor's contents do
            // not change.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Using the position as the view type gives every row its own type, so RecyclerView
            // never reuses a holder from one position at another.
            return position;
        }
    }

    /**
     * Caches the photo and name views of one marker_click_card row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        CircleImageView marker_circle_image;
        TextView markerStudentName;

        public ViewHolder(View itemView) {
            super(itemView);
            marker_circle_image = itemView.findViewById(R.id.marker_circle_image);
            markerStudentName = itemView.findViewById(R.id.markerStudentName);
        }
    }

    /**
     * Straight-line distance in metres from Location.distanceTo; the stop filter in doInBackground
     * compares it against 50.
     */
    public Double distance(Double lat1, Double lon1, Double lat2, Double lon2) {
        Location locationA = new Location("locationA");
        locationA.setLatitude(lat1);
        locationA.setLongitude(lon1);
        Location locationB = new Location("locationA");
        locationB.setLatitude(lat2);
        locationB.setLongitude(lon2);
        // The float result is widened to double; boxing to Double lets callers pass parsed values
        // directly.
        return (double) (locationA.distanceTo(locationB));
    }

    ProgressDialog authProgressDialog;
    CommonClass cc;

    /**
     * The dialog is built once and reused, so msg only takes effect on the first call; later calls
     * show the original message.
     */
    private void showProgressDialog(String msg) {
        if (authProgressDialog == null) {
            authProgressDialog = new ProgressDialog(getActivity());
            authProgressDialog.setMessage(msg);
            authProgressDialog.setIndeterminate(false);
            authProgressDialog.setCancelable(false);
        }
        authProgressDialog.show();
    }

    /**
     * Called from onPostExecute to hide the dialog shown in onPreExecute.
     */
    private void closeProgressbars() {
        if (authProgressDialog != null)
            if (authProgressDialog.isShowing())
                dismissWithCheck(authProgressDialog);
    }

    /**
     * Skips dismissal when the owning activity is finishing or destroyed. The cast needs the
     * dialog's context to be a ContextWrapper; a context that is not a wrapped Activity is
     * dismissed directly.
     */
    public void dismissWithCheck(Dialog dialog) {
        //noinspection ConstantConditions
        if (dialog != null && dialog.isShowing()) {
            Context context = dialog.getContext();
            Context baseContext = ((ContextWrapper) context).getBaseContext();
            if (baseContext instanceof Activity) {
                // Activity.isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices
                // check isFinishing alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (!((Activity) baseContext).isFinishing() && !((Activity) baseContext).isDestroyed()) {
                        dismissWithTryCatch(dialog);
                    }
                } else {
                    if (!((Activity) baseContext).isFinishing()) {
                        dismissWithTryCatch(dialog);
                    }
                }
            } else dismissWithTryCatch(dialog);
        }
    }

    /**
     * Ordered "lat,lon" strings for the trip: written in doInBackground, then read on the main
     * thread in onPostExecute and onDirectionFinderSuccess.
     */
    ArrayList<String> Locationlist;

    public void dismissWithTryCatch(Dialog dialog) {
        try {
            dialog.dismiss();
        } catch (final Exception e) {
            // dismissal failures are ignored
        }
    }

    /**
     * Runs once per onCreateView: shows a progress dialog, downloads the stops, then requests
     * directions for each leg.
     */
    private class getMapDataFromServer extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(getResources().getString(R.string.getting_Student_details));
        }

        @Override
        protected Object doInBackground(Object[] obj) {
            try {
                Log.e("ME", "IM HERE");
                Jsonfunctions jsonfunctions = new Jsonfunctions();
                int trip_type;
                // "Pick Up" in any letter case maps to server trip type 1; any other value,
                // including an empty one, maps to 2.
                if (TripType.equalsIgnoreCase("Pick Up")) {
                    trip_type = 1;
                } else {
                    trip_type = 2;
                }
                String route_bus_ass_id = "";
                // Without a DriverRoute row for this route, route_bus_ass_id stays empty and the
                // URL's last segment is empty.
                Cursor ca = db.rawQuery("SELECT * FROM DriverRoute WHERE route_id=?", new String[]{routeid});
                if (ca.getCount() != 0) {
                    ca.moveToFirst();
                    route_bus_ass_id = ca.getString(ca.getColumnIndex("route_bus_ass_id"));
                }
                ca.close();

                Log.e("ME", "IM HERE");
                Log.e("url", Config.ip + "GetRouteDetails_api/getRouteByDriver/driver_id/" + Driver_Id + "/trip_type/" + trip_type + "/route_bus_ass_id/" + route_bus_ass_id);
                String json = jsonfunctions.makeServiceCall(Config.ip + "GetRouteDetails_api/getRouteByDriver/driver_id/" + Driver_Id + "/trip_type/" + trip_type + "/route_bus_ass_id/" + route_bus_ass_id, Jsonfunctions.GET);

                if (json != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(json);
                        // Any responsecode other than "1" leaves Locationlist empty, so no
                        // directions are requested.
                        if (jsonObj.getString("responsecode").equals("1")) {
                            if (TripType.equalsIgnoreCase("Pick Up")) {
                                JSONArray stops = jsonObj.getJSONArray("result_arr");

                                for (int i = 0; i < stops.length(); i++) {
                                    JSONObject c = stops.getJSONObject(i);
                                    String lat = c.getString("latitude");
                                    String lon = c.getString("langitude");
                                    // The first stop is always kept. A later stop is kept only if
                                    // it is more than 50 m from the stop just before it in the
                                    // array, whether or not that one was kept. For example, with
                                    // A, B 30 m past A, then C 40 m past B, both B and C are
                                    // dropped even if C is 70 m from A.
                                    if (i == 0) {
                                        String point = lat + "," + lon;
                                        Log.e("LatLong.......", point);
                                        Locationlist.add(point);
                                    } else {
                                        if (distance(Double.parseDouble(previous_lat), Double.parseDouble(previous_lon), Double.parseDouble(lat), Double.parseDouble(lon)) > 50) {
                                            String point = lat + "," + lon;
                                            Log.e("LatLong.......", point);
                                            Locationlist.add(point);
                                        }
                                    }
                                    previous_lat = lat;
                                    previous_lon = lon;
                                }
                                // For a pick-up the school is the final point, after all stops.
                                Locationlist.add(SCHOOLLOC);
                                Log.e("length", Integer.toString(Locationlist.size()));
                            } else {
                                JSONArray stops = jsonObj.getJSONArray("result_arr");
                                // For any other trip type the school comes first, then the
                                // filtered stops.
                                Locationlist.add(SCHOOLLOC);
                                for (int i = 0; i < stops.length(); i++) {
                                    JSONObject c = stops.getJSONObject(i);
                                    String lat = c.getString("latitude");
                                    String lon = c.getString("langitude");

                                    if (i == 0) {
                                        String point = lat + "," + lon;
                                        Log.e("LatLong.......", point);
                                        Locationlist.add(point);
                                    } else {
                                        if (distance(Double.parseDouble(previous_lat), Double.parseDouble(previous_lon), Double.parseDouble(lat), Double.parseDouble(lon)) > 50) {
                                            String point = lat + "," + lon;
                                            Log.e("LatLong.......", point);
                                            Locationlist.add(point);
                                        }
                                    }
                                    previous_lat = lat;
                                    previous_lon = lon;
                                }
                                Log.e("length", Integer.toString(Locationlist.size()));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e("ServiceHandler", "Couldn't get any data from the url");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            closeProgressbars();
            try {
                Log.e("Here", String.valueOf((Locationlist.size() - 1)));
                // Requests one leg per consecutive pair: four points give three requests (0 to 1,
                // 1 to 2, 2 to 3). With zero or one point the bound is at most zero and nothing is
                // sent.
                for (int i = 0; i < Locationlist.size() - 1; i++) {
                    count++;
                    origin = Locationlist.get(i);
                    destination = Locationlist.get(i + 1);
                    sendRequest(origin, destination);
                    // origin and destination are passed by value to sendRequest, so clearing the
                    // fields here does not affect the request already started.
                    origin = "";
                    destination = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
