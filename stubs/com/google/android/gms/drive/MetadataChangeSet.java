// Stand-in for com.google.android.gms.drive.MetadataChangeSet (Play services Drive Android API):
// title (the file name in the local Drive folder), MIME type and starred flag of a new entry.
package com.google.android.gms.drive;

public final class MetadataChangeSet {
    final String title;
    final String mimeType;
    final boolean starred;

    private MetadataChangeSet(Builder builder) {
        this.title = builder.title;
        this.mimeType = builder.mimeType;
        this.starred = builder.starred;
    }

    public static final class Builder {
        private String title;
        private String mimeType;
        private boolean starred;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setStarred(boolean starred) {
            this.starred = starred;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(this);
        }
    }
}
