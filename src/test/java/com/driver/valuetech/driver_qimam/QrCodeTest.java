/*
 * Drives the app from login to the QR screen at the end of pick-up 101, then feeds the scanner
 * fake camera frames that carry QR codes and checks what follows. The checks cover the beep, the
 * camera release, the server's qr_checked_at, the school screen, and the offline screen with its
 * attendance list when the check is refused or the server is down. atSchool builds the chain of
 * activities and keeps the QR screen's controller in screen. cameraOf must run before any frame is
 * sent, because it is what makes the scanner open the camera whose preview callback frame() feeds.
 * started consumes the app's queue of started activities, so each call sees only starts not yet
 * taken.
 */
package com.driver.valuetech.driver_qimam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.driver.valuetech.driver_qimam.commonclass.Config;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import schoolserver.SchoolServer;

/** The QR code at school: QrCode opened at the end of a seeded pick-up. */
public class QrCodeTest extends AppTestCase {

    /**
     * The code the school's server accepts in these tests; a valid QR code with other text is
     * expected to be ignored.
     */
    private static final String SCHOOL_CODE = "SCHOOL-GATE-44";

    /** The QR screen that atSchool opened. */
    private ActivityController<QrCode> screen;

    /**
     * Driver 1 (Matrix) starts pick-up 101 from Home and marks the named students present on the
     * trip screen; then, at the school, the app opens QrCode as the trip screens do.
     */
    private QrCode atSchool(String... present) {
        logIn("0500000001", "pass1", true, "1212");
        ShadowSettings.setCanDrawOverlays(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Home is used only once its default students are stored, so the trip is started with them
        // in the DB.
        waitUntil("the default students", () -> count("SELECT * FROM DefaultStudentDetail") > 0);
        // The start dialog's first pick-up row is tapped next, which starts pick-up 101.
        click(home.getWindow().getDecorView(), R.id.startBtn);
        ((ViewGroup) latestDialog().findViewById(R.id.pickuplayout)).getChildAt(0).performClick();
        Intent[] trip = new Intent[1];
        // The one-element array lets the lambda hand the found intent out; started consumes
        // entries, so the intent has to be kept on the first success and not asked for again.
        waitUntil("the trip screen", () -> (trip[0] = started(TripManualActivtiy.class)) != null);
        TripManualActivtiy manual = Robolectric.buildActivity(TripManualActivtiy.class, trip[0]).setup().get();
        idle();
        RecyclerView grid = manual.findViewById(R.id.recycler_view_stdent);
        // Each name must match a card's text exactly; only children laid out in the grid are
        // searched, and if two cards match, the later one is tapped.
        for (String name : present) {
            View card = null;
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (((TextView) grid.getChildAt(i).findViewById(R.id.each_stud_name_tv)).getText().toString().equals(name)) {
                    card = grid.getChildAt(i);
                }
            }
            assertNotNull(name, card);
            card.findViewById(R.id.toplayer).performClick();
            // The main looper is advanced after each tap so the tap's delayed work has run before
            // the next card is looked up.
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS); // a single tap
        }
        // Robolectric's media player plays a sound only when told how long it is
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // QrCode is built directly with the trip type extra, without waiting for the trip screen
        // to start it.
        Intent qr = new Intent(manual, QrCode.class);
        qr.putExtra("tripType", "Pick Up");
        screen = Robolectric.buildActivity(QrCode.class, qr).setup();
        return screen.get();
    }

    /** The next started activity of that class (others started before it are skipped), or null. */
    private Intent started(Class<?> cls) {
        // Intents of other classes are taken off the queue and dropped, so a later call can't find
        // them; the result is null once the queue is empty.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                return i;
            }
        }
        return null;
    }

    /**
     * The fragment now in the qrlayer container: the scanner, or QrWithoutInternet after a failed
     * check.
     */
    private static Fragment shown(QrCode qc) {
        return qc.getSupportFragmentManager().findFragmentById(R.id.qrlayer);
    }

    /**
     * Registers camera 0 as back-facing in Robolectric's camera shadow, so the scanner has a
     * camera to open.
     */
    private static void addBackCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    /** The preview surface comes up: the scanner opens the back camera, which is returned. */
    private static Camera cameraOf(NewQrFragment scanner) throws Exception {
        addBackCamera();
        // Calls surfaceCreated on every callback registered on the fake surface holder, which is
        // what makes the scanner open the camera.
        SurfaceHolder holder = scanner.camview.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(scanner.camview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The camera is a private field of the camera source and is read by reflection; the assert
        // fails with a message if surfaceCreated opened nothing.
        Field camera = scanner.cameraSource.getClass().getDeclaredField("camera");
        camera.setAccessible(true);
        assertNotNull("the camera is open", camera.get(scanner.cameraSource));
        return (Camera) camera.get(scanner.cameraSource);
    }

    /** An NV21 preview frame (640x480) showing a QR code of the text. */
    private static byte[] frame(String text) throws Exception {
        // The buffer is 640*480*3/2 = 460800 bytes: the first 307200 are the Y (brightness) plane
        // and the rest the interleaved chroma, left at 128 so the image has no colour.
        int w = 640, h = 480;
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 360, 360);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The 360x360 code is centred, (640-360)/2 = 140 across and (480-360)/2 = 60 down,
                // so pixel (140,60) is module (0,0); dark modules become black (0) and everything
                // else, margin included, white (255).
                int cx = x - 140, cy = y - 60;
                boolean dark = cx >= 0 && cy >= 0 && cx < 360 && cy < 360 && code.get(cx, cy);
                nv21[y * w + x] = (byte) (dark ? 0 : 255);
            }
        }
        return nv21;
    }

    /**
     * "0" stands for no check: it is returned when the server has no times for 501 at all, and the
     * tests compare against it in both cases.
     */
    private String qrCheckedAt() throws Exception {
        return server.store().tripTimes("501") == null ? "0" : server.store().tripTimes("501").getString("qr_checked_at");
    }

    @Test
    public void schoolCodeIsCheckedWithTheServerAndOpensTheSchoolScreen() throws Exception {
        // Two students boarded; the row counts at the end depend on this.
        QrCode qc = atSchool("Sara Alharbi", "Faisal Alqahtani");
        NewQrFragment scanner = (NewQrFragment) shown(qc);
        Camera camera = cameraOf(scanner);
        // One frame with the accepted code drives the whole success path, and the next three
        // assertions run without idling, so the beep, the camera release and the progress dialog
        // all happen inside the callback.
        shadowOf(camera).invokePreviewCallback(frame(SCHOOL_CODE));
        assertTrue("the beep", scanner.mediaPlayer.isPlaying());
        assertTrue("the camera is let go", shadowOf(camera).isReleased());
        assertTrue("ending the trip", scanner.authProgressDialog.isShowing());
        Intent[] next = new Intent[1];
        // The progress dialog stays up until the server answers; by the time the school screen
        // starts it is gone.
        waitUntil("the school screen", () -> (next[0] = started(SchoolLocationPopUpActivity.class)) != null);
        assertFalse(scanner.authProgressDialog.isShowing());
        // The school screen is started in a new task and the QR screen finishes itself.
        assertTrue((next[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(qc.isFinishing());
        assertNotEquals("0", qrCheckedAt());
        // the school screen takes the trip from the DB
        assertEquals(1, count("SELECT * FROM TRIP_TYPE WHERE TripType='Pick Up' AND RouteId='101'"));
        // Both boarded riders still have In_Status '1'.
        assertEquals(2, count("SELECT * FROM StudentLocationDetails WHERE In_Status='1'"));
    }

    @Test
    public void anotherCodeIsIgnoredScanningGoesOnAndRefreshOpensANewScanner() throws Exception {
        QrCode qc = atSchool("Sara Alharbi");
        NewQrFragment scanner = (NewQrFragment) shown(qc);
        Camera camera = cameraOf(scanner);
        // A valid QR code with different text, then an empty frame; neither may end the trip.
        shadowOf(camera).invokePreviewCallback(frame("SCHOOL-GATE-45"));
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]); // nothing in sight
        // After idling nothing has happened: no beep, no progress dialog was ever created, the
        // camera is still previewing, and the server recorded no check.
        idle();
        assertFalse(scanner.mediaPlayer.isPlaying());
        assertNull(scanner.authProgressDialog);
        assertTrue(shadowOf(camera).isPreviewing());
        assertNull(started(SchoolLocationPopUpActivity.class));
        assertEquals("0", qrCheckedAt());

        // Refresh starts a new QrCode carrying the same trip type.
        click(qc.getWindow().getDecorView(), R.id.refresh_btn);
        Intent refresh = started(QrCode.class);
        assertEquals("Pick Up", refresh.getStringExtra("tripType"));

        // The first scanner's camera is still previewing after refresh, so a frame on it still
        // completes the trip.
        shadowOf(camera).invokePreviewCallback(frame(SCHOOL_CODE));
        waitUntil("the school screen", () -> started(SchoolLocationPopUpActivity.class) != null);
        assertNotEquals("0", qrCheckedAt());
    }

    @Test
    public void withoutAnAnswerTheOfflineScreenMarksRidersOutAndRetryScansAgain() throws Exception {
        QrCode qc = atSchool("Sara Alharbi", "Faisal Alqahtani");
        Camera camera = cameraOf((NewQrFragment) shown(qc));
        // The port is kept so the server can come back at the same address the app uses once the
        // failed upload has happened.
        int port = URI.create(server.url()).getPort();
        server.stop();
        try {
            shadowOf(camera).invokePreviewCallback(frame(SCHOOL_CODE));
            // With the server down, the scanner is replaced by QrWithoutInternet in qrlayer and
            // the upload error is toasted.
            waitUntil("the offline screen", () -> shown(qc) instanceof QrWithoutInternet);
        } finally {
            server = SchoolServer.start(port);
        }
        assertEquals(qc.getString(R.string.error_upload_qr), ShadowToast.getTextOfLatestToast());
        assertNull(started(SchoolLocationPopUpActivity.class));
        // at school the boarded riders are out
        assertEquals(2, count("SELECT * FROM StudentLocationDetails WHERE In_Status='1' AND Out_Status='1' AND Out_Time!='0'"));
        assertEquals(2, count("SELECT * FROM CompleteAttendance WHERE Out_Status='1' AND out_time!='0'"));

        Dialog offline = latestDialog();
        assertTrue(offline.isShowing());
        // Retry closes the dialog and puts a new scanner in place; cameraOf has to open that
        // scanner's camera before a frame can reach it.
        offline.findViewById(R.id.retryBtn).performClick();
        idle();
        assertFalse(offline.isShowing());
        NewQrFragment again = (NewQrFragment) shown(qc);
        shadowOf(cameraOf(again)).invokePreviewCallback(frame(SCHOOL_CODE));
        waitUntil("the school screen", () -> started(SchoolLocationPopUpActivity.class) != null);
        assertNotEquals("0", qrCheckedAt());
    }

    @Test
    public void refusedCheckShowsTheAttendanceCodeAndIHaveUpdatedClosesTheTrip() throws Exception {
        QrCode qc = atSchool("Sara Alharbi", "Faisal Alqahtani");
        // the device's assignment is one the school's server doesn't know
        db().execSQL("UPDATE DriverRoute SET route_bus_ass_id=? WHERE route_id=?", new Object[] {"599", "101"});
        Camera camera = cameraOf((NewQrFragment) shown(qc));
        shadowOf(camera).invokePreviewCallback(frame(SCHOOL_CODE));
        waitUntil("the offline screen", () -> shown(qc) instanceof QrWithoutInternet);
        // A refused check leads to the same offline screen as an unreachable server.
        assertEquals("0", qrCheckedAt()); // nothing recorded for the trip

        // The student-list button opens a second dialog, which latestDialog then returns.
        latestDialog().findViewById(R.id.view_studlistBtn).performClick();
        idle();
        Dialog list = latestDialog();
        LinearLayout rows = list.findViewById(R.id.studentlistlayer);
        assertEquals(6, rows.getChildCount()); // five students, then the button
        String[] names = {"Sara Alharbi", "Faisal Alqahtani", "Noura Alotaibi", "Yousef Alshehri", "Lama Aldosari"};
        for (int i = 0; i < names.length; i++) {
            View card = rows.getChildAt(i);
            assertEquals(names[i], ((TextView) card.findViewById(R.id.stud_name1)).getText().toString());
            ImageView mark = card.findViewById(R.id.in_status1);
            // The first two students, the ones marked present, show a tick; the other three show a
            // cross.
            assertEquals(names[i], i < 2 ? R.mipmap.tick : R.mipmap.cross, shadowOf(mark.getDrawable()).getCreatedFromResId());
        }
        // the attendance QR code: assignment | pick-up | riders | in statuses | user types
        assertEquals("599|1|1001,1002|1,1|1,1", decodeQr(list.findViewById(R.id.qrimg)));

        // Index 5, the sixth child, is the button added after the five student cards.
        Button updated = (Button) rows.getChildAt(5);
        assertEquals(qc.getString(R.string.ihave_updated), updated.getText().toString());
        updated.performClick();
        // Pressing it records the trip as Completed for the server's date and empties the trip
        // tables; their counts are summed, so any leftover row fails the test.
        assertEquals(1, count("SELECT * FROM Trip_Status WHERE Date=? AND Trip_type='Pick Up' AND RouteId='101' AND Status='Completed'",
                server.store().today()));
        assertEquals(0, count("SELECT * FROM TRIP_TYPE") + count("SELECT * FROM StudentLocationDetails")
                + count("SELECT * FROM StudentAttendance") + count("SELECT * FROM ArrivalStatus"));
        assertTrue(qc.isFinishing());
    }

    @Test
    public void withNobodyBoardedTheOfflineListStillOpens() throws Exception {
        // No names are passed, so nobody is marked present before the scan.
        QrCode qc = atSchool();
        db().execSQL("UPDATE DriverRoute SET route_bus_ass_id=? WHERE route_id=?", new Object[] {"599", "101"});
        shadowOf(cameraOf((NewQrFragment) shown(qc))).invokePreviewCallback(frame(SCHOOL_CODE));
        waitUntil("the offline screen", () -> shown(qc) instanceof QrWithoutInternet);
        latestDialog().findViewById(R.id.view_studlistBtn).performClick();
        idle();
        Dialog list = latestDialog();
        assertEquals(6, ((LinearLayout) list.findViewById(R.id.studentlistlayer)).getChildCount());
        // The list still has its five cards and the button, but no code image is set.
        assertNull("no riders, no code", ((ImageView) list.findViewById(R.id.qrimg)).getDrawable());
    }

    @Test
    public void refreshKeepsTheScreenMarkedShownAndTheHiddenScannerLetsTheCameraGo() throws Exception {
        QrCode qc = atSchool();
        // atSchool's controller, kept before the refreshed screen is built.
        ActivityController<QrCode> old = screen;
        NewQrFragment scanner = (NewQrFragment) shown(qc);
        Camera camera = cameraOf(scanner);
        click(qc.getWindow().getDecorView(), R.id.refresh_btn);
        // The calls follow Android's order when switching screens: the old one is paused, the new
        // one created and resumed, then the old one stopped, so the old screen's stop runs while
        // the new one is in front.
        old.pause();
        Robolectric.buildActivity(QrCode.class, started(QrCode.class)).setup();
        old.stop();
        // The old screen's stop must not clear Config.QrPopped while the new QR screen is showing.
        assertTrue("a QR screen is in front", Config.QrPopped);
        // the hidden screen's surface goes, and with it the camera; back in front, it opens again
        for (SurfaceHolder.Callback callback : shadowOf(scanner.camview).getFakeSurfaceHolder().getCallbacks()) {
            // Destroying the old scanner's surface must release its camera; cameraOf then
            // recreates the surface and the scanner opens a fresh, unreleased camera.
            callback.surfaceDestroyed(scanner.camview.getHolder());
        }
        assertTrue("the camera is let go", shadowOf(camera).isReleased());
        assertFalse(shadowOf(cameraOf(scanner)).isReleased());
    }

    @Test
    public void theZxingScannerOpensTheCameraAgainWhenTheScreenComesBack() throws Exception {
        // Here QrCode is opened without a trip, and a QrFragment is swapped into qrlayer in place
        // of the screen's own scanner.
        addBackCamera();
        ActivityController<QrCode> host = Robolectric.buildActivity(QrCode.class,
                new Intent(app, QrCode.class).putExtra("tripType", "Pick Up")).setup();
        QrFragment scanner = new QrFragment();
        Bundle args = new Bundle();
        args.putString("tripType", "Pick Up");
        scanner.setArguments(args);
        host.get().getSupportFragmentManager().beginTransaction().replace(R.id.qrlayer, scanner).commitNow();
        // The scanner view is private in QrFragment, and the camera wrapper is declared in the
        // view's superclass, so both are read by reflection.
        Field view = QrFragment.class.getDeclaredField("zXingScannerView");
        view.setAccessible(true);
        Field camera = view.getType().getSuperclass().getDeclaredField("mCameraWrapper");
        camera.setAccessible(true);
        // The camera comes up asynchronously, hence waitUntil; stopping the host must drop the
        // wrapper and restarting it must bring it back.
        waitUntil("the camera", () -> open(camera, view, scanner));
        host.pause().stop();
        assertFalse(open(camera, view, scanner));
        host.start().resume();
        waitUntil("the camera again", () -> open(camera, view, scanner));
    }

    /**
     * Tells whether the scanner view holds a camera wrapper; the checked reflection exception
     * becomes an AssertionError so the method can be used inside waitUntil's lambda.
     */
    private static boolean open(Field camera, Field view, QrFragment scanner) {
        try {
            return camera.get(view.get(scanner)) != null;
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
