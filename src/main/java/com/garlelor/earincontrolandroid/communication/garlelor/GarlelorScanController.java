package com.garlelor.earincontrolandroid.communication.garlelor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.garlelor.earincontrolandroid.GarlelorControlApplication;
import com.garlelor.earincontrolandroid.communication.garlelor.cap.CommandAsciiProtocol;
import com.garlelor.earincontrolandroid.communication.garlelor.transports.AbstractTransport;
import com.garlelor.earincontrolandroid.communication.garlelor.transports.BleCentralTransport;
import com.garlelor.earincontrolandroid.communication.garlelor.transports.SppTransport;
import com.garlelor.earincontrolandroid.communication.garlelor.transports.TransportDelegate;

import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

/**
 * Class controlling scanning for nearby Garlelor devices and maintaining the currently active transport/communicator instances
 */
public abstract class GarlelorScanController implements TransportDelegate {


    private static final String TAG = GarlelorScanController.class.getSimpleName();
    protected static final UUID GARLELOR_SERVICE_UUID = UUID.fromString("70DAC753-B8DA-43D7-85CF-2786E38673BE");

    private static GarlelorScanController singletonController = null;

    protected BluetoothAdapter bluetoothAdapter;
    private AbstractTransport currentTransport;
    private GarlelorCommunicator currentCommunicator;
    private LocalBroadcastManager broadcastManager;
    public HashMap<String, GarlelorPeripheral> garlelorDevices = new HashMap<>();

    /**
     * Loops over a copy because removing from garlelorDevices while iterating it directly would throw
     * ConcurrentModificationException. Entries whose lastUpdate is null never expire. Each removal
     * sends its own "scan-results" broadcast.
     */
    private void cleanupDevices(){
        HashMap<String, GarlelorPeripheral> devicesCopy = new HashMap<>(garlelorDevices);
        for (String key : devicesCopy.keySet()) {

            GarlelorPeripheral ep = devicesCopy.get(key);

            if (ep != null && ep.lastUpdate != null) {
                // The difference is negative for a past sighting, and integer division truncates
                // toward zero. A device last seen 15.9 s ago gives -15 and is dropped; one seen
                // 14.9 s ago gives -14 and is kept.
                long diff = ep.lastUpdate.getTime() - (new Date()).getTime();
                long seconds = diff/1000;
                Log.i("Time", "Seconds: " + seconds);
                // Drop devices not seen for 15 seconds or more
                if (seconds<=-15){
                    garlelorDevices.remove(key);
                    Intent intent = new Intent("scan-results");
                    LocalBroadcastManager.getInstance(GarlelorControlApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
                }
            }
        }
    }

    protected GarlelorScanController() {

        // Handler() binds to the calling thread's Looper, so the controller must be built on a
        // thread that has one. The task posts itself again every 1000 ms and is never removed.
        final Handler h = new Handler();
         h.postDelayed(new Runnable(){
            public void run(){
              cleanupDevices();
                h.postDelayed(this, 1000);
            }
        }, 1000);

        broadcastManager = LocalBroadcastManager.getInstance(GarlelorControlApplication.getInstance().getApplicationContext());

        // Register for Bluetooth state change notifications, even if we didn't ask for them
        // (e.g. Bluetooth enabled from outside the app).
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                Log.d(TAG, "Received action; " + action);
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                    Log.d(TAG, "New state; " + state);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                        case BluetoothAdapter.STATE_TURNING_OFF: {
                            Log.d(TAG, "Someone killed the BT-interface!");
                            stopDiscovery();
                            cleanupCurrentConnection();
                            break;
                        }
                        case BluetoothAdapter.STATE_ON: {
                            Log.d(TAG, "Our device just enabled Bluetooth! Finally!");
                            // Set-up must come before discovery, because startScanning relies on
                            // the adapter having been set up.
                            setupBluetoothAdapter(bluetoothAdapter);
                            startDiscovery();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        };
        // Registered on the application context, so the receiver lives as long as this singleton
        // rather than any single activity.
        GarlelorControlApplication.getInstance().getApplicationContext().registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // Get a reference to the local adapter (null if Bluetooth is not supported)
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Devices does NOT support Bluetooth -- why are you here?");
        } else {
            // Make sure the adapter is enabled. If true do set-up, otherwise enable it;
            // the state receiver does the set-up once it is on
            if (bluetoothAdapter.isEnabled())
                setupBluetoothAdapter(bluetoothAdapter);
            else
                bluetoothAdapter.enable();
        }
    }

