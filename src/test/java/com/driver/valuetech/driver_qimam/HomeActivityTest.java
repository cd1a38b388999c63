/*
 * Tests Home after a driver 1 Matrix login. It covers the start-up download of the academic year
 * and default students, the monthly refresh with its update prompt, and the drawer's logout,
 * language, app-mode, reset and help items. It also covers the breakdown report. Home stamps its
 * download with today's date under resetDate in the "datepref" preferences, and startHome waits on
 * that key. Password-guarded items go through the pop-up that password() fills. Drawer items are
 * chosen through the NavigationView menu, so no layout or swipe is needed.
 */
package com.driver.valuetech.driver_qimam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.driver.valuetech.driver_qimam.commonclass.PreferenceManager;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalDate;

public class HomeActivityTest extends AppTestCase {

    /**
     * Static so that startHome, which other test classes call, can read Home's cache date without
     * an instance.
     */
    static SharedPreferences datePref() {
        return ApplicationProvider.getApplicationContext().getSharedPreferences("datepref", Context.MODE_PRIVATE);
    }

    /** Logs in driver 1 (Matrix) and opens Home once its default students are stored. */
    private HomeActivity openHome() {
        logIn("0500000001", "pass1", true, "1212");
        return startHome();
    }

    /** Opens Home as the app does and waits for its default-student download (if any). */
    static HomeActivity startHome() {
        // If resetDate is already present the wait ends at once. So this only waits for a download
        // when the cache is new or was cleared.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitUntil("the default students", () -> datePref().contains("resetDate"));
        return home;
    }

    /** Opens the drawer from its icon and picks an item. */
    private static void drawer(HomeActivity home, int item) {
        // The drawer is opened from its icon first, as a driver would, before the menu item is
        // triggered.
        click(home.getWindow().getDecorView(), R.id.lang_settings);
        NavigationView nv = home.findViewById(R.id.nv);
        // performIdentifierAction returns true only when the app's item handler takes the
        // selection.
        assertTrue(nv.getMenu().performIdentifierAction(item, 0));
        idle();
    }

    /** Types into the password pop-up and submits it. */
    private static void password(String text) {
        Dialog d = latestDialog();
        // The pop-up must be the latest dialog, so this has to follow directly on the drawer item
        // that shows it.
        type(d.getWindow().getDecorView(), R.id.codeEdit, text);
        click(d.getWindow().getDecorView(), R.id.codeSubmit);
        idle();
    }

    private int defaults(String routeId) {
        // The route id is bound as an argument rather than placed inside the SQL.
        return count("SELECT * FROM DefaultStudentDetail WHERE route_id=?", routeId);
    }

    @Test
    public void startSavesYearAndDefaultStudentsAndPromptsForNewerVersion() throws Exception {
        HomeActivity home = openHome();
        // The academic year id comes from the seeded branch data on the server.
        assertEquals("7", new PreferenceManager(app).getAcademic_id());
        assertEquals(LocalDate.now().toString(), datePref().getString("resetDate", ""));
        // pick-up 101: five students, then the school; drop 102: the school, six students, home
        assertEquals(6, defaults("101"));
        assertEquals(8, defaults("102"));
        assertEquals(1, count("SELECT * FROM DefaultStudentDetail WHERE route_id='101' AND user_id='1001'"
                + " AND student_name='Sara Alharbi' AND latitude='24.7745' AND stop_number=1"));
        // Student 1006's drop-route row has latitude 0.00, as stored by the download.
        assertEquals(1, count("SELECT * FROM DefaultStudentDetail WHERE route_id='102' AND user_id='1006'"
                + " AND latitude='0.00'"));
        // Only a dialog carrying the update button counts, since some other dialog may be the
        // latest one.
        assertFalse("same version: no prompt", latestDialog() != null && latestDialog().findViewById(R.id.updatebtn) != null);
        home.finish();

        // 31 days later the cache is stale, and the server now has version 2
        datePref().edit().putString("resetDate", LocalDate.now().minusDays(31).toString()).commit();
        db().delete("DefaultStudentDetail", null, null);
        // The store's branch record is a private field, so reflection is used to raise its
        // version_code above the installed app's.
        Field branch = server.store().getClass().getDeclaredField("branch");
        branch.setAccessible(true);
        synchronized (server.store()) {
            ((JSONObject) branch.get(server.store())).put("version_code", "2");
        }
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The prompt and the new download finish independently, so each gets its own wait.
        waitUntil("the update prompt", () -> latestDialog() != null && latestDialog().findViewById(R.id.updatebtn) != null);
        waitUntil("the new download", () -> LocalDate.now().toString().equals(datePref().getString("resetDate", "")));
        // 14 rows are the 6 of route 101 plus the 8 of route 102, refetched after the table was
        // emptied.
        assertEquals(14, count("SELECT * FROM DefaultStudentDetail"));
        click(latestDialog().getWindow().getDecorView(), R.id.updatebtn);
        // The update button opens a market: URI for the app's own package.
        assertEquals("market://details?id=com.driver.valuetech.driver_qimam", nextActivity(home).getDataString());
    }

    @Test
    public void logoutNeedsThePassword() {
        HomeActivity home = openHome();
        drawer(home, R.id.mlogout_item);
        // A wrong password shows a toast, and the login row and the activity both stay.
        password("4321");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("SELECT * FROM DRIVER_LOGIN"));
        assertFalse(home.isFinishing());

