// Stand-in for Google Play services' DriveId (not served by any registry here): only the member
// the app calls; it names a file in the in-memory DriveAppFolder.
package com.google.android.gms.drive;

public final class DriveId {

    private final long id;

    DriveId(long id) {
        this.id = id;
    }

    public DriveFile asDriveFile() {
        return new DriveFile(id);
    }
}
