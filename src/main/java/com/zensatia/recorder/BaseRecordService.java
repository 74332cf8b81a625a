/*
 * Runs one audio recording session inside a wearable listener service. onStartCommand maps start,
 * stop, pause and resume actions to methods, and startRecording reads the subclass's preset, may
 * silence the ringer, takes wake and Wi-Fi locks, and then passes capture to a single-thread
 * executor. That thread builds the AudioRecord, sets state 1 and calls the subclass's
 * processAudio, while writeAudioLoop reads, amplifies and writes or encodes samples until the
 * volatile state leaves recording or paused. The state, the two time fields and the static timer
 * are shared by the main thread, the capture thread and a Timer thread. Changes are reported by
 * local broadcasts and controller notifications, and a sync failure is also sent to connected
 * wearable nodes.
 */
package com.zensatia.recorder;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.zensatia.audiorecorder.AppConstants;
import com.zensatia.audiorecorder.AudioEncoder;
import com.zensatia.audiorecorder.AudioFileUtils;
import com.zensatia.audiorecorder.AudioFormat;
import com.zensatia.audiorecorder.BatteryChecker;
import com.zensatia.audiorecorder.FileUtils;
import com.zensatia.audiorecorder.Logger;
import com.zensatia.audiorecorder.WavUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseRecordService extends WearableListenerService implements  GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Bytes per PCM sample, used to turn a sample count into a byte count when writing raw output.
     * It is static, so the format fields keep their last values across service instances.
     */
    protected static int bytesPerElement = 2;
    protected static int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    /**
     * Row index into SAMPLE_RATE_TABLE, and sampleRateIndex is the column. initRecorderConfig only
     * overwrites these fields when getPreset returns a preset.
     */
    protected static int audioFormatIndex;
    protected static int sampleRateIndex = 0;
    protected static int sampleRateHz = 8000;
    protected static int channelConfig = android.media.AudioFormat.CHANNEL_IN_MONO;
    protected static int audioEncoding = android.media.AudioFormat.ENCODING_PCM_16BIT;
    /**
     * At most one Timer exists while this is non-null: startTimer creates it only when it is null,
     * and stopTimer cancels it and sets it back to null.
     */
    protected static volatile Timer timer = null;
    protected GoogleApiClient apiClient;
    protected ArrayList<AudioFormat> presets;
    /**
     * Written by the main thread and the capture thread. It is volatile so the read loop sees a
     * stop or an abort on its next check.
     */
    protected volatile int state = 0;
    protected RecorderControl controller;
    protected String cachePath;
    protected PowerManager.WakeLock wakeLock;
    protected String stopReason;
    /**
     * Minimum buffer size from getMinBufferSize. The recorder is built with eight times this size.
     */
    private int bufferSize;
    private AudioRecord audioRecord = null;
    private long maxDurationMillis;
    private AudioManager audioManager;
    /**
     * Ringer mode captured at start, put back by stopRecording and abortRecording.
     */
    private int savedRingerMode;
    /**
     * Start of the running span. elapsedMillis below holds the closed spans. For example, after 10
     * s of recording, a pause gives elapsedMillis 10000, and 5 s after resume getElapsedTime
     * returns 5000 + 10000 = 15000.
     */
    private long startTimeMillis;
    private long elapsedMillis;
    private WifiManager.WifiLock wifiLock;
    /**
     * Runs the blocking wearable calls off the calling thread. recordExecutor runs capture
     * sessions one at a time, so a second start waits behind a running one.
     */
    ExecutorService workerExecutor = Executors.newSingleThreadExecutor();
    ExecutorService recordExecutor = Executors.newSingleThreadExecutor();
    protected volatile boolean needSave = false;

    public abstract float getVolumeGain();

    public abstract boolean isNoiseSuppressionEnabled();

    public abstract boolean isEchoCancelEnabled();

    public abstract boolean isMuteOnStart();

    public abstract boolean isAutoGain();

    public abstract boolean useRawOutput();

    public abstract long getMaxDuration();

    public abstract RecorderControl createController();

    public abstract int getAudioFormatIndex();

    public abstract AudioFormat getPreset();

    protected abstract int getAudioSource();

    protected abstract void processAudio(float gain, boolean autoGain) throws IOException;

    // States: 0 idle, 1 recording, 2 paused, 3 syncing, 4 error, 5 resuming (stored as recording)
    protected void setState(int state) {
        this.state = state;
        switch (state) {
            case 0:
                stopTimer();
                return;
            case 1:
                this.startTimeMillis = System.currentTimeMillis();
                this.elapsedMillis = 0;
                startTimer();
                return;
            case 2:
                this.elapsedMillis += System.currentTimeMillis() - this.startTimeMillis;
                this.state = 2;
                stopTimer();
                return;
            case 3:
                this.state = 3;
                return;
            case 4:
                stopTimer();
                return;
            case 5:
                this.startTimeMillis = System.currentTimeMillis();
                this.state = 1;
                startTimer();
                return;
            default:
                return;
        }
    }

    protected void broadcastIntent(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    protected void writeAudioLoop(String outputFile, float gain, boolean autoGain, int format, int channels, MediaMuxer muxer, MediaCodec codec) throws Exception {
        short[] data = new short[512];
        AudioEncoder encoder = null;
        FileOutputStream os = null;
        // Raw PCM goes to a file when format 2 is chosen, when raw output is requested, or when
        // either the muxer or the codec is missing. Otherwise frames go to the encoder.
        if (format == 2 || useRawOutput() || muxer == null || codec == null) {
            os = new FileOutputStream(outputFile);
        } else {
            encoder = new AudioEncoder(muxer, codec);
        }

        // Runs while recording or paused, and reads continue while paused. The buffer is then
        // discarded. The loop ends once another thread moves the volatile state to 0, 3 or 4.
        // That thread also releases and drops the recorder, so the loop keeps its own reference:
        // a released recorder fails its read, and the loop then sees the new state and ends.
        AudioRecord recorder = this.audioRecord;
        while (this.state == 1 || this.state == 2) {
            Logger.debug("foundPeak before: " + recorder.getRecordingState());
            int bytesRead = recorder.read(data, 0, data.length);
            Logger.debug("foundPeak bytesRead: " + bytesRead);
            // The recorder is not yet able to record. The loop waits 100 ms and calls
            // startRecording again, and keeps retrying for as long as the state stays recording or
            // paused.
            if (bytesRead == AudioRecord.ERROR_INVALID_OPERATION) {
                Logger.debug("Waiting for Watch to give up Microphone");
                try {
                    Thread.sleep(100, 0);
                    recorder.startRecording();
                } catch (Exception e) {
                    Logger.error(e.toString());
                }
            } else {
                if (this.state != 2) {
                    // The limits are checked in order: time, free space under 50 MB, then low
                    // battery. stopRecording(true) moves the state to 3, so the buffer already
                    // read is still processed and the loop ends on its next check.
                    if (getElapsedTime() > this.maxDurationMillis) {
                        this.stopReason = getString(R.string.stop_by_timer);
                        stopRecording(true);
                    } else if (FileUtils.getAvailableSpaceMb() < 50) {
                        this.stopReason = getString(R.string.stop_by_empty_memoty);
                        stopRecording(true);
                    } else if (BatteryChecker.isLowBattery(this)) {
                        this.stopReason = getString(R.string.stop_by_low_battery);
                        stopRecording(true);
                    }
                    // Apply the gain, clipping samples that would overflow
                    if (gain != 1.0f) {
                        for (int i = 0; i < data.length; i++) {
                            short sample = data[i];
                            // With gain 2.0 the limit is 32767 / 2 = 16383.5, so 20000 becomes
                            // 32766, -20000 becomes -32767, and 10000 becomes 20000.
                            data[i] = 32767.0f / gain < Math.abs(sample) ? (sample < 0 ? (short) -32767 : (short) 32766)
                                    : (short) (sample * gain);
                        }
                    }
                    try {
                        // The cap is the peak level scaled by gain and cast to short. With
                        // autoGain, a buffer holding no sample at or beyond the cap gives -1 and
                        // is dropped whole. Without it, any non-empty buffer gives an index, so
                        // every buffer is written.
                        int foundPeak = findPeak(data, (short) (AppConstants.PEAK_LEVEL * gain), autoGain);
                        if (foundPeak > -1) {
                            Logger.debug("foundPeak: " + foundPeak);
                            byte[] byteBuf = AudioFileUtils.shortsToBytes(data);
                            if (format != 2 && !useRawOutput()) {
                                // The byte count passed is bytesRead * 2 and the sample rate comes
                                // from the table. A false result is turned into an exception that
                                // leaves the loop.
                                if (encoder != null && !encoder.encodeFrame(bytesRead * 2, byteBuf, AppConstants.SAMPLE_RATE_TABLE[format][sampleRateIndex], channels)) {
                                    throw new Exception("encodeToMp4.invoke is error");
                                }
                            } else {
                                // Only the samples this read gave are written: 512 samples are
                                // 1024 bytes.
                                os.write(byteBuf, 0, bytesRead * bytesPerElement);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
        // Runs after the loop ends, which closes the file or finishes the encoder for the session.
        if (os != null) {
            os.close();
        }
        if (encoder != null) {
            encoder.finish();
        }
        Logger.verbose("Compression done ...");
    }

    /**
     * With returnToSave true, the state becomes syncing (3). Otherwise it becomes idle. The state
     * changes before the recorder is stopped and released, so the read loop leaves on its next
     * check. With no recorder, a stop while idle or syncing does nothing, which makes a repeated
     * stop harmless. Any other state aborts.
     */
    protected void stopRecording(boolean returnToSave) {
        if (this.audioRecord != null) {
            if (returnToSave) {
                // A stop while recording folds the running span into the total, as a pause does,
                // and the span restarts now so getElapsedTime does not count it twice.
                if (this.state == 1) {
                    final long now = System.currentTimeMillis();
                    this.elapsedMillis += now - this.startTimeMillis;
                    this.startTimeMillis = now;
                }
                startSyncing();
            } else {
                setState(0);
            }
            // setState(3) keeps the timer running, so it is stopped here for the syncing case as
            // well.
            stopTimer();
            this.needSave = returnToSave;
            this.audioRecord.stop();
            this.audioRecord.release();
            releaseLocks();
            this.audioRecord = null;
            this.audioManager.setRingerMode(this.savedRingerMode);
        } else if (this.state != 0 && this.state != 3) {
            abortRecording("null == audioRecorder");
        }
    }

    /**
     * Returns the index of the most positive qualifying sample, not the one with the largest
     * magnitude. With criteria true, only samples at or beyond ±cap qualify. For example, with
     * [100, -5000, 3000] and cap 2000, -5000 qualifies first and 3000 then replaces it, giving 2.
     * With criteria false, the first sample always qualifies. The chosen sample is broadcast as
     * the peak volume.
     */
    int findPeak(short[] audioData, short cap, boolean criteria) {
        int len = audioData.length;
        int peakIndex = -1;

        for (int i = 0; i < len; i++)
            if ((!criteria || audioData[i] >= cap || audioData[i] <= -cap) && (peakIndex == -1 || audioData[peakIndex] < audioData[i]))
                peakIndex = i;

        if (peakIndex != -1)
            sendPeakVolume(audioData[peakIndex]);
        return peakIndex;
    }

    /**
     * Error state 4 stops the timer. The failure goes out as a local broadcast and to the watch,
     * the controller shows a failure notification, and the service stops itself.
     */
    protected void abortRecording(String error) {
        setState(4);
        // A recorder still held is let go and the ringer mode restored, as stopRecording does.
        if (this.audioRecord != null) {
            this.audioRecord.release();
            this.audioRecord = null;
            this.audioManager.setRingerMode(this.savedRingerMode);
        }
        sendSyncFail(error);
        this.controller.failRecNotification(true);
        stopSelf();
    }

    protected void sendSyncFail(String error) {
        Intent intent = new Intent("com.zensatia.dictaphone.ACTION_SYNC_FAIL");
        intent.putExtra("extra_error", error);
        broadcastIntent(intent);
        broadcastToWatch("com.zensatia.dictaphone.ACTION_SYNC_FAIL");
    }

    public void cancelRecording() {
        // Moves to idle before broadcasting, which stops the timer and ends any running read loop.
        setState(0);
        sendCancelRec();
        this.controller.cancelNotification(1);
        stopSelf();
    }

    /**
     * By now stopRecording has folded the last running span into elapsedMillis, so the
     * notification shows the full recorded time. The stop broadcast is sent whether or not the
     * save succeeded.
     */
    public void finishRecording(boolean success, String saveFileName) {
        setState(0);
        sendStopRecord(saveFileName);
        if (success) {
            this.controller.stopRecNotification(this.elapsedMillis, this.stopReason);
        }
        stopSelf();
    }

    /**
     * Sends the path with no payload to every connected node.
     */
    protected void broadcastToWatch(String path) {
        sendMessageToNodes(path, null);
    }
    /**
     * The extra time is the total of closed spans only. sendTimerUpdate then adds the live total
     * while recording.
     */
    protected void sendState() {
        Intent intent = new Intent("com.zensatia.dictaphone.ACTION_GET_STATE");
        intent.putExtra("extra_state", this.state);
        intent.putExtra("extra_time", this.elapsedMillis);
        broadcastIntent(intent);
        sendTimerUpdate();
    }

    /**
     * The connected-node lookup and each send block on await, so they run on workerExecutor. Each
     * node is tried in turn, and a failed send is only logged. The payload uses the platform
     * default charset.
     */
    protected void sendMessageToNodes(final String path, final String data) {
        this.workerExecutor.submit(new Runnable() {
            public void run() {
                for (Node node : Wearable.NodeApi.getConnectedNodes(BaseRecordService.this.apiClient).await().getNodes()) {
                    MessageApi.SendMessageResult messageResult = Wearable.MessageApi.sendMessage(BaseRecordService.this.apiClient, node.getId(), path, data != null ? data.getBytes() : null).await();
                    if (!messageResult.getStatus().isSuccess()) {
                        Logger.error("ERROR: failed to send Message: " + messageResult.getStatus());
                    }
                }
            }
        });
    }

    private void sendPeakVolume(int vol) {
        Intent intent = new Intent("com.zensatia.dictaphone.ACTION_RECORDING_PROCESS");
        intent.putExtra("extra_peak_volume", vol);
        broadcastIntent(intent);
    }

    /**
     * The syncing notification and broadcast go out before the state becomes 3.
     */
    protected void startSyncing() {
        this.controller.startSyncRecNotification();
        sendSyncingRec();
        setState(3);
    }

    protected void pauseRecording() {
        setState(2);
        this.controller.pauseRecNotification(this.elapsedMillis);
        sendPauseRec();
    }

    protected void resumeRecording() {
        setState(5);
        this.controller.resumeRecNotification(this.elapsedMillis);
        sendResumeRec();
    }

    /**
     * Gives the live total only while recording. After a pause, startTimeMillis still marks the
     * old span, so callers read it only at state 1: the read loop skips its checks while paused,
     * and sendTimerUpdate checks the state first.
     */
    public long getElapsedTime() {
        return (System.currentTimeMillis() - this.startTimeMillis) + this.elapsedMillis;
    }

    protected synchronized void startTimer() {
        if (timer == null) {
            timer = new Timer();
            // Fires at once and then every 1000 ms on the Timer's own thread.
            timer.schedule(new TimerTask() {
                public void run() {
                    sendTimerUpdate();
                }
            }, 0, 1000);
        }
    }

    public void sendTimerUpdate() {
        // Updates are only broadcast while recording, so paused or syncing ticks send nothing.
        if (this.state == 1) {
            Intent intent = new Intent("com.zensatia.dictaphone.ACTION_UPDATE_TIMER");
            intent.putExtra("extra_time", getElapsedTime());
            broadcastIntent(intent);
        }
    }

    protected synchronized void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The cache file is deleted by the capture thread before and after processAudio.
        this.cachePath = getCacheDir() + "/record_cache.pcm";
        this.controller = createController();
        this.presets = WavUtils.listSupportedFormats();
        initRecorderConfig();

        this.apiClient = new GoogleApiClient.Builder(this)
                 .addApi(Wearable.API)
                 .addConnectionCallbacks(this)
                 .addOnConnectionFailedListener(this)
                 .build();
        // The listener is registered before connect and is not removed in onDestroy.
        Wearable.NodeApi.addListener(this.apiClient, this);
        this.apiClient.connect();
        this.audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A recorder still present means the service is going away during capture, so the session
        // is aborted.
        if (this.audioRecord != null) {
            abortRecording("null != audioRecorder");
        }
        releaseLocks();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("onStartCommand called with intent: " + intent);
        // A null intent is ignored. An unknown action throws IllegalStateException.
        // START_NOT_STICKY keeps the system from restarting the service with a null intent.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.zensatia.dictaphone.ACTION_START_REC".equals(action)) {
                // Locks must be created before startRecording dereferences them. releaseLocks sets
                // them to null, so each start creates new ones.
                createLocks();
                startRecording();
            } else if ("com.zensatia.dictaphone.ACTION_STOP_REC".equals(action)) {
                // A stop without the extra saves by default.
                stopRecording(intent.getBooleanExtra("extra_need_save", true));
            } else if ("com.zensatia.dictaphone.ACTION_PAUSE_REC".equals(action)) {
                pauseRecording();
            } else if (!"com.zensatia.dictaphone.ACTION_RESUME_REC".equals(action)) {
                throw new IllegalStateException("Undefined constant used: " + action);
            } else {
                resumeRecording();
            }
        }
        return START_NOT_STICKY;
    }

    public void initRecorderConfig() {
        AudioFormat audioFormat = getPreset();
        if (audioFormat != null) {
            audioFormatIndex = getAudioFormatIndex();
            sampleRateIndex = audioFormat.sampleRateIndex;
            sampleRateHz = AppConstants.SAMPLE_RATE_TABLE[audioFormatIndex][sampleRateIndex];
            channelConfig = audioFormat.recorderChannelConfig;
            audioEncoding = android.media.AudioFormat.ENCODING_PCM_16BIT;
            // Always 2, because the encoding was just set to 16-bit PCM.
            bytesPerElement = audioEncoding != android.media.AudioFormat.ENCODING_PCM_16BIT ? 1 : 2;
        }
        Logger.debug("mAudioFormat: " + audioFormatIndex);
        Logger.debug("mRecorderSamplerateIndex: " + sampleRateIndex);
        Logger.debug("mRecorderSamplerateInHz: " + sampleRateHz);
        Logger.debug("mRecorderChannels: " + channelConfig);
        Logger.debug("mRecorderAudioEncoding: " + audioEncoding);
        Logger.debug("mBytesPerElement: " + bytesPerElement);
        // Recomputed even when no preset is found, using the static values that are still in
        // place.
        this.bufferSize = AudioRecord.getMinBufferSize(AppConstants.SAMPLE_RATE_TABLE[audioFormatIndex][sampleRateIndex], channelConfig, audioEncoding);
    }

    protected void startRecording() {
        initRecorderConfig();
        audioSource = getAudioSource();
        this.maxDurationMillis = getMaxDuration();
        this.stopReason = null;
        this.needSave = true;
        this.savedRingerMode = this.audioManager.getRingerMode();
        if (isMuteOnStart()) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Below Android N the ringer is silenced directly. From N on, silencing needs
            // notification policy access. Without it the settings screen opens and the ringer
            // stays as it was for this recording.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                this.audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            } else if (!notificationManager.isNotificationPolicyAccessGranted()) {
                Intent settingsIntent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                // Started from a service, so the activity needs its own task
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(settingsIntent);
            } else {
                this.audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            }
        }
        // The capture thread runs asynchronously, so the start notification and broadcast can go
        // out before the recorder exists.
        acquireLocks();
        startRecordingThread();
        startCapture();
    }

    protected void acquireLocks() {
        if (!this.wakeLock.isHeld()) {
            // Both locks are acquired without a timeout and stay held until releaseLocks.
            this.wakeLock.acquire();
            Logger.debug("WAKELOCK: acuireWakelock");
        }
        if (!this.wifiLock.isHeld()) {
            this.wifiLock.acquire();
            Logger.debug("WAKELOCK: acuireWifilock");
        }
    }

    protected void createLocks() {
        // The wake lock is partial, so the CPU stays on with the screen off. The Wi-Fi lock keeps
        // the radio in full mode.
        this.wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeLock");
        this.wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "WakeLockPermissionTest");
    }

    // Both the recording thread's end and stopRecording on the main thread release the locks; one
    // at a time, so a held lock is released once.
    protected synchronized void releaseLocks() {
        // Each lock is set to null after release, so later calls, such as the one in onDestroy,
        // skip it.
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
            this.wakeLock = null;
            Logger.debug("WAKELOCK: releaseWakelock");
        }
        if (this.wifiLock != null && this.wifiLock.isHeld()) {
            this.wifiLock.release();
            this.wifiLock = null;
            Logger.debug("WAKELOCK: releaseWifiLock");
        }
    }

    private void startRecordingThread() {
        // The Thread is only used as a Runnable. The executor calls its run on the executor's own
        // thread, so that thread does not carry the name given here.
        this.recordExecutor.submit(new Thread(new Runnable() {
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                try {
                    // Eight times the minimum buffer gives headroom if reads fall behind.
                    audioRecord = new AudioRecord(audioSource, sampleRateHz, channelConfig, audioEncoding, bufferSize * 8);
                    if (isEchoCancelEnabled() && AcousticEchoCanceler.isAvailable()) {
                        AcousticEchoCanceler aec = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                        // An effect is enabled only when it could be created and is not already
                        // on.
                        if (!(aec == null || aec.getEnabled())) {
                            aec.setEnabled(true);
                        }
                    }
                    if (isNoiseSuppressionEnabled() && NoiseSuppressor.isAvailable()) {
                        NoiseSuppressor ns = NoiseSuppressor.create(audioRecord.getAudioSessionId());
                        if (!(ns == null || ns.getEnabled())) {
                            ns.setEnabled(true);
                        }
                    }
                    // State 1 is set before recording starts, so the loop condition holds from the
                    // first read, and the elapsed total starts at zero.
                    setState(1);
                    audioRecord.startRecording();
                    new File(cachePath).delete();
                    float gain = getVolumeGain();
                    boolean autoGain = isAutoGain();
                    processAudio(gain, autoGain);
                    new File(cachePath).delete();
                } catch (Exception e) {
                    e.printStackTrace();
                    abortRecording(e.toString());
                } finally {
                    releaseLocks();
                }
            }
        }, "AudioRecorder"));
    }

    private void startCapture() {
        this.controller.startRecNotification();
        sendStartRec();
    }

    protected void sendStartRec() {
        broadcastIntent(new Intent("com.zensatia.dictaphone.ACTION_START_REC"));
    }

    private void sendStopRecord(String saveFileName) {
        // The receiver gets the saved file name, whether a save was wanted, and the stop reason,
        // which is null for a manual stop.
        Intent intent = new Intent("com.zensatia.dictaphone.ACTION_STOP_REC");
        intent.putExtra("fileName", saveFileName);
        intent.putExtra("extra_need_save", this.needSave);
        intent.putExtra("extra_need_reason", this.stopReason);
        broadcastIntent(intent);
    }

    protected void sendPauseRec() {
        broadcastIntent(new Intent("com.zensatia.dictaphone.ACTION_PAUSE_REC"));
    }

    protected void sendResumeRec() {
        broadcastIntent(new Intent("com.zensatia.dictaphone.ACTION_RESUME_REC"));
    }

    protected void sendSyncingRec() {
        broadcastIntent(new Intent("com.zensatia.dictaphone.ACTION_SYNCING_REC"));
    }

    protected void sendCancelRec() {
        broadcastIntent(new Intent("com.zensatia.dictaphone.ACTION_CANCEL_REC"));
    }

    protected void sendGetWearConfig() {
        broadcastIntent(new Intent("com.zensatia.dictaphone.ACTION_GET_WEAR_CONFIG"));
    }
}
