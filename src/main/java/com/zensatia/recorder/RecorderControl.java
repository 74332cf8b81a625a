package com.zensatia.recorder;

/**
 * Updates of the recording notification; this interface sets no call order or argument ranges.
 */
public interface RecorderControl {
    public void cancelNotification(int id);
    public void pauseRecNotification(long offsetTime);
    public void stopRecNotification(long length, String reason);
    public void failRecNotification(boolean failed);
    public void resumeRecNotification(long offsetTime);
    public void startRecNotification();
    public void startSyncRecNotification();
    public void stopSyncRecNotification();
}
