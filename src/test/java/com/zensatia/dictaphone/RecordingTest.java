/*
 * Each test starts MainActivity and records through the app's own buttons, panel and notification
 * actions. It then checks the saved file byte by byte, or its traces in Realm, the list and the
 * notification. The test plays the system's part: deliver starts PhoneRecorderService for the
 * app's intents and destroys it once it stops itself, so a null service means the recording has
 * ended. The recorder's reads run off the main thread and wait until the test releases frames
 * through micFrames, so a test fixes exactly how much audio a file holds. idle advances the main
 * looper in 20 ms steps, with deliver after each, and waitFor repeats that until a condition
 * holds.
 */
package com.zensatia.dictaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zensatia.audiorecorder.AppConstants;
import com.zensatia.audiorecorder.AppSettings;
import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.Photo;
import com.zensatia.dictaphone.db.realm.Record;
import com.zensatia.dictaphone.fragments.EditRecordDialog;
import com.zensatia.dictaphone.fragments.RecorderFragment;
import com.zensatia.dictaphone.view.DrawSimpleView;

import io.realm.Realm;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Recording from the main screen: MainActivity's record button and RecorderFragment's panel drive
 * PhoneRecorderService, which records what the microphone gives (here a 440 Hz tone the run makes)
 * and hands the saved file back to MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zensatia.recorder") // its clock is the run's to play
public class RecordingTest {
    /**
     * MIME type of AAC. The encoder below is registered under it, and the m4a test expects it in
     * the configured format.
     */
    private static final String AAC = "audio/mp4a-latm";
    private Application app;
    /**
     * Null until the first recorder intent arrives, and null again after the service stops itself.
     */
    private ServiceController<PhoneRecorderService> service;
    /**
     * Start ids passed to startCommand, one higher for each delivered intent.
     */
    private int startId;
    private MainActivity activity;
    /** Frames the microphone has ready for the recorder; a read waits while none are. */
    private final AtomicInteger micFrames = new AtomicInteger();
    /**
     * Every format the AAC encoder was configured with, in order. The m4a test reads the first.
     */
    private final List<MediaFormat> encoderFormats = new ArrayList<>();
    /**
     * Intents the app sent to start the cloud sync service. They are collected, never run.
     */
    private final List<Intent> syncStarts = new ArrayList<>();
    /**
     * These flags are volatile because the test thread sets them and the recorder's reading thread
     * reads them. quiet makes reads return zeros, finished frees a waiting read, and encoderFails
     * makes the encoder throw.
     */
    private volatile boolean quiet;
    private volatile boolean finished;
    private volatile boolean encoderFails;
    /** The microphone the recorder opened last. */
    private volatile AudioRecord mic;

