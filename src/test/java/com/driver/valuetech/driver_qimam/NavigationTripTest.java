/*
 * Plays whole trips in Navigation mode. Each test logs in and starts a pick-up or drop trip from
 * Home, then feeds simulated GPS positions. This drives the tracking service, the two floating
 * overlays, the attendance pop-up at each stop, the school hand-over screen and the trip-end
 * uploads. Robolectric doesn't run what the app starts, so the helpers read the start queues and
 * build each service or screen from its captured intent. Every read drains a queue, so the order
 * of reads matters. Background work runs on AsyncTask's serial executor, which settle and ran wait
 * on.
 */
package com.driver.valuetech.driver_qimam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.driver.valuetech.driver_qimam.Service.AlertFloatService;
import com.driver.valuetech.driver_qimam.Service.AttendanceMarkingService;
import com.driver.valuetech.driver_qimam.Service.FloatService;
import com.driver.valuetech.driver_qimam.Service.SendLocationDataService;
import com.driver.valuetech.driver_qimam.commonclass.Config;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Trips in Navigation mode, driven with GPS fixes along the seeded routes. */
public class NavigationTripTest extends AppTestCase {

    /**
     * Written as "lat,lng", the same form as the q= part of the navigation URIs.
     */
    static final String SCHOOL = "24.7590,46.6520";
    /** A base address where nothing listens: the school's server refuses the connection. */
    static final String DOWN = "http://localhost:1/";

    /**
     * Kept so that next() can take the finished pop-up through pause, stop and destroy.
     */
    private ActivityController<NewAttendancePopupActivity> popup;

    @Test
    public void startFromHomeNavigatesWithTheTrackerAndBothOverlays() {
        // Driver 1 with the Navigation password 3434 starts pick-up route 101.
        startTrip(this, "0500000001", "pass1", false, "3434", true);
        assertEquals("google.navigation:q=24.7745,46.6395&mode=d", maps());
        assertEquals("GoogleNav", Config.ScreenType);
        assertEquals("true", Config.GoogleMapScreen);
        // Exactly three services start, in this order: tracker, bubble overlay, skip overlay. The
        // indices below rely on that order.
        List<Intent> started = started(true);
        assertEquals(3, started.size());
        // Only create is run, so the foreground notification checked here is posted from onCreate.
        SendLocationDataService tracker = Robolectric.buildService(SendLocationDataService.class, started.get(0)).create().get();
        assertEquals(app.getString(R.string.location_service),
                shadowOf(shadowOf(tracker).getLastForegroundNotification()).getContentText());
        // The overlays add their windows in onStartCommand, so that has to run before overlay()
        // can find their views.
        Robolectric.buildService(FloatService.class, started.get(1)).create().startCommand(0, 1);
        Robolectric.buildService(AlertFloatService.class, started.get(2)).create().startCommand(0, 1);
        assertEquals("1", text(overlay(R.id.counterTv)));   // only Sara at her stop
        assertEquals(View.GONE, overlay(R.id.outlr).getVisibility());
        assertEquals(app.getString(R.string.skip), text(overlay(R.id.alertbutton_float_frame)));
    }

