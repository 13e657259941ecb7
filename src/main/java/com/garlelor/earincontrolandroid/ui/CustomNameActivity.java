package com.garlelor.earincontrolandroid.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.garlelor.earincontrolandroid.Manager;
import com.garlelor.earincontrolandroid.R;
import com.garlelor.earincontrolandroid.communication.garlelor.GarlelorCommunicationController;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Custom name change activity class
 */
public class CustomNameActivity extends FragmentActivity {

    private static final String TAG = CustomNameActivity.class.getSimpleName();
    /**
     * Both the read in updateContents and the save or reset in onOkClick are queued under this
     * same request id.
     */
    private static final String CUSTOMNAME_REQUEST_ID = "CustomNameChanged";
    private EditText txtCustomName;

    /**
     * Called when activity is created
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_custom_name);

        txtCustomName = (EditText) findViewById(R.id.txtCustomName);
        // Hides the soft keyboard as soon as the field loses focus, so it does not stay open over
        // the rest of the screen.
        txtCustomName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
    }

    /**
     * Called when activity is resumed
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "Resumed");
        // Re-reads the name on every resume, so the field shows the device's name again after
        // returning from another screen.
        updateContents();
    }

    /**
     * Hides the keyboard
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Updates text box with current custom name
     */
    private void updateContents() {

        // The read runs through the manager's request queue rather than on the UI thread; only the
        // setText below is posted back with runOnUiThread.
        Manager.getSharedManager().enqueueRequest(CUSTOMNAME_REQUEST_ID, new Runnable() {
            @Override
            public void run() {
                try {
                    //Read the current custom name
                    final String customName = Manager.getSharedManager().getGarlelorCommunicationController().getConnectedCommunicator().getCustomName();
                    // A null or empty name leaves whatever the field already holds untouched.
                    if (customName != null && !customName.isEmpty()) {
                        //Show it on UI thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                txtCustomName.setText(customName);
                            }
                        });
                    }
                } catch (Exception ex) {
                    // Any failure is only logged; the field keeps its current text.
                    Log.e(TAG, "Failed reading custom name: " + ex);
                    //Nothing else to do here
                }
            }
        });
    }

    /**
     * Wraps the context so custom fonts are applied
     * @param newBase context of caller
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Called when user presses close button
     * @param v view object
     */
    public void closeWindow(View v) {
        this.finish();
    }

    /**
     * Called when user presses ok button
     * @param v view object
     */
    public void onOkClick(View v) {
        // The controller is looked up now, on the UI thread, and the queued runnable uses this
        // captured reference later.
        final GarlelorCommunicationController controller = Manager.getSharedManager().getGarlelorCommunicationController();
        final String customName = txtCustomName.getText().toString();
        // Non-empty text is sent as the new name and an empty field resets it instead; whitespace
        // counts as non-empty, so " " is saved as is.
        if (customName.length() > 0) {
            Manager.getSharedManager().enqueueRequest(CUSTOMNAME_REQUEST_ID, new Runnable() {
                @Override
                public void run() {
                    try {
                        //Save the current custom name
                        controller.getConnectedCommunicator().setCustomName(customName);
                    } catch (Exception ex) {
                        Log.e(TAG, String.format("Failed saving new custom name (%s), reason: %s", customName, ex));
                        //Nothing else to do here
                    }
                }
            });
        } else {
            Manager.getSharedManager().enqueueRequest(CUSTOMNAME_REQUEST_ID, new Runnable() {
                @Override
                public void run() {
                    try {
                        controller.getConnectedCommunicator().doResetCustomName();
                    } catch (Exception ex) {
                        Log.e(TAG, "Failed resetting custom name: " + ex);
                        //Nothing else to do here
                    }
                }
            });
        }
        // Finishes without waiting for the queued request, so a failed save or reset shows up only
        // in the log.
        finish();
    }
}
