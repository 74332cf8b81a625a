package com.zensatia.dictaphone.db.realm;

import io.realm.RealmObject;

/**
 * A photo taken while recording. The field names are the keys RecordJson.createEntry writes to
 * metadata.json, because the photos are imported with Realm.createObjectFromJson.
 */
public class Photo extends RealmObject {

    // Image file name, inside the folder named after the recording.
    private String name;
    // Wall-clock time the photo was taken, in ms.
    private long createdTime;
    // Position in the recording, in ms.
    private long millisecondsFromStart;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public long getMillisecondsFromStart() {
        return millisecondsFromStart;
    }

    public void setMillisecondsFromStart(long millisecondsFromStart) {
        this.millisecondsFromStart = millisecondsFromStart;
    }
}
