/*
 * LE scanner for API 18 to 20 used by GarlelorScanController. It is built like the communication
 * controller and reuses that class's raw-record flags parser.
 */
package com.garlelor.earincontrolandroid.communication.garlelor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * Scan controller for API 18 to 20: scans with BluetoothAdapter.startLeScan.
 */
public class Api18GarlelorScanController extends GarlelorScanController {

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Flags come from the same parser as the communication controller, so both controllers
            // see the same values.
            discoveredPeripheral(device, Api18GarlelorCommunicationController.advertiseFlags(scanRecord));
        }
    };

    /**
     * Nothing to prepare: startLeScan is called straight on the adapter.
     */
    @Override
    protected void setupBluetoothAdapter(BluetoothAdapter adapter) {
    }

    @Override
    protected void startScanning(BluetoothAdapter adapter) {
        adapter.startLeScan(new UUID[]{GARLELOR_SERVICE_UUID}, scanCallback);
    }

    @Override
    protected void stopScanning(BluetoothAdapter adapter) {
        adapter.stopLeScan(scanCallback);
    }
}
