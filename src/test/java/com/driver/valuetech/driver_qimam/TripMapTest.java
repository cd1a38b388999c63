/*
 * Tests the trip map screen, which is reopened for each stop. open() starts a trip through
 * NavigationTripTest.startTrip, boards the first student on the grid for a pick-up or at the
 * school screen for a drop, then swipes Home's route map to reach the map. student() finds a name
 * in the card strip, scrolling if needed, and opens that student's dialog. next() settles
 * background work, pops the TripMapActivity intent the previous screen started, checks its
 * "location" extra and builds the new screen. Config.Current_Student is checked after each move,
 * and Config.ip is switched to NavigationTripTest.DOWN only inside try/finally.
 */
package com.driver.valuetech.driver_qimam;

import static com.driver.valuetech.driver_qimam.NavigationTripTest.maps;
import static com.driver.valuetech.driver_qimam.NavigationTripTest.popup;
import static com.driver.valuetech.driver_qimam.NavigationTripTest.services;
import static com.driver.valuetech.driver_qimam.NavigationTripTest.settle;
import static com.driver.valuetech.driver_qimam.NavigationTripTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.driver.valuetech.driver_qimam.Service.FloatService;
import com.driver.valuetech.driver_qimam.commonclass.Config;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** The trip map screen (TripMapActivity with MapsActivity and TripMapBelow). */
public class TripMapTest extends AppTestCase {

    @Test
    public void pickUpMarksStudentsGoesBackToAPassedStopAndNavigates() throws Exception {
        TripMapActivity map = open("0500000001", "pass1", "1212", true);
        // The "location" extra carries the current stop as "lat,lng".
        assertEquals("24.7718,46.6418", map.getIntent().getStringExtra("location"));
        SupportMapFragment mapFragment = (SupportMapFragment) map.getSupportFragmentManager()
                .findFragmentById(R.id.frameing1).getChildFragmentManager().findFragmentById(R.id.maps_map);
        GoogleMap[] google = new GoogleMap[1];
        // The map arrives through a callback, so it is stored in a one-element array the lambda
        // can write to, and the camera must sit on the stop's latitude within 1e-6.
        mapFragment.getMapAsync(m -> google[0] = m);
        waitUntil("the map", () -> google[0] != null);
        assertEquals(24.7718, google[0].getCameraPosition().target.latitude, 1e-6);
        // One of five is already marked, from the boarding done in open().
        assertEquals("1/5", text(map.findViewById(R.id.counttv)));

        Dialog faisal = student(map, "Faisal Alqahtani");
        assertEquals("0551000002", text(faisal.findViewById(R.id.student_contact_value)));
        // The go-back arrow is hidden for the current stop and shown only for passed ones.
        assertEquals(View.GONE, faisal.findViewById(R.id.goto_image).getVisibility());
        // Drains earlier services so the next call sees only what the present button starts.
        services();
        faisal.findViewById(R.id.presentbutton).performClick();
        // Present sets Status '2', In_Status '1' and Out_Status '0', and starts the mark service.
        assertEquals(1, count("SELECT * FROM StudentLocationDetails WHERE user_id='1002' AND Status='2' AND In_Status='1' AND Out_Status='0'"));
        assertTrue(services().contains("AttendanceMarkingService"));
        map = next(map, "24.7666,46.6461");                          // Noura is absent by notice
        // The move lands on stop 4, which makes the counter 2/5.
        assertEquals(4, Config.Current_Student);
        assertEquals("2/5", text(map.findViewById(R.id.counttv)));

        student(map, "Yousef Alshehri").findViewById(R.id.absentbutton).performClick();
        // Absent sets Status '3' and In_Status '2', and the route moves on to stop 5.
        assertEquals(1, count("SELECT * FROM StudentLocationDetails WHERE user_id='1004' AND Status='3' AND In_Status='2'"));
        map = next(map, "24.7640,46.6482");
        assertEquals(5, Config.Current_Student);

        Dialog sara = student(map, "Sara Alharbi");                   // a passed stop: back to it
        assertEquals("Present  ", text(sara.findViewById(R.id.attendance_item)));
        sara.findViewById(R.id.goto_image).performClick();
        // Going back to a passed stop resets 1001's row to Status '1', and the map reopens at that
        // stop with Current_Student 1.
        assertEquals(1, count("SELECT * FROM StudentLocationDetails WHERE user_id='1001' AND Status='1' AND In_Status='2' AND Out_Status='2'"));
        map = next(map, "24.7745,46.6395");
        assertEquals(1, Config.Current_Student);

        // the navigate button of TripMapBelow: Maps with the bubble, whose tap brings this screen back
        services();
        click(map.getWindow().getDecorView(), R.id.navigatetriplayer);
        assertEquals("google.navigation:q=24.7745,46.6395&mode=d", maps());
        assertTrue(map.isFinishing());
        assertEquals(List.of("FloatService", "AlertFloatService"), services());
        Robolectric.buildService(FloatService.class).create();
        // Touching the bubble's head overlay opens the trip map again at the same stop.
        NavigationTripTest.touch(NavigationTripTest.overlay(R.id.headApp));
        assertEquals("24.7745,46.6395", popup(TripMapActivity.class).getStringExtra("location"));
    }

