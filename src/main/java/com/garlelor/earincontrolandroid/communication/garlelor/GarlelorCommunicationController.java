/*
 * Keeps one shared controller that scans for Garlelor devices over Bluetooth, connects to a device
 * that is found, and keeps the link only when the serial the device reports matches the one set
 * through setSerialNumber. Subclasses for each API level do the scanning, and results reach
 * discoveredPeripheral, which stops discovery, picks a BLE or SPP transport and connects it on a
 * worker thread. Transport callbacks then run createCommunicator on another thread, which reads
 * the serial and settings and broadcasts a connected intent carrying a UserInfo. A mismatch, a
 * failure, or a drop before any communicator exists tears the transport down and restarts
 * discovery. An adapter-state receiver resumes pending discovery when Bluetooth comes on and stops
 * it when Bluetooth goes off.
 */
package com.garlelor.earincontrolandroid.communication.garlelor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.garlelor.earincontrolandroid.GarlelorControlApplication;
import com.garlelor.earincontrolandroid.communication.garlelor.cap.CommandAsciiProtocol;
import com.garlelor.earincontrolandroid.communication.garlelor.transports.AbstractTransport;
import com.garlelor.earincontrolandroid.communication.garlelor.transports.BleCentralTransport;
import com.garlelor.earincontrolandroid.communication.garlelor.transports.SppTransport;
import com.garlelor.earincontrolandroid.communication.garlelor.transports.TransportDelegate;
import com.garlelor.earincontrolandroid.models.BudBalanceBoundData;
import com.garlelor.earincontrolandroid.models.BudBalanceData;
import com.garlelor.earincontrolandroid.models.PeerConfigurationData;
import com.garlelor.earincontrolandroid.models.UserInfo;

import java.util.Date;
import java.util.UUID;

/**
 * Subclasses supply the three abstract scanning hooks; discoveredPeripheral is the protected entry
 * point through which their scan results reach the connection logic.
 */
public abstract class GarlelorCommunicationController implements TransportDelegate {
    private static final String TAG = GarlelorCommunicationController.class.getSimpleName();
    /**
     * Created lazily by getInstance and stays null on API levels below 18.
     */
    private static GarlelorCommunicationController singletonController = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * True only between startScanning and stopScanning; shouldBeDiscovering instead records a
     * request made while the adapter was off, and the STATE_ON branch of the receiver acts on it.
     */
    private boolean discovering;
    private boolean shouldBeDiscovering; // We should start discovery as soon as we can
    private AbstractTransport currentTransport;
    private GarlelorCommunicator currentCommunicator;
    /**
     * Volatile because it is written on the worker thread that runs createCommunicator and read
     * from other threads.
     */
    private volatile UserInfo connectedUserInfo;
    /**
     * Set only on a serial match with a non-empty device address; resetDiscovery clears it, but
     * cleanupCurrentConnection does not.
     */
    public GarlelorPeripheral currentPeripheral;
    private String serialNumber;
    protected BluetoothAdapter bluetoothAdapter;
    private static final int MAX_PROTOCOL_CHARACTERISTIC_WRITE_CHUNK_SIZE = 20;

    protected static final UUID GARLELOR_SERVICE_UUID = UUID.fromString("70DAC753-B8DA-43D7-85CF-2786E38673BE");

