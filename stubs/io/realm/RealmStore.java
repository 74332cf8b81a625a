// Stand-in for Realm Java (io.realm): the shared in-process store behind every Realm opened on one file.
package io.realm;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tables of model instances keyed by class. One store per database file for the life of the
 * process; a file deleted while no Realm has it open starts again empty, as a new database would.
 */
final class RealmStore {

    private static final Map<String, RealmStore> STORES = new HashMap<>();

    private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    private int openInstances;
    private int openTransactions;

    static synchronized RealmStore open(File file) {
        String key;
        try {
            key = file.getCanonicalPath();
        } catch (IOException e) {
            key = file.getAbsolutePath();
        }
        RealmStore store = STORES.get(key);
        if (store == null || (store.openInstances == 0 && !file.exists())) {
            store = new RealmStore();
            STORES.put(key, store);
        }
        if (!file.exists()) {
            try {
                File parent = file.getAbsoluteFile().getParentFile();
                if (parent != null) parent.mkdirs();
                file.createNewFile();
            } catch (IOException e) {
                // The data lives in memory; the file only marks that the database exists.
            }
        }
        store.openInstances++;
        return store;
    }

    synchronized void closeInstance(boolean inTransaction) {
        openInstances--;
        if (inTransaction) openTransactions--;
    }

    synchronized void transactionStarted() {
        openTransactions++;
    }

    synchronized void transactionEnded() {
        openTransactions--;
    }

    void checkInTransaction() {
        synchronized (this) {
            if (openTransactions > 0) return;
        }
        throw new IllegalStateException(
                "Changing Realm data can only be done from inside a transaction.");
    }

    synchronized List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> rows = tables.get(clazz);
        return rows == null ? new ArrayList<RealmObject>() : new ArrayList<>(rows);
    }

    /** Adds obj and every object it links to, unless already kept here. */
    synchronized void manage(RealmObject obj) {
        if (obj == null || obj.store == this) return;
        if (obj.store != null) {
            throw new IllegalArgumentException("Object belongs to another Realm: " + obj);
        }
        obj.store = this;
        List<RealmObject> rows = tables.get(obj.getClass());
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(obj.getClass(), rows);
        }
        rows.add(obj);
        for (Field field : fields(obj.getClass())) {
            Object value = get(obj, field);
            if (value instanceof RealmList) {
                RealmList<?> list = (RealmList<?>) value;
                list.attach(this, linkedClass(field));
                for (RealmObject item : list.items()) manage(item);
            } else if (value instanceof RealmObject) {
                manage((RealmObject) value);
            }
        }
    }

    /** Deletes obj from its table and unlinks it from every list and link field that holds it. */
    synchronized void remove(RealmObject obj) {
        List<RealmObject> rows = tables.get(obj.getClass());
        for (int i = rows == null ? -1 : rows.size() - 1; i >= 0; i--) {
            if (rows.get(i) == obj) rows.remove(i);
        }
        obj.store = null;
        for (List<RealmObject> table : tables.values()) {
            for (RealmObject row : table) {
                for (Field field : fields(row.getClass())) {
                    Object value = get(row, field);
                    if (value instanceof RealmList) {
                        ((RealmList<?>) value).unlink(obj);
                    } else if (value == obj) {
                        set(row, field, null);
                    }
                }
            }
        }
    }

    /** The persisted fields of a model class and its superclasses below RealmObject. */
    static List<Field> fields(Class<?> clazz) {
        List<Field> result = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class;
                c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()) continue;
                field.setAccessible(true);
                result.add(field);
            }
        }
        return result;
    }

    /** The element class of a RealmList field, from its declared type argument. */
    static Class<?> linkedClass(Field field) {
        Type type = field.getGenericType();
        if (type instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (arg instanceof Class) return (Class<?>) arg;
        }
        return null;
    }

    /** The persisted field called name, or null. */
    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) return field;
        }
        return null;
    }

    static Object get(Object obj, Field field) {
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object obj, Field field, Object value) {
        try {
            field.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
