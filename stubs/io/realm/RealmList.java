// Stand-in for Realm Java (io.realm.RealmList): the list of objects a model field links to.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Unmanaged until its owner is stored; then changes need a write transaction, and objects added
 * that are not yet stored are stored with it.
 */
public class RealmList<E extends RealmObject> extends AbstractList<E> {

    private final List<E> items = new ArrayList<>();
    private RealmStore store;
    private Class<E> elementClass;

    public RealmList() {
    }

    @SuppressWarnings("unchecked")
    void attach(RealmStore store, Class<?> elementClass) {
        this.store = store;
        this.elementClass = (Class<E>) elementClass;
    }

    List<E> items() {
        return new ArrayList<>(items);
    }

    /** Drops obj wherever it appears, without a transaction check (its deletion is one). */
    void unlink(RealmObject obj) {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i) == obj) items.remove(i);
        }
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void add(int location, E object) {
        checkWrite(object);
        items.add(location, object);
    }

    @Override
    public E set(int location, E object) {
        checkWrite(object);
        return items.set(location, object);
    }

    @Override
    public E remove(int location) {
        checkWrite(null);
        return items.remove(location);
    }

    /** A query over the objects in this list; only for a list of a stored object. */
    public RealmQuery<E> where() {
        if (store == null) {
            throw new UnsupportedOperationException("where() is only available on a managed RealmList.");
        }
        return new RealmQuery<>(store, elementClass, this);
    }

    private void checkWrite(E object) {
        if (object == null && store == null) return;
        if (store != null) {
            store.checkInTransaction();
            if (object != null) store.manage(object);
        }
    }
}
