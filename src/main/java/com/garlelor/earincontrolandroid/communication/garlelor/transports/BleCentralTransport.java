/*
 * Connects to a BLE peripheral as a GATT client, finds the protocol characteristic in a fixed
 * service, enables its notifications and then carries protocol bytes both ways. Connecting is a
 * chain: connectTransport arms a timeout and opens the GATT, the connected callback starts service
 * discovery, discovery writes the notification descriptor, and only that write's completion
 * reports success. Every GATT callback is reposted to the main thread, where connect and cleanup
 * also set and clear currentGatt. Outgoing data goes in 20-byte chunks, each blocking on a
 * semaphore until its write callback, a disconnect or a cleanup releases it.
 */
package com.garlelor.earincontrolandroid.communication.garlelor.transports;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garlelor.earincontrolandroid.GarlelorControlApplication;
import com.garlelor.earincontrolandroid.communication.garlelor.BluetoothGattStatus;
import com.garlelor.earincontrolandroid.utils.ByteBuffer;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class BleCentralTransport extends AbstractTransport {

    private static final String TAG = BleCentralTransport.class.getSimpleName();

    /**
     * A 45-byte message goes out as writes of 20, 20 and 5 bytes.
     */
    private static final int MAX_PROTOCOL_CHARACTERISTIC_WRITE_CHUNK_SIZE = 20; // MTU - 3 (ATT/GATT headers)
    /**
     * If service discovery has not started within this time, the attempt is abandoned and reported
     * as failed.
     */
    private static final long CONNECT_PERIPHERAL_TIMEOUT_MILLIS = 5000;

    protected final static UUID GARLELOR_SERVICE_UUID = UUID.fromString("70DAC753-B8DA-43D7-85CF-2786E38673BE");
    protected final static UUID GARLELOR_PROTOCOL_CHARACTERISTIC_UUID = UUID.fromString("9CDE9E24-AE54-4128-8E72-E3CD1DD6ECb4");

    /**
     * The standard Client Characteristic Configuration descriptor, whose value turns notifications
     * on at the peripheral.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Non-null from the moment connectGatt returns until cleanup or disconnect, so
     * connectTransport treats non-null as busy.
     */
    private BluetoothGatt currentGatt = null;

    /**
     * Set only by service discovery, and a write needs it together with currentGatt.
     */
    private BluetoothGattCharacteristic protocolCharacteristic = null;

    /**
     * Only the connection timeout is scheduled on this pool.
     */
    private ScheduledExecutorService threadScheduler = Executors.newScheduledThreadPool(5);

    /**
     * Cancelled once the connected callback succeeds or on cleanup, and cleared when it fires.
     */
    private ScheduledFuture connectPeripheralTimeoutFuture = null;

    /**
     * Starts with no permits, so a writer waits after each chunk until a release comes.
     */
    private Semaphore protocolWriteCompletionSemaphore = new Semaphore(0);

    public BleCentralTransport() {
        super("BLE Central");
    }

    public void connectTransport(final BluetoothDevice peripheral) throws Exception {
        Log.d(TAG, "Connecting transport");

        // A second request while a GATT exists is only logged, and no delegate event is raised for
        // it.
        if(currentGatt == null) {
            // Setup on connecting
            protocolCharacteristic = null;
            // Removes permits left by an earlier disconnect or cleanup, so the first chunk of the
            // new link really waits for its callback.
            protocolWriteCompletionSemaphore.drainPermits();

            // Runs on a scheduler thread, not the main thread, if nothing cancels it first.
            connectPeripheralTimeoutFuture = threadScheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    peripheralConnectionTimeout();
                }

            }, CONNECT_PERIPHERAL_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);

            // Timer in place, dispatch the actual "connect gatt" task to the right thread!
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            // currentGatt is assigned only when this runnable runs on the main thread, not before
            // connectTransport returns.
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {

                    Log.d(TAG, "Kick actual connectGatt, isMainThread : " + (Looper.myLooper() == Looper.getMainLooper()));

                    // autoConnect is false, so this is a direct connection attempt, and the GATT
                    // handle is kept to match later callbacks against it.
                    currentGatt = peripheral.connectGatt(
                        GarlelorControlApplication.getInstance().getApplicationContext(),
                        false,
                        new PeripheralGattCallback());
                }
            });

        } else {
            Log.d(TAG, "Ignore conn request -- we're already busy");
        }
    }

    public void cleanupTransport() throws Exception {
        Log.d(TAG, "Cleaning up transport");
        cleanupCurrentPeripheral();
    }

    public void writeTransportData(byte[] data) throws Exception {
        Log.d(TAG, "Writing data to transport; current thread = " + Thread.currentThread());

        // Before notifications are enabled, or after cleanup, the data is not written and no
        // exception is thrown.
        if(currentGatt != null && protocolCharacteristic != null) {
            // FIXME: This should be streamed, not buffered!!
            ByteBuffer buffer = new ByteBuffer();
            buffer.append(data);
            Log.d(TAG, "Protocol body impl; time to send data; " + buffer);
            byte[] chunk;
            // Stops once the connection is gone; cleanup clears currentGatt.
            while(currentGatt != null && (chunk = buffer.consumeBytes(MAX_PROTOCOL_CHARACTERISTIC_WRITE_CHUNK_SIZE)) != null) {
                Log.d(TAG, "Writing chunk of " + chunk.length + " bytes to protocol characteristic");
                protocolCharacteristic.setValue(chunk);
                // Writing the shared characteristic object means each chunk must finish before
                // setValue is called again, which the wait below ensures.
                if (!currentGatt.writeCharacteristic(protocolCharacteristic)) {
                    // A rejected write gets no write callback to wait for.
                    throw new Exception("Chunk write rejected");
                }

                Log.d(TAG, "Grabbing lock -- await write complete!");
                // The release comes from runnables posted to the main thread, so this wait relies
                // on the caller running off the main thread.
                protocolWriteCompletionSemaphore.acquireUninterruptibly();
                Log.d(TAG, "Lock released -- ready for more chunks!");
            }
        }
    }

    /**
     * Each callback reposts its work to the main thread, so all handlers run one at a time there,
     * in the order they were posted.
     */
    private class PeripheralGattCallback extends BluetoothGattCallback {

        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        peripheralConnected(gatt, status);

                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        peripheralDisconnected(gatt, status);
                    }
                }
            });
        }

        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            super.onServicesDiscovered(gatt, status);

            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    peripheralServiceDiscoveryCompleted(gatt, status);
                }
            });
        }

        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    peripheralCharacteristicWriteCompleted(gatt, characteristic, status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Read now, on the callback thread, so the posted runnable uses this notification's
            // value rather than whatever the characteristic holds when it runs.
            final byte[] characteristicValue = characteristic.getValue();
            final UUID characteristicUuid = characteristic.getUuid();

            super.onCharacteristicChanged(gatt, characteristic);

            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    peripheralCharacteristicChanged(gatt, characteristicUuid, characteristicValue);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    peripheralDescriptorWriteCompleted(gatt, descriptor, status);
                }
            });
        }
    }

    /**
     * Callbacks from a GATT other than currentGatt are disconnected and closed without touching
     * state, which is the same rule the other handlers follow.
     */
    private void peripheralConnected(final BluetoothGatt gatt, int status) {

        BluetoothGattStatus gattStatus = BluetoothGattStatus.getStatus(status);

        Log.d(TAG, "Peripheral connected with status " + gattStatus + ", isMainThread : " + (Looper.myLooper() == Looper.getMainLooper()));

        // The status is checked before the GATT match, so a failed connect always cleans up and
        // reports failure.
        if(gattStatus != BluetoothGattStatus.Success) {
            // Force cleanup!
            Log.w(TAG, "Failed connecting to GATT!");
            cleanupCurrentPeripheral();

            didFailWithConnection(new Exception("Failed connect GATT; status = " + gattStatus));

        } else  if(currentGatt == gatt) {
            Log.d(TAG, "Discovering services on current GATT");

            if(connectPeripheralTimeoutFuture != null) {
                // Cancelled here and not at descriptor success, so the timeout covers only the
                // connect step itself.
                connectPeripheralTimeoutFuture.cancel(true);
                connectPeripheralTimeoutFuture = null;
            }

            // Go!
            currentGatt.discoverServices();

        } else {
            Log.e(TAG, "Callback-Gatt is NOT the currentGatt! Strange!!!");
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * Runs on the scheduler thread, and the cleanup it calls posts the actual close to the main
     * thread.
     */
    private void peripheralConnectionTimeout() {

        Log.d(TAG, "Peripheral connection timeout!");

        connectPeripheralTimeoutFuture = null;

        cleanupCurrentPeripheral();

        didFailWithConnection(new Exception("Failed connect GATT; timedout"));
    }

    private void peripheralDisconnected(BluetoothGatt gatt, int status) {

        BluetoothGattStatus gattStatus = BluetoothGattStatus.getStatus(status);

        Log.d(TAG, "Peripheral disconnected with status " + status + " (" + gattStatus + ")" + ", isMainThread : " + (Looper.myLooper() == Looper.getMainLooper()));

        // Closing and clearing here, before cleanupCurrentPeripheral, means that cleanup only
        // cancels the timeout and clears protocolCharacteristic.
        if (currentGatt == gatt) {
            currentGatt.close();
            currentGatt = null;
            // Wakes a writer waiting for a write callback that will not come.
            protocolWriteCompletionSemaphore.release();

            Log.d(TAG, "GATT client closed");

            cleanupCurrentPeripheral();

            // Reported only for the current GATT, and stray GATTs are just closed.
            didDisconnect();

        } else {
            Log.e(TAG, "Callback-Gatt is NOT the currentGatt! Strange!!!");
            gatt.close();
        }
    }

    private void peripheralServiceDiscoveryCompleted(final BluetoothGatt gatt, final int status) {

        BluetoothGattStatus gattStatus = BluetoothGattStatus.getStatus(status);

        Log.d(TAG, "Peripheral service discovery completed with status " + status + " (" + gattStatus + ")" + ", isMainThread : " + (Looper.myLooper() == Looper.getMainLooper()));

        // As in peripheralConnected, failure is handled before checking which GATT reported it.
        if(status != BluetoothGatt.GATT_SUCCESS) {
            Log.w(TAG, "Failed discovering services/characteristics!");

            cleanupCurrentPeripheral();

            didFailWithConnection(new Exception("Failed connect GATT; failed discovering services with status: " + status));
            return;
        }

        if(currentGatt == gatt) {
            // Find Garlelor service
            BluetoothGattService garlelorService = currentGatt.getService(GARLELOR_SERVICE_UUID);
            if(garlelorService != null) {
                Log.d(TAG, "Garlelor service found, inspect it's characteristics");

                // If more than one characteristic matches, the last one wins.
                for(BluetoothGattCharacteristic characteristic : garlelorService.getCharacteristics()) {
                    if(characteristic.getUuid().equals(GARLELOR_PROTOCOL_CHARACTERISTIC_UUID)) {
                        protocolCharacteristic = characteristic;
                    }
                }

                if(protocolCharacteristic != null) {
                    Log.d(TAG, "Found protocol characteristic!");

                    // We'll be daisy chaining the calls:
                    // 1. Request notification
                    currentGatt.setCharacteristicNotification(protocolCharacteristic, true);

                    // 2. Write CCC descriptor to really enable notification data
                    BluetoothGattDescriptor descriptor = protocolCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // Success is not reported here; it follows only when onDescriptorWrite
                    // confirms this write.
                    currentGatt.writeDescriptor(descriptor);

                    return;

                } else {
                    Log.w(TAG, "Missing protocol characteristic!");
                }

            } else {
                Log.w(TAG, "Missing support for Garlelor service -- ignore");
            }

            // Reached when the service or the characteristic is missing, and the delegate hears of
            // the failure before cleanup is posted.
            didFailWithConnection(new Exception("Failed discovering Garlelor services (status = " + status + " / " + gattStatus + ")"));

            cleanupCurrentPeripheral();

        } else {
            Log.e(TAG, "Callback-Gatt is NOT the currentGatt! Strange!!!");
            gatt.disconnect();
            gatt.close();
        }
    }

    private void peripheralDescriptorWriteCompleted(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        BluetoothGattStatus gattStatus = BluetoothGattStatus.getStatus(status);

        Log.d(TAG, "Peripheral descriptor write completed with status " + status + " (" + gattStatus + ")" + ", isMainThread : " + (Looper.myLooper() == Looper.getMainLooper()));

        if (status != BluetoothGatt.GATT_SUCCESS) {

            Log.w(TAG, "Failed writing descriptor " + descriptor.getUuid());
            cleanupCurrentPeripheral();

            didFailWithConnection(new Exception("Failed enabling protocol notifications; status = " + gattStatus));

        } else if(currentGatt == gatt) {
            // Other descriptor writes on the current GATT are ignored, so only the protocol
            // characteristic's completes the connection.
            if(protocolCharacteristic != null && protocolCharacteristic.getUuid().equals(descriptor.getCharacteristic().getUuid())) {

                // OK, we're now enabled for protocol read!
                Log.d(TAG, "Protocol characteristic descriptor written, we're now notifying on the protocol");

                // The only place a connection is reported as established.
                didSucceedWithConnection();
            }

        } else {
            Log.e(TAG, "Callback-Gatt is NOT the currentGatt! Strange!!!");
            gatt.disconnect();
            gatt.close();
        }
    }

    private void peripheralCharacteristicWriteCompleted(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {

        BluetoothGattStatus gattStatus = BluetoothGattStatus.getStatus(status);

        Log.d(TAG, "Peripheral characteristic " + characteristic.getUuid() + " write completed with status " + status + " (" + gattStatus + ")" + ", isMainThread : " + (Looper.myLooper() == Looper.getMainLooper()));

        // Any failed chunk write ends the link rather than retrying the chunk.
        if(status != BluetoothGatt.GATT_SUCCESS) {

            Log.w(TAG, "Failed reading characteristics " + characteristic.getUuid());
            // The cleanup wakes the waiting writer; the link is gone, so the delegate hears of it.
            cleanupCurrentPeripheral();
            didDisconnect();

        } else if(currentGatt == gatt) {

            if(protocolCharacteristic != null && protocolCharacteristic.getUuid().equals(characteristic.getUuid())) {
                Log.d(TAG, "Protocol characteristic written -- we can send more now, if there's more to send...");

                // One permit per confirmed chunk, letting writeTransportData send the next.
                protocolWriteCompletionSemaphore.release();
            }

        } else {
            Log.e(TAG, "Callback-Gatt is NOT the currentGatt! Strange!!!");
            gatt.disconnect();
            gatt.close();
        }
    }

    private void peripheralCharacteristicChanged(final BluetoothGatt gatt, final UUID characteristicUuid, final byte[] characteristicValue) {

        Log.d(TAG, "Peripheral characteristic changed, isMainThread : " + (Looper.myLooper() == Looper.getMainLooper()));

        if(currentGatt == gatt) {

            // Notifications from other characteristics are dropped.
            if (protocolCharacteristic != null && protocolCharacteristic.getUuid().equals(characteristicUuid)) {
                Log.d(TAG, "Protocol characteristic changed");
                didReceiveData(characteristicValue);
            }

        } else {
            Log.e(TAG, "Callback-Gatt is NOT the currentGatt! Strange!!!");
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * Cancels any pending timeout and posts disconnect and close to the main thread, which then
     * clears currentGatt.
     */
    private void cleanupCurrentPeripheral() {

        boolean isMainThread = (Looper.myLooper() == Looper.getMainLooper());
        Log.d(TAG, "Cleaning up current peripheral " + currentGatt + ", isMainThread : " + isMainThread);

        // Cancelling first keeps a pending timeout from firing on a link that is already being
        // torn down.
        if(connectPeripheralTimeoutFuture != null) {
            Log.d(TAG, "Aborting scheduled connection timeout");
            connectPeripheralTimeoutFuture.cancel(true);
            connectPeripheralTimeoutFuture = null;
        }

        // Only the close is posted to the main thread, so currentGatt stays set until that
        // runnable runs.
        if(currentGatt != null) {

            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Kick actual disconnect, isMainThread : " + (Looper.myLooper() == Looper.getMainLooper()));

                    // We ought to perform this on the same thread as we connected!!
                    if (currentGatt != null) {
                        currentGatt.disconnect();
                        currentGatt.close();
                        // A closed GATT gets no disconnect callback, so it is dropped here and the
                        // transport can connect again.
                        currentGatt = null;
                        protocolCharacteristic = null;
                        // Wakes a writer waiting for a write callback that will not come.
                        protocolWriteCompletionSemaphore.release();

                    } else {
                        Log.w(TAG, "Ignored manual disconnect - the peripheral seems to have disconnected itself while we awaited main thread");
                    }
                }
            });

        } else {
            // With no GATT there is nothing to close, but the characteristic is still cleared so
            // writes stay disabled.
            protocolCharacteristic = null;
        }
    }

    /**
     * Requires a current GATT, otherwise currentGatt.getDevice() throws NullPointerException;
     * currentDevice has the same requirement.
     */
    public String connectedDeviceAddress() {
        return currentGatt.getDevice().getAddress();
    }

    @Override
    public BluetoothDevice currentDevice() {
        return currentGatt.getDevice();
    }
}
