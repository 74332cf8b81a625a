/*
 * Checks under Robolectric that photos stored beside a recording follow its playback, both on the
 * info card's pager and in the full-screen player. The main test writes four small JPEGs and a
 * metadata.json giving when each was taken, plays the recording, seeks, waits for a tick and
 * compares the page shown. It also toggles the player controls by tapping the photo and deletes
 * one photo, checking the folder, the record and both pagers. A second test plays a file with no
 * record in the full-screen player. The two helpers at the end drag the seek bar as a user would
 * and let a real second of playback pass.
 */
package com.zensatia.dictaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zensatia.dictaphone.fragments.PlayerControlFragment;
import com.zensatia.dictaphone.util.NameMappedFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import uk.co.senab.photoview.PhotoView;

/**
 * Job 5: photos taken while recording follow its playback, on the info card and in the full-screen
 * player; one of several is deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

    @Test
    public void photosFollowPlaybackAndOneOfSeveralIsDeleted() throws Exception {
        File wav = Recordings.place("trip.wav", 9000);
        File folder = new File(wav.getParentFile(), "trip");
        folder.mkdirs();
        // Offsets in milliseconds from the start of the recording, one per photo p0 to p3.
        long[] taken = {0, 2500, 5000, 7200};
        StringBuilder json = new StringBuilder("{\"photos\":[");
        for (int i = 0; i < taken.length; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, "p" + i + ".jpg"))) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Builds the photo list, e.g.
            // {"photos":[{"name":"p0.jpg","createdTime":1,"millisecondsFromStart":0},...]}, adding
            // a comma before each entry but the first.
            json.append(i == 0 ? "" : ",").append("{\"name\":\"p").append(i)
                    .append(".jpg\",\"createdTime\":1,\"millisecondsFromStart\":").append(taken[i]).append('}');
        }
        Files.write(new File(folder, "metadata.json").toPath(), json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        Recordings.idle();

        Recordings.row(activity, "trip.wav").findViewById(R.id.row_btn_info).performClick();
        Recordings.settle(activity);
        ViewPager pager = activity.findViewById(R.id.card_photos_container).findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        Recordings.row(activity, "trip.wav").findViewById(R.id.row_img_play).performClick();
        Fragment info = activity.getFragmentManager().findFragmentById(R.id.container_fragment)
                .getChildFragmentManager().findFragmentByTag("recordingInfoFragment");
        // at each play time, the last photo taken by then: as it starts, seeking to 4.5 s, a tick later
        Recordings.idle();
        assertEquals(0, pager.getCurrentItem());
        // Seeking to 4500 ms shows page 1, the photo taken at 2500, as 5000 is still ahead; after
        // about 1.1 s more of playback the time passes 5000 and page 2 shows.
        assertEquals(1, seek(info, pager, 4500));
        assertEquals(2, pageAfterATick(pager));

        pager.getChildAt(0).performClick();
        Intent fullScreen = shadowOf(activity).getNextStartedActivity();
        // The main screen is paused and stopped as the full-screen player comes to the front, and
        // restarted when playback there ends.
        main.pause().stop();
        FullPhotoPlayerActivity player = Robolectric.buildActivity(FullPhotoPlayerActivity.class, fullScreen).setup().get();
        Recordings.idle();
        player.findViewById(R.id.btn_pause).performClick();
        Recordings.idle();
        Fragment full = player.getFragmentManager().findFragmentByTag("FullPhotoPlayerFragment");
        ViewPager photos = player.findViewById(R.id.view_pager);
        assertEquals(0, photos.getCurrentItem());
        assertEquals(1, seek(full, photos, 4500));
        assertEquals(2, pageAfterATick(photos));
        assertNotEquals("00:00:00", ((TextView) player.findViewById(R.id.time)).getText().toString());

        PhotoView view = player.findViewById(R.id.photoView);
        Fragment controls = full.getChildFragmentManager().findFragmentByTag("PlayerControlFragment");
        // A tap on the photo hides the playback controls and a second tap shows them again.
        view.getOnViewTapListener().onViewTap(view, 10, 10);
        Recordings.idle();
        assertTrue(controls.isHidden());
        view.getOnViewTapListener().onViewTap(view, 10, 10);
        Recordings.idle();
        assertFalse(controls.isHidden());

        player.findViewById(R.id.delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Deleting the shown photo must remove its file, its entry in the record and its page,
        // leaving three of each.
        assertEquals(3, folder.list((dir, name) -> name.endsWith(".jpg")).length);
        assertEquals(3, Recordings.record(activity, "trip.wav").getPhotos().size());
        assertEquals(3, photos.getAdapter().getCount());
        player.findViewById(R.id.btn_stop).performClick();
        // back to the list: the photos card reloads its pages as it starts
        main.restart().resume();
        Recordings.idle();
        assertEquals(3, pager.getAdapter().getCount());
    }

    @Test
    public void fullScreenPlayerPlaysARecordingThatHasNoRecord() throws Exception {
        File wav = Recordings.place("unlisted.wav", 5000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullPhotoPlayerActivity.class)
                .putExtra("extra_file", new NameMappedFile(wav.getAbsolutePath()));
        FullPhotoPlayerActivity player = Robolectric.buildActivity(FullPhotoPlayerActivity.class, intent).setup().get();
        Recordings.idle();
        player.findViewById(R.id.btn_pause).performClick();
        // Waits a real second of playback so the time label can move off zero.
        Thread.sleep(1100);
        Recordings.idle();
        assertNotEquals("00:00:00", ((TextView) player.findViewById(R.id.time)).getText().toString());
        player.findViewById(R.id.btn_stop).performClick();
    }

    /** Lets the player's once-a-second tick report the time played, and gives the page shown. */
    private static int pageAfterATick(ViewPager pager) throws InterruptedException {
        // Sleeping a little over a second makes sure at least one tick has happened; idling then
        // runs the work that tick posted.
        Thread.sleep(1100);
        Recordings.idle();
        return pager.getCurrentItem();
    }

    /** Drags the seek bar of the player in parent to the given time, as a user does, and gives the page shown. */
    private static int seek(Fragment parent, ViewPager pager, int millis) {
        PlayerControlFragment controls = (PlayerControlFragment) parent.getChildFragmentManager().findFragmentByTag("PlayerControlFragment");
        SeekBar bar = controls.getView().findViewById(R.id.seek);
        // Start, progress change and stop are sent in the order a drag makes, so the player seeks
        // once when the drag ends; progress is given in milliseconds.
        controls.onStartTrackingTouch(bar);
        bar.setProgress(millis);
        controls.onStopTrackingTouch(bar);
        Recordings.idle();
        return pager.getCurrentItem();
    }
}
