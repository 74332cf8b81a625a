/*
 * Dropbox backend. initClient must set up the shared static DbxClientV2 before any upload, because
 * getClient throws until then. upload first lists the root folder, then passes the remote entries
 * to DropboxUploadTask, which sends only the files not already there. Each success and failure is
 * shown as a toast, and errors are logged. All of this runs synchronously on the calling thread,
 * which for queueUpload is the provider's Looper thread.
 */
package com.zensatia.dictaphone.cloud;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DropboxProvider extends CloudProvider {

    private static final String tag = DropboxProvider.class.getSimpleName();
    /**
     * Static, so every instance shares one client, and the first token given to initClient is the
     * one used.
     */
    private static DbxClientV2 client;

    public DropboxProvider(Context context) {
        super(context);
    }

    public static void initClient(String token) {
        // Once a client exists, later calls are ignored even with a different token.
        if (null == client) {
            DbxRequestConfig config = DbxRequestConfig.newBuilder("WearAudioRecorder")
                    .withHttpRequestor(requestor())
                    .build();
            client = new DbxClientV2(config, token);
        }
    }

    /**
     * Dropbox itself, or the server that the Java system property "dropbox.server" names (e.g.
     * "http://127.0.0.1:8080"): each request keeps its path and goes to that server instead.
     */
    private static HttpRequestor requestor() {
        String server = System.getProperty("dropbox.server");
        if (server == null) {
            return OkHttp3Requestor.INSTANCE;
        }
        final HttpUrl base = HttpUrl.parse(server);
        return new OkHttp3Requestor(new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                HttpUrl url = request.url().newBuilder()
                        .scheme(base.scheme()).host(base.host()).port(base.port()).build();
                return chain.proceed(request.newBuilder().url(url).build());
            }
        }).build());
    }

    public static DbxClientV2 getClient() {

        if (null == client) {
            throw new IllegalStateException("Client not initialized.");
        }

        return client;
    }

    @Override
    public void onEvent(String category, String action) {

    }

    @Override
    public void upload(final ArrayList<File> files) {
        // listFolder calls back before it returns, so the upload task starts inside onFolderListed
        // with the entries just fetched.
        new DropboxListTask(getClient(), new DropboxListTask.ListFolderCallback() {
            @Override
            public void onFolderListed(ListFolderResult result) {
                // uploadMissing compares names only against the entries in this one listing
                // result.
                new DropboxUploadTask(getContext(), getClient(), new DropboxUploadTask.UploadCallback() {
                    @Override
                    public void onUploaded(FileMetadata result) {
                        // For example, "memo.wav size 1024 modified " followed by the
                        // client-modified time in the locale's date-time format.
                        String message = result.getName() + " size " + result.getSize() + " modified " +
                                DateFormat.getDateTimeInstance().format(result.getClientModified());
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT)
                                .show();
                    }

                    @Override
                    public void onError(Exception e) {

                        // A null exception means the upload returned no metadata; no log or toast
                        // is shown for it.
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
                // A failed listing ends the whole batch, so no file is uploaded.
                Log.e(tag, "Failed to list folder.", e);
                Toast.makeText(getContext(), "An error has occurred", Toast.LENGTH_SHORT)
                        .show();
            }
        }).listFolder();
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
