// Stand-in for Google Play services' DriveFolder (not served by any registry here): only the
// members the app calls, on the in-memory app folder (DriveAppFolder).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.util.ArrayList;
import java.util.List;

public final class DriveFolder {

    public static final class DriveFileResult {
        private final Status status;
        private final DriveFile file;

        DriveFileResult(Status status, DriveFile file) {
            this.status = status;
            this.file = file;
        }

        public Status getStatus() {
            return status;
        }

        public DriveFile getDriveFile() {
            return file;
        }
    }

    DriveFolder() {
    }

    /** Stores the bytes written to the new contents under the change set's title. */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changes,
            DriveContents contents) {
        DriveApi.checkConnected(client);
        DriveFileResult result;
        if (changes == null || changes.title == null || contents == null || !contents.isUnusedNewFile()) {
            result = new DriveFileResult(new Status(8, "Needs a titled change set and new, unused contents"), null);
        } else {
            long id = DriveAppFolder.create(changes.title, changes.mimeType, contents.close());
            result = new DriveFileResult(Status.SUCCESS, new DriveFile(id));
        }
        return new PendingResult<DriveFileResult>(result);
    }

    /** The metadata of every file that matches all of the query's filters. */
    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
        DriveApi.checkConnected(client);
        List<Metadata> matches = new ArrayList<Metadata>();
        for (Metadata metadata : DriveAppFolder.metadata()) {
            if (query.matches(metadata)) {
                matches.add(metadata);
            }
        }
        return new PendingResult<DriveApi.MetadataBufferResult>(
                new DriveApi.MetadataBufferResult(Status.SUCCESS, new MetadataBuffer(matches)));
    }
}
