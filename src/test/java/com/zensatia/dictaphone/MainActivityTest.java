/*
 * Exercises the phone app's main screen under Robolectric, each test setting up its own recordings
 * folder and settings before the screen starts. Launch is checked to fold the folder and each
 * recording's metadata.json into Realm records, drop records whose file is gone, and group the
 * list under day headers. Other tests drive the list's selection mode, its promo rows, drawer
 * links, the tag filter and Bluetooth headset routing. Some reach private fields by reflection,
 * such as the adapter's playback receiver and the broadcast manager's receiver map, to check what
 * the screen registers.
 */
package com.zensatia.dictaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.RatingBar;

import com.zensatia.audiorecorder.AppSettings;
import com.zensatia.dictaphone.adapters.RecordListAdapter;
import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.Record;
import com.zensatia.dictaphone.db.realm.Tag;
import com.zensatia.dictaphone.fragments.AddTagDialog;
import com.zensatia.dictaphone.fragments.RecordingsFilesFragment;

import io.realm.Realm;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The phone app's main screen: launch, the recordings list, the drawer, tags and headset routing. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One day in milliseconds, 86,400,000; as a long, 40 * DAY = 3,456,000,000 does not overflow,
     * though it is larger than the greatest int.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * The list's adapter cast to the app's own type so rows can be inspected one by one.
     */
    private static RecordListAdapter adapter(MainActivity activity) {
        return (RecordListAdapter) ((RecyclerView) activity.findViewById(R.id.listRecords)).getAdapter();
    }

    @Test
    public void launchSyncsTheFolderIntoRecordsWithTheirMetadataAndDayHeaders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = Recordings.folder();
        // The day offsets set each file's place in the list; notes.txt is not a recording and is
        // expected neither as a record nor as a row.
        Recordings.put(dir, "talk.wav", 20 * DAY);
        Recordings.put(dir, "memo.m4a", 22 * DAY);
        Recordings.put(dir, "notes.txt", 22 * DAY);
        // The metadata folder is named after the recording without its extension, so it belongs to
        // talk.wav.
        File meta = new File(dir, "talk");
        meta.mkdirs();
        try (FileWriter out = new FileWriter(new File(meta, "metadata.json"))) {
            out.write("{\"photos\":[{\"name\":\"p1.jpg\",\"createdTime\":5,\"millisecondsFromStart\":1500}],"
                    + "\"location\":{\"name\":\"Harbour\",\"latitude\":1.5,\"longitude\":2.5},"
                    + "\"description\":\"weekly call\"}");
        }
        Realm realm = DBHelper.getRealm(app);
        realm.beginTransaction();
        // A record whose file is not in the folder; launch is expected to remove it.
        realm.createObject(Record.class).setName("vanished.wav");
        realm.commitTransaction();
        realm.close();

        MainActivity activity = Recordings.start();

        realm = DBHelper.getRealm(app);
        Record talk = realm.where(Record.class).equalTo("name", "talk.wav").findFirst();
        assertEquals("p1.jpg", talk.getPhotos().get(0).getName());
        assertEquals(1500, talk.getPhotos().get(0).getMillisecondsFromStart());
        assertEquals("Harbour", talk.getLocationName());
        assertEquals("weekly call", talk.getDescription());
        assertNull(realm.where(Record.class).equalTo("name", "vanished.wav").findFirst());
        assertNull(realm.where(Record.class).equalTo("name", "notes.txt").findFirst());
        realm.close();

        RecordListAdapter adapter = adapter(activity);
        int headers = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            headers += adapter.getRow(i) instanceof RecordListAdapter.HeaderRow ? 1 : 0;
        }
        // Two recordings on different days are expected to give two day headers, and the one with
        // the larger offset is expected first.
        assertEquals(2, headers);
        assertEquals(Arrays.asList("memo.m4a", "talk.wav"), Recordings.listed(activity));
    }

    @Test
    public void noRecordingsAndNoPromoShowTheEmptyView() {
        Recordings.folder();
        // Dismissing promos 2 to 5 removes every promo row, so an empty folder leaves nothing but
        // the empty view.
        for (int promo = 2; promo <= 5; promo++) {
            AppSettings.getInstance(RuntimeEnvironment.getApplication()).setSocialLikeDismissed(promo, true);
        }
        MainActivity activity = Recordings.start();
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void longPressStartsMultiSelectAndTheSelectionToolbarDeletesTheChosenRows() throws Exception {
        File dir = Recordings.folder();
        File a = Recordings.put(dir, "a.wav", 30 * DAY);
        File b = Recordings.put(dir, "b.wav", 31 * DAY);
        File c = Recordings.put(dir, "c.wav", 32 * DAY);
        MainActivity activity = Recordings.start();

        // A long click starts selection mode with that row chosen; a plain click while selecting
        // adds a row instead of opening it.
        Recordings.row(activity, "c.wav").performLongClick();
        Toolbar selected = activity.findViewById(R.id.selected_toolbar);
        assertEquals(View.VISIBLE, selected.getVisibility());
        Recordings.row(activity, "b.wav").performClick();
        selected.getMenu().performIdentifierAction(R.id.menu_action_delete, 0);
        // Lets the posted deletion run before checking the files and the list.
        ShadowLooper.idleMainLooper();

        assertFalse(c.exists());
        assertFalse(b.exists());
        assertTrue(a.exists());
        assertEquals(Collections.singletonList("a.wav"), Recordings.listed(activity));
    }

    @Test
    public void swipingThePromoRowAwayKeepsItDismissed() throws Exception {
        Recordings.folder();
        MainActivity activity = Recordings.start();
        RecyclerView list = activity.findViewById(R.id.listRecords);
        // With nothing dismissed, the first row is the share promo.
        RecyclerView.ViewHolder promo = list.findViewHolderForAdapterPosition(0);
        assertTrue(promo instanceof RecordListAdapter.ShareViewHolder);

        ItemTouchHelper helper = null;
        // ItemTouchHelper attaches itself as an item decoration, which is how the test finds it
        // among the list's decorations.
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                helper = (ItemTouchHelper) list.getItemDecorationAt(i);
            }
        }
        // The helper's callback is private, so reflection fetches it and the swipe is delivered by
        // calling onSwiped directly.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(promo, ItemTouchHelper.LEFT);

        // Swiping the share row sets promo 5 as dismissed, and a fresh screen must not start with
        // that row.
        assertTrue(AppSettings.getInstance(activity).isSocialLikeDismissed(5));
        MainActivity again = Recordings.start();
        assertFalse(adapter(again).getRow(0) instanceof RecordListAdapter.ShareRow);
    }

    @Test
    public void aLowRatingOnTheRateRowOffersTheMailInsteadOfTheStore() {
        Recordings.folder();
        // With the share promo dismissed, the rate row is expected first in the list.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setSocialLikeDismissed(5, true);
        MainActivity activity = Recordings.start();
        View rate = ((RecyclerView) activity.findViewById(R.id.listRecords)).findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, rate.findViewById(R.id.buttonRateMe).getVisibility());

        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(2);
        // A two-star rating is expected to swap the store button for the write-to-developer
        // button.
        assertEquals(View.VISIBLE, rate.findViewById(R.id.buttonWriteToDeveloper).getVisibility());
        assertEquals(View.GONE, rate.findViewById(R.id.buttonRateMe).getVisibility());
    }

    @Test
    public void closingTheScreenStopsTheListHearingPlaybackBroadcasts() {
        Recordings.folder();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        Recordings.idle();
        // The adapter's private playback receiver is read by reflection before the screen closes.
        Object receiver = ReflectionHelpers.getField(adapter(screen.get()), "playbackReceiver");
        screen.pause().stop().destroy();
        Map<?, ?> receivers = ReflectionHelpers.getField(
                LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()), "mReceivers");
        // The broadcast manager's private map is keyed by receiver, so a missing key means the
        // adapter unregistered when the activity was destroyed.
        assertFalse(receivers.containsKey(receiver));
    }

    @Test
    public void drawerFooterAndHeaderOpenWhatTheyName() {
        Recordings.folder();
        MainActivity activity = Recordings.start();

        activity.findViewById(R.id.menu_settings).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        activity.findViewById(R.id.menu_rate_app).performClick();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertTrue(rate.getData().toString().startsWith("market://details?id="));

        activity.findViewById(R.id.write_to_dev).performClick();
        // Moving the main looper on by 300 ms lets delayed work posted by the click run before the
        // started intent is checked.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());

        activity.findViewById(R.id.add_tag).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // The add-tag entry is expected to show an AddTagDialog under the fragment tag
        // "EditTagDialog".
        assertTrue(activity.getFragmentManager().findFragmentByTag("EditTagDialog") instanceof AddTagDialog);

        ((RecyclerView) activity.findViewById(R.id.drawer_menu_list_source))
                .findViewHolderForAdapterPosition(0).itemView.performClick();
        // Clicking the first entry of the drawer's list is expected to start the purchase screen
        // for a result.
        Intent buy = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PurchaseActivity.class.getName(), buy.getComponent().getClassName());
    }

    @Test
    public void deletingTheFilteredTagClearsTheFilterAndPushesTheWatchSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = Recordings.folder();
        File file = Recordings.put(dir, "standup.wav", 40 * DAY);
        Realm realm = DBHelper.getRealm(app);
        realm.beginTransaction();
        // Only standup.wav gets the tag "work"; other.wav stays untagged, so the filter below
        // narrows the list to one row.
        Record record = Record.createRecord(app, realm, file, false);
        Tag tag = realm.createObject(Tag.class);
        tag.setName("work");
        record.getTags().add(tag);
        realm.commitTransaction();
        realm.close();
        Recordings.put(dir, "other.wav", 41 * DAY);
        MainActivity activity = Recordings.start();
        activity.onItemClick(new View(activity), 1, "work");
        assertEquals(Collections.singletonList("standup.wav"), Recordings.listed(activity));
        // Clearing the services started so far means the service checked at the end can only have
        // been started by the tag deletion.
        shadowOf(app).clearStartedServices();

        RecordingsFilesFragment fragment =
                (RecordingsFilesFragment) activity.getFragmentManager().findFragmentById(R.id.player_fragment);
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_tag_delete));

        realm = DBHelper.getRealm(app);
        assertNull(realm.where(Tag.class).equalTo("name", "work").findFirst());
        realm.close();
        // With the filter gone both files are listed again, the one with the larger offset first.
        assertEquals(Arrays.asList("other.wav", "standup.wav"), Recordings.listed(activity));
        assertEquals("com.zensatia.dictaphone.ACTION_SET_WEAR_SETTINGS",
                shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void bluetoothHeadsetSwitchesScoOnAndOff() {
        Recordings.folder();
        MainActivity activity = Recordings.start();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        Intent on = new Intent("android.bluetooth.headset.action.STATE_CHANGED")
                .putExtra("android.bluetooth.headset.extra.STATE", 2);
        activity.getApplicationContext().sendBroadcast(on);
        ShadowLooper.idleMainLooper();
        assertTrue(audio.isBluetoothScoOn());
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());

        activity.getApplicationContext().sendBroadcast(
                new Intent("android.bluetooth.headset.action.STATE_CHANGED"));
        ShadowLooper.idleMainLooper();
        assertFalse(audio.isBluetoothScoOn());
        assertNotNull(activity);
    }
}
