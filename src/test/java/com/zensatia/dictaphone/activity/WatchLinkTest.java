/*
 * Robolectric tests that run the phone's PhoneRecorderService and the watch's WearActivity,
 * WearRecorderService and WearConnectService together in one process, and check what passes
 * between them. They cover recordings sent from the watch landing in the phone's folder with a
 * database record, settings and config going each way, and watch messages that open phone screens
 * or add tags. Most tests follow the same pattern: point the phone's storage at a private
 * subfolder with phoneFolder, create the services they need, and trigger the action with a click
 * or a started intent. They then poll with WatchRun.await until the expected file, record or
 * broadcast appears. Shared singletons are reset before each test, and the microphone source is
 * cleared after each test.
 */
package com.zensatia.dictaphone.activity;

import com.zensatia.dictaphone.PhoneRecorderService;
import com.zensatia.dictaphone.R;
import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.Record;
import com.zensatia.dictaphone.fragments.WearRecFragment;
import com.zensatia.dictaphone.services.WearConnectService;
import com.zensatia.dictaphone.services.WearRecorderService;
import com.zensatia.dictaphone.util.RecordFile;
import com.zensatia.audiorecorder.AudioFileUtils;
import com.zensatia.wear.service.db.RealmProvider;
import com.zensatia.wear.service.db.RecordEntity;
import com.zensatia.wear.service.db.TagEntity;
import com.zensatia.recorder.core.util.RecorderSettings;
import com.zensatia.wear.service.utils.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowAudioRecord;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The phone's and the watch's services running together in one run, joined by the data layer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
public class WatchLinkTest {
    /**
     * Prefix shared by every action string the tests send or expect; each use appends a name such
     * as GET_STATE or SYNC_BY_NAME.
     */
    private static final String ACTION = "com.zensatia.dictaphone.ACTION_";

    /**
     * Runs before each test; nulling the singleton field makes the next getInstance build a fresh
     * manager that has no receivers.
     */
    @Before
    public void forgetEarlierRuns() {
        // The broadcast manager outlives a test, with the receivers of earlier tests' screens in it.
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void clearMicrophone() {
        // The shadow keeps its audio source in static state, so clearing it after each test stops
        // a source installed in one test from reaching the next.
        ShadowAudioRecord.clearSource();
    }

    /** The next intent the watch app started for its recorder (the phone's own starts, e.g. settings pushes, pass by). */
    private static Intent watchService(String action) {
        // Takes intents off the application's started-service queue until one has no component or
        // targets WearRecorderService; starts of any other service are skipped. An empty queue
        // fails the test at once rather than waiting, so the expected start must already have
        // happened when this is called.
        Intent intent;
        do {
            intent = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("no service started, expected " + action, intent);
        } while (intent.getComponent() != null
                && !WearRecorderService.class.getName().equals(intent.getComponent().getClassName()));
        // The first recorder start found must carry exactly the expected action, so the screen's
        // starts are checked in the order they were made.
        assertEquals(action, intent.getAction());
        return intent;
    }

    private static boolean hasRecord(File file) {
        // The lookup uses the bare file name, so a record with that name counts whatever its
        // folder. The Realm is closed before returning, so repeated polls leave no instance open.
        Realm realm = DBHelper.getRealm(RuntimeEnvironment.getApplication());
        boolean found = realm.where(Record.class).equalTo("name", file.getName()).findFirst() != null;
        realm.close();
        return found;
    }

    private static File[] wavs(File dir) {
        // listFiles returns null when the folder is missing or unreadable; mapping that to an
        // empty array lets a poll call length before the folder exists.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".wav"));
        return files == null ? new File[0] : files;
    }

    /** The phone's recordings folder, kept apart from the watch's (both share this one device here). */
    private static File phoneFolder() {
        // Clearing the singleton makes getInstance build a new settings object for this test's
        // application instead of returning one kept from an earlier test.
        ReflectionHelpers.setStaticField(com.zensatia.audiorecorder.AppSettings.class, "instance", null);
        File phoneDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "phone");
        phoneDir.mkdirs();
        // The folder is created before it is set as recording storage, and its path is returned so
        // callers can count the WAVs that arrive there.
        com.zensatia.audiorecorder.AppSettings.getInstance(RuntimeEnvironment.getApplication()).setRecStorage(phoneDir.getPath());
        return phoneDir;
    }

