/*
 * Exercises the route map screen reached from Home's route map card: the route spinner, the path
 * and stop markers drawn for a picked route, and the student dialog behind a marker. It also
 * covers the swipe button that starts the trip online, offline, without a trip and with the server
 * down. routeMap logs driver 1 in and, when asked, starts pick-up 101 and marks one student, so
 * the map screen sees a trip in progress. Private fields of the map fragment and of the map
 * objects are read through field(). Each test runs with the real Spinner selection, which
 * realSpinner switches on and legacySpinner switches off.
 */
package com.driver.valuetech.driver_qimam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.driver.valuetech.driver_qimam.Service.SendLocationDataService;
import com.driver.valuetech.driver_qimam.commonclass.Config;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;

import schoolserver.SchoolServer;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class RouteMapTest extends AppTestCase {

    /**
     * The school's place in the "lat,lng" form text() produces; a drop's path starts here.
     */
    private static final String SCHOOL = "24.7590,46.6520";
    /** Drop route 102 in travel order (1006 has no coordinates). */
    private static final String[] DROP_STOPS = {"24.7640,46.6482", "24.7666,46.6461", "24.7692,46.6440",
        "24.7718,46.6418", "24.7745,46.6395"};

    /**
     * Rebuilt in routeMap after the student is marked, so the route map card is clicked on a Home
     * created with the trip already in the DB.
     */
    private HomeActivity home;

    @Before
    public void realSpinner() {
        // Robolectric's legacy Spinner shadow calls onItemSelected at once on setSelection and the
        // real layout calls it again; the real Spinner tells a selection once, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void legacySpinner() {
        // Clearing the property keeps it from reaching tests of other classes that run in the same
        // JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * Searches the object's own class first and then each superclass, so the nearest field with
     * that name wins; NoSuchFieldException is thrown only when no class in the chain declares it.
     */
    private static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The next started activity of that class, skipping others (settings, store). */
    private Intent started(Class<?> cls) {
        Intent next;
        // Starts of other classes are taken off the queue and dropped; the result is null once the
        // queue is empty.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                return next;
            }
        }
        return null;
    }

    /**
     * Driver 1 logs in; with a trip, he starts the pick-up at Home, marks the first student in the
     * grid and comes back to Home (Home keeps a trip once someone is marked). Then Home's route map
     * card.
     */
    private RouteMapActivtiy routeMap(boolean trip) {
        logIn("0500000001", "pass1", true, "1212");
        ShadowSettings.setCanDrawOverlays(true);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitUntil("default students", () -> count("SELECT * FROM DefaultStudentDetail") > 0);
        if (trip) {
            click(home.getWindow().getDecorView(), R.id.startBtn);
            ((ViewGroup) latestDialog().findViewById(R.id.pickuplayout)).getChildAt(0).performClick();
            // peek leaves the intent in the queue, so started below can still take it.
            waitUntil("the grid", () -> {
                Intent i = shadowOf(home).peekNextStartedActivity();
                return i != null && i.getComponent() != null
                    && i.getComponent().getClassName().equals(TripManualActivtiy.class.getName());
            });
            TripManualActivtiy grid = Robolectric.buildActivity(TripManualActivtiy.class, started(TripManualActivtiy.class)).setup().get();
            idle();
            RecyclerView cards = grid.findViewById(R.id.recycler_view_stdent);
            // Marks the first card in the grid, which makes that student's attendance the only
            // CompleteAttendance row.
            cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.toplayer).performClick();
            // Advances the main looper 600 ms so the tap's delayed work runs before the DB is
            // checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            assertEquals(1, count("SELECT * FROM CompleteAttendance"));
            home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            idle();
        }
        // Earlier starts are dropped so started below finds only what the route map card opens;
        // Home finishes along the way.
        shadowOf(app).clearNextStartedActivities();
        click(home.getWindow().getDecorView(), R.id.routemap);
        assertTrue(home.isFinishing());
        return Robolectric.buildActivity(RouteMapActivtiy.class, started(RouteMapActivtiy.class)).setup().get();
    }

    /**
     * A drag along the button's middle from x=10 to its full width, with down, move and up 100 ms
     * apart, then idling so the swipe's result is handled.
     */
    private static void swipe(View button) {
        long t = SystemClock.uptimeMillis();
        float y = button.getHeight() / 2f;
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, button.getWidth(), y, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, button.getWidth(), y, 0));
        idle();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static GoogleMap map(RouteMapActivtiy screen) throws Exception {
        return (GoogleMap) field(screen.getSupportFragmentManager().findFragmentById(R.id.mapframe), "mMap");
    }

    /**
     * Locale.ROOT keeps '.' as the decimal mark and four places, so 24.759 is written 24.7590 and
     * matches SCHOOL whatever the default locale.
     */
    private static String text(LatLng p) {
        return String.format(java.util.Locale.ROOT, "%.4f,%.4f", p.latitude, p.longitude);
    }

    @Test
    public void pickedRouteShowsItsStopsAndPathAndAStopListsItsStudents() throws Exception {
        RouteMapActivtiy screen = routeMap(true);
        Spinner routes = screen.findViewById(R.id.spn_for_routes2);
        // The placeholder first, then the driver's two routes.
        assertEquals(3, routes.getCount());
        assertEquals(screen.getString(R.string.select_trip), routes.getItemAtPosition(0));
        assertEquals("101 - North Morning - Pick Up", routes.getItemAtPosition(1));
        assertEquals("102 - North Afternoon - Drop", routes.getItemAtPosition(2));

        routes.setSelection(2);
        idle();
        // Loading a picked route draws nothing offline (a later test checks this), so the test
        // waits until all five legs are on the map.
        waitUntil("the path of route 102", () -> {
            try {
                return map(screen) != null && ((List<?>) field(map(screen), "polylines")).size() == 5;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        GoogleMap map = map(screen);
        // a drop leaves the school, then the stops in order; 1006 has no place and no leg
        List<String> legs = new ArrayList<>();
        for (Object line : (List<?>) field(map, "polylines")) {
            List<?> points = (List<?>) field(line, "points");
            // Each leg is written as its first and last point, for example '24.7590,46.6520 >
            // 24.7640,46.6482' from the school to the first stop.
            legs.add(text((LatLng) points.get(0)) + " > " + text((LatLng) points.get(points.size() - 1)));
        }
        List<String> expected = new ArrayList<>();
        // The expected chain is school to stop 1, stop 1 to stop 2, and so on: five legs for the
        // five placed stops.
        String from = SCHOOL;
        for (String stop : DROP_STOPS) {
            expected.add(from + " > " + stop);
            from = stop;
        }
        assertEquals(expected, legs);
        TreeSet<String> titles = new TreeSet<>();
        Marker stop1003 = null;
        for (Object m : (List<?>) field(map, "markers")) {
            Marker marker = (Marker) m;
            titles.add(marker.getTitle());
            // Every marker is titled with its own position, so a title both names and locates the
            // stop.
            assertEquals(marker.getTitle(), text((LatLng) field(marker, "position")));
            if (marker.getTitle().equals(DROP_STOPS[2])) {
                stop1003 = marker;
            }
        }
        TreeSet<String> places = new TreeSet<>(java.util.Arrays.asList(DROP_STOPS));
        places.add(SCHOOL);
        // The titles are the school plus the five placed stops; the TreeSets compare them
        // regardless of order.
        assertEquals(places, titles);

        // a tap on Noura's stop lists her
        GoogleMap.OnMarkerClickListener tap = (GoogleMap.OnMarkerClickListener) field(map, "onMarkerClickListener");
        // The listener is read from the map and called directly with the third stop's marker, as a
        // tap would.
        tap.onMarkerClick(stop1003);
        idle();
        Dialog students = latestDialog();
        assertTrue(students.isShowing());
        RecyclerView list = students.findViewById(R.id.marker_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Noura Alotaibi", ((TextView) list.getChildAt(0).findViewById(R.id.markerStudentName)).getText().toString());
        students.findViewById(R.id.closelayer).performClick();
        idle();
        assertFalse(students.isShowing());
    }

    @Test
    public void swipeStartsTheTripOnTheMapScreen() throws Exception {
        RouteMapActivtiy screen = routeMap(true);
        Intent opened = screen.getIntent();
        // offline: only the alert
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored after the offline check.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        swipe(screen.findViewById(R.id.swipemebtn));
        // Offline, the swipe only shows the no_internet alert: no trip map opens and the screen
        // stays.
        assertEquals(screen.getString(R.string.no_internet), message(latestDialog()));
        assertNull(started(TripMapActivity.class));
        assertFalse(screen.isFinishing());

        // online, the route map opened again; the server forgets what the start at Home posted
        shadowOf(cm).setActiveNetworkInfo(network);
        // Service starts are cleared so the one checked below comes from this swipe; a new route
        // map is built from the same intent.
        server.reset();
        shadowOf(app).clearStartedServices();
        RouteMapActivtiy again = Robolectric.buildActivity(RouteMapActivtiy.class, opened).setup().get();
        swipe(again.findViewById(R.id.swipemebtn));
        // The screen finishes once the start is taken, so finishing marks the end of the swipe's
        // work.
        waitUntil("the trip map", () -> again.isFinishing());
        Intent tripMap = started(TripMapActivity.class);
        assertNotNull(tripMap);
        // 1001 was marked, so the trip goes on at 1002, stop 2
        assertEquals("24.7718,46.6418", tripMap.getStringExtra("location"));
        // The static trip state the trip map relies on is set: the current student and the
        // first-alert flag.
        assertEquals(2, Config.Current_Student);
        assertTrue(Config.firstAlertFlag);
        // The location service is started, the server holds the pick-up start as a 12-hour "hh:mm
        // AM/PM" time, and driver 1's attendance has out_status 1.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SendLocationDataService.class.getName(), service.getComponent().getClassName());
        JSONObject times = server.store().tripTimes("501");
        assertTrue(times.getString("pickup_start_time").matches("\\d\\d:\\d\\d [AP]M"));
        JSONObject attendance = server.store().driverAttendance("1");
        assertEquals("1", attendance.getString("out_status"));
    }

    @Test
    public void withoutATripOrOfflineNothingStarts() throws Exception {
        RouteMapActivtiy screen = routeMap(false);
        // Without a trip, the swipe reports trip_complete and the server records no trip times.
        swipe(screen.findViewById(R.id.swipemebtn));
        assertEquals(screen.getString(R.string.trip_complete), message(latestDialog()));
        assertNull(started(TripMapActivity.class));
        assertNull(server.store().tripTimes("501"));

        // offline, a picked route is not loaded: the alert, and no path
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline, picking route 101 shows the alert and draws no path.
        shadowOf(cm).setActiveNetworkInfo(null);
        ((Spinner) screen.findViewById(R.id.spn_for_routes2)).setSelection(1);
        idle();
        assertEquals(screen.getString(R.string.no_internet), message(latestDialog()));
        assertTrue(((List<?>) field(map(screen), "polylines")).isEmpty());
    }

    @Test
    public void aStartTheServerDidNotTakeStartsNothing() throws Exception {
        RouteMapActivtiy screen = routeMap(true);
        shadowOf(app).clearStartedServices();
        String noInternet = screen.getString(R.string.no_internet);
        // The port is kept so the server comes back at the same address in finally, even when the
        // wait fails.
        int port = URI.create(server.url()).getPort();
        server.stop();
        try {
            swipe(screen.findViewById(R.id.swipemebtn));
            // Waits for either outcome, so a wrongly opened trip map shows up as a failure below
            // and not as a timeout.
            waitUntil("the answer", () -> screen.isFinishing() || noInternet.equals(message(latestDialog())));
        } finally {
            server = SchoolServer.start(port);
        }
        // With the server down, the screen stays, no trip map opens and no service is started.
        assertFalse("the trip map is not opened", screen.isFinishing());
        assertNull(started(TripMapActivity.class));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
