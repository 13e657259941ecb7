// Stand-in for Google Play services' Status (not served by any registry here): only the members
// the app calls, plus a constructor for the other stand-ins. Code 0 means success.
package com.google.android.gms.common.api;

public final class Status {

    public static final Status SUCCESS = new Status(0, null);

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    /**
     * Only 0 succeeds here; the real Status accepts any code <= 0.
     */
    public boolean isSuccess() {
        return statusCode == 0;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
