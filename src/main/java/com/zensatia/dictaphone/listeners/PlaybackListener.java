package com.zensatia.dictaphone.listeners;

/**
 * Playback progress: the position in milliseconds while playing, and in seconds after a seek.
 */
public interface PlaybackListener {
    void onTimeChange(long millis);

    void onSeekComplete(long seconds);
}
