/*
 * Drives the app's Firebase messaging service the way the platform would and checks what each
 * parent message changes. The service is looked up from the manifest by its MESSAGING_EVENT
 * filter, built with Robolectric and handed a RemoteMessage that carries the parent's JSON as a
 * string. Helpers set the process importance that ActivityManager reports, log in and start a
 * pick-up, reopen the grid screen, and drain Robolectric's queues of started services and
 * activities. Tests drain those queues just before a push, so later checks see only what that push
 * started. Each test then reads the local tables, Config's static fields, the started intents and
 * the fake server's store.
 */
package com.driver.valuetech.driver_qimam;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.driver.valuetech.driver_qimam.Service.AttendanceMarkingService;
import com.driver.valuetech.driver_qimam.Service.FloatService;
import com.driver.valuetech.driver_qimam.commonclass.Config;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The push token and parents' messages, handed over as Firebase hands them. */
public class PushMessageTest extends AppTestCase {

    /** The service the manifest gives Firebase's MESSAGING_EVENT, created as Firebase creates it. */
    private FirebaseMessagingService firebaseService() throws Exception {
        // Only services in the app's own package that answer the action count, so a Firebase
        // service from a library would not be picked up.
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        // Exactly one handler must exist, so a missing or second declaration fails here rather
        // than at get(0).
        assertEquals(1, found.size());
        // asSubclass throws a ClassCastException when the declared class is not a Service.
        Class<? extends Service> service = Class.forName(found.get(0).serviceInfo.name).asSubclass(Service.class);
        // Each call builds and creates a new instance, so every push goes to a freshly created
        // service.
        return (FirebaseMessagingService) Robolectric.buildService(service).create().get();
    }

    /** A parent's data message: {"message": {"text", "image_url", "type"}}. */
    private void push(String text) throws Exception {
        // "text" carries the student id, optionally followed by "-1" as in "1002-1"; the image and
        // type are fixed at "" and "attendance".
        push(new JSONObject().put("text", text).put("image_url", "").put("type", "attendance"));
    }

    private void push(JSONObject message) throws Exception {
        firebaseService().onMessageReceived(message(message));
    }

