/*
 * Drives the watch app through a whole recording as a user would. WatchRun.start opens
 * WearActivity, and each button press makes the app start a service intent. The test takes that
 * intent from the shadow application and hands it to one WearRecorderService through
 * WatchRun.deliver, reusing the controller so every intent reaches the same instance. A Tone set
 * as ShadowAudioRecord's source feeds the microphone. Checks cover the fragment's visibility and
 * clock, the service's state numbers, the WAV file's length and header, its Realm Record, and the
 * drawer coming back.
 */
package com.zensatia.dictaphone.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zensatia.dictaphone.R;
import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.Record;
import com.zensatia.dictaphone.fragments.WearRecFragment;
import com.zensatia.dictaphone.services.WearRecorderService;
import com.zensatia.dictaphone.util.RecordFile;
import com.zensatia.wear.service.utils.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
public class WatchRecordingTest {
    /**
     * Each expected intent action is this prefix plus a name such as GET_STATE, and nextService
     * asserts the exact action.
     */
    private static final String ACTION = "com.zensatia.dictaphone.ACTION_";

    @After
    public void clearMicrophone() {
        // The Tone constructor installs itself as ShadowAudioRecord's static source; clearing it
        // after each test keeps a later test's recorder from reading this test's tone.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordButtonsRecordToneIntoWavWithItsRecord() throws Exception {
        WearActivity activity = WatchRun.start();
        // Opening the activity makes the app start a GET_STATE request; delivering it with null
        // builds and creates the service, and the returned controller is passed to every later
        // deliver.
        ServiceController<WearRecorderService> service = WatchRun.deliver(null, WatchRun.nextService(ACTION + "GET_STATE"));
        WatchRun.Tone tone = new WatchRun.Tone(8000, 8000);

        activity.findViewById(R.id.recButtonStart).performClick();
        service = WatchRun.deliver(service, WatchRun.nextService(ACTION + "START_REC"));
        WearRecFragment recorder = activity.recorderFragment;
        // await keeps idling the main looper until all 8000 samples have been read and the
        // fragment shows itself recording.
        WatchRun.await(() -> tone.heard() && recorder.isRecording() && recorder.isVisible());
        assertFalse(activity.findViewById(R.id.navigationDrawer).isShown());

        // the time follows the recorder's ticks (the run's clock moves on a second)
        TextView time = recorder.getView().findViewById(R.id.time);
        shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS);
        // One tick past the second makes the label read 0:01.
        WatchRun.await(() -> "0:01".contentEquals(time.getText()));

        View recPause = recorder.getView().findViewById(R.id.recPauseBtn);
        recPause.performClick();
        service = WatchRun.deliver(service, WatchRun.nextService(ACTION + "PAUSE_REC"));
        assertEquals(2, service.get().getCurrentState());
        recPause.performClick();
        service = WatchRun.deliver(service, WatchRun.nextService(ACTION + "RESUME_REC"));
        assertEquals(1, service.get().getCurrentState());

        recorder.getView().findViewById(R.id.btnStop).performClick();
        WatchRun.deliver(service, WatchRun.nextService(ACTION + "STOP_REC"));
        // Stop is complete once the activity's records list holds a file and the recorder fragment
        // is gone.
        WatchRun.await(() -> !activity.getService().getRecords().getValue().isEmpty() && !recorder.isVisible());

