package com.driver.valuetech.driver_qimam;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.test.core.app.ApplicationProvider;

import com.driver.valuetech.driver_qimam.DB.DatabaseAdapter;
import com.driver.valuetech.driver_qimam.commonclass.Config;

import com.google.firebase.provider.FirebaseInitProvider;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.function.BooleanSupplier;

import schoolserver.SchoolServer;

/**
 * Runs the app in Robolectric against the school server stand-in, started once in-process on a
 * free port and reloaded from its seed before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    static SchoolServer server;

    protected Application app;

    @Before
    public void startServer() {
        if (server == null) {
            server = SchoolServer.start(0);
            System.setProperty("school.server", server.url());
        }
        server.reset();
        app = ApplicationProvider.getApplicationContext();
        // Android creates the manifest's providers when the app's process starts; Robolectric doesn't
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        Robolectric.setupContentProvider(PicassoProvider.class);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the app's trip state lives in static fields, which outlive a test
        Config.CurrentLat = "";
        Config.CurrentLong = "";
        Config.PreviousLat = "";
        Config.Current_Student = 0;
        Config.ScreenType = "";
        Config.GoogleMapScreen = "";
        Config.School_Location = "";
        Config.Skippedid = "";
        Config.AttendancePopped = false;
    }

    /** Runs the main looper and waits for background work until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected SQLiteDatabase db() {
        return new DatabaseAdapter(app).getWritableDatabase();
    }

    protected int count(String sql, String... args) {
        try (Cursor c = db().rawQuery(sql, args)) {
            return c.getCount();
        }
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    protected static void click(View root, int id) {
        assertTrue(root.findViewById(id).performClick());
    }

    /** The text of the QR code an ImageView shows. */
    protected static String decodeQr(ImageView image) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    protected static Intent nextActivity(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Logs in as a seeded driver the way the driver does: language English, mobile and password,
     * a second tap once the push token is fetched, then the app mode with its password.
     */
    protected void logIn(String mobile, String password, boolean matrix, String modePassword) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // the language pop-up, found among the dialogs shown (a late dialog may sit above it)
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && shown.findViewById(R.id.engCheck) != null) {
                shown.findViewById(R.id.engCheck).performClick();
            }
        }
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login.getWindow().getDecorView(), R.id.edtMobileInUsrLogin, mobile);
        type(login.getWindow().getDecorView(), R.id.edtPasswordInUsrLogin, password);
        click(login.getWindow().getDecorView(), R.id.btnSubmitInUserLogin);
        click(login.getWindow().getDecorView(), R.id.btnSubmitInUserLogin);
        waitUntil("the app mode dialog", () -> {
            Dialog d = latestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.matCheck) != null;
        });
        Dialog mode = latestDialog();
        mode.findViewById(matrix ? R.id.matCheck : R.id.navCheck).performClick();
        ((EditText) mode.findViewById(R.id.passwordedtInSelect)).setText(modePassword);
        mode.findViewById(R.id.submitin_selectApp).performClick();
        idle();
    }
}
