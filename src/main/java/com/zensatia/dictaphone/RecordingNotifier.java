/*
 * Turns RecorderControl events into status-bar notifications for a Service under two fixed ids: 1
 * for the recording, paused, saved and failed states and 2 for sync. The recording, paused and
 * sync builders also put the service in the foreground with their notification, while the saved
 * and failed builders take it out. Events pass the result to postNotification, which first cancels
 * whatever is under that id. The isChangeIconToLeft setting selects a plainer style with a system
 * icon. In that style the recording and pause notifications have no action buttons, and saved and
 * failed yield no notification.
 */
package com.zensatia.dictaphone;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.zensatia.recorder.RecorderControl;
import com.zensatia.audiorecorder.AppSettings;

public class RecordingNotifier implements RecorderControl {
    private Service service;
    /**
     * With CLEAR_TOP and SINGLE_TOP, a MainActivity already in the task receives the intent
     * instead of a new copy being created on top.
     */
    private int activityFlags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;

    public RecordingNotifier(Service service) {
        super();

        this.service = service;
    }

    public PendingIntent buildContentIntent() {
        PendingIntent pendingIntent = null;

        Intent intent = new Intent(service, MainActivity.class);
        intent.addFlags(activityFlags);
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent
        // rather than create new ones.
        pendingIntent = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }

    private NotificationCompat.Builder buildNotification(int description, int imageResource, NotificationCompat.Action... actions) {
        // imageResource serves as the small icon and, decoded to a bitmap, as the large icon.
        // Actions are added in the order given. setLocalOnly keeps the notification from being
        // bridged to remote devices.
        Bitmap largeIcon = BitmapFactory.decodeResource(service.getResources(), imageResource);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service)
                .setSmallIcon(imageResource)
                .setLargeIcon(largeIcon)
                .setContentTitle(service.getString(R.string.app_name))
                .setContentText(service.getString(description))
                .setLocalOnly(true);

        for(NotificationCompat.Action action : actions) {
            builder.addAction(action);
        }

