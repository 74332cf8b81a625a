// Stand-in for com.google.android.gms.drive.Metadata (Play services Drive Android API): what the
// local Drive folder knows of a file or folder. Nothing is ever trashed there.
package com.google.android.gms.drive;

import java.io.File;

public final class Metadata {
    private final DriveId driveId;
    private final String title;
    private final DriveId parentDriveId;

    private Metadata(DriveId driveId, String title, DriveId parentDriveId) {
        this.driveId = driveId;
        this.title = title;
        this.parentDriveId = parentDriveId;
    }

    static Metadata of(File root, File file) {
        boolean isRoot = file.getAbsoluteFile().equals(root.getAbsoluteFile());
        return new Metadata(new DriveId(file), file.getName(), isRoot ? null : new DriveId(file.getParentFile()));
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isTrashed() {
        return false;
    }

    /** Stand-in only: the folder holding this entry (null for the root), for the PARENTS filter. */
    public DriveId getParentDriveId() {
        return parentDriveId;
    }
}
