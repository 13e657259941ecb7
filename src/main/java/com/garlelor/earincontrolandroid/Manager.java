/*
 * Process-wide holder that ties the UI to the Bluetooth controllers. On first use it restores the
 * serial number from private preferences and, if one is stored, hands it to the communication
 * controller and starts discovery. setSerialNumber follows the same path for a newly entered
 * number. Requests from screens go through a single-thread executor, so they reach the buds in
 * submission order and never run on the caller's thread.
 */
package com.garlelor.earincontrolandroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.garlelor.earincontrolandroid.communication.garlelor.GarlelorCommunicationController;
import com.garlelor.earincontrolandroid.communication.garlelor.GarlelorScanController;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One per process: hands out the controllers, keeps the chosen serial number and runs queued
 * requests to the buds one after another, off the UI thread.
 */
public class Manager {
    private static final String TAG = Manager.class.getSimpleName();

    private static final String PREFERENCES_FILE = "com.garlelor.earincontrolandroid";
    private static final String SERIAL_NUMBER = "serialNumber";

    private static Manager sharedManager = null;

    /**
     * Having one worker thread is what makes the order hold; a pool would let requests such as
     * balance changes overtake each other.
     */
    private final ExecutorService requestQueue = Executors.newSingleThreadExecutor();
    private String serialNumber;

    /**
     * Runs once under getSharedManager's lock, so the stored serial number is read and discovery
     * is started a single time per process.
     */
    private Manager() {
        serialNumber = preferences().getString(SERIAL_NUMBER, null);
        if (serialNumber != null) {
            connectTo(serialNumber);
        }
    }

    /**
     * Synchronized so that two threads asking at once cannot build two Managers, which would start
     * discovery twice.
     */
    public static synchronized Manager getSharedManager() {
        if (sharedManager == null) {
            sharedManager = new Manager();
        }
        return sharedManager;
    }

    public GarlelorCommunicationController getGarlelorCommunicationController() {
        return GarlelorCommunicationController.getInstance();
    }

    public GarlelorScanController getGarlelorScanController() {
        return GarlelorScanController.getInstance();
    }

    /**
     * Runs the request after every one queued before it, on the queue's own thread.
     */
    public void enqueueRequest(String requestId, Runnable request) {
        Log.d(TAG, "Enqueuing request " + requestId);
        // The request id is used only for logging; two requests with the same id both run.
        requestQueue.execute(request);
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * A blank serial is refused; a valid one is kept and discovery of that pair starts.
     */
    public boolean setSerialNumber(String serial) {
        // For example, "  " trims to empty and is refused, leaving the stored number and any
        // running discovery untouched.
        if (serial == null || serial.trim().isEmpty()) {
            return false;
        }
        serialNumber = serial;
        // commit() writes synchronously, so the number is on disk before discovery starts.
        preferences().edit().putString(SERIAL_NUMBER, serial).commit();
        connectTo(serial);
        return true;
    }

    private void connectTo(String serial) {
        GarlelorCommunicationController controller = getGarlelorCommunicationController();
        // The controller is given the serial before discovery so that it can match found devices
        // against it.
        controller.setSerialNumber(serial);
        controller.startDiscovery();
    }

    private SharedPreferences preferences() {
        return GarlelorControlApplication.getInstance().getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }
}
