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
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import uk.co.senab.photoview.PhotoView;

/** Job 5: photos taken at the start of a recording follow its playback; one is deleted. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

    @Test
    public void photosFollowPlaybackAndOneIsDeleted() throws Exception {
        File wav = Recordings.place("trip.wav", 6000);
        File folder = new File(wav.getParentFile(), "trip");
        folder.mkdirs();
        File photo = new File(folder, "harbour.jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Files.write(new File(folder, "metadata.json").toPath(), ("{\"photos\":[{\"name\":\"harbour.jpg\","
                + "\"createdTime\":1,\"millisecondsFromStart\":0}]}").getBytes(StandardCharsets.UTF_8));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        Recordings.idle();

        Recordings.row(activity, "trip.wav").findViewById(R.id.row_btn_info).performClick();
        Recordings.settle(activity);
        ViewPager pager = activity.findViewById(R.id.card_photos_container).findViewById(R.id.pager);
        assertEquals(1, pager.getAdapter().getCount());
        Recordings.row(activity, "trip.wav").findViewById(R.id.row_img_play).performClick();
        Thread.sleep(1100);
        Recordings.idle();
        assertEquals("the pager follows the time", 0, pager.getCurrentItem());

        pager.getChildAt(0).performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        main.pause().stop();
        FullPhotoPlayerActivity player = Robolectric.buildActivity(FullPhotoPlayerActivity.class, full).setup().get();
        Recordings.idle();
        player.findViewById(R.id.btn_pause).performClick();
        Thread.sleep(1100);
        Recordings.idle();
        assertNotEquals("00:00:00", ((TextView) player.findViewById(R.id.time)).getText().toString());

        PhotoView view = player.findViewById(R.id.photoView);
        Fragment controls = player.getFragmentManager().findFragmentByTag("FullPhotoPlayerFragment")
                .getChildFragmentManager().findFragmentByTag("PlayerControlFragment");
        view.getOnViewTapListener().onViewTap(view, 10, 10);
        Recordings.idle();
        assertTrue(controls.isHidden());
        view.getOnViewTapListener().onViewTap(view, 10, 10);
        Recordings.idle();
        assertFalse(controls.isHidden());

        player.findViewById(R.id.delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(photo.exists());
        assertEquals(0, Recordings.record(activity, "trip.wav").getPhotos().size());
        player.findViewById(R.id.btn_stop).performClick();
        // back to the list: the photos card reloads its pages as it starts
        main.restart().resume();
        Recordings.idle();
        assertEquals(0, pager.getAdapter().getCount());
    }
}
