/*
 * Performs cloud uploads on a private HandlerThread in the style of IntentService: each start
 * intent becomes a Message and is handled one at a time, then stopSelf(startId) ends the service
 * once no newer start is pending. For each intent, the worker announces the start through the
 * notifier and a local broadcast. It then decides from the cloud's sync policy, Wi-Fi and charging
 * state whether to upload, and collects the record files (all records, or those matching the
 * cloud's tag filter) for the Dropbox or Google Drive provider. currentCloudIndex is set on the
 * worker thread and read by bound clients through LocalBinder. The Google API client is built
 * lazily, kept across intents, and disconnected in onDestroy along with quitting the looper.
 */
package com.zensatia.dictaphone.cloud;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.plus.Plus;
import com.zensatia.audiorecorder.AppSettings;
import com.zensatia.audiorecorder.Logger;
import com.zensatia.dictaphone.MyApplication;
import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.CloudData;
import com.zensatia.dictaphone.db.realm.Record;
import com.zensatia.dictaphone.db.realm.Tag;
import com.zensatia.dictaphone.view.SyncNotifier;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;

public class SyncCloudService extends Service {

    /**
     * Selects the start mode that onStartCommand returns.
     */
    private boolean redeliverIntent;
    private volatile ServiceHandler serviceHandler;
    private volatile Looper looper;
    private String serviceName;

    private final IBinder binder = new LocalBinder();
    private SyncNotifier syncNotifier;
    /**
     * -1 means no sync is in progress; it is set only for the duration of handleSyncIntent.
     */
    private volatile int currentCloudIndex = -1;
    private int notificationId = 42;
    private GoogleApiClient googleApiClient;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The system creates the service through this constructor, which leaves serviceName null, so
     * the worker thread is named "IntentService[null]".
     */
    public SyncCloudService() {
    }

    public SyncCloudService(String name) {
        serviceName = name;
    }

    private void uploadRecords(int cloudIndex, String cloudType) {

        // Stays true for an index other than 0 or 1; in that case no provider branch below matches
        // and nothing is uploaded.
        boolean cloudReady = true;

        // cloud index 0 is Dropbox, 1 is Google Drive
        if (cloudIndex == 0){
            cloudReady = isDropboxLinked();
        } else if (cloudIndex == 1){
            cloudReady = connectDrive();
        }

        if (cloudReady) {
            Realm realm = DBHelper.getRealm(this);

            String storage = AppSettings.getInstance(this).getPlayStorage();
            ArrayList<File> files = new ArrayList<>();
            RealmResults<Record> records = null;

            // Decides whether every record is uploaded or only records carrying the cloud's tags.
            boolean isAll = AppSettings.getInstance(this).isCloudTagAll(cloudIndex);

            if (isAll){
                records = realm.where(Record.class).findAll();
            } else {
                // The CloudData row is looked up by the cloud type string, e.g. "dropbox" for
                // index 0 when started by PowerConnectReceiver.
                CloudData cloudData = realm.where(CloudData.class).equalTo("name", cloudType).findFirst();
                if (cloudData != null){
                    RealmList<Tag> filter = cloudData.getTags();

                    // With no CloudData row or an empty tag list, records stays null and the
                    // provider is given an empty file list.
                    if (filter.size() > 0){
                        RealmQuery<Record> query = realm.where(Record.class);

                        for (int index=0; index<filter.size(); index++) {
                            // Builds a chain of tag matches joined by OR; for tags [a, b] it
                            // becomes tags.name == a OR tags.name == b, with no or() after the
                            // last term.
                            query = query.equalTo("tags.name", filter.get(index).getName());

                            if (index < (filter.size()-1)){
                                query.or();
                            }
                        }

                        records = query.findAll();
                    }
                }
            }

            if (records != null) {
                for (int i = 0; i < records.size(); i++){
                    String name  = records.get(i).getName();
                    // Each record's file is expected in the play storage directory under the
                    // record's name.
                    files.add(new File(storage, name));
                }
            }

            if (cloudIndex == 0){
                // The provider comes from the application, and Dropbox is skipped when the
                // application has none for index 0.
                DropboxProvider dropboxProvider = (DropboxProvider) ((MyApplication) getApplication()).getCloud(0);
                if (dropboxProvider != null){
                    dropboxProvider.upload(files);
                }
            } else if (1 == cloudIndex){
                GoogleDriveProvider.uploadAll(files, googleApiClient);
            }

            // Closed only on the ready path, because the Realm is opened only on that path.
            realm.close();
        }

    }

