/*
 * Robolectric tests for the student list and student detail screens during a pick-up trip. A
 * shared setup starts the trip from Home, marks the first student present on the trip screen and
 * returns a fresh Home. From there the list is opened and, once the route has downloaded, a route
 * is chosen in it. The tests check the order of the students' cards, the done tab and the text in
 * its attendance QR, and how tapping a stop on the detail screen re-navigates.
 * Config.Current_Student is static state shared across screens, and several assertions track how
 * each step moves it.
 */
package com.driver.valuetech.driver_qimam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.driver.valuetech.driver_qimam.Service.SendLocationDataService;
import com.driver.valuetech.driver_qimam.commonclass.Config;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

public class StudentListTest extends AppTestCase {

    /**
     * Driver 1 starts the pick-up trip of route 101 (Matrix), marks Sara (1001, stop 1) present on
     * the trip screen, then opens the app's Home again.
     */
    private HomeActivity tripWithFirstStudentMarked() {
        // Drawing over other apps is reported as allowed before the trip starts.
        ShadowSettings.setCanDrawOverlays(true);
        logIn("0500000001", "pass1", true, "1212");
        HomeActivity home = HomeActivityTest.startHome();
        click(home.getWindow().getDecorView(), R.id.startBtn);
        ((LinearLayout) latestDialog().findViewById(R.id.pickuplayout)).getChildAt(0).performClick();
        // Home finishes once the trip screen opens, and the test waits for that before reading the
        // next intent.
        waitUntil("the trip screen", home::isFinishing);
        Intent trip = nextActivity(home);
        assertEquals(TripManualActivtiy.class.getName(), trip.getComponent().getClassName());
        TripManualActivtiy manual = Robolectric.buildActivity(TripManualActivtiy.class, trip).setup().get();
        RecyclerView grid = manual.findViewById(R.id.recycler_view_stdent);
        // Tapping the top layer of the first card marks Sara, who is at stop 1.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.toplayer).performClick();
        // The main looper's clock moves forward 600 ms so work posted with a delay after the tap
        // can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, count("SELECT * FROM CompleteAttendance WHERE StudentId='1001' AND Status='1'"));
        // Once stop 1 is marked, the next stop becomes 2.
        assertEquals(2, Config.Current_Student);
        return HomeActivityTest.startHome();
    }

