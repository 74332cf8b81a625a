/*
 * Uploads each local file missing from a given Dropbox listing, one by one on the calling thread,
 * to the root under its own name. Each upload or failure is reported to UploadCallback as it
 * happens. Failures are staged in the error field and passed through deliverResult, so one bad
 * file does not stop the rest of the batch.
 */
package com.zensatia.dictaphone.cloud;

import android.content.Context;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DropboxUploadTask {

    private final Context context;
    private final DbxClientV2 client;
    private final UploadCallback listener;
    private Exception error;

    public interface UploadCallback {
        void onUploaded(FileMetadata result);

        void onError(Exception e);
    }

    public DropboxUploadTask(Context context, DbxClientV2 client,
                             UploadCallback listener) {
        this.context = context;
        this.client = client;
        this.listener = listener;
    }

    /**
     * A stored error takes precedence and is reported once; a null result without one is reported
     * as onError(null).
     */
    protected void deliverResult(FileMetadata result) {
        if (error != null) {
            listener.onError(error);
            error = null;
        } else if (result == null) {
            listener.onError(null);
        } else {
            listener.onUploaded(result);
        }
    }

    // Uploads every local file whose name is not among the remote entries
    protected void uploadMissing(ArrayList<File> fileList, List<Metadata> remoteFileList) {
        for (File localFile : fileList) {
            String remoteFileName = localFile.getName();
            boolean found = false;
            for (Metadata metadata : remoteFileList) {
                // Exact, case-sensitive name match. For example, local "a.wav" is skipped if the
                // listing holds "a.wav", but uploaded if the listing only holds "A.wav".
                if (metadata.getName().equals(localFile.getName())) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                // try-with-resources closes the stream after each file, including when the upload
                // throws.
                try (InputStream inputStream = new FileInputStream(localFile)) {

                    // WriteMode.ADD does not overwrite an existing remote file; the path is the
                    // root plus the local file name.
                    deliverResult(client.files().uploadBuilder("/" + remoteFileName)
                            .withMode(WriteMode.ADD)
                            .uploadAndFinish(inputStream));

                } catch (DbxException | IOException e) {
                    // Clearing the error in deliverResult lets the next file in the loop report
                    // its own outcome.
                    error = e;
                    deliverResult(null);
                }
            }

        }
    }

}
