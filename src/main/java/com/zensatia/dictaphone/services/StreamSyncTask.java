package com.zensatia.dictaphone.services;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.zensatia.recorder.core.BaseRecorderService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

/**
 * Streams a recording to the phone while it is captured: follows the raw capture file as it grows
 * until the recorder stops, then sends the WAV header item. Counts the latch down when done.
 */
public class StreamSyncTask extends FileSyncTask {

    public StreamSyncTask(Context context, GoogleApiClient client, Node node, String path, String name,
                          int rateIndex, int format, int bitrate, CountDownLatch latch, SyncListener listener) {
        super(context, client, node, path, name, rateIndex, format, bitrate, latch, listener);
    }

    /** The capture file as it grows, until the recorder stops. */
    @Override
    protected InputStream openSamples() throws Exception {
        BaseRecorderService recorder = (BaseRecorderService) context;
        // Wait for the capture to begin.
        File file = new File(path);
        while (!file.exists() && recorder.isRecording()) {
            Thread.sleep(50);
        }
        return new GrowingFileInputStream(file, recorder);
    }

    /** Reads a file that is still being written until the recorder stops recording. */
    private static final class GrowingFileInputStream extends InputStream {
        private final FileInputStream in;
        private final BaseRecorderService recorder;

        GrowingFileInputStream(File file, BaseRecorderService recorder) throws IOException {
            this.in = new FileInputStream(file);
            this.recorder = recorder;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            while (true) {
                boolean recording = recorder.isRecording();
                int n = in.read(b, off, len);
                if (n > 0 || !recording) {
                    return n;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return -1;
                }
            }
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }
}
