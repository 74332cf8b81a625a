/*
 * Declares three tracker constants, with no fields or methods.
 */
package com.zensatia.wear.service.utils;

public enum TrackerName {
    APP_TRACKER,
    GLOBAL_TRACKER,
    ECOMMERCE_TRACKER,
}
