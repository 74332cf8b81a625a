// Stand-in for Realm Java (io.realm.Realm), whose native library is Android-only: an in-process
// object store shared by every Realm opened on the same file.
package io.realm;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Iterator;

/**
 * One open handle on a database file. Handles on the same file share their data; writes must
 * happen between beginTransaction and commitTransaction. Nothing is rolled back: a transaction
 * ended by close() or by a failing executeTransaction keeps the writes already made.
 */
public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private final RealmStore store;
    private boolean inTransaction;
    private boolean closed;

    private Realm(File file) {
        store = RealmStore.open(file);
    }

    public static Realm getInstance(File directory, String fileName) {
        return new Realm(new File(directory, fileName));
    }

    /** A database file in the app's files folder. */
    public static Realm getInstance(Context context, String fileName) {
        return new Realm(new File(context.getFilesDir(), fileName));
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(configuration.getFile());
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        inTransaction = true;
        store.transactionStarted();
    }

    public void commitTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Not in a write transaction.");
        }
        inTransaction = false;
        store.transactionEnded();
    }

    /** Runs transaction.execute inside a write transaction; an exception ends it and is rethrown. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            if (inTransaction) {
                inTransaction = false;
                store.transactionEnded();
            }
            throw e;
        }
        commitTransaction();
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkWrite();
        E obj = newInstance(clazz);
        store.manage(obj);
        return obj;
    }

    /** Stores object itself, with the objects it links to, and returns it. */
    public <E extends RealmObject> E copyToRealm(E object) {
        checkWrite();
        store.manage(object);
        return object;
    }

    /**
     * Creates an object whose fields are set from the JSON keys of the same names; other keys are
     * ignored. Numbers fill Date fields as milliseconds.
     */
    public <E extends RealmObject> E createObjectFromJson(Class<E> clazz, JSONObject json) {
        checkWrite();
        E obj = newInstance(clazz);
        Iterator<String> keys = json.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next();
                Field field = RealmStore.field(clazz, key);
                if (field == null) continue;
                Class<?> type = field.getType();
                Object value;
                if (json.isNull(key)) {
                    if (type.isPrimitive()) {
                        throw new IllegalArgumentException("Field '" + key + "' cannot be null");
                    }
                    value = null;
                } else if (type == long.class || type == Long.class) {
                    value = json.getLong(key);
                } else if (type == int.class || type == Integer.class) {
                    value = json.getInt(key);
                } else if (type == double.class || type == Double.class) {
                    value = json.getDouble(key);
                } else if (type == float.class || type == Float.class) {
                    value = (float) json.getDouble(key);
                } else if (type == boolean.class || type == Boolean.class) {
                    value = json.getBoolean(key);
                } else if (type == String.class) {
                    value = json.getString(key);
                } else if (type == Date.class) {
                    value = new Date(json.getLong(key));
                } else {
                    throw new IllegalArgumentException("Field '" + key + "' cannot be read from JSON");
                }
                RealmStore.set(obj, field, value);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Could not map JSON to " + clazz.getName(), e);
        }
        store.manage(obj);
        return obj;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(store, clazz, null);
    }

    /** Releases this handle; an open transaction ends with its writes kept. Closing twice does nothing. */
    public void close() {
        if (closed) return;
        closed = true;
        store.closeInstance(inTransaction);
        inTransaction = false;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
    }

    private void checkWrite() {
        checkOpen();
        store.checkInTransaction();
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz.getName() + " needs a no-argument constructor", e);
        }
    }
}