    /**
     * With Sara on board, the grid's change-route (Navigation mode) sends the bus to Yousef (stop 4)
     * first; asked again, the driver brings Faisal and Lama back into the route.
     */
    static void routeChangedToYousefAndBack(Application app) {
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        // A package with the Google Maps name is installed on the shadow package manager so the
        // app finds it present.
        shadowOf(app.getPackageManager()).installPackage(maps);
        // The "Navigation" setting is saved before the trip screen is built, so the screen reads
        // it when it is created.
        app.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit().putString("AppSetting", "Navigation").commit();
        TripManualActivtiy tma = Robolectric.buildActivity(TripManualActivtiy.class).setup().get();
        click(tma.getWindow().getDecorView(), R.id.TmChangeRouteBtn);
        RecyclerView picker = latestDialog().findViewById(R.id.recycler_view_chro);
        idle();
        // The change-route picker's row at position 1 is chosen and then confirmed with yes.
        picker.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.toplayer).performClick();
        click(latestDialog().getWindow().getDecorView(), R.id.yesbtn);
        // A new trip screen instance is needed to open the change-route dialog a second time.
        tma = Robolectric.buildActivity(TripManualActivtiy.class).setup().get();
        click(tma.getWindow().getDecorView(), R.id.TmChangeRouteBtn);
        click(latestDialog().getWindow().getDecorView(), R.id.yesbtn);
        click(latestDialog().getWindow().getDecorView(), R.id.closeingbtn);
        // After both changes the next stop remains 4.
        assertEquals(4, Config.Current_Student);
    }

    @Test
    public void reNavigatingGoesToTheTappedStopWhenEarlierStopsAreBackInTheRoute() {
        tripWithFirstStudentMarked();
        routeChangedToYousefAndBack(app);
        StudentDetailActivity detail = Robolectric.buildActivity(StudentDetailActivity.class,
                new Intent(app, StudentDetailActivity.class).putExtra("StudentId", "1003")).setup().get();
        ((RecyclerView) detail.findViewById(R.id.student_recycler)).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.goto_image).performClick();                  // Noura's stop, passed
        // The re-navigate target is sent as "latitude,longitude" in the "location" extra.
        assertEquals("24.7692,46.6440", nextActivity(detail).getStringExtra("location"));
        // Re-navigating to stop 3 makes it the current stop, even though stop 4 had come first.
        assertEquals(3, Config.Current_Student);
    }

    /** Opens the student list from Home    /** Opens the student list from Home, once its download has finished, on the given route. */
    private StudentList openList(HomeActivity home) {
        click(home.getWindow().getDecorView(), R.id.studentList);
        Intent intent = nextActivity(home);
        assertEquals(StudentList.class.getName(), intent.getComponent().getClassName());
        StudentList list = Robolectric.buildActivity(StudentList.class, intent).setup().get();
        // The list waits until all 14 students of the download are stored and the progress dialog
        // has closed, then picks the route at spinner position 1.
        waitUntil("the route download", () -> count("SELECT * FROM DefaultStudentDetail") == 14
                && !latestDialog().isShowing());
        ((Spinner) list.findViewById(R.id.spn_for_routesl)).setSelection(1);
        idle();
        return list;
    }

    /**
     * Reads the text of a TextView inside a card by its id.
     */
    private static String name(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void studentListShowsTheRoutesStudentsAndTheAttendanceQr() throws Exception {
        StudentList list = openList(tripWithFirstStudentMarked());
        LinearLayout cards = list.findViewById(R.id.containerlayersl);
        String[] names = {"Sara Alharbi", "Faisal Alqahtani", "Noura Alotaibi", "Yousef Alshehri", "Lama Aldosari"};
        assertEquals(names.length, cards.getChildCount());
        // Cards follow stop order, so each index is checked against the expected name.
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], name(cards.getChildAt(i), R.id.stud_name1sl));
        }

        ((TabLayout) list.findViewById(R.id.student_list_tabs)).getTabAt(1).select();
        // Switching to tab 1 has to settle before that tab's route spinner is used.
        idle();
        ((Spinner) list.findViewById(R.id.spn_for_route)).setSelection(1);
        idle();
        LinearLayout done = list.findViewById(R.id.containerlayer);
        // Only Sara was marked, so she is the only student on the done list.
        assertEquals(1, done.getChildCount());
        assertEquals("Sara Alharbi", name(done.getChildAt(0), R.id.stud_name1));
        ImageView qr = list.findViewById(R.id.qrimging);
        assertEquals(View.VISIBLE, qr.getVisibility());
        // The QR bitmap is decoded back to its text so its fields can be compared.
        String text = decodeQr(qr);
        // route_bus_ass 501 ||| the ids | their In_Status | their user_type as the route gave it
        assertEquals("501|||1001|1| student", text);
    }

    @Test
    public void studentCardShowsItsStopAndReNavigatesToThePassedStop() {
        StudentList list = openList(tripWithFirstStudentMarked());
        LinearLayout cards = list.findViewById(R.id.containerlayersl);
        // performClick returns true only when the card has a click listener.
        assertTrue(cards.getChildAt(0).performClick());
        Intent intent = nextActivity(list);
        assertEquals(StudentDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1001", intent.getStringExtra("StudentId"));

        StudentDetailActivity detail = Robolectric.buildActivity(StudentDetailActivity.class, intent).setup().get();
        RecyclerView stops = detail.findViewById(R.id.student_recycler);
        // Student 1001 has a single stop on this route.
        assertEquals(1, stops.getAdapter().getItemCount());
        View card = stops.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Stop No: 1", name(card, R.id.tv_student_no));
        assertEquals("Name: Sara Alharbi", name(card, R.id.tv_student_name));
        // The attendance label ends in two spaces.
        assertEquals("Present  ", name(card, R.id.attendance_item));
        View reNavigate = card.findViewById(R.id.goto_image);
        assertEquals(View.VISIBLE, reNavigate.getVisibility());

        reNavigate.performClick();
        Intent map = nextActivity(detail);
        assertEquals(TripMapActivity.class.getName(), map.getComponent().getClassName());
        // "24.7745,46.6395" is Sara's stop, passed to the map screen as "latitude,longitude".
        assertEquals("24.7745,46.6395", map.getStringExtra("location"));
        // Re-navigating also starts the tracking service.
        assertEquals(SendLocationDataService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The current stop goes back to the tapped stop, 1.
        assertEquals(1, Config.Current_Student);
        // Sara's stop row keeps Status '1' after re-navigating.
        assertEquals(1, count("SELECT * FROM StudentLocationDetails WHERE user_id='1001' AND Status='1'"));
        assertTrue(detail.isFinishing());
    }
}