    /**
     * The JSON is stored as one string under the "message" key, next to a topic sender and a
     * message id.
     */
    private static RemoteMessage message(JSONObject message) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/parents");
        bundle.putString("google.message_id", "0:1");
        bundle.putString("message", message.toString());
        return new RemoteMessage(bundle);
    }

    /** What ActivityManager reports for the app's process. */
    private void appImportance(int importance) {
        // Describes a single process named after the package; the pid 4321 is arbitrary.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 4321, new String[] {app.getPackageName()});
        process.importance = importance;
        // Replaces the whole process list, so this entry is the only one ActivityManager reports.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /** Logs driver 1 in, opens Home and starts the pick-up; returns Home. */
    private HomeActivity startPickUp(boolean matrix, String modePassword) {
        // In these tests, true with "1212" leads to the grid screen and false with "3434" leads to
        // navigation in Maps.
        logIn("0500000001", "pass1", matrix, modePassword);
        // The overlay permission is granted before Home is built.
        ShadowSettings.setCanDrawOverlays(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Starting before the default students are stored would begin the trip with no stops.
        waitUntil("default students", () -> count("SELECT * FROM DefaultStudentDetail") > 0);
        click(home.getWindow().getDecorView(), R.id.startBtn);
        ((ViewGroup) latestDialog().findViewById(R.id.pickuplayout)).getChildAt(0).performClick();
        return home;
    }

    private TripManualActivtiy openGrid(Intent intent) {
        TripManualActivtiy tma = Robolectric.buildActivity(TripManualActivtiy.class, intent).setup().get();
        // Runs the main looper's pending work, so the grid's rows are bound before a test reads
        // them.
        idle();
        return tma;
    }

    /** The grid screen Home opens once the trip has started. */
    private TripManualActivtiy gridFrom(HomeActivity home) {
        waitUntil("the grid", () -> {
            // Peeking leaves the intent queued; it is taken only once it targets the grid, and
            // then consumed at the return.
            Intent i = shadowOf(home).peekNextStartedActivity();
            return i != null && i.getComponent() != null
                    && i.getComponent().getClassName().equals(TripManualActivtiy.class.getName());
        });
        // Opens the grid with the exact intent Home started, extras included.
        return openGrid(shadowOf(home).getNextStartedActivity());
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // Empties the queue, so a second call returns only services started since the first.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // "getShortClassName" gives ".Service.FloatService" for a class under the app package,
            // which becomes "FloatService".
            names.add(i.getComponent().getShortClassName().replace(".Service.", ""));
        }
        return names;
    }

    private List<String> startedScreens() {
        List<String> all = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Implicit intents have no component and are listed by their data, e.g.
            // "google.navigation:q=24.7718,46.6418&mode=d"; grid intents appear as
            // ".TripManualActivtiy".
            all.add(i.getComponent() != null ? i.getComponent().getShortClassName() : i.getDataString());
        }
        return all;
    }

    private static View card(TripManualActivtiy tma, int position) {
        RecyclerView grid = tma.findViewById(R.id.recycler_view_stdent);
        // Throws a NullPointerException when the position has no bound holder, so the grid must be
        // laid out first.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String badge(TripManualActivtiy tma, int position) {
        TextView badge = card(tma, position).findViewById(R.id.attstatTV);
        // A hidden badge reads as "", the value the tests use for no status.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private String defaultStudents() {
        List<String> rows = new ArrayList<>();
        // The ordering makes the string independent of insertion order, so equal strings mean
        // equal tables.
        try (Cursor c = db().rawQuery("SELECT route_id, user_id, student_name, latitude, langitude"
                + " FROM DefaultStudentDetail ORDER BY route_id, user_id", null)) {
            while (c.moveToNext()) {
                // Each row reads as route/user/name/latitude,longitude.
                rows.add(c.getString(0) + "/" + c.getString(1) + "/" + c.getString(2) + "/" + c.getString(3) + "," + c.getString(4));
            }
        }
        return rows.toString();
    }

    @Test
    public void aNewTokenIsSentAtTheNextLogin() throws Exception {
        // The token arrives before anyone is logged in; the check is that the next login reports
        // it as gcm_id.
        firebaseService().onNewToken("fresh-push-token:AbC123");
        logIn("0500000001", "pass1", true, "1212");
        assertEquals("fresh-push-token:AbC123", server.store().driver("1").optString("gcm_id"));
    }

    @Test
    public void parentMarksAbsentAndBackWhileTheGridIsInFront() throws Exception {
        HomeActivity home = startPickUp(true, "1212");
        TripManualActivtiy tma = gridFrom(home);
        // The grid is in front, which is the case in which a plain id marks the student absent.
        appImportance(IMPORTANCE_FOREGROUND);
        // Drains what the trip start queued.
        startedServices();
        // Position 1 holds student 1002 and position 0 holds 1001.
        assertEquals("", badge(tma, 1));

        // A bare id marks the student absent: Status 3 with In and Out 2 in both tables, plus a
        // ParentMarkedAbsent row.
        push("1002");
        assertEquals(1, count("SELECT * FROM StudentAttendance WHERE user_id='1002' AND Status='3' AND In_Status='2' AND Out_Status='2'"));
        assertEquals(1, count("SELECT * FROM StudentLocationDetails WHERE user_id='1002' AND Status='3' AND In_Status='2' AND Out_Status='2'"));
        assertEquals(1, count("SELECT * FROM ParentMarkedAbsent WHERE StudentId='1002'"));
        assertEquals(1, Config.Current_Student);                     // 1001 is still the next stop
        assertTrue(startedServices().contains("AttendanceMarkingService"));
        // The grid is relaunched to show the change, and its flags must be exactly
        // NEW_TASK|CLEAR_TOP.
        Intent refresh = shadowOf(app).getNextStartedActivity();
        assertEquals(TripManualActivtiy.class.getName(), refresh.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, refresh.getFlags());
        tma = openGrid(refresh);
        assertEquals("A", badge(tma, 1));
        assertNotNull(card(tma, 1).findViewById(R.id.toplayer).getAnimation());   // the card blinks
        waitUntil("the sync status", () -> server.store().records("sync_status").length() == 1);
        JSONObject sync = server.store().records("sync_status").getJSONObject(0);
        // The sync record must come from user 1 for table 3 as a driver_qimam user.
        assertEquals("1/3/driver_qimam", sync.optString("user_id") + "/" + sync.optString("table_name") + "/" + sync.optString("user_type"));
        // Creating the service uploads the queued attendance, after which the local table is
        // empty.
        Robolectric.buildService(AttendanceMarkingService.class).create();
        waitUntil("the absence uploaded", () -> count("SELECT * FROM StudentAttendance") == 0);
        assertEquals("2", server.store().attendance("501", "1002").optString("in_status"));

        push("1002-1");                                               // the parent takes it back
        // Taking the absence back resets 1002 to Status 1 with In and Out 3 and logs the change in
        // StutsChanged.
        assertEquals(1, count("SELECT * FROM StudentLocationDetails WHERE user_id='1002' AND Status='1' AND In_Status='3' AND Out_Status='3'"));
        assertEquals(1, count("SELECT * FROM StutsChanged WHERE StudId='1002' AND Status='1'"));
        tma = openGrid(shadowOf(app).getNextStartedActivity());
        assertEquals("", badge(tma, 1));
        assertTrue(startedServices().contains("AttendanceMarkingService"));
        Robolectric.buildService(AttendanceMarkingService.class).create();   // it had stopped itself
        waitUntil("the reset uploaded", () -> "1".equals(server.store().attendance("501", "1002").optString("reset_status")));
        waitUntil("the second sync status", () -> server.store().records("sync_status").length() == 2);
    }

    @Test
    public void parentMessagesInNavigationMarkTheStopAndLeadToTheNext() throws Exception {
        // With Maps installed, the non-matrix login drives the trip through Google navigation.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        shadowOf(app.getPackageManager()).installPackage(maps);
        HomeActivity home = startPickUp(false, "3434");
        // Home finishes once it hands over to Maps.
        waitUntil("Maps", home::isFinishing);
        assertEquals("true", Config.GoogleMapScreen);
        // Maps is in front; the trip's foreground service keeps the process at that importance
        appImportance(IMPORTANCE_FOREGROUND_SERVICE);
        // Drains both queues, so the checks after the push see only its own starts.
        startedServices();
        startedScreens();
        // A snapshot of the stops, compared after the reloads the messages trigger.
        String stops = defaultStudents();
        // The bubble exists before the push so it can be destroyed and recreated as it is over
        // Maps.
        ServiceController<FloatService> bubble = Robolectric.buildService(FloatService.class).create();

        push("1001");                                                 // the stop the bus drives to
        assertEquals(1, count("SELECT * FROM StudentAttendance WHERE user_id='1001' AND Status='3' AND In_Status='2' AND Out_Status='2'"));
        assertEquals(1, count("SELECT * FROM StudentLocationDetails WHERE user_id='1001' AND Status='3' AND In_Status='2' AND Out_Status='2'"));
        assertEquals(1, count("SELECT * FROM ParentMarkedAbsent WHERE StudentId='1001'"));
        List<String> services = startedServices();
        assertTrue(services.toString(), services.contains("AttendanceMarkingService")
                && services.contains("FloatService") && services.contains("AlertFloatService"));
        assertEquals("[google.navigation:q=24.7718,46.6418&mode=d]", startedScreens().toString());   // on to 1002
        // The current-stop index moves from 1001 (1) to 1002 (2) because 1001 was skipped.
        assertEquals(2, Config.Current_Student);
        assertEquals("GoogleNav", Config.ScreenType);
        // the bubble restarted over Maps (the old one goes first) tells the driver
        bubble.destroy();
        Robolectric.buildService(FloatService.class).create();
        TextView banner = null;
        // Scans every window view; the last one holding absenttext becomes the banner.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            banner = v.findViewById(R.id.absenttext) != null ? v.findViewById(R.id.absenttext) : banner;
        }
        // Sara Alharbi is student 1001, the one just marked absent.
        assertEquals("Sara Alharbi " + app.getString(R.string.marked_absent_parent), banner.getText().toString());
        assertTrue(banner.isShown());

        push("1003-1");                                               // absent by notice, coming after all
        assertEquals(1, count("SELECT * FROM StudentLocationDetails WHERE user_id='1003' AND Status='1' AND In_Status='3' AND Out_Status='3'"));
        // A "-1" message for 1003, which is not the current stop, sets it back to Status 1 with
        // In_Status 3 without starting any screen.
        assertEquals(1, count("SELECT * FROM StudentAttendance WHERE user_id='1003' AND Status='1' AND In_Status='3'"));
        assertEquals(1, count("SELECT * FROM StutsChanged WHERE StudId='1003' AND Status='1'"));
        assertTrue(startedScreens().isEmpty());
        assertEquals(2, Config.Current_Student);
        // each message also re-downloads the stops; every step posts the sync status
        waitUntil("two reloads and their sync status", () -> server.store().records("sync_status").length() == 4);
        // The reloads rewrite the table with the same stops.
        assertEquals(stops, defaultStudents());
    }

    @Test
    public void aMessageOnFirebasesOwnThreadOpensTheGridWhenTheNextStopHasNoLocation() throws Exception {
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        shadowOf(app.getPackageManager()).installPackage(maps);
        HomeActivity home = startPickUp(false, "3434");
        waitUntil("Maps", home::isFinishing);
        appImportance(IMPORTANCE_FOREGROUND_SERVICE);
        // 1002 is the stop after 1001, so skipping 1001 finds no coordinates to navigate to.
        db().execSQL("UPDATE StudentLocationDetails SET latitude='0.00', langitude='0.00' WHERE user_id='1002'");   // no pin yet
        startedScreens();
        FirebaseMessagingService service = firebaseService();
        RemoteMessage message = message(new JSONObject().put("text", "1001").put("image_url", "").put("type", "attendance"));
        // join waits for the handler to return, and idle then runs whatever it posted to the main
        // looper, such as the toast and the activity start.
        Thread worker = new Thread(() -> service.onMessageReceived(message));   // a worker thread without a Looper
        worker.start();
        worker.join();
        idle();
        assertEquals(app.getString(R.string.no_location), ShadowToast.getTextOfLatestToast());
        // With no location, the grid opens instead of a navigation intent.
        assertEquals("[.TripManualActivtiy]", startedScreens().toString());
    }

    @Test
    public void messagesThatMarkNobodyReloadTheDefaultStudents() throws Exception {
        HomeActivity home = startPickUp(true, "1212");
        TripManualActivtiy tma = gridFrom(home);
        appImportance(IMPORTANCE_FOREGROUND);
        card(tma, 0).findViewById(R.id.toplayer).performClick();     // 1001 is on board
        // Advancing 600 ms lets the double-tap window close, so the tap counts as a single one and
        // marks 1001 picked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));   // past a double tap
        assertEquals("P", badge(tma, 0));
        String stops = defaultStudents();
        // The same pattern and locale the test expects for the stored reset date.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        int attendance = count("SELECT * FROM StudentAttendance");
        startedScreens();
        // Covers an unknown id, the already picked-up 1001, and 1002 while the app is in the
        // background.
        String[][] cases = {{"9999", "foreground"}, {"1001", "foreground"}, {"1002", "background"}};
        for (int n = 0; n < cases.length; n++) {
            // Emptying the table and the preferences makes the reload and the rewritten resetDate
            // observable.
            db().delete("DefaultStudentDetail", null, null);
            app.getSharedPreferences("datepref", Context.MODE_PRIVATE).edit().clear().commit();
            appImportance(cases[n][1].equals("foreground") ? IMPORTANCE_FOREGROUND : IMPORTANCE_BACKGROUND);
            push(cases[n][0]);
            // A final copy of the expected count, since the lambda cannot capture the loop
            // variable.
            int syncs = n + 1;
            waitUntil("the reload after " + cases[n][0], () -> server.store().records("sync_status").length() == syncs);
            // The case's id is the failure message.
            assertEquals(cases[n][0], stops, defaultStudents());
            assertEquals(today, app.getSharedPreferences("datepref", Context.MODE_PRIVATE).getString("resetDate", null));
        }
        // nobody marked: the picked-up 1001, and 1002 while the grid is not in front
        assertEquals(attendance, count("SELECT * FROM StudentAttendance"));
        assertEquals(1, count("SELECT * FROM StudentLocationDetails WHERE user_id='1001' AND Status='2' AND In_Status='1'"));
        assertEquals(0, count("SELECT * FROM ParentMarkedAbsent"));
        assertTrue(startedScreens().isEmpty());
        // a message without its "type" is dropped
        appImportance(IMPORTANCE_FOREGROUND);
        // Sent with the grid's importance restored, so the missing "type" is what stops the
        // message.
        push(new JSONObject().put("text", "1002").put("image_url", ""));
        // 1002 keeps Status 1.
        assertEquals(1, count("SELECT * FROM StudentLocationDetails WHERE user_id='1002' AND Status='1'"));
        // No screen is started for the dropped message.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
