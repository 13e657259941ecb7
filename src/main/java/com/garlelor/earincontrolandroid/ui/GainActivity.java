/*
 * Screen whose two click handlers each check that the communication controller reports a
 * connection and, if so, queue a volume increase or decrease on the connected communicator through
 * the shared Manager's request queue. The queued task looks up the connected communicator again
 * only when it runs, and any failure there is logged and dropped. The close handler finishes the
 * activity, and attachBaseContext wraps the context with Calligraphy so custom fonts apply.
 */
package com.garlelor.earincontrolandroid.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.garlelor.earincontrolandroid.Manager;
import com.garlelor.earincontrolandroid.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Screen whose two buttons queue volume up and volume down requests for the connected Garlelor.
 */
public class GainActivity extends Activity {

    private static final String TAG = GainActivity.class.getSimpleName();
    /**
     * Both up and down requests are passed to enqueueRequest under this one id.
     */
    private static final String GAIN_REQUEST_ID = "GainValueChanged";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gain);
    }

    public void closeWindow(View v) {
        this.finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Increases the volume
     */
    public void GainUpClick(View v) {
        // Connection is checked at click time, but the queued task fetches the communicator again
        // later, so a link lost in between surfaces as an exception caught below.
        if (Manager.getSharedManager().getGarlelorCommunicationController().isConnected()) {
            //Enqueue
            Manager.getSharedManager().enqueueRequest(GAIN_REQUEST_ID, new Runnable() {
                @Override
                public void run() {
                    // Failures are only logged; nothing on screen tells the user the volume change
                    // did not happen.
                    try {
                        //Request volume change
                        Manager.getSharedManager().getGarlelorCommunicationController().getConnectedCommunicator().doVolumeIncrease();
                    } catch (Exception ex) {
                        Log.e(TAG, "Failed increasing volume: " + ex);
                        //Nothing else to do here
                    }
                }
            });
        } else {
            // With no connection the click is dropped, not kept for later.
            Log.d(TAG, "Garlelor not connected, task will not be enqueued");
        }
    }

    /**
     * Decreases the volume
     */
    public void GainDownClick(View v) {
        // Same flow as GainUpClick, but the task calls doVolumeDecrease.
        if (Manager.getSharedManager().getGarlelorCommunicationController().isConnected()) {
            //Enqueue
            Manager.getSharedManager().enqueueRequest(GAIN_REQUEST_ID, new Runnable() {
                @Override
                public void run() {
                    try {
                        //Request volume change
                        Manager.getSharedManager().getGarlelorCommunicationController().getConnectedCommunicator().doVolumeDecrease();
                    } catch (Exception ex) {
                        Log.e(TAG, "Failed decreasing volume: " + ex);
                        //Nothing else to do here
                    }
                }
            });
        } else {
            Log.d(TAG, "Garlelor not connected, task will not be enqueued");
        }
    }
}
