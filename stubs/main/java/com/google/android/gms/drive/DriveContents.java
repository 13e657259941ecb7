// Stand-in for Google Play services' DriveContents (not served by any registry here): only the
// members the app calls. Read-only contents read the file's bytes as they were when opened;
// write-only contents collect bytes that commit() (or createFile, for new contents) stores.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class DriveContents {

    static final long NEW_FILE = -1;

    private final long fileId;
    private final int mode;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private InputStream input;
    private boolean closed;

    DriveContents(long fileId, int mode) {
        this.fileId = fileId;
        this.mode = mode;
    }

    public InputStream getInputStream() {
        if (closed || mode != DriveFile.MODE_READ_ONLY) {
            throw new IllegalStateException("Contents are closed or not opened for reading");
        }
        if (input == null) {
            byte[] bytes = DriveAppFolder.bytes(fileId);
            input = new ByteArrayInputStream(bytes == null ? new byte[0] : bytes);
        }
        return input;
    }

    public OutputStream getOutputStream() {
        if (closed || mode != DriveFile.MODE_WRITE_ONLY) {
            throw new IllegalStateException("Contents are closed or not opened for writing");
        }
        return written;
    }

    /** Replaces the opened file's bytes with those written; changes may be null. */
    public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changes) {
        DriveApi.checkConnected(client);
        Status status;
        if (closed || mode != DriveFile.MODE_WRITE_ONLY || fileId == NEW_FILE) {
            status = new Status(10, "Only open write-only contents of an existing file can be committed");
        } else if (!DriveAppFolder.replace(fileId, close(), changes)) {
            status = new Status(1502, "File not found");
        } else {
            status = Status.SUCCESS;
        }
        return new PendingResult<Status>(status);
    }

    /** Closes these contents without storing anything. */
    public void discard(GoogleApiClient client) {
        close();
    }

    boolean isUnusedNewFile() {
        return fileId == NEW_FILE && !closed;
    }

    /** Closes these contents and returns the bytes written to them. */
    byte[] close() {
        closed = true;
        return written.toByteArray();
    }
}
