/*
 * Runs one launcher start of the app inside a single Robolectric test, called from main, while a
 * FakeEarbuds pair advertises. It then prints the screen that was opened, the texts on the main
 * screen and whether the pair connected. JUnitCore creates the test class itself, so the optional
 * serial reaches the test through a system property. When a serial is given, the first-run flag is
 * stored as false and the serial is set before MainActivity is built. The main looper is then
 * drained for eight seconds.
 */
package com.garlelor.earincontrolandroid.start;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlelor.earincontrolandroid.GarlelorControlApplication;
import com.garlelor.earincontrolandroid.Manager;
import com.garlelor.earincontrolandroid.stubs.FakeEarbuds;
import com.garlelor.earincontrolandroid.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way the launcher does, under Robolectric, with Bluetooth on and the earbuds'
 * stand-in advertising; prints what the screen shows and whether the pair connected.
 * Argument: the serial number of the pair chosen earlier (optional; the stand-in's is 123456).
 */
public class AppStart {

    /**
     * Carries the serial from main into the test instance that JUnitCore builds.
     */
    private static final String SERIAL_PROPERTY = "appstart.serial";
    private static final long RUN_MILLIS = 8000;

    public static void main(String[] args) {
        // Set before Robolectric loads, so the run uses the regular Android jars rather than
        // pre-instrumented ones.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        if (args.length > 0) {
            System.setProperty(SERIAL_PROPERTY, args[0]);
        }
        Result result = JUnitCore.runClasses(Run.class);
        if (!result.wasSuccessful()) {
            System.out.println(result.getFailures());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() throws Exception {
            // Bluetooth is switched on through the shadow adapter before the app starts, so the
            // app finds it enabled at launch.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            FakeEarbuds buds = new FakeEarbuds("00:11:22:33:44:55", "Garlelor L", "123456", true);
            buds.advertise();

            String serial = System.getProperty(SERIAL_PROPERTY);
            if (serial != null) {
                // Both settings are written before the activity is built, so they are already in
                // place when it starts.
                GarlelorControlApplication.getInstance().getSharedPreferences("com.garlelor.earincontrolandroid", 0)
                        .edit().putBoolean("firstrun", false).commit();
                Manager.getSharedManager().setSerialNumber(serial);
            }

            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(GarlelorControlApplication.getInstance(), MainActivity.class);
            Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

            // Waits on wall-clock time and drains the main looper every 10 ms so that posted
            // callbacks and Bluetooth results run. RUN_MILLIS bounds the whole run to 8 s.
            long end = System.currentTimeMillis() + RUN_MILLIS;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }

            // Prints the short class name of a started activity if the main screen moved on;
            // otherwise it prints "main screen".
            Intent next = shadowOf(main).getNextStartedActivity();
            System.out.println("Screen: " + (next != null ? next.getComponent().getShortClassName() : "main screen"));
            if (!main.isFinishing()) {
                StringBuilder texts = new StringBuilder();
                collectTexts(main.getWindow().getDecorView(), texts);
                System.out.println("Main screen shows:" + texts);
            }
            // The pair counts as connected when the controller holds a connected communicator.
            boolean connected = Manager.getSharedManager().getGarlelorCommunicationController().getConnectedCommunicator() != null;
            System.out.println("Pair connected: " + connected + (connected ? " (" + buds.getName() + ")" : ""));
            System.out.println("Buds received: " + buds.received());
        }

        /**
         * Walks the view tree depth first and appends each non-empty TextView text in brackets.
         * Children of every ViewGroup are visited as well.
         */
        private static void collectTexts(View view, StringBuilder texts) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.append(" [").append(((TextView) view).getText()).append(']');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    collectTexts(((ViewGroup) view).getChildAt(i), texts);
                }
            }
        }
    }
}
