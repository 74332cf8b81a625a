/*
 * Marker interface that declares no methods.
 */
package com.zensatia.dictaphone;

public interface Tag2 {
}
