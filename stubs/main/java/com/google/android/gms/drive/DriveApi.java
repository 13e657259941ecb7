// Stand-in for Google Play services' DriveApi (not served by any registry here): only the members
// the app calls, backed by the in-memory DriveAppFolder. Results arrive through PendingResult.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * A final class here, whereas Play services declares DriveApi as an interface; each call checks
 * the client and builds its result at once instead of going through Play services.
 */
public final class DriveApi {

    public static final class DriveContentsResult {
        private final Status status;
        private final DriveContents contents;

        DriveContentsResult(Status status, DriveContents contents) {
            this.status = status;
            this.contents = contents;
        }

        public Status getStatus() {
            return status;
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }

    public static final class MetadataBufferResult {
        private final Status status;
        private final MetadataBuffer buffer;

        MetadataBufferResult(Status status, MetadataBuffer buffer) {
            this.status = status;
            this.buffer = buffer;
        }

        public Status getStatus() {
            return status;
        }

        public MetadataBuffer getMetadataBuffer() {
            return buffer;
        }
    }

    DriveApi() {
    }

    /** New, empty contents to write and then hand to DriveFolder.createFile. */
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        checkConnected(client);
        return new PendingResult<DriveContentsResult>(
                new DriveContentsResult(Status.SUCCESS, new DriveContents(DriveContents.NEW_FILE, DriveFile.MODE_WRITE_ONLY)));
    }

    public DriveFolder getAppFolder(GoogleApiClient client) {
        checkConnected(client);
        return new DriveFolder();
    }

    static void checkConnected(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }
}
