/*
 * Robolectric tests for the screen where a driver pins a student's home on the map. The driver is
 * logged in, the screen is opened from Home through the intent Home sends, and the test checks how
 * the student field is validated. A student is picked through the route spinner and the
 * autocomplete list, the map camera is moved, and the confirmation dialog is answered. The checks
 * then look at what reached the fake server and the local database. Helper methods seed the
 * device's last position, obtain the GoogleMap from its fragment and feed the permission callback,
 * so the last two tests can grant location after the map has loaded or before it starts.
 */
package com.driver.valuetech.driver_qimam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SetStudentLocationTest extends AppTestCase {

    @Test
    public void studentLocationSetFromTheMapCentreReachesTheServer() throws Exception {
        logIn("0500000001", "pass1", true, "1212");
        // The GPS fix is seeded before Home starts, so it is already in place when the location
        // screen asks for a starting point.
        lastKnownLocation();
        HomeActivity home = HomeActivityTest.startHome();
        click(home.getWindow().getDecorView(), R.id.addstudlocbtn);
        // Home finishes when it hands over, and the intent it started builds the screen, so any
        // extras Home put in it carry over.
        assertTrue(home.isFinishing());
        SetStudentLocationActivity screen = Robolectric.buildActivity(SetStudentLocationActivity.class,
                nextActivity(home)).setup().get();
        idle();
        GoogleMap map = mapOf(screen);
        // the camera starts at the device's last position
        assertEquals(24.7630, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(17f, map.getCameraPosition().zoom, 0f);

        AutoCompleteTextView student = screen.findViewById(R.id.selectstudenttv);
        click(screen.getWindow().getDecorView(), R.id.btnsubmitlocation);
        // An empty submit writes the warning into the field's own text in red, not into its error.
        assertEquals("Kindly Enter Student Name", student.getText().toString());
        assertEquals(Color.RED, student.getCurrentTextColor());
        student.setText("Hamad");
        click(screen.getWindow().getDecorView(), R.id.btnsubmitlocation);
        // Free text is refused through setError until a suggestion has been completed, even if the
        // text is a real name.
        assertEquals("Kindly Select Student from given selection", String.valueOf(student.getError()));

        // drop route 102 holds 1006, who has no location yet
        pickHamad(screen, student);
        // A completed pick fills the field as id, two spaces, a dash, two spaces, then the full
        // name.
        assertEquals("1006  -  Hamad Alanazi", student.getText().toString());
        // the driver pans the map to the student's door
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(24.7612, 46.6503)));
        idle();

        click(screen.getWindow().getDecorView(), R.id.btnsubmitlocation);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancelling the dialog sends nothing, so the server's location_updates list stays empty.
        assertEquals(0, server.store().records("location_updates").length());
        click(screen.getWindow().getDecorView(), R.id.btnsubmitlocation);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The update arrives asynchronously, so the test polls for the success toast before it
        // reads the server.
        waitUntil("the update", () -> "Location Changed".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject s = server.store().student("1006");
        // The server keeps the coordinates as strings equal to the panned target, and the
        // longitude key is spelled "langitude".
        assertEquals("24.7612", s.getString("latitude"));
        assertEquals("46.6503", s.getString("langitude"));
        // The driver name sent with the update comes from the logged-in driver's account.
        assertEquals("Khalid Saleh", server.store().records("location_updates").getJSONObject(0).getString("driver_name"));
        assertTrue(screen.isFinishing());
        Intent back = nextActivity(screen);
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());

        // Home downloads the route again, now with 1006's stop
        assertFalse(HomeActivityTest.datePref().contains("resetDate"));
        HomeActivityTest.startHome();
        // Exactly one local row has to carry both new coordinates for 1006.
        assertEquals(1, count("SELECT * FROM DefaultStudentDetail WHERE user_id='1006' AND latitude='24.7612'"
                + " AND langitude='46.6503'"));
    }

    /** The device's last known position, where the map starts. */
    private void lastKnownLocation() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(24.7630);
        here.setLongitude(46.6490);
        here.setTime(System.currentTimeMillis());
        // The shadow LocationManager returns this fix for the GPS provider as its last known
        // location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** The driver picks drop route 102 and Hamad (1006) from the list the typed id suggests. */
    private static void pickHamad(SetStudentLocationActivity screen, AutoCompleteTextView student) {
        ((Spinner) screen.findViewById(R.id.spn_for_routes3)).setSelection(2);
        // The spinner change has to settle so the chosen route's students back the autocomplete
        // before any text is typed.
        idle();
        student.setText("1006");
        // Filtering runs off the typing call, so the test waits until the id narrows the list to
        // the single match.
        waitUntil("the suggestion", () -> student.getAdapter().getCount() == 1);
        student.showDropDown();
        idle();
        student.setListSelection(0);
        // performCompletion on row 0 commits the suggestion as a pick, which is the only kind of
        // entry submit accepts.
        student.performCompletion();
    }

    /**
     * The same two permissions are denied and granted as a pair.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /** The driver allows the location in the permission dialog. */
    private void grantLocation(SetStudentLocationActivity screen) {
        shadowOf(app).grantPermissions(LOCATION);
        // The system dialog is skipped: the app is granted the permissions, then the activity's
        // callback receives the same request code with both results granted.
        screen.onRequestPermissionsResult(SetStudentLocationActivity.MY_PERMISSIONS_REQUEST_LOCATION, LOCATION,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    }

    private static GoogleMap mapOf(SetStudentLocationActivity screen) {
        // A one-slot array lets the callback lambda hand the map out, and the method returns null
        // if the callback has not run by the idle.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    @Test
    public void locationAllowedAfterTheMapLoadedStillSetsOnlyAPickedStudentsPlace() throws Exception {
        logIn("0500000001", "pass1", true, "1212");
        HomeActivity home = HomeActivityTest.startHome();
        click(home.getWindow().getDecorView(), R.id.addstudlocbtn);
        // Permissions are denied before the screen is built, so it starts without location access.
        shadowOf(app).denyPermissions(LOCATION); // a first run: not yet allowed
        SetStudentLocationActivity screen = Robolectric.buildActivity(SetStudentLocationActivity.class,
                nextActivity(home)).setup().get();
        GoogleMap map = mapOf(screen);
        // Location is allowed only after the map has been obtained.
        grantLocation(screen);
        idle();

        AutoCompleteTextView student = screen.findViewById(R.id.selectstudenttv);
        // Text that looks like a name but was not completed must still be refused.
        student.setText("Hamad - Alanazi"); // typed, not picked
        click(screen.getWindow().getDecorView(), R.id.btnsubmitlocation);
        assertEquals("Kindly Select Student from given selection", String.valueOf(student.getError()));

        pickHamad(screen, student);
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(24.7612, 46.6503)));
        idle();
        click(screen.getWindow().getDecorView(), R.id.btnsubmitlocation);
        // Clearing earlier toasts lets the wait below see only the toast from this confirmation.
        ShadowToast.reset();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the update", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Location Changed", ShadowToast.getTextOfLatestToast());
        assertEquals("24.7612", server.store().student("1006").getString("latitude"));
    }

    @Test
    public void locationAllowedBeforeTheMapLoadsIsUsedOnceItLoads() {
        lastKnownLocation();
        shadowOf(app).denyPermissions(LOCATION);
        // Only onCreate runs here, so the grant below arrives before the screen has started.
        ActivityController<SetStudentLocationActivity> screen = Robolectric.buildActivity(SetStudentLocationActivity.class).create();
        grantLocation(screen.get());
        screen.start().resume();
        // Once started, the map is centred on the seeded last position, 24.7630.
        assertEquals(24.7630, mapOf(screen.get()).getCameraPosition().target.latitude, 1e-9);
    }
}
