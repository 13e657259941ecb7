package com.garlelor.earincontrolandroid.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.garlelor.earincontrolandroid.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Serial number help activity class
 */
public class SerialNumberHelpActivity extends Activity {

    /**
     * Called when activity is created
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Static help screen opened from SerialNumberActivity; it reads and stores nothing.
        setContentView(R.layout.activity_serial_number_help);
    }

    /**
     * Wraps the context so custom fonts are applied
     * @param newBase
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the custom fonts apply to the views inflated here.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Called when user presses close button
     * @param v view object
     */
    public void closeWindow(View v) {
        // Only finishes, which returns to the screen that opened it.
        this.finish();
    }
}
