/*
 * Tests the login screen. On the first run a language pop-up is shown. A full login stores the
 * driver, its routes, the gate's QR value and the app mode, then starts Home. Login is refused for
 * empty fields, a missing push token, wrong credentials and no network. The mode dialog checks its
 * own password. Started activities are read from the application's shadow queue, and reading
 * consumes them, so the order of checks matters.
 */
package com.driver.valuetech.driver_qimam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestCase {

    /**
     * Takes intents off the queue up to and including the first one for cls. Earlier ones are
     * thrown away, and null comes back once the queue is empty.
     */
    private static Intent startedActivity(Context app, Class<?> cls) {
        Intent next;
        while ((next = shadowOf((android.app.Application) app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    private static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert has been shown; otherwise the message of the latest one, even if it
        // has been dismissed.
        return alert == null ? null : shadowOf(alert).getMessage().toString();
    }

    private LoginActivity loginScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The pop-up shows only while no language is stored. Picking English makes the activity
        // restart itself, so a new instance is built for the test to use.
        View english = latestDialog().findViewById(R.id.engCheck);
        if (english != null && latestDialog().isShowing()) {
            english.performClick();
            login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        }
        return login;
    }

    private void submit(LoginActivity login, String mobile, String password) {
        View root = login.getWindow().getDecorView();
        type(root, R.id.edtMobileInUsrLogin, mobile);
        type(root, R.id.edtPasswordInUsrLogin, password);
        click(root, R.id.btnSubmitInUserLogin);
        // idle runs the click's posted work so that any alert or toast exists before the
        // assertions.
        idle();
    }

    @Test
    public void languageChoiceIsStoredAndLoginComesBack() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Dialog popup = latestDialog();
        assertTrue(popup.isShowing());
        // Picking Arabic stores the language and makes the login screen finish and start itself
        // again.
        popup.findViewById(R.id.arabCheck).performClick();
        assertEquals(1, count("SELECT * FROM language WHERE selected_language='ar'"));
        assertTrue(login.isFinishing());
        assertNotNull(startedActivity(app, LoginActivity.class));
        // the next start doesn't ask again
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void loginStoresDriverRoutesAndModeThenOpensHome() throws Exception {
        logIn("0500000001", "pass1", true, "1212");
        assertEquals(1, count("SELECT * FROM DRIVER_LOGIN WHERE DRIVER_ID='1' AND SPEEDLIMIT='60'"));
        // Driver 1's two route assignments, 501 and 502, are stored locally.
        assertEquals(2, count("SELECT * FROM DriverRoute WHERE route_bus_ass_id IN ('501','502')"));
        // The gate's QR value is kept in AppPassword preferences, for later comparison with a
        // scanned code.
        assertEquals("SCHOOL-GATE-44", app.getSharedPreferences("AppPassword", Context.MODE_PRIVATE).getString("QRCode", null));
        assertEquals("Matrix", app.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).getString("AppSetting", null));
        assertNotNull("Home started", startedActivity(app, HomeActivity.class));
        // the push token of this install reached the server with the login
        JSONObject driver = server.store().driver("1");
        // The token sent with the login is the one FirebaseInstanceId reports for this install.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), driver.getString("gcm_id"));
        // once logged in, the launcher goes straight to Home
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With a DRIVER_LOGIN row present, the login screen finishes at once and starts Home.
        assertTrue(again.isFinishing());
        assertNotNull(startedActivity(app, HomeActivity.class));
    }

    @Test
    public void loginRefusesEmptyFieldsMissingTokenWrongCredentialsAndOffline() throws Exception {
        LoginActivity login = loginScreen();
        // Each missing-field case gives its own alert: both empty, mobile empty, password empty.
        submit(login, "", "");
        assertEquals(login.getString(R.string.enter_usn_pass), alertMessage());
        submit(login, "", "pass1");
        assertEquals(login.getString(R.string.enter_mobile_no), alertMessage());
        submit(login, "0500000001", "");
        assertEquals(login.getString(R.string.enter_password), alertMessage());

        // no push token yet: the token is fetched and nothing is sent
        submit(login, "0500000001", "wrong");
        // The first submit with valid fields has no push token yet. The app starts fetching one
        // and shows a toast, and nothing reaches the server.
        assertEquals(login.getString(R.string.no_gcm), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.store().records("attendance").length());
        assertTrue(!server.store().driver("1").has("gcm_id") || server.store().driver("1").isNull("gcm_id")
                || server.store().driver("1").getString("gcm_id").isEmpty());

        // wrong password: the server answers "2"
        click(login.getWindow().getDecorView(), R.id.btnSubmitInUserLogin);
        waitUntil("the invalid-credentials alert", () -> login.getString(R.string.re_enter_credentials).equals(alertMessage()));
        assertEquals(0, count("SELECT * FROM DRIVER_LOGIN"));

        // offline
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app refuses before making any request, even with the right
        // password.
        shadowOf(cm).setActiveNetworkInfo(null);
        submit(login, "0500000001", "pass1");
        assertEquals(login.getString(R.string.no_internet), alertMessage());
        assertEquals(0, count("SELECT * FROM DRIVER_LOGIN"));
    }

    @Test
    public void appModeNeedsItsPassword() {
        LoginActivity login = loginScreen();
        // As in logIn, the first submit only fetches the push token and the second one sends the
        // login.
        submit(login, "0500000002", "pass2");
        submit(login, "0500000002", "pass2");
        waitUntil("the app mode dialog", () -> latestDialog() != null && latestDialog().findViewById(R.id.navCheck) != null);
        Dialog mode = latestDialog();
        EditText password = mode.findViewById(R.id.passwordedtInSelect);
        mode.findViewById(R.id.navCheck).performClick();
        assertEquals(View.VISIBLE, password.getVisibility());
        mode.findViewById(R.id.submitin_selectApp).performClick();
        // An empty password gets an error on the field and the dialog stays.
        assertEquals(login.getString(R.string.enter_password), password.getError().toString());
        password.setText("5656"); // the Matrix password doesn't open Navigation
        mode.findViewById(R.id.submitin_selectApp).performClick();
        assertEquals(login.getString(R.string.wrong_password), password.getError().toString());
        assertTrue(mode.isShowing());
        assertNull(startedActivity(app, HomeActivity.class));
        // 7878 is driver 2's Navigation password: the mode is stored and Home starts.
        password.setText("7878");
        mode.findViewById(R.id.submitin_selectApp).performClick();
        assertEquals("Navigation", app.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).getString("AppSetting", null));
        assertNotNull(startedActivity(app, HomeActivity.class));
    }
}
