package com.driver.valuetech.driver_qimam;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start (README): the school server stand-in in-process, then the launcher screen
 * (LoginActivity) as a fresh install shows it: its visible texts on the console and a PNG of each
 * window under target/screenshots on x86-64. Kept out of the normal test run.
 */
@RunWith(AppStart.Runner.class)
public class AppStart extends AppTestCase {

    /** Native graphics (for the PNGs) on x86-64 only; elsewhere Robolectric's default graphics, as the tests use. */
    static final boolean NATIVE_GRAPHICS = System.getProperty("os.arch").matches("amd64|x86_64");

    /** Robolectric with native graphics on x86-64, else its default (legacy) graphics. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> test) throws InitializationError {
            super(test);
        }

        static {
            if (NATIVE_GRAPHICS) {
                System.setProperty("robolectric.graphicsMode", "NATIVE");
            }
        }
    }

    @Test
    public void start() throws Exception {
        System.out.println("school server: " + server.url());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        show("login", login.getWindow().getDecorView());
        Dialog dialog = latestDialog();
        if (dialog != null && dialog.isShowing()) {
            show("login-dialog", dialog.getWindow().getDecorView());
        }
    }

    private static void show(String name, View window) throws Exception {
        System.out.println("== " + name);
        printTexts(window);
        if (!NATIVE_GRAPHICS) {
            System.out.println("no screenshot on " + System.getProperty("os.arch") + ": native graphics are used on x86-64 only");
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        System.out.println("screenshot " + out.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                System.out.println("  " + text.getText());
            } else if (text.getHint() != null) {
                System.out.println("  [" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