    @Test
    public void watchRecordingArrivesOnThePhoneAsWavWithItsRecord() throws Exception {
        File phoneDir = phoneFolder();
        // Sync behaviour 0 is used here, while the streamed case below uses 2; both share the same
        // arrival check.
        recordOnTheWatch(0);
        arrivesAndLeavesTheWatch(phoneDir);
    }

    @Test
    public void recordingStreamedWhileItIsMadeArrivesOnThePhone() throws Exception {
        File phoneDir = phoneFolder();
        recordOnTheWatch(2);
        arrivesAndLeavesTheWatch(phoneDir);
    }

    @Test
    public void theRecordingsFolderIsMadeWhenARecordingArrivesWithoutIt() throws Exception {
        PhoneRecorderService phone = Robolectric.buildService(PhoneRecorderService.class).create().get();
        // The storage path is set to a subfolder that does not exist yet. createRecordingPath must
        // both return the joined path for "talk" plus ".wav" and leave that folder created.
        File missing = new File(phoneFolder(), "new");
        com.zensatia.audiorecorder.AppSettings.getInstance(phone).setRecStorage(missing.getPath());
        assertEquals(new File(missing, "talk.wav").getPath(), phone.createRecordingPath("talk", ".wav"));
        assertTrue(missing.isDirectory());
    }

    @Test
    public void recordingKeptOnTheWatchIsSentFromItsInfoScreen() throws Exception {
        File phoneDir = phoneFolder();
        // With sync behaviour 1, the test expects the recording to stay in the watch's list. It
        // waits for the list to fill, takes the first entry and notes its byte length before
        // sending.
        WearActivity activity = recordOnTheWatch(1);
        WatchRun.await(() -> !activity.getService().getRecords().getValue().isEmpty());
        RecordFile kept = activity.getService().getRecords().getValue().get(0);
        long length = kept.length();

        // what the recording's info screen starts for "sync"
        Robolectric.buildService(WearConnectService.class).create()
                .withIntent(new Intent(ACTION + "SYNC_BY_NAME").putExtra("extra_file", kept)).startCommand(0, 1);
        // Exactly one WAV with a phone record must appear, and its size must equal the watch
        // file's length, so the bytes crossed unchanged.
        WatchRun.await(() -> wavs(phoneDir).length == 1 && hasRecord(wavs(phoneDir)[0]));
        assertEquals(length, wavs(phoneDir)[0].length());
    }

    /**
     * Drives one recording through the watch screen. It starts the phone service, opens
     * WearActivity and sets sync behaviour, then hands each intent the screen starts to
     * WearRecorderService by hand, in the order GET_STATE, START_REC, STOP_REC. The
     * ServiceController from each delivery is passed to the next, so later commands reach the same
     * service instance. The activity is returned so callers can read its record list.
     */
    private WearActivity recordOnTheWatch(int syncBehavior) throws Exception {
        Robolectric.buildService(PhoneRecorderService.class).create();
        WearActivity activity = WatchRun.start();
        RecorderSettings.getInstance(activity).setSyncBehavior(syncBehavior);
        ServiceController<WearRecorderService> service = WatchRun.deliver(null, watchService(ACTION + "GET_STATE"));
        WatchRun.Tone tone = new WatchRun.Tone(8000, 8000);

        activity.findViewById(R.id.recButtonStart).performClick();
        service = WatchRun.deliver(service, watchService(ACTION + "START_REC"));
        WearRecFragment recorder = activity.recorderFragment;
        // Stop is pressed only after tone.heard() and the fragment's isRecording both return true,
        // so the stop command never arrives before recording has begun.
        WatchRun.await(() -> tone.heard() && recorder.isRecording());
        recorder.getView().findViewById(R.id.btnStop).performClick();
        WatchRun.deliver(service, watchService(ACTION + "STOP_REC"));
        return activity;
    }

