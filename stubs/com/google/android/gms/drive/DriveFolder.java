// Stand-in for com.google.android.gms.drive.DriveFolder (Play services Drive Android API): a
// directory of the local Drive folder; files and folders are created in it under their titles
// (an existing file of the same title is replaced).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class DriveFolder extends DriveResource {

    public static final class DriveFileResult implements Result {
        private final Status status;
        private final DriveFile driveFile;

        DriveFileResult(Status status, DriveFile driveFile) {
            this.status = status;
            this.driveFile = driveFile;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveFile getDriveFile() {
            return driveFile;
        }
    }

    public static final class DriveFolderResult implements Result {
        private final Status status;
        private final DriveFolder driveFolder;

        DriveFolderResult(Status status, DriveFolder driveFolder) {
            this.status = status;
            this.driveFolder = driveFolder;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveFolder getDriveFolder() {
            return driveFolder;
        }
    }

    DriveFolder(File file) {
        super(file);
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
                                                     DriveContents contents) {
        File target = child(changeSet);
        if (target == null) {
            return new PendingResult<>(new DriveFileResult(invalidTitle(changeSet), null));
        }
        try {
            file.mkdirs();
            if (contents == null) {
                new FileOutputStream(target).close();
            } else {
                contents.closeStream();
                // Drive itself lets two files share a title and keeps both; here the older file is
                // overwritten.
                Files.move(contents.file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return new PendingResult<>(new DriveFileResult(Status.RESULT_SUCCESS, new DriveFile(target)));
        } catch (IOException e) {
            return new PendingResult<>(new DriveFileResult(new Status(8, e.toString()), null));
        }
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        File target = child(changeSet);
        if (target == null) {
            return new PendingResult<>(new DriveFolderResult(invalidTitle(changeSet), null));
        }
        // An existing folder of the same title is reused and reported as success, while Drive
        // itself would make a second folder with that title.
        if (!target.mkdirs() && !target.isDirectory()) {
            return new PendingResult<>(new DriveFolderResult(new Status(8, "Cannot create " + target), null));
        }
        return new PendingResult<>(new DriveFolderResult(Status.RESULT_SUCCESS, new DriveFolder(target)));
    }

    /** The file named by the change set's title, or null when the title can't be a file name. */
    private File child(MetadataChangeSet changeSet) {
        String title = changeSet.title;
        // Titles holding '/' or equal to '.' or '..' get status 10 here, though Drive itself
        // accepts them as titles.
        if (title == null || title.isEmpty() || title.contains("/") || title.equals(".") || title.equals("..")) {
            return null;
        }
        return new File(file, title);
    }

    private static Status invalidTitle(MetadataChangeSet changeSet) {
        return new Status(10, "Invalid title: " + changeSet.title);
    }
}
