/*
 * Tests for starting a trip from the home screen against the test server. Each test logs a driver
 * in, builds HomeActivity, waits until default students are in the local database, taps Start and
 * picks a route from the dialog. The checks then read local SQLite tables, the server store's trip
 * times and driver attendance, student images under Config.ImgPath, and the activities and
 * services the start chain launched. startFromHome holds the shared setup for three tests.
 * startedServices empties the shadow's queue of started services, so a second call sees only
 * services started since the first.
 */
package com.driver.valuetech.driver_qimam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.driver.valuetech.driver_qimam.commonclass.Config;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Starting a trip from Home (the route dialog and the start chain). */
public class TripStartTest extends AppTestCase {

    /** Logs in, opens Home, taps Start and the first route of the column; returns Home. */
    private HomeActivity startFromHome(boolean matrix, String modePassword, boolean pickUp) {
        logIn("0500000001", "pass1", matrix, modePassword);
        // Makes the overlay-permission check report granted for the rest of the test.
        ShadowSettings.setCanDrawOverlays(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Start is tapped only after the default students are stored, so the tap does not race
        // their download.
        waitUntil("default students", () -> count("SELECT * FROM DefaultStudentDetail") > 0);
        click(home.getWindow().getDecorView(), R.id.startBtn);
        Dialog routes = latestDialog();
        LinearLayout column = routes.findViewById(pickUp ? R.id.pickuplayout : R.id.droplayout);
        // The driver logged in here has exactly one route per column, so child 0 is the only route
        // button.
        assertEquals(1, column.getChildCount());
        assertEquals(pickUp ? "North Morning-Pick Up" : "North Afternoon-Drop", ((Button) column.getChildAt(0)).getText().toString());
        column.getChildAt(0).performClick();
        return home;
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so the loop stops at null and
        // leaves the queue empty.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            names.add(i.getComponent().getShortClassName());
        }
        return names;
    }

