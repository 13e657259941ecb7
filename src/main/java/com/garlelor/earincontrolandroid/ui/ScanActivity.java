package com.garlelor.earincontrolandroid.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garlelor.earincontrolandroid.Manager;
import com.garlelor.earincontrolandroid.R;
import com.garlelor.earincontrolandroid.communication.garlelor.GarlelorPeripheral;

import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Scan activity class
 */
public class ScanActivity extends Activity {

    private ProgressBar progressBar;
    private TextView hintTextView;
    private TextView statusTextView;
    private ListView listView;

    private static final String TAG = ScanActivity.class.getSimpleName();

    private ScanAdapter adapter;

    /**
     * Snapshot keyed by peripheral address; updateDevices replaces it with a new map each time.
     */
    private HashMap<String, GarlelorPeripheral> devices;

    /**
     * Updates local devices with the values from the manager
     */
    private void updateDevices(){
        Manager manager = Manager.getSharedManager();
        // Copies the scan controller's map, so later scan results do not change this map while the
        // adapter reads from it.
        devices = new HashMap<String, GarlelorPeripheral>(manager.getGarlelorScanController().garlelorDevices);

        GarlelorPeripheral ep = manager.getGarlelorCommunicationController().currentPeripheral;

        //add current garlelor to the list
        if (ep != null) {
            // The current peripheral is listed even when the scan has not found it; keyed by
            // address, it replaces a scanned entry for the same device.
            devices.put(ep.peripheral.getAddress(), ep);
        }
    }

    /**
     * Called when activity is created
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan);


        //Setup controls
        hintTextView = (TextView)findViewById(R.id.scan_text1_textView);
        statusTextView = (TextView)findViewById(R.id.scan_text2_textView);
        listView = (ListView)findViewById(R.id.scan_listview);
        progressBar = (ProgressBar)findViewById(R.id.scan_progressBar);

        // Must run before the adapter is built, because the adapter takes this map.
        updateDevices();

        //Update controls
        adapter = new ScanAdapter(getBaseContext(), R.layout.activity_scan_item, devices);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // getItem returns null for a position past the filtered list, hence the null
                // check.
                GarlelorPeripheral ep = (GarlelorPeripheral) parent.getItemAtPosition(position);
                if (ep != null)
                {
                    //Notify user
                    Log.v(TAG, "Selected serial number: " + ep.serial);
                    //Store serial number in the manager
                    Manager manager = Manager.getSharedManager();
                    String currentSerialNumber = manager.getSerialNumber();
                    //Only switch pairs if user chose a different one
                    if (!ep.serial.equals(currentSerialNumber)) {
                        // Closes the current pair's connection, then discovers the new one
                        manager.setSerialNumber(ep.serial);
                    }
                    //Close scan window
                    closeWindow(null);
                }
            }
        });

        // Registered before the scan starts so the first results are not missed; it is
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                scanControllerReceiver, new IntentFilter("scan-results"));

        //Start the scan
        searchDevices();
    }

    /**
     * Wraps the context so custom fonts are applied
     * @param newBase
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Refreshes the list and the status texts
     */
    private void updateUI()
    {
        // Posted to the UI thread so adapter and view changes happen there, whichever thread calls
        // this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                //Update UI and visibility based on the content
                adapter.notifyDataSetChanged();
                // Counts only filtered devices, so entries without a serial keep the spinner and
                // the searching text visible.
                if (adapter.getCount()>0)
                {
                    progressBar.setVisibility(View.INVISIBLE);
                    hintTextView.setText(R.string.applinker_text_android);
                    statusTextView.setText(R.string.applinker_select);
                }
                else
                {
                    progressBar.setVisibility(View.VISIBLE);
                    hintTextView.setText(R.string.applinker_text_android);
                    statusTextView.setText(R.string.applinker_searching);
                }
            }
        });
    }

    private BroadcastReceiver scanControllerReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            //Refresh devices from the scan controller
            updateDevices();
            // updateDevices made a new map, so the adapter must point at it before
            // notifyDataSetChanged filters again.
            adapter.originalRef = devices;
            updateUI();
        }
    };

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(scanControllerReceiver);
        // Back and any other end of this screen stop the scan started in onCreate too
        Manager.getSharedManager().getGarlelorScanController().stopDiscovery();
        super.onDestroy();
    }

    /**
     * Called when user presses back button
     * @param v view object
     */
    public void closeWindow(View v) {
        //Stop the scan
        Manager manager = Manager.getSharedManager();
        // Discovery stops every time the window closes through here, including after a selection.
        manager.getGarlelorScanController().stopDiscovery();
        this.finish();
    }

    /**
     * Triggers a scan
     */
    private void searchDevices(){
        Manager manager = Manager.getSharedManager();
        manager.getGarlelorScanController().startDiscovery();
    }
}
