// Stand-in for com.google.android.gms.drive.DriveId (Play services Drive Android API): identifies
// a file or folder; here, its path in the local Drive folder.
package com.google.android.gms.drive;

import java.io.File;

public final class DriveId {
    private final File file;

    DriveId(File file) {
        this.file = file.getAbsoluteFile();
    }

    File getFile() {
        return file;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DriveId && file.equals(((DriveId) o).file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public String toString() {
        return "DriveId{" + file + "}";
    }
}
