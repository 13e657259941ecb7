// Stand-in for Google Play services' DriveFile (not served by any registry here): only the
// members the app calls. open() fails with a non-success status if the file was deleted
// (DriveAppFolder.clear) since it was found.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class DriveFile {

    public static final int MODE_READ_ONLY = 268435456;
    public static final int MODE_WRITE_ONLY = 536870912;

    /** Type of open()'s progress listener; the stand-in never reports progress. */
    public interface DownloadProgressListener {
    }

    private final long id;

    DriveFile(long id) {
        this.id = id;
    }

    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
            DownloadProgressListener listener) {
        DriveApi.checkConnected(client);
        DriveApi.DriveContentsResult result;
        // Read-write is refused here, though the real DriveFile also opens with MODE_READ_WRITE.
        if (mode != MODE_READ_ONLY && mode != MODE_WRITE_ONLY) {
            result = new DriveApi.DriveContentsResult(new Status(10, "Unsupported open mode " + mode), null);
        } else if (DriveAppFolder.bytes(id) == null) {
            result = new DriveApi.DriveContentsResult(new Status(1502, "File not found"), null);
        } else {
            result = new DriveApi.DriveContentsResult(Status.SUCCESS, new DriveContents(id, mode));
        }
        return new PendingResult<DriveApi.DriveContentsResult>(result);
    }
}
