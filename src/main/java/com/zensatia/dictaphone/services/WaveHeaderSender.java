package com.zensatia.dictaphone.services;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.ChannelApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.zensatia.audiorecorder.AppConstants;
import com.zensatia.audiorecorder.AudioFileUtils;

import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.Record;
import com.zensatia.dictaphone.db.realm.Tag;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

import io.realm.Realm;

/**
 * The transfer both sync tasks make: the PCM over the "/sync_path_data" channel, then the
 * "/sync_path_wave_header" item the phone builds the recording from (the WAV header for the bytes
 * sent, the name, the rate index, the channel count and the format index).
 */
final class WaveHeaderSender {
    private WaveHeaderSender() {
    }

    /** The names of the tags of the watch's Record of the file (none while it is still recorded). */
    private static ArrayList<String> tagsOf(Context context, String fileName) {
        ArrayList<String> tags = new ArrayList<>();
        Realm realm = DBHelper.getRealm(context);
        Record record = realm.where(Record.class).equalTo("name", fileName).findFirst();
        if (record != null) {
            for (Tag tag : record.getTags()) {
                tags.add(tag.getName());
            }
        }
        realm.close();
        return tags;
    }

    /** True when both the samples and the header item went out. */
    static boolean send(Context context, GoogleApiClient client, Node node, InputStream pcm, String name,
                        int rateIndex, int format, int bitrate) throws IOException {
        ChannelApi.OpenChannelResult opened =
                Wearable.ChannelApi.openChannel(client, node.getId(), "/sync_path_data").await();
        if (!opened.getStatus().isSuccess()) {
            return false;
        }
        Channel channel = opened.getChannel();
        Channel.GetOutputStreamResult stream = channel.getOutputStream(client).await();
        if (!stream.getStatus().isSuccess()) {
            channel.close(client);
            return false;
        }
        long length = 0;
        OutputStream out = stream.getOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = pcm.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                length += n;
            }
        } finally {
            out.close();
        }
        int sampleRate = AppConstants.SAMPLE_RATE_TABLE[format][rateIndex];
        int channels = Math.max(1, bitrate / (sampleRate * 16));
        PutDataRequest request = headerItem(AudioFileUtils.wavHeader(length, sampleRate, channels, 16),
                name, rateIndex, channels, format, tagsOf(context, name + ".wav"));
        return Wearable.DataApi.putDataItem(client, request).await().getStatus().isSuccess();
    }

    /** The "/sync_path_wave_header" item: the WAV header for the samples sent, the name without extension, the rate index, the channel count, the format index and the tags. */
    static PutDataRequest headerItem(byte[] header, String name, int rateIndex, int channels, int format,
                                     ArrayList<String> tags) {
        PutDataMapRequest request = PutDataMapRequest.create("/sync_path_wave_header");
        request.getDataMap().putByteArray("extra_wave_header_data", header);
        request.getDataMap().putString("name", name);
        request.getDataMap().putInt("samplerate", rateIndex);
        request.getDataMap().putInt("channels", channels);
        request.getDataMap().putInt("audio_format_index", format);
        request.getDataMap().putStringArrayList("extra_tags", tags);
        request.getDataMap().putLong("extra_time", new Date().getTime());
        return request.asPutDataRequest();
    }
}