    protected GarlelorCommunicationController() {
        Log.d(TAG, "Created");

        // The application instance must already exist when the first controller is built.
        this.broadcastManager = LocalBroadcastManager.getInstance(GarlelorControlApplication.getInstance().getApplicationContext());
        this.discovering = false;
        this.shouldBeDiscovering = false;
        this.currentTransport = null;
        this.currentCommunicator = null;
        this.currentPeripheral = null;

        // Listens for Bluetooth adapter events
        final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                Log.d(TAG, "Received action; " + action);

                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // A missing extra defaults to STATE_OFF, so such a broadcast takes the
                    // shutdown branch.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                    Log.d(TAG, "New state; " + state);

                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            Log.d(TAG, "Our device just enabled Bluetooth! Finally!");
                            // Runs the subclass setup again each time the adapter turns on, then
                            // honours a discovery request made while it was off.
                            setupBluetoothAdapter(bluetoothAdapter);
                            if (shouldBeDiscovering) {
                                Log.d(TAG, "We should be discovering -- kick it now!");
                                startDiscovery();
                            }
                            break;

                        case BluetoothAdapter.STATE_OFF:
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Log.d(TAG, "Someone killed the BT-interface!");
                            // Once a device is found, discoveredPeripheral has already cleared
                            // both flags, so this branch leaves an established connection alone.
                            if (discovering || shouldBeDiscovering) {
                                stopDiscovery();
                                cleanupCurrentConnection();
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        };

        GarlelorControlApplication installedApp = GarlelorControlApplication.getInstance();

        Context context = installedApp.getApplicationContext();
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered before enable() is called below so that the STATE_ON broadcast it causes is
        // not missed.
        context.registerReceiver(broadcastReceiver, intentFilter);

        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // The BT adapter
        if (null == this.bluetoothAdapter)  {
            // Device does not support Bluetooth
            Log.e(TAG, "Devices does NOT support Bluetooth -- why are you here?");
        } else {
            // enable() returns before the adapter is on, so in that case setupBluetoothAdapter
            // runs later from the STATE_ON broadcast rather than here.
            if (!this.bluetoothAdapter.isEnabled()) {
                // Enable it programatically
                this.bluetoothAdapter.enable();
            } else
            {
                this.setupBluetoothAdapter(this.bluetoothAdapter);
            }
        }
    }

    /**
     * Provides access to the appropriate controller depending on the
     * current runtime Android version ; API 21 and later
     * will yield a {@link com.garlelor.earincontrolandroid.communication.garlelor.Api21GarlelorCommunicationController}
     * controller, while API 18 to 20 will yield a
     * {@link com.garlelor.earincontrolandroid.communication.garlelor.Api18GarlelorCommunicationController}.
     * @return the {@link GarlelorCommunicationController} controller appropriate for the API level of the current Android device
     */
    public static GarlelorCommunicationController getInstance() {
        // Each call below API 18 finds the field still null, logs again and returns null.
        if (null == singletonController)  {
            int apiVersion = Build.VERSION.SDK_INT;
            if (apiVersion >= Build.VERSION_CODES.LOLLIPOP)  {
                // New BLE central
                singletonController = new Api21GarlelorCommunicationController();
            } else if (apiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Old BLE central/peripheral
                singletonController = new Api18GarlelorCommunicationController();
            }
            else
            {
                Log.e(TAG, "BLE not supported on pre-18 API releases (detected API = " + apiVersion + ")");
            }
        }
        return singletonController;
    }

    /**
     * Returns the communicator for the currently connected Garlelor.
     * @return the communicator for the currently connected Garlelor
     * @see GarlelorCommunicator
     */
    public GarlelorCommunicator getConnectedCommunicator() {
        return this.currentCommunicator;
    }

    /**
     * What the connected broadcast carried, kept current by the main screen; null while no pair
     * is connected.
     */
    public UserInfo getConnectedUserInfo() {
        return this.connectedUserInfo;
    }

    /**
     * True as soon as a transport object exists, which includes the time spent connecting and
     * checking the serial, before any connected broadcast.
     */
    public Boolean isConnected() {
        return (this.currentTransport != null);
    }

    /**
     * Dependency injection of serial number that should be connected to
     * @param aSerial recipient's serial number
     */
    public void setSerialNumber(String aSerial) {
        // Compared case-insensitively with the serial the device reports. While this is null, no
        // device matches and discovery keeps cycling. Another serial closes the current
        // connection, so the previous pair no longer reports here.
        if (aSerial != null && !aSerial.equalsIgnoreCase(this.serialNumber)) {
            // Setting "abc" while "ABC" is stored, or passing null, leaves the connection open.
            cleanupCurrentConnection();
        }
        this.serialNumber = aSerial;
    }

    /**
     * Also called from the base constructor, so an override runs before the subclass's own field
     * initialisers have run.
     */
    protected abstract void setupBluetoothAdapter(BluetoothAdapter adapter);
    /**
     * Called only when the adapter is enabled and no scan is flagged as running.
     */
    protected abstract void startScanning(BluetoothAdapter adapter);
    /**
     * Called only when a scan was flagged as running.
     */
    protected abstract void stopScanning(BluetoothAdapter adapter);

