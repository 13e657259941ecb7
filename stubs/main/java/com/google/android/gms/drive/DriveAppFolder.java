// Stand-in for the Google Drive app folder (Google Play services' Drive API is not served by any
// registry here): the process-wide, in-memory store behind the other Drive stand-ins, plus a tiny
// static hook for tests (clear, put, read, count). Files are kept in creation order, each with an
// id, a title, a MIME type and bytes; several files may share a title, as on Drive.
package com.google.android.gms.drive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class DriveAppFolder {

    static final class StoredFile {
        final long id;
        String title;
        String mimeType;
        byte[] bytes;

        StoredFile(long id, String title, String mimeType, byte[] bytes) {
            this.id = id;
            this.title = title;
            this.mimeType = mimeType;
            this.bytes = bytes;
        }
    }

    private static final List<StoredFile> files = new ArrayList<StoredFile>();
    private static long nextId = 1;

    private DriveAppFolder() {
    }

    /** Test hook: deletes every file. */
    public static synchronized void clear() {
        files.clear();
    }

    /** Test hook: adds a new file with this title and UTF-8 content, as createFile would. */
    public static void put(String title, String content) {
        create(title, "application/json", content.getBytes(StandardCharsets.UTF_8));
    }

    /** Test hook: the UTF-8 content of the first file with this title, or null if there is none. */
    public static synchronized String read(String title) {
        for (StoredFile file : files) {
            if (title.equals(file.title)) {
                return new String(file.bytes, StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** Test hook: how many files have this title. */
    public static synchronized int count(String title) {
        int count = 0;
        for (StoredFile file : files) {
            if (title.equals(file.title)) {
                count++;
            }
        }
        return count;
    }

    static synchronized long create(String title, String mimeType, byte[] bytes) {
        long id = nextId++;
        files.add(new StoredFile(id, title, mimeType, bytes.clone()));
        return id;
    }

    /** A copy of the file's bytes, or null if it no longer exists. */
    static synchronized byte[] bytes(long id) {
        StoredFile file = find(id);
        return file == null ? null : file.bytes.clone();
    }

    /** Replaces the file's bytes and applies the change set; false if the file no longer exists. */
    static synchronized boolean replace(long id, byte[] bytes, MetadataChangeSet changes) {
        StoredFile file = find(id);
        if (file == null) {
            return false;
        }
        file.bytes = bytes.clone();
        if (changes != null && changes.title != null) {
            file.title = changes.title;
        }
        if (changes != null && changes.mimeType != null) {
            file.mimeType = changes.mimeType;
        }
        return true;
    }

    static synchronized List<Metadata> metadata() {
        List<Metadata> result = new ArrayList<Metadata>();
        for (StoredFile file : files) {
            result.add(new Metadata(new DriveId(file.id), file.title));
        }
        return result;
    }

    private static StoredFile find(long id) {
        for (StoredFile file : files) {
            if (file.id == id) {
                return file;
            }
        }
        return null;
    }
}
