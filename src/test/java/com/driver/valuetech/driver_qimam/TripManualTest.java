/*
 * Drives the grid trip screen end to end under Robolectric. Every test first logs driver 1 in and
 * starts a pick-up or a drop from Home through startTrip. It then taps grid cards and checks the
 * badges, the local SQLite tables and the server's store. The helpers advance the main looper
 * (later, tap, feed), drain the application shadow's queues of started activities and services,
 * and gate the AsyncTask serial executor (hold, background), so a test can order a background
 * upload against work queued after it. Config.ip, Config.CurrentLat/CurrentLong and
 * Config.Current_Student are static state shared with the screen, and ip is switched to an
 * unreachable address only inside try/finally.
 */
package com.driver.valuetech.driver_qimam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.driver.valuetech.driver_qimam.Service.AttendanceMarkingService;
import com.driver.valuetech.driver_qimam.Service.SendLocationDataService;
import com.driver.valuetech.driver_qimam.commonclass.Config;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The Matrix trip screen (grid, TripMapBelow, the trip's end). */
public class TripManualTest extends AppTestCase {

    /**
     * These are adapter positions handed to card(), so they must match the order in which the
     * screen lists its stops.
     */
    private static final int SCHOOL_POS = 5;   // pick-up grid: 1001..1005, then the school
    /**
     * In a drop the school is position 0, the six students fill 1..6 and home is the eighth card,
     * index 7.
     */
    private static final int HOME_POS = 7;     // drop grid: school, 1005, 1004, 1003, 1002, 1001, 1006, home

    /** Starts driver 1's trip from Home as the driver does and opens the grid screen it starts. */
    private TripManualActivtiy startTrip(boolean pickUp) {
        logIn("0500000001", "pass1", true, "1212");
        // Overlay drawing is reported as allowed for the rest of the test, set before Home is
        // created.
        ShadowSettings.setCanDrawOverlays(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The start button is pressed only once DefaultStudentDetail has rows, so the trip is
        // built from the students Home downloaded.
        waitUntil("default students", () -> count("SELECT * FROM DefaultStudentDetail") > 0);
        click(home.getWindow().getDecorView(), R.id.startBtn);
        ((ViewGroup) latestDialog().findViewById(pickUp ? R.id.pickuplayout : R.id.droplayout)).getChildAt(0).performClick();
        Activity from = home;
        if (!pickUp) {
            // a drop starts at the school: the school screen boards the students, then the grid
            SchoolLocationPopUpActivity school = Robolectric.buildActivity(SchoolLocationPopUpActivity.class,
                    started(home, SchoolLocationPopUpActivity.class)).setup().get();
            // Submitting the school screen's attendance is what moves a drop on to the grid, so
            // `from` becomes the school screen whose started intent is read next.
            click(school.getWindow().getDecorView(), R.id.Attendance_Submit_Btn);
            from = school;
        }
        // The grid is built from the intent that Home or the school screen actually started, so
        // any extras it carries reach the screen as they would in the app.
        TripManualActivtiy tma = Robolectric.buildActivity(TripManualActivtiy.class, started(from, TripManualActivtiy.class)).setup().get();
        // Runs queued main-looper work so the grid's adapter has bound its view holders before
        // card() looks them up.
        idle();
        return tma;
    }

    /**
     * Only the head of the activity's started queue is checked. Peeking leaves the intent queued
     * while waiting, and getNextStartedActivity pops it once it targets the wanted class, so any
     * intent started earlier must already have been taken off.
     */
    private static Intent started(Activity from, Class<?> screen) {
        waitUntil(screen.getSimpleName(), () -> {
            Intent i = shadowOf(from).peekNextStartedActivity();
            return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName());
        });
        return shadowOf(from).getNextStartedActivity();
    }

    private static void later(long ms) {
        // Moves the main looper's clock on by ms and runs every delayed message that falls due in
        // that span, such as the grid's double-tap window or the mark service's delayed start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static View card(Activity tma, int position) {
        RecyclerView grid = tma.findViewById(R.id.recycler_view_stdent);
        // The position must have a bound view holder at the moment of the call, otherwise
        // findViewHolderForAdapterPosition gives null.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** One tap on a grid card, then the 500 ms in which a second tap would make it a double tap. */
    private static void tap(Activity tma, int... positions) {
        for (int p : positions) {
            card(tma, p).findViewById(R.id.toplayer).performClick();
            // With 600 ms between cards, consecutive positions are never read as one double tap.
            later(600);
        }
    }

    private static String badge(Activity tma, int position) {
        TextView badge = card(tma, position).findViewById(R.id.attstatTV);
        // A hidden badge reads as "", so an unmarked or undone card compares equal to the empty
        // string.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search for an exact text match. isShown needs the view and all its ancestors to
     * be visible, so text inside hidden layouts does not count.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private List<Intent> startedActivities() {
        List<Intent> all = new ArrayList<>();
        // Pops started activity intents until the queue is empty. Calling it and ignoring the
        // result clears what earlier steps started, so a later get(0) is the next screen opened.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            all.add(i);
        }
        return all;
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // Drains the started-service queue and keeps the class name relative to the package, e.g.
        // ".Service.AttendanceMarkingService", so each call sees only the services started since
        // the last one.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            names.add(i.getComponent().getShortClassName());
        }
        return names;
    }

    private static void installMaps(Context app) {
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        // Registers a package under the maps app's name, so the screen's check for it finds it
        // installed and its navigate buttons send the navigation intent.
        shadowOf(app.getPackageManager()).installPackage(maps);
    }

    /** A GPS fix handed to the location stand-in, the clock moved on past the request's interval. */
    private void feed(double lat, double lng) {
        later(6000);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        // Time and elapsed-realtime are taken from the current clocks so the fix reads as fresh
        // rather than stale.
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        loc.setSpeed(0);
        // simulateLocation hands the fix to the listeners registered with the location manager;
        // idle then runs what they posted to the main thread.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
        idle();
    }

    @Test
    public void marksOnTheGridReachTheServerThroughTheService() {
        TripManualActivtiy tma = startTrip(true);
        // The counter reads marked/total: five pick-up students and none marked yet.
        assertEquals("0/5", text(tma, R.id.counttv));
        tap(tma, 0);                                          // 1001 present
        View second = card(tma, 1).findViewById(R.id.toplayer);
        // Two clicks with no looper advance between them fall inside the 500 ms window, which
        // makes them a double tap, and a double tap marks the student absent.
        second.performClick();
        second.performClick();                                // 1002 absent
        later(600);
        tap(tma, 3);                                          // 1004 present, then undone
        // A long press after a single tap undoes the present mark, so the card's badge is hidden
        // again.
        card(tma, 3).findViewById(R.id.toplayer).performLongClick();
        assertEquals("P", badge(tma, 0));
        assertEquals("A", badge(tma, 1));
        assertEquals("", badge(tma, 3));
        // Only the present mark counts: the absent 1002 and the undone 1004 leave the counter at 1
        // of 5.
        assertEquals("1/5", text(tma, R.id.counttv));
        // The undo is kept in the stop row with In_Status '3', and that row is what later reaches
        // the server as a reset.
        assertEquals(1, count("SELECT * FROM StudentLocationDetails WHERE user_id='1004' AND Status='1' AND In_Status='3'"));

        // The last mark was made at time T (the long press). At T+15 s the mark service has not
        // been started yet; at T+21 s it has, which brackets the 20 s delay.
        later(15000);
        assertFalse(startedServices().contains(".Service.AttendanceMarkingService"));
        later(6000);                                          // 20 s after the last mark
        assertTrue(startedServices().contains(".Service.AttendanceMarkingService"));
        // startedServices only records the intent, so the service is created here by hand and its
        // onCreate runs the upload.
        Robolectric.buildService(AttendanceMarkingService.class).create();
        waitUntil("the marks uploaded", () -> app.getString(R.string.mark_sucess).equals(ShadowToast.getTextOfLatestToast()));
        // Sent marks are removed from StudentAttendance, so an empty table means every queued mark
        // was accepted.
        assertEquals(0, count("SELECT * FROM StudentAttendance"));
        JSONObject present = server.store().attendance("501", "1001");
        assertEquals("1", present.optString("in_status"));
        assertEquals("0", present.optString("out_status"));
        // in_time must begin with the store's own notion of today, which ties the mark to the
        // current day.
        assertTrue(present.optString("in_time").startsWith(server.store().today()));
        assertEquals("2", server.store().attendance("501", "1002").optString("in_status"));
        JSONObject undone = server.store().attendance("501", "1004");
        // The undone card reaches the server as reset_status "1" with in_status "0", not as a
        // present mark.
        assertEquals("1", undone.optString("reset_status"));
        assertEquals("0", undone.optString("in_status"));
    }

    /** Holds the AsyncTasks started from now on until the latch is counted down. */
    private static CountDownLatch hold() {
        CountDownLatch gate = new CountDownLatch(1);
        // The serial executor runs one task at a time in order. A task blocked on this latch
        // therefore keeps every AsyncTask queued after it waiting until countDown is called. An
        // interrupt is rethrown as a RuntimeException on the executor thread.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        return gate;
    }

    /** Waits for the AsyncTasks started so far, leaving their results to the main thread. */
    private static void background() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // A countDown task queued at the tail runs only after all earlier tasks. Their
        // onPostExecute parts still sit on the main looper until the test idles, and the 20 s
        // timeout fails the test instead of hanging it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void markServiceStopsWithNothingToSendOrTheServerDownAndSendsOnItsNextStart() {
        TripManualActivtiy tma = startTrip(true);
        // With nothing in StudentAttendance the service stops itself right after its check.
        ServiceController<AttendanceMarkingService> first = Robolectric.buildService(AttendanceMarkingService.class).create();
        NavigationTripTest.settle();
        assertTrue(shadowOf(first.get()).isStoppedBySelf());          // nothing marked yet
        tap(tma, 0);                                          // 1001 present
        ServiceController<AttendanceMarkingService> offline;
        try {
            // The second start meets an unreachable server. It also stops itself, but it keeps the
            // queued row, as the assertion at 228 shows.
            Config.ip = NavigationTripTest.DOWN;
            offline = Robolectric.buildService(AttendanceMarkingService.class).create();
            NavigationTripTest.settle();
        } finally {
            // Restored in finally, so a failing step inside the try still leaves later steps and
            // tests talking to the test server.
            Config.ip = server.url();
        }
        assertTrue(shadowOf(offline.get()).isStoppedBySelf());
        assertEquals(1, count("SELECT * FROM StudentAttendance"));
        // A third start finds the server back and sends the row it kept; the queue empties once
        // the send is accepted.
        Robolectric.buildService(AttendanceMarkingService.class).create();
        waitUntil("the mark sent", () -> count("SELECT * FROM StudentAttendance") == 0);
        assertEquals("1", server.store().attendance("501", "1001").optString("in_status"));
    }

    @Test
    public void aMarkForAStudentNoLongerAmongTheStopsIsSentOnce() {
        TripManualActivtiy tma = startTrip(true);
        tap(tma, 0);                                          // 1001 present
        // Removing the student's stop row leaves the queued mark in StudentAttendance, and the
        // service still sends it.
        db().delete("StudentLocationDetails", "user_id='1001'", null);
        ServiceController<AttendanceMarkingService> ams = Robolectric.buildService(AttendanceMarkingService.class).create();
        waitUntil("the mark sent", () -> app.getString(R.string.mark_sucess).equals(ShadowToast.getTextOfLatestToast()));
        // The queue is empty and the service stops itself afterwards, so the mark is neither kept
        // nor retried.
        assertEquals(0, count("SELECT * FROM StudentAttendance"));
        assertTrue(shadowOf(ams.get()).isStoppedBySelf());
        assertEquals("1", server.store().attendance("501", "1001").optString("in_status"));
    }

    @Test
    public void aLocationUpdateThatFailsAfterOneThatWentThroughKeepsTheMark() throws Exception {
        TripManualActivtiy tma = startTrip(true);
        // Sara's and Faisal's stops have no pin yet: their marks also send where the bus stood
        db().execSQL("UPDATE StudentLocationDetails SET latitude='0.00', langitude='0.00' WHERE user_id IN ('1001','1002')");
        // The screen reads the bus position from these statics when it marks, and it sends that
        // position with a stop that has no pin.
        Config.CurrentLat = "24.7745";
        Config.CurrentLong = "46.6395";
        tap(tma, 0);
        Robolectric.buildService(AttendanceMarkingService.class).create();
        // After background returns, 1001's mark upload has run, and its follow-up is still waiting
        // on the main looper.
        background();                                         // Sara's mark is in
        // The gate is queued before idle runs that follow-up, so the location update it starts
        // waits behind the gate.
        CountDownLatch gate = hold();
        idle();                                               // her location waits at the gate
        Config.CurrentLat = "24.7718";
        Config.CurrentLong = "46.6418";
        // The bus position is moved to the second stop before 1002 is marked, while 1001's
        // location update is still blocked.
        tap(tma, 1);                                          // meanwhile Faisal gets on
        // gate2 is queued before the first gate opens, so 1002's work stays behind it while 1001's
        // location update runs alone.
        CountDownLatch gate2 = hold();
        gate.countDown();
        // Exactly one LocationChanged row for 1001 shows that the first update went through.
        waitUntil("Sara's location", () -> count("SELECT * FROM LocationChanged WHERE StudentId='1001'") == 1);
        gate2.countDown();
        background();                                         // Faisal's mark is in
        try {
            Config.ip = NavigationTripTest.DOWN;
            // Settled twice while the server is down, so that 1002's mark result and then its
            // location update both run and fail.
            NavigationTripTest.settle();                      // his location update fails
            NavigationTripTest.settle();
        } finally {
            Config.ip = server.url();
        }
        // The failed location update shows loc_fail, keeps 1002's mark queued and writes no
        // LocationChanged row for it.
        assertEquals(app.getString(R.string.loc_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("SELECT * FROM StudentAttendance WHERE user_id='1002'"));
        assertEquals(0, count("SELECT * FROM LocationChanged WHERE StudentId='1002'"));
    }

    @Test
    public void quickTapsOnTwoCardsMarkBothPresent() {
        TripManualActivtiy tma = startTrip(true);
        card(tma, 0).findViewById(R.id.toplayer).performClick();
        // Clicks on two different cards within 500 ms are not a double tap, so each card gets its
        // own present mark.
        card(tma, 1).findViewById(R.id.toplayer).performClick();
        later(600);
        assertEquals("P", badge(tma, 0));
        assertEquals("P", badge(tma, 1));
        // Two rows with Status '2' and In_Status '1' are the two present marks.
        assertEquals(2, count("SELECT * FROM StudentLocationDetails WHERE Status='2' AND In_Status='1'"));
    }

    @Test
    public void pickUpEndsAtTheSchoolCardWithinReachAfterOneCountdown() {
        TripManualActivtiy tma = startTrip(true);
        tap(tma, SCHOOL_POS);
        // Tapping the school while students are still unmarked shows the not_marked message
        // instead of ending the trip.
        assertTrue(shows(tma.getWindow().getDecorView(), app.getString(R.string.not_marked)));
        // Marks the other cards, leaving position 2 untapped.
        tap(tma, 0, 1, 3, 4);
        // the location service Home started gives the bus's position
        ServiceController<SendLocationDataService> tracking =
                Robolectric.buildService(SendLocationDataService.class).create().startCommand(0, 1);
        feed(24.7700, 46.6520);                               // about 1 km from the school
        tap(tma, SCHOOL_POS);
        // From about 1 km away the school card refuses, with the you_cannot message.
        assertTrue(shows(tma.getWindow().getDecorView(), app.getString(R.string.you_cannot)));
        // Drains the activities started so far, so the QR check below sees only what the countdown
        // starts.
        startedActivities();
        feed(24.7592, 46.6521);                               // at the gate
        // The fix reaches the shared Config.CurrentLat as a string.
        assertEquals("24.7592", Config.CurrentLat);
        tap(tma, SCHOOL_POS);
        Dialog countdown = latestDialog();
        assertTrue(countdown.isShowing());
        later(20000);
        // Twenty seconds in, the timer reads 00:19 or 00:20, which allows for a tick on either
        // side of the boundary.
        assertTrue(((TextView) countdown.findViewById(R.id.textViewTime)).getText().toString().matches("00:(19|20)"));
        later(21000);
        // By 41 s the countdown dialog has closed.
        assertFalse(countdown.isShowing());
        List<Intent> qr = new ArrayList<>();
        for (Intent i : startedActivities()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(QrCode.class.getName())) {
                qr.add(i);
            }
        }
        // Exactly one QrCode screen is opened, carrying the trip type "Pick Up".
        assertEquals(1, qr.size());
        assertEquals("Pick Up", qr.get(0).getStringExtra("tripType"));
        // Destroying the location service ends its tracking before the next test.
        tracking.destroy();
    }

    @Test
    public void dropEndUploadsTheTripAndCompletesIt() {
        TripManualActivtiy tma = startTrip(false);
        // the drop notices (coming, not coming, with parent) were downloaded at the start
        assertEquals(3, count("SELECT * FROM AbsentStudents WHERE student_id||status IN ('10011','10042','10053')"));
        // The drop counts six students on board.
        assertEquals("0/6", text(tma, R.id.counttv));
        tap(tma, HOME_POS);
        // Home refuses while no student has got off and shows cannot_go_home.
        assertEquals(app.getString(R.string.cannot_go_home), ShadowToast.getTextOfLatestToast());
        tma.onBackPressed();
        assertEquals(app.getString(R.string.complete_trip),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        // Back shows the complete_trip question but does not close the screen.
        assertFalse(tma.isFinishing());
        // In drop order, positions 3, 4 and 6 are 1003, 1002 and 1006.
        tap(tma, 3, 4, 6);                                    // 1003, 1002 and 1006 get off
        assertEquals("E", badge(tma, 4));
        // Three of the six have got off.
        assertEquals("3/6", text(tma, R.id.counttv));
        tap(tma, HOME_POS);
        // Tapping home starts the ending countdown, and 41 s moves the clock past it.
        later(41000);
        waitUntil("the trip closed", () -> tma.isFinishing() && count("SELECT * FROM Trip_Status") > 0);
        // Waits three wall-clock seconds, so a second ending, if one ran, would have written a
        // second Trip_Status row before the count.
        long settled = System.currentTimeMillis() + 3000;      // room for a second ending, if one ran
        waitUntil("the end uploaded once", () -> System.currentTimeMillis() > settled);
        assertEquals(1, count("SELECT * FROM Trip_Status WHERE Status='Completed' AND RouteId='102'"));
        // Ending the trip clears the stop table.
        assertEquals(0, count("SELECT * FROM StudentLocationDetails"));
        assertEquals(app.getString(R.string.trip_completed), ShadowToast.getTextOfLatestToast());
        JSONObject times = server.store().tripTimes("502");
        // Both drop times reach the server in hh:mm AM/PM form.
        assertTrue(times.optString("drop_start_time").matches("\\d\\d:\\d\\d [AP]M"));
        assertTrue(times.optString("drop_end_time").matches("\\d\\d:\\d\\d [AP]M"));
        assertEquals("1", server.store().driverAttendance("1").optString("out_status"));
        JSONObject off = server.store().attendance("502", "1002");
        assertEquals("1", off.optString("out_status"));
        // The dropped student's record carries out_status "1" and final true.
        assertTrue(off.optBoolean("final"));
        assertEquals("2", server.store().attendance("502", "1004").optString("in_status"));
    }

    @Test
    public void offlineEndingShowsTheAttendanceAsQrAndClosesTheTrip() throws Exception {
        TripManualActivtiy tma = startTrip(false);
        tap(tma, 3, 4, 6);
        String ip = Config.ip;
        try {
            // An unreachable path on the test server makes the end upload fail while the server
            // itself stays up.
            Config.ip = server.url() + "unreachable/";
            tap(tma, HOME_POS);
            later(41000);
            waitUntil("the offline dialog", () -> latestDialog().findViewById(R.id.view_studlistBtn) != null);
        } finally {
            // Restored in finally, so the steps after the try use the server again.
            Config.ip = ip;
        }
        // drop_end_time is still "0" on the server, so the end never reached it.
        assertEquals("0", server.store().tripTimes("502").optString("drop_end_time"));
        click(latestDialog().getWindow().getDecorView(), R.id.view_studlistBtn);
        Dialog list = latestDialog();
        LinearLayout students = list.findViewById(R.id.studentlistlayer);
        // The sheet has a row per student plus the button, which sits last at index 6.
        assertEquals(7, students.getChildCount());            // six students and the button
        // decodeQr reads the QR image. Its JSON holds URL-encoded comma lists in the drop order
        // shown below.
        JSONObject sheet = new JSONObject(decodeQr(list.findViewById(R.id.qrimg)));
        assertEquals("1005,1004,1003,1002,1001,1006", URLDecoder.decode(sheet.getString("Stu_id"), "UTF-8"));
        // In_Status and Out_Status list one value per student, in the same order as Stu_id.
        assertEquals("2,2,1,1,2,1", URLDecoder.decode(sheet.getString("In_Status"), "UTF-8"));
        assertEquals("2,2,1,1,2,1", URLDecoder.decode(sheet.getString("Out_Status"), "UTF-8"));
        assertEquals("2", sheet.getString("trip_type"));
        Button updated = (Button) students.getChildAt(6);
        assertEquals(app.getString(R.string.ihave_updated), updated.getText().toString());
        // Pressing the button closes the trip locally: the screen finishes, a Completed row is
        // written and the stop table is cleared.
        updated.performClick();
        assertTrue(tma.isFinishing());
        assertEquals(1, count("SELECT * FROM Trip_Status WHERE Status='Completed' AND RouteId='102'"));
        assertEquals(0, count("SELECT * FROM StudentLocationDetails"));
    }

    @Test
    public void alertParentsOfTheNextStop() {
        TripManualActivtiy tma = startTrip(true);
        // offline: the driver is told, and the button still works once back online
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network is kept so it can be restored after the offline click.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the button shows no_internet and sends nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(tma.getWindow().getDecorView(), R.id.alertbutton_frame);
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);
        click(tma.getWindow().getDecorView(), R.id.alertbutton_frame);
        waitUntil("the alert", () -> app.getString(R.string.alertsend).equals(ShadowToast.getTextOfLatestToast()));
        // A single alert record, for 1001 at the first stop, with alert_type "1".
        assertEquals(1, server.store().records("parent_alerts").length());
        JSONObject alert = server.store().records("parent_alerts").optJSONObject(0);
        assertEquals("1001", alert.optString("student_id"));
        assertEquals("1", alert.optString("alert_type"));
    }

    @Test
    public void anAlertWithNoReplyAfterOneSentIsReportedAsFailed() {
        TripManualActivtiy tma = startTrip(true);
        click(tma.getWindow().getDecorView(), R.id.alertbutton_frame);
        waitUntil("the alert", () -> app.getString(R.string.alertsend).equals(ShadowToast.getTextOfLatestToast()));
        later(31000);                                         // the button works again
        // The second alert is sent while the server is down, so it gets no reply.
        Config.ip = NavigationTripTest.DOWN;
        try {
            click(tma.getWindow().getDecorView(), R.id.alertbutton_frame);
            waitUntil("the failure", () -> latestDialog() != null && latestDialog().isShowing()
                    && shows(latestDialog().getWindow().getDecorView(), app.getString(R.string.notify_failed)));
        } finally {
            Config.ip = server.url();
        }
        // Only the first alert reached the server.
        assertEquals(1, server.store().records("parent_alerts").length());
    }

    @Test
    public void alertOfflineWithNoLanguageStoredIsToldToTheDriver() {
        startTrip(true);
        // The language table is emptied and a fresh grid screen is built with no intent, so it
        // starts with no language row.
        db().execSQL("DELETE FROM language");
        TripManualActivtiy tma = Robolectric.buildActivity(TripManualActivtiy.class).setup().get();
        idle();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        click(tma.getWindow().getDecorView(), R.id.alertbutton_frame);
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changeRouteNavigatesToThePickedStudent() {
        installMaps(app);
        TripManualActivtiy matrix = startTrip(true);
        // In the default mode the change-route button is hidden.
        assertEquals(View.GONE, matrix.findViewById(R.id.TmChangeRouteBtn).getVisibility());
        // back from Google Maps in Navigation mode, the same screen shows the change-route button
        app.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit().putString("AppSetting", "Navigation").commit();
        TripManualActivtiy tma = Robolectric.buildActivity(TripManualActivtiy.class).setup().get();
        idle();
        // Drains earlier intents, so get(0) below is the navigation intent.
        startedActivities();
        click(tma.getWindow().getDecorView(), R.id.TmChangeRouteBtn);
        RecyclerView picker = latestDialog().findViewById(R.id.recycler_view_chro);
        idle();
        assertEquals(4, picker.getAdapter().getItemCount());  // 1001, 1002, 1004, 1005 (1003 is absent)
        // Position 2 of the picker is 1004.
        picker.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.toplayer).performClick();
        click(latestDialog().getWindow().getDecorView(), R.id.yesbtn);
        // After confirming, three stop rows carry Status '7' and the current student becomes 4.
        assertEquals(3, count("SELECT * FROM StudentLocationDetails WHERE Status='7'"));
        assertEquals(4, Config.Current_Student);
        Intent nav = startedActivities().get(0);
        // The navigation intent targets 1004's stop in driving mode, and the bubble service is
        // started as the screen closes.
        assertEquals("google.navigation:q=24.7666,46.6461&mode=d", nav.getData().toString());
        assertTrue(startedServices().contains(".Service.FloatService"));
        assertTrue(tma.isFinishing());
    }

    @Test
    public void tripMapBelowNavigatesToTheCurrentStop() {
        TripManualActivtiy tma = startTrip(true);
        // Marks 1001, so the current stop moves on to the second student.
        tap(tma, 0);
        // Drains earlier intents so get(0) and the service check below see only what the navigate
        // click starts.
        startedActivities();
        startedServices();
        click(tma.getWindow().getDecorView(), R.id.navigatetriplayer);
        // Without the maps package the navigate click opens nothing and the screen stays.
        assertFalse("without Google Maps nothing opens", tma.isFinishing());
        installMaps(app);
        click(tma.getWindow().getDecorView(), R.id.navigatetriplayer);
        Intent nav = startedActivities().get(0);
        assertEquals("google.navigation:q=24.7718,46.6418&mode=d", nav.getData().toString());
        // Navigation goes to the second student's stop, and both floating services start.
        assertEquals(2, Config.Current_Student);
        List<String> services = startedServices();
        assertTrue(services.contains(".Service.FloatService") && services.contains(".Service.AlertFloatService"));
        assertTrue(tma.isFinishing());
    }
}
