package com.zensatia.dictaphone.activity;

import com.zensatia.dictaphone.PhoneRecorderService;
import com.zensatia.dictaphone.R;
import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.Record;
import com.zensatia.dictaphone.fragments.WearRecFragment;
import com.zensatia.dictaphone.services.WearRecorderService;
import com.zensatia.recorder.core.util.RecorderSettings;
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

import java.io.File;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The phone's and the watch's services running together in one run, joined by the data layer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
public class WatchLinkTest {
    private static final String ACTION = "com.zensatia.dictaphone.ACTION_";

    @After
    public void clearMicrophone() {
        ShadowAudioRecord.clearSource();
    }

    private static File[] wavs(File dir) {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".wav"));
        return files == null ? new File[0] : files;
    }

    @Test
    public void watchRecordingArrivesOnThePhoneAsWavWithItsRecord() throws Exception {
        // The phone keeps its recordings apart from the watch's (both share this one device here).
        File phoneDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "phone");
        phoneDir.mkdirs();
        com.zensatia.audiorecorder.AppSettings.getInstance(RuntimeEnvironment.getApplication()).setRecStorage(phoneDir.getPath());
        ServiceController<PhoneRecorderService> phone = Robolectric.buildService(PhoneRecorderService.class).create();
        WearActivity activity = WatchRun.start();
        RecorderSettings.getInstance(activity).setSyncBehavior(0);
        ServiceController<WearRecorderService> service = WatchRun.deliver(null, WatchRun.nextService(ACTION + "GET_STATE"));
        WatchRun.Tone tone = new WatchRun.Tone(8000, 8000);

        activity.findViewById(R.id.recButtonStart).performClick();
        service = WatchRun.deliver(service, WatchRun.nextService(ACTION + "START_REC"));
        WearRecFragment recorder = activity.recorderFragment;
        WatchRun.await(() -> tone.heard() && recorder.isRecording());
        recorder.getView().findViewById(R.id.btnStop).performClick();
        WatchRun.deliver(service, WatchRun.nextService(ACTION + "STOP_REC"));

        File watchWav = new File(AppSettings.INSTANCE.recordingsPath());
        // The phone writes the WAV it was sent into its own recordings folder and answers ok;
        // the watch then deletes its copy.
        WatchRun.await(() -> wavs(phoneDir).length == 1 && wavs(watchWav).length == 0);
        File wav = wavs(phoneDir)[0];
        assertEquals(44 + 8000 * 2, wav.length());
        Realm realm = DBHelper.getRealm(RuntimeEnvironment.getApplication());
        assertNotNull(realm.where(Record.class).equalTo("name", wav.getName()).findFirst());
        realm.close();
    }
}