    private static void waitForActivity(HomeActivity home, Class<?> screen) {
        waitUntil(screen.getSimpleName(), () -> {
            // peekNextStartedActivity leaves the intent queued and looks only at the head of the
            // queue, so the wait matches only when the target screen is the next unread start.
            Intent i = shadowOf(home).peekNextStartedActivity();
            return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName());
        });
    }

    @Test
    public void pickUpStartDownloadsPostsTheStartAndOpensTheGrid() {
        HomeActivity home = startFromHome(true, "1212", true);
        waitForActivity(home, TripManualActivtiy.class);
        // Home is closed once the trip screen has been launched.
        assertTrue(home.isFinishing());
        // five students pending and the school last; 1003's absence (update_by 4) is merged in
        assertEquals(5, count("SELECT * FROM StudentLocationDetails WHERE Status='1'"));
        assertEquals(1, count("SELECT * FROM StudentLocationDetails WHERE user_id='1003' AND Status='2' AND In_Status='2'"));
        assertEquals(1, count("SELECT * FROM AbsentStudents WHERE student_id='1003' AND status='2'"));
        for (String id : new String[] {"1001", "1002", "1003", "1004", "1005"}) {
            assertTrue(id, new File(Config.ImgPath, "st_" + id + ".jpg").length() > 0);
        }
        JSONObject times = server.store().tripTimes("501");
        // The pattern accepts a 12-hour time such as "06:30 AM". An end time of "0" means the
        // pick-up has not ended.
        assertTrue(times.optString("pickup_start_time").matches("\\d\\d:\\d\\d [AP]M"));
        assertEquals("0", times.optString("pickup_end_time"));
        JSONObject driver = server.store().driverAttendance("1");
        // in_status "1" with out_status "0" records the driver as checked in but not out.
        assertEquals("1", driver.optString("in_status"));
        assertEquals("0", driver.optString("out_status"));
        assertEquals(1, count("SELECT * FROM ArrivalStatus WHERE Status='Send' AND route_id='101'"));
        assertEquals(1, server.store().records("near_alerts").length());
        assertTrue(startedServices().contains(".Service.SendLocationDataService"));
    }

    @Test
    public void aStartAgainKeepsTheLeaveOutAndTheAbsentAbsent() throws Exception {
        // driver 2's pick-up: Abdullah (2002) is on leave, and Hessa (2003) was marked absent today
        NavigationTripTest.post("Attendance_api/insertAttendanceDriver", new JSONObject().put("route_bus_ass_id", "601")
                .put("trip_type", "1").put("Stu_id", "2003").put("In_Status", "2").put("Out_Status", "2").toString());
        logIn("0500000002", "pass2", true, "5656");
        ShadowSettings.setCanDrawOverlays(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitUntil("default students", () -> count("SELECT * FROM DefaultStudentDetail") > 0);
        click(home.getWindow().getDecorView(), R.id.startBtn);
        ((LinearLayout) latestDialog().findViewById(R.id.pickuplayout)).getChildAt(0).performClick();
        waitForActivity(home, TripManualActivtiy.class);
        // A student on leave gets no trip row at all but stays in StudentOnLeaveDetail.
        assertEquals(0, count("SELECT * FROM StudentLocationDetails WHERE user_id='2002'"));
        assertEquals(1, count("SELECT * FROM StudentOnLeaveDetail WHERE user_id='2002'"));
        // The absent student keeps a row, with Status '3' rather than the pending '1'.
        assertEquals(1, count("SELECT * FROM StudentLocationDetails WHERE user_id='2003' AND Status='3' AND In_Status='2'"));
        // Rows with user_id '0' are left out of this count. Neither 2002 (no row) nor 2003 (Status
        // '3') counts as pending.
        assertEquals(3, count("SELECT * FROM StudentLocationDetails WHERE Status='1' AND user_id != '0'"));
    }

    @Test
    public void aTripCompletedTodayIsRefused() throws Exception {
        // the end of today's pick-up is recorded on the server (as the school screen posts it)
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "ArrivalDeparture_api/addArrivalDeparture").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The times are sent URL-encoded. The check on the stored start time expects "06:30
            // AM", so the server stores them decoded.
            out.write(new JSONObject().put("route_bus_ass_id", "501").put("date", server.store().today())
                    .put("pickup_start_time", "06%3A30+AM").put("pickup_end_time", "07%3A20+AM")
                    .put("drop_start_time", "0").put("drop_end_time", "0").toString().getBytes(StandardCharsets.UTF_8));
        }
        // A 200 response shows the completed pick-up is stored before the app tries to start the
        // trip.
        assertEquals(200, c.getResponseCode());
        HomeActivity home = startFromHome(true, "1212", true);
        waitUntil("the refusal", () -> {
            TextView message = latestDialog().findViewById(android.R.id.message);
            // The wait ends only when the showing dialog's message equals the trip_complete
            // string.
            return latestDialog().isShowing() && app.getString(R.string.trip_complete).equals(message.getText().toString());
        });
        // After the refusal Home stays open, the stored start time is unchanged, no driver
        // attendance exists and no service was started.
        assertFalse(home.isFinishing());
        assertEquals("06:30 AM", server.store().tripTimes("501").optString("pickup_start_time"));
        assertNull(server.store().driverAttendance("1"));
        assertTrue(startedServices().isEmpty());
    }

    @Test
    public void navigationStartOpensGoogleMapsWithTheFloatingServices() {
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        // Registering a package under the Maps name makes Maps look installed to the app's package
        // manager.
        shadowOf(app.getPackageManager()).installPackage(maps);
        HomeActivity home = startFromHome(false, "3434", true);
        waitUntil("Maps", () -> home.isFinishing());
        Intent nav = null;
        // The loop drains every started activity and keeps the last intent with the
        // google.navigation scheme.
        for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; ) {
            nav = i.getData() != null && "google.navigation".equals(i.getData().getScheme()) ? i : nav;
        }
        // The intent asks for navigation to the route's coordinates, with mode=d.
        assertEquals("google.navigation:q=24.7745,46.6395&mode=d", nav.getData().toString());
        assertEquals("com.google.android.apps.maps", nav.getPackage());
        // The navigation start leaves Config.ScreenType set to "GoogleNav".
        assertEquals("GoogleNav", Config.ScreenType);
        List<String> services = startedServices();
        assertTrue(services.toString(), services.contains(".Service.SendLocationDataService")
                && services.contains(".Service.FloatService") && services.contains(".Service.AlertFloatService"));
        assertNotNull(server.store().tripTimes("501"));
    }
}
