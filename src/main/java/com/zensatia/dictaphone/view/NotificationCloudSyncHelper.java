/*
 * Shows an ongoing notification while a cloud sync runs, keeping the hosting Service in the
 * foreground until the sync ends. startCloudSyncNotification builds the notification, which also
 * calls startForeground, and then posts it. stopCloudSyncNotification leaves the foreground and
 * cancels the notification. startForeground, notify and cancel all use id 3, so each call acts on
 * the same single notification. Tapping it opens MainActivity.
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

import com.zensatia.dictaphone.MainActivity;
import com.zensatia.wear.service.R;
import com.zensatia.wear.service.utils.StorageSettings;

public class NotificationCloudSyncHelper {

    /**
     * CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of stacking a new one
     * over it.
     */
    private final int flagActivity = 	Intent.FLAG_ACTIVITY_SINGLE_TOP |
            Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
    /**
     * The Service supplies resources and settings, and its startForeground and stopForeground are
     * called here.
     */
    private Service mContext;

    public NotificationCloudSyncHelper(Service context){
        mContext = context;
    }

    public void startCloudSyncNotification(int cloudType){
        Notification n = buildNotificationCloudSyncing(cloudType);
        sendNotification(n);
    }

    /**
     * stopForeground(true) already removes the notification; cancelCountdown also cancels id 3
     * through the manager.
     */
    public void stopCloudSyncNotification() {
        mContext.stopForeground(true);
        cancelCountdown();
    }


    /**
     * Has a side effect beyond building: it calls startForeground with the result, so calling it
     * alone already shows the notification.
     */
    public Notification buildNotificationCloudSyncing(int cloudType){

        PendingIntent pOpenApp = getOpenAppIntent();

        Notification n;

        // When the user setting is on, the cloud type is ignored and a different text with a
        // system alarm icon is used.
        if(!isChangeIconToLeft()){
            int drawable;
            // 0 picks one cloud icon, and any other value picks the other.
            if(cloudType== 0)
                drawable = R.drawable.google_drive_icon;
            else
                drawable = R.drawable.dropbox_icon;

            n = getNotificationBuilder(R.string.str_sync_cloud, drawable)
                    .setOngoing(true)
                    .setContentIntent(pOpenApp)
                    .build();
        }else{
            n = getNotificationBuilder(R.string.str_sync_cloud_left, android.R.drawable.ic_lock_idle_alarm)
                    .setOngoing(true)
                    .setContentIntent(pOpenApp)
                    .build();
        }

        mContext.startForeground(3, n);

        return n;
    }

    public boolean isChangeIconToLeft(){
        StorageSettings ss = StorageSettings.getInstance(mContext);
        return ss.getChangeIconToLeft();
    }

    /**
     * The actions varargs may be empty, as in every call shown, which adds no buttons.
     * setLocalOnly keeps the notification from being bridged to other devices.
     */
    private NotificationCompat.Builder getNotificationBuilder(int textId, int drawableIcon, NotificationCompat.Action... actions) {
        Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(drawableIcon)
                .setLargeIcon(bm)
                .setContentText(mContext.getString(textId))
                .setContentTitle(mContext.getString(R.string.app_name))
                .setLocalOnly(true);
        for (NotificationCompat.Action a : actions) {
            builder.addAction(a);
        }
        return builder;
    }

    public PendingIntent getOpenAppIntent(){
        Intent openAppIntent = new Intent(mContext, MainActivity.class);
        openAppIntent.addFlags(flagActivity);
        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and refreshes its
        // extras instead of making a new one each time.
        PendingIntent pOpenApp = PendingIntent.getActivity(mContext, 0, openAppIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        return pOpenApp;
    }

    /**
     * The old notification with the same id is cancelled before the new one is posted, and a null
     * notification only cancels.
     */
    private void sendNotification(Notification notification){
        NotificationManagerCompat notifyMgr = NotificationManagerCompat.from(mContext);
        cancelCountdown();
        if(notification!=null)
            notifyMgr.notify(3, notification);
    }

    public void cancelCountdown(){
        // Gets an instance of the NotificationManager service
        NotificationManagerCompat notifyMgr = NotificationManagerCompat.from(mContext);
        notifyMgr.cancel(3);
    }

}