    @Test
    public void pickUpPopsUpAtEachStopAndTheQrScreenAtSchool() throws Exception {
        startTrip(this, "0500000001", "pass1", false, "3434", true);
        maps();
        ServiceController<SendLocationDataService> tracker = track();
        // A first position far from any stop, at 10 m/s, so no pop-up is expected yet.
        drive(24.7790, 46.6350, 10);
        drive(24.7757, 46.6383, 10);                              // 170 m from Sara's stop
        // No pop-up at 170 m but one at 50 m, so the stop's trigger distance lies between the two.
        assertNull(popup(NewAttendancePopupActivity.class));
        drive(24.7749, 46.6398, 4);                               // 50 m
        NewAttendancePopupActivity nap = popUp();
        // Only student 1001 is at this stop, so there is a single card.
        assertEquals(1, cards(nap).getChildCount());
        assertEquals("Sara Alharbi", cardText(nap, R.id.each_stud_name_tv));
        assertTrue(stopped().containsAll(List.of("FloatService", "AlertFloatService")));   // the overlays go while it shows
        click(nap.getWindow().getDecorView(), R.id.NewAttendanceSubmitBtn);   // Sara not marked: the pop-up stays
        assertEquals(app.getString(R.string.not_marked), ShadowToast.getTextOfLatestToast());
        // No Maps navigation starts while a student on the pop-up is still unmarked.
        assertNull(maps());
        assertFalse(nap.isFinishing());
        // A single tap marks present: "P", with Status 2, In_Status 1 and Out_Status 0 stored.
        tap(nap);
        assertEquals("P", cardText(nap, R.id.attstatTV));
        assertEquals(1, count("SELECT * FROM StudentLocationDetails WHERE user_id='1001' AND Status='2' AND In_Status='1' AND Out_Status='0'"));
        card(nap).performLongClick();                              // undone
        assertEquals(View.INVISIBLE, card(nap).findViewById(R.id.attstatTV).getVisibility());
        // The undo puts the row back to Status 1 with In_Status 3 and logs the student in
        // StutsChanged.
        assertEquals(1, count("SELECT * FROM StudentLocationDetails WHERE user_id='1001' AND Status='1' AND In_Status='3'"));
        assertEquals(1, count("SELECT * FROM StutsChanged WHERE StudId='1001'"));
        tap(nap);
        next(nap, "24.7718,46.6418");
        // Current_Student counts stops from 1, so it is now on the second stop.
        assertEquals(2, Config.Current_Student);

        drive(24.7720, 46.6420, 4);
        nap = popUp();
        card(nap).performClick();                                  // a double tap: absent
        // The click above and the one inside tap() fall in the same half-second window, so they
        // count as one double tap.
        tap(nap);
        assertEquals("A", cardText(nap, R.id.attstatTV));
        assertEquals(1, count("SELECT * FROM StudentLocationDetails WHERE user_id='1002' AND Status='3' AND In_Status='2'"));
        // the route changed: Lama before Yousef (Noura is absent by notice)
        click(nap.getWindow().getDecorView(), R.id.ChangeRouteBtn);
        // The dialog's list is never laid out by the test, so it is measured and laid out by hand
        // at 1000 px wide for its children to exist.
        RecyclerView picker = latestDialog().findViewById(R.id.recycler_view_chro);
        picker.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0);
        picker.layout(0, 0, 1000, picker.getMeasuredHeight());
        // Two students are left to choose from; child 1 is the one picked.
        assertEquals(2, picker.getChildCount());
        assertEquals("Lama Aldosari", text(picker.getChildAt(1).findViewById(R.id.each_stud_name_tv)));
        picker.getChildAt(1).findViewById(R.id.toplayer).performClick();
        Dialog confirm = latestDialog();
        // The confirmation names the chosen student after the fixed question text.
        assertEquals(app.getString(R.string.wish_to_cange_route) + " Lama Aldosari?", text(confirm.findViewById(R.id.contenttext)));
        confirm.findViewById(R.id.yesbtn).performClick();
        assertFalse(confirm.isShowing());
        // After the change the next target is the picked student's stop, not the one that was
        // planned.
        next(nap, "24.7640,46.6482");

        drive(24.7641, 46.6480, 4);
        tap(nap = popUp());
        next(nap, "24.7666,46.6461");                              // back to Yousef
        drive(24.7667, 46.6460, 4);
        tap(nap = popUp());
        // With the last student marked, the next target is the school.
        next(nap, SCHOOL);

        // The QR screen doesn't open at 340 m but does at 170 m, so the school's radius is wider
        // than a stop's.
        drive(24.7615, 46.6500, 8);                                // 340 m from the school
        assertNull(popup(QrCode.class));
        drive(24.7603, 46.6512, 4);                                // 170 m
        Intent qr = popup(QrCode.class);
        assertEquals("Pick Up", qr.getStringExtra("tripType"));
        assertEquals(1, count("SELECT * FROM TRIP_TYPE"));            // the trip is there for the QR screen
        JSONArray positions = server.store().records("positions");
        // The test makes eight drive calls, and the server holds one position for each.
        assertEquals(8, positions.length());                           // one for each fix
        assertEquals("24.7603", positions.getJSONObject(7).getString("latitude"));
        // The tracker is destroyed before the marking service is built, so no further positions
        // arrive.
        tracker.destroy();
        // the marks queued at the stops reach the school (the service starts 20 s after a mark)
        Robolectric.buildService(AttendanceMarkingService.class).create();
        waitUntil("the marks sent", () -> count("SELECT * FROM StudentAttendance") == 0);
        // Student 1002 was marked absent locally with In_Status 2, and the server holds the same
        // value.
        assertEquals("2", server.store().attendance("501", "1002").optString("in_status"));

