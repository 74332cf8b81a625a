/*
 * Names three tracker kinds as plain enum constants with no fields or behavior.
 */
package com.zensatia.audiorecorder;

public enum TrackerType {
    APP_TRACKER,
    GLOBAL_TRACKER,
    ECOMMERCE_TRACKER
}
