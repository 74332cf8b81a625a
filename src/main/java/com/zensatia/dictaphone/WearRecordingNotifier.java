/*
 * Posts and updates the watch recorder's status notifications for the Service that is passed in,
 * one RecorderControl callback per recorder event. Each notification comes from builder, which
 * titles it with the app name and opens WearActivity when tapped. The recording variant adds stop
 * and pause or resume buttons whose intents go back to WearRecorderService. On Android O and later
 * the constructor's channel must exist before anything is posted, so the notifier has to be built
 * before the first callback.
 */
package com.zensatia.dictaphone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zensatia.dictaphone.activity.WearActivity;
import com.zensatia.dictaphone.services.WearRecorderService;
import com.zensatia.recorder.RecorderControl;
import com.zensatia.recorder.core.util.RecorderSettings;

/**
 * The watch recorder's notifications: 1 while recording or paused (the service runs in the
 * foreground with it), 2 while a recording is synced, then 1 again for saved or failed.
 */
public class WearRecordingNotifier implements RecorderControl {
    /**
     * Every notification here is posted on this one low-importance channel.
     */
    private static final String CHANNEL_ID = "watch_recorder";
    private final Service service;

    public WearRecordingNotifier(Service service) {
        this.service = service;
        // Channels exist only from Android O; on older releases NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Service.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * Base notification for a text and an icon resource. Tapping it brings WearActivity forward
     * and reuses an open instance instead of stacking a new one.
     */
    private NotificationCompat.Builder builder(int text, int icon) {
        Intent intent = new Intent(service, WearActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(service.getString(R.string.app_name))
                .setContentText(service.getString(text))
                .setContentIntent(PendingIntent.getActivity(service, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * All buttons use request code 0, but their intents differ by action string, so each gets its
     * own PendingIntent rather than overwriting another.
     */
    private NotificationCompat.Action action(String action, int icon, int title) {
        Intent intent = new Intent(action, null, service, WearRecorderService.class);
        return new NotificationCompat.Action(icon, service.getString(title),
                PendingIntent.getService(service, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    private Notification recording(long elapsed, boolean paused) {
        // Setting when back by the elapsed time makes the chronometer count from the recording's
        // length; elapsed 90000 shows 1:30. While paused the chronometer is off, so the count
        // stops.
        NotificationCompat.Builder builder = builder(
                paused ? R.string.str_title_on_pause_notification : R.string.str_recording, R.drawable.action_rec)
                .setOngoing(true)
                .setWhen(System.currentTimeMillis() - elapsed)
                .setUsesChronometer(!paused)
                .addAction(action("com.zensatia.dictaphone.ACTION_STOP_REC", R.drawable.ic_stop, R.string.str_stop));
        // Stop is always offered, and the second button toggles: resume when paused, pause
        // otherwise.
        if (paused) {
            builder.addAction(action("com.zensatia.dictaphone.ACTION_RESUME_REC", R.drawable.ic_rec, R.string.str_resume));
        } else {
            builder.addAction(action("com.zensatia.dictaphone.ACTION_PAUSE_REC", R.drawable.ic_pause, R.string.str_pause));
        }
        return builder.build();
    }

    /** Recording started. */
    @Override
    public void startRecNotification() {
        service.startForeground(1, recording(0, false));
    }

    /** Paused after elapsed ms. */
    @Override
    public void pauseRecNotification(long elapsed) {
        // Reposting under id 1 swaps the foreground notification in place without calling
        // startForeground again.
        NotificationManagerCompat.from(service).notify(1, recording(elapsed, true));
    }

    /** Resumed after elapsed ms. */
    @Override
    public void resumeRecNotification(long elapsed) {
        NotificationManagerCompat.from(service).notify(1, recording(elapsed, false));
    }

    /** Syncing the recording. */
    @Override
    public void startSyncRecNotification() {
        service.startForeground(2, builder(R.string.str_title_syncing_notification, android.R.drawable.ic_popup_sync)
                .setOngoing(true)
                .build());
    }

    /** Sync over. */
    @Override
    public void stopSyncRecNotification() {
        // Leaves the foreground state and removes its notification, then also cancels id 2 in case
        // it is still shown.
        service.stopForeground(true);
        cancelNotification(2);
    }

    /** Saved, after duration ms; reason says why it stopped by itself. */
    @Override
    public void stopRecNotification(long duration, String reason) {
        service.stopForeground(true);
        cancelNotification(2);
        // With the keep-in-bar setting, id 1 is replaced by a saved notice that is not ongoing;
        // otherwise id 1 is removed.
        if (RecorderSettings.getInstance(service).isAlwaysInNotificationBar()) {
            NotificationCompat.Builder builder = builder(R.string.str_title_saved_ok_notification, R.mipmap.ic_launch);
            // A stop reason replaces the default saved text.
            if (reason != null) {
                builder.setContentText(reason);
            }
            NotificationManagerCompat.from(service).notify(1, builder.build());
        } else {
            cancelNotification(1);
        }
    }

    /** Recording or sync failed. */
    @Override
    public void failRecNotification(boolean failed) {
        service.stopForeground(true);
        cancelNotification(2);
        // With failed false the notifications are only cleared and nothing new is posted.
        if (failed) {
            NotificationManagerCompat.from(service).notify(1,
                    builder(R.string.str_title_saved_failed_notification, R.mipmap.ic_launch).build());
        }
    }

    /** Removes notification id. */
    @Override
    public void cancelNotification(int id) {
        NotificationManagerCompat.from(service).cancel(id);
    }
}
