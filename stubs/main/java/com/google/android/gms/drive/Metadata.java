// Stand-in for Google Play services' Drive Metadata (not served by any registry here): only
// getDriveId, which the app calls, and getTitle, which the query filter reads.
package com.google.android.gms.drive;

public final class Metadata {

    private final DriveId driveId;
    private final String title;

    Metadata(DriveId driveId, String title) {
        this.driveId = driveId;
        this.title = title;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return title;
    }
}
