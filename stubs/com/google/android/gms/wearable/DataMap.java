// Stand-in for com.google.android.gms.wearable.DataMap (Play services wearable): typed key/value
// content of a data item. A get of a missing key, or of a value of another type, gives the
// type's default (0, false, null), the latter with a warning in the log.
package com.google.android.gms.wearable;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeMap;

public class DataMap {
    private final TreeMap<String, Object> map = new TreeMap<>();

    public void putBoolean(String key, boolean value) {
        map.put(key, value);
    }

    public void putInt(String key, int value) {
        map.put(key, value);
    }

    public void putLong(String key, long value) {
        map.put(key, value);
    }

    public void putFloat(String key, float value) {
        map.put(key, value);
    }

    public void putString(String key, String value) {
        map.put(key, value);
    }

    public void putByteArray(String key, byte[] value) {
        map.put(key, value == null ? null : value.clone());
    }

    public void putStringArrayList(String key, ArrayList<String> value) {
        map.put(key, value == null ? null : new ArrayList<>(value));
    }

    public void putIntegerArrayList(String key, ArrayList<Integer> value) {
        map.put(key, value == null ? null : new ArrayList<>(value));
    }

    public boolean getBoolean(String key) {
        Boolean value = get(key, Boolean.class);
        return value != null && value;
    }

    public int getInt(String key) {
        Integer value = get(key, Integer.class);
        return value == null ? 0 : value;
    }

    public long getLong(String key) {
        Long value = get(key, Long.class);
        return value == null ? 0L : value;
    }

    public float getFloat(String key) {
        Float value = get(key, Float.class);
        return value == null ? 0f : value;
    }

    public String getString(String key) {
        return get(key, String.class);
    }

    public byte[] getByteArray(String key) {
        return get(key, byte[].class);
    }

    public ArrayList<String> getStringArrayList(String key) {
        return getList(key, String.class);
    }

    public ArrayList<Integer> getIntegerArrayList(String key) {
        return getList(key, Integer.class);
    }

    public boolean containsKey(String key) {
        return map.containsKey(key);
    }

    public Set<String> keySet() {
        return map.keySet();
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    /** The content as bytes; fromByteArray reads them back. */
    public byte[] toByteArray() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // Writes the whole map with Java object serialization, unlike the library's DataMap,
            // whose bytes use the Wear data-item format, so only this stub's fromByteArray can
            // read these bytes back.
            out.writeObject(map);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static DataMap fromByteArray(byte[] bytes) {
        DataMap dataMap = new DataMap();
        if (bytes == null || bytes.length == 0) {
            return dataMap;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            dataMap.map.putAll((TreeMap<String, Object>) in.readObject());
            in.close();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new IllegalArgumentException("Unable to parse datamap from byte array", e);
        }
        return dataMap;
    }

    private <T> T get(String key, Class<T> type) {
        Object value = map.get(key);
        if (value == null) {
            return null;
        }
        if (!type.isInstance(value)) {
            typeWarning(key, value, type.getSimpleName());
            return null;
        }
        return type.cast(value);
    }

    @SuppressWarnings("unchecked")
    private <T> ArrayList<T> getList(String key, Class<T> elementType) {
        ArrayList<?> list = get(key, ArrayList.class);
        if (list == null) {
            return null;
        }
        for (Object element : list) {
            if (element != null && !elementType.isInstance(element)) {
                typeWarning(key, list, "ArrayList<" + elementType.getSimpleName() + ">");
                return null;
            }
        }
        return (ArrayList<T>) list;
    }

    private static void typeWarning(String key, Object value, String expected) {
        Log.w("DataMap", "Key " + key + " expected " + expected + " but value was a "
                + value.getClass().getName() + ". The default value was returned.");
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
