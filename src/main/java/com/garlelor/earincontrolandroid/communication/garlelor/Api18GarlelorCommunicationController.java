/*
 * LE scanner for API 18 to 20 that feeds each advertisement it finds to the base controller,
 * together with the advertising flags parsed from the raw scan record. The static flags parser is
 * shared with Api18GarlelorScanController.
 */
package com.garlelor.earincontrolandroid.communication.garlelor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * Communication controller for API 18 to 20: scans with BluetoothAdapter.startLeScan.
 */
public class Api18GarlelorCommunicationController extends GarlelorCommunicationController {

    /**
     * AD type byte that marks the Flags structure in an advertisement.
     */
    private static final int AD_TYPE_FLAGS = 0x01;

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            discoveredPeripheral(device, advertiseFlags(scanRecord));
        }
    };

    /**
     * Reads the flags from the raw advertisement: a run of [length][type][data] structures.
     */
    static int advertiseFlags(byte[] scanRecord) {
        // Worked example: for {3,3,a,b,2,1,6}, the first structure (length 3, type 3) moves index
        // to 4, and there type 1 matches, giving 6.
        int index = 0;
        // The scan stops at a zero length byte (padding) or at a length of 128 or more, which
        // reads as negative in a signed byte. It also stops when fewer than three bytes remain, so
        // the data byte is always present.
        while (scanRecord != null && index + 2 < scanRecord.length && scanRecord[index] > 0) {
            if (scanRecord[index + 1] == AD_TYPE_FLAGS) {
                return scanRecord[index + 2] & 0xFF;
            }
            // Skips the length byte plus the type and data bytes that it counts.
            index += (scanRecord[index] & 0xFF) + 1;
        }
        // No Flags structure, or a null record, reads as flags 0.
        return 0;
    }

    /**
     * The legacy API needs no scanner object, so there is nothing to prepare.
     */
    @Override
    protected void setupBluetoothAdapter(BluetoothAdapter adapter) {
    }

    @Override
    protected void startScanning(BluetoothAdapter adapter) {
        // The adapter filters by service UUID, so only devices advertising the service reach the
        // callback.
        adapter.startLeScan(new UUID[]{GARLELOR_SERVICE_UUID}, scanCallback);
    }

    @Override
    protected void stopScanning(BluetoothAdapter adapter) {
        adapter.stopLeScan(scanCallback);
    }
}
