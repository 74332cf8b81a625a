/*
 * Declares a single callback, finish, taking no arguments and returning nothing.
 */
package com.zensatia.recorder;

public interface Completable {
    void finish();
}
