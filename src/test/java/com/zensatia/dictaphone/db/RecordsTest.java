/*
 * Creates three recording files with different times, stores a Record for each in Realm and tags
 * the oldest and newest with one Tag, then drives MainActivity to check that its list order, tag
 * filter and delete agree with the database. All Realm writes happen in one transaction that is
 * committed and closed before the activity is built, so the activity reads committed data. After
 * the delete a fresh Realm is opened to check the stored records, and the file on disk is checked
 * last.
 */
package com.zensatia.dictaphone.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.view.View;

import com.zensatia.dictaphone.MainActivity;
import com.zensatia.dictaphone.Recordings;
import com.zensatia.dictaphone.db.realm.Record;
import com.zensatia.dictaphone.db.realm.Tag;
import com.zensatia.dictaphone.util.NameMappedFile;

import io.realm.Realm;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    @Test
    public void recordsMadeFromFilesAreTaggedFilteredAndDeletedAsTheListDoes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = Recordings.folder();
        // The 1000L makes the product a long, so day and the 10, 11 and 12 day times passed below
        // are long millisecond counts.
        long day = 24 * 3600 * 1000L;
        File older = Recordings.put(dir, "older.wav", 10 * day);
        File middle = Recordings.put(dir, "middle.m4a", 11 * day);
        File newest = Recordings.put(dir, "newest.wav", 12 * day);

        Realm realm = DBHelper.getRealm(app);
        realm.beginTransaction();
        Record first = Record.createRecord(app, realm, older, false);
        Record.createRecord(app, realm, middle, false);
        Record last = Record.createRecord(app, realm, newest, false);
        Tag meeting = realm.createObject(Tag.class);
        meeting.setName("meeting");
        first.getTags().add(meeting);
        last.getTags().add(meeting);
        realm.commitTransaction();
        realm.close();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Newest first, matching the 12, 11 and 10 day times given to the files.
        assertEquals(Arrays.asList("newest.wav", "middle.m4a", "older.wav"), Recordings.listed(activity));

        activity.onItemClick(new View(activity), 1, "meeting");
        // Only the two records tagged "meeting" remain, still newest first; middle.m4a was never
        // tagged.
        assertEquals(Arrays.asList("newest.wav", "older.wav"), Recordings.listed(activity));

        activity.deleteRecording(new NameMappedFile(dir, "newest.wav"), true);
        realm = DBHelper.getRealm(app);
        assertNull(realm.where(Record.class).equalTo("name", "newest.wav").findFirst());
        // The tag stays on older.wav, so after newest.wav goes exactly one tagged record is left.
        assertEquals(1, realm.where(Record.class).equalTo("tags.name", "meeting").findAll().size());
        realm.close();
        assertFalse(newest.exists());
    }
}
