/*
 * Robolectric tests of where MainActivity sends the user on launch, and of every row of its menu
 * and submenus. The package-level static helpers are shared with ConnectedScreensTest and
 * TutorialTest: they set up preferences and launch intents before an activity is built, then read
 * which screen it started. Screens are compared by short class name and web pages by their
 * address.
 */
package com.garlelor.earincontrolandroid.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.garlelor.earincontrolandroid.AppTestCase;
import com.garlelor.earincontrolandroid.GarlelorControlApplication;
import com.garlelor.earincontrolandroid.Manager;
import com.garlelor.earincontrolandroid.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestCase {

    /**
     * MAIN with the LAUNCHER category, aimed explicitly at MainActivity, as a home-screen launch
     * delivers it.
     */
    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(GarlelorControlApplication.getInstance(), MainActivity.class);
    }

    /**
     * Same preferences file and firstrun key that TutorialTest reads; commit writes at once, so
     * the next activity built sees the run as no longer first.
     */
    static void endFirstRun() {
        GarlelorControlApplication.getInstance().getSharedPreferences("com.garlelor.earincontrolandroid", 0)
                .edit().putBoolean("firstrun", false).commit();
    }

    /**
     * Gives null when nothing was started, the short class name such as .ui.ScanActivity for an
     * explicit intent, and otherwise the data string, which is how web links are compared; the
     * intent it returns is taken off the shadow's queue, so each tap is checked on its own.
     */
    static String nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent() != null ? next.getComponent().getShortClassName() : next.getDataString();
    }

    /**
     * Taps the menu row carrying the tag, as a user would.
     */
    static void tapRow(Activity activity, String tag) {
        // Idling first lets fragment changes from the previous tap take effect before the list is
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = (ListView) activity.findViewById(R.id.lstMenu);
        // A ListView creates its rows only during layout; 480 by 1600 px gives room for every row,
        // so findViewWithTag can reach any of them.
        menu.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 480, 1600);
        View row = menu.findViewWithTag(tag);
        // performClick returns false when the row has no click listener, so a row that exists but
        // does nothing also fails.
        assertTrue("No menu row " + tag, row != null && row.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherOpensTutorialOnFirstRunThenSerialNumberOnboardingWithoutSerial() {
        Activity first = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        // On a first run the tutorial start screen opens while MainActivity stays.
        assertEquals(".ui.TutorialStartActivity", nextScreen(first));
        assertFalse(first.isFinishing());

        endFirstRun();
        Activity second = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        Intent onboarding = shadowOf(second).getNextStartedActivity();
        // With no kept serial, the serial screen opens in onboarding mode and MainActivity
        // finishes.
        assertEquals(SerialNumberActivity.class.getName(), onboarding.getComponent().getClassName());
        assertTrue(onboarding.getBooleanExtra("isOnboarding", false));
        assertTrue(second.isFinishing());

        Manager.getSharedManager().setSerialNumber("1234");
        Activity third = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        // With serial 1234 kept, nothing is started and the main screen stays.
        assertNull(nextScreen(third));
        assertFalse(third.isFinishing());
    }

    @Test
    public void eachMenuRowReachesItsScreen() {
        endFirstRun();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        tapRow(main, MenuListFragment.ITEM_TAG_SETUP_GUIDE);
        assertEquals(".ui.TutorialStartActivity", nextScreen(main));
        tapRow(main, MenuListFragment.ITEM_TAG_ABOUT);
        assertEquals("http://www.vendor.example", nextScreen(main));

        tapRow(main, MenuListFragment.ITEM_TAG_SETTINGS);
        // Submenu rows are searched through the same lstMenu id once the settings or support row
        // has been tapped; the final settings tap checks that support's back row restored the main
        // menu.
        tapRow(main, SettingsMenuListFragment.ITEM_APPLINKER);
        assertEquals(".ui.ScanActivity", nextScreen(main));
        tapRow(main, SettingsMenuListFragment.ITEM_CUSTOM_NAME);
        assertEquals(".ui.CustomNameActivity", nextScreen(main));
        tapRow(main, SettingsMenuListFragment.ITEM_GAIN_CONTROL);
        assertEquals(".ui.GainActivity", nextScreen(main));
        tapRow(main, SettingsMenuListFragment.ITEM_SERIAL_NUMBER);
        Intent change = shadowOf(main).getNextStartedActivity();
        assertEquals(SerialNumberActivity.class.getName(), change.getComponent().getClassName());
        // Opened from settings, the serial screen runs in change mode, not onboarding.
        assertFalse(change.getBooleanExtra("isOnboarding", false));
        tapRow(main, SettingsMenuListFragment.ITEM_BACK);

        tapRow(main, MenuListFragment.ITEM_TAG_SUPPORT);
        tapRow(main, SupportMenuFragment.ITEM_FAQ);
        assertEquals("http://www.vendor.example/support/", nextScreen(main));
        tapRow(main, SupportMenuFragment.ITEM_CHAT);
        assertEquals(".ui.ChatSetupActivity", nextScreen(main));
        tapRow(main, SupportMenuFragment.ITEM_BACK);
        tapRow(main, MenuListFragment.ITEM_TAG_SETTINGS);
    }
}
