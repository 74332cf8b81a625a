/*
 * Runs a microphone recording as a service: onStartCommand turns start, stop, pause and resume
 * intents into state changes, and startRecordHere hands the capture to a single recording thread.
 * On that thread the AudioRecord is built and started, and then the subclass's startRecording
 * runs, for which beginCapture provides a read loop. The loop lasts while currentState is 1 or 2.
 * currentState is volatile and shared: command handlers, the capture thread and reportError all
 * write it. setState also keeps startTime, offsetTime and the one-second timer that broadcasts the
 * recorded time. A stop sets fileSent and the new state, then stops the AudioRecord so the loop
 * ends. notifyFileReady, resetRecordingState or reportError then end the service, and messages to
 * connected nodes leave one by one on their own thread.
 */
package com.zensatia.recorder.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaMuxer;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.zensatia.audiorecorder.AppConstants;
import com.zensatia.audiorecorder.AudioEncoder;
import com.zensatia.audiorecorder.AudioFileUtils;
import com.zensatia.audiorecorder.BatteryChecker;
import com.zensatia.audiorecorder.FileUtils;
import com.zensatia.audiorecorder.Logger;
import com.zensatia.dictaphone.R;
import com.zensatia.dictaphone.util.RecordFile;
import com.zensatia.recorder.RecorderControl;
import com.zensatia.recorder.core.util.AudioConfig;
import com.zensatia.recorder.core.util.CodecUtils;
import com.zensatia.recorder.core.util.StorageUtils;
import com.zensatia.wear.service.utils.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The watch recorder: captures PCM from the microphone into outputPath on its own thread, reports
 * its state and time by local broadcasts and to the phone by messages, and runs in the foreground
 * with the notification of its RecorderControl while it records.
 * <p>
 * States: 0 idle, 1 recording, 2 paused, 3 syncing, 4 failed, 5 resuming (stored as 1).
 * Commands: ACTION_START_REC, ACTION_STOP_REC (extra_need_save, default true),
 * ACTION_PAUSE_REC, ACTION_RESUME_REC.
 */