    @Test
    public void dropEndsByItselfWhenTheLastStudentGetsOff() throws Exception {
        TripMapActivity map = lastStop();
        student(map, "Mona Alharthi (assistant)").findViewById(R.id.presentbutton).performClick();
        // The last drop ends the trip: no new map is opened, the end time reaches the server, and
        // TRIP_TYPE and the stop table are emptied.
        waitUntil("the trip's end", map::isFinishing);
        assertNull(popup(TripMapActivity.class));
        assertTrue(server.store().tripTimes("602").getString("drop_end_time").matches("\\d\\d:\\d\\d [AP]M"));
        assertEquals(0, count("SELECT * FROM TRIP_TYPE"));
        assertEquals(0, count("SELECT * FROM StudentLocationDetails"));
    }

    @Test
    public void dropEndThatFailsIsReportedAndKeepsItsTimesForTheNextTry() throws Exception {
        TripMapActivity map = lastStop();
        // With the server down, the last drop shows no_internet, the screen stays open and
        // BusTimings keeps its row with Drop_Start set.
        Config.ip = NavigationTripTest.DOWN;
        try {
            student(map, "Mona Alharthi (assistant)").findViewById(R.id.presentbutton).performClick();
            waitUntil("the failure shown", () -> latestDialog().isShowing()
                    && latestDialog().findViewById(android.R.id.message) != null
                    && app.getString(R.string.no_internet).equals(text(latestDialog().findViewById(android.R.id.message))));
        } finally {
            Config.ip = server.url();
        }
        assertFalse(map.isFinishing());
        assertEquals(1, count("SELECT * FROM BusTimings WHERE Drop_Start != '0'"));
        // The second try reaches the server, which ends the trip and empties BusTimings.
        student(map, "Mona Alharthi (assistant)").findViewById(R.id.presentbutton).performClick();   // tried again
        waitUntil("the trip's end", map::isFinishing);
        assertEquals(0, count("SELECT * FROM BusTimings"));
    }

    @Test
    public void goingBackToAPassedStopGoesThereWhenEarlierStopsAreBackInTheRoute() throws Exception {
        open("0500000001", "pass1", "1212", true);
        StudentListTest.routeChangedToYousefAndBack(app);
        // The map is rebuilt at stop 4's coordinates after the route was reordered.
        TripMapActivity map = Robolectric.buildActivity(TripMapActivity.class,
                new Intent(app, TripMapActivity.class).putExtra("location", "24.7666,46.6461")).setup().get();
        idle();
        NavigationTripTest.started(false);
        student(map, "Noura Alotaibi").findViewById(R.id.goto_image).performClick();   // a passed stop
        // The passed stop's go-back arrow reopens the map at 24.7692,46.6440 with Current_Student
        // 3.
        next(map, "24.7692,46.6440");
        assertEquals(3, Config.Current_Student);
    }

