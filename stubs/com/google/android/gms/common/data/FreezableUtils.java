// Stand-in for com.google.android.gms.common.data.FreezableUtils (Play services base): copies the
// entries of a data buffer into a list that stays valid after the buffer is closed.
package com.google.android.gms.common.data;

import java.util.ArrayList;

public final class FreezableUtils {
    private FreezableUtils() {
    }

    public static <T, E extends Freezable<T>> ArrayList<T> freezeIterable(Iterable<E> iterable) {
        ArrayList<T> result = new ArrayList<>();
        for (E entry : iterable) {
            result.add(entry.freeze());
        }
        return result;
    }
}