    /** The phone writes the WAV it was sent into its own recordings folder and answers ok; the watch then deletes its copy. */
    private static void arrivesAndLeavesTheWatch(File phoneDir) throws Exception {
        File watchWav = new File(AppSettings.INSTANCE.recordingsPath());
        // The three conditions are polled together because the phone's write, its database insert
        // and the watch's delete finish at different times. An empty watch folder shows the
        // phone's answer reached the watch.
        WatchRun.await(() -> wavs(phoneDir).length == 1 && wavs(watchWav).length == 0 && hasRecord(wavs(phoneDir)[0]));
        // Expected length: 44 + 8000 * 2 = 16044 bytes, that is, a 44-byte WAV header followed by
        // 16000 bytes of samples.
        assertEquals(44 + 8000 * 2, wavs(phoneDir)[0].length());
    }

    /** A listener on the watch's side (this package is the watch's) that keeps the paths of the phone's messages. */
    public static class WatchEar extends WearableListenerService {
        /**
         * A CopyOnWriteArrayList lets the test poll while messages are added. Being static, it
         * outlives a service instance, so the test that uses it clears it first.
         */
        static final List<String> heard = new CopyOnWriteArrayList<>();

        @Override
        public void onMessageReceived(MessageEvent event) {
            heard.add(event.getPath());
        }
    }

    @Test
    public void aStreamThePhoneCannotOpenIsReportedToTheWatch() throws Exception {
        PhoneRecorderService phone = Robolectric.buildService(PhoneRecorderService.class).create().get();
        Robolectric.buildService(WatchEar.class).create();
        WatchEar.heard.clear();
        // a failure the data layer gives without a message
        Channel.GetInputStreamResult failed = ReflectionHelpers.callConstructor(Channel.GetInputStreamResult.class,
                ClassParameter.from(Status.class, new Status(8)), ClassParameter.from(InputStream.class, null));
        // The Channel is a dynamic proxy. getPath answers the sync data path and getNodeId answers
        // "watch". Every other call, including the request for its input stream, returns a
        // PendingResult holding the failed result. The phone must answer by messaging the fail
        // path, which WatchEar records.
        phone.onChannelOpened((Channel) Proxy.newProxyInstance(Channel.class.getClassLoader(), new Class<?>[]{Channel.class},
                (proxy, method, args) -> "getPath".equals(method.getName()) ? "/sync_path_data"
                        : "getNodeId".equals(method.getName()) ? "watch" : new PendingResult<>(failed)));
        WatchRun.await(() -> WatchEar.heard.contains("/data-item-received-fail"));
    }

    @Test
    public void recordingSyncedFromTheWatchListArrivesReencodedWithItsTags() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File phoneDir = phoneFolder();
        Robolectric.buildService(PhoneRecorderService.class).create();
        ServiceController<WearConnectService> watch = Robolectric.buildService(WearConnectService.class).create();
        // an LC-AAC watch keeps a 22050 Hz mono WAV, tagged on the watch
        AppSettings.INSTANCE.setAudioFormat(1);
        File wav = new File(AppSettings.INSTANCE.recordingsPath(), "talk.wav");
        wav.getParentFile().mkdirs();
        // One second of silence at 22050 Hz mono, 16-bit: 22050 samples of two bytes each, 44100
        // bytes, written after a header that declares that size, rate, one channel and 16 bits.
        byte[] samples = new byte[22050 * 2];
        try (FileOutputStream out = new FileOutputStream(wav)) {
            out.write(AudioFileUtils.wavHeader(samples.length, 22050, 1, 16));
            out.write(samples);
        }
        // The record and its tag are written to the watch's Realm in one transaction; the phone is
        // expected to copy the tag onto its own record.
        RecordEntity entity = RecordEntity.createFromFile(wav);
        TagEntity tag = new TagEntity();
        tag.setName("Travel");
        entity.getTags().add(tag);
        Realm watchDb = RealmProvider.getRealm();
        watchDb.executeTransaction(r -> r.copyToRealm(entity));
        watchDb.close();

        // what the recording's info screen starts for "sync"
        watch.withIntent(new Intent(ACTION + "SYNC_BY_NAME").putExtra("extra_file", new RecordFile(wav.getPath()))).startCommand(0, 1);

