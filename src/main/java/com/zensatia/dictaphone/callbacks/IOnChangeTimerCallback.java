package com.zensatia.dictaphone.callbacks;

/**
 * Timer callbacks: changeTime gets milliseconds, onSeekTimeChange a seek time.
 */
public interface IOnChangeTimerCallback {
    void changeTime(long millis);

    void onSeekTimeChange(long time);
}
