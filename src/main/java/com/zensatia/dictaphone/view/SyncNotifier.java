/*
 * Builds and posts the ongoing notification shown while cloud sync runs and ties it to the
 * service's foreground state. Every call uses notification id 3. createSyncNotification builds the
 * notification and puts the service in the foreground with it, and startSync then reposts it
 * through showNotification. stopForeground and cancelNotification remove it. Tapping the
 * notification opens MainActivity through the content intent.
 */
package com.zensatia.dictaphone.view;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.zensatia.audiorecorder.AppSettings;
import com.zensatia.dictaphone.MainActivity;
import com.zensatia.dictaphone.R;

public class SyncNotifier {

    private final int intentFlags;
    private Service service;

    public SyncNotifier(Service service) {
        // Reuses an existing MainActivity instance and clears the activities above it instead of
        // stacking a new one.
        this.intentFlags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
        this.service = service;
    }

    private NotificationCompat.Builder buildNotification(int styledTextId, int iconId, NotificationCompat.Action... actions) {

        Bitmap bigIcon = BitmapFactory.decodeResource(service.getResources(), R.drawable.btn_cloud_sync);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service)
                .setSmallIcon(iconId)
                .setLargeIcon(bigIcon)
                .setContentText(service.getString(styledTextId))
                .setContentTitle(service.getString(R.string.app_name))
                .setLocalOnly(true);

        for (NotificationCompat.Action action : actions) {
            notificationBuilder.addAction(action);
        }
        return notificationBuilder;
    }

    private void showNotification(Notification notification) {
        NotificationManagerCompat notificationMgr = NotificationManagerCompat.from(service);
        // Cancels any earlier id-3 notification first so the new one replaces it; a null
        // notification only clears it.
        cancelNotification();
        if (notification != null) {
            notificationMgr.notify(3, notification);
        }
    }

    public void stopForeground() {
        service.stopForeground(true);
        cancelNotification();
    }

    public void startSync(int cloudType) {
        Notification notification = createSyncNotification(cloudType);
        showNotification(notification);
    }

    public Notification createSyncNotification(int cloudType) {
        PendingIntent contentIntent = createContentIntent();

        Notification notification;
        // isChangeIconToLeft chooses the text and the icon. When it is false, cloud type 0 picks
        // ic_dropbox and any other value picks ic_gdrive. When it is true, a fixed alarm icon and
        // the str_sync_cloud_left text are used.
        if (!hasSyncLeft()) {
            int textId = R.string.str_sync_cloud;
            int drawable;
            if (cloudType == 0) {
                drawable = R.drawable.ic_dropbox;
            } else {
                drawable = R.drawable.ic_gdrive;
            }
            notification = buildNotification(textId, drawable)
                    .setOngoing(true)
                    .setContentIntent(contentIntent).build();
        } else {
            notification = buildNotification(R.string.str_sync_cloud_left, android.R.drawable.ic_lock_idle_alarm)
                    .setOngoing(true)
                    .setContentIntent(contentIntent).build();
        }

        // Calling this method also puts the service in the foreground, even when a caller only
        // wants the returned notification.
        service.startForeground(3, notification);

        return notification;
    }

    public boolean hasSyncLeft() {
        return AppSettings.getInstance(service).isChangeIconToLeft();
    }

    public PendingIntent createContentIntent() {
        Intent i = new Intent(service, MainActivity.class);
        i.addFlags(intentFlags);
        // Request code 0 with FLAG_UPDATE_CURRENT updates one shared pending intent instead of
        // creating a new one on each call.
        return PendingIntent.getActivity(service, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void cancelNotification() {
        NotificationManagerCompat.from(service).cancel(3);
    }
}
