package com.zensatia.dictaphone.activity;

import android.view.View;

import com.zensatia.dictaphone.R;
import com.zensatia.dictaphone.db.realm.Record;
import com.zensatia.dictaphone.db.realm.Tag;
import com.zensatia.dictaphone.fragments.PlayerFragment2;
import com.zensatia.dictaphone.fragments.SettingsFragment;
import com.zensatia.dictaphone.util.RecordFile;
import com.zensatia.wear.service.db.RealmProvider;
import com.zensatia.wear.service.db.RecordEntity;
import com.zensatia.wear.service.utils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        Realm oldRealm = Realm.getInstance(folder, "database.realm");
        oldRealm.beginTransaction();
        Record record = Record.createRecord(oldRealm, old, 2);
        Tag tag = oldRealm.createObject(Tag.class);
        tag.setName("work");
        record.getTags().add(tag);
        oldRealm.commitTransaction();
        oldRealm.close();

        WearActivity activity = WatchRun.start();
        WatchRun.nextService("com.zensatia.dictaphone.ACTION_GET_STATE");

        assertFalse(new File(folder, "database.realm").exists());
        Realm realm = RealmProvider.getRealm();
        RecordEntity entity = realm.where(RecordEntity.class).equalTo("name", "old.wav").findFirst();
        assertNotNull(entity);
        assertEquals("work", entity.getTags().get(0).getName());
        realm.close();

        List<RecordFile> listed = activity.getService().getRecords().getValue();
        assertEquals(1, listed.size());
        assertEquals("old.wav", listed.get(0).getName());
        View recButton = activity.findViewById(R.id.recButton);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentsContainer) instanceof PlayerFragment2);

        activity.selectDrawerItem(1);
        WatchRun.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentsContainer) instanceof SettingsFragment);
        assertFalse(recButton.isShown());

        activity.selectDrawerItem(0);
        WatchRun.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentsContainer) instanceof PlayerFragment2);
        assertTrue(recButton.isShown());
    }
}