    /**
     * Policies 2 and 3 need Wi-Fi enabled and connected and a logged-in cloud, and policy 3 also
     * needs USB or AC power. Policy 1 uploads with no network or login check here. Any other
     * policy uploads only when isSyncNow is true; for example, policy 0 from PowerConnectReceiver
     * (isSyncNow false) uploads nothing.
     */
    private void scheduleSync(int cloudIndex, String cloudType, boolean isSyncNow){
        AppSettings appSettings = AppSettings.getInstance(this);
        int syncPolicy = appSettings.getCloudSyncType(cloudIndex);

        // sync type 2: whenever on Wi-Fi, sync type 3: on Wi-Fi while charging
        if (syncPolicy == 2 || syncPolicy == 3) {

            WifiManager wifiManager =
                    (WifiManager) getSystemService(WIFI_SERVICE);

            if (wifiManager.isWifiEnabled()){
                NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                if (info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED){
                    if (appSettings.isCloudLogin(cloudIndex)) {
                        if (syncPolicy == 2){

                            uploadRecords(cloudIndex, cloudType);

                        } else if (isPluggedIn()){

                            uploadRecords(cloudIndex, cloudType);

                        }
                    }
                }
            }

        } else if (syncPolicy == 1){
            uploadRecords(cloudIndex, cloudType);
        } else if (isSyncNow){
            uploadRecords(cloudIndex, cloudType);
        }
    }

    /**
     * Builds the client with both Drive and Plus APIs and the file and app-folder scopes, and
     * reports readiness as the result of the connect attempt.
     */
    private boolean connectDrive(){
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addApi(Plus.API)
                    .addScope(Drive.SCOPE_APPFOLDER).build();
        }

        // Blocks, which is allowed only because this runs on the handler thread. The client is
        // built once and reused across intents, and disconnected in onDestroy.
        ConnectionResult result = googleApiClient.blockingConnect();

        return result.isSuccess();
    }

    protected void handleSyncIntent(Intent intent) {
        // A missing index extra gives -1, which matches no cloud in uploadRecords.
        int cloudIndex = intent.getIntExtra("extra_cloud_index", -1);
        String cloudType = intent.getStringExtra("extra_cloud_type");
        boolean isSyncNow = intent.getBooleanExtra("extra_sync_now", false);

        currentCloudIndex = cloudIndex;
        // The start notification and broadcast go out before any policy check, so clients see a
        // start/stop pair even when nothing is uploaded.
        syncNotifier.startSync(cloudIndex);

        Intent intentStart = new Intent("com.zensatia.dictaphone.ACTION_START_CLOUD_SYNC");
        intentStart.putExtra("extra_cloud_index", cloudIndex);
        localBroadcastManager.sendBroadcast(intentStart);

        scheduleSync(cloudIndex, cloudType, isSyncNow);

        // Sent after scheduleSync returns, which may be after a long blocking connect and upload.
        Intent intentStop = new Intent("com.zensatia.dictaphone.ACTION_STOP_CLOUD_SYNC");
        intentStop.putExtra("extra_cloud_index", cloudIndex);
        localBroadcastManager.sendBroadcast(intentStop);

        syncNotifier.stopForeground();

        currentCloudIndex = -1;
    }

    /**
     * Any stored access token counts as linked, including an empty one.
     */
    public boolean isDropboxLinked() {
        SharedPreferences prefs = getSharedPreferences("dropbox", Context.MODE_PRIVATE);
        String token = prefs.getString("access-token", null);
        if (token == null) return false;

        return true;
    }

    public int getCurrentCloudIndex() {
        return currentCloudIndex;
    }

    public void stopNotification (){
        stopForeground(true);
        // Cancels the notification by id as well as leaving the foreground state.
        NotificationManagerCompat.from(this).cancel(notificationId);
    }

    /**
     * Same rule as SyncStarter.isCharging: only AC or USB power counts as plugged in.
     */
    public boolean isPluggedIn(){
        Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = -1;
        if (intent != null) {
            plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        }
        return plugged == BatteryManager.BATTERY_PLUGGED_AC ||
                plugged == BatteryManager.BATTERY_PLUGGED_USB;
    }

    /**
     * Lets a bound client reach this instance directly, for example to poll getCurrentCloudIndex.
     */
    public class LocalBinder extends Binder {
        public SyncCloudService getService() {
            return SyncCloudService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uploads run on this thread, which lets connectDrive block without stalling the main
        // thread.
        HandlerThread thread = new HandlerThread("IntentService[" + serviceName + "]");
        thread.start();

        looper = thread.getLooper();
        serviceHandler = new ServiceHandler(looper);
        syncNotifier = new SyncNotifier(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the worker looper; stopSelf with this message's startId stops the service only
         * if no newer start request has arrived.
         */
        @Override
        public void handleMessage(Message msg) {
            handleSyncIntent((Intent) msg.obj);
            stopSelf(msg.arg1);
            Logger.debug("STOP SELFFFFFF");
        }
    }

    @Override
    public void onDestroy() {
        // Quitting discards any intents still queued on the worker.
        looper.quit();
        stopNotification();
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }

        currentCloudIndex = -1;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Hands the intent and its startId to the worker; the actual work happens in
        // handleMessage.
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        serviceHandler.sendMessage(msg);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        return redeliverIntent ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }
}
