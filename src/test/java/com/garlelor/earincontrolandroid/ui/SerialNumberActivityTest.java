/*
 * Robolectric tests of serial number entry in its two modes: onboarding, chosen by the
 * isOnboarding extra, committed with the keyboard's Done key and offering help and skip; and
 * change mode, prefilled and committed with OK. In both, a blank entry shows the Invalid serial
 * number toast and keeps the screen open, while a valid one is stored through Manager.
 */
package com.garlelor.earincontrolandroid.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.garlelor.earincontrolandroid.AppTestCase;
import com.garlelor.earincontrolandroid.Manager;
import com.garlelor.earincontrolandroid.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SerialNumberActivityTest extends AppTestCase {

    private static SerialNumberActivity onboarding() {
        Intent intent = new Intent().putExtra("isOnboarding", true);
        return Robolectric.buildActivity(SerialNumberActivity.class, intent).setup().get();
    }

    /**
     * onEditorAction with IME_ACTION_DONE runs the field's editor action listener as the soft
     * keyboard's Done key would.
     */
    private static void typeAndPressDone(SerialNumberActivity activity, String serial) {
        EditText field = (EditText) activity.findViewById(R.id.txtSerialNumber);
        field.setText(serial);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Counts the scan callbacks registered in the scanner's shadow, so a newly started scan shows
     * as one more.
     */
    private static int scanCount() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size();
    }

    @Test
    public void onboardingRefusesABlankSerialAndKeepsAValidOneAcrossARestart() throws Exception {
        SerialNumberActivity activity = onboarding();
        // Two spaces count as blank: nothing is stored and the screen stays.
        typeAndPressDone(activity, "  ");
        assertEquals("Invalid serial number", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(Manager.getSharedManager().getSerialNumber());

        typeAndPressDone(activity, "AB1234");
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // A new process starts with the kept serial and looks for that pair
        int scans = scanCount();
        freshProcess();
        assertEquals("AB1234", Manager.getSharedManager().getSerialNumber());
        // Compared with the count taken before the restart, since scans begun earlier in the test
        // may still be registered.
        assertEquals(scans + 1, scanCount());
    }

    @Test
    public void onboardingHelpAndSkip() {
        SerialNumberActivity activity = onboarding();
        activity.OnHelpClick(null);
        assertEquals(SerialNumberHelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.OnSkipClick(null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Skipping reaches the main screen without storing a serial.
        assertNull(Manager.getSharedManager().getSerialNumber());
    }

    @Test
    public void changeModeIsPrefilledAndOkValidates() {
        Manager.getSharedManager().setSerialNumber("OLD1");
        // No isOnboarding extra: change mode, prefilled with the kept OLD1.
        SerialNumberActivity activity = Robolectric.buildActivity(SerialNumberActivity.class).setup().get();
        EditText field = (EditText) activity.findViewById(R.id.txtSerialNumber);
        assertEquals("OLD1", field.getText().toString());

        field.setText("");
        activity.onOkClick(null);
        assertEquals("Invalid serial number", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        field.setText("NEW2");
        activity.onOkClick(null);
        assertTrue(activity.isFinishing());
        assertEquals("NEW2", Manager.getSharedManager().getSerialNumber());
    }
}