    /**
     * Creation here is lazy and unsynchronized. Below API 18 no controller is created and this
     * returns null, so callers must check for null.
     */
    public static GarlelorScanController getInstance() {
        if (singletonController == null) {
            int apiVersion = Build.VERSION.SDK_INT;
            if (apiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                singletonController = new Api21GarlelorScanController();
            } else if (apiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                singletonController = new Api18GarlelorScanController();
            } else
                Log.e(TAG, "BLE not supported on pre-18 API releases (detected API = " + apiVersion + ")");
        }
        return singletonController;
    }

    public GarlelorCommunicator getConnectedCommunicator() {
        return currentCommunicator;
    }

    /**
     * Any open connection is always dropped first. If Bluetooth is off, enable() is requested
     * instead, and the STATE_ON branch of the receiver calls this method again once the adapter is
     * on.
     */
    public void startDiscovery() {

        cleanupCurrentConnection();

        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
            } else {
                currentTransport = null;
                currentCommunicator = null;
                startScanning(bluetoothAdapter);
            }
        }
    }

    public void stopDiscovery() {
        if (bluetoothAdapter != null) {
            stopScanning(bluetoothAdapter);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Protected functions to be implemented by the API specific code
    ////////////////////////////////////////////////////////////////////////////////////////////////

    protected abstract void setupBluetoothAdapter(BluetoothAdapter adapter);

    protected abstract void startScanning(BluetoothAdapter adapter);

    protected abstract void stopScanning(BluetoothAdapter adapter);

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Internal logic
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean createCommunicator(AbstractTransport transport) {
        // Wrap the 'provided' transport up into a CommandAsciiProtocol and create a
        // new communicator with that.
        Log.d(TAG, "Creating communicator for provided protocol body, using transport: " + transport + "  (main = " + Thread.currentThread() + ")");
        CommandAsciiProtocol cap = new CommandAsciiProtocol("GarlelorProtocol", transport);
        currentCommunicator = new GarlelorCommunicator(cap);
        // Verify we can talk to the device by grabbing some data
        try {
            // Grab the serial from the device - will verify that we have a working connection :)
            final String serial = currentCommunicator.getSerial();
            Log.d(TAG, "Extracted serial " + serial + " from Garlelor");
            Log.d(TAG, "garlelorDevices: " + garlelorDevices.size());


            // An empty serial is treated the same as a failed read. The peripheral then keeps a
            // null serial and may be connected again on a later sighting.
            if (serial != null && serial.length() > 0) {
                // Found correct serial.
                // Find the object in the map first and then set the serial

                GarlelorPeripheral ep = garlelorDevices.get(transport.connectedDeviceAddress());

                if (ep != null) {
                    ep.serial = serial;
                    ep.connecting = false;
                    Intent intent = new Intent("scan-results");
                    // Notify the Devices activity
                    LocalBroadcastManager.getInstance(GarlelorControlApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
                }

            }
        } catch (Exception x) {
            Log.e(TAG, "Opps - failed reading serial... Most likely an Garlelor that's not configured..", x);
        }

        // This runs on both the success path and the exception path. It also resets the
        // peripheral's connecting flag.
        cleanupCurrentConnection();
        return false;
    }

    /**
     * Can be called with no connection open, in which case it only clears the fields. Exceptions
     * from cleanupTransport are logged, and the fields are cleared regardless.
     */
    private void cleanupCurrentConnection() {
        Log.d(TAG, "Cleaning up current connection - if any");
        if (currentTransport != null) {
            try {

                GarlelorPeripheral ep = garlelorDevices.get(currentTransport.connectedDeviceAddress());
                if (ep != null) {
                    ep.connecting = false;
                }
                currentTransport.cleanupTransport();
            } catch (Exception x) {
                Log.w(TAG, "Error cleaning up transport; " + x.getLocalizedMessage());
            }
            currentTransport = null;
        }
        currentCommunicator = null;
        currentTransport = null;
    }

    /**
     * Called by one of two API version specific scanning controllers upon
     * the discovery of a new, supported Bluetooth device
     *
     * @param device             BluetoothDevice instance
     * @param advertisementFlags Advertisement flags for the device
     */
    protected void discoveredPeripheral(BluetoothDevice device, int advertisementFlags) {
        Log.d(TAG, "Discovered a peripheral; adv flag = " + advertisementFlags);
        String identifier = device.getAddress();
        // Devices with a null or empty address are ignored entirely.
        if (identifier != null && identifier.length() > 0) {
           GarlelorPeripheral ep =  garlelorDevices.get(identifier);

            if (ep == null) {
                //not found, lets add it to garlelorDevices
                ep = new GarlelorPeripheral();
                ep.peripheral = device;
                // This is a fixed string, not a measured signal strength.
                ep.RSSI = "1";
                ep.connecting = false;
                ep.connected = false;
                ep.paired = true;

                garlelorDevices.put(identifier, ep);
                Intent intent = new Intent("scan-results");
                // Notify the Devices activity
                LocalBroadcastManager.getInstance(GarlelorControlApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
            }



            //Check whether the device is paired with the system
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

            for (BluetoothDevice systemPairedDevice : pairedDevices) {
                if (ep.peripheral.getAddress().equals(systemPairedDevice.getAddress())) {
                    Log.v(TAG, ep.peripheral.getAddress() + " paired.");
                    ep.paired = true;
                } else {
                    Log.v(TAG, ep.peripheral.getAddress() + " not paired.");
                }
            }


            ///if not displayed yet and no connection in place, lets connect to it
            if (ep.paired && ep.serial == null && !ep.connecting
                    && currentCommunicator == null && currentTransport == null) {
                //Try connect
                Log.v(TAG, ep.peripheral.getAddress() + " connecting.");
                // Setting this before connecting stops a repeated advertisement from starting a
                // second attempt for the same device.
                ep.connecting = true;
                connectToDevice(device, advertisementFlags);
            } else {
                Log.v(TAG, ep.peripheral.getAddress() + " not connecting.");
            }
            ep.lastUpdate = new Date();
            Intent intent = new Intent("scan-results");
            // Notify the Devices activity
            LocalBroadcastManager.getInstance(GarlelorControlApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
        }
    }

    /**
     * Does nothing if a transport already exists. BLE is chosen only when the flag value 4 is set
     * and the API level is at least 21; otherwise SPP is used.
     */
    protected void connectToDevice(final BluetoothDevice device, int advertisementFlags) {
        if (currentTransport == null) {
            int apiVersion = Build.VERSION.SDK_INT;
            if ((advertisementFlags & 4) != 0 && apiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                currentTransport = new BleCentralTransport();
            } else {
                currentTransport = new SppTransport();
            }
            // The delegate must be set before connecting so that the connected, failed and data
            // callbacks reach this controller.
            currentTransport.setDelegate(this);
            // Spin off thread to do the job
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The connect runs on a new thread so the scan callback that triggered it
                        // is not held up.
                        currentTransport.connectTransport(device);
                    } catch (Exception x) {

                        GarlelorPeripheral ep = garlelorDevices.get(device.getAddress());
                        if (ep != null) {
                            // Clearing the flag lets a later sighting of this device retry the
                            // connection.
                            ep.connecting = false;

                        }
                        try {

                            cleanupCurrentConnection();
                        } catch (Exception x2) {
                            Log.w(TAG, "Failed cleaning up transport; " + x2.getLocalizedMessage());
                        }
                    }
                }
            }).start();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Implementation of TransportDelegate functions / callbacks
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void transportConnected(final AbstractTransport transport) {
        Log.v(TAG, "transportConnected");
        // Spin off runnable to create communicator since we need to do
        // outgoing Bluetooth communication as part of this.
        new Thread(new Runnable() {
            @Override
            public void run() {
                createCommunicator(transport);
            }
        }).start();
    }

    @Override
    public void transportFailedToConnected(AbstractTransport transport, Exception exception) {
        Log.v(TAG, "transportFailedToConnected");
        cleanupCurrentConnection();
    }

    @Override
    public void transportDisconnected(AbstractTransport transport) {
        Log.v(TAG, "transportDisconnected");
        cleanupCurrentConnection();
    }

    @Override
    public void transportReceivedData(AbstractTransport transport, byte[] data) {
        // Bridge to our CAP protocol instance
        try {
            // If no communicator exists yet, the resulting exception is caught here and the
            // connection is torn down.
            currentCommunicator.getProtocol().addResponseData(data);
        } catch (Exception x) {
            cleanupCurrentConnection();
        }
    }
}
