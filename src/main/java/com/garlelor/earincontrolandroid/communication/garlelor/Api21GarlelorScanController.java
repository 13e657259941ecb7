/*
 * LE scanner for API 21 and later used by GarlelorScanController. It mirrors the communication
 * controller and reuses its service filter and flags helpers, so both scans match the same devices
 * and read flags the same way.
 */
package com.garlelor.earincontrolandroid.communication.garlelor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

/**
 * Scan controller for API 21 and later: scans with the adapter's BluetoothLeScanner.
 */
public class Api21GarlelorScanController extends GarlelorScanController {

    // No initializer: it is set by setupBluetoothAdapter while the base constructor runs.
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results pass to the base class with flags from the shared helper; a null scan record
            // gives 0.
            discoveredPeripheral(result.getDevice(), Api21GarlelorCommunicationController.advertiseFlags(result));
        }
    };

    /**
     * The base constructor calls this, and startScanning calls it again before each scan.
     */
    @Override
    protected void setupBluetoothAdapter(BluetoothAdapter adapter) {
        scanner = adapter.getBluetoothLeScanner();
    }

    @Override
    protected void startScanning(BluetoothAdapter adapter) {
        setupBluetoothAdapter(adapter);
        // The filter list is built fresh on each start from the shared service UUID.
        scanner.startScan(Api21GarlelorCommunicationController.serviceFilters(), new ScanSettings.Builder().build(), scanCallback);
    }

    @Override
    protected void stopScanning(BluetoothAdapter adapter) {
        // Null until the first setup, so stopping early does nothing rather than failing.
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }
}
