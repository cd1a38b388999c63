/*
 * Robolectric tests for the trip's tracking service: how it posts positions, its cut-off at the
 * end of trip time, its braking and acceleration events, stops with no fix, and the overspeed
 * alarm. Driving, popups, service records and settling come from NavigationTripTest helpers.
 * Judging by the km/h figures in the comments, drive takes its speed in metres per second, so 10
 * is reported as 36.00 km/h. The tracker field holds the running service so each test can destroy
 * it, or rebuild it after changing the database.
 */
package com.driver.valuetech.driver_qimam;

import static com.driver.valuetech.driver_qimam.NavigationTripTest.DOWN;
import static com.driver.valuetech.driver_qimam.NavigationTripTest.drive;
import static com.driver.valuetech.driver_qimam.NavigationTripTest.popup;
import static com.driver.valuetech.driver_qimam.NavigationTripTest.services;
import static com.driver.valuetech.driver_qimam.NavigationTripTest.settle;
import static com.driver.valuetech.driver_qimam.NavigationTripTest.stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import com.driver.valuetech.driver_qimam.Service.OverSpeedMusicService;
import com.driver.valuetech.driver_qimam.Service.SendLocationDataService;
import com.driver.valuetech.driver_qimam.commonclass.Config;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The trip's tracking service (SendLocationDataService) as Home starts it. */
public class TrackingServiceTest extends AppTestCase {

    /**
     * The controller for the running tracking service, replaced whenever the service is rebuilt
     * and destroyed at the end of each test.
     */
    private ServiceController<SendLocationDataService> tracker;

    /** Driver 1's pick-up started at Home (Matrix) with its tracking service running. */
    private void startTrip() {
        NavigationTripTest.startTrip(this, "0500000001", "pass1", true, "1212", true);
        tracker = NavigationTripTest.track();
    }

    private static List<String> latitudes() throws Exception {
        // Latitudes are returned in the order the server recorded them.
        JSONArray positions = server.store().records("positions");
        List<String> lats = new ArrayList<>();
        for (int i = 0; i < positions.length(); i++) {
            lats.add(positions.getJSONObject(i).getString("latitude"));
        }
        return lats;
    }

    @Test
    public void positionsGoEveryFiveSecondsAndWaitInAQueueWhileTheServerFails() throws Exception {
        startTrip();
        drive(24.7790, 46.6350, 10);
        JSONObject first = server.store().records("positions").getJSONObject(0);
        // 36.00 is 10 m/s × 3.6 with two decimals, and the ids come from the logged-in driver's
        // route data.
        assertEquals("1/501/44/7/36.00", first.getString("driver_id") + "/" + first.getString("routebus_ass_id") + "/"
                + first.getString("branch_id") + "/" + first.getString("ac_id") + "/" + first.getString("speed"));
        drive(24.7790, 46.6350, 0);                                  // standing: nothing new to send
        drive(24.7780, 46.6360, 10);
        // A fix at a new place has to follow the standing one before a second position appears,
        // and the latitudes arrive with their trailing zero dropped.
        assertEquals(List.of("24.779", "24.778"), latitudes());

        // The address is restored in finally, so a failing drive does not leave later steps
        // posting to a server that is down.
        Config.ip = DOWN;
        try {
            drive(24.7770, 46.6370, 10);
            drive(24.7760, 46.6380, 10);
        } finally {
            Config.ip = server.url();
        }
        // Fixes sent while the server was down are not recorded, so the count stays at two.
        assertEquals(2, latitudes().size());
        drive(24.7750, 46.6390, 10);                                 // the server is back: the queue goes in one post
        // The queued fixes are recorded in order, ahead of the fix that triggered the post.
        assertEquals(List.of("24.779", "24.778", "24.777", "24.776"), latitudes().subList(0, 4));
        drive(24.7745, 46.6395, 10);
        // The most recent fix is the last one recorded.
        assertEquals("24.7745", latitudes().get(latitudes().size() - 1));
        tracker.destroy();
    }

