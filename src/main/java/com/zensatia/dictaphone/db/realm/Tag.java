package com.zensatia.dictaphone.db.realm;

import io.realm.RealmObject;

/**
 * A tag name. Records and cloud targets link to tags through their "tags" lists, so queries can
 * filter on "tags.name".
 */
public class Tag extends RealmObject {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
