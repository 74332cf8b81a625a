// Stand-in for com.google.android.gms.drive.DriveResource (Play services Drive Android API): a
// file or folder of the local Drive folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;

/**
 * getMetadata checks the local file when called and returns a filled result; a missing file gives
 * a failure status and null metadata.
 */
public abstract class DriveResource {

    public static final class MetadataResult implements Result {
        private final Status status;
        private final Metadata metadata;

        MetadataResult(Status status, Metadata metadata) {
            this.status = status;
            this.metadata = metadata;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public Metadata getMetadata() {
            return metadata;
        }
    }

    final File file;

    DriveResource(File file) {
        this.file = file.getAbsoluteFile();
    }

    public DriveId getDriveId() {
        return new DriveId(file);
    }

    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        if (!file.exists()) {
            return new PendingResult<>(new MetadataResult(new Status(8, "Resource not found: " + file), null));
        }
        return new PendingResult<>(new MetadataResult(Status.RESULT_SUCCESS,
                Metadata.of(DriveApi.rootDir(client), file)));
    }
}
