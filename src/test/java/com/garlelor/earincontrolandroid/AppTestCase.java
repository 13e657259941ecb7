/*
 * Gives every test the state of a fresh process. Before each test, the app's singletons and cached
 * statics are cleared by reflection, the connection topology is set back to mono and Bluetooth is
 * switched on. connect and idleUntil let tests drain the main looper until an asynchronous result
 * arrives, polling every 10 ms under a wall-clock timeout.
 */
package com.garlelor.earincontrolandroid;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.garlelor.earincontrolandroid.communication.garlelor.GarlelorCommunicationController;
import com.garlelor.earincontrolandroid.communication.garlelor.GarlelorScanController;
import com.garlelor.earincontrolandroid.models.UserInfo;
import com.garlelor.earincontrolandroid.stubs.FakeEarbuds;
import com.garlelor.earincontrolandroid.ui.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: each test starts as a fresh process would, with Bluetooth on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void freshProcess() throws Exception {
        // Robolectric builds a new application for every test but keeps the app's own statics.
        setStatic(Manager.class, "sharedManager", null);
        // Cleared like sharedManager, so no scan or communication controller carries over from an
        // earlier test.
        setStatic(GarlelorCommunicationController.class, "singletonController", null);
        setStatic(GarlelorScanController.class, "singletonController", null);
        // Cleared so that receivers registered in an earlier test are dropped and the instance is
        // built for this test's application.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(MainActivity.class, "balanceBounds", null);
        // Reset by direct assignment because the field is public and a test may change it.
        MainActivity.connectionTopology = MainActivity.GarlelorConnectionTopologyType.GarlelorConnectionTopologyMono;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Advertises the buds, keeps their serial as the chosen pair and waits until the app has
     * connected to them; returns the UserInfo the connected broadcast carried.
     */
    protected static UserInfo connect(FakeEarbuds buds, String serial) throws Exception {
        // A one-element array lets the anonymous receiver hand back the UserInfo. It stays null
        // until the connected broadcast arrives.
        final UserInfo[] connected = new UserInfo[1];
        // The receiver is registered before advertising and setting the serial, so even a
        // connection that completes at once is recorded.
        LocalBroadcastManager.getInstance(GarlelorControlApplication.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                connected[0] = intent.getParcelableExtra(GarlelorCommunicationController.INTENT_EXTRAS_USER_INFO);
            }
        }, new IntentFilter(GarlelorCommunicationController.INTENT_ACTION_BLE_CONNECTED));
        buds.advertise();
        Manager.getSharedManager().setSerialNumber(serial);
        // Ten seconds covers the whole scan, connection and handshake.
        idleUntil("the pair connected", () -> connected[0] != null, 10000);
        return connected[0];
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The target is null because only static fields are set.
        field.set(null, value);
    }

    /**
     * Runs the main looper until the condition holds, failing after timeoutMillis.
     */
    protected static void idleUntil(String what, Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is checked before the timeout, so a condition that already holds returns
        // without failing.
        while (!condition.call()) {
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last drain runs callbacks posted by whatever made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