        return builder;
    }

    public boolean isAlwaysInNotificationBar() {
        return AppSettings.getInstance(service).isAlwaysInNotificationBar();
    }

    // True while a pending intent for the main activity still exists
    private boolean isContentIntentAvailable() {
        Intent intent = new Intent(service, MainActivity.class);

        // Looks up with request code 1 and FLAG_NO_CREATE, so null comes back unless a matching
        // PendingIntent with that code already exists; nothing is created.
        return (PendingIntent.getActivity(service, 1, intent, PendingIntent.FLAG_NO_CREATE) != null);
    }

    @Override
    public void failRecNotification(boolean failed) {
        Notification notification = null;

        // Posts only when failed is true and the always-in-bar setting is on. In the left-icon
        // style the built notification is null, so postNotification just cancels id 1.
        if (failed && isAlwaysInNotificationBar()) {
            notification = buildSaveFailedNotification();

            postNotification(notification, 1);
        }
    }

    @Override
    public void stopRecNotification(long length, String reason) {
        Notification notification;

        // With the setting off, the id 1 notification is simply removed. In the left-icon style
        // buildSavedNotification returns null after stopForeground(false), so postNotification
        // ends up cancelling id 1 as well.
        if (isAlwaysInNotificationBar()) {
            notification = buildSavedNotification(length, reason);

            postNotification(notification, 1);
        } else {
            cancelNotification(1);
        }
    }

    @Override
    public void stopSyncRecNotification() {
        // Stops the foreground state and removes the sync notification only while no MainActivity
        // PendingIntent with request code 1 is found.
        if (!isContentIntentAvailable()) {
            service.stopForeground(true);

            cancelNotification(2);
        }
    }

    public boolean isChangeIconToLeft() {
        return AppSettings.getInstance(service).isChangeIconToLeft();
    }

    public Notification buildRecordingNotification(long elapsed) {
        Notification notification;
        PendingIntent contentIntent = buildContentIntent();
        PendingIntent stopIntent = buildStopIntent();
        // when is now minus elapsed, so the chronometer shows time already recorded; an elapsed of
        // 90,000 ms starts it at 1:30.
        long startTime = System.currentTimeMillis() - elapsed;

        if (!isChangeIconToLeft()) {
            notification = buildNotification(R.string.str_recording, R.drawable.action_rec,
                    buildStopAction(),
                    buildPauseAction())
                    .setDeleteIntent(stopIntent)
                    .setUsesChronometer(true)
                    .setWhen(startTime)
                    .setOngoing(true)
                    .setContentIntent(contentIntent)
                    .build();
        } else {
            notification = buildNotification(R.string.str_recording_left, android.R.drawable.ic_lock_idle_alarm)
                    .setDeleteIntent(stopIntent)
                    .setUsesChronometer(true)
                    .setWhen(startTime)
                    .setOngoing(true)
                    .setContentIntent(contentIntent)
                    .build();
        }

        // Enters the foreground under id 1, so a later notify on id 1 by the caller replaces this
        // same notification; swiping it away fires the stop intent.
        service.startForeground(1, notification);

        return notification;
    }

    public Notification buildSavedNotification(long length, String reason) {
        Notification notification = null;

        if (!isChangeIconToLeft()) {
            PendingIntent pendingIntent = buildContentIntent();

            // Removes the ongoing recording notification before the saved one is built.
            service.stopForeground(true);

            notification = buildNotification(R.string.str_title_saved_ok_notification, R.mipmap.ic_launch)
                    .setContentText((reason == null) ? service.getString(R.string.str_title_saved_ok_notification) : reason)
                    .setContentIntent(pendingIntent)
                    .build();
        } else {
            // Keeps the current foreground notification showing and returns null, since this style
            // builds no saved notification.
            service.stopForeground(false);
        }

        return notification;
    }

    @Override
    public void pauseRecNotification(long time) {
        // time is passed as elapsed recording time, which sets the paused notification's when
        // value.
        postNotification(buildPausedNotification(time), 1);
    }

    @Override
    public void startRecNotification() {
        // Elapsed 0 starts the chronometer from zero.
        postNotification(buildRecordingNotification(0), 1);
    }

    public Notification buildSaveFailedNotification() {
        Notification notification = null;

        if (!isChangeIconToLeft()) {
            PendingIntent pendingIntent = buildContentIntent();

            service.stopForeground(true);

            notification = buildNotification(R.string.str_title_saved_failed_notification, R.mipmap.ic_launch)
                    .setContentText(service.getString(R.string.str_description_saved_failed_notification))
                    .setContentIntent(pendingIntent)
                    .build();
        } else {
            service.stopForeground(false);
        }

        return notification;
    }

    public Notification buildSyncNotification() {
        Notification notification;
        PendingIntent contentIntent = buildContentIntent();
        PendingIntent stopIntent = buildStopIntent();

        if (!isChangeIconToLeft()) {
            // Ongoing, with the stop intent as delete intent; the foreground call below uses id 2,
            // kept apart from the recording id 1.
            notification = buildNotification(R.string.str_sync_watch, android.R.drawable.ic_popup_sync)
                    .setDeleteIntent(stopIntent)
                    .setOngoing(true)
                    .setContentIntent(contentIntent)
                    .build();
        } else {
            notification = buildNotification(R.string.str_title_syncing_notification, android.R.drawable.ic_lock_idle_alarm)
                    .setDeleteIntent(stopIntent)
                    .setOngoing(true)
                    .setContentIntent(contentIntent)
                    .build();
        }

        service.startForeground(2, notification);

        return notification;
    }

    @Override
    public void resumeRecNotification(long elapsed) {
        Notification notification = buildRecordingNotification(elapsed);

        postNotification(notification, 1);
    }

    public Notification buildPausedNotification(long elapsed) {
        Notification notification;
        PendingIntent contentIntent = buildContentIntent();
        PendingIntent stopIntent = buildStopIntent();
        long startTime = System.currentTimeMillis() - elapsed;

        // With the chronometer off, when is shown as a time rather than a running counter, and the
        // pause action is replaced by resume.
        if (!isChangeIconToLeft()) {
            notification = buildNotification(R.string.str_title_on_pause_notification, R.drawable.action_rec,
                    buildStopAction(),
                    buildResumeAction())
                    .setDeleteIntent(stopIntent)
                    .setUsesChronometer(false)
                    .setWhen(startTime)
                    .setOngoing(true)
                    .setContentIntent(contentIntent)
                    .build();
        } else {
            notification = buildNotification(R.string.str_recording_left, android.R.drawable.ic_lock_idle_alarm)
                    .setDeleteIntent(stopIntent)
                    .setUsesChronometer(false)
                    .setWhen(startTime)
                    .setOngoing(true)
                    .setContentIntent(contentIntent)
                    .build();
        }

        service.startForeground(1, notification);

        return notification;
    }

    @Override
    public void cancelNotification(int id) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(service);
        notificationManager.cancel(id);
    }

    @Override
    public void startSyncRecNotification() {
        Notification notification = buildSyncNotification();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(service);

        if (notification != null) {
            notificationManager.notify(2, notification);
        }
    }

    public NotificationCompat.Action buildPauseAction() {
        // Pause, resume and stop all use request code 0 but different actions, so each resolves to
        // its own PendingIntent for PhoneRecorderService.
        Intent intent = new Intent("com.zensatia.dictaphone.ACTION_PAUSE_REC", null, service, PhoneRecorderService.class);
        PendingIntent pendingIntent = PendingIntent.getService(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.ic_pause,
                service.getString(R.string.str_pause), pendingIntent);

        return action;
    }

    public NotificationCompat.Action buildResumeAction() {
        Intent intent = new Intent("com.zensatia.dictaphone.ACTION_RESUME_REC", null, service, PhoneRecorderService.class);
        PendingIntent pendingIntent = PendingIntent.getService(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.ic_rec,
                service.getString(R.string.str_resume), pendingIntent);

        return action;
    }

    public PendingIntent buildStopIntent() {
        Intent intent = new Intent("com.zensatia.dictaphone.ACTION_STOP_REC", null, service, PhoneRecorderService.class);
        PendingIntent pendingIntent = PendingIntent.getService(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }

    public NotificationCompat.Action buildStopAction() {
        PendingIntent pendingIntent = buildStopIntent();
        NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.ic_stop,
                service.getString(R.string.str_stop), pendingIntent);

        return action;
    }

    private void postNotification(Notification notification, int id) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(service);

        // Cancelling first removes the old notification even when the new one is null, so a null
        // notification only clears the id.
        cancelNotification(id);
        if (notification != null) {
            notificationManager.notify(id, notification);
        }
    }
}
