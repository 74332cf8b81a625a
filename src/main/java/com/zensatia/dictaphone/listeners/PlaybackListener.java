package com.zensatia.dictaphone.listeners;

/**
 * Playback progress: the position in milliseconds while playing, and the position after a seek.
 */
public interface PlaybackListener {
    void onTimeChange(long millis);

    void onSeekComplete(long millis);
}
