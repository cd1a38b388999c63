/*
 * Robolectric tests drive the driver app's picnic flow against a test server and check both the
 * screens and the records the server stores. Home's picnic card opens the picnic list, and
 * choosing a pick-up or drop leg opens the roll screen. Submitting the roll opens the map, and the
 * map's trip-complete action opens the arrival screen, whose submit returns Home. The helpers walk
 * this chain by taking each next screen's intent from the app's queue of started activities, so
 * they must be called in flow order. Tests that cut the server point Config.ip at
 * NavigationTripTest.DOWN and restore server.url() in a finally block, so later steps still reach
 * the server.
 */
package com.driver.valuetech.driver_qimam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.driver.valuetech.driver_qimam.Service.PicknicFloatService;
import com.driver.valuetech.driver_qimam.Service.SendNewPicknicLocationService;
import com.driver.valuetech.driver_qimam.Service.SendPicknicLocationDataService;
import com.driver.valuetech.driver_qimam.commonclass.Config;
import com.driver.valuetech.driver_qimam.commonclass.PreferenceManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Picnic trips run by driver 1 from Home's picnic card on the seeded picnics. */
public class PicnicTest extends AppTestCase {

    /**
     * Destination in "lat,lng" form that the pick-up leg's map intent carries as its "location"
     * extra, and that navigate expects inside the Google Maps navigation URI.
     */
    private static final String DESERT_PARK = "24.8450,46.5900";
    /**
     * Destination of the drop leg, checked the same way as DESERT_PARK once the drop roll is
     * submitted.
     */
    private static final String SCHOOL = "24.7590,46.6520";

    /**
     * Picking the second picnic in the spinner must update its times and scope the roll to that
     * picnic rather than the first one listed.
     */
    @Test
    public void choosesPicnicAndLeg() {
        logIn("0500000001", "pass1", true, "1212");
        PicknicSelectActivity select = openPicnics();
        Spinner spinner = select.findViewById(R.id.spn_for_picnic);
        // Driver 1 has two seeded picnics, so the spinner holds two titles and position 0 is the
        // first picnic.
        assertEquals(2, spinner.getCount());
        assertEquals("Desert Park Trip", spinner.getItemAtPosition(0));
        spinner.setSelection(1);
        // Lets the spinner's selection callback run, which fills the pick-up and drop time labels
        // of the chosen picnic.
        idle();
        assertEquals("08:00 AM", text(select, R.id.pickupvaluetv));
        assertEquals("12:30 PM", text(select, R.id.dropvaluetv));
        PicknicAttendance roll = chooseLeg(select, R.id.pickupBtn);
        // Choosing the pick-up button stores the leg name in preferences, which later screens can
        // read.
        assertEquals("Pick Up", new PreferenceManager(app).getPicknicTrip());
        // the roll is the chosen picnic's, not the first one listed
        assertEquals("Science Museum Visit", text(roll, R.id.locationvaluetv));
        assertEquals("4", text(roll, R.id.strengthvaluetv));
        // Card 0 of the roll holds the first student of the chosen picnic's list.
        assertEquals("Sara Ahmed Alharbi", ((TextView) cards(roll).getChildAt(0).findViewById(R.id.stud_name)).getText().toString());
    }

    /**
     * One pass of the pick-up leg: the roll is posted, the map gets the park as destination, and
     * the tracking service then posts two positions.
     */
    @Test
    public void rollCallIsSentTrackingPostsAndMapOpens() throws Exception {
        logIn("0500000001", "pass1", true, "1212");
        PicknicAttendance roll = chooseLeg(openPicnics(), R.id.pickupBtn);
        assertEquals("Desert Park Trip", text(roll, R.id.locationvaluetv));
        assertEquals(5, cards(roll).getChildCount());
        // Ticks cards 0 and 2 of the five and submits, which returns the intent that starts the
        // map.
        Intent map = submitRoll(roll, 0, 2);
        assertEquals(DESERT_PARK, map.getStringExtra("location"));
        assertEquals(app.getString(R.string.mark_sucess), ShadowToast.getTextOfLatestToast());
        JSONArray sent = server.store().records("picnic_attendance");
        // All five students are posted, the unticked ones included; status then reads each
        // student's record as "in/out".
        assertEquals(5, sent.length());
        assertEquals("1/0", status("1", "2001"));
        assertEquals("2/2", status("1", "2002"));
        assertEquals("1/0", status("1", "2003"));

        // The tracking service is built from the intent the flow queued for it, so the roll submit
        // must already have started it.
        ServiceController<SendNewPicknicLocationService> tracking = startTracking();
        drive(24.7600, 46.6500);
        drive(24.7700, 46.6400);
        // Each drive call delivers one fix and then runs the 5 s posting loop, so two calls should
        // leave two stored positions.
        waitUntil("two positions", () -> server.store().records("picnic_positions").length() == 2);
        JSONObject last = server.store().records("picnic_positions").getJSONObject(1);
        assertEquals("72", last.getString("picnic_id"));
        assertEquals("1", last.getString("driver_id"));
        // 24.7700 is expected as "24.77", so trailing zeros are not sent.
        assertEquals("24.77", last.getString("latitude"));
        assertEquals("46.64", last.getString("longitude"));
        // The fix speed of 10 m/s reaches the server as "36.00": 10 × 3.6 = 36, printed with two
        // decimals.
        assertEquals("36.00", last.getString("speed"));
        // Destroys the service so it does not keep posting in later tests.
        tracking.destroy();
    }

