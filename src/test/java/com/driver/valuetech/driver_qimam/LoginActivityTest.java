package com.driver.valuetech.driver_qimam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestCase {

    @Test
    public void loginStoresDriverRoutesAndModeThenOpensHome() {
        logIn("0500000001", "pass1", true, "1212");
        assertEquals(1, count("SELECT * FROM language WHERE selected_language='en'"));
        assertEquals(1, count("SELECT * FROM DRIVER_LOGIN WHERE DRIVER_ID='1'"));
        assertEquals(2, count("SELECT * FROM DriverRoute"));
        assertEquals("1212", app.getSharedPreferences("AppPassword", Context.MODE_PRIVATE).getString("appPassword", null));
        assertEquals("Matrix", app.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).getString("AppSetting", null));
        Intent next = shadowOf(app).getNextStartedActivity();
        while (next != null && !HomeActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("Home started", next);
    }
}
