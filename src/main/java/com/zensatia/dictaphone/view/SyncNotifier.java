package com.zensatia.dictaphone.view;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.ac;
import android.support.v4.app.al;

import com.zensatia.audiorecorder.AppSettings;
import com.zensatia.dictaphone.MainActivity;
import com.zensatia.dictaphone.R;

/**
 * Posts under id 3, the same id used for the foreground notification. Cancelling and stopping
 * foreground therefore remove the same entry.
 */
public class SyncNotifier {

    private final int intentFlags;
    private Service service;

    public SyncNotifier(Service service) {
        this.intentFlags = 608174080;
        this.service = service;
    }

    private ac.d_2 buildNotification(int styledTextId, int iconId, ac.a_2... actions) {

        // The bitmap is decoded from resources on every build.
        Bitmap bigIcon = BitmapFactory.decodeResource(service.getResources(), R.drawable.btn_cloud_sync);

        ac.d_2 notificationBuilder = new ac.d_2(service)
                .a(iconId)
                .a(bigIcon)
                .b(service.getString(styledTextId))
                .a(service.getString(R.string.app_name))
                .d(true);

        for (ac.a_2 action : actions) {
            notificationBuilder.a(action);
        }
        return notificationBuilder;
    }

    private void showNotification(Notification notification) {
        al notificationMgr = al.a(service);
        // Any notification with id 3 is cancelled before posting. A null notification leaves none
        // shown.
        cancelNotification();
        if (notification != null) {
            notificationMgr.a(3, notification);
        }
    }

    public void stopForeground() {
        // true removes the foreground notification, and cancelNotification then clears id 3 if it
        // was posted separately.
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
        if (!hasSyncLeft()) {
            int org = R.string.str_sync_cloud;
            int drawable;
            // 0 selects ic_dropbox, and any other value selects ic_gdrive.
            if (cloudType == 0) {
                drawable = R.drawable.ic_dropbox;
            } else {
                drawable = R.drawable.ic_gdrive;
            }
            notification = buildNotification(org, drawable)
                    .b(true)
                    .a(contentIntent).a();
        } else {
            notification = buildNotification(R.string.str_sync_cloud_left, android.R.drawable.ic_lock_idle_alarm)
                    .b(true)
                    .a(contentIntent).a();
        }

        // Creating the notification also puts the service in the foreground under id 3.
        service.startForeground(3, notification);

        return notification;
    }

    public boolean hasSyncLeft() {
        return AppSettings.getInstance(service).isChangeIconToLeft();
    }

    public PendingIntent createContentIntent() {
        Intent i = new Intent(service, MainActivity.class);
        i.addFlags(intentFlags);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates it on each
        // call.
        return PendingIntent.getActivity(service, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void cancelNotification() {
        al.a(service).a(3);
    }
}
