// Stand-in for Realm Java (io.realm.RealmResults): the objects a query found.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** The matches as they were when the query ran; clear() deletes them from the Realm. */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmStore store;
    private final List<E> rows;

    RealmResults(RealmStore store, List<E> rows) {
        this.store = store;
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    /** Removes every object in these results from the Realm; needs a write transaction. */
    @Override
    public void clear() {
        store.checkInTransaction();
        for (E row : new ArrayList<>(rows)) {
            if (row.store != null) row.removeFromRealm();
        }
        rows.clear();
    }
}
