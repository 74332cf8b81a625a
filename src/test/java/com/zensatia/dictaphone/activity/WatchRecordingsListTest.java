/*
 * Tests the watch's recordings list, its tag filter and the recording info screen, starting from
 * real files placed in the app's writable folder before WearActivity starts. placeRecording makes
 * empty files, list forces a 454×454 measure and layout so the RecyclerView binds rows, and texts
 * collects the visible text in view order so it can be compared with ordered lists. Activities and
 * services the app starts are read from shadows, then either checked or built from that very
 * intent, as with the info screen. The tag test writes its tag through RealmProvider before
 * opening the picker.
 */
package com.zensatia.dictaphone.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.wear.widget.drawer.WearableActionDrawerView;

import com.zensatia.dictaphone.R;
import com.zensatia.dictaphone.fragments.info.WearRecInfoFragment;
import com.zensatia.dictaphone.services.WearConnectService;
import com.zensatia.dictaphone.util.RecordFile;
import com.zensatia.wear.service.db.RealmProvider;
import com.zensatia.wear.service.db.RecordEntity;
import com.zensatia.wear.service.db.TagEntity;
import com.zensatia.wear.service.utils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The watch's recordings list, its tag filter and the recording info screen, from the watch start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
public class WatchRecordingsListTest {

    /**
     * mkdirs comes first because the folder may not exist in a fresh run; createNewFile leaves an
     * existing file as it is and makes an empty one otherwise.
     */
    private static File placeRecording(String name) throws Exception {
        File folder = new File(AppSettings.INSTANCE.getWriteableFolderPath());
        folder.mkdirs();
        File file = new File(folder, name);
        file.createNewFile();
        return file;
    }

