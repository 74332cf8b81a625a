/*
 * Robolectric tests of the watch's main screen, WearActivity. They cover moving records from the
 * old watch database into the current one at start, the drawer switching between the recordings
 * list and settings, and the bottom control switching between the recorder and recording info as a
 * player reports its state. The migration tests write an old database.realm in the writable
 * folder, then either start the activity or call WearDBHelper.migrate directly. Each checks
 * afterwards whether that file remains.
 */
package com.zensatia.dictaphone.activity;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zensatia.dictaphone.R;
import com.zensatia.dictaphone.db.realm.Record;
import com.zensatia.dictaphone.db.realm.Tag;
import com.zensatia.dictaphone.db.realm.WearDBHelper;
import com.zensatia.dictaphone.fragments.WearRecordingsFilesFragment;
import com.zensatia.dictaphone.fragments.RecPlayerControlFragment;
import com.zensatia.dictaphone.fragments.SettingsFragment;
import com.zensatia.dictaphone.util.RecordFile;
import com.zensatia.wear.service.db.RealmProvider;
import com.zensatia.wear.service.db.RecordEntity;
import com.zensatia.wear.service.utils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
public class WatchMainScreenTest {

    @Test
    public void startMigratesOldRecordsListsThemAndDrawerSwitchesPages() throws Exception {
        // a recording of the old watch app, with its record in the old database beside it
        File folder = new File(AppSettings.INSTANCE.getWriteableFolderPath());
        folder.mkdirs();
        File old = new File(folder, "old.wav");
        old.createNewFile();
        // The old record and its tag are made in one transaction, and the old database is closed
        // before the screen starts and migrates it.
        Realm oldRealm = Realm.getInstance(folder, "database.realm");
        oldRealm.beginTransaction();
        Record record = Record.createRecord(oldRealm, old, 2);
        Tag tag = oldRealm.createObject(Tag.class);
        tag.setName("work");
        record.getTags().add(tag);
        oldRealm.commitTransaction();
        oldRealm.close();

        // Starting the screen runs the migration; nextService takes the GET_STATE start the screen
        // makes.
        WearActivity activity = WatchRun.start();
        WatchRun.nextService("com.zensatia.dictaphone.ACTION_GET_STATE");

        // The old file must be gone, and the record with its "work" tag must be found in the
        // watch's current database.
        assertFalse(new File(folder, "database.realm").exists());
        Realm realm = RealmProvider.getRealm();
        RecordEntity entity = realm.where(RecordEntity.class).equalTo("name", "old.wav").findFirst();
        assertNotNull(entity);
        assertEquals("work", entity.getTags().get(0).getName());
        realm.close();

        // The migrated file must be the only one listed, with the recordings list as the first
        // page shown.
        List<RecordFile> listed = activity.getService().getRecords().getValue();
        assertEquals(1, listed.size());
        assertEquals("old.wav", listed.get(0).getName());
        // recButton is looked up once, so both visibility checks below read the same view.
        View recButton = activity.findViewById(R.id.recButton);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentsContainer) instanceof WearRecordingsFilesFragment);

        // Drawer item 1 must show settings and hide the record button; item 0 must bring back the
        // list and the button.
        activity.selectDrawerItem(1);
        WatchRun.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentsContainer) instanceof SettingsFragment);
        assertFalse(recButton.isShown());

        activity.selectDrawerItem(0);
        WatchRun.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentsContainer) instanceof WearRecordingsFilesFragment);
        assertTrue(recButton.isShown());
    }

    @Test
    public void migrationThatFailsPartwayKeepsTheOldDatabase() {
        File folder = new File(AppSettings.INSTANCE.getWriteableFolderPath());
        folder.mkdirs();
        Realm oldRealm = Realm.getInstance(folder, "database.realm");
        oldRealm.beginTransaction();
        oldRealm.createObject(Record.class); // a record without a name, whose copy fails
        Record.createRecord(oldRealm, new File(folder, "old.wav"), 2);
        oldRealm.commitTransaction();
        oldRealm.close();

        // migrate is called directly after AppSettings.init, without a screen; with one copy
        // failing, the old file must still exist afterwards.
        AppSettings.init(RuntimeEnvironment.getApplication());
        WearDBHelper.migrate();
        assertTrue(new File(folder, "database.realm").exists());
    }

    @Test
    public void playerStateSwitchesTheBottomControlAlsoAfterTheScreenIsRecreated() {
        ActivityController<WearActivity> controller = Robolectric.buildActivity(WearActivity.class).setup();
        // State 3 must reveal recordingInfoFragment. After recreate, recFragment must still be
        // hidden, so the state survives recreation; state 5 then swaps the two back.
        sendPlayerState(controller.get(), 3);
        assertFalse(controlChildHidden(controller.get(), "recordingInfoFragment"));

        controller.recreate();
        WatchRun.idle();
        assertTrue(controlChildHidden(controller.get(), "recFragment"));
        sendPlayerState(controller.get(), 5);
        assertFalse(controlChildHidden(controller.get(), "recFragment"));
        assertTrue(controlChildHidden(controller.get(), "recordingInfoFragment"));
    }

    /** What a player tells the screen: 3 shows the player in the bottom control, 5 the record button. */
    private static void sendPlayerState(WearActivity activity, int id) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.mainmethod.premofm.playerStateChange").putExtra("playerStateId", id));
        // Runs the delivered broadcast's handling before the caller checks the fragments.
        WatchRun.idle();
    }

    private static boolean controlChildHidden(WearActivity activity, String tag) {
        // Reads the child fragments of the control in containerFragment; a tag with no fragment
        // makes isHidden throw a NullPointerException instead of returning false.
        FragmentManager children = ((RecPlayerControlFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.containerFragment)).getChildFragmentManager();
        return children.findFragmentByTag(tag).isHidden();
    }
}
