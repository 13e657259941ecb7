/*
 * LE scanner for API 21 and later. It keeps the adapter's BluetoothLeScanner in a field, filters
 * scans to the service UUID and passes each result's device and advertising flags to the base
 * controller. Its static helpers are shared with Api21GarlelorScanController.
 */
package com.garlelor.earincontrolandroid.communication.garlelor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import java.util.Collections;
import java.util.List;

/**
 * Communication controller for API 21 and later: scans with the adapter's BluetoothLeScanner.
 */
public class Api21GarlelorCommunicationController extends GarlelorCommunicationController {

    // No initializer: it is set by setupBluetoothAdapter while the base constructor runs.
    private BluetoothLeScanner scanner;

    /**
     * The same callback object must go to both startScan and stopScan; stopScan matches on that
     * object.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            discoveredPeripheral(result.getDevice(), advertiseFlags(result));
        }
    };

    /**
     * The scan record can be null, in which case the flags read as 0, the same value the API 18
     * parser gives when no flags are found.
     */
    static int advertiseFlags(ScanResult result) {
        ScanRecord scanRecord = result.getScanRecord();
        return (scanRecord != null) ? scanRecord.getAdvertiseFlags() : 0;
    }

    static List<ScanFilter> serviceFilters() {
        // The scan filters only on the service UUID; device selection is left to
        // discoveredPeripheral.
        return Collections.singletonList(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(GARLELOR_SERVICE_UUID)).build());
    }

    @Override
    protected void setupBluetoothAdapter(BluetoothAdapter adapter) {
        scanner = adapter.getBluetoothLeScanner();
    }

    @Override
    protected void startScanning(BluetoothAdapter adapter) {
        // Fetches the scanner again on every start, so a scanner obtained earlier, while the
        // adapter was in another state, is not reused.
        setupBluetoothAdapter(adapter);
        // Scan settings are left at the builder's defaults.
        scanner.startScan(serviceFilters(), new ScanSettings.Builder().build(), scanCallback);
    }

    @Override
    protected void stopScanning(BluetoothAdapter adapter) {
        // Guards the case where scanning is stopped before any scanner was fetched.
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }
}
