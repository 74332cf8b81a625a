/*
 * Copies recordings from an older Realm database into the current one, then deletes the old
 * database files. migrate opens database.realm in the writable folder with a fixed schema version.
 * For each old Record whose name has no RecordEntity yet, it builds one from the audio file of
 * that name, copies the tag names into new TagEntity objects and calls updateRecordingOnStop. If
 * any step throws, the method returns before deleting anything.
 */
package com.zensatia.dictaphone.db.realm;

import kotlin.io.FilesKt;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import com.zensatia.wear.service.db.RealmProvider;
import com.zensatia.wear.service.db.RecordEntity;
import com.zensatia.wear.service.db.TagEntity;
import com.zensatia.wear.service.utils.AppSettings;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.io.File;
import java.io.FilenameFilter;

public final class WearDBHelper {
    
    public static final WearDBHelper INSTANCE = new WearDBHelper();

    private WearDBHelper() {
    }

    public static void migrate() {

        // A Ref holder lets the anonymous transaction classes read the folder even though it is
        // assigned later inside the try.
        final Ref.ObjectRef<File> folder = new Ref.ObjectRef<>();
        folder.element = null;
        try {
            String folderPath = AppSettings.INSTANCE.getWriteableFolderPath();
            folder.element = new File(folderPath);

            File file = new File(folder.element, "database.realm");

            // If there is no old database file, nothing is copied, but the cleanup below still
            // runs over the folder.
            if (file.exists()) {
                File realmPath = folder.element;
                if (!realmPath.exists()) {
                    realmPath.mkdirs();
                } else {
                    if (!realmPath.isDirectory()) {
                        realmPath.delete();
                        realmPath.mkdirs();
                    }
                }

                Realm realm = Realm.getInstance(new RealmConfiguration.Builder().directory(folder.element).name("database.realm").schemaVersion(8L).build());

                // Copies old Record objects and their tags into RecordEntity objects of the new database
                try {
                    realm.executeTransaction(
                        new Realm.Transaction() {
                            @Override
                            public final void execute(Realm realm) {
                                // A second Realm is opened for the new database and closed in the
                                // finally block, even if copying fails partway.
                                final Realm realmNew = RealmProvider.getRealm();
                                try {
                                    RealmResults<Record> recordsOld = realm
                                            .where(Record.class)
                                            .findAll();
                                    for (final Record recOld : recordsOld) {
                                        // Records are matched by name, so a record already copied
                                        // on an earlier, interrupted run is skipped and never
                                        // copied twice.
                                        if (realmNew.where(RecordEntity.class).equalTo("name", recOld.getName()).findFirst() == null) {
                                            // Each recording's audio file is taken to sit in the
                                            // same folder as the old database, under the record's
                                            // name.
                                            File file = new File(folder.element, recOld.getName());
                                            final RecordEntity recNew = RecordEntity.Companion.createFromFile(file);
                                            // Adding tags changes a managed Realm object, and
                                            // Realm allows that only inside a write transaction on
                                            // the new Realm.
                                            realmNew.executeTransaction(
                                                    new Realm.Transaction() {
                                                        @Override
                                                        public final void execute(Realm realm) {
                                                            for (Tag tagOld : recOld.getTags()) {
                                                                TagEntity tagNew = new TagEntity();
                                                                tagNew.setName(tagOld.getName());
                                                                recNew.getTags().add(tagNew);
                                                            }

                                                        }
                                                    });

                                            // This runs after the tag transaction has committed,
                                            // using the same new Realm.
                                            recNew.updateRecordingOnStop(realmNew);
                                        }
                                    }

                                } finally {
                                    realmNew.close();
                                }

                            }
                        });
                } finally {
                    if(realm!=null) {
                        realm.close();
                    }
                }
            }
        } catch (Exception e) {
            // The old files are kept, so the records not yet copied are copied on a later start.
            e.printStackTrace();
            return;
        }


        // Removes the files of the old database
        if (folder.element != null) {
            File parentFolder = folder.element;
            FilenameFilter filter =
                    new FilenameFilter() {
                @Override
                public final boolean accept(File dir, String name) {
                        // The prefix check matches database.realm and also the files Realm keeps
                        // beside it, such as its lock file and management folder; the match is
                        // case-sensitive.
                        return StringsKt.startsWith(name, "database.realm", false);
                    }
            };
            // listFiles returns null if the folder is missing or cannot be read, so that case
            // deletes nothing.
            File realmFiles[] = parentFolder.listFiles(filter);
            if(realmFiles!=null) {
                for (File f : realmFiles) {
                    // deleteRecursively also removes folders, such as Realm's management folder.
                    FilesKt.deleteRecursively(f);
                }
            }
        }


    }
}
