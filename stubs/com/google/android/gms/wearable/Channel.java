// Stand-in for com.google.android.gms.wearable.Channel (Play services wearable, GoogleApiClient
// generation): one end of a two-way byte channel between the phone side and the watch side.
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.InputStream;
import java.io.OutputStream;

public interface Channel {

    String getNodeId();

    String getPath();

    PendingResult<GetInputStreamResult> getInputStream(GoogleApiClient client);

    PendingResult<GetOutputStreamResult> getOutputStream(GoogleApiClient client);

    PendingResult<Status> close(GoogleApiClient client);

    /** Closes the channel; the other end's onChannelClosed gets errorCode as appSpecificErrorCode. */
    PendingResult<Status> close(GoogleApiClient client, int errorCode);

    /** Writes the file's bytes into the channel and closes this end's output. */
    PendingResult<Status> sendFile(GoogleApiClient client, Uri uri);

    /** Copies what arrives from the other end into the file, in the background. */
    PendingResult<Status> receiveFile(GoogleApiClient client, Uri uri, boolean append);

    final class GetInputStreamResult implements Result {
        private final Status status;
        private final InputStream inputStream;

        GetInputStreamResult(Status status, InputStream inputStream) {
            this.status = status;
            this.inputStream = inputStream;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public InputStream getInputStream() {
            return inputStream;
        }
    }

    final class GetOutputStreamResult implements Result {
        private final Status status;
        private final OutputStream outputStream;

        GetOutputStreamResult(Status status, OutputStream outputStream) {
            this.status = status;
            this.outputStream = outputStream;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public OutputStream getOutputStream() {
            return outputStream;
        }
    }
}