public abstract class BaseRecorderService extends WearableListenerService implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Notification channel of the brief state notification; buildStateNotification registers it on
     * Android O and later before each use.
     */
    private static final String CHANNEL_ID = "watch_recorder";
    /**
     * Shorts asked for per AudioRecord.read in beginCapture; in stereo the 16-bit samples are
     * interleaved, so 512 shorts hold 256 frames.
     */
    private static final int BUFFER_SAMPLES = 512;

    /**
     * Built and connected in onCreate; sendMessageWithData uses it on the message thread to find
     * nodes and send to them.
     */
    protected GoogleApiClient googleApiClient;
    /** The raw capture, in the cache folder. */
    protected String outputPath;
    /** Format index: 0 HE-AAC, 1 LC-AAC, 2 WAV. */
    protected int audioFormat;
    /**
     * Column of AppConstants.SAMPLE_RATE_TABLE taken from createAudioConfig; together with
     * audioFormat it picks sampleRate.
     */
    protected int sampleRateIndex;
    /** Sample rate in Hz. */
    protected int sampleRate;
    /**
     * 1 or 2, derived in initRecorder from channelMask: only CHANNEL_IN_STEREO gives 2.
     */
    protected int channelCount = 1;
    /** PCM bit rate of the capture: sampleRate × channelCount × 16. */
    protected int bitrate;
    /** Cleared by a stop that does not save; the capture is then thrown away. */
    protected volatile boolean fileSent;
    /**
     * Created on the capture thread, released and cleared by beginCapture; other code copies it to
     * a local before use, since it can become null between two reads.
     */
    protected volatile AudioRecord recorder;
    /**
     * Volatile because the capture loop polls it while command handlers and reportError write it
     * from other threads.
     */
    protected volatile int currentState = 0;
    /**
     * Notification control from createCallbacks, set once in onCreate.
     */
    protected RecorderControl callbacks;
    protected NotificationManagerCompat notifications;
    /** Format indices this device can encode. */
    protected ArrayList<Integer> audioCodecs;

    /**
     * Mono until initRecorder reads the subclass's AudioConfig.
     */
    private int channelMask = AudioFormat.CHANNEL_IN_MONO;
    private int audioSource;
    private int bufferSize;
    /**
     * Recorded-time limit read at each start; the capture loop stops with the timer reason once
     * getOffsetTime exceeds it.
     */
    private long autoStopMillis;
    /**
     * Null unless the capture loop ended the recording itself; sent with ACTION_STOP_REC and
     * passed to the stop notification.
     */
    private String stopReason;
    /**
     * Wall-clock start of the running span, reset by state 1 and by resume (state 5).
     */
    private long startTime;
    /**
     * Sum of the spans closed by pauses: 3 s recorded, pause, resume, 2 s more gives offsetTime
     * 3000 and getOffsetTime 5000.
     */
    private long offsetTime;
    /**
     * Ringer mode read at start and restored by onStopRecording whether or not it was silenced.
     */
    private int previousRingerMode;
    private AudioManager audioManager;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * Non-null only while the one-second broadcast runs; written only inside the synchronized
     * startTimer and stopTimer.
     */
    private Timer timer;
    /**
     * One thread each: messages leave in the order they were submitted, and a new capture task
     * waits until the previous one has returned.
     */
    private final ExecutorService messageExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService recordingExecutor = Executors.newSingleThreadExecutor();

    /**
     * Runs on the capture thread once the state is 1 and the AudioRecord has started; the file at
     * outputPath is deleted as soon as it returns, so anything to keep must be copied or converted
     * before then.
     */
    public abstract void startRecording(float gain, boolean skipQuiet);

    /**
     * Called at the end of every setState with the stored state, so a resume arrives as 1; it runs
     * on whichever thread changed the state.
     */
    public abstract void onRecordingStateChanged(int newState);

    public abstract boolean isRecording();

    public abstract boolean isFileSent();

    public abstract RecorderControl createCallbacks();

    /**
     * Called by each initRecorder; only channelMask and rateIndex of the result are read.
     */
    public abstract AudioConfig createAudioConfig();

    /** Whether the capture is always written raw (never encoded while recording). */
    public abstract boolean useRawOutput();

    /** Skip quiet buffers. */
    public abstract boolean isSkipQuiet();

    /** The MediaRecorder.AudioSource to record from. */
    protected abstract int getAudioSource();

    protected abstract int getSyncBehavior();

    public abstract float getGain();

    /** The format index to record in. */
    public abstract int getAudioFormatIndex();

    /** Silence the ringer while recording. */
    public abstract boolean isMuteOnStart();

    /**
     * Read once per start; it is compared with the recorded time, not wall time, so paused spans
     * do not count towards it.
     */
    public abstract long getAutoStopMillis();

    /** Noise suppression. */
    public abstract boolean isNoiseSuppressionEnabled();

    /**
     * Checked on the capture thread when the AudioRecord is built; an echo canceler is attached
     * only if the platform reports one.
     */
    public abstract boolean isEchoSuppressed();

    /**
     * AppSettings is initialised before its recordings path is read, and callbacks, audioManager
     * and the format fields are set up before any command can arrive.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppSettings.init(this);
        StorageUtils.storageDir = AppSettings.INSTANCE.recordingsPath() + File.separator;
        outputPath = getCacheDir() + "/record_cache.pcm";
        callbacks = createCallbacks();
        notifications = NotificationManagerCompat.from(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        initRecorder();
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        googleApiClient.connect();
        // Registers this service for changes of the "confirmation_handler" capability through the
        // same client.
        Wearable.CapabilityApi.addCapabilityListener(googleApiClient, this, "confirmation_handler");
    }

    /**
     * Suspension and failure are ignored here; sendMessageWithData only logs sends whose status is
     * not a success.
     */
    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    /**
     * A null intent is ignored and any action other than the four commands throws
     * IllegalStateException; START_NOT_STICKY keeps a killed service from being restarted with a
     * null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.zensatia.dictaphone.ACTION_START_REC".equals(action)) {
                createLocks();
                startRecordHere();
            } else if ("com.zensatia.dictaphone.ACTION_STOP_REC".equals(action)) {
                // A missing extra_need_save counts as true, so a plain stop keeps the recording.
                onStopRecording(intent.getBooleanExtra("extra_need_save", true));
            } else if ("com.zensatia.dictaphone.ACTION_PAUSE_REC".equals(action)) {
                onPauseRecording();
            } else if ("com.zensatia.dictaphone.ACTION_RESUME_REC".equals(action)) {
                onResumeRecording();
            } else {
                throw new IllegalStateException("Undefined constant used: " + action);
            }
        }
        return START_NOT_STICKY;
    }

    /** Reads the capture format from createAudioConfig and the format index from getAudioFormatIndex. */
    public void initRecorder() {
        AudioConfig config = createAudioConfig();
        audioCodecs = CodecUtils.getFormats(this);
        audioFormat = getAudioFormatIndex();
        sampleRateIndex = config.rateIndex;
        // The rate comes from the row of the chosen format, so the same index can mean different
        // rates for different formats.
        sampleRate = AppConstants.SAMPLE_RATE_TABLE[audioFormat][sampleRateIndex];
        channelMask = config.channelMask;
        channelCount = channelMask == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        // Samples are read as shorts, so the capture is always 16-bit.
        bitrate = sampleRate * channelCount * 16;
        // Minimum buffer in bytes for this format; the AudioRecord on the capture thread is built
        // with eight times this size.
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        Logger.debug("recorder: format " + audioFormat + ", " + sampleRate + " Hz, " + channelCount + " ch");
    }

    /** Makes the wake and wifi locks that keep the watch recording or syncing. */
    public void createLocks() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "recorder:wakeLock");
        }
        if (wifiLock == null) {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "recorder:wifiLock");
        }
    }

    /**
     * The isHeld checks keep a second acquire from raising the wake lock's reference count, which
     * a single release would not undo.
     */
    private void acquireLocks() {
        createLocks();
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    /**
     * Does nothing for locks never made or not held, so both the capture task's finally and
     * onDestroy can call it.
     */
    private void releaseLocks() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * Returns at once after queuing the capture, so onRecordStart shows the notification before
     * the AudioRecord exists.
     */
    protected void startRecordHere() {
        initRecorder();
        audioSource = getAudioSource();
        autoStopMillis = getAutoStopMillis();
        stopReason = null;
        // Keeping the capture is the default; only a stop with needSave false clears this.
        fileSent = true;
        previousRingerMode = audioManager.getRingerMode();
        if (isMuteOnStart()) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }
        acquireLocks();
        recordingExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // Urgent audio priority applies to this pooled thread and stays on it for later
                // captures.
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                try {
                    recorder = new AudioRecord(audioSource, sampleRate, channelMask,
                            AudioFormat.ENCODING_PCM_16BIT, bufferSize * 8);
                    // Effects attach to the record's audio session, so they can only be created
                    // after the AudioRecord.
                    if (isEchoSuppressed() && AcousticEchoCanceler.isAvailable()) {
                        AcousticEchoCanceler aec = AcousticEchoCanceler.create(recorder.getAudioSessionId());
                        if (aec != null && !aec.getEnabled()) {
                            aec.setEnabled(true);
                        }
                    }
                    if (isNoiseSuppressionEnabled() && NoiseSuppressor.isAvailable()) {
                        NoiseSuppressor noise = NoiseSuppressor.create(recorder.getAudioSessionId());
                        if (noise != null && !noise.getEnabled()) {
                            noise.setEnabled(true);
                        }
                    }
                    // State 1 before the capture loop starts, or it ends at once.
                    setState(1);
                    recorder.startRecording();
                    // Removes any capture left by an earlier session before the subclass writes a
                    // new one.
                    new File(outputPath).delete();
                    // Listeners now receive state 1 with extra_file, since the microphone is
                    // running.
                    sendState();
                    startRecording(getGain(), isSkipQuiet());
                    new File(outputPath).delete();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure here, such as an AudioRecord that cannot be built or a failed
                    // encode, sets state 4 and stops the service.
                    reportError(e.toString());
                } finally {
                    // Runs whatever the outcome; a later sync must take the locks again through
                    // prepareSync.
                    releaseLocks();
                }
            }
        });
        onRecordStart();
    }

    /**
     * Reads the microphone into path until the state leaves recording/paused. Buffers read while
     * paused are dropped; with skipQuiet, buffers with no sample beyond the threshold are dropped.
     * The PCM is written raw unless an encoder is given for an AAC format.
     */
    protected void beginCapture(String path, float gain, boolean skipQuiet, int format, int channels,
                                MediaMuxer muxer, MediaCodec codec) throws Exception {
        short[] data = new short[BUFFER_SAMPLES];
        FileOutputStream os = null;
        AudioEncoder encoder = null;
        // Raw PCM is written for WAV, when useRawOutput is true, or when muxer or codec is
        // missing; otherwise frames go to AudioEncoder and nothing is written to path.
        if (format == 2 || useRawOutput() || muxer == null || codec == null) {
            os = new FileOutputStream(path);
        } else {
            encoder = new AudioEncoder(muxer, codec);
        }
        // The loop and the finally work on this copy, and the field is cleared only if it still
        // points at it, so an AudioRecord set up in the meantime is left alone.
        AudioRecord record = recorder;
        try {
            // Ends once onStopRecording, reportError or resetRecordingState moves the state to 3,
            // 4 or 0.
            while (currentState == 1 || currentState == 2) {
                int read = record.read(data, 0, data.length);
                if (read == AudioRecord.ERROR_INVALID_OPERATION) {
                    // Another client holds the microphone: wait and start again.
                    Thread.sleep(100);
                    if (currentState == 1 || currentState == 2) {
                        record.startRecording();
                    }
                    continue;
                }
                // Errors and empty reads are skipped; while paused the microphone is still read,
                // but its data is dropped.
                if (read <= 0 || currentState == 2) {
                    continue;
                }
                // After one of these stops, the current buffer is still written and the loop ends
                // at its next check, because the state is now 3.
                if (getOffsetTime() > autoStopMillis) {
                    stopReason = getString(R.string.stop_by_timer);
                    onStopRecording(true);
                } else if (FileUtils.getAvailableSpaceMb() < 50) {
                    stopReason = getString(R.string.stop_by_empty_memoty);
                    onStopRecording(true);
                } else if (BatteryChecker.isLowBattery(this)) {
                    stopReason = getString(R.string.stop_by_low_battery);
                    onStopRecording(true);
                }
                // A short read, say 300 of 512, is copied so that only the 300 valid samples are
                // scaled and written.
                short[] samples = read == data.length ? data : Arrays.copyOf(data, read);
                if (gain != 1) {
                    // With gain 2, a sample of 10000 becomes 20000, while 20000 exceeds 32767 / 2
                    // and becomes 32766, and -20000 becomes -32767.
                    for (int i = 0; i < samples.length; i++) {
                        // Clip what would overflow a short.
                        samples[i] = Short.MAX_VALUE / gain < Math.abs(samples[i])
                                ? (samples[i] < 0 ? (short) -Short.MAX_VALUE : (short) (Short.MAX_VALUE - 1))
                                : (short) (samples[i] * gain);
                    }
                }
                // The threshold is scaled by the same gain as the samples; findPeak gives -1 only
                // with skipQuiet when every sample lies strictly inside ±threshold, and then the
                // buffer is not written.
                if (findPeak(samples, (short) (AppConstants.PEAK_LEVEL * gain), skipQuiet) > -1) {
                    byte[] bytes = AudioFileUtils.shortsToBytes(samples);
                    if (os != null) {
                        os.write(bytes, 0, bytes.length);
                    } else if (!encoder.encodeFrame(bytes.length, bytes, sampleRate, channels)) {
                        throw new Exception("encoding failed");
                    }
                }
            }
        } finally {
            // Runs on a normal end and on failure alike: the file or encoder is closed first, then
            // the AudioRecord is released.
            if (os != null) {
                os.close();
            }
            if (encoder != null) {
                encoder.finish();
            }
            record.release();
            if (recorder == record) {
                recorder = null;
            }
        }
    }

    /**
     * The index of the loudest sample, broadcast as the peak volume; -1 when skip is set and no
     * sample reaches the threshold.
     */
    private int findPeak(short[] samples, short threshold, boolean skip) {
        // The first sample not skipped becomes the peak and only a louder one replaces it, so ties
        // keep the earliest; [100, -3000, 2500] gives index 1 and broadcasts -3000.
        int peak = -1;
        for (int i = 0; i < samples.length; i++) {
            if (skip && samples[i] < threshold && samples[i] > -threshold) {
                continue;
            }
            if (peak == -1 || Math.abs(samples[peak]) < Math.abs(samples[i])) {
                peak = i;
            }
        }
        // Sent for every buffer that has a peak, about 31 times a second at 16000 Hz mono (16000 /
        // 512).
        if (peak != -1) {
            Intent intent = new Intent("com.zensatia.dictaphone.ACTION_RECORDING_PROCESS");
            intent.putExtra("extra_peak_volume", (int) samples[peak]);
            broadcast(intent);
        }
        return peak;
    }

    /** Ends the capture; saving goes through the syncing state, otherwise back to idle. */
    protected void onStopRecording(boolean needSave) {
        // The local copy stays usable even if the capture thread clears the field meanwhile.
        AudioRecord record = recorder;
        // With no recorder, a stop while idle or syncing does nothing; in any other state it is
        // reported as an error.
        if (record != null) {
            // Set before the state changes: the capture thread decides on it once its loop ends.
            fileSent = needSave;
            if (needSave) {
                callbacks.startSyncRecNotification();
                broadcast(new Intent("com.zensatia.dictaphone.ACTION_SYNCING_REC"));
                // State 3 ends the capture loop; the timer keeps firing but broadcasts nothing
                // outside state 1.
                setState(3);
            } else {
                setState(0);
            }
            try {
                // Stopped after the state change, so the loop finds the new state at its next
                // check.
                record.stop();
            } catch (IllegalStateException e) {
                // Already stopped.
            }
            audioManager.setRingerMode(previousRingerMode);
        } else if (currentState != 0 && currentState != 3) {
            reportError("null == audioRecorder");
        }
    }

    protected void onRecordStart() {
        callbacks.startRecNotification();
        broadcast(new Intent("com.zensatia.dictaphone.ACTION_START_REC"));
    }

    /**
     * Pause and resume leave the AudioRecord running; the loop drops buffers while the state is 2.
     */
    protected void onPauseRecording() {
        setState(2);
        // offsetTime already includes the span just closed, because setState(2) added it.
        callbacks.pauseRecNotification(offsetTime);
        broadcast(new Intent("com.zensatia.dictaphone.ACTION_PAUSE_REC"));
        sendState();
    }

    /**
     * Goes through 5 rather than 1, since setState(1) would reset offsetTime to 0; state 5 is
     * stored and reported as 1.
     */
    protected void onResumeRecording() {
        setState(5);
        callbacks.resumeRecNotification(offsetTime);
        broadcast(new Intent("com.zensatia.dictaphone.ACTION_RESUME_REC"));
        sendState();
    }

    /**
     * Example: start at t=0, pause at 4000 adds 4000 to offsetTime, resume at 10000 sets startTime
     * to 10000, so at 12000 getOffsetTime gives 6000.
     */
    public void setState(int state) {
        currentState = state;
        switch (state) {
            case 0:
            case 4:
                stopTimer();
                break;
            case 1:
                startTime = System.currentTimeMillis();
                offsetTime = 0;
                startTimer();
                break;
            case 2:
                offsetTime += System.currentTimeMillis() - startTime;
                stopTimer();
                break;
            case 5:
                startTime = System.currentTimeMillis();
                currentState = 1;
                startTimer();
                break;
            default:
                break;
        }
        onRecordingStateChanged(currentState);
    }

    public int getCurrentState() {
        return currentState;
    }

    /** Recorded time in ms: the spans before the last pause plus the running one. */
    public long getOffsetTime() {
        return currentState == 1 ? System.currentTimeMillis() - startTime + offsetTime : offsetTime;
    }

    /**
     * Does nothing when a timer already runs, so repeated starts or resumes never stack timers;
     * the first broadcast is sent at once.
     */
    private synchronized void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sendTimerBroadcast();
                }
            }, 0, 1000);
        }
    }

    /**
     * A cancelled Timer cannot be reused, so the field is cleared and the next start makes a new
     * one.
     */
    private synchronized void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void sendTimerBroadcast() {
        // Only state 1 broadcasts, so a timer still running while paused, syncing or idle stays
        // silent.
        if (currentState == 1) {
            Intent intent = new Intent("com.zensatia.dictaphone.ACTION_UPDATE_TIMER");
            intent.putExtra("extra_time", getOffsetTime());
            broadcast(intent);
        }
    }

    /**
     * Broadcasts ACTION_GET_STATE with extra_state, extra_time and, while recording or paused,
     * extra_file (the capture). When nothing is being recorded the service also enters and leaves
     * the foreground, as a service started with startForegroundService must.
     */
    protected void sendState() {
        Intent intent = new Intent("com.zensatia.dictaphone.ACTION_GET_STATE");
        intent.putExtra("extra_state", currentState);
        intent.putExtra("extra_time", getOffsetTime());
        if (currentState == 1 || currentState == 2) {
            intent.putExtra("extra_file", new RecordFile(outputPath));
        }
        broadcast(intent);
        sendTimerBroadcast();
        if (currentState == 0 || currentState == 4) {
            // Id 3 is only ever used here, and stopForeground(true) removes that notification at
            // once.
            startForeground(3, buildStateNotification());
            stopForeground(true);
        }
    }

    /**
     * Channels exist only on Android O and later; the builder takes the channel id on every
     * version.
     */
    private Notification buildStateNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(getString(R.string.app_name))
                .build();
    }

    /** Ends a recording that is not kept. */
    public void resetRecordingState() {
        // State 0 also ends a capture loop still running; notification 1 is cancelled and the
        // service stops.
        setState(0);
        broadcast(new Intent("com.zensatia.dictaphone.ACTION_CANCEL_REC"));
        callbacks.cancelNotification(1);
        stopSelf();
    }

    /** Ends a recording that was kept at path. */
    public void notifyFileReady(boolean showNotification, String path) {
        // fileSent and stopReason hold the values from the last stop; with showNotification false
        // no stop notification is posted.
        setState(0);
        Intent intent = new Intent("com.zensatia.dictaphone.ACTION_STOP_REC");
        intent.putExtra("fileName", path);
        intent.putExtra("extra_need_save", fileSent);
        intent.putExtra("extra_need_reason", stopReason);
        broadcast(intent);
        if (showNotification) {
            callbacks.stopRecNotification(offsetTime, stopReason);
        }
        stopSelf();
    }

    /**
     * Can be called from any thread: state 4 stops the timer and the capture loop, then local
     * listeners and every connected node are told before the service stops.
     */
    public void reportError(String error) {
        setState(4);
        Intent intent = new Intent("com.zensatia.dictaphone.ACTION_SYNC_FAIL");
        intent.putExtra("extra_error", error);
        broadcast(intent);
        sendMessage("com.zensatia.dictaphone.ACTION_SYNC_FAIL");
        callbacks.failRecNotification(true);
        stopSelf();
    }

    /** Before a sync of a finished recording: locks held, sync notification shown. */
    protected void prepareSync() {
        // initRecorder refreshes the format fields only when no capture is running, so a sync
        // reads the current settings.
        if (recorder == null) {
            initRecorder();
        }
        acquireLocks();
        callbacks.startSyncRecNotification();
    }

    /**
     * Pairs with prepareSync: releases the locks it took and removes the sync notification.
     */
    protected void finishSync() {
        releaseLocks();
        callbacks.stopSyncRecNotification();
    }

    /**
     * Local broadcasts reach only receivers in this app's process.
     */
    public void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void showMessage(final String message) {
        // Toasts need a Looper thread; posting to the main looper lets the capture and message
        // threads call this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseRecorderService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void sendMessage(String path) {
        sendMessageWithData(path, null);
    }

    /** Sends to every connected node, one message at a time on a worker thread. */
    public void sendMessageWithData(final String path, final String data) {
        // Runs on the message thread because each await blocks until its result arrives.
        messageExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // Each node is tried once; a failed send is logged and the loop moves on to the
                // next node.
                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleApiClient).await();
                for (Node node : nodes.getNodes()) {
                    MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(googleApiClient,
                            node.getId(), path, data != null ? data.getBytes() : null).await();
                    if (!result.getStatus().isSuccess()) {
                        Logger.error("failed to send message: " + result.getStatus());
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // A recorder still open means the recording did not finish.
        if (recorder != null) {
            reportError("null != audioRecorder");
        }
        stopTimer();
        releaseLocks();
        // shutdown still lets queued messages run, such as the failure sent by reportError just
        // above.
        messageExecutor.shutdown();
        super.onDestroy();
    }
}
