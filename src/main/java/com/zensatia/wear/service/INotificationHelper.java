/*
 * Callbacks a recording service uses to show, update, pause, resume and clear its recording, sync
 * and failure notifications.
 */
package com.zensatia.wear.service;

public interface INotificationHelper {
    void startRecNotification();

    void stopRecNotification(long length, String reason);

    void failRecNotification(boolean needNoti);

    void startSyncRecNotification();

    void stopSyncRecNotification();

    void cancelCountdown(int id);

    void resumeRecNotification(long offsetTime);

    void pauseRecNotification(long offsetTime);
}
