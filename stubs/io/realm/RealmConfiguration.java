// Stand-in for Realm Java (io.realm.RealmConfiguration): names the file a Realm opens.
package io.realm;

import java.io.File;

public class RealmConfiguration {

    private final File directory;
    private final String name;

    private RealmConfiguration(Builder builder) {
        directory = builder.directory;
        name = builder.name;
    }

    File getFile() {
        if (directory == null) {
            throw new IllegalStateException("RealmConfiguration needs a directory.");
        }
        return new File(directory, name);
    }

    public static class Builder {
        private File directory;
        private String name = "default.realm";

        public Builder() {
        }

        public Builder directory(File directory) {
            this.directory = directory;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /** Kept for the caller; all objects live in memory, so there is no schema to migrate. */
        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
