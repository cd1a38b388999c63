/*
 * Builds a GET URL with the origin and destination URL-encoded, downloads it on an AsyncTask
 * through Jsonfunctions, and parses each entry of "routes" into a Route. A Route takes its start
 * and end from the entry's first leg and its points from the entry's "overview_path" list of
 * lat/lng objects. The listener hears onDirectionFinderStart synchronously before the download,
 * then onDirectionFinderSuccess with the resulting list, even when that list is empty.
 */
package com.driver.valuetech.driver_qimam.libs;

import android.os.AsyncTask;
import android.util.Log;

import com.driver.valuetech.driver_qimam.commonclass.Config;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the driving path between two "lat,lng" points from the directions service and hands it
 * to the listener on the main thread. The service's address comes from the system property
 * "directions.url", else it is the school server's.
 */
public class DirectionFinder {

    private static final String DIRECTION_URL = System.getProperty("directions.url", Config.ip + "directions/json");

    private final DirectionFinderListener listener;
    private final String origin;
    private final String destination;

    public DirectionFinder(DirectionFinderListener listener, String origin, String destination) {
        this.listener = listener;
        this.origin = origin;
        this.destination = destination;
    }

    /**
     * AsyncTask.execute must run on the main thread, so callers invoke this from there. Encoding
     * turns the comma in "25.1,55.2" into "%2C".
     */
    public void execute() throws UnsupportedEncodingException {
        listener.onDirectionFinderStart();
        String url = DIRECTION_URL + "?origin=" + URLEncoder.encode(origin, "UTF-8")
                + "&destination=" + URLEncoder.encode(destination, "UTF-8");
        new DownloadDirections().execute(url);
    }

    private class DownloadDirections extends AsyncTask<String, Void, List<Route>> {

        @Override
        protected List<Route> doInBackground(String... urls) {
            List<Route> routes = new ArrayList<>();
            // A failed call or a non-200 reply gives null, which is delivered as an empty list
            // rather than as an error.
            String body = new Jsonfunctions().makeServiceCall(urls[0], Jsonfunctions.GET);
            if (body == null) {
                return routes;
            }
            try {
                JSONArray jsonRoutes = new JSONObject(body).getJSONArray("routes");
                for (int i = 0; i < jsonRoutes.length(); i++) {
                    JSONObject jsonRoute = jsonRoutes.getJSONObject(i);
                    // Only the first leg is read, so a route's start and end are that leg's.
                    JSONObject leg = jsonRoute.getJSONArray("legs").getJSONObject(0);
                    Route route = new Route();
                    route.origin = origin;
                    route.destination = destination;
                    route.startLocation = toLatLng(leg.getJSONObject("start_location"));
                    route.endLocation = toLatLng(leg.getJSONObject("end_location"));
                    route.points = new ArrayList<>();
                    JSONArray path = jsonRoute.getJSONArray("overview_path");
                    for (int j = 0; j < path.length(); j++) {
                        route.points.add(toLatLng(path.getJSONObject(j)));
                    }
                    routes.add(route);
                }
            } catch (Exception e) {
                // Parsing stops at the first malformed route, but the routes parsed before it are
                // kept and delivered.
                Log.e("DirectionFinder", String.valueOf(e.getMessage()));
            }
            return routes;
        }

        @Override
        protected void onPostExecute(List<Route> routes) {
            listener.onDirectionFinderSuccess(routes);
        }
    }

    /**
     * Throws when "lat" or "lng" is missing or not a number, which ends parsing through the
     * caller's catch.
     */
    private static LatLng toLatLng(JSONObject point) throws Exception {
        return new LatLng(point.getDouble("lat"), point.getDouble("lng"));
    }
}