    /**
     * Walks depth-first, parent before children, keeping only shown TextViews, so hidden labels
     * are skipped and row order is kept.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    private static RecyclerView list(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // 454 px is the 227 dp of the watch qualifier at xhdpi's factor of 2; without this measure
        // and layout the RecyclerView would have no child rows to read or click.
        list.measure(View.MeasureSpec.makeMeasureSpec(454, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(454, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 454, 454);
        return list;
    }

    @Test
    public void listOpensTappedRecordingAndFollowsSavedOnes() throws Exception {
        placeRecording("a.wav");
        WearActivity activity = WatchRun.start();
        RecyclerView list = list(activity, R.id.recordsList);
        // The list shows exactly one visible text per row, the file name.
        assertEquals(List.of("a.wav"), texts(list));

        // Tapping the first row must start WearRecInfoActivity with the RecordFile under
        // extra_file.
        list.getChildAt(0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(WearRecInfoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("a.wav", ((RecordFile) open.getSerializableExtra("extra_file")).getName());

        File saved = placeRecording("b.wav");
        saved.setLastModified(System.currentTimeMillis() + 5000);
        // The STOP_REC local broadcast carrying the file's path is what makes the open list pick
        // up the new recording without a restart.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.zensatia.dictaphone.ACTION_STOP_REC").putExtra("fileName", saved.getPath()));
        WatchRun.idle();
        assertEquals(List.of("b.wav", "a.wav"), texts(list(activity, R.id.recordsList)));
    }

    @Test
    public void tagPickerReturnsTagAndListShowsOnlyItsRecordings() throws Exception {
        // two recordings of the watch; one gets a tag in the watch's database
        File tagged = placeRecording("tagged.wav");
        placeRecording("plain.wav");
        WearActivity main = WatchRun.start();
        // Both placed files are in the activity's records before any tag exists.
        assertEquals(2, main.getService().getRecords().getValue().size());
        // The tag goes into the watch's RealmProvider database, the one the picker reads;
        // copyToRealm stores the record and its tag together.
        Realm realm = RealmProvider.getRealm();
        RecordEntity record = RecordEntity.createFromFile(tagged);
        TagEntity tag = new TagEntity();
        tag.setName("work");
        record.getTags().add(tag);
        realm.executeTransaction(r -> r.copyToRealm(record));
        realm.close();


        // The picker is built from an intent like the one main would start.
        SelectTagActivity picker = Robolectric.buildActivity(SelectTagActivity.class,
                new Intent(main, SelectTagActivity.class)).setup().get();
        RecyclerView tags = list(picker, R.id.list_tags);
        // Exactly one tag exists, so the first row is the work tag.
        assertEquals(1, tags.getAdapter().getItemCount());
        assertEquals(List.of("work"), texts(tags));
        tags.getChildAt(0).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("work", result.getStringExtra("extra_tag_name"));

        // The picker's result is handed straight to main's onActivityResult under request code
        // 1002, so the filter runs without a real activity round trip.
        main.onActivityResult(1002, shadowOf(picker).getResultCode(), result);
        WatchRun.idle();
        List<String> shown = texts(main.findViewById(R.id.fragmentsContainer));
        // The filtered screen shows the tag name and only the tagged recording.
        assertTrue(shown.toString(), shown.contains("work"));
        assertTrue(shown.toString(), shown.contains("tagged.wav"));
        assertFalse(shown.toString(), shown.contains("plain.wav"));
    }

    @Test
    public void infoScreenShowsCardsPlaysSharesSyncsAndDeletes() throws Exception {
        File file = placeRecording("talk.wav");
        // Gives the file's path a 3000 ms duration and no preparation delay, so ShadowMediaPlayer
        // can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        WearActivity main = WatchRun.start();
        WatchRun.nextService("com.zensatia.dictaphone.ACTION_GET_STATE");
        RecyclerView list = list(main, R.id.recordsList);
        list.getChildAt(0).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();

        // setup runs create, start and resume, so the fragment and its action drawer exist before
        // the checks.
        ActivityController<WearRecInfoActivity> infoController = Robolectric.buildActivity(WearRecInfoActivity.class, open).setup();
        WearRecInfoActivity info = infoController.get();
        WatchRun.idle();
        List<String> shown = texts(info.getWindow().getDecorView());
        // The cards' labels and the file's name must all be visible.
        assertTrue(shown.toString(), shown.containsAll(List.of("Name", "talk.wav", "Tags", "Description", "Location")));

        info.findViewById(R.id.playPause).performClick();
        // After play starts, the button's image is the pause drawable.
        assertEquals(R.drawable.btn_pause, shadowOf(((android.widget.ImageView) info.findViewById(R.id.playPause)).getDrawable()).getCreatedFromResId());

        WearRecInfoFragment fragment = (WearRecInfoFragment) info.getSupportFragmentManager().findFragmentById(R.id.recInfoFragment);
        WearableActionDrawerView drawer = info.findViewById(R.id.bottom_action_drawer);
        // The menu items are passed to the fragment's listener directly, without opening the
        // drawer.
        fragment.onMenuItemClick(drawer.getMenu().findItem(R.id.menu_action_share));
        // Share goes through a chooser, so the ACTION_SEND intent sits inside its EXTRA_INTENT.
        Intent chooser = shadowOf(info).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared stream is a content URI from the app's provider under recordings/, not a file
        // path.
        assertEquals(Uri.parse("content://com.zensatia.dictaphone.provider/recordings/talk.wav"), share.getParcelableExtra(Intent.EXTRA_STREAM));

        fragment.onMenuItemClick(drawer.getMenu().findItem(R.id.menu_action_sync));
        // Sync starts WearConnectService by name, carrying the RecordFile.
        Intent sync = shadowOf(info).getNextStartedService();
        assertEquals(WearConnectService.class.getName(), sync.getComponent().getClassName());
        assertEquals("com.zensatia.dictaphone.ACTION_SYNC_BY_NAME", sync.getAction());
        assertEquals("talk.wav", ((RecordFile) sync.getSerializableExtra("extra_file")).getName());

        // a rotation recreates the screen, and the new one deletes as well
        infoController.recreate();
        WatchRun.idle();
        info = infoController.get();
        fragment = (WearRecInfoFragment) info.getSupportFragmentManager().findFragmentById(R.id.recInfoFragment);
        drawer = info.findViewById(R.id.bottom_action_drawer);
        // Delete first asks for confirmation; only the positive button removes the file and
        // finishes the screen.
        fragment.onMenuItemClick(drawer.getMenu().findItem(R.id.menu_action_delete));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WatchRun.idle();
        assertFalse(file.exists());
        assertTrue(info.isFinishing());

        // Pausing and resuming main makes it reread its recordings, which must now be empty.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        WatchRun.idle();
        assertTrue(main.getService().getRecords().getValue().isEmpty());
    }
}