    @Test
    public void mapNavigatesWithBubbleThatReopensMap() {
        logIn("0500000001", "pass1", true, "1212");
        // Submits the pick-up roll with only card 0 ticked, then builds the map from the intent
        // that submit returned.
        PicknicMap map = openMap(submitRoll(chooseLeg(openPicnics(), R.id.pickupBtn), 0));
        SupportMapFragment mapFragment = (SupportMapFragment) map.getSupportFragmentManager()
                .findFragmentById(R.id.frame1).getChildFragmentManager().findFragmentById(R.id.maps_map);
        // One-element array so the getMapAsync callback, which needs an effectively final local,
        // can hand back the map.
        GoogleMap[] google = new GoogleMap[1];
        mapFragment.getMapAsync(m -> google[0] = m);
        waitUntil("the map", () -> google[0] != null);
        // The camera starts centred on DESERT_PARK, within 1e-6 degrees.
        assertEquals(24.8450, google[0].getCameraPosition().target.latitude, 1e-6);
        assertEquals(46.5900, google[0].getCameraPosition().target.longitude, 1e-6);

        // without the overlay permission the first tap asks for it and stays on the map
        ShadowSettings.setCanDrawOverlays(false);
        // Drains every activity started so far, so the next read sees only what the navigate tap
        // starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        click(map.getWindow().getDecorView(), R.id.navigatelayer);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        // Without the permission the map screen does not finish, so the driver comes back to it
        // after granting.
        assertFalse(map.isFinishing());
        ShadowSettings.setCanDrawOverlays(true);
        // With the permission granted, the full navigate path runs: the Maps intent, the bubble,
        // and the bubble reopening the map.
        navigate(map, DESERT_PARK);
    }

