// Stand-in for com.gu.option.Option (com.gu:option 1.3, which net.rdrei.android.dirchooser:library
// 3.2 needs at run time; not served on Maven Central): a value that may be absent. Only the members
// that DirectoryChooserFragment calls.
package com.gu.option;

import java.util.NoSuchElementException;

public final class Option<T> {
    private static final Option<Object> NONE = new Option<>(null);

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public static <T> Option<T> some(T value) {
        if (value == null) {
            throw new NullPointerException("some(null): use option() or none()");
        }
        return new Option<>(value);
    }

    public static <T> Option<T> option(T value) {
        return value == null ? Option.<T>none() : some(value);
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("get() on none");
        }
        return value;
    }

    public void foreach(UnitFunction<T> function) {
        if (value != null) {
            function.apply(value);
        }
    }
}
