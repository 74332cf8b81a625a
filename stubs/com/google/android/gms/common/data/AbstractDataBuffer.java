// Stand-in for com.google.android.gms.common.data.AbstractDataBuffer (Play services base): the
// entries of a query or event batch; after release()/close() it is empty.
package com.google.android.gms.common.data;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractDataBuffer<T> implements Iterable<T>, Closeable {
    private List<T> entries;
    private boolean closed;

    protected AbstractDataBuffer(List<T> entries) {
        this.entries = new ArrayList<>(entries);
    }

    public int getCount() {
        return entries.size();
    }

    public T get(int position) {
        return entries.get(position);
    }

    @Override
    public Iterator<T> iterator() {
        return new ArrayList<>(entries).iterator();
    }

    public boolean isClosed() {
        return closed;
    }

    public void release() {
        entries = new ArrayList<>();
        closed = true;
    }

    @Override
    public void close() {
        release();
    }
}
