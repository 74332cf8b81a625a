package com.zensatia.dictaphone.cloud;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;

public class DropboxProvider extends CloudProvider {

    private static final String tag = DropboxProvider.class.getSimpleName();
    /**
     * Shared by all instances. initClient sets it only once, so a later call with another token is
     * ignored.
     */
    private static DbxClientV2 client;

    public DropboxProvider(Context context) {
        super(context);
    }

    public static void initClient(String token) {
        if (null == client) {
            DbxRequestConfig config = DbxRequestConfig.newBuilder("WearAudioRecorder")
                    .withHttpRequestor(OkHttp3Requestor.INSTANCE)
                    .build();
            client = new DbxClientV2(config, token);
        }
    }

    /**
     * Throws until initClient has run.
     */
    public static DbxClientV2 getClient() {

        if (null == client) {
            throw new IllegalStateException("Client not initialized.");
        }

        return client;
    }

    @Override
    public void onEvent(String category, String action) {

    }

    /**
     * Lists the Dropbox root, then uploads each file whose name is not there. Both steps block the
     * calling thread for their network calls, and each uploaded file shows its own toast.
     */
    public void upload(final ArrayList<File> files) {
        new DropboxListTask(getClient(), new DropboxListTask.ListFolderCallback() {
            @Override
            public void onFolderListed(ListFolderResult result) {
                new DropboxUploadTask(getContext(), getClient(), new DropboxUploadTask.UploadCallback() {
                    @Override
                    public void onUploaded(FileMetadata result) {
                        String message = result.getName() + " size " + result.getSize() + " modified " +
                                DateFormat.getDateTimeInstance().format(result.getClientModified());
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT)
                                .show();
                    }

                    @Override
                    public void onError(Exception e) {

                        // The upload task passes null when an upload returned no metadata; that
                        // case shows nothing.
                        if (null != e) {
                            Log.e(tag, "Failed to upload file.", e);
                            Toast.makeText(getContext(), "Dropbox sync problem", Toast.LENGTH_SHORT)
                                    .show();
                        }

                    }
                }).uploadMissing(files, result.getEntries());
            }

            @Override
            public void onError(Exception e) {
                Log.e(tag, "Failed to list folder.", e);
                Toast.makeText(getContext(), "An error has occurred", Toast.LENGTH_SHORT)
                        .show();
            }
        }).listFolder2();
    }

    @Override
    public String getCloudType() {
        return "dropbox";
    }

    @Override
    public int getCloudIndex() {
        return 0;
    }
}