    @Test
    public void noPositionsAreSentOnceTheTripsTimeIsOver() throws Exception {
        // the local time of day is set to noon, so that three hours after the start is still today
        TimeZone zone = TimeZone.getDefault();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Chooses an offset that makes local time noon: at 09:30 UTC, 720 − 570 = 150 gives
        // "GMT+02:30", and at 15:45 UTC, −225 gives "GMT-03:45".
        int minutes = 12 * 60 - (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE));
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+03d:%02d", minutes / 60, Math.abs(minutes % 60))));
        try {
            startTrip();
            // The service started with the trip is stopped so a new one reads the Pick_Start value
            // written below.
            tracker.destroy();
            Calendar started = Calendar.getInstance();
            started.add(Calendar.MINUTE, -190);                      // the pick-up started 3 h 10 min ago
            // Pick_Start is stored as a 12-hour time, so at local noon 190 minutes earlier is
            // written as "08:50 AM".
            db().execSQL("UPDATE BusTimings SET Pick_Start=?", new Object[] {new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(started.getTime())});
            // A fresh service is built so it reads the changed start time.
            tracker = Robolectric.buildService(SendLocationDataService.class).create().startCommand(0, 1);
            drive(24.7790, 46.6350, 10);
            assertEquals("Your Pickup Trip Time is Over", ShadowToast.getTextOfLatestToast());
            // The position made after time ran out never reaches the server.
            assertEquals(0, server.store().records("positions").length());
            tracker.destroy();

            started.add(Calendar.MINUTE, 20);                        // 2 h 50 min ago: still in time
            db().execSQL("UPDATE BusTimings SET Pick_Start=?", new Object[] {new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(started.getTime())});
            tracker = Robolectric.buildService(SendLocationDataService.class).create().startCommand(0, 1);
            drive(24.7780, 46.6360, 10);
            // At 2 h 50 min the trip is still within its time, so the fix is sent.
            assertEquals(1, server.store().records("positions").length());
            tracker.destroy();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void suddenBrakingAndAccelerationAreReported() throws Exception {
        startTrip();
        drive(24.7790, 46.6350, 15);                                 // 54 km/h
        drive(24.7780, 46.6360, 5);                                  // 18 km/h three seconds later
        drive(24.7770, 46.6370, 15);                                 // 54 km/h again
        drive(24.7760, 46.6380, 12.5f);                              // 45 km/h: gentle
        settle();
        JSONArray events = server.store().records("sudden_breaks");
        // Two events are reported: the braking from 54 to 18 and the acceleration from 18 back to
        // 54, while the 9 km/h drop to 45 is not.
        assertEquals(2, events.length());
        JSONObject braking = events.getJSONObject(0);
        assertEquals("1", braking.getString("status"));
        assertEquals("54.00", braking.getString("speed_from"));
        assertEquals("18.00", braking.getString("speed_to"));
        // The braking is stamped with the second fix, where the lower speed was read.
        assertEquals("24.778", braking.getString("latitude"));
        assertEquals("501", braking.getString("route_bus_ass_id"));
        assertTrue(braking.getString("date").startsWith(server.store().today()));
        // The second event carries status "2", unlike the braking's "1".
        assertEquals("2", events.getJSONObject(1).getString("status"));
        tracker.destroy();
    }

    @Test
    public void aStopSavedWithoutAFixIsNotTakenAsReached() {
        NavigationTripTest.startTrip(this, "0500000001", "pass1", false, "3434", true);
        // Sara's stop had no pin and got the empty fix of a mark taken before the first fix (the mark since undone)
        db().execSQL("UPDATE StudentLocationDetails SET latitude='', langitude='' WHERE user_id='1001'");
        tracker = NavigationTripTest.track();
        drive(24.7790, 46.6350, 10);                                 // the first fix finds the next stop
        drive(24.7780, 46.6360, 10);                                 // far from every stop
        // An empty fix for a stop must not count as reaching it, so no attendance popup opens.
        assertNull(popup(NewAttendancePopupActivity.class));
        // Both fixes are still sent as positions.
        assertEquals(2, server.store().records("positions").length());
        tracker.destroy();
    }

    @Test
    public void alarmSoundsAboveTheDriversLimitAndStopsBelowIt() throws Exception {
        startTrip();
        drive(24.7790, 46.6350, 10);                                 // the first fix finds the next stop
        services();
        // Both record lists are read here so the checks below see only what the next fixes start
        // and stop.
        stopped();
        // 16.9 × 3.6 = 60.84 km/h, just over the limit of 60.
        drive(24.7780, 46.6360, 16.9f);                              // 60.84 km/h over a limit of 60
        assertEquals(List.of("OverSpeedMusicService"), services());
        drive(24.7770, 46.6370, 20);                                 // 72 km/h: the same alarm goes on
        // While the alarm is already on, a faster fix starts nothing new and does not stop it.
        assertTrue(services().isEmpty());
        assertFalse(stopped().contains("OverSpeedMusicService"));
        drive(24.7760, 46.6380, 16.6f);                              // 59.76 km/h
        // 16.6 × 3.6 = 59.76 km/h, under the limit, so the alarm service is stopped.
        assertTrue(stopped().contains("OverSpeedMusicService"));
        tracker.destroy();

        // Every data source gets empty media info so the shadow player can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ServiceController<OverSpeedMusicService> alarm = Robolectric.buildService(OverSpeedMusicService.class,
                new Intent(app, OverSpeedMusicService.class)).create().startCommand(0, 1);
        // The private "player" field is read through reflection, so the test can watch the same
        // object across starts.
        java.lang.reflect.Field field = OverSpeedMusicService.class.getDeclaredField("player");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(alarm.get());
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        alarm.startCommand(0, 2);
        // A second start command reuses the same player instead of creating another.
        assertTrue(player == field.get(alarm.get()));
        alarm.destroy();
        // Destroying the service leaves its player in the END state, the state after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
