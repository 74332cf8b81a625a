// Stand-in for com.google.android.gms.common.data.Freezable (Play services base): an entry of a
// data buffer that can be copied into an object that outlives the buffer.
package com.google.android.gms.common.data;

public interface Freezable<T> {
    T freeze();

    boolean isDataValid();
}