    /** Driver 2's drop on the trip map, with everyone but Mona, the last stop, dropped. */
    private TripMapActivity lastStop() {
        // Driver 2's drop. At each of three stops the dialog shows "In Bus  " with its trailing
        // spaces, present drops the student, and next() checks the stop that follows.
        TripMapActivity map = open("0500000002", "pass2", "5656", false);
        String[][] stops = {{"Turki Alsubaie", "24.7570,46.6680"}, {"Abdullah Almutairi", "24.7555,46.6710"},
                {"Reem Alzahrani", "24.7540,46.6740"}};
        for (String[] stop : stops) {
            Dialog dialog = student(map, stop[0]);
            assertEquals("In Bus  ", text(dialog.findViewById(R.id.attendance_item)));
            dialog.findViewById(R.id.presentbutton).performClick();
            map = next(map, stop[1]);
        }
        return map;
    }

    /**
     * Starts the driver's trip at Home (Matrix: on a pick-up Sara boards at the first stop, on a drop
     * everyone boards at school), then Home's route map and its swipe open the trip map.
     */
    private TripMapActivity open(String mobile, String password, String modePassword, boolean pickUp) {
        NavigationTripTest.startTrip(this, mobile, password, true, modePassword, pickUp);
        if (pickUp) {
            // Sara boards at the grid (Home keeps a trip only once someone is marked)
            TripManualActivtiy grid = Robolectric.buildActivity(TripManualActivtiy.class, popup(TripManualActivtiy.class)).setup().get();
            idle();
            ((RecyclerView) grid.findViewById(R.id.recycler_view_stdent)).findViewHolderForAdapterPosition(0).itemView
                    .findViewById(R.id.toplayer).performClick();
            // Runs the looper 600 ms, past the double-tap window, so the tap counts as one present
            // mark.
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        } else {
            SchoolLocationPopUpActivity school = Robolectric.buildActivity(SchoolLocationPopUpActivity.class,
                    popup(SchoolLocationPopUpActivity.class)).setup().get();
            click(school.getWindow().getDecorView(), R.id.Attendance_Submit_Btn);
            // Waits for the school screen to close before Home is rebuilt and reads the trip
            // state.
            waitUntil("the route", school::isFinishing);
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        click(home.getWindow().getDecorView(), R.id.routemap);
        RouteMapActivtiy routes = Robolectric.buildActivity(RouteMapActivtiy.class, popup(RouteMapActivtiy.class)).setup().get();
        View swipe = routes.findViewById(R.id.swipemebtn);
        // A synthetic swipe across the button's middle, from x = 10 to its full width over 200 ms.
        long t = SystemClock.uptimeMillis();
        float y = swipe.getHeight() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, swipe.getWidth(), y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, swipe.getWidth(), y, 0));
        waitUntil("the trip map", routes::isFinishing);
        // next(null, null) skips the previous-screen checks and just opens the map that the swipe
        // started.
        return next(null, null);
    }

    /** The student's dialog, opened from the card in the strip. */
    private static Dialog student(TripMapActivity map, String name) {
        RecyclerView strip = map.findViewById(R.id.recyc_view_stdent);
        // p starts at -1, so the cards already laid out are searched before any scrolling; after
        // that each position is scrolled to in turn, and only attached children are checked.
        for (int p = -1; p < strip.getAdapter().getItemCount(); p++) {
            if (p >= 0) {
                strip.scrollToPosition(p);                              // the driver scrolls along
                idle();
            }
            for (int i = 0; i < strip.getChildCount(); i++) {
                if (text(strip.getChildAt(i).findViewById(R.id.name_in_student_details)).equals(name)) {
                    strip.getChildAt(i).findViewById(R.id.outer).performClick();
                    assertEquals(name, text(latestDialog().findViewById(R.id.student_name_value)));
                    return latestDialog();
                }
            }
        }
        throw new AssertionError(name + " not in the strip");
    }

    /** The map screen opened again for the next stop (the previous one closes). */
    private static TripMapActivity next(TripMapActivity map, String stop) {
        // settle runs pending background work, so the screen's restart intent has been queued
        // before popup() reads it.
        settle();
        Intent again = popup(TripMapActivity.class);
        assertNotNull(again);
        if (map != null) {
            assertEquals(stop, again.getStringExtra("location"));
            assertTrue(map.isFinishing());
        }
        TripMapActivity screen = Robolectric.buildActivity(TripMapActivity.class, again).setup().get();
        idle();
        return screen;
    }
}
