/*
 * Records audio on the phone into AAC (in an MPEG-4 container) or WAV, chosen by app settings, and
 * takes in recordings made on a paired wearable through the Wearable Data Layer. A wearable
 * recording arrives in two steps. onChannelOpened copies raw bytes from a channel into a cache
 * file named "temp". Then a data item on "/sync_path_wave_header" supplies the name, format and
 * tags, and receiveRecordingFromWear encodes or copies that file into the recordings directory and
 * tells the watch whether it worked. Settings and tags go back to the watch as timestamped data
 * items. The base class drives local capture through processAudio, and an optional call-state
 * listener pauses and resumes it around incoming calls.
 */
package com.zensatia.dictaphone;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaMuxer.OutputFormat;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.zensatia.recorder.BaseRecordService;
import com.zensatia.recorder.RecorderControl;
import com.zensatia.audiorecorder.AnalyticsTracker;
import com.zensatia.audiorecorder.AppConstants;
import com.zensatia.audiorecorder.AppSettings;
import com.zensatia.audiorecorder.AudioEncoder;
import com.zensatia.audiorecorder.AudioFileUtils;
import com.zensatia.audiorecorder.FileUtils;
import com.zensatia.audiorecorder.Logger;
import com.zensatia.audiorecorder.PermissionUtils;
import com.zensatia.audiorecorder.WavUtils;
import com.zensatia.dictaphone.cloud.CloudProvider;
import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.Record;
import com.zensatia.dictaphone.db.realm.Tag;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PhoneRecorderService extends BaseRecordService {
    /**
     * Set in onCreate only when pause-on-call is enabled at that moment; otherwise both stay null,
     * and onDestroy checks for that.
     */
    private TelephonyManager telephonyManager;
    private CallStateListener phoneListener;

    @Override
    public void onChannelClosed(final Channel channel, int closeReason, int appSpecificErrorCode) {
        super.onChannelClosed(channel, closeReason, appSpecificErrorCode);
        if (appSpecificErrorCode == 100) {
            final File file = new File(getCacheDir(), "temp");
            file.delete();

            abortRecording(getString(R.string.str_sync_canceled));
            releaseLocks();
        }
    }

    @Override
    public void onChannelOpened(final Channel channel) {

        String path = channel.getPath();
        if (path.equals("/sync_path_data")) {
            controller.startSyncRecNotification();
            new Thread() {

                @Override
                public void run() {
                    // Blocks until the input stream of the channel is available
                    final Channel.GetInputStreamResult getInputStreamResult =
                            channel.getInputStream(apiClient).await();
                    // On failure the watch gets "/data-item-received-fail" with the status text;
                    // String.valueOf turns a null message into "null" instead of throwing.
                    if (!getInputStreamResult.getStatus().isSuccess()) {
                        Wearable.MessageApi.sendMessage(apiClient, channel.getNodeId(),
                                "/data-item-received-fail",
                                String.valueOf(getInputStreamResult.getStatus().getStatusMessage()).getBytes());
                        return;
                    }

                    final DataInputStream dis = new DataInputStream(getInputStreamResult.
                            getInputStream());
                    FileOutputStream fos = null;
                    try {
                        // The same "temp" file is read by receiveRecordingFromWear and deleted by
                        // onChannelClosed and the "/message_path_del_file" handler, so only one
                        // transfer can be staged at a time.
                        final File file = new File(getCacheDir(), "temp");
                        file.getParentFile().mkdirs();
                        file.delete();
                        file.createNewFile();
                        // Locks are created lazily and are not released in this thread.
                        // receiveRecordingFromWear's finally block or a close with code 100
                        // releases them.
                        if (wakeLock == null) {
                            createLocks();
                        }
                        acquireLocks();
                        fos = new FileOutputStream(file);
                        // The loop copies until the stream ends, which happens when the watch
                        // closes its side. A read may return fewer than 512 bytes, so only len
                        // bytes are written each pass; for example 1300 bytes might arrive as 512,
                        // 512 and 276.
                        byte[] buf = new byte[512];
                        int len;
                        while ((len = dis.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                        }
                        fos.flush();

                    } catch (final Exception e) {
                        e.printStackTrace();
                        Wearable.MessageApi.sendMessage(apiClient, channel.getNodeId(),
                                "/data-item-received-fail", e.toString().getBytes());
                        return;
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            dis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }

    }

    @Override
    public boolean useRawOutput() {
        return false;
    }

    @Override
    public boolean isAutoGain() {
        return AppSettings.getInstance(this).isSkipQuiet();
    }

    @Override
    protected int getAudioSource() {
        // The stored setting is a position in the array from WavUtils.getAudioSources, not a
        // platform source constant; getSource() supplies the platform value.
        return WavUtils.getAudioSources()[AppSettings.getInstance(this).getSourceRecord()].getSource();
    }

    @Override
    public com.zensatia.audiorecorder.AudioFormat getPreset() {
        AppSettings settings = AppSettings.getInstance(this);
        int sampleRateIndex = settings.getBitrate(settings.getAudioFormat());
        int sampleRate = AppConstants.SAMPLE_RATE_TABLE[settings.getAudioFormat()][sampleRateIndex];
        int channelConfig = settings.isStereo() ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int encoding = settings.is16Bit() ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
        com.zensatia.audiorecorder.AudioFormat preset = new com.zensatia.audiorecorder.AudioFormat(encoding, channelConfig, sampleRate);
        preset.sampleRateIndex = sampleRateIndex;
        preset.recorderChannelConfig = channelConfig;
        return preset;
    }

    /**
     * Calls startSyncService(false) on every registered cloud provider; receiveRecordingFromWear
     * uses it after saving a watch recording.
     */
    private void resetCloudServices() {
        MyApplication application = (MyApplication) getApplication();
        for (CloudProvider cloudProvider : application.getCloudProviderMap().values()) {
            cloudProvider.startSyncService(false);
        }
    }

    @Override
    public float getVolumeGain() {
        return AppSettings.getInstance(this).getGain();
    }

    @Override
    public int getAudioFormatIndex() {
        return AppSettings.getInstance(this).getAudioFormat();
    }

    public boolean isScanAfterRecordEnabled() {
        return AppSettings.getInstance(this).isSaveToSystemLibrary();
    }

    public boolean isPhoneStateListeningEnabled() {
        return AppSettings.getInstance(this).isPauseWhenCall();
    }

    @Override
    public boolean isNoiseSuppressionEnabled() {
        return AppSettings.getInstance(this).isNoiseSuppression();
    }

    @Override
    public boolean isEchoCancelEnabled() {
        return AppSettings.getInstance(this).isEchoSuppression();
    }

    @Override
    public boolean isMuteOnStart() {
        return AppSettings.getInstance(this).isSilentModeWhileRecord();
    }

    @Override
    public long getMaxDuration() {
        int option = AppSettings.getInstance(this).getAutoStopAfter();
        return option != 0 ? getResources().getIntArray(R.array.auto_stop_after_values)[option] :
                Long.MAX_VALUE;
    }

    @Override
    public RecorderControl createController() {
        return new RecordingNotifier(this);

    }

    /**
     * Returns null when any IOException occurs, including a name that resolves outside the
     * recordings directory. The trailing separator keeps a sibling such as ".../RecX" from passing
     * the prefix test for ".../Rec/". For example, the name "../a" resolves one level up and is
     * rejected.
     */
    public String createRecordingPath(String name, String extension) {
        String result = null;
        String dir = getRecordingsDir();
        try {
            File file = new File(dir);
            if (!file.exists()) {
                file.mkdirs();
            }
            String basePath = file.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            file = new File(dir, FileUtils.ensureExtension(name, extension));
            if (!file.getCanonicalPath().startsWith(basePath)) {
                throw new IOException("Invalid file name: " + name);
            }
            result = file.getAbsolutePath();

        } catch (IOException e) {

            e.printStackTrace();
        }
        return result;
    }

    /**
     * Names are copied into a plain list before the Realm is closed, because Realm results cannot
     * be read after their instance closes.
     */
    protected ArrayList<String> loadTagNames(Context context) {
        Realm realm = DBHelper.getRealm(context);
        RealmResults<Tag> tags = realm.where(Tag.class).findAll();
        ArrayList<String> result = new ArrayList<>(tags.size());
        for (Tag tag : tags) {
            result.add(tag.getName());
        }
        realm.close();
        return result;

    }


    /**
     * Feeds raw PCM from the stream to AudioEncoder in 1024-byte chunks; AudioEncoder writes the
     * encoded frames through the muxer. The null check comes before the muxer is created, so a
     * missing input leaves no output file behind.
     */
    private String encodeAudioStream(InputStream fis, String outputFile,
                                     long dataLength, String nodeId,
                                     int audioFormatIndex,
                                     int sampleRateIndex, int channelCount) throws Exception {
        String mime = "audio/mp4a-latm";

        int sampleRate;
        MediaCodec encoder;
        if (fis == null) {
            Logger.warning("Requested an unknown Asset.");
            throw new Exception("Requested an unknown Asset.");
        }
        File existFile = new File(outputFile);
        // create the muxer
        MediaMuxer muxer = new MediaMuxer(outputFile, OutputFormat.MUXER_OUTPUT_MPEG_4);

        // Index 0 selects HE-AAC and any other index selects LC-AAC. The sample rate passed to
        // encodeFrame is read from the same table row the encoder was configured with, so the two
        // agree.
        if (audioFormatIndex == 0) {
            // HE AAC
            sampleRate = AppConstants.SAMPLE_RATE_TABLE[0][sampleRateIndex];
            encoder = createHeAacEncoder(sampleRateIndex, channelCount, mime);
        } else {
            // LC AAC
            encoder = createLcAacEncoder(sampleRateIndex, channelCount, mime);
            sampleRate = AppConstants.SAMPLE_RATE_TABLE[1][sampleRateIndex];
        }
        // encodeToMp4
        AudioEncoder audioEnc = new AudioEncoder(muxer, encoder);
        try {
            byte[] buf = new byte[1024];
            int len;
            while ((len = fis.read(buf)) != -1) {
                if (!audioEnc.encodeFrame(len, buf, sampleRate, channelCount))
                    throw new Exception("encodeToMp4.invoke is error");
            }
        } finally {
            // finish runs even when encoding throws, so the encoder and muxer are closed out on
            // every path before the error propagates.
            audioEnc.finish();
            if (isScanAfterRecordEnabled()) {
                WavUtils.insertIntoMediaStore(this, existFile, "audio/mp4a-latm");
            }
        }

        return outputFile;
    }

    /**
     * Row 0 of the sample-rate and bitrate tables belongs to HE-AAC. A channel count of 1 picks
     * BITRATE_TABLE_1, and any other count picks BITRATE_TABLE_2. The codec is returned already
     * configured and started.
     */
    public MediaCodec createHeAacEncoder(int sampleRateIndex, int channelCount, String mime) throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(mime,
                AppConstants.SAMPLE_RATE_TABLE[0][sampleRateIndex], channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectHE);
        format.setInteger(MediaFormat.KEY_BIT_RATE, channelCount == 1
                ? AppConstants.BITRATE_TABLE_1[0][sampleRateIndex]
                : AppConstants.BITRATE_TABLE_2[0][sampleRateIndex]);
        MediaCodec encoder = MediaCodec.createEncoderByType(mime);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        return encoder;
    }

    /**
     * Same as the HE-AAC builder but uses row 1 and the LC profile; row 1 must stay in step with
     * audio format index 1 used by the callers.
     */
    public MediaCodec createLcAacEncoder(int sampleRateIndex, int channelCount, String mime) throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(mime,
                AppConstants.SAMPLE_RATE_TABLE[1][sampleRateIndex], channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, channelCount == 1
                ? AppConstants.BITRATE_TABLE_1[1][sampleRateIndex]
                : AppConstants.BITRATE_TABLE_2[1][sampleRateIndex]);
        MediaCodec encoder = MediaCodec.createEncoderByType(mime);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        return encoder;
    }

    @Override
    public void processAudio(float volumeGain, boolean autoGain) throws IOException {
        int channelCount = channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2;
        String outputFile;
        String mimeType;
        switch (audioFormatIndex) {
            case 0:
                // HE AAC
                outputFile = createRecordingPath(FileUtils.generateTimestampName(), ".m4a");
                // The muxer and encoder are built outside the try, so a failure to create them
                // propagates to the caller as IOException instead of going through abortRecording.
                MediaMuxer muxer = new MediaMuxer(outputFile, OutputFormat.MUXER_OUTPUT_MPEG_4);
                MediaCodec encoder = createHeAacEncoder(sampleRateIndex, channelCount, "audio/mp4a-latm");
                try {
                    writeAudioLoop(outputFile, volumeGain, autoGain, audioFormatIndex, channelCount, muxer, encoder);
                    // When the recording is not to be kept, the partly written .m4a is deleted and
                    // nothing is reported as finished.
                    if (!needSave) {
                        new File(outputFile).delete();
                        return;
                    }
                    mimeType = "audio/mp4a-latm";
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    abortRecording(e.getMessage());
                    return;
                }

            case 1:
                // LC AAC
                outputFile = createRecordingPath(FileUtils.generateTimestampName(), ".m4a");
                muxer = new MediaMuxer(outputFile, OutputFormat.MUXER_OUTPUT_MPEG_4);
                encoder = createLcAacEncoder(sampleRateIndex, channelCount, "audio/mp4a-latm");
                try {
                    writeAudioLoop(outputFile, volumeGain, autoGain, audioFormatIndex, channelCount, muxer, encoder);
                    if (!needSave) {
                        new File(outputFile).delete();
                        return;
                    }
                    mimeType = "audio/mp4a-latm";
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    abortRecording(e.getMessage());
                    return;
                }

            default:
                try {
                    writeAudioLoop(cachePath, volumeGain, autoGain, audioFormatIndex, channelCount, null, null);
                    if (!needSave) {
                        cancelRecording();
                        return;
                    }
                    // The WAV name is generated after the loop ends, whereas the m4a branches
                    // generate theirs before recording starts.
                    outputFile = createRecordingPath(FileUtils.generateTimestampName(), ".wav");
                    // Conversion uses the base-class rate, encoding and channel config that the
                    // raw cache data was captured with.
                    AudioFileUtils.convertToWav(cachePath, outputFile, sampleRateHz, audioEncoding, channelConfig);
                    mimeType = "audio/wav";

                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    abortRecording(e.getMessage());
                    return;
                }
        }

        if (isScanAfterRecordEnabled()) {
            WavUtils.insertIntoMediaStore(this, new File(outputFile), mimeType);
        }
        finishRecording(true, outputFile);

    }

    public String getRecordingsDir() {
        return AppSettings.getInstance(this).getRecStoragePath();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (isPhoneStateListeningEnabled()) {
            phoneListener = new CallStateListener();
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (telephonyManager != null) {
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            Logger.debug("onDestroy mTelephony.listen(LISTEN_NONE)");
        }
    }

    /**
     * Runs in one transaction. It finds the record by file name, or creates it and starts cloud
     * sync if it is absent, then links each tag, creating unknown names first. A name repeated in
     * the list is linked once: on the second pass the tag exists and is found among the record's
     * tags, so it is skipped.
     */
    public void saveRecordWithTags(File outputFile, ArrayList<String> tags) {
        Realm realm = DBHelper.getRealm(this);
        realm.beginTransaction();
        Record record = realm.where(Record.class).equalTo("name", outputFile.getName()).findFirst();
        if (record == null) {
            record = Record.createRecord(this, realm, outputFile, AppSettings.getInstance(this).isLocationEnabled());
            MyApplication application = (MyApplication) getApplicationContext();
            for (CloudProvider cloudProvider : application.getCloudProviderMap().values()) {
                cloudProvider.startSyncService(false);
            }

        }
        for (String tagName : tags) {
            Tag tag = realm.where(Tag.class).equalTo("name", tagName).findFirst();
            if (tag != null) {
                if (record.getTags().where().equalTo("name", tagName).findFirst() == null) {
                    record.getTags().add(tag);
                }
            } else {
                tag = realm.createObject(Tag.class);
                tag.setName(tagName);
                record.getTags().add(tag);
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * The current time is stored with the tag, so repeated sends of the same tag still carry
     * different content.
     */
    protected void sendTagToWear(String tagName) {
        PutDataMapRequest dataMap = PutDataMapRequest.create("/data_path_send_tags_to_wear");
        DataMap config = dataMap.getDataMap();
        config.putLong("extra_time", new Date().getTime());

        config.putString("extra_tags", tagName);
        PutDataRequest request = dataMap.asPutDataRequest();
        PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(apiClient, request);
        pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
            @Override
            public void onResult(DataApi.DataItemResult result) {
                Logger.debug("sendDataForSetWearSettings: ok");
            }
        });
    }

    /**
     * The sending node is the host part of the data item URI, and both the success and failure
     * replies go to it. Formats 0 and 1 are encoded from "temp" to .m4a, and any other format is
     * copied to .wav with the header supplied by the watch. Any exception aborts the recording and
     * notifies the watch, and the finally block always releases the locks taken during the channel
     * transfer.
     */
    public void receiveRecordingFromWear(DataEvent dataItemReceived) {
        String sourceNodeId = dataItemReceived.getDataItem().getUri().getHost();
        try {
            DataMap dataMapreceived = DataMapItem.fromDataItem(dataItemReceived.getDataItem()).getDataMap();
            byte[] waveHeader = dataMapreceived.getByteArray("extra_wave_header_data");
            String fileName = dataMapreceived.getString("name");
            int sampleRateIndex = dataMapreceived.getInt("samplerate");
            int channelCount = dataMapreceived.getInt("channels");
            int audioFormatIndex = dataMapreceived.getInt("audio_format_index");
            ArrayList<String> tags = dataMapreceived.getStringArrayList("extra_tags");
            String outputPath;
            File file = new File(getCacheDir(), "temp");
            switch (audioFormatIndex) {
                case 0:
                case 1:
                    outputPath = createRecordingPath(fileName, ".m4a");
                    encodeAudioStream(new FileInputStream(file), outputPath, file.length(),
                            sourceNodeId,
                            audioFormatIndex, sampleRateIndex, channelCount);
                    break;
                default:
                    outputPath = createRecordingPath(fileName, ".wav");
                    // The header bytes sent in the data item are passed as the prefix for the raw
                    // bytes received over the channel.
                    AudioFileUtils.copyWithPrefix(file.getAbsolutePath(), outputPath, waveHeader);
                    break;
            }
            file.delete();
            // With no "extra_tags" in the data item, getStringArrayList gives null and no database
            // record is written here.
            if (tags != null) {

                saveRecordWithTags(new File(outputPath), tags);
            }
            resetCloudServices();
            finishRecording(false, outputPath);
            if (isScanAfterRecordEnabled()) {
                WavUtils.insertIntoMediaStore(PhoneRecorderService.this, new File(outputPath),
                        "audio/wav");
            }
            // The reply carries the file name the watch sent, as bytes.
            Wearable.MessageApi.sendMessage(apiClient, sourceNodeId, "/data-item-received-ok",
                    fileName.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            abortRecording(e.toString());
            Wearable.MessageApi.sendMessage(apiClient, sourceNodeId, "/data-item-received-fail",
                    e.toString().getBytes());
        } finally {
            releaseLocks();
        }

    }

    /**
     * Sends the config-request action to the watch through broadcastToWatch.
     */
    protected void requestWearConfig() {
        broadcastToWatch("com.zensatia.dictaphone.ACTION_GET_WEAR_CONFIG");
    }

    /**
     * Packs every wear-specific setting plus the language into one data item at
     * "/sendWearSettings". "extra_recordings_bitrate" holds the per-format value from
     * getWearBitrate for the chosen format. The timestamp makes each send differ in content.
     */
    protected void sendWearSettings() {

        PutDataMapRequest dataMap = PutDataMapRequest.create("/sendWearSettings");
        DataMap config = dataMap.getDataMap();
        config.putLong("extra_time", new Date().getTime());

        AppSettings settings = AppSettings.getInstance(this);
        boolean isStereo = settings.isWearStereo();
        boolean is16Bit = settings.isWear16Bit();

        int audioFormat = settings.getWearAudioFormat();
        int bitRate = settings.getWearBitrate(audioFormat);

        float gain = settings.getWearGain();
        boolean noizeSuppression = settings.isWearNoiseSuppression();
        boolean echoSuppression = settings.isWearEchoSuppression();

        int timeToStop = settings.getWearAutoStopAfter();
        int syncBehavior = settings.getWearSyncBehavior();
        int nameTemplate = settings.getWearHowCallRecord();

        boolean skipQuiet = settings.isWearSkipQuiet();
        boolean alwaysInNot = settings.isWearAlwaysInNotificationBar();
        boolean changeNotIcon = settings.isWearChangeIconToLeft();

        boolean autoStartAfterRecord = settings.isWearAutoStartAfterRecord();

        String language = settings.getLanguage();

        config.putBoolean("extra_recordings_is_stereo", isStereo);
        config.putBoolean("extra_recordings_is_16_bit", is16Bit);
        config.putInt("extra_recordings_bitrate", bitRate);
        config.putInt("extra_recordings_audio_format", audioFormat);

        config.putFloat("extra_gain", gain);
        config.putBoolean("extra_noize_suppression", noizeSuppression);
        config.putBoolean("extra_echo_suppression", echoSuppression);

        config.putInt("extra_time_to_stop", timeToStop);
        config.putInt("extra_sync_behavior", syncBehavior);
        config.putInt("extra_name_template", nameTemplate);

        config.putBoolean("extra_skip_quiet", skipQuiet);
        config.putBoolean("extra_always_in_notification_bar", alwaysInNot);
        config.putBoolean("extra_change_icon_to_left", changeNotIcon);

        config.putBoolean("extra_auto_start_after_record", autoStartAfterRecord);

        // Without storage permission, "extra_tags" is left out entirely rather than sent as an
        // empty list.
        if (PermissionUtils.hasStoragePermission(this)) {
            config.putStringArrayList("extra_tags", loadTagNames(this));
        }

        config.putString("extra_language", language);

        PutDataRequest request = dataMap.asPutDataRequest();
        PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(apiClient, request);
        pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
            @Override
            public void onResult(DataApi.DataItemResult result) {
                Logger.debug("sendDataForSetWearSettings: ok");
            }
        });

    }

    public void handleCancelRecording(DataEvent dataItemReceived) {
    }

    /**
     * Stores the formats and free space reported by the watch. Errors are only logged, and
     * sendGetWearConfig runs either way.
     */
    public void receiveWearCapabilities(DataEvent dataItemReceived) {
        String sourceNodeId = dataItemReceived.getDataItem().getUri().getHost();
        try {
            DataMap dataMapreceived = DataMapItem.fromDataItem(dataItemReceived.getDataItem()).getDataMap();
            ArrayList<Integer> supportedFormats = dataMapreceived.getIntegerArrayList("extra_supported_formats");
            Long freeSpace = dataMapreceived.getLong("extra_free_space");

            // Configure
            AppSettings settings = AppSettings.getInstance(this);
            settings.setWearFormats(supportedFormats);
            settings.setWearFreeSpace(freeSpace);

        } catch (Exception e) {
            e.printStackTrace();
        }
        sendGetWearConfig();
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Logger.debug("onMessageReceived: " + messageEvent);
        String messagePath =    messageEvent.getPath();

        if (messagePath.equals("/start-activity")) {
            byte[] data = messageEvent.getData();
            String packageAndClassName = new String(data);
            // The payload is a fully qualified class name, and the package is everything before
            // the last dot; for example, "a.b.Main" gives package "a.b".
            int position = packageAndClassName.lastIndexOf(".");
            String packageName = packageAndClassName.substring(0, position);

            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, packageAndClassName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
        } else if ("/message_path_load_wear_config".equals(messagePath)) {
            sendWearSettings();
        } else if ("/message_path_del_file".equals(messagePath)) {
            // The watch has dropped the pending transfer, so the staged cache file is discarded.
            final File file = new File(getCacheDir(), "temp");
            file.delete();
            Logger.debug(messagePath);
        } else if ("/message_path_sync_failed".equals(messagePath)) {
            abortRecording(messagePath);

        } else if ("/message_path_add_tag".equals(messagePath)) {
            byte[] data = messageEvent.getData();
            String tagname = new String(data);
            // A tag is created only if the name is new, and only then are the settings and the tag
            // pushed to the watch; a name that already exists changes nothing.
            Realm realm = DBHelper.getRealm(this);
            realm.beginTransaction();
            Tag tag = realm.where(Tag.class).equalTo("name", tagname).findFirst();
            if (tag == null) {
                tag = realm.createObject(Tag.class);
                tag.setName(tagname);
                sendWearSettings();
                sendTagToWear(tagname);

            }
            realm.commitTransaction();
            realm.close();

            Logger.debug(messagePath);
        } else if ("com.zensatia.dictaphone.ACTION_LOG_START_REC".equals(messagePath) && !useRawOutput()) {
            AnalyticsTracker.getInstance(this).sendEvent("Wear recording", "rec", null);
            Logger.debug(messagePath);
        } else if ("com.zensatia.dictaphone.ACTION_LOG_STOP_REC".equals(messagePath) && !useRawOutput()) {
            AnalyticsTracker.getInstance(this).sendEvent("Wear recording", "stop", null);
            Logger.debug(messagePath);
        } else if ("com.zensatia.dictaphone.ACTION_LOG_PAUSE_REC".equals(messagePath) && !useRawOutput()) {
            AnalyticsTracker.getInstance(this).sendEvent("Wear recording", "pause", null);
            Logger.debug(messagePath);
        } else if ("com.zensatia.dictaphone.ACTION_LOG_RESUME_REC".equals(messagePath) && !useRawOutput()) {
            AnalyticsTracker.getInstance(this).sendEvent("Wear recording", "resume", null);
            Logger.debug(messagePath);
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Logger.debug("onDataChanged: " + dataEvents.getStatus());
        final List<DataEvent> events = FreezableUtils
                .freezeIterable(dataEvents);

        dataEvents.close();

        if (!apiClient.isConnected()) {
            ConnectionResult connectionResult = apiClient
                    .blockingConnect(30, TimeUnit.SECONDS);
            if (!connectionResult.isSuccess()) {
                Logger.error("RecorderService failed to connect to GoogleApiClient.");
                return;
            }
        }

        for (DataEvent event : events) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                String path = event.getDataItem().getUri().getPath();
                if ("/sync_path_wave_header".equals(path)) {
                    // The sync notification is stopped after processing, whether the recording was
                    // saved or aborted.
                    receiveRecordingFromWear(event);
                    controller.stopSyncRecNotification();
                } else if ("/data_path_while_cancel_recording".equals(path)) {
                    handleCancelRecording(event);
                    controller.stopSyncRecNotification();

                } else if ("/send_wear_config_to_phone".equals(path)) {
                    receiveWearCapabilities(event);
                }
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onPeerConnected(Node node) {
        broadcastIntent(new Intent("com.zensatia.dictaphone.ACTION_CONNECT"));
        Logger.debug("onPeerConnected");
        requestWearConfig();

    }

    @Override
    public void onPeerDisconnected(Node node) {
        broadcastIntent(new Intent("com.zensatia.dictaphone.ACTION_DISCONNECT"));
        Logger.debug("onPeerDisconnected");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("onStartCommand called with intent: " + intent);
        if (intent != null) {
            String action = intent.getAction();
            if ("com.zensatia.dictaphone.ACTION_GET_STATE".equals(action)) {
                sendState();
            } else if ("com.zensatia.dictaphone.ACTION_GET_WEAR_CONFIG".equals(action)) {
                requestWearConfig();
            } else if ("com.zensatia.dictaphone.ACTION_SET_WEAR_SETTINGS".equals(action)) {
                sendWearSettings();
            } else {
                super.onStartCommand(intent, flags, startId);
            }

        }
        return START_NOT_STICKY;
    }

    // Pauses recording while the phone rings and resumes it once the call is over
    class CallStateListener extends PhoneStateListener {
        /**
         * Records whether state was 2 when the ring began; IDLE resumes only when it was not.
         */
        boolean pausedBeforeCall = false;

        @Override
        public void onCallStateChanged(int state, String number) {

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Logger.debug("mPhoneStateCalling IDLE");
                    if (PhoneRecorderService.this.state == 2 && !pausedBeforeCall) {
                        resumeRecording();
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Logger.debug("mPhoneStateCalling OFFHOOK");
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    if (PhoneRecorderService.this.state == 2) {
                        pausedBeforeCall = true;
                    } else {
                        pausedBeforeCall = false;
                    }
                    Logger.debug("mPhoneStateCalling RINGING");
                    if (PhoneRecorderService.this.state == 1) {
                        pauseRecording();
                    }
                    break;
            }
        }
    }
}
