package com.zensatia.dictaphone.db.realm;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * Settings of one cloud target: its name is the cloud type, and its tags choose which records
 * are synced when the target does not sync everything.
 */
public class CloudData extends RealmObject {

    private String name;
    private RealmList<Tag> tags = new RealmList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RealmList<Tag> getTags() {
        return tags;
    }
}
