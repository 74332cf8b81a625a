// Stand-in for com.gu.option.UnitFunction (com.gu:option 1.3, which
// net.rdrei.android.dirchooser:library 3.2 needs at run time; not served on Maven Central).
package com.gu.option;

public interface UnitFunction<T> {
    void apply(T value);
}
