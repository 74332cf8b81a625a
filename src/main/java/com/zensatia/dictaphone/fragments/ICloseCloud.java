/*
 * Lets a cloud menu ask its parent fragment to close it.
 */
package com.zensatia.dictaphone.fragments;

public interface ICloseCloud {
    void clouseCloud();
}
