/*
 * Wear-side recording service that captures audio, turns the raw capture into a WAV file, stores a
 * Record in Realm and syncs recordings to the phone in one of three modes taken from settings.
 * Settings and tags arrive from the phone as Data API items, and acknowledgements and commands
 * arrive as messages or intents. The capability check fills connectedNode, which the sync tasks
 * then use. The current syncTask is shared by the recording thread, the message handler and the
 * cancel command. Callers wait on a CountDownLatch passed into the task, then read its cancelled
 * flag to decide whether to fall back to local saving.
 */
package com.zensatia.dictaphone.services;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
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
import com.zensatia.recorder.RecorderControl;
import com.zensatia.recorder.core.BaseRecorderService;
import com.zensatia.recorder.core.util.AudioConfig;
import com.zensatia.recorder.core.util.AudioFileWriter;
import com.zensatia.recorder.core.util.CodecUtils;
import com.zensatia.recorder.core.util.RecorderSettings;
import com.zensatia.recorder.core.util.StorageUtils;
import com.zensatia.audiorecorder.FileUtils;
import com.zensatia.audiorecorder.Logger;
import com.zensatia.audiorecorder.WavUtils;
import com.zensatia.dictaphone.WearRecordingNotifier;
import com.zensatia.dictaphone.R;
import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.Record;
import com.zensatia.dictaphone.db.realm.Tag;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class WearRecorderService extends BaseRecorderService implements SyncListener {

    /**
     * Read from settings once at the start of each recording. It selects the branch in
     * startRecording: 0 syncs a finished file, 1 keeps the file on the watch, and 2 streams while
     * recording.
     */
    private volatile int syncMode;

    /**
     * Set only by handleCapabilities and cleared when no node has the capability or the connection
     * fails. The sync tasks receive it as their target, possibly null.
     */
    private Node connectedNode;
    /**
     * The latest sync thread. Its cancelled flag is set from capability loss, a failure message or
     * the task itself, and it is read after the latch is released.
     */
    private SyncTask syncTask;

    /**
     * Blocks on await until the capability query finishes, so callers run it off the main thread.
     * On failure it only logs, and connectedNode keeps its previous value.
     */
    private void checkCapabilities() {
        CapabilityApi.GetCapabilityResult capabilitiesResult =
                Wearable.CapabilityApi.getCapability(googleApiClient, "confirmation_handler",
                        1).await();
        if (capabilitiesResult.getStatus().isSuccess()) {
            handleCapabilities(capabilitiesResult.getCapability());
        } else {
            Logger.error("setOrUpdateNotification() Failed to get capabilities, status: "
                    + capabilitiesResult.getStatus().getStatusMessage());
        }
    }

    /**
     * An empty node set clears the target and marks any running sync cancelled so the waiting side
     * falls back. Otherwise each nearby node overwrites connectedNode, so the last nearby one in
     * iteration order wins, and notification 1 is cancelled for each one found.
     */
    private void handleCapabilities(CapabilityInfo capabilityInfo) {
        Set<Node> results = capabilityInfo.getNodes();
        if (results.isEmpty()) {
            connectedNode = null;
            if (syncTask != null)
                synchronized (syncTask){
                    syncTask.cancelled = true;
                }
        } else {
            for (Node node : results) {
                if (node.isNearby()) {
                    connectedNode = node;
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancel(1);
                }
            }
        }
    }


    private void openOnPhone(String activity) {
        new OpenOnPhoneTask(this, activity).start();
    }


    /**
     * The steps after beginCapture treat outputPath as a finished raw capture. Modes 0 and 1
     * convert it to WAV under fileName and save a Record, and mode 0 then pushes the file to the
     * phone. When isFileSent is false the raw capture is discarded instead and the reset state is
     * reported.
     */
    @Override
    public void startRecording(final float gain, final boolean noiseSuppression) {
        syncMode = getSyncBehavior();

        // Generated before capture so the WAV file, the Record and the sync all use the same name.
        final String fileName = FileUtils.generateTimestampName();
        switch (syncMode) {
            case 0:
                try {
                    beginCapture(outputPath, gain, noiseSuppression, audioFormat, 1, null, null);
                    if (isFileSent()) {
                        final String wavPath = getFilePath(fileName, ".wav");
                        AudioFileWriter.write(outputPath, wavPath, sampleRate, channelCount, bitrate);
                        saveRecord(wavPath);
                        syncRecording(wavPath, fileName);
                    } else {
                        new File(outputPath).delete();
                        resetRecordingState();
                        sendState();
                    }
                    return;
                } catch (final Exception e) {
                    e.printStackTrace();
                    reportError(e.getMessage());
                }
                // after a failure, continues with the handling of case 1
            case 1:
                try {
                    beginCapture(outputPath, gain, noiseSuppression, audioFormat, 1, null, null);
                    if (isFileSent()) {
                        final String wavPath = getFilePath(fileName, ".wav");
                        AudioFileWriter.write(outputPath, wavPath, sampleRate, channelCount, bitrate);
                        saveRecord(wavPath);
                        notifyFileReady(true, wavPath);
                    } else {
                        new File(outputPath).delete();
                        resetRecordingState();
                        sendState();
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    reportError(e.getMessage());
                }
                break;
            case 2:
                // The latch goes to the stream task, and await below keeps this thread until that
                // task counts it down.
                final CountDownLatch sendLatch = new CountDownLatch(1);
                // Runs before the task is built so the task gets the current nearby node, or null
                // if none is reachable.
                checkCapabilities();
                syncTask = new StreamSyncTask(this, googleApiClient, connectedNode, outputPath, fileName, sampleRateIndex, audioFormat, bitrate, sendLatch, this);
                syncTask.start();
                try {
                    beginCapture(outputPath, gain, noiseSuppression, audioFormat, 1, null, null);
                    sendLatch.await();
                    // Only a cancelled stream saves locally. A stream that completes leaves the
                    // recording with the phone, and no WAV or Record is written on the watch.
                    if (syncTask.cancelled) {
                        showMessage(getString(R.string.while_sync_error));
                        if (isFileSent()) {
                            final String wavPath = getFilePath(fileName, ".wav");
                            AudioFileWriter.write(outputPath, wavPath, sampleRate, channelCount, bitrate);
                            saveRecord(wavPath);
                            notifyFileReady(true, wavPath);
                        } else {
                            resetRecordingState();
                            sendState();
                        }
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    reportError(e.getMessage());
                }
                break;
        }
    }


    @Override
    public void onRecordingStateChanged(int newState) {

    }


    /**
     * Passes a single tag name from the phone to in-app receivers. The context argument is not
     * used.
     */
    protected void sendTagAdded(Context context, String tag) {
        final Intent intent = new Intent("com.zensatia.dictaphone.ACTION_ADDED_TAG");
        intent.putExtra("extra_tag_name", tag);
        broadcast(intent);
    }


    /**
     * Makes the stored tags match the list in one transaction: each name is found or created, then
     * every tag whose name is not in the list is removed. With stored "a","c" and incoming
     * ["a","b"], "a" stays, "b" is created and "c" is deleted. An empty list adds no conditions,
     * so every tag is removed. The update broadcast goes out only after commit and close.
     */
    protected void saveTags(Context context, ArrayList<String> tags) {
        Realm realm = DBHelper.getRealm(context);
        realm.beginTransaction();
        for (String tagName : tags) {
            Tag tag = realm.where(Tag.class).equalTo("name", tagName).findFirst();

            if (tag == null) {
                tag = realm.createObject(Tag.class);
            }
            tag.setName(tagName);
        }
        // Each notEqualTo call is ANDed onto the query, so the result holds tags matching none of
        // the incoming names.
        RealmQuery<Tag> query = realm.where(Tag.class);
        for (String tagName : tags) {
            query.notEqualTo("name", tagName);
        }
        query.findAll().clear();
        realm.commitTransaction();
        realm.close();
        broadcast(new Intent("com.zensatia.dictaphone.ACTION_UPDATE_TAGS"));
    }

    @Override
    public void onConnected(Bundle connectionHint) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Clears the target so later sync tasks are built without a node, and stops listening for
        // capability changes.
        connectedNode = null;
        Wearable.CapabilityApi.removeCapabilityListener(googleApiClient, this, "confirmation_handler");
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Logger.debug("onDataChanged: " + dataEvents.getStatus());
        // Frozen copies remain usable after the buffer is closed on the next line, which the loop
        // below relies on.
        List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);
        dataEvents.close();
        // Connects synchronously for up to 30 seconds. If that fails, every event in this batch is
        // dropped.
        if (!googleApiClient.isConnected()) {
            ConnectionResult connectionResult =
                    googleApiClient.blockingConnect(30, TimeUnit.SECONDS);
            if (!connectionResult.isSuccess()) {
                Logger.error("RecorderService failed to connect to GoogleApiClient.");
                return;
            }
        }
        for (DataEvent event : events) {
            // Only changed items are handled, and deleted data items are ignored.
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                String path = event.getDataItem().getUri().getPath();
                DataMap data = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                if ("/data_path_send_tags_to_wear".equals(path)) {
                    // On this path "extra_tags" is read as a single string, unlike the settings
                    // path, where the same key holds a list.
                    sendTagAdded(this, data.getString("extra_tags"));
                } else if ("/sendWearSettings".equals(path)) {

                    // Each incoming value is written to RecorderSettings only when it differs from
                    // the stored one. Any exception is printed and skips the remaining settings
                    // and the tag update.
                    try {
                        final boolean settingsStereo = data.getBoolean("extra_recordings_is_stereo");
                        final boolean settingsIs16bit = data.getBoolean("extra_recordings_is_16_bit");
                        final int settingsSampleRateIndex = data.getInt("extra_recordings_bitrate");
                        final int settingsAudioFormat = data.getInt("extra_recordings_audio_format");
                        final float settingsGain = data.getFloat("extra_gain");
                        final boolean settingsNoizeSuppression = data.getBoolean("extra_noize_suppression");
                        final boolean settingsEchoSuppression = data.getBoolean("extra_echo_suppression");

                        final int settingsTimeToStopOptions = data.getInt("extra_time_to_stop");
                        final boolean settingsSkipQuiet = data.getBoolean("extra_skip_quiet");
                        final boolean settingsAlwaysInNotificationBar = data.getBoolean("extra_always_in_notification_bar");
                        final boolean settingsIconToLeft = data.getBoolean("extra_change_icon_to_left");
                        final boolean settingsAutoStartAfterRecord = data.getBoolean("extra_auto_start_after_record");

                        final String settingsLanguage = data.getString("extra_language");
                        final int synchronisationBehavior = data.getInt("extra_sync_behavior");
                        final int nameTemplateNumber = data.getInt("extra_name_template");


                        Logger.debug("settings" + " stereo: " + settingsStereo);
                        Logger.debug("settings" + " is16bit: " + settingsIs16bit);
                        Logger.debug("settings" + " sampleRateIndex: " + settingsSampleRateIndex);
                        Logger.debug("settings" + " gain: " + settingsGain);
                        Logger.debug("settings" + " noizeSuppression: " + settingsNoizeSuppression);
                        Logger.debug("settings" + " echoSuppression: " + settingsEchoSuppression);
                        Logger.debug("settings" + " timeToStopOptions: " + settingsTimeToStopOptions);
                        Logger.debug("settings" + " skipQuiet: " + settingsSkipQuiet);
                        Logger.debug("settings" + " alwaysInNotificationBar: " + settingsAlwaysInNotificationBar);
                        Logger.debug("settings" + " iconToLeft: " + settingsIconToLeft);
                        Logger.debug("settings" + " autoStartAfterRecord: " + settingsAutoStartAfterRecord);

                        RecorderSettings recorderSettings = RecorderSettings.getInstance(this);
                        if (recorderSettings.getAudioFormat() != settingsAudioFormat)
                            recorderSettings.setAudioFormat(settingsAudioFormat);
                        if (recorderSettings.isStereo() != settingsStereo)
                            recorderSettings.setStereo(settingsStereo);
                        if (recorderSettings.is16Bit() != settingsIs16bit)
                            recorderSettings.set16Bit(settingsIs16bit);
                        // The sample rate index is stored per audio format and is keyed by the
                        // incoming format, not the previously stored one.
                        if (recorderSettings.getSampleRateIndex(settingsAudioFormat) != settingsSampleRateIndex) {
                            recorderSettings.setSampleRateIndex(settingsAudioFormat, settingsSampleRateIndex);
                        }
                        if (recorderSettings.getGain() != settingsGain)
                            recorderSettings.setGain(settingsGain);
                        if (recorderSettings.isNoiseSuppressionEnabled() != settingsNoizeSuppression)
                            recorderSettings.setNoiseSuppressionEnabled(settingsNoizeSuppression);
                        if (recorderSettings.isEchoSuppressionEnabled() != settingsEchoSuppression)
                            recorderSettings.setEchoSuppressionEnabled(settingsEchoSuppression);
                        if (recorderSettings.getTimeToStop() != settingsTimeToStopOptions)
                            recorderSettings.setTimeToStop(settingsTimeToStopOptions);
                        if (recorderSettings.isSkipQuiet() != settingsSkipQuiet)
                            recorderSettings.setSkipQuiet(settingsSkipQuiet);
                        if (recorderSettings.isAlwaysInNotificationBar() != settingsAlwaysInNotificationBar)
                            recorderSettings.setAlwaysInNotificationBar(settingsAlwaysInNotificationBar);
                        if (recorderSettings.isIconToLeft() != settingsIconToLeft)
                            recorderSettings.setIconToLeft(settingsIconToLeft);
                        if (recorderSettings.isAutoStartAfterRecord() != settingsAutoStartAfterRecord)
                            recorderSettings.setAutoStartAfterRecord(settingsAutoStartAfterRecord);
                        if (recorderSettings.getSyncBehavior() != synchronisationBehavior)
                            recorderSettings.setSyncBehavior(synchronisationBehavior);
                        if (recorderSettings.getNameTemplate() != nameTemplateNumber)
                            recorderSettings.setNameTemplate(nameTemplateNumber);
                        if (recorderSettings.getLanguage() != settingsLanguage)
                            recorderSettings.setLanguage(settingsLanguage);

                        // Tags are saved after all settings, so a failure while applying settings
                        // also leaves tags unchanged.
                        ArrayList<String> tags = data.getStringArrayList("extra_tags");
                        saveTags(this, tags);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Logger.debug("onMessageReceived: " +
                messageEvent);
        String path = messageEvent.getPath();
        // The payload is the recording name without extension. The cache directory is searched
        // before the storage directory, and the first file named name + ".wav" is deleted and its
        // path reported. If neither holds it, the raw output is deleted and a null path is
        // reported.
        if ("/data-item-received-ok".equals(path)) {
            byte[] data = messageEvent.getData();
            String fileName = new String(data);
            //First looking in cache dir
            for (final File file : getCacheDir().listFiles()) {

                if (file.getName().equals(fileName + ".wav")) {
                    String filePath = file.getAbsolutePath();
                    file.delete();
                    notifyFileReady(true, filePath);
                    return;
                }
            }

            //In case we missed file in cache dir then looking in storage dir with recordings
            for (final File file : new File(StorageUtils.storageDir).listFiles()) {
                if (file.getName().equals(fileName + ".wav")) {
                    String filePath = file.getAbsolutePath();
                    file.delete();
                    notifyFileReady(true, filePath);
                    return;
                }
            }
            new File(outputPath).delete();
            notifyFileReady(true, null);
        } else if ("/data-item-received-fail".equals(path)) {
            byte[] data = messageEvent.getData();
            reportError("receive failed: " + new String(data));
            if (syncTask != null){
                syncTask.cancelled = true;
            }
            Logger.debug(path);
        } else if ("com.zensatia.dictaphone.ACTION_GET_WEAR_CONFIG".equals(path)) {
            // The config is built and sent on its own thread.
            new ConfigSender(this).start();
            Logger.debug(path);
        }
    }

    @Override
    public void onFileSent(File file, String fileName) {
        sendMessageWithData("/message_path_del_file", fileName);
        file.delete();
    }

    /**
     * Opens its own Realm transaction, creates a Record from the WAV file and the service's
     * current audioFormat, and closes the instance.
     */
    public void saveRecord(String wavFilePath) {
        Realm realm = DBHelper.getRealm(this);
        realm.beginTransaction();
        Record.createRecord(realm, new File(wavFilePath), audioFormat);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Sets fileSent first, then looks up the Record by the WAV file's name including extension. If
     * no Record matches, nothing is sent and finishSync is not called. Otherwise it blocks until
     * the FileSyncTask releases the latch. On cancellation or interruption the phone gets a
     * sync-failed message. On success the raw capture is deleted when isFileSent holds. finishSync
     * runs in every case where a Record was found.
     */
    protected void syncRecording(String recPath, String recName) {
        fileSent = true;
        final File src = new File(recPath);
        final CountDownLatch sendLatch = new CountDownLatch(1);
        Realm realm = DBHelper.getRealm(this);
        Record record = realm.where(Record.class).equalTo("name", src.getName()).findFirst();
        if (record != null) {
            if (recorder == null) {
                initRecorder();
                createLocks();
            }
            checkCapabilities();
            // The task takes its rate index and format from the stored Record rather than the
            // current settings, so a file recorded under older settings keeps its own parameters.
            syncTask = new FileSyncTask(this, googleApiClient, connectedNode, recPath, recName, record.getSamplerateIndex(), record.getAudioFormat(), bitrate, sendLatch, this);
            syncTask.start();
            try {
                sendLatch.await();
                if (syncTask.cancelled) {
                    reportError(getString(R.string.while_sync_error));
                    sendMessage("/message_path_sync_failed");
                } else {
                    if (isFileSent()) {
                        new File(outputPath).delete();
                    }
                }
            } catch (final InterruptedException e) {
                e.printStackTrace();
                reportError(e.toString());
                sendMessage("/message_path_sync_failed");
            }
            finishSync();
        }
        realm.close();
    }

    @Override
    public void onConnectedNodes(List list) {
        if (googleApiClient.isConnected()) {
            checkCapabilities();
        } else if (!googleApiClient.isConnecting()) {
            googleApiClient.connect();
        }
    }


    @Override
    protected void onStopRecording(boolean checkForError) {
        super.onStopRecording(checkForError);
        sendMessage("com.zensatia.dictaphone.ACTION_LOG_STOP_REC");
    }

    @Override
    public boolean isRecording() {
        return currentState == 1 || currentState == 2;
    }


    /**
     * Joins by plain concatenation, so storageDir must already end with a path separator.
     */
    public String getFilePath(String name, String extension) {
        return StorageUtils.storageDir + FileUtils.ensureExtension(name, extension);
    }

    @Override
    public boolean isFileSent() {
        return fileSent;
    }

    /**
     * Resets the state to 0, tells in-app receivers that recording stopped, cancels notification 2
     * and stops the service.
     */
    public void stopRecordingService() {
        setState(0);
        broadcast(new Intent("com.zensatia.dictaphone.ACTION_STOP_REC"));
        notifications.cancel(2);
        stopSelf();
    }


    /**
     * Blocks until the data item is stored. The timestamp makes each request's contents differ, so
     * the phone sees a change even when the formats and free space are unchanged.
     */
    protected DataApi.DataItemResult sendWearConfig() {
        // The phone reads the recordable formats as triples (encoding, channelConfig, rate).
        ArrayList<Integer> list = WavUtils.toValues(WavUtils.listSupportedFormats());

        final PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/send_wear_config_to_phone");

        putDataMapReq.getDataMap().putIntegerArrayList("extra_supported_formats", list);
        putDataMapReq.getDataMap().putLong("extra_free_space", FileUtils.getAvailableSpaceMb());
        putDataMapReq.getDataMap().putLong("extra_time", new Date().getTime());
        final PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
        final PendingResult<DataApi.DataItemResult> pendingResult =
                Wearable.DataApi.putDataItem(googleApiClient,
                        putDataReq);
        return pendingResult.await();
    }

    @Override
    protected void onRecordStart() {
        sendMessage("com.zensatia.dictaphone.ACTION_LOG_START_REC");
        super.onRecordStart();
    }

    @Override
    protected void onPauseRecording() {
        super.onPauseRecording();
        sendMessage("com.zensatia.dictaphone.ACTION_LOG_PAUSE_REC");
    }

    @Override
    protected void onResumeRecording() {
        super.onResumeRecording();
        sendMessage("com.zensatia.dictaphone.ACTION_LOG_RESUME_REC");
    }

    @Override
    public RecorderControl createCallbacks() {
        return new WearRecordingNotifier(this);
    }

    @Override
    public AudioConfig createAudioConfig() {
        RecorderSettings settings = RecorderSettings.getInstance(this);
        if (!settings.isCodecsInitialized()) {
            CodecUtils.initialize(this);
        }
        // Encoding is 16-bit or 8-bit PCM and channels are stereo or mono, both from settings. The
        // rate index is the one stored for the current format.
        return new AudioConfig(
                settings.is16Bit() ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT,
                settings.isStereo() ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO,
                settings.getSampleRateIndex(settings.getAudioFormat()));
    }

    @Override
    public boolean useRawOutput() {
        return true;
    }

    @Override
    public boolean isSkipQuiet() {
        return RecorderSettings.getInstance(this).isSkipQuiet();
    }

    @Override
    protected int getAudioSource() {
        return MediaRecorder.AudioSource.MIC;
    }

    @Override
    protected int getSyncBehavior() {
        return RecorderSettings.getInstance(this).getSyncBehavior();
    }

    @Override
    public float getGain() {
        return RecorderSettings.getInstance(this).getGain();
    }

    @Override
    public int getAudioFormatIndex() {
        return RecorderSettings.getInstance(this).getAudioFormat();
    }

    @Override
    public boolean isMuteOnStart() {
        return false;
    }

    @Override
    public long getAutoStopMillis() {
        int timeToStopOptions = RecorderSettings.getInstance(this).getTimeToStop();
        return (timeToStopOptions == 0) ? Long.MAX_VALUE : getResources().getIntArray(R.array.auto_stop_after_values)[timeToStopOptions];
    }

    @Override
    public void onDestroy() {
        if (googleApiClient.isConnected() || googleApiClient.isConnecting()) {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public boolean isNoiseSuppressionEnabled() {
        return RecorderSettings.getInstance(this).isNoiseSuppressionEnabled();
    }

    @Override
    public boolean isEchoSuppressed() {
        return RecorderSettings.getInstance(this).isEchoSuppressionEnabled();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("onStartCommand called with intent: " + intent);
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zensatia.dictaphone.ACTION_GET_STATE".equals(action)) {
                Logger.debug("Constants.ACTION_GET_STATE");
                sendState();
                if (useRawOutput()) {
                    new StateSender(this).start();
                }
            } else if ("com.zensatia.dictaphone.ACTION_SYNC_BY_NAME".equals(action)) {
                String name = intent.getStringExtra("fileName");
                // prepareSync runs before the sync task starts so the task begins from prepared
                // state.
                prepareSync();
                new SyncByNameTask(this, name).start();
            } else if ("com.zensatia.dictaphone.ACTION_OPEN_ON_PHONE".equals(action)) {
                openOnPhone(intent.getStringExtra("strActivity"));
            } else if ("com.zensatia.dictaphone.ACTION_ADD_TAG".equals(action)) {
                sendMessageWithData("/message_path_add_tag", intent.getStringExtra("extra_tag_name"));
            }  else if ("com.zensatia.dictaphone.ACTION_CANCEL_SYNC".equals(action)) {

                if (syncTask != null){
                    syncTask.interrupt();
                }
                stopRecordingService();
            } else {
                super.onStartCommand(intent, flags, startId);
            }
        }
        // We don't want service to restart itself if it was killed by OS.
        return START_NOT_STICKY;
    }
}
