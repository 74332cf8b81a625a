/*
 * Drives a recording's playback from MainActivity's list row and player controls, and from
 * FullPhotoPlayerActivity. After each step it checks the icons, the time text, the seek bar and
 * the info panel. Each user action is followed by Recordings.idle so that posted UI work runs
 * before the asserts. The first test also reaches into the activity's playerService to seek while
 * the progress timer runs. The second test checks that stopping the full-screen activity releases
 * its MediaPlayer and clears the service's timer.
 */
package com.zensatia.dictaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.Record;
import com.zensatia.dictaphone.util.NameMappedFile;

import io.realm.Realm;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Job 1: a recording plays, pauses, resumes, seeks and stops from its row and the controls. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Test
    public void rowAndControlsDrivePlaybackAndTheListFollows() throws Exception {
        Recordings.place("meeting.wav", 5000);
        MainActivity activity = Recordings.start();
        // The info panel sits in the child fragment manager of the container fragment, not in the
        // activity's own manager. It starts hidden because nothing is playing yet.
        Fragment info = activity.getFragmentManager().findFragmentById(R.id.container_fragment)
                .getChildFragmentManager().findFragmentByTag("recordingInfoFragment");
        assertTrue(info.isHidden());

        rowButton(activity).performClick();
        Recordings.idle();
        ImageView play = activity.findViewById(R.id.btn_pause);
        SeekBar seek = activity.findViewById(R.id.seek);
        TextView time = activity.findViewById(R.id.time);
        // Icons are compared by the drawable resource they were loaded from (see icon), so both
        // the row and the control must have switched to their pause images.
        assertEquals(R.drawable.btn_pause_list, icon(rowButton(activity)));
        assertEquals(R.drawable.btn_pause, icon(play));
        assertFalse("the panel shows the playing recording", info.isHidden());
        // The seek bar's maximum equals the 5000 given to Recordings.place. Progress 3000 later
        // reads as 00:00:03, so progress counts in the same unit.
        assertEquals(5000, seek.getMax());

        // the progress timer ticks once a second of the run's own clock
        Thread.sleep(1100);
        Recordings.idle();
        assertNotEquals("00:00:00", time.getText().toString());
        // At least 1100 ms have passed, so one tick has run and progress has reached the 1000
        // mark.
        assertTrue(seek.getProgress() >= 1000);

        // A second tap on the same row pauses rather than restarting, and both icons go back to
        // play.
        rowButton(activity).performClick();
        Recordings.idle();
        assertEquals(R.drawable.btn_play_list, icon(rowButton(activity)));
        assertEquals(R.drawable.btn_play, icon(play));

        // The control's button resumes the paused recording, and the row icon follows it.
        play.performClick();
        Recordings.idle();
        assertEquals(R.drawable.btn_pause_list, icon(rowButton(activity)));

        // The listener comes from the shadow so the drag can be played as start, progress change
        // and stop. The time text shows the new place only after the stop call and an idle.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seek);
        seek.setProgress(3000);
        drag.onStopTrackingTouch(seek);
        Recordings.idle();
        assertEquals("00:00:03", time.getText().toString());
        assertTrue(seek.getProgress() >= 3000);
        // a touch on the thumb that does not move it keeps the place
        drag.onStartTrackingTouch(seek);
        drag.onStopTrackingTouch(seek);
        Recordings.idle();
        assertNotEquals("00:00:00", time.getText().toString());
        assertTrue(seek.getProgress() >= 3000);
        // a second seek while the timer runs: the time reported starts from the new position
        PhonePlayerService service = ReflectionHelpers.getField(activity, "playerService");
        // Both the player and the service are moved so that the timer's next report starts from
        // 1000. After one tick, progress must be at or above 1000 but below the earlier 3000.
        service.getPlayer().seekTo(1000);
        service.seekTo(1000);
        Thread.sleep(1100);
        Recordings.idle();
        assertTrue(seek.getProgress() >= 1000 && seek.getProgress() < 3000);

        // Stop resets both icons and the time text, and hides the info panel again.
        activity.findViewById(R.id.btn_stop).performClick();
        Recordings.idle();
        assertEquals(R.drawable.btn_play_list, icon(rowButton(activity)));
        assertEquals(R.drawable.btn_play, icon(play));
        assertEquals("00:00:00", time.getText().toString());
        assertTrue("quick settings come back", info.isHidden());
    }

    @Test
    public void leavingTheFullScreenPlayerWhilePlayingEndsThePlayback() throws Exception {
        File wav = Recordings.place("meeting.wav", 5000);
        Realm realm = DBHelper.getRealm(RuntimeEnvironment.getApplication());
        // The Realm record for the file is created in its own transaction, and the Realm is closed
        // before the activity opens.
        realm.executeTransaction(r -> Record.createRecord(RuntimeEnvironment.getApplication(), r, wav, false));
        realm.close();
        ActivityController<FullPhotoPlayerActivity> full = Robolectric.buildActivity(FullPhotoPlayerActivity.class,
                new Intent().putExtra("extra_file", new NameMappedFile(wav.getPath()))).setup();
        Recordings.idle();
        // In this screen btn_pause starts playback. The underlying MediaPlayer is read by
        // reflection through the service's player to check that it really plays.
        full.get().findViewById(R.id.btn_pause).performClick();
        Recordings.idle();
        PhonePlayerService service = ReflectionHelpers.getField(full.get(), "service");
        MediaPlayer player = ReflectionHelpers.getField(service.getPlayer(), "mediaPlayer");
        assertTrue(player.isPlaying());

        // the screen leaves: its service, bound by it alone, ends
        full.pause().stop();
        Recordings.idle();
        // END is the state a MediaPlayer reaches once released. A null timer shows that the
        // progress updates were dropped with the service.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(ReflectionHelpers.getField(service, "timer"));
    }

    private static ImageView rowButton(MainActivity activity) {
        return Recordings.row(activity, "meeting.wav").findViewById(R.id.row_img_play);
    }

    private static int icon(ImageView view) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so it can be
        // compared with R.drawable constants.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