        // the gate's QR code read (QrCode's job), the hand-over screen opens
        SchoolLocationPopUpActivity school = Robolectric.buildActivity(SchoolLocationPopUpActivity.class,
                new Intent(app, SchoolLocationPopUpActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        CheckBox handed = ((ViewGroup) school.findViewById(R.id.schoolviewlayer)).getChildAt(2).findViewById(R.id.attendance_status);
        // The third row's box comes already checked and disabled.
        assertTrue(handed.isChecked() && !handed.isEnabled());
        // Three students are on board: 1001, 1004 and 1005. Student 1002 was marked absent and one
        // student was absent by notice.
        assertEquals(app.getString(R.string.no_of_students_to_drop) + " : 3", text(school.findViewById(R.id.studentcounterno)));
        click(school.getWindow().getDecorView(), R.id.Attendance_Submit_Btn);
        waitUntil("the trip's end", school::isFinishing);
        for (String id : new String[] {"1001", "1004", "1005"}) {
            JSONObject a = server.store().attendance("501", id);
            // Each boarded student ends with in and out both 1 and a real out time.
            assertEquals(id, "1/1", a.getString("in_status") + "/" + a.getString("out_status"));
            assertFalse(a.getString("out_time").equals("0"));
        }
        // The trip's end time is saved on the server in 12-hour "hh:mm AM/PM" form.
        assertTrue(server.store().tripTimes("501").getString("pickup_end_time").matches("\\d\\d:\\d\\d [AP]M"));
        assertEquals(1, count("SELECT * FROM Trip_Status WHERE Status='Completed' AND RouteId='101'"));
        // The trip's TRIP_TYPE row lasts only until the trip ends.
        assertEquals(0, count("SELECT * FROM TRIP_TYPE"));
    }

    @Test
    public void dropBoardsAtSchoolDropsEachStopAndEndsAtHome() throws Exception {
        // Driver 2 with its Navigation password starts drop route 202; a drop begins at the
        // school's boarding screen.
        startTrip(this, "0500000002", "pass2", false, "7878", false);
        SchoolLocationPopUpActivity school = Robolectric.buildActivity(SchoolLocationPopUpActivity.class,
                popup(SchoolLocationPopUpActivity.class)).setup().get();
        ViewGroup withParent = school.findViewById(R.id.schoolabsentviewlayer);
        // The with-parent section holds one student, apart from the four boarding rows.
        assertEquals(1, withParent.getChildCount());
        assertEquals(app.getString(R.string.child_with_parent), text(withParent.getChildAt(0).findViewById(R.id.legend_tv)));
        ViewGroup boarding = school.findViewById(R.id.schoolviewlayer);
        assertEquals(4, boarding.getChildCount());
        CheckBox reem = boarding.getChildAt(2).findViewById(R.id.attendance_status);
        assertEquals("Reem Alzahrani", text(boarding.getChildAt(2).findViewById(R.id.stud_name)));
        reem.performClick();                                          // Reem does not board
        // Drains earlier service starts, so the starts read after the submit are only the route's.
        services();
        click(school.getWindow().getDecorView(), R.id.Attendance_Submit_Btn);
        waitUntil("the route", school::isFinishing);
        assertEquals("google.navigation:q=24.7600,46.6620&mode=d", maps());
        List<Intent> started = started(true);
        assertEquals("[SendLocationDataService, FloatService, AlertFloatService]", names(started).toString());
        // Student 2004 is on board with in 1 and out 0, while 2001 and 2003 are stored as 2/2.
        assertEquals("1/0", status("602", "2004"));
        assertEquals("2/2", status("602", "2001"));
        assertEquals("2/2", status("602", "2003"));

        // The tracker needs onStartCommand as well to begin its posting loop.
        ServiceController<SendLocationDataService> tracker = Robolectric.buildService(SendLocationDataService.class,
                started.get(0)).create().startCommand(0, 1);
        drive(24.7605, 46.6600, 10);
        // Each row gives the position's latitude and longitude, the expected card name and the
        // next Maps target.
        String[][] stops = {{"24.7601", "46.6618", "Turki Alsubaie", "24.7570,46.6680"},
                {"24.7571", "46.6681", "Abdullah Almutairi", "24.7540,46.6740"},
                {"24.7541", "46.6739", "Mona Alharthi (assistant)", "24.7520,46.6790"}};
        for (String[] stop : stops) {
            drive(Double.parseDouble(stop[0]), Double.parseDouble(stop[1]), 4);
            NewAttendancePopupActivity nap = popUp();
            assertEquals(stop[2], cardText(nap, R.id.each_stud_name_tv));
            tap(nap);
            // On a drop trip a tap shows "E" rather than the pick-up's "P".
            assertEquals("E", cardText(nap, R.id.attstatTV));
            next(nap, stop[3]);
        }
        drive(24.7540, 46.6760, 8);                                   // 230 m from the end of the route
        // At 230 m no pop-up appears but at 140 m one does, so the end of the route has its own
        // radius between those.
        assertNull(popup(NewAttendancePopupActivity.class));
        // From here uploads go to a closed port and fail.
        Config.ip = DOWN;
        try {
            drive(24.7527, 46.6778, 4);                               // 140 m: home
            NewAttendancePopupActivity nap = popUp();
            assertEquals(View.VISIBLE, nap.findViewById(R.id.tpcompleteTv).getVisibility());
            // settle lets the failed upload return and its dialog show; that dialog offers a
            // student list.
            settle();
            Dialog offline = latestDialog();
            assertNotNull(offline.findViewById(R.id.view_studlistBtn));
            // The server address is restored before the retry, so the retry succeeds and the
            // pop-up finishes.
            Config.ip = server.url();
            offline.findViewById(R.id.retryBtn).performClick();
            waitUntil("the trip's end", nap::isFinishing);
        } finally {
            Config.ip = server.url();
        }
        assertEquals(app.getString(R.string.trip_completed), ShadowToast.getTextOfLatestToast());
        assertTrue(server.store().tripTimes("602").getString("drop_end_time").matches("\\d\\d:\\d\\d [AP]M"));
        for (String id : new String[] {"2004", "2002", "2005"}) {
            // The three students who boarded end with in and out both 1.
            assertEquals(id, "1/1", status("602", id));
        }
        // Student 2005's record carries the final flag.
        assertTrue(server.store().attendance("602", "2005").getBoolean("final"));
        assertEquals(1, count("SELECT * FROM Trip_Status WHERE Status='Completed' AND RouteId='202'"));
        // Trip end empties the local stop table.
        assertEquals(0, count("SELECT * FROM StudentLocationDetails"));
        assertTrue(stopped().contains("SendLocationDataService"));
        tracker.destroy();
    }

    /** Driver 1 starts drop 202 in Navigation mode and sets off from the school with nobody on board. */
    private void setOffWithNobodyBoarding() {
        // Driver 1's drop trip on route 102, which the server tracks as trip 502.
        startTrip(this, "0500000001", "pass1", false, "3434", false);
        SchoolLocationPopUpActivity school = Robolectric.buildActivity(SchoolLocationPopUpActivity.class,
                popup(SchoolLocationPopUpActivity.class)).setup().get();
        ViewGroup boarding = school.findViewById(R.id.schoolviewlayer);
        for (int i = 0; i < boarding.getChildCount(); i++) {
            // Each box starts checked, so one click per row leaves nobody on board.
            boarding.getChildAt(i).findViewById(R.id.attendance_status).performClick();   // nobody boards
        }
        click(school.getWindow().getDecorView(), R.id.Attendance_Submit_Btn);
        waitUntil("the route", school::isFinishing);
    }

    @Test
    public void tripEndOfflineShowsTheListWithAQrAndEndsTheTripHere() throws Exception {
        setOffWithNobodyBoarding();
        assertEquals("google.navigation:q=24.7790,46.6350&mode=d", maps());   // straight to the end of the route
        ServiceController<SendLocationDataService> tracker = track();
        // Every upload fails from this point until the finally block.
        Config.ip = DOWN;
        try {
            drive(24.7700, 46.6400, 10);
            drive(24.7785, 46.6355, 4);
            NewAttendancePopupActivity nap = popUp();
            settle();
            Dialog offline = latestDialog();
            offline.findViewById(R.id.retryBtn).performClick();          // still offline: asked again
            settle();
            // A retry that fails again shows a new dialog rather than reusing the old one.
            assertTrue(latestDialog() != offline && latestDialog().isShowing());
            latestDialog().findViewById(R.id.view_studlistBtn).performClick();
            ViewGroup sheet = latestDialog().findViewById(R.id.studentlistlayer);
            assertEquals(7, sheet.getChildCount());                      // six students and the button
            // Child 4 is the fifth student in the sheet's order.
            assertEquals("Sara Alharbi", text(sheet.getChildAt(4).findViewById(R.id.stud_name1)));
            // The QR image holds JSON. Stu_id and In_Status are URL-encoded comma lists in the
            // same order, and with nobody on board every status is 2.
            JSONObject trip = new JSONObject(decodeQr(latestDialog().findViewById(R.id.qrimg)));
            assertEquals("1005,1004,1003,1002,1001,1006", URLDecoder.decode(trip.getString("Stu_id"), "UTF-8"));
            assertEquals("2,2,2,2,2,2", URLDecoder.decode(trip.getString("In_Status"), "UTF-8"));
            assertEquals("1", trip.getString("driver_id"));
            assertEquals("102", trip.getString("route_id"));
            // Child 6 is the button after the six student rows; tapping it ends the trip locally.
            sheet.getChildAt(6).performClick();                          // "I have updated"
            assertTrue(nap.isFinishing());
        } finally {
            Config.ip = server.url();
        }
        assertEquals(1, count("SELECT * FROM Trip_Status WHERE Status='Completed' AND RouteId='102'"));
        assertEquals(0, count("SELECT * FROM TRIP_TYPE"));
        assertEquals(0, count("SELECT * FROM StudentLocationDetails"));
        // Ending the trip here stops all four services.
        assertTrue(stopped().containsAll(List.of("OverSpeedMusicService", "FloatService", "AlertFloatService", "AttendanceMarkingService")));
        // The server never heard of the trip's end, so its drop end time stays "0".
        assertEquals("0", server.store().tripTimes("502").getString("drop_end_time"));
        tracker.destroy();
    }

    @Test
    public void dropNoticeCardsTakeTapsAndTogglesWhileTheComingOneBlinks() {
        startTrip(this, "0500000001", "pass1", false, "3434", false);
        SchoolLocationPopUpActivity school = Robolectric.buildActivity(SchoolLocationPopUpActivity.class,
                popup(SchoolLocationPopUpActivity.class)).setup().get();
        // 300 ms of main-looper time let the blink animation start on the card of the expected
        // student.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);          // 1001 (coming) blinks
        ViewGroup notices = school.findViewById(R.id.schoolabsentviewlayer);
        assertEquals(List.of("Lama Aldosari", "Yousef Alshehri", "Sara Alharbi"), List.of(
                text(notices.getChildAt(0).findViewById(R.id.stud_name)), text(notices.getChildAt(1).findViewById(R.id.stud_name)),
                text(notices.getChildAt(2).findViewById(R.id.stud_name))));
        // The third card, which is the student expected to come, is the one animating.
        assertTrue(notices.getChildAt(2).findViewById(R.id.card_view).getAnimation().hasStarted());
        // The card of the first notice takes a plain tap.
        notices.getChildAt(0).findViewById(R.id.card_view).performClick();       // with parent
        notices.getChildAt(1).findViewById(R.id.attendance_status).performClick(); // not coming: boards after all
        // The second notice's box makes student 1004 board: Status 1, In_Status 1, Out_Status 0.
        assertEquals(1, count("SELECT * FROM StudentLocationDetails WHERE user_id='1004' AND Status='1' AND In_Status='1' AND Out_Status='0'"));
        assertFalse(school.isFinishing());
    }

    @Test
    public void pickUpHandOverTriesAFailedPinUploadOnceMoreAndEndsTheTrip() throws Exception {
        // Matrix mode with 1212 opens TripManualActivtiy's grid instead of Maps.
        startTrip(this, "0500000001", "pass1", true, "1212", true);
        TripManualActivtiy grid = Robolectric.buildActivity(TripManualActivtiy.class, popup(TripManualActivtiy.class)).setup().get();
        idle();
        ((RecyclerView) grid.findViewById(R.id.recycler_view_stdent)).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.toplayer).performClick();                  // Sara boards
        // Letting the 600 ms pass makes the tap count as a single one.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        db().execSQL("UPDATE StudentLocationDetails SET latitude='0.00', langitude='0.00' WHERE user_id='1001'");   // no pin yet
        SchoolLocationPopUpActivity school = Robolectric.buildActivity(SchoolLocationPopUpActivity.class,
                new Intent(app, SchoolLocationPopUpActivity.class)).setup().get();
        click(school.getWindow().getDecorView(), R.id.Attendance_Submit_Btn);
        // Waits for the attendance upload without idling, so its result hasn't yet been handled on
        // the main thread.
        ran();                                                               // the attendance is in
        // A blocking task holds the serial executor, so the pin upload queued by the next idle
        // waits behind it.
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> assertTrue(await(hold)));
        idle();                                                              // Sara's pin upload queues
        try {
            // The server is made unreachable before the executor is released. A task queued after
            // the pin upload restores it, so only the first attempt fails and the retry succeeds.
            Config.ip = DOWN;                                                // and fails
            AsyncTask.SERIAL_EXECUTOR.execute(() -> Config.ip = server.url());
            hold.countDown();
            waitUntil("the trip's end", school::isFinishing);
        } finally {
            Config.ip = server.url();
        }
        // The failed first attempt still shows its toast, even though the trip ends.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.loc_fail)));
        assertEquals(1, count("SELECT * FROM Trip_Status WHERE Status='Completed' AND RouteId='101'"));
    }

    @Test
    public void dropWithEveryStudentOnLeaveSetsOffForHome() {
        startTrip(this, "0500000002", "pass2", false, "7878", false);
        db().execSQL("DELETE FROM StudentLocationDetails WHERE user_id NOT IN ('0', '-1')");   // nobody rides today
        SchoolLocationPopUpActivity school = Robolectric.buildActivity(SchoolLocationPopUpActivity.class,
                popup(SchoolLocationPopUpActivity.class)).setup().get();
        // With no students left to ride, the screen reports it on opening and still lets the
        // driver set off.
        assertEquals(app.getString(R.string.no_student), ShadowToast.getTextOfLatestToast());
        click(school.getWindow().getDecorView(), R.id.Attendance_Submit_Btn);
        waitUntil("the route", school::isFinishing);
        // The school's row (user_id 0) is done, with Status 2.
        assertEquals(1, count("SELECT * FROM StudentLocationDetails WHERE user_id='0' AND Status='2'"));
    }

    @Test
    public void failedTripEndUploadsAskAgainAndKeepTheTimes() throws Exception {
        setOffWithNobodyBoarding();
        ServiceController<SendLocationDataService> tracker = track();
        drive(24.7700, 46.6400, 10);
        Config.ip = DOWN;
        try {
            drive(24.7785, 46.6355, 4);                                     // the end of the route
            NewAttendancePopupActivity nap = popUp();
            settle();
            assertEquals(1, count("SELECT * FROM BusTimings WHERE Drop_Start != '0'"));   // kept for the retry
            Config.ip = server.url();
            // The retry runs with the server up and gets the bus times through.
            latestDialog().findViewById(R.id.retryBtn).performClick();
            ran();                                                          // the times are in
            // The attendance upload made after the times fails again and brings the dialog back.
            Config.ip = DOWN;                                               // the attendance is not
            settle();
            waitUntil("asked again", () -> latestDialog().isShowing() && latestDialog().findViewById(R.id.retryBtn) != null);
            Config.ip = server.url();
            latestDialog().findViewById(R.id.retryBtn).performClick();
            waitUntil("the trip's end", nap::isFinishing);
        } finally {
            Config.ip = server.url();
        }
        assertEquals(1, count("SELECT * FROM Trip_Status WHERE Status='Completed' AND RouteId='102'"));
        // BusTimings is emptied only once every upload has got through.
        assertEquals(0, count("SELECT * FROM BusTimings"));
        tracker.destroy();
    }

    /** Faisal's family has moved next to Sara's stop. */
    private static void moveFaisalNextToSara() throws Exception {
        // Posts straight to the server to move student 1002's stored location a few metres from
        // stop 1001.
        post("Attendance_api/updateStudentLocation", "{\"student_id\":\"1002\",\"latitude\":\"24.7747\",\"longitude\":\"46.6397\",\"driver_name\":\"x\"}");
    }

    @Test
    public void quickTapsOnTwoCardsAtOneStopMarkBothPresent() throws Exception {
        moveFaisalNextToSara();
        startTrip(this, "0500000001", "pass1", false, "3434", true);
        ServiceController<SendLocationDataService> tracker = track();
        drive(24.7749, 46.6398, 4);
        NewAttendancePopupActivity nap = popUp();
        // Both students now share a stop, so the pop-up has two cards.
        assertEquals(2, cards(nap).getChildCount());
        // Taps on two different cards within 600 ms count as one tap on each, not as a double tap.
        cards(nap).getChildAt(0).findViewById(R.id.toplayer).performClick();
        cards(nap).getChildAt(1).findViewById(R.id.toplayer).performClick();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(2, count("SELECT * FROM StudentLocationDetails WHERE user_id IN ('1001', '1002') AND Status='2' AND In_Status='1'"));
        tracker.destroy();
    }

    @Test
    public void bubbleCountsNearStudentsShowsAParentsAbsenceAndOpensTheTrip() throws Exception {
        moveFaisalNextToSara();
        startTrip(this, "0500000001", "pass1", false, "3434", true);
        // Robolectric's media player needs info for any source it plays; an empty MediaInfo lets
        // the sound start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());   // the notification sound
        // A parent's absence notice for student 1002, which the bubble's banner shows and later
        // removes.
        db().execSQL("INSERT INTO ParentMarkedAbsent (StudentId) VALUES (?)", new Object[] {"1002"});
        FloatService bubble = Robolectric.buildService(FloatService.class, service(FloatService.class)).create().startCommand(0, 1).get();
        // The bubble counts two students near the current stop: 1001 and 1002.
        assertEquals("2", text(overlay(R.id.counterTv)));
        assertEquals("Faisal Alqahtani " + app.getString(R.string.marked_absent_parent), text(overlay(R.id.absenttext)));
        assertTrue(overlay(R.id.outlr).isShown());
        View head = overlay(R.id.headApp);
        touch(head);                                                   // ignored while the banner blinks
        assertNull(popup(TripManualActivtiy.class));
        // After 11 s the banner is gone and the notice row has been deleted.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals(View.GONE, overlay(R.id.outlr).getVisibility());
        assertEquals(0, count("SELECT * FROM ParentMarkedAbsent"));
        touch(head);
        // Opening the grid from a service needs NEW_TASK; the stop stays at 1, and the bubble
        // stops itself.
        assertTrue((popup(TripManualActivtiy.class).getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(1, Config.Current_Student);
        assertTrue(shadowOf(bubble).isStoppedBySelf());
    }

    @Test
    public void bubbleLeavesOutAStopSavedWithoutAFixAndADragLeftOrUpIsNoTap() {
        startTrip(this, "0500000001", "pass1", false, "3434", true);
        // Faisal's stop had no pin and got the empty fix of a mark taken before the first fix (the mark since undone)
        db().execSQL("UPDATE StudentLocationDetails SET latitude='', langitude='' WHERE user_id='1002'");
        FloatService bubble = Robolectric.buildService(FloatService.class, service(FloatService.class)).create().startCommand(0, 1).get();
        // The row with empty coordinates is left out of the count.
        assertEquals("1", text(overlay(R.id.counterTv)));
        View head = overlay(R.id.headApp);
        // The press moves 100 px left and 60 px up before release, which counts as a drag, so no
        // grid opens and the bubble stays.
        head.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
        head.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, 200, 240, 0));
        head.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 200, 240, 0));
        idle();
        assertNull(popup(TripManualActivtiy.class));
        assertFalse(shadowOf(bubble).isStoppedBySelf());
    }

    @Test
    public void skipWithNoStopLeftTellsTheDriver() {
        startTrip(this, "0500000001", "pass1", false, "3434", true);
        Robolectric.buildService(AlertFloatService.class, service(AlertFloatService.class)).create().startCommand(0, 1);
        // Every row, the school included, is marked done, so nothing is left to skip to.
        db().execSQL("UPDATE StudentLocationDetails SET Status='2' WHERE Status='1'");   // every stop done, the school too
        overlay(R.id.alertbutton_float_frame).performClick();
        assertEquals("You cannot skip last student", ShadowToast.getTextOfLatestToast());
        // The refused skip changes no row.
        assertEquals(0, count("SELECT * FROM StudentLocationDetails WHERE Status='1'"));
    }

    @Test
    public void skipButtonSkipsTheStudentButNotTheLastStop() {
        startTrip(this, "0500000001", "pass1", false, "3434", true);
        maps();
        ServiceController<AlertFloatService> skip = Robolectric.buildService(AlertFloatService.class,
                service(AlertFloatService.class)).create().startCommand(0, 1);
        overlay(R.id.alertbutton_float_frame).performClick();
        // A skip stores Status 5 and In_Status 5 for student 1001 and records that id.
        assertEquals(1, count("SELECT * FROM StudentLocationDetails WHERE user_id='1001' AND Status='5' AND In_Status='5'"));
        assertEquals("1001", Config.Skippedid);
        // Maps then goes straight to the next student's stop.
        assertEquals("google.navigation:q=24.7718,46.6418&mode=d", maps());
        assertEquals(2, Config.Current_Student);
        assertEquals("[SendLocationDataService, FloatService]", services().toString());   // tracking restarted
        assertTrue(shadowOf(skip.get()).isStoppedBySelf());
        skip.destroy();
        // Destroying the skip service removes its overlay window.
        assertNull(overlay(R.id.alertbutton_float_frame));

        // only the school is left: it cannot be skipped
        db().execSQL("UPDATE StudentLocationDetails SET Status='2' WHERE Status='1' AND user_id != '0'");
        Robolectric.buildService(AlertFloatService.class).create().startCommand(0, 1);
        overlay(R.id.alertbutton_float_frame).performClick();
        assertEquals("You cannot skip last student", ShadowToast.getTextOfLatestToast());
        // The school row stays pending after the refused skip.
        assertEquals(1, count("SELECT * FROM StudentLocationDetails WHERE user_id='0' AND Status='1'"));
        assertEquals("", Config.Skippedid);
        assertEquals("google.navigation:q=" + SCHOOL + "&mode=d", maps());
    }

    // ---- helpers --------------------------------------------------------------------------

    /** Logs in (for Navigation on a device with Maps and the overlay permission) and starts the trip at Home. */
    static void startTrip(AppTestCase test, String mobile, String password, boolean matrix, String modePassword, boolean pickUp) {
        test.logIn(mobile, password, matrix, modePassword);
        // Starting in Navigation mode needs the overlay permission and an installed Maps package.
        ShadowSettings.setCanDrawOverlays(true);
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        // Installing a package under the Maps name lets the app find Maps; maps() later checks
        // that navigation intents name that package.
        shadowOf(application().getPackageManager()).installPackage(maps);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waits on rows in the table instead of resetDate, so a cache left by an earlier Home
        // start doesn't end the wait early.
        waitUntil("default students", () -> test.count("SELECT * FROM DefaultStudentDetail") > 0);
        click(home.getWindow().getDecorView(), R.id.startBtn);
        ((ViewGroup) latestDialog().findViewById(pickUp ? R.id.pickuplayout : R.id.droplayout)).getChildAt(0).performClick();
        waitUntil("the trip's start", home::isFinishing);
    }

    private static Application application() {
        return ApplicationProvider.getApplicationContext();
    }

    /** The services (or else screens) started since the last look. */
    static List<Intent> started(boolean services) {
        List<Intent> all = new ArrayList<>();
        // Reads one queue until it is empty, so later reads see only newer starts.
        for (Intent i; (i = services ? shadowOf(application()).getNextStartedService()
                : shadowOf(application()).getNextStartedActivity()) != null; ) {
            all.add(i);
        }
        return all;
    }

    static List<String> names(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        // The greedy ".*\." strips everything up to the last dot: "x.Service.FloatService" becomes
        // "FloatService".
        intents.forEach(i -> names.add(i.getComponent().getClassName().replaceAll(".*\\.", "")));
        return names;
    }

    static List<String> services() {
        return names(started(true));
    }

    static List<String> stopped() {
        List<Intent> all = new ArrayList<>();
        // The stopped-service queue is drained the same way as the started ones.
        for (Intent i; (i = shadowOf(application()).getNextStoppedService()) != null; ) {
            all.add(i);
        }
        return names(all);
    }

    /** The tracking service, as the app last started it. */
    static ServiceController<SendLocationDataService> track() {
        // Flags 0 and start id 1; the idle lets the service finish registering for location.
        ServiceController<SendLocationDataService> s = Robolectric.buildService(SendLocationDataService.class,
                service(SendLocationDataService.class)).create().startCommand(0, 1);
        idle();
        return s;
    }

    /** The last start of that service since the last look. */
    static Intent service(Class<?> type) {
        Intent found = null;
        // Keeps the last match. Every other start read here is drained and lost to later reads.
        for (Intent i : started(true)) {
            found = i.getComponent().getClassName().equals(type.getName()) ? i : found;
        }
        assertNotNull(type.getSimpleName() + " started", found);
        return found;
    }

    /** The data of the last Maps navigation started since the last look. */
    static String maps() {
        String found = null;
        for (Intent i : started(false)) {
            // Only google.navigation URIs count, and each one must be aimed at the Maps package.
            if (i.getData() != null && "google.navigation".equals(i.getData().getScheme())) {
                assertEquals("com.google.android.apps.maps", i.getPackage());
                found = i.getDataString();
            }
        }
        return found;
    }

    /** The first start of that screen since the last look, or null. */
    static Intent popup(Class<?> type) {
        // Returns the first match, but started() has already drained the whole queue, so any later
        // starts are gone.
        for (Intent i : started(false)) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        return null;
    }

    /** Waits for the AsyncTasks started so far to finish, without letting their results land. */
    static void ran() {
        CountDownLatch done = new CountDownLatch(1);
        // Queued behind every earlier task on the serial executor. The main looper isn't idled, so
        // results those tasks post wait there.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(await(done));
    }

    static boolean await(CountDownLatch latch) {
        try {
            // Gives up after 20 s and returns false, which the callers assert against.
            return latch.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A GPS fix there at that speed (m/s), then the 5 s of the tracker's posting loop. */
    static void drive(double lat, double lng, float speed) {
        // Two seconds of main-looper time pass before each position.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // Speed is in m/s, and an accuracy of 5 m keeps the position precise.
        fix.setSpeed(speed);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivered to every listener registered with the shadow LocationManager.
        shadowOf((LocationManager) application().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Tasks started by the position finish first, then the 5 s loop posts, then its tasks
        // finish in turn.
        settle();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        settle();
    }

    /** Lets the AsyncTasks started so far finish (they run one after another) and their results land. */
    static void settle() {
        CountDownLatch done = new CountDownLatch(1);
        // The same executor trick as ran(), but waitUntil idles the main looper each round, so
        // results land while waiting.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitUntil("background work", () -> done.getCount() == 0);
        idle();
    }

    /** The view of that id in the floating windows. */
    static View overlay(int id) {
        View found = null;
        // Looks through every window the shadow WindowManager holds; the last window containing
        // the id wins, and the result is null if none does.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(application().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            found = v.findViewById(id) != null ? v.findViewById(id) : found;
        }
        return found;
    }

    static void touch(View v) {
        // Down and up 1 px and 50 ms apart count as a tap, unlike the drag in the bubble test.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 21, 20, 0));
        idle();
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private NewAttendancePopupActivity popUp() {
        Intent i = popup(NewAttendancePopupActivity.class);
        assertNotNull("the attendance pop-up", i);
        // setup runs the pop-up through create, start and resume; the controller is kept for
        // next().
        popup = Robolectric.buildActivity(NewAttendancePopupActivity.class, i).setup();
        idle();
        return popup.get();
    }

    private static ViewGroup cards(NewAttendancePopupActivity nap) {
        return nap.findViewById(R.id.recycler_view_std);
    }

    private static View card(NewAttendancePopupActivity nap) {
        // The card's toplayer view is the one that takes taps and long presses.
        return cards(nap).getChildAt(0).findViewById(R.id.toplayer);
    }

    private static String cardText(NewAttendancePopupActivity nap, int id) {
        return text(cards(nap).getChildAt(0).findViewById(id));
    }

    /** A tap on the (first) card, and the half second in which a second tap would count. */
    private static void tap(NewAttendancePopupActivity nap) {
        card(nap).performClick();
        // 600 ms is past the half-second window, so the tap is settled as a single one.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    /** On to the next stop: Maps navigates there with the overlays started, and the pop-up closes. */
    private void next(NewAttendancePopupActivity nap, String stop) {
        // Drains older service starts, so only those caused by this submit are compared.
        services();
        click(nap.getWindow().getDecorView(), R.id.NewAttendanceSubmitBtn);
        assertEquals("google.navigation:q=" + stop + "&mode=d", maps());
        assertEquals("[FloatService, AlertFloatService]", services().toString());
        assertTrue(nap.isFinishing());
        // The finished pop-up is taken through pause, stop and destroy, as Android would do.
        popup.pause().stop().destroy();
    }

    /** The server's attendance of that trip and student as "in/out". */
    private static String status(String trip, String student) throws Exception {
        JSONObject a = server.store().attendance(trip, student);
        // Both fields are read as strings and joined as "in/out", for example "1/0".
        return a.getString("in_status") + "/" + a.getString("out_status");
    }

    static void post(String path, String json) throws Exception {
        // The request is written straight to the server without the app; any answer other than 200
        // fails the test.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.url() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
    }
}