    /**
     * Discovers Garlelor peripherals by using Bluetooth scanning and connects to the first Garlelor found, if any
     */
    public void startDiscovery() {
        // Because resetDiscovery clears discovering, the scan below starts on every call, and
        // shouldBeDiscovering stays false unless the adapter turns out to be disabled.
        this.resetDiscovery();

        // The constructor may have found no adapter; it is looked up again here.
        if (null == this.bluetoothAdapter) {
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        // Three outcomes: if the adapter is enabled, scan and broadcast; if it is present but off,
        // enable it and leave the request for the receiver; with no adapter, nothing happens.
        if (null != this.bluetoothAdapter &&
            this.bluetoothAdapter.isEnabled()) {
            if (!discovering) {
                // Start discovery
                discovering = true;
                this.startScanning(this.bluetoothAdapter);

                // Notify anyone that we've started scanning
                Intent discoveryStart = new Intent(INTENT_ACTION_BLE_DISCOVERY_STARTED);
                this.broadcastManager.sendBroadcast(discoveryStart);

                Log.d(TAG, "Discovery started!");
            } else {
                // Already running discovery? That's weird...?
                Log.d(TAG, "Already discovering!");
            }
        } else if (null != this.bluetoothAdapter) {
            // Enable Bluetooth NOW
            this.bluetoothAdapter.enable();
            // And also, we should be scanning when this pops through
            this.shouldBeDiscovering = true;
        }
    }

    /**
     * Stop discovering Bluetooth peripherals
     */
    public void stopDiscovery() {
        // Set this to false, to avoid automatic scanning when Bluetooth is re-enabled
        this.shouldBeDiscovering = false;

        // shouldBeDiscovering is cleared either way, but the stop hook and the stopped broadcast
        // happen only for a running scan.
        if (discovering) {
            discovering = false;
            this.stopScanning(this.bluetoothAdapter);

            // Notify anyone that we've stopped scanning
            Intent discoveryStopped = new Intent(INTENT_ACTION_BLE_DISCOVERY_STOPPED);
            this.broadcastManager.sendBroadcast(discoveryStopped);
            Log.d(TAG, "Discovery stopped!");
        }
        else {
            Log.d(TAG, "No discovery currently running...");
        }
    }

    /**
     * Drops references without calling cleanupTransport or stopScanning, and since it clears
     * discovering, a later stopDiscovery will not call stopScanning either.
     */
    public void resetDiscovery() {
        discovering = false;
        shouldBeDiscovering = false;
        currentTransport = null;
        currentCommunicator = null;
        connectedUserInfo = null;
        currentPeripheral = null;
    }

    private static final String INTENT_BASE = "com.garlelor.earincontrolandroid.GarlelorCommunicationController";

    public static final String INTENT_ACTION_BLE_CONNECTED = INTENT_BASE + ".Ble.ConnectionSuccess";

    public static final String INTENT_ACTION_BLE_DISCONNECTED = INTENT_BASE + ".Ble.Disconnected";

    public static final String INTENT_ACTION_BLE_DISCOVERY_STARTED = INTENT_BASE + ".Ble.DiscoveryStarted";

    public static final String INTENT_ACTION_BLE_DISCOVERY_STOPPED = INTENT_BASE + ".Ble.DiscoveryStopped";

    private static final String INTENT_ACTION_BLE = INTENT_BASE + ".Ble";

    private static final String INTENT_EXTRAS_BASE = INTENT_BASE + ".Extras";

    /**
     * Key of the UserInfo extra on the connected broadcast; putExtra accepts the object, so
     * UserInfo is Serializable or Parcelable.
     */
    public static final String INTENT_EXTRAS_USER_INFO = INTENT_EXTRAS_BASE + ".UserData";

    /**
     * Returns true only when the serial matches and every setting read below succeeds; false makes
     * transportConnected close the link and rescan.
     */
    private boolean createCommunicator(AbstractTransport communicationTransport) {
        Log.d(TAG, "Creating communicator for provided protocol body, using transport: " + communicationTransport +
                "  (main = " + Thread.currentThread() + ")");

        CommandAsciiProtocol commandAsciiProtocol = new CommandAsciiProtocol("GarlelorProtocol", communicationTransport);
        // Stored before the first inquiry so transportReceivedData, which feeds incoming bytes to
        // this communicator's protocol, has somewhere to send them.
        this.currentCommunicator = new GarlelorCommunicator(commandAsciiProtocol);

        String serial = null;
        // A failed read leaves serial null, which the check below treats as a mismatch.
        try {
            serial = this.currentCommunicator.getSerial();
            Log.d(TAG, "Extracted serial " + serial + " from Garlelor");
        } catch (Exception x) {
            Log.e(TAG, "Opps - failed reading serial... Most likely an Garlelor that's not configured..", x);
        }

        // While serialNumber is null no device can match. A device reporting "ab12" matches a
        // stored "AB12".
        if (null != serial && serial.equalsIgnoreCase(this.serialNumber)) {
            // This IS the 'Garlelor' we're looking for!
            Log.d(TAG, "Serial match! Found 'our' Garlelor!");
            BluetoothDevice currentBluetoothDevice = communicationTransport.currentDevice();
            if (currentBluetoothDevice != null) {
                String macAddress = currentBluetoothDevice.getAddress();
                // The peripheral is recorded only for a non-empty address, but the connected
                // broadcast below goes out either way.
                if (macAddress != null && (macAddress.length() != 0)) {
                    GarlelorPeripheral connectedPeripheral = new GarlelorPeripheral();
                    connectedPeripheral.peripheral = currentBluetoothDevice;
                    connectedPeripheral.serial = serial;
                    connectedPeripheral.RSSI = "1";
                    connectedPeripheral.connecting = false;
                    connectedPeripheral.connected = true;
                    connectedPeripheral.paired = true;
                    connectedPeripheral.lastUpdate = new Date();
                    this.currentPeripheral = connectedPeripheral;


                    // Carries no extras; it only announces that currentPeripheral has changed.
                    Intent intent = new Intent("scan-results");
                    LocalBroadcastManager.getInstance(GarlelorControlApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
                }
            }
            // If any read throws, or getBalanceBounds, getBalance or getPeerConfiguration returns
            // null so that a getter below throws, the exception is caught and false is returned,
            // dropping even a serial-matched device.
            try {
                UserInfo userInfo = new UserInfo();
                Intent connectedIntent = new Intent(INTENT_ACTION_BLE_CONNECTED);

                BudBalanceBoundData storedBoundData = this.currentCommunicator.getBalanceBounds();
                BudBalanceData storedBalanceData = this.currentCommunicator.getBalance();
                boolean isBassBoost = this.currentCommunicator.getBassBoost();
                boolean isPeerConnected = this.currentCommunicator.getPeerConnected();
                PeerConfigurationData peerConfiguration = this.currentCommunicator.getPeerConfiguration();

                userInfo.setBalanceBoundMin(storedBoundData.getMin());
                userInfo.setBalanceBoundMax(storedBoundData.getMax());
                userInfo.setBalanceLeft(storedBalanceData.getLeft());
                userInfo.setBalanceRight(storedBalanceData.getRight());
                userInfo.setIsBassBoost(isBassBoost);
                userInfo.setIsPeerConnected(isPeerConnected);
                userInfo.setIsLeft(peerConfiguration.getIsLeft());
                userInfo.setPeerAddress(peerConfiguration.getRemoteBudAddress());

                connectedIntent.putExtra(INTENT_EXTRAS_USER_INFO, userInfo);
                // Set before the broadcast so receivers that call getConnectedUserInfo already see
                // the new value.
                this.connectedUserInfo = userInfo;

                this.broadcastManager.sendBroadcast(connectedIntent);
                return true;
            } catch (Exception x) {
                Log.w(TAG, "Crashed trying to extract data while creating communitor for Garlelor", x);
            }

        } else {
            Log.d(TAG, "Ignored -- not our Garlelor!");
        }
        return false;
    }

    /**
     * Transport cleanup errors are only logged. Discovery flags and currentPeripheral are left as
     * they are.
     */
    private void cleanupCurrentConnection() {
        Log.d(TAG, "Cleaning up current connection - if any");

        if (this.currentTransport != null) {
            try {
                this.currentTransport.cleanupTransport();
            } catch (Exception x) {
                Log.w(TAG, "Error cleaning up transport; " + x.getLocalizedMessage());
            }
            this.currentTransport = null;
        }
        this.currentCommunicator = null;
        this.connectedUserInfo = null;
    }

    /**
     * Flag 0x06 on API 21 or later picks BLE; flag 0x02, or flag 0x04 on API 19, picks SPP.
     */
    protected void discoveredPeripheral(final BluetoothDevice device, final int advTypeFlag) {
        Log.d(TAG, "Discovered a peripheral; adv flag = " + advTypeFlag);

        // Every result stops the scan, including one ignored below, so each scan leads to at most
        // one connection attempt; scanning resumes only through the failure and disconnect paths.
        this.stopDiscovery();

        // A non-null transport means an attempt is already under way or a device is connected.
        if (null == this.currentTransport) {
            int apiVersion = Build.VERSION.SDK_INT;

            if ((advTypeFlag & 0x04) != 0 && apiVersion >= Build.VERSION_CODES.LOLLIPOP)
            {
                // Setup current transport
                this.currentTransport = new BleCentralTransport();
            }
            else
            {
                this.currentTransport = new SppTransport();
            }

            // The delegate must be set before connecting so that the connect callbacks reach this
            // controller.
            this.currentTransport.setDelegate(this);

            // Connect the transport on another thread
            new Thread(new Runnable() {
                public void run() {
                    try {
                        GarlelorCommunicationController.this.currentTransport.connectTransport(device);
                    } catch (Exception x) {
                        Log.w(TAG, "Failed connecting transport; " + x.getLocalizedMessage());
                        try {
                            GarlelorCommunicationController.this.currentTransport.cleanupTransport();
                        } catch (Exception xx) {
                            Log.w(TAG, "Failed cleaning up transport; " + xx.getLocalizedMessage());
                        }
                        // startDiscovery first runs resetDiscovery, which nulls currentTransport
                        // so that the next discovered device is accepted.
                        startDiscovery();
                    }
                }
            }).start();
        } else {
            Log.d(TAG, "Ignored discovery -- already setting up transport!");
        }
    }

    public boolean isBluetoothEnabled() {
        return this.bluetoothAdapter != null && this.bluetoothAdapter.isEnabled();
    }

    /*
    Transport delegates
     */

    @Override
    public void transportConnected(final AbstractTransport transport) {
        Log.d(TAG, "Transport connected -> Thread = " + Thread.currentThread());

        // Uses a new thread so the delegate callback returns at once while the serial and settings
        // inquiries run.
        new Thread(new Runnable() {
            public void run() {
                if (!createCommunicator(transport)) {
                    Log.w(TAG, "Failed setting up communicator -- probably wrong serial");
                    cleanupCurrentConnection();
                    startDiscovery();
                }
            }
        }).start();
    }

    @Override
    public void transportFailedToConnected(final AbstractTransport transport, final Exception error) {
        Log.d(TAG, "Transport failed to connected; " + error);
        // Same recovery as a failed serial check: drop the transport and scan again.
        cleanupCurrentConnection();
        startDiscovery();
    }

    @Override
    public void transportDisconnected(final AbstractTransport transport) {
        Log.d(TAG, "Transport disconnected");

        // A communicator exists from the start of createCommunicator until cleanup. A drop in that
        // span, even during the serial check, sends the disconnected broadcast and does not rescan
        // on its own; only a drop before it rescans silently.
        boolean resumeDiscovery = false;
        if (this.currentCommunicator != null) {
            Intent disconnectedIntent = new Intent(INTENT_ACTION_BLE_DISCONNECTED);
            this.broadcastManager.sendBroadcast(disconnectedIntent);
        } else {
            resumeDiscovery = true;
        }
        cleanupCurrentConnection();

        if (resumeDiscovery) {
            startDiscovery();
        }
    }

    @Override
    public void transportReceivedData(final AbstractTransport transport, final byte[] data) {
        // Data that arrives with no communicator set throws a NullPointerException, which lands in
        // this catch and closes the connection.
        try {
            this.currentCommunicator.getProtocol().addResponseData(data);
        } catch (Exception x) {
            Log.w(TAG, "Something dies when processing the response -- cleanup!", x);
            cleanupCurrentConnection();
        }
    }
}
