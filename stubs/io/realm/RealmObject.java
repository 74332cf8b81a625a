// Stand-in for Realm Java (io.realm.RealmObject): base class of the stored model classes.
package io.realm;

/**
 * A model object. It is kept in its Realm as this very instance, so setters change the stored
 * data; persisted fields are the non-static, non-transient fields of the subclass.
 */
public abstract class RealmObject {

    /** The store holding this object, or null while it is unmanaged or after removal. */
    transient RealmStore store;

    /** Deletes this object from its Realm and from every RealmList that links to it. */
    public void removeFromRealm() {
        if (store == null) {
            throw new IllegalStateException("Object is not stored in a Realm, or was already removed.");
        }
        store.checkInTransaction();
        store.remove(this);
    }
}