        drawer(home, R.id.mlogout_item);
        password("1234");
        // The right password deletes the driver row and resetDate, so the next Home start
        // downloads the students again.
        assertEquals(0, count("SELECT * FROM DRIVER_LOGIN"));
        assertFalse(datePref().contains("resetDate"));
        assertTrue(home.isFinishing());
    }

    @Test
    public void languageChangeRestartsHomeWithArabicNames() {
        HomeActivity home = openHome();
        drawer(home, R.id.lang_item);
        // Choosing Arabic stores 'ar', clears the cache date and restarts Home.
        latestDialog().findViewById(R.id.arabCheck).performClick();
        assertEquals(1, count("SELECT * FROM language WHERE selected_language='ar'"));
        assertFalse(datePref().contains("resetDate"));
        assertTrue(home.isFinishing());
        assertEquals(HomeActivity.class.getName(), nextActivity(home).getComponent().getClassName());
        // resetDate was cleared, so startHome really waits for the download in the new language.
        startHome();
        // Both rows of student 1001, one per route, now carry the name given in this escaped
        // string.
        assertEquals(2, count("SELECT * FROM DefaultStudentDetail WHERE user_id='1001' AND student_name=?", "\u0633\u0627\u0631\u0629 \u0627\u0644\u062d\u0631\u0628\u064a"));
    }

    @Test
    public void appModeChangeNeedsTheModePassword() {
        HomeActivity home = openHome();
        drawer(home, R.id.appconfig_item);
        Dialog d = latestDialog();
        // Picking Navigation reveals the password field that guards the mode change.
        d.findViewById(R.id.navCheck).performClick();
        EditText pw = d.findViewById(R.id.passwordedtInSelect);
        assertEquals(View.VISIBLE, pw.getVisibility());
        d.findViewById(R.id.submitin_selectApp).performClick();
        assertEquals("Please enter the password.", String.valueOf(pw.getError()));
        // 1212 is the password logIn uses for Matrix, and it is refused for Navigation; the mode
        // stays Matrix.
        pw.setText("1212");
        d.findViewById(R.id.submitin_selectApp).performClick();
        assertEquals("Wrong password", String.valueOf(pw.getError()));
        assertEquals("Matrix", mode());
        // 3434 is the Navigation password: the stored mode switches and the dialog closes.
        pw.setText("3434");
        d.findViewById(R.id.submitin_selectApp).performClick();
        idle();
        assertEquals("Navigation", mode());
        assertFalse(d.isShowing());
    }

    @Test
    public void resetWithThePasswordClearsTheServersDayAndReloads() {
        // Starting a trip here needs the overlay permission granted in the shadow settings.
        ShadowSettings.setCanDrawOverlays(true);
        HomeActivity home = openHome();
        click(home.getWindow().getDecorView(), R.id.startBtn);
        ((ViewGroup) latestDialog().findViewById(R.id.pickuplayout)).getChildAt(0).performClick();
        // The lambda needs an effectively final reference, and home is reassigned below.
        HomeActivity starting = home;
        waitUntil("the trip screen", () -> starting.isFinishing());
        assertTrue(server.store().tripTimes("501") != null);

        home = startHome();
        drawer(home, R.id.reset_item);
        // A wrong password leaves the server's trip times as they were.
        password("4321");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertTrue(server.store().tripTimes("501") != null);

        // The key is removed so that its reappearance with today's date shows the reset reloaded
        // the students.
        datePref().edit().remove("resetDate").commit();
        drawer(home, R.id.reset_item);
        password("1234");
        HomeActivity resetting = home;
        waitUntil("the reset", () -> resetting.isFinishing());
        // The reset clears the server's trip times for trip 501 and restarts Home.
        assertNull(server.store().tripTimes("501"));
        assertEquals(LocalDate.now().toString(), datePref().getString("resetDate", ""));
        assertEquals(14, count("SELECT * FROM DefaultStudentDetail"));
        assertEquals(HomeActivity.class.getName(), nextActivity(home).getComponent().getClassName());
    }

    @Test
    public void helpOpensTheHelpdeskPage() {
        HomeActivity home = openHome();
        drawer(home, R.id.help_item);
        Intent help = nextActivity(home);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // The help item starts a VIEW intent for the configured page, not one of the app's own
        // screens.
        assertEquals("https://helpdesk.example/", help.getDataString());
    }

    @Test
    public void breakdownIsReportedAfterConfirmation() throws Exception {
        HomeActivity home = openHome();
        click(home.getWindow().getDecorView(), R.id.breakdown);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, server.store().records("breakdowns").length());

        click(home.getWindow().getDecorView(), R.id.breakdown);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The report goes over the network, so the test waits for the success toast.
        waitUntil("the report", () -> "Breakdown reported".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject report = server.store().records("breakdowns").getJSONObject(0);
        // The driver, bus and branch ids are those of seeded driver 1.
        assertEquals("1", report.getString("driver_id"));
        assertEquals("11", report.getString("bus_id"));
        assertEquals("2", report.getString("status"));
        assertEquals("44", report.getString("branch_id"));
    }

    private String mode() {
        // The mode is stored as "Matrix" or "Navigation" under AppSetting; null means none has
        // been chosen.
        return app.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).getString("AppSetting", null);
    }

}
