/*
 * Lists the Dropbox root folder once, synchronously, and reports either the result or the
 * DbxException through ListFolderCallback.
 */
package com.zensatia.dictaphone.cloud;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;

/**
 * Runs on the calling thread; the callback fires before listFolder() returns.
 */
public class DropboxListTask {

    private final DbxClientV2 client;
    private final ListFolderCallback listener;
    private Exception error;

    public interface ListFolderCallback {
        void onFolderListed(ListFolderResult result);

        void onError(Exception e);
    }

    public DropboxListTask(DbxClientV2 client, ListFolderCallback listener) {
        this.client = client;
        this.listener = listener;
    }

    protected void listFolder() {
        try {
            // The empty path names the root folder.
            ListFolderResult result = client.files().listFolder("");
            deliverResult(result);
        } catch (DbxException e) {
            // The exception is stored before deliverResult runs, so that method takes the onError
            // branch instead of passing on the null result.
            error = e;
            deliverResult(null);
        }
    }

    protected void deliverResult(ListFolderResult result) {
        if (error != null) {
            listener.onError(error);
        } else {
            listener.onFolderListed(result);

        }
    }
}
