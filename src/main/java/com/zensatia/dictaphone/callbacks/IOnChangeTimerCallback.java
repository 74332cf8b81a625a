package com.zensatia.dictaphone.callbacks;

/**
 * Timer callbacks: changeTime gets milisects, onSeekTimeChange a seek time.
 */
public interface IOnChangeTimerCallback {
    void changeTime(long milisects);

    void onSeekTimeChange(long time);
}
