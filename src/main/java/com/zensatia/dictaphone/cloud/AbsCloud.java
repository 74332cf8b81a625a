/*
 * Base for cloud targets, each tied to one stored CloudData record named by myName(). The
 * constructor opens a Realm, finds that record or creates it, and keeps it in cloudData until
 * close() releases the Realm. addTag and removeTag each open their own Realm through DBHelper,
 * change the record's tag list in a transaction, and close that Realm before returning. sync hands
 * this cloud's index, name and a sync-now flag to SyncCloudService.
 */
package com.zensatia.dictaphone.cloud;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.CloudData;
import com.zensatia.dictaphone.db.realm.Tag;
import com.zensatia.wear.service.utils.Analitics;
import com.zensatia.wear.service.utils.L;
import com.zensatia.wear.service.utils.StorageSettings;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;

import java.io.File;

public abstract class AbsCloud {

    private final Analitics mAnalitics;
    private final StorageSettings mStorageSettings;
    private final Realm mRealm;
    /**
     * The single record whose name equals myName(); all tag methods read and change its tag list.
     */
    protected CloudData cloudData;
    private Context context;

    /**
     * myName() is called here before the subclass constructor body runs, so it must not depend on
     * subclass fields.
     */
    public AbsCloud(Context context) {
        this.context = context;
        mAnalitics = Analitics.getInstance(context);
        mStorageSettings = StorageSettings.getInstance(context);
        mRealm = DBHelper.getRealm(context);

        CloudData firstCloud = mRealm.where(CloudData.class).
                equalTo("name", myName()).findFirst();

        // findFirst gives null on the first run for this name; the new record is copied in inside
        // a transaction, and the managed copy is the one kept.
        if (firstCloud == null) {
            CloudData cloudData = new CloudData();
            cloudData.setName(myName());
            mRealm.beginTransaction();
            this.cloudData = mRealm.copyToRealm(cloudData);
            mRealm.commitTransaction();
        } else {
            this.cloudData = firstCloud;
        }


    }

    public abstract int myIndex();

    public abstract String myName();

    /**
     * Releases the Realm opened in the constructor, which cloudData came from.
     */
    public void close() {
        mRealm.close();
    }

    /**
     * The default uploads nothing and reports success.
     */
    public boolean putFile(File file) {
        return true;
    }

    public void renameFile(String oldName, String newName) {

    }

    public boolean addTag(String tagName) {
        boolean result = true;
        // A null or empty name returns false without logging analytics.
        if (TextUtils.isEmpty(tagName)) {
            result = false;
        } else {
            mAnalitics.sendActionAndValue("Cloud",
                    "add cloud tag", myName(), 0L);

            Realm realm = DBHelper.getRealm(context);

            // An existing Tag with this name is reused; otherwise a new one is created in the same
            // transaction, so names stay shared across clouds.
            Tag tag = realm.where(Tag.class).
                    equalTo("name", tagName).
                    findFirst();

            realm.beginTransaction();
            if (tag != null) {
                result = cloudData.getTags().add(tag);
            } else {
                Tag tagNew = realm.createObject(Tag.class);
                tagNew.setName(tagName);
                result = cloudData.getTags().add(tagNew);
            }
            realm.commitTransaction();
            realm.close();
        }
        return result;
    }

    public boolean removeTag(String tagName) {
        // Analytics are sent even when the tag is missing. The result is false when no Tag has
        // this name, or when the list's remove finds it absent.
        boolean result = false;
        mAnalitics.sendActionAndValue("Cloud",
                "remove cloud tag", myName(), 0L);

        Realm realm = DBHelper.getRealm(context);

        Tag tag = realm.where(Tag.class).
                equalTo("name", tagName).
                findFirst();

        if (tag != null) {
            realm.beginTransaction();
            result = cloudData.getTags().remove(tag);
            realm.commitTransaction();
            realm.close();
        } else {
            realm.close();
        }
        return result;
    }

    /**
     * Searches only this cloud's tag list; any exception is printed and gives false.
     */
    public boolean hasTag(String tag) {
        boolean result = false;
        L.d("hasTag: " + tag);
        try {
            RealmList<Tag> folderTags = cloudData.getTags();
            RealmQuery<Tag> query = folderTags.
                    where().
                    equalTo("name", tag);
            Tag realmTag = query.findFirst();
            if (realmTag != null) result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void sync(boolean syncNow){
        context.startService(new Intent(context, SyncCloudService.class).
                putExtra("extra_cloud_index", myIndex()).
                putExtra("extra_cloud_type", myName()).
                putExtra("extra_sync_now", syncNow));
    }

}
