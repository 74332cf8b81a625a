package com.zensatia.audiorecorder;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Tells the recorder when to stop for the battery's sake.
 */
public final class BatteryChecker {
    /**
     * Percent below which a battery that is not charging counts as low; the same 15% at which
     * Android warns about a low battery.
     */
    static final int LOW_LEVEL_PERCENT = 15;

    private BatteryChecker() {
    }

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED broadcast. True only when the level is below 15% and
     * the battery is neither charging, full nor plugged in. Without a battery broadcast, or with
     * no level in it, the battery is not reported low.
     */
    public static boolean isLowBattery(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return false;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        if (level < 0 || scale <= 0) {
            return false;
        }
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL
                || plugged != 0;
        return !charging && level * 100 / scale < LOW_LEVEL_PERCENT;
    }
}
