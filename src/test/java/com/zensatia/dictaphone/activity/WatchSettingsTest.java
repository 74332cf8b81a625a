/*
 * Checks that choices on the watch's settings screen are what the recorder writes. The test opens
 * settings as drawer item 1, taps the rate and channels rows once each, records a short tone from
 * drawer item 0, then reads the WAV file's length and header. Last, a tap on the location row must
 * finish the activity and start a new WearActivity.
 */
package com.zensatia.dictaphone.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zensatia.dictaphone.R;
import com.zensatia.dictaphone.fragments.WearRecFragment;
import com.zensatia.dictaphone.services.WearRecorderService;
import com.zensatia.dictaphone.util.RecordFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.RandomAccessFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
public class WatchSettingsTest {
    private static final String ACTION = "com.zensatia.dictaphone.ACTION_";

    @After
    public void clearMicrophone() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void settingsScreenChoicesAreWhatTheRecorderRecords() throws Exception {
        WearActivity activity = WatchRun.start();
        // GET_STATE is delivered first, so the service exists for the later START_REC.
        ServiceController<WearRecorderService> service = WatchRun.deliver(null, WatchRun.nextService(ACTION + "GET_STATE"));

        activity.selectDrawerItem(1);
        WatchRun.idle();
        View settings = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentsContainer).getView();
        TextView rate = settings.findViewById(R.id.settingRate);
        TextView channels = settings.findViewById(R.id.settingChannels);
        rate.performClick();
        channels.performClick();
        // One tap on each row moves them to 22050 Hz and Stereo, and the labels show the new
        // values.
        assertEquals("Sample rate\n22050 Hz", rate.getText().toString());
        assertEquals("Channels\nStereo", channels.getText().toString());

        activity.selectDrawerItem(0);
        WatchRun.idle();
        // 2 × 2205 samples at 22050 Hz; in stereo that is 2205 frames of two samples each.
        WatchRun.Tone tone = new WatchRun.Tone(2 * 2205, 22050);
        activity.findViewById(R.id.recButtonStart).performClick();
        service = WatchRun.deliver(service, WatchRun.nextService(ACTION + "START_REC"));
        WearRecFragment recorder = activity.recorderFragment;
        WatchRun.await(() -> tone.heard() && recorder.isVisible());
        recorder.getView().findViewById(R.id.btnStop).performClick();
        WatchRun.deliver(service, WatchRun.nextService(ACTION + "STOP_REC"));
        WatchRun.await(() -> !activity.getService().getRecords().getValue().isEmpty());

        RecordFile wav = activity.getService().getRecords().getValue().get(0);
        // 44 header bytes + 4410 samples × 2 bytes = 8864.
        assertEquals(44 + 2 * 2205 * 2, wav.length());
        try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
            // The channel count (two bytes) at offset 22 is followed directly by the sample rate
            // (four bytes) at offset 24, both little-endian, hence the reverseBytes calls.
            in.seek(22);
            assertEquals(2, Short.reverseBytes(in.readShort()));
            assertEquals(22050, Integer.reverseBytes(in.readInt()));
        }

        // the location setting takes effect on a new start of the screen
        activity.selectDrawerItem(1);
        WatchRun.idle();
        activity.getSupportFragmentManager().findFragmentById(R.id.fragmentsContainer).getView()
                .findViewById(R.id.settingLocation).performClick();
        // A location change finishes this activity and starts WearActivity again for the new
        // setting to take effect.
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WearActivity.class.getName(), restart.getComponent().getClassName());
    }
}