    @Before
    public void setUp() throws Exception {
        // AppSettings keeps a static instance. Clearing it makes each test build its settings
        // against its own application.
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        // Every AudioRecord the recorder opens reads from a Tone. The provider also remembers the
        // last record in mic.
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            // One Tone per AudioRecord, keyed by identity. The frame position carries across reads
            // of the same record, and a new record starts at frame 0.
            final Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = new IdentityHashMap<>();

            @Override
            public synchronized ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                mic = record;
                if (!sources.containsKey(record)) {
                    sources.put(record, new Tone(record));
                }
                return sources.get(record);
            }
        });
        // An AAC encoder that hands on its input, so the muxed track holds the recorded PCM.
        ShadowMediaCodec.addEncoder(AAC, new ShadowMediaCodec.CodecConfig(4096, 4096,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // With encoderFails set, every buffer the recorder hands to the encoder
                        // throws.
                        if (encoderFails) {
                            throw new IllegalStateException("encoder failed");
                        }
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface surface,
                                             android.media.MediaCrypto crypto, int flags) {
                        encoderFormats.add(format);
                    }
                }));
    }

    @After
    public void tearDown() {
        // Set first, so that a Tone read still waiting on micFrames returns before the service is
        // destroyed.
        finished = true;
        if (service != null) {
            service.destroy();
        }
        // Sources and codecs are static in the shadows and would otherwise carry over into the
        // next test.
        ShadowAudioRecord.clearSource();
        ShadowMediaCodec.clearCodecs();
    }

    /** A 440 Hz tone at amplitude 10000 (silence while quiet), as many frames as micFrames allows. */
    private class Tone implements ShadowAudioRecord.AudioRecordSource {
        private final AudioRecord record;
        private int frame;

        Tone(AudioRecord record) {
            this.record = record;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            // Counts here are in frames, while size and the return value are in shorts, that is
            // frames times channels.
            int channels = record.getChannelCount();
            // Polls every 2 ms while no frames are released. It stops waiting once the record
            // leaves the recording state or the test has finished.
            while (micFrames.get() == 0 && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING && !finished) {
                sleep(2);
            }
            // Takes no more frames than fit in the buffer and no more than were released. Example:
            // size 4096 in stereo with 22050 released gives 2048 frames, returned as 4096 shorts.
            int frames = Math.min(size / channels, micFrames.get());
            for (int i = 0; i < frames * channels; i++) {
                // i / channels is the frame offset, so every channel of a frame gets the same
                // sample.
                data[offset + i] = quiet ? 0 : sample(frame + i / channels, record.getSampleRate());
            }
            frame += frames;
            // Counting down lets waitFor on zero tell when every released frame has been read.
            micFrames.addAndGet(-frames);
            return frames * channels;
        }
    }

    /**
     * Example at 8000 Hz: frame 0 gives 0, and frame 5 gives round(10000 × sin(2π × 440 × 5 /
     * 8000)) = 9877. Values stay within ±10000, so doubling them still fits a short.
     */
    static short sample(int frame, int rate) {
        return (short) Math.round(10000 * Math.sin(2 * Math.PI * 440 * frame / rate));
    }

    /**
     * Wraps the checked InterruptedException so that lambdas and the Tone reader can call it.
     */
    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The system's part: starts, and after stopSelf destroys, PhoneRecorderService for the app's intents. */
    private void deliver() {
        Intent intent;
        // Drains every service start the app made since the last call. Intents without a component
        // get an empty name and are ignored.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (name.equals(com.zensatia.dictaphone.cloud.SyncCloudService.class.getName())) {
                syncStarts.add(intent);
            } else if (name.equals(PhoneRecorderService.class.getName())) {
                // One controller is kept for the service's life, so later intents such as pause,
                // stop or a notification action reach the same instance.
                if (service == null) {
                    service = Robolectric.buildService(PhoneRecorderService.class, intent).create();
                }
                // Each start runs on the test thread with its own intent and the next start id.
                service.withIntent(intent).startCommand(0, ++startId);
            }
        }
        // Destroying after stopSelf does what the system does, and nulling the field gives the
        // tests their sign that recording has ended.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    private void idle(long ms) {
        // Example: idle(500) runs 25 steps of 20 ms, each followed by deliver.
        for (long t = 0; t < ms; t += 20) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            deliver();
        }
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 3000 rounds, each giving 20 ms of looper time and 5 ms of real time to the
        // recorder thread. The final assert fails the test if the condition never held.
        for (int i = 0; i < 3000 && !condition.call(); i++) {
            idle(20);
            sleep(5);
        }
        assertTrue(condition.call());
    }

    private void setPref(int key, Object value) {
        AppSettings settings = AppSettings.getInstance(app);
        // Only booleans and ints are handled; anything else fails on the Integer cast. The key is
        // a string resource id, resolved to the preference name.
        if (value instanceof Boolean) {
            settings.putBooleanPref((Boolean) value, app.getString(key));
        } else {
            settings.putIntPref((Integer) value, app.getString(key));
        }
    }

    private RecorderFragment recorder() {
        return (RecorderFragment) activity.getFragmentManager().findFragmentById(R.id.recorder_fragment);
    }

    private View panel(int id) {
        return recorder().getView().findViewById(id);
    }

    private void startMain() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(200);
    }

    /** Taps the main screen's record button and waits until the service reports recording. */
    private void startRecording() throws Exception {
        activity.findViewById(R.id.btn_record).performClick();
        waitFor(() -> recorder().isRecording());
    }

    private File storage() {
        return new File(AppSettings.getInstance(app).getRecStoragePath());
    }

    private File waitForSaved(final String extension) throws Exception {
        final File[] found = new File[1];
        waitFor(() -> {
            // A file counts only after both the recording and the service have ended, and only if
            // exactly one file has the extension. The array carries it out of the lambda.
            if (recorder().isRecording() || service != null) {
                return false;
            }
            File[] files = storage().listFiles((dir, name) -> name.endsWith(extension));
            found[0] = files != null && files.length == 1 ? files[0] : null;
            return found[0] != null;
        });
        return found[0];
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1);
    }

    private void tapAction(String title) throws Exception {
        for (Notification.Action action : notification().actions) {
            // Matches by title text, so the resource string a test passes must equal the action's
            // label.
            if (title.contentEquals(action.title)) {
                action.actionIntent.send();
                return;
            }
        }
        throw new AssertionError("no notification action " + title);
    }

    private static int le(byte[] b, int at, int size) {
        ByteBuffer buffer = ByteBuffer.wrap(b, at, size).order(ByteOrder.LITTLE_ENDIAN);
        // For size 2 the short is sign-extended into the int, and callers cast back to short for
        // samples. Any other size reads four bytes.
        return size == 2 ? buffer.getShort() : buffer.getInt();
    }

    private static boolean listShows(View view, String text) {
        // Walks the view tree depth-first and is true on the first TextView whose text equals the
        // string exactly.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (listShows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void recordingFromTheMainScreenStopsIntoWavShownInTheList() throws Exception {
        startMain();
        startRecording();
        // 8000 frames at the 8000 Hz checked below are one second of mono audio.
        micFrames.set(8000);
        waitFor(() -> micFrames.get() == 0);
        // The timer and the level meter follow the service's broadcasts.
        waitFor(() -> !"00:00:00".equals(((TextView) panel(R.id.time)).getText().toString()));
        // A meter level near the tone's peak of 10000 shows that it follows the recorded
        // amplitude.
        int level = ReflectionHelpers.getField((DrawSimpleView) panel(R.id.surfaceView), "level");
        assertTrue(level > 9000 && level <= 10000);

        panel(R.id.btn_stop).performClick();
        File wav = waitForSaved(".wav");

        assertTrue(wav.getName().matches("\\d{8}_\\d{6}\\.wav"));
        byte[] bytes = Files.readAllBytes(wav.toPath());
        // Standard 44-byte WAV header: channel count at 22, sample rate at 24, bits per sample at
        // 34 and data size at 40. 8000 mono 16-bit frames give 16000 data bytes.
        assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
        assertEquals(1, le(bytes, 22, 2));
        assertEquals(8000, le(bytes, 24, 4));
        assertEquals(16, le(bytes, 34, 2));
        assertEquals(16000, le(bytes, 40, 4));
        assertEquals(44 + 16000, bytes.length);
        // The last sample matching the tone at frame 7999 shows that no frame was dropped or
        // reordered.
        assertEquals(sample(7999, 8000), (short) le(bytes, 44 + 2 * 7999, 2));

        // The idle lets MainActivity enter the saved file in Realm and in the list.
        idle(500);
        Realm realm = DBHelper.getRealm(app);
        assertNotNull(realm.where(Record.class).equalTo("name", wav.getName()).findFirst());
        realm.close();
        assertTrue(listShows(activity.findViewById(R.id.listRecords), wav.getName()));
    }

    @Test
    public void skipsQuietBuffersAndAppliesTheGain() throws Exception {
        // With skip-quiet on, the 1024 zero frames are dropped. Only the 1024 tone frames that
        // follow reach the file, doubled by the gain.
        AppSettings.getInstance(app).setSkipQuiet(true);
        AppSettings.getInstance(app).setGain(2.0f);
        startMain();
        startRecording();
        quiet = true;
        micFrames.set(1024);
        waitFor(() -> micFrames.get() == 0);
        quiet = false;
        micFrames.set(1024);
        waitFor(() -> micFrames.get() == 0);
        panel(R.id.btn_stop).performClick();
        byte[] bytes = Files.readAllBytes(waitForSaved(".wav").toPath());

        // 1024 kept frames of 16-bit mono make 2048 data bytes after the 44-byte header.
        assertEquals(44 + 2048, bytes.length);
        // The kept buffers are the tone after the 1024 quiet frames, doubled.
        assertEquals(2 * sample(1025, 8000), (short) le(bytes, 46, 2));
    }

    @Test
    public void pauseFromTheButtonResumeFromTheNotificationCancelFromThePanel() throws Exception {
        startMain();
        startRecording();
        micFrames.set(4000);
        waitFor(() -> micFrames.get() == 0);

        // Tapping the record button while recording pauses it, and the notification text switches
        // to the pause title.
        activity.findViewById(R.id.btn_record).performClick();
        waitFor(() -> recorder().isPaused());
        assertEquals(app.getString(R.string.str_title_on_pause_notification),
                shadowOf(notification()).getContentText());

        tapAction(app.getString(R.string.str_resume));
        waitFor(() -> recorder().isRecording() && !recorder().isPaused());
        assertEquals(app.getString(R.string.str_recording), shadowOf(notification()).getContentText());

        // Cancel ends the service without leaving a wav and without the edit dialog that follows a
        // save.
        panel(R.id.btn_cancel).performClick();
        waitFor(() -> !recorder().isRecording() && service == null);
        assertEquals(0, storage().listFiles((dir, name) -> name.endsWith(".wav")).length);
        assertNull(activity.getFragmentManager().findFragmentByTag("EditRecordDialog"));
    }

    @Test
    public void backPressDialogSavesTheRecording() throws Exception {
        startMain();
        startRecording();
        micFrames.set(800);
        waitFor(() -> micFrames.get() == 0);

        // Back during a recording asks first. The positive button saves, and the 800 frames give
        // 1600 data bytes.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(44 + 1600, waitForSaved(".wav").length());
    }

    @Test
    public void heAacRecordingStoppedFromTheNotificationIsMuxedIntoM4a() throws Exception {
        AppSettings settings = AppSettings.getInstance(app);
        // Format 0 with bitrate entry 1 and stereo gives the HE-AAC configuration checked below.
        settings.setAudioFormat(0);
        settings.setBitrate(0, 1);
        settings.setStereo(true);
        setPref(R.string.pref_to_system_library, true);
        startMain();
        startRecording();
        // 22050 frames at the 22050 Hz checked below are one second.
        micFrames.set(22050);
        waitFor(() -> micFrames.get() == 0);

        // This time the stop comes from the notification action.
        tapAction(app.getString(R.string.str_stop));
        File m4a = waitForSaved(".m4a");

        MediaFormat format = encoderFormats.get(0);
        assertEquals(AAC, format.getString(MediaFormat.KEY_MIME));
        assertEquals(22050, format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(2, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        assertEquals(MediaCodecInfo.CodecProfileLevel.AACObjectHE, format.getInteger(MediaFormat.KEY_AAC_PROFILE));
        assertEquals(AppConstants.BITRATE_TABLE_2[0][1], format.getInteger(MediaFormat.KEY_BIT_RATE));
        // The stand-in encoder hands its input on: one second of 16-bit stereo.
        assertEquals(22050 * 4, m4a.length());
        // With the system-library preference on, the file is handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(m4a.getAbsolutePath()));
        idle(500);
        assertTrue(listShows(activity.findViewById(R.id.listRecords), m4a.getName()));
    }

    @Test
    public void autoStopsOnTheTimerAndOnLowBatteryWithTheReasonShown() throws Exception {
        setPref(R.string.pref_auto_stop_after, 1);
        startMain();
        // a stop of one's own past half the limit (200 of 300 s) is not taken for the timer's
        startRecording();
        ShadowLooper.idleMainLooper(200, TimeUnit.SECONDS);
        panel(R.id.btn_stop).performClick();
        waitForSaved(".wav").delete();
        assertNull(ShadowToast.getTextOfLatestToast());

        startRecording();
        micFrames.set(800);
        waitFor(() -> micFrames.get() == 0);
        // This recording is now past the limit on the looper clock. The frames released next let
        // its reader return, and the stop that follows reports the timer as the reason.
        ShadowLooper.idleMainLooper(300, TimeUnit.SECONDS);
        micFrames.set(512);
        waitForSaved(".wav").delete();
        assertEquals(app.getString(R.string.stop_by_timer), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.stop_by_timer), shadowOf(notification()).getContentText());

        // The timer is switched off, so only the battery level can end the next recording.
        setPref(R.string.pref_auto_stop_after, 0);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 5);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // The sticky broadcast, level 5 of 100 and discharging, is sent before recording, and a
        // receiver registered later still gets it at once.
        app.sendStickyBroadcast(battery);
        idle(1000);
        startRecording();
        micFrames.set(512);
        waitForSaved(".wav");
        assertEquals(app.getString(R.string.stop_by_low_battery), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savingAsksCloudSyncAndItsDialogRenamesAndTags() throws Exception {
        startMain();
        ((MyApplication) app).addCloud(0, new com.zensatia.dictaphone.cloud.DropboxProvider(app));
        startRecording();
        micFrames.set(800);
        waitFor(() -> micFrames.get() == 0);
        panel(R.id.btn_stop).performClick();
        File wav = waitForSaved(".wav");
        idle(500);
        Intent sync = syncStarts.get(syncStarts.size() - 1);
        assertEquals("dropbox", sync.getStringExtra("extra_cloud_type"));
        assertFalse(sync.getBooleanExtra("extra_sync_now", true));

        EditRecordDialog dialog = (EditRecordDialog) activity.getFragmentManager().findFragmentByTag("EditRecordDialog");
        View view = dialog.getView();
        EditText name = view.findViewById(R.id.edittext_editfile);
        // a rename the disk refuses (a folder holds the name) leaves the recording as it was
        new File(storage(), "taken.wav").mkdir();
        name.setText("taken");
        view.findViewById(R.id.dialog_edit_file_ok).performClick();
        // The refused rename puts an error on the field, and the file and its Realm record keep
        // the old name.
        assertNotNull(name.getError());
        assertTrue(wav.exists());
        assertNotNull(Recordings.record(app, wav.getName()));
        name.setText("meeting");
        EditText tag = view.findViewById(R.id.add_tag);
        tag.setText("work");
        // Both editor actions are fired on the tag field before OK, and the saved record ends up
        // with the single tag work.
        tag.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        tag.onEditorAction(EditorInfo.IME_ACTION_DONE);
        view.findViewById(R.id.dialog_edit_file_ok).performClick();
        idle(500);

        // The successful rename moves the file and leaves a folder named after the new name beside
        // it.
        assertFalse(wav.exists());
        assertTrue(new File(storage(), "meeting.wav").isFile());
        assertTrue(new File(storage(), "meeting").isDirectory());
        Realm realm = DBHelper.getRealm(app);
        Record record = realm.where(Record.class).equalTo("name", "meeting.wav").findFirst();
        assertEquals("work", record.getTags().get(0).getName());
        realm.close();
    }

    @Test
    public void photoWhileRecordingIsKeptBesideTheRecording() throws Exception {
        // A camera activity that answers ACTION_IMAGE_CAPTURE in the default category, so the app
        // finds an activity to start.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        startMain();
        startRecording();
        // Waiting for the timer to leave zero puts the photo at least a second into the recording,
        // which the end of the test checks.
        waitFor(() -> !"00:00:00".equals(((TextView) panel(R.id.time)).getText().toString()));

        panel(R.id.btn_add_photo).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        Uri uri = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is a content URI of the app's provider. Its last segment names the file in
        // the recordings temp folder, where the test writes a small image in the camera's place.
        assertEquals("com.zensatia.dictaphone.provider", uri.getAuthority());
        File shotFile = new File(AppConstants.getRecordingsTempDir(app), uri.getLastPathSegment());
        Files.write(shotFile.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
        // RESULT_OK is returned with no data, since the image is already at the output URI.
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        idle(100);

        panel(R.id.btn_stop).performClick();
        File wav = waitForSaved(".wav");
        idle(500);
        // The recording's folder is its name without .wav. Its metadata.json lists the photo, and
        // the photo file sits beside it.
        File folder = new File(storage(), wav.getName().replace(".wav", ""));
        JSONObject metadata = new JSONObject(new String(Files.readAllBytes(new File(folder, "metadata.json").toPath()), "UTF-8"));
        JSONObject entry = metadata.getJSONArray("photos").getJSONObject(0);
        assertTrue(new File(folder, entry.getString("name")).isFile());
        Realm realm = DBHelper.getRealm(app);
        Photo photo = realm.where(Record.class).equalTo("name", wav.getName()).findFirst().getPhotos().get(0);
        assertEquals(entry.getString("name"), photo.getName());
        assertTrue(photo.getMillisecondsFromStart() >= 1000);
        realm.close();
    }

    @Test
    public void fifthPhotoWithoutPremiumOpensPurchase() throws Exception {
        startMain();
        Realm realm = DBHelper.getRealm(app);
        realm.beginTransaction();
        // With four photos stored, the one taken during recording is the fifth, which is gated
        // without premium.
        for (int i = 0; i < 4; i++) {
            realm.createObject(Photo.class).setName("p" + i + ".jpg");
        }
        realm.commitTransaction();
        realm.close();
        startRecording();

        panel(R.id.btn_add_photo).performClick();
        assertEquals(PurchaseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pausesOnAnIncomingCallWhenSet() throws Exception {
        setPref(R.string.pref_pause_when_call, true);
        startMain();
        startRecording();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With the pause-on-call preference set, ringing pauses the recording and the idle state
        // resumes it.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        waitFor(() -> recorder().isPaused());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitFor(() -> recorder().isRecording() && !recorder().isPaused());
        panel(R.id.btn_stop).performClick();
        waitForSaved(".wav");
        // The service that ended listens to calls no more.
        Map<?, ?> listeners = ReflectionHelpers.getField(shadowOf(telephony), "phoneStateRegistrations");
        assertTrue(listeners.isEmpty());
    }

    @Test
    public void silentModeAndScreenOnWhileRecordingWhenSet() throws Exception {
        setPref(R.string.pref_silent_mode_while_record, true);
        setPref(R.string.pref_do_not_disable_display, true);
        // Notification policy access lets the app change the ringer mode.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        startMain();
        // Keep-screen-on is set on the player fragment's view as soon as the main screen starts,
        // before any recording.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.player_fragment).getView().getKeepScreenOn());
        startRecording();
        // The ringer goes silent while recording and is set back to normal after the save.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        panel(R.id.btn_stop).performClick();
        waitForSaved(".wav");
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void anEncoderFailureGivesBackTheMicrophoneAndTheRinger() throws Exception {
        AppSettings.getInstance(app).setAudioFormat(1);
        setPref(R.string.pref_silent_mode_while_record, true);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // With encoderFails set, encoding throws as soon as released frames reach the encoder.
        encoderFails = true;
        startMain();
        startRecording();
        micFrames.set(800);
        // The service must end on its own, without any stop tap.
        waitFor(() -> !recorder().isRecording() && service == null);
        // The last microphone opened is released, so it is uninitialized, and the ringer is back
        // to normal even though silent mode was set.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, mic.getState());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }
}
