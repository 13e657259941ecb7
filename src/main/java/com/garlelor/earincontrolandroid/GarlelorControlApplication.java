/*
 * Keeps a static handle to the running Application and creates the shared Manager at start-up,
 * which reads the stored serial number and starts discovery when one is present.
 */
package com.garlelor.earincontrolandroid;

import android.app.Application;

/**
 * The application: hands out the running instance and starts the Manager, which picks up the
 * serial number kept from an earlier run.
 */
public class GarlelorControlApplication extends Application {

    /**
     * Preferences file shared by the support chat screens.
     */
    public static final String SUPPORT_PREFERENCES_FILE = "com.garlelor.earincontrolandroid.support";

    public static final boolean BUILD_CONFIG_DEBUG = false;

    private static GarlelorControlApplication instance;

    public static GarlelorControlApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the Manager is created: its constructor reads preferences through
        // getInstance(), which would still be null otherwise.
        instance = this;
        Manager.getSharedManager();
    }
}
