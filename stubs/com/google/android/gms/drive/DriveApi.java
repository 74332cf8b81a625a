// Stand-in for com.google.android.gms.drive.DriveApi (Play services Drive Android API): root and
// folders of the local Drive folder (see Drive), new contents and queries over the folder's tree.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class DriveApi {

    public static final class DriveContentsResult implements Result {
        private final Status status;
        private final DriveContents driveContents;

        DriveContentsResult(Status status, DriveContents driveContents) {
            this.status = status;
            this.driveContents = driveContents;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveContents getDriveContents() {
            return driveContents;
        }
    }

    public static final class MetadataBufferResult implements Result {
        private final Status status;
        private final MetadataBuffer metadataBuffer;

        MetadataBufferResult(Status status, MetadataBuffer metadataBuffer) {
            this.status = status;
            this.metadataBuffer = metadataBuffer;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public MetadataBuffer getMetadataBuffer() {
            return metadataBuffer;
        }
    }

    DriveApi() {
    }

    /** The local folder standing in for the Drive root. */
    static File rootDir(GoogleApiClient client) {
        String dir = System.getProperty("gms.drive.dir");
        File root = dir != null && !dir.isEmpty()
                ? new File(dir) : new File(client.getContext().getFilesDir(), "drive");
        root.mkdirs();
        return root;
    }

    /**
     * The root is made on local disk when missing. Unlike the library, a client that is not
     * connected is not refused here.
     */
    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(rootDir(client));
    }

    public DriveFolder getFolder(GoogleApiClient client, DriveId driveId) {
        return new DriveFolder(driveId.getFile());
    }

    /** Contents are written to a file in the cache dir until a folder's createFile takes them. */
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        try {
            File file = File.createTempFile("drive-contents", null, client.getContext().getCacheDir());
            return new PendingResult<>(new DriveContentsResult(Status.RESULT_SUCCESS, new DriveContents(file)));
        } catch (IOException e) {
            return new PendingResult<>(new DriveContentsResult(new Status(8, e.toString()), null));
        }
    }

    /** Every file and folder under the root that matches the query. */
    public PendingResult<MetadataBufferResult> query(GoogleApiClient client, Query query) {
        File root = rootDir(client);
        List<Metadata> matches = new ArrayList<>();
        collect(root, root, query, matches);
        return new PendingResult<>(new MetadataBufferResult(Status.RESULT_SUCCESS, new MetadataBuffer(matches)));
    }

    /**
     * Only the query's filter is applied here. A sort order that the library would honour is not
     * used, so matches come in listFiles order, with each parent ahead of its children.
     */
    private static void collect(File root, File dir, Query query, List<Metadata> matches) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            Metadata metadata = Metadata.of(root, child);
            if (query.getFilter().matches(metadata)) {
                matches.add(metadata);
            }
            if (child.isDirectory()) {
                collect(root, child, query, matches);
            }
        }
    }
}