        RecordFile wav = activity.getService().getRecords().getValue().get(0);
        assertEquals(new File(AppSettings.INSTANCE.recordingsPath()), wav.getParentFile());
        assertTrue(wav.getName().endsWith(".wav"));
        // 44 header bytes plus 8000 samples × 2 bytes = 16044, so a lost or extra sample changes
        // the length.
        assertEquals(44 + 8000 * 2, wav.length());
        try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
            // Offset 24 of the canonical WAV header holds the sample rate in little-endian;
            // readInt reads big-endian, hence reverseBytes.
            in.seek(24);
            assertEquals(8000, Integer.reverseBytes(in.readInt()));
        }
        Realm realm = DBHelper.getRealm(RuntimeEnvironment.getApplication());
        // The stopped recording must also have a Realm Record under the file's name.
        assertNotNull(realm.where(Record.class).equalTo("name", wav.getName()).findFirst());
        realm.close();
        assertTrue(activity.findViewById(R.id.navigationDrawer).isShown());
    }

    @Test
    public void recordTapAsksForTheMicrophoneAndTheAnswerDecides() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only storage permissions are granted, so the record tap has to request RECORD_AUDIO.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        WearActivity activity = Robolectric.buildActivity(WearActivity.class).setup().get();
        WatchRun.idle();
        ServiceController<WearRecorderService> service = WatchRun.deliver(null, WatchRun.nextService(ACTION + "GET_STATE"));

        // refused: the permission's toast, no recording
        activity.findViewById(R.id.recButtonStart).performClick();
        // A denied answer must show the permission toast and start no recorder service.
        answerPermission(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.str_watch_permission_record_title), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // allowed: the same tap records
        WatchRun.Tone tone = new WatchRun.Tone(8000, 8000);
        activity.findViewById(R.id.recButtonStart).performClick();
        // The shadow's permission check must agree with the granted answer that follows.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        WatchRun.deliver(service, WatchRun.nextService(ACTION + "START_REC"));
        WatchRun.await(() -> tone.heard() && activity.recorderFragment.isRecording());
        // the recorder stops reading the microphone before the next test feeds it
        activity.recorderFragment.getView().findViewById(R.id.btnСancel).performClick();
        WatchRun.deliver(service, WatchRun.nextService(ACTION + "STOP_REC"));
        // State 0 is the stopped state, as cancelKeepsNothing also asserts.
        WatchRun.await(() -> service.get().getCurrentState() == 0);
    }

    /** The system's answer to the microphone request the activity made, as the permission screen returns it. */
    private static void answerPermission(Activity activity, int result) {
        // Built like the platform's permission screen result: the names and results arrays line up
        // by index, with one entry for RECORD_AUDIO.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.RECORD_AUDIO})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // getNextStartedActivity takes the permission request the tap started, and receiveResult
        // returns the answer as that request's result.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, answer);
        // Idling lets the toast or the service start that follows the answer happen before the
        // caller asserts.
        WatchRun.idle();
    }

    @Test
    public void cancelKeepsNothing() throws Exception {
        WearActivity activity = WatchRun.start();
        ServiceController<WearRecorderService> service = WatchRun.deliver(null, WatchRun.nextService(ACTION + "GET_STATE"));
        WatchRun.Tone tone = new WatchRun.Tone(8000, 8000);
        activity.findViewById(R.id.recButtonStart).performClick();
        service = WatchRun.deliver(service, WatchRun.nextService(ACTION + "START_REC"));
        WearRecFragment recorder = activity.recorderFragment;
        // Cancel is pressed once the whole tone has been read and the recorder screen shows.
        WatchRun.await(() -> tone.heard() && recorder.isVisible());

        recorder.getView().findViewById(R.id.btnСancel).performClick();
        WatchRun.deliver(service, WatchRun.nextService(ACTION + "STOP_REC"));
        // Cancel still goes through a STOP_REC intent; completion is the recorder fragment hiding.
        WatchRun.await(() -> !recorder.isVisible());

        // After cancel the service is back in state 0.
        assertEquals(0, service.get().getCurrentState());
        // listFiles returns null when the folder does not exist, so null counts as nothing kept,
        // as does an empty array.
        File[] kept = new File(AppSettings.INSTANCE.recordingsPath()).listFiles((dir, name) -> name.endsWith(".wav"));
        assertTrue(kept == null || kept.length == 0);
        // The service's PCM cache in its cache directory must not outlive a cancelled recording.
        assertFalse(new File(service.get().getCacheDir(), "record_cache.pcm").exists());
        assertTrue(activity.findViewById(R.id.navigationDrawer).isShown());
    }
}
