// Stand-in for Realm Java (io.realm.RealmQuery): conditions on model fields, run when a find is called.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Conditions are ANDed; or() starts a new alternative, so a.b.or().c means (a AND b) OR c. A
 * field path such as "tags.name" follows links and matches when any linked object matches.
 * A query without conditions matches everything.
 */
public class RealmQuery<E extends RealmObject> {

    private final RealmStore store;
    private final Class<E> clazz;
    private final RealmList<E> list;
    private final List<List<Condition>> alternatives = new ArrayList<>();

    RealmQuery(RealmStore store, Class<E> clazz, RealmList<E> list) {
        this.store = store;
        this.clazz = clazz;
        this.list = list;
        alternatives.add(new ArrayList<Condition>());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, value, true);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, value, true);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return add(fieldName, value, false);
    }

    public RealmQuery<E> or() {
        alternatives.add(new ArrayList<Condition>());
        return this;
    }

    /**
     * The results are a copy of the matches at this call and do not follow later writes in this
     * stub, unlike Realm, whose RealmResults update themselves as the data changes.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<>(store, find());
    }

    public RealmResults<E> findAllSorted(String fieldName) {
        return findAllSorted(fieldName, true);
    }

    public RealmResults<E> findAllSorted(final String fieldName, final boolean ascending) {
        if (clazz != null && RealmStore.field(clazz, fieldName) == null) {
            throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + clazz.getName());
        }
        List<E> rows = find();
        Collections.sort(rows, new Comparator<E>() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public int compare(E a, E b) {
                Comparable x = (Comparable) read(a, fieldName);
                Comparable y = (Comparable) read(b, fieldName);
                int order = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
                return ascending ? order : -order;
            }
        });
        return new RealmResults<>(store, rows);
    }

    /** The first match, or null. */
    public E findFirst() {
        List<E> rows = find();
        return rows.isEmpty() ? null : rows.get(0);
    }

    private RealmQuery<E> add(String path, Object value, boolean equal) {
        String[] parts = path.split("\\.");
        // Checked as far as the declared types tell; clazz is null for a list of unknown type.
        Class<?> owner = clazz;
        for (int i = 0; i < parts.length && owner != null; i++) {
            Field field = RealmStore.field(owner, parts[i]);
            if (field == null) {
                throw new IllegalArgumentException("Invalid field path '" + path + "' in " + clazz.getName());
            }
            Class<?> type = field.getType();
            boolean link = type == RealmList.class || RealmObject.class.isAssignableFrom(type);
            if (!link && i < parts.length - 1) {
                throw new IllegalArgumentException("'" + parts[i] + "' in '" + path + "' is not a link");
            }
            owner = type == RealmList.class ? RealmStore.linkedClass(field) : link ? type : null;
        }
        alternatives.get(alternatives.size() - 1).add(new Condition(parts, value, equal));
        return this;
    }

    @SuppressWarnings("unchecked")
    private List<E> find() {
        List<E> rows = new ArrayList<>();
        // Nothing here checks that the Realm is still open or that the query runs on the thread
        // that opened it, unlike Realm, which throws IllegalStateException in either case.
        List<?> candidates = list != null ? new ArrayList<>(list) : store.table(clazz);
        for (Object candidate : candidates) {
            if (matches((E) candidate)) rows.add((E) candidate);
        }
        return rows;
    }

    private boolean matches(E row) {
        boolean any = false;
        for (List<Condition> conditions : alternatives) {
            if (conditions.isEmpty()) continue;
            any = true;
            boolean all = true;
            for (Condition condition : conditions) {
                if (!condition.test(row, 0)) {
                    all = false;
                    break;
                }
            }
            if (all) return true;
        }
        return !any;
    }

    private static Object read(Object obj, String fieldName) {
        return RealmStore.get(obj, RealmStore.field(obj.getClass(), fieldName));
    }

    private static final class Condition {
        final String[] path;
        final Object value;
        final boolean equal;

        Condition(String[] path, Object value, boolean equal) {
            this.path = path;
            this.value = value;
            this.equal = equal;
        }

        boolean test(Object obj, int depth) {
            Field field = RealmStore.field(obj.getClass(), path[depth]);
            if (field == null) return false;
            Object fieldValue = RealmStore.get(obj, field);
            if (depth == path.length - 1) {
                boolean same = value == null ? fieldValue == null : value.equals(fieldValue);
                return same == equal;
            }
            if (fieldValue instanceof RealmList) {
                for (Object linked : (RealmList<?>) fieldValue) {
                    if (test(linked, depth + 1)) return true;
                }
                return false;
            }
            return fieldValue != null && test(fieldValue, depth + 1);
        }
    }
}