        // The phone stores the result under the same base name with .m4a. The poll waits for
        // non-empty content and the phone record before the tag is read.
        File m4a = new File(phoneDir, "talk.m4a");
        WatchRun.await(() -> m4a.length() > 0 && hasRecord(m4a));
        Realm realm = DBHelper.getRealm(app);
        Record record = realm.where(Record.class).equalTo("name", "talk.m4a").findFirst();
        assertEquals("Travel", record.getTags().get(0).getName());
        realm.close();
    }

    @Test
    public void syncCancelledWhileSendingKeepsTheRecordingOnTheWatch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        phoneFolder();
        Robolectric.buildService(PhoneRecorderService.class).create();
        ServiceController<WearConnectService> watch = Robolectric.buildService(WearConnectService.class).create();
        // delete_after_sync is turned on, so a completed sync would remove the watch's copy;
        // talk.wav still existing at the end shows the cancel kept it.
        app.getSharedPreferences("wear_settings", 0).edit().putBoolean("delete_after_sync", true).commit();
        AppSettings.INSTANCE.setAudioFormat(1);
        File wav = new File(AppSettings.INSTANCE.recordingsPath(), "talk.wav");
        wav.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(wav)) {
            out.write(AudioFileUtils.wavHeader(22050 * 2, 22050, 1, 16));
            out.write(new byte[22050 * 2]);
        }
        Realm watchDb = RealmProvider.getRealm();
        watchDb.executeTransaction(r -> r.copyToRealm(RecordEntity.createFromFile(wav)));
        watchDb.close();

        // the sending is held as it starts (its size is read), so the user's cancel comes during it
        CountDownLatch sending = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        // The overridden length holds the sending thread. On its first call it signals sending,
        // then blocks until cancelled is counted down or 30 seconds pass.
        RecordFile file = new RecordFile(wav.getPath()) {
            @Override
            public long length() {
                sending.countDown();
                try {
                    cancelled.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return super.length();
            }
        };
        // Listens on the watch's androidx broadcasts for SYNC_REC_FINISH.
        List<String> heard = heard(false, ACTION + "SYNC_REC_FINISH");
        watch.withIntent(new Intent(ACTION + "SYNC_BY_NAME").putExtra("extra_file", file)).startCommand(0, 1);
        // The steps run in order: wait until sending is held, send CANCEL_SYNC for the same file
        // as a second command, and wait for one finish broadcast. Then release the held call and
        // wait for a second broadcast.
        assertTrue(sending.await(30, TimeUnit.SECONDS));
        watch.withIntent(new Intent(ACTION + "CANCEL_SYNC").putExtra("extra_file", file)).startCommand(0, 2);
        WatchRun.await(() -> heard.size() == 1);
        cancelled.countDown();
        WatchRun.await(() -> heard.size() == 2);

        assertTrue(wav.exists());
        Realm realm = RealmProvider.getRealm();
        // The watch record's synced percent must read -1 after the cancelled sync.
        assertEquals(-1, realm.where(RecordEntity.class).equalTo("name", "talk.wav").findFirst().getSyncedRemotePercent());
        realm.close();
    }

    @Test
    public void watchConnectServiceTakesThePhoneSettingsGivesItsConfigAndOpensThePhoneApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        phoneFolder();
        com.zensatia.audiorecorder.AppSettings phoneSettings = com.zensatia.audiorecorder.AppSettings.getInstance(app);
        phoneSettings.setWearStereo(true);
        ServiceController<PhoneRecorderService> phone = Robolectric.buildService(PhoneRecorderService.class).create();
        ServiceController<WearConnectService> watch = Robolectric.buildService(WearConnectService.class).create();

        // LOAD_WEAR_SETTINGS on the watch is expected to bring over the phone's stereo flag as two
        // channels. GET_WEAR_CONFIG on the phone is expected to bring back the watch's free space,
        // above zero, and its supported formats.
        watch.withIntent(new Intent(ACTION + "LOAD_WEAR_SETTINGS")).startCommand(0, 1);
        WatchRun.await(() -> AppSettings.INSTANCE.channels() == 2);
        phone.withIntent(new Intent(ACTION + "GET_WEAR_CONFIG")).startCommand(0, 2);
        WatchRun.await(() -> phoneSettings.getWearFreeSpace() > 0);
        assertEquals(com.zensatia.audiorecorder.WavUtils.listSupportedFormats().toString(), phoneSettings.getWearFormats().toString());

        // the watch's purchase prompt asks the phone to open the app
        watch.withIntent(new Intent(ACTION + "OPEN_ON_PHONE")).startCommand(0, 3);
        // peek leaves the intent in the queue, so the get on the next line still returns that same
        // started activity.
        WatchRun.await(() -> org.robolectric.Shadows.shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("com.zensatia.dictaphone.MainActivity", org.robolectric.Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The broadcasts the phone's (support library) or the watch's (androidx) local broadcasts carry. */
    private static List<String> heard(boolean phone, String... actions) {
        List<String> heard = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        };
        if (phone) {
            android.support.v4.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        } else {
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        }
        return heard;
    }

    @Test
    public void phoneSettingsReachTheWatch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        com.zensatia.audiorecorder.AppSettings phoneSettings = com.zensatia.audiorecorder.AppSettings.getInstance(app);
        // The phone's wear gain and stereo flag are set before SET_WEAR_SETTINGS is sent. The
        // watch's RecorderSettings must then read gain 2.5 and stereo, and the watch must
        // broadcast UPDATE_TAGS.
        phoneSettings.setWearGain(2.5f);
        phoneSettings.setWearStereo(true);
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        List<String> heard = heard(false, ACTION + "UPDATE_TAGS");
        Robolectric.buildService(WearRecorderService.class).create();
        ServiceController<PhoneRecorderService> phone = Robolectric.buildService(PhoneRecorderService.class).create();
        phone.withIntent(new Intent(ACTION + "SET_WEAR_SETTINGS")).startCommand(0, 1);

        RecorderSettings watch = RecorderSettings.getInstance(app);
        WatchRun.await(() -> watch.getGain() == 2.5f && heard.contains(ACTION + "UPDATE_TAGS"));
        assertTrue(watch.isStereo());
    }

    @Test
    public void watchConfigReachesThePhoneWhenItConnects() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Creating WearRecorderService is the watch connecting. The phone's CONNECT broadcast must
        // come first, then GET_WEAR_CONFIG, and the formats it stores must match WavUtils.
        // Destroying the service must produce DISCONNECT.
        List<String> heard = heard(true, ACTION + "CONNECT", ACTION + "GET_WEAR_CONFIG", ACTION + "DISCONNECT");
        Robolectric.buildService(PhoneRecorderService.class).create();
        ServiceController<WearRecorderService> watch = Robolectric.buildService(WearRecorderService.class).create();

        WatchRun.await(() -> heard.contains(ACTION + "GET_WEAR_CONFIG"));
        assertEquals(ACTION + "CONNECT", heard.get(0));
        assertEquals(com.zensatia.audiorecorder.WavUtils.listSupportedFormats().toString(),
                com.zensatia.audiorecorder.AppSettings.getInstance(app).getWearFormats().toString());
        watch.destroy();
        WatchRun.await(() -> heard.contains(ACTION + "DISCONNECT"));
    }

    @Test
    public void watchMessagesOpenAScreenAndAddATagOnThePhone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> heard = heard(false, ACTION + "ADDED_TAG");
        Robolectric.buildService(PhoneRecorderService.class).create();
        ServiceController<WearRecorderService> watch = Robolectric.buildService(WearRecorderService.class).create();
        // Lets the pending work from creating both services run before the watch's two commands
        // are sent.
        WatchRun.idle();
        watch.withIntent(new Intent(ACTION + "OPEN_ON_PHONE").putExtra("strActivity",
                "com.zensatia.dictaphone.SettingsActivity")).startCommand(0, 1);
        watch.withIntent(new Intent(ACTION + "ADD_TAG").putExtra("extra_tag_name", "Ideas")).startCommand(0, 2);

        // the phone stores the new tag and hands it back to the watch
        WatchRun.await(() -> heard.contains(ACTION + "ADDED_TAG"));
        Realm realm = DBHelper.getRealm(app);
        assertNotNull(realm.where(com.zensatia.dictaphone.db.realm.Tag.class).equalTo("name", "Ideas").findFirst());
        realm.close();
        // The screen named in strActivity is checked only after the tag round trip has been
        // awaited.
        Intent started = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals("com.zensatia.dictaphone.SettingsActivity", started.getComponent().getClassName());
    }
}
