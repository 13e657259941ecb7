/*
 * Carries bytes over an RFCOMM socket using the standard Serial Port Profile UUID.
 * connectTransport blocks until the socket is open, starts one reader thread per connection and
 * then reports success. The volatile cleanedUp flag, shared between the caller and the reader,
 * lets cleanupTransport close the socket without a disconnect being reported.
 */
package com.garlelor.earincontrolandroid.communication.garlelor.transports;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Classic Bluetooth serial (SPP) transport over an RFCOMM socket. A reader thread hands every
 * read to the delegate and reports the disconnect when the stream ends or breaks, unless the
 * transport was cleaned up on purpose.
 */
public class SppTransport extends AbstractTransport {

    private static final String TAG = SppTransport.class.getSimpleName();

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * The most bytes passed to didReceiveData by a single read.
     */
    private static final int READ_BUFFER_SIZE = 1024;

    private BluetoothDevice device;
    private BluetoothSocket socket;
    private OutputStream outputStream;
    /**
     * Volatile because cleanupTransport writes it on the caller's thread while the reader thread
     * reads it.
     */
    private volatile boolean cleanedUp;

    public SppTransport() {
        super("SPP");
    }

    @Override
    public void connectTransport(BluetoothDevice peripheral) throws Exception {
        Log.d(TAG, "Connecting transport");
        device = peripheral;
        // Cleared on every connect so that a reused transport reports later disconnects again.
        cleanedUp = false;
        socket = peripheral.createRfcommSocketToServiceRecord(SPP_UUID);
        // Blocks until connected. If it throws, no reader is started and success is never
        // reported.
        socket.connect();
        outputStream = socket.getOutputStream();
        final InputStream inputStream = socket.getInputStream();

        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[READ_BUFFER_SIZE];
                try {
                    int count;
                    while ((count = inputStream.read(buffer)) != -1) {
                        if (count > 0) {
                            // Copied because the buffer is reused by the next read.
                            didReceiveData(Arrays.copyOf(buffer, count));
                        }
                    }
                } catch (IOException x) {
                    Log.d(TAG, "Read failed; " + x.getLocalizedMessage());
                }
                // Closing the socket in cleanupTransport makes the pending read fail. The flag
                // keeps that intended close from being reported as a disconnect.
                if (!cleanedUp) {
                    didDisconnect();
                }
            }
        }).start();

        // Reported only after the reader is running, so no incoming data is missed.
        didSucceedWithConnection();
    }

    @Override
    public void cleanupTransport() throws Exception {
        Log.d(TAG, "Cleaning up transport");
        // Set before closing so that the reader, woken by the close, already sees it.
        cleanedUp = true;
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public void writeTransportData(byte[] data) throws Exception {
        outputStream.write(data);
        // Flushed after every write, so each command leaves at once rather than waiting in a
        // buffer.
        outputStream.flush();
    }

    @Override
    public String connectedDeviceAddress() {
        // Valid only after connectTransport has set device.
        return device.getAddress();
    }

    @Override
    public BluetoothDevice currentDevice() {
        return device;
    }
}
