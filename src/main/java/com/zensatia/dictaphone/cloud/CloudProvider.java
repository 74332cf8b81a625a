/*
 * Base class for each cloud backend. The constructor loads or creates the stored CloudData record
 * keyed by getCloudType(). The tag methods change that record's tag list inside Realm
 * transactions. queueUpload passes single files to the subclass's upload() on a background thread
 * it starts on first use, while startSyncService hands syncing to SyncCloudService through an
 * Intent carrying the index, type and force flag. getCloudType() runs inside this constructor, so
 * a subclass must return it without using its own fields. The constructor's Realm stays open until
 * closeRealm().
 */
package com.zensatia.dictaphone.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.zensatia.audiorecorder.AnalyticsTracker;
import com.zensatia.audiorecorder.AppSettings;
import com.zensatia.audiorecorder.Logger;
import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.CloudData;
import com.zensatia.dictaphone.db.realm.Tag;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;

public abstract class CloudProvider {

    private Context context;
    private final AnalyticsTracker analytics;
    private final AppSettings settings;
    private final Realm realm;

    /**
     * Managed Realm object for this cloud; its tag list is what addTag, removeTag and hasTag read
     * and change.
     */
    protected CloudData cloudData;
    /**
     * Created on the first queueUpload call. Every later upload is posted to that same single
     * thread, so uploads run one at a time in call order.
     */
    private Handler uploadHandler;

    public abstract String getCloudType();

    public abstract int getCloudIndex();

    public CloudProvider(Context context) {
        this.context = context;
        analytics = AnalyticsTracker.getInstance(context);
        settings = AppSettings.getInstance(context);

        realm = DBHelper.getRealm(context);

        // Load the stored record for this cloud, creating it on first use
        CloudData data = realm.where(CloudData.class).equalTo("name", getCloudType()).findFirst();
        if (null == data) {
            CloudData cloudData = new CloudData();
            cloudData.setName(getCloudType());

            // copyToRealm must run inside a write transaction. The managed copy it returns is kept
            // rather than the local object, so later tag edits are stored.
            realm.beginTransaction();
            this.cloudData = realm.copyToRealm(cloudData);
            realm.commitTransaction();
        } else {
            this.cloudData = data;
        }
    }


    public void closeRealm() {
        realm.close();
    }

    public Context getContext() {
        return context;
    }

    public void onEvent(String category, String action) {
    }

    public void startSyncService(boolean forceUpload) {
        Intent cloudSyncService = new Intent(context, SyncCloudService.class);
        cloudSyncService.putExtra("extra_cloud_index", getCloudIndex());
        cloudSyncService.putExtra("extra_cloud_type", getCloudType());
        cloudSyncService.putExtra("extra_sync_now", forceUpload);
        // startService returns at once; the sync itself happens in the service.
        context.startService(cloudSyncService);
    }

    /**
     * Uploads this one file, when the cloud lacks it, on the provider's own thread: uploads block
     * on the network and report by toast, so that thread has a Looper.
     */
    public boolean queueUpload(File recordFile) {
        boolean result = true;
        if (uploadHandler == null) {
            HandlerThread thread = new HandlerThread("upload " + getCloudType());
            thread.start();
            uploadHandler = new Handler(thread.getLooper());
        }
        // A one-element list, because upload() takes a batch.
        final ArrayList<File> files = new ArrayList<>();
        files.add(recordFile);
        uploadHandler.post(new Runnable() {
            @Override
            public void run() {
                upload(files);
            }
        });
        return result;
    }

    public abstract void upload(ArrayList<File> files);

    public boolean addTag(String tag) {
        boolean result;
        // A null or empty tag returns false without sending analytics or touching the database.
        if (TextUtils.isEmpty(tag)) {
            result = false;
        } else {
            analytics.sendEventWithValue(
                    "Cloud",
                    "add cloud tag",
                    getCloudType(),
                    0L);

            // A second Realm instance is opened for the lookup and the write, and it is closed
            // before returning.
            Realm realm = DBHelper.getRealm(context);
            Tag tagObject = realm.where(Tag.class).equalTo("name", tag).findFirst();
            realm.beginTransaction();
            // Reuses an existing Tag with this name, so one Tag object can be referenced by
            // several clouds. Otherwise a new Tag is created in the same transaction. The result
            // is what the list's add() returns.
            if (null != tagObject) {
                result = cloudData.getTags().add(tagObject);
            } else {
                tagObject = realm.createObject(Tag.class);
                tagObject.setName(tag);
                result = cloudData.getTags().add(tagObject);
            }
            realm.commitTransaction();
            realm.close();
        }
        return result;
    }

    public boolean removeTag(String tag) {
        // The analytics event is sent before the lookup, so it fires even when nothing is removed.
        analytics.sendEventWithValue(
                "Cloud",
                "remove cloud tag",
                getCloudType(),
                0L);

        boolean result;
        Realm realm = DBHelper.getRealm(context);
        Tag tagObject = realm.where(Tag.class).equalTo("name", tag).findFirst();
        // An unknown tag name returns false with no transaction. A known tag that is not in this
        // cloud's list also returns false, through remove().
        if (null != tagObject) {
            realm.beginTransaction();
            result = cloudData.getTags().remove(tagObject);
            realm.commitTransaction();
        } else {
            result = false;
        }
        realm.close();
        return result;
    }

    public boolean hasTag(String tag) {
        boolean result;
        Logger.debug("hasTag: " + tag);

        // Queries only this cloud's tag list; any query exception is printed and treated as the
        // tag being absent.
        try {
            final Tag anyTag = cloudData.getTags()
                    .where()
                    .equalTo("name", tag)
                    .findFirst();
            result = (null != anyTag);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }
}
