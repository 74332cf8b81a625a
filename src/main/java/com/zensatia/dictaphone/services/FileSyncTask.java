package com.zensatia.dictaphone.services;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

/**
 * Sends a finished WAV to the phone: its samples over the "/sync_path_data" channel, then its
 * header and description as the "/sync_path_wave_header" item. Counts the latch down when done.
 */
public class FileSyncTask extends SyncTask {
    protected final Context context;
    private final GoogleApiClient client;
    private final Node node;
    protected final String path;
    private final String name;
    private final int rateIndex;
    private final int format;
    private final int bitrate;
    private final CountDownLatch latch;

    public FileSyncTask(Context context, GoogleApiClient client, Node node, String path, String name,
                        int rateIndex, int format, int bitrate, CountDownLatch latch, SyncListener listener) {
        this.context = context;
        this.client = client;
        this.node = node;
        this.path = path;
        this.name = name;
        this.rateIndex = rateIndex;
        this.format = format;
        this.bitrate = bitrate;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            if (node == null) {
                cancelled = true;
                return;
            }
            InputStream in = openSamples();
            try {
                cancelled = !WaveHeaderSender.send(context, client, node, in, name, rateIndex, format, bitrate);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            cancelled = true;
        } finally {
            latch.countDown();
        }
    }

    /** The recording's samples: here those of the finished WAV, after its 44-byte header. */
    protected InputStream openSamples() throws Exception {
        InputStream in = new FileInputStream(new File(path));
        in.skip(44);
        return in;
    }
}