    @Test
    public void sosReachesTeacherAndAdmin() throws Exception {
        logIn("0500000001", "pass1", true, "1212");
        PicknicMap map = openMap(submitRoll(chooseLeg(openPicnics(), R.id.pickupBtn), 0));
        // The negative button of the "whom" dialog sends the first panic, stored with MsgTo "2".
        sos(map, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.sos_alerted), ShadowToast.getTextOfLatestToast());
        sos(map, DialogInterface.BUTTON_POSITIVE);
        JSONArray panics = server.store().records("panics");
        // One panic record per button press, in press order.
        assertEquals(2, panics.length());
        assertEquals("2", panics.getJSONObject(0).getString("MsgTo"));
        assertEquals("3", panics.getJSONObject(1).getString("MsgTo"));
        // Panics carry the sending driver's id, here driver 1 from logIn.
        assertEquals("1", panics.getJSONObject(1).getString("DriverId"));
    }

    @Test
    public void bothLegsFinishAtTheirDestinations() throws Exception {
        logIn("0500000001", "pass1", true, "1212");
        // pick-up leg: three of five board, the leg ends at the park
        PicknicMap map = openMap(submitRoll(chooseLeg(openPicnics(), R.id.pickupBtn), 0, 2, 3));
        finishLeg(map, 3);
        assertEquals("1/1", status("1", "2001"));
        // Boarded students change from "1/0" to "1/1" when the leg finishes; student 2002 keeps
        // "2/2".
        assertEquals("1/1", status("1", "1005"));
        assertEquals("2/2", status("1", "2002"));
        // The arrival also stamps an out time, so "0" must have been replaced.
        assertFalse(record("1", "2001").getString("out_status_time").equals("0"));
        // Finishing the pick-up leg alone does not mark the picnic completed.
        assertEquals(0, server.store().records("picnic_completed").length());

        // drop leg: the three listed; one left unticked must be confirmed absent by a second press
        PicknicAttendance roll = chooseLeg(openPicnics(), R.id.dropBtn);
        assertEquals("3", text(roll, R.id.strengthvaluetv));
        tick(roll, 0);
        tick(roll, 1);
        // The first submit with an unticked student only warns and removes the ticked cards,
        // leaving the unticked one; nothing is posted yet.
        click(roll.getWindow().getDecorView(), R.id.submit_btn);
        idle();
        assertEquals("You have marked these students as Absent", message(latestDialog()));
        assertEquals(1, cards(roll).getChildCount());
        assertNull(status("2", "2001"));
        // The second press sends the drop roll, and the remaining student is recorded absent as
        // "2/2" for trip 2.
        Intent toSchool = submit(roll);
        assertEquals(SCHOOL, toSchool.getStringExtra("location"));
        assertEquals("2/2", status("2", "1005"));
        map = navigate(openMap(toSchool), SCHOOL);
        // Back on the arrival screen, confirmed, returns to the map that heads for the school
        click(map.getWindow().getDecorView(), R.id.trip_complete_layer);
        // Back on the arrival screen asks for confirmation; its positive button starts the map
        // again instead of leaving the flow.
        Robolectric.buildActivity(PicknickLocationPopUp.class, waitForActivity(PicknickLocationPopUp.class)).setup().get().onBackPressed();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        map = openMap(waitForActivity(PicknicMap.class));
        assertEquals(SCHOOL, map.getIntent().getStringExtra("location"));
        // Two of the three students came back on the drop leg, so two are listed on arrival.
        finishLeg(map, 2);
        assertEquals("1/1", status("2", "2001"));
        assertEquals("1/1", status("2", "2003"));
        JSONArray completed = server.store().records("picnic_completed");
        // Finishing the drop leg posts exactly one completion for picnic 72 by driver 1.
        assertEquals(1, completed.length());
        assertEquals("72", completed.getJSONObject(0).getString("picnic_id"));
        assertEquals("1", completed.getJSONObject(0).getString("driver_id"));
        // Both local attendance tables are emptied once the picnic is complete.
        assertEquals(0, count("SELECT * FROM PicknicAttendance"));
        assertEquals(0, count("SELECT * FROM PicknicDropAttendance"));
        // The completed picnic no longer appears, so only one of the driver's two picnics is
        // listed.
        assertEquals(1, ((Spinner) openPicnics().findViewById(R.id.spn_for_picnic)).getCount());
    }

    /**
     * The tracking services must keep signs and ASCII digits for southern and western fixes, with
     * or without a login and under an Arabic locale.
     */
    @Test
    public void trackingTakesFixesSouthAndWestOnAnyDevice() throws Exception {
        // restarted by the system before anyone logged in: no speed limit, and no crash
        ServiceController<SendNewPicknicLocationService> tracking = Robolectric.buildService(
                SendNewPicknicLocationService.class).create().startCommand(0, 1);
        NavigationTripTest.drive(-12.0500, -77.0400, 10);
        assertEquals("-12.05", Config.CurrentLat);
        tracking.destroy();

        // a fix queued while the server is down goes with the next one, its signs kept
        logIn("0500000001", "pass1", true, "1212");
        tracking = Robolectric.buildService(SendNewPicknicLocationService.class).create().startCommand(0, 1);
        // Fixes taken while the server is unreachable are held and sent along with the next one.
        Config.ip = NavigationTripTest.DOWN;
        try {
            NavigationTripTest.drive(-12.0600, -77.0500, 10);
        } finally {
            Config.ip = server.url();
        }
        NavigationTripTest.drive(-12.0700, -77.0600, 10);
        // Record 0 is the fix queued during the outage, so it must keep its negative latitude and
        // longitude.
        JSONObject queued = server.store().records("picnic_positions").getJSONObject(0);
        assertEquals("-12.06/-77.05/36.00", queued.getString("latitude") + "/" + queued.getString("longitude")
                + "/" + queued.getString("speed"));
        tracking.destroy();

        // the other picnic tracker on a device set to Arabic (Saudi Arabia)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Locale locale = Locale.getDefault();
        // Under ar-SA, locale-aware number formatting could produce non-ASCII digits, so the
        // posted coordinates are checked against plain "-12.08".
        Locale.setDefault(new Locale("ar", "SA"));
        try {
            ServiceController<SendPicknicLocationDataService> older = Robolectric.buildService(
                    SendPicknicLocationDataService.class).create().startCommand(0, 1);
            NavigationTripTest.drive(-12.0800, -77.0700, 10);
            older.destroy();
        } finally {
            // Restores the default locale even if the service throws, so later tests are
            // unaffected.
            Locale.setDefault(locale);
        }
        // The older service posts to the "positions" store rather than "picnic_positions".
        JSONObject sent = server.store().records("positions").getJSONObject(0);
        assertEquals("-12.08/-77.07/36.00", sent.getString("latitude") + "/" + sent.getString("longitude")
                + "/" + sent.getString("speed"));
    }

    /**
     * A roll with no students can still be submitted on both legs, and the picnic still completes.
     */
    @Test
    public void emptyRollsAreSentAndThePicnicStillEnds() throws Exception {
        logIn("0500000001", "pass1", true, "1212");
        // the student list could not be fetched: the empty pick-up roll is sent
        PicknicSelectActivity select = openPicnics();
        PicknicAttendance roll;
        // The roll screen fetches its students while the server is cut, so it opens with no cards.
        Config.ip = NavigationTripTest.DOWN;
        try {
            roll = chooseLeg(select, R.id.pickupBtn);
        } finally {
            Config.ip = server.url();
        }
        assertEquals(0, cards(roll).getChildCount());
        assertEquals(DESERT_PARK, submit(roll).getStringExtra("location"));
        // nobody boarded: past the drop leg's alert, its empty roll is sent and the leg ends at school
        roll = chooseLeg(openPicnics(), R.id.dropBtn);
        // With nobody boarded the drop leg shows an alert; cancelling it keeps the empty roll
        // screen open so it can be submitted.
        latestDialog().cancel();
        PicknicMap map = openMap(submit(roll));
        assertEquals(SCHOOL, map.getIntent().getStringExtra("location"));
        // Zero on board, so the arrival screen lists nobody and its submit still leads Home.
        finishLeg(map, 0);
        assertEquals("72", server.store().records("picnic_completed").getJSONObject(0).getString("picnic_id"));
        // Empty rolls add no attendance records.
        assertEquals(0, server.store().records("picnic_attendance").length());
    }

    @Test
    public void bubbleDraggedLeftOrUpStaysABubble() {
        // Starts the bubble service directly, with no map flow before it.
        PicknicFloatService bubble = Robolectric.buildService(PicknicFloatService.class).create().startCommand(0, 1).get();
        View head = NavigationTripTest.overlay(R.id.headApp);
        head.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 400, 0));
        // The finger moves from (300,400) to (40,90), far enough to count as a drag, which must
        // not open the map or stop the bubble.
        head.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 40, 90, 0));
        head.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 40, 90, 0));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(shadowOf(bubble).isStoppedBySelf());
    }

    @Test
    public void failuresAfterSuccessesShowAsFailures() {
        logIn("0500000001", "pass1", true, "1212");
        // the roll's post fails after the student list came: no success, no map
        PicknicAttendance roll = chooseLeg(openPicnics(), R.id.pickupBtn);
        tick(roll, 0);
        // Clears earlier toasts so the wait below ends only on the roll post's answer.
        ShadowToast.reset();
        Config.ip = NavigationTripTest.DOWN;
        try {
            click(roll.getWindow().getDecorView(), R.id.submit_btn);
            waitUntil("the roll's answer", () -> ShadowToast.getLatestToast() != null);
        } finally {
            Config.ip = server.url();
        }
        assertEquals(app.getString(R.string.mark_failed), ShadowToast.getTextOfLatestToast());
        // After a failed post the roll screen stays open, and the following submit resends it.
        assertFalse(roll.isFinishing());
        // sent again; then an SOS goes, and the next one while the server is down fails
        PicknicMap map = openMap(submit(roll));
        sos(map, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.sos_alerted), ShadowToast.getTextOfLatestToast());
        Config.ip = NavigationTripTest.DOWN;
        try {
            // The second SOS is pressed while the server is cut, so the latest toast must be the
            // failure text.
            sos(map, DialogInterface.BUTTON_POSITIVE);
        } finally {
            Config.ip = server.url();
        }
        assertEquals(app.getString(R.string.sos_alert_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedArrivalKeepsTheRollForTheRetry() throws Exception {
        logIn("0500000001", "pass1", true, "1212");
        // Pick-up leg with cards 0 and 2 ticked, finished with both on board.
        finishLeg(openMap(submitRoll(chooseLeg(openPicnics(), R.id.pickupBtn), 0, 2)), 2);
        PicknicAttendance roll = chooseLeg(openPicnics(), R.id.dropBtn);
        tick(roll, 0);
        tick(roll, 1);
        PicknicMap map = openMap(submit(roll));
        click(map.getWindow().getDecorView(), R.id.trip_complete_layer);
        PicknickLocationPopUp arrival = Robolectric.buildActivity(PicknickLocationPopUp.class,
                waitForActivity(PicknickLocationPopUp.class)).setup().get();
        ShadowToast.reset();
        Config.ip = NavigationTripTest.DOWN;
        try {
            // First arrival submit while the server is cut: only the failure toast, and the screen
            // stays.
            click(arrival.getWindow().getDecorView(), R.id.Attendance_Submit_Btn);
            waitUntil("the failure", () -> ShadowToast.getLatestToast() != null);
        } finally {
            Config.ip = server.url();
        }
        assertEquals(app.getString(R.string.mark_failed), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // The same arrival screen is submitted again after the server returns.
        click(arrival.getWindow().getDecorView(), R.id.Attendance_Submit_Btn);
        waitUntil("the retry's answer", () -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.mark_sucess), ShadowToast.getTextOfLatestToast());
        assertEquals("1/1", status("2", "2001"));
        assertEquals("1/1", status("2", "2003"));
    }

    @Test
    public void checksStopTheDriver() throws Exception {
        logIn("0500000001", "pass1", true, "1212");
        // nobody boarded: the drop leg before any pick-up sends the driver home
        chooseLeg(openPicnics(), R.id.dropBtn);
        // Choosing the drop leg with no pick-up done shows this alert; its positive button leads
        // Home.
        assertEquals(app.getString(R.string.complete_pickup), message(latestDialog()));
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(waitForActivity(HomeActivity.class));

        // offline: the roll is not sent, and the picnic list can't be fetched
        PicknicAttendance roll = chooseLeg(openPicnics(), R.id.pickupBtn);
        tick(roll, 0);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Removing the active network makes the app's connectivity check fail; the saved network
        // is put back below.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(roll.getWindow().getDecorView(), R.id.submit_btn);
        idle();
        assertEquals(app.getString(R.string.no_internet), message(latestDialog()));
        // The offline submit posts nothing.
        assertEquals(0, server.store().records("picnic_attendance").length());
        // Back from the roll screen reopens the picnic list, which also finds no network and stays
        // empty.
        roll.onBackPressed();
        PicknicSelectActivity select = Robolectric.buildActivity(PicknicSelectActivity.class,
                waitForActivity(PicknicSelectActivity.class)).setup().get();
        idle();
        assertEquals(app.getString(R.string.no_internet), message(latestDialog()));
        assertEquals(0, ((Spinner) select.findViewById(R.id.spn_for_picnic)).getCount());
        shadowOf(cm).setActiveNetworkInfo(network);

        // no picnic left for the driver: an alert that leads home
        post("GetRouteDetails_api/updatePicnicCompleted", "{\"picnic_id\":\"71\",\"driver_id\":\"1\"}");
        post("GetRouteDetails_api/updatePicnicCompleted", "{\"picnic_id\":\"72\",\"driver_id\":\"1\"}");
        openPicnics();
        assertEquals(app.getString(R.string.no_picnic), message(latestDialog()));
        ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(waitForActivity(HomeActivity.class));
    }

    // ---- helpers --------------------------------------------------------------------------

    /** Home's picnic card: Home finishes and the picnic screen loads the driver's picnics. */
    private PicknicSelectActivity openPicnics() {
        // Tapping the card finishes Home, and the picnic screen is built from the intent it
        // queued.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        click(home.getWindow().getDecorView(), R.id.picnicbtn);
        assertTrue(home.isFinishing());
        PicknicSelectActivity select = Robolectric.buildActivity(PicknicSelectActivity.class,
                waitForActivity(PicknicSelectActivity.class)).setup().get();
        Spinner spinner = select.findViewById(R.id.spn_for_picnic);
        // Waits until the spinner has an adapter or a non-progress dialog shows, covering both a
        // loaded list and an error or empty alert.
        waitUntil("the picnic list", () -> spinner.getAdapter() != null || showing(latestDialog()));
        return select;
    }

    /** Mark attendance, then the leg in the trip-type dialog: the roll screen replaces this one. */
    private PicknicAttendance chooseLeg(PicknicSelectActivity select, int leg) {
        // The leg id is a view inside the trip-type dialog opened by the mark-attendance button.
        click(select.getWindow().getDecorView(), R.id.mark_attendance_btn);
        assertTrue(latestDialog().findViewById(leg).performClick());
        assertTrue(select.isFinishing());
        PicknicAttendance roll = Robolectric.buildActivity(PicknicAttendance.class,
                waitForActivity(PicknicAttendance.class)).setup().get();
        // Ends when cards appear or an alert shows, so an empty or refused roll does not hang the
        // wait.
        waitUntil("the roll", () -> cards(roll).getChildCount() > 0 || showing(latestDialog()));
        return roll;
    }

    /** Ticks the students at those places and submits: the map screen replaces the roll. */
    private Intent submitRoll(PicknicAttendance roll, int... boarded) {
        // Indices are card positions on the roll screen, not student ids.
        for (int i : boarded) {
            tick(roll, i);
        }
        return submit(roll);
    }

    private Intent submit(PicknicAttendance roll) {
        click(roll.getWindow().getDecorView(), R.id.submit_btn);
        // Waits for the map intent before checking that the roll screen finished.
        Intent map = waitForActivity(PicknicMap.class);
        assertTrue(roll.isFinishing());
        return map;
    }

    private PicknicMap openMap(Intent intent) {
        // Builds the map from the given intent so the "location" extra reaches it.
        PicknicMap map = Robolectric.buildActivity(PicknicMap.class, intent).setup().get();
        // Lets the map's startup work run before the caller touches its views.
        idle();
        return map;
    }

    /** Navigate: Google Maps to the destination with the bubble over it; the bubble's tap reopens the map there. */
    private PicknicMap navigate(PicknicMap map, String destination) {
        ShadowSettings.setCanDrawOverlays(true);
        click(map.getWindow().getDecorView(), R.id.navigatelayer);
        // Skips other started activities up to the first ACTION_VIEW intent, the navigation
        // request.
        Intent google = started(Intent.ACTION_VIEW);
        assertEquals("google.navigation:q=" + destination + "&mode=d", google.getDataString());
        assertEquals("com.google.android.apps.maps", google.getPackage());
        assertTrue(map.isFinishing());
        ServiceController<PicknicFloatService> bubble = Robolectric.buildService(PicknicFloatService.class,
                startedService(PicknicFloatService.class)).create().startCommand(0, 1);
        WindowManager wm = (WindowManager) bubble.get().getSystemService(Context.WINDOW_SERVICE);
        java.util.List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // The bubble's view was added last, so it is the last window in the list.
        View head = windows.get(windows.size() - 1).findViewById(R.id.headApp);
        head.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        // A 1 px move between down and up counts as a tap, unlike the drag in
        // bubbleDraggedLeftOrUpStaysABubble.
        head.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 21, 20, 0));
        Intent reopen = waitForActivity(PicknicMap.class);
        assertEquals(destination, reopen.getStringExtra("location"));
        // The bubble starts the map from a service, where an activity start needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((reopen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // After reopening the map the bubble stops itself; destroy then tears down the controller.
        assertTrue(shadowOf(bubble.get()).isStoppedBySelf());
        bubble.destroy();
        return openMap(reopen);
    }

    private void sos(PicknicMap map, int whom) {
        ShadowToast.reset();
        click(map.getWindow().getDecorView(), R.id.soslayer_picknic);
        // The SOS layer first shows the "whom" dialog; the chosen button picks the recipient.
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertEquals(app.getString(R.string.whom), message(dialog));
        dialog.getButton(whom).performClick();
        // Both success and failure answer with a toast, so the wait ends either way.
        waitUntil("the SOS toast", () -> ShadowToast.getLatestToast() != null);
    }

    /** Trip complete on the map: the arrival screen lists who is on board; submit leads home. */
    private void finishLeg(PicknicMap map, int onBoard) {
        click(map.getWindow().getDecorView(), R.id.trip_complete_layer);
        PicknickLocationPopUp arrival = Robolectric.buildActivity(PicknickLocationPopUp.class,
                waitForActivity(PicknickLocationPopUp.class)).setup().get();
        ViewGroup list = arrival.findViewById(R.id.recyclerlayer);
        assertEquals(onBoard, list.getChildCount());
        for (int i = 0; i < onBoard; i++) {
            // Every listed student shows as ticked and can't be changed on the arrival screen.
            CheckBox out = list.getChildAt(i).findViewById(R.id.attendance_status);
            assertTrue(out.isChecked());
            assertFalse(out.isEnabled());
        }
        // Clears toasts so the wait below ends only on this submit's answer.
        ShadowToast.reset();
        click(arrival.getWindow().getDecorView(), R.id.Attendance_Submit_Btn);
        // the answer's toast comes with its Home; an earlier Home start may still be queued
        waitUntil("the arrival answer", () -> ShadowToast.getLatestToast() != null);
        assertNotNull(waitForActivity(HomeActivity.class));
        assertEquals(app.getString(R.string.mark_sucess), ShadowToast.getTextOfLatestToast());
        assertTrue(arrival.isFinishing());
    }

    private ServiceController<SendNewPicknicLocationService> startTracking() {
        ServiceController<SendNewPicknicLocationService> tracking = Robolectric.buildService(
                SendNewPicknicLocationService.class, startedService(SendNewPicknicLocationService.class))
                .create().startCommand(0, 1);
        idle();
        return tracking;
    }

    /** A GPS fix at that place, then the 5 s of the service's posting loop. */
    private void drive(double lat, double lng) {
        // Lets 2 s of main-looper time pass before the fix is delivered.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setSpeed(10f);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        // The fix gets current wall and elapsed times, matching a fix taken just now.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        // Runs 5 s of the service's posting loop, so each call should yield at most one post.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    }

    /** The next started activity of that class (others started meanwhile are passed over). */
    private Intent waitForActivity(Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        // Polled by waitUntil; each pass drains the queue and drops non-matching intents, which
        // are not seen again by later calls.
        waitUntil(type.getSimpleName(), () -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The next started activity with that action, or null. */
    private Intent started(String action) {
        Intent next;
        // Consumes the queue up to the first matching intent; returns null when the queue runs
        // out.
        while ((next = shadowOf(app).getNextStartedActivity()) != null && !action.equals(next.getAction())) {
        }
        return next;
    }

    private Intent startedService(Class<?> type) {
        Intent next;
        // Consumes queued service starts until one matches; none left throws, failing the test
        // with the class name.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    private static void post(String path, String json) throws Exception {
        Request request = new Request.Builder().url(server.url() + path)
                .post(RequestBody.create(json, MediaType.parse("application/json"))).build();
        // Blocking call; try-with-resources closes the response, and the body must contain "1" in
        // quotes.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertTrue(response.body().string().contains("\"1\""));
        }
    }

    private static ViewGroup cards(PicknicAttendance roll) {
        // Container of the student cards; its child index is the position used by tick.
        return roll.findViewById(R.id.cotentlayer);
    }

    private static void tick(PicknicAttendance roll, int index) {
        ((CheckBox) cards(roll).getChildAt(index).findViewById(R.id.attendance_status)).setChecked(true);
    }

    /** A dialog other than a progress one is up. */
    private static boolean showing(Dialog dialog) {
        // Progress dialogs are ignored so the waits don't end while a load is still running.
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The server's picnic attendance of picnic 72 for that leg and student, as "in/out", or null. */
    private static String status(String trip, String student) throws Exception {
        JSONObject r = record(trip, student);
        // For example in 1 and out 0 reads "1/0"; a student with no record for that leg gives
        // null.
        return r == null ? null : r.getString("in_status") + "/" + r.getString("out_status");
    }

    private static JSONObject record(String trip, String student) {
        // Linear scan of the stored records; the first match on picnic 72, leg and student wins.
        JSONArray records = server.store().records("picnic_attendance");
        for (int i = 0; i < records.length(); i++) {
            JSONObject r = records.optJSONObject(i);
            if (r.optString("picnic_id").equals("72") && r.optString("trip").equals(trip)
                    && r.optString("student_id").equals(student)) {
                return r;
            }
        }
        return null;
    }
}
