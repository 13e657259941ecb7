/*
 * Robolectric tests of the tutorial's start screen and pager and of the firstrun preference they
 * clear: starting the tutorial leaves the preference set, while skipping or finishing clears it
 * and leads to the scan screen.
 */
package com.garlelor.earincontrolandroid.ui;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.garlelor.earincontrolandroid.AppTestCase;
import com.garlelor.earincontrolandroid.GarlelorControlApplication;
import com.garlelor.earincontrolandroid.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TutorialTest extends AppTestCase {

    /**
     * Defaults to true, so a run with the preference unset counts as a first run; same file and
     * key that MainActivityTest.endFirstRun writes.
     */
    private static boolean firstRun() {
        return GarlelorControlApplication.getInstance().getSharedPreferences("com.garlelor.earincontrolandroid", 0)
                .getBoolean("firstrun", true);
    }

    @Test
    public void tutorialStartOpensTheTutorialOrSkipsToTheScan() {
        TutorialStartActivity start = Robolectric.buildActivity(TutorialStartActivity.class).setup().get();
        // Starting the tutorial keeps firstrun true, so the run still counts as first until the
        // tutorial ends.
        start.start(null);
        assertEquals(".ui.TutorialActivity", MainActivityTest.nextScreen(start));
        assertTrue(firstRun());

        start = Robolectric.buildActivity(TutorialStartActivity.class).setup().get();
        assertTrue(start.findViewById(R.id.start_skip_button).performClick());
        assertFalse(firstRun());
        assertEquals(".ui.ScanActivity", MainActivityTest.nextScreen(start));
        assertTrue(start.isFinishing());
    }

    @Test
    public void tutorialShowsTwelvePagesAndItsLastPageFinishes() {
        ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class).setup();
        TutorialActivity tutorial = controller.get();
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);
        assertEquals(12, pager.getAdapter().getCount());

        // Index 11 is the last of the 12 pages; jumping there without smooth scrolling, then
        // idling, must show progress 100 and a drawable in the animated image.
        pager.setCurrentItem(11, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, ((ProgressBar) tutorial.findViewById(R.id.tutorial_progressBar)).getProgress());
        assertNotNull(((ImageView) tutorial.findViewById(R.id.imageViewAnimated)).getDrawable());

        ArrayList<View> finish = new ArrayList<>();
        // The finish button is found by its label text among the pager's pages, and exactly one
        // view may carry that text.
        pager.findViewsWithText(finish, tutorial.getString(R.string.setup_guide_finish), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, finish.size());
        finish.get(0).performClick();
        assertTrue(tutorial.isFinishing());
        // The flag and the next screen are checked only after full teardown, so the assertions
        // hold whether they are set on the click or during teardown.
        controller.pause().stop().destroy();
        assertFalse(firstRun());
        assertEquals(".ui.ScanActivity", MainActivityTest.nextScreen(tutorial));
    }
}
