// Stand-in for Google Play services' MetadataChangeSet (not served by any registry here): only the
// builder members the app calls. Unset values stay null, meaning "no change".
package com.google.android.gms.drive;

public final class MetadataChangeSet {

    public static final class Builder {
        private String mimeType;
        private String title;

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title, mimeType);
        }
    }

    final String title;
    final String mimeType;

    private MetadataChangeSet(String title, String mimeType) {
        this.title = title;
        this.mimeType = mimeType;
    }
}
