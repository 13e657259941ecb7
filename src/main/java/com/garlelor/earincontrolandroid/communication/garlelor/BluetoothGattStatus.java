/*
 * Maps the integer status that GATT callbacks deliver to a named constant, so callers can switch
 * on names instead of raw codes. Each constant holds the matching BluetoothGatt value, and
 * getStatus finds it by a linear search.
 */
package com.garlelor.earincontrolandroid.communication.garlelor;

import android.bluetooth.BluetoothGatt;

/**
 * The status codes BluetoothGatt reports to its callbacks.
 */
public enum BluetoothGattStatus {
    Success(BluetoothGatt.GATT_SUCCESS),
    ReadNotPermitted(BluetoothGatt.GATT_READ_NOT_PERMITTED),
    WriteNotPermitted(BluetoothGatt.GATT_WRITE_NOT_PERMITTED),
    InsufficientAuthentication(BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION),
    RequestNotSupported(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED),
    InvalidOffset(BluetoothGatt.GATT_INVALID_OFFSET),
    InvalidAttributeLength(BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH),
    InsufficientEncryption(BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION),
    ConnectionCongested(BluetoothGatt.GATT_CONNECTION_CONGESTED),
    Failure(BluetoothGatt.GATT_FAILURE),
    /**
     * -1 is not one of the listed BluetoothGatt codes; Unknown is the fallback for any code that
     * has no constant of its own.
     */
    Unknown(-1);

    private final int status;

    BluetoothGattStatus(int status) {
        this.status = status;
    }

    /**
     * Codes not listed above give Unknown.
     */
    public static BluetoothGattStatus getStatus(int status) {
        // Walks values() in declaration order and returns the first match, so if two constants
        // shared a code, the earlier one would win.
        for (BluetoothGattStatus gattStatus : values()) {
            if (gattStatus.status == status) {
                return gattStatus;
            }
        }
        return Unknown;
    }
}
