/*
 * Listens for Wi-Fi state, connectivity and power-connected broadcasts, and uses them to schedule
 * or cancel a delayed sync check on one static Handler. A Wi-Fi CONNECTED state or plugging in
 * power clears any pending check and posts a new SyncStarter five seconds later, so a burst of
 * broadcasts collapses into a single run. Losing Wi-Fi, or Wi-Fi being disabled, cancels the
 * pending check. When SyncStarter runs, it reads Wi-Fi and charging state again, checks each
 * cloud's login and sync policy, and starts SyncCloudService once for each cloud that is allowed
 * to sync.
 */
package com.zensatia.dictaphone.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;

import com.zensatia.audiorecorder.AppSettings;
import com.zensatia.audiorecorder.Logger;

public class PowerConnectReceiver extends BroadcastReceiver {

    /**
     * Static so that a posted SyncStarter outlives the receiver instance that posted it; the
     * no-arg constructor binds it to the looper of the thread that first initialises this class.
     */
    static Handler handler = new Handler();

    /**
     * A null token matches every callback and message, so any pending SyncStarter is dropped.
     */
    private void cancelPendingSync(){
        handler.removeCallbacksAndMessages(null);
    }

    private void handleNetworkStateChanged(NetworkInfo networkInfo, Context context){
        WifiManager wifiManager =
                (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()){
            NetworkInfo.DetailedState state = networkInfo.getDetailedState();

            Logger.debug("PowerConnectReceiver handleNetworkStateChanged " + state);

            if (state == NetworkInfo.DetailedState.CONNECTED){
                // Clearing before posting keeps at most one SyncStarter pending, and restarts the
                // 5000 ms wait on every CONNECTED broadcast.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new SyncStarter(context), 5000);
            } else {
                cancelPendingSync();
            }
        } else {
            cancelPendingSync();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("PowerConnectReceiver intent.getAction() " + intent.getAction());

        // The Wi-Fi state is read again from ConnectivityManager rather than taken from the
        // broadcast's extras.
        if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

            ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            handleNetworkStateChanged(networkInfo, context);

        } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // A connectivity change can only cancel a pending check here; it never schedules one.
            if (!networkInfo.isConnected()){
                cancelPendingSync();
            }

        } else if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
            // Scheduled without checking Wi-Fi; SyncStarter checks Wi-Fi itself when it runs, so
            // plugging in while offline starts nothing.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new SyncStarter(context), 5000);
        }
    }

    /**
     * Holds the Context that was passed to onReceive and uses it only when run fires on the
     * handler's thread.
     */
    static class SyncStarter implements  Runnable{
        private Context context;

        public SyncStarter(Context context){
            this.context = context;
        }

        private void startSync(Context context, int cloudIndex, String cloudType){
            Intent intent = new Intent(context, SyncCloudService.class);
            intent.putExtra("extra_cloud_index", cloudIndex);
            intent.putExtra("extra_cloud_type", cloudType);
            // False here, so SyncCloudService decides from the cloud's sync policy whether to
            // upload.
            intent.putExtra("extra_sync_now", false);

            context.startService(intent);
        }

        /**
         * True only when the cloud is logged in, Wi-Fi is connected, and the policy allows it; for
         * example, policy 3 while unplugged gives false, and any policy other than 2 or 3 gives
         * false.
         */
        private boolean isSyncAllowed(Context context, int cloudIndex, boolean isWifiConnected, boolean isPluggedIn){
            AppSettings appSettings = AppSettings.getInstance(context);
            if (appSettings.isCloudLogin(cloudIndex) && isWifiConnected){
                int syncPolicy = appSettings.getCloudSyncType(cloudIndex);

                // sync type 2: whenever on Wi-Fi, sync type 3: on Wi-Fi while charging
                if (syncPolicy == 2 ||
                        (syncPolicy == 3 && isPluggedIn)){
                    return true;
                }
            }

            return false;
        }

        private boolean isWifiConnected(Context context){
            WifiManager wifiManager =
                    (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            return wifiManager.isWifiEnabled() && ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                    .getDetailedState() == NetworkInfo.DetailedState.CONNECTED;
        }

        public boolean isCharging(Context context) {
            // Passing a null receiver returns the sticky battery intent without registering
            // anything.
            Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int plugged = -1;
            if (intent != null) {
                plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            }

            // Wireless charging, or a missing battery intent (plugged stays -1), counts as not
            // charging.
            return plugged == BatteryManager.BATTERY_PLUGGED_AC ||
                    plugged == BatteryManager.BATTERY_PLUGGED_USB;
        }


        @Override
        public void run() {
            // Both states are read once and used for both clouds.
            boolean isWifiConnected = isWifiConnected(context);
            boolean isPluggedIn = isCharging(context);

            // cloud index 0 is Dropbox, 1 is Google Drive
            boolean isSyncDropbox = isSyncAllowed(context, 0, isWifiConnected, isPluggedIn);
            boolean isSyncGoogle = isSyncAllowed(context, 1, isWifiConnected, isPluggedIn);

            // Each allowed cloud gets its own startService call with Dropbox first; the service
            // handles the intents one after another.
            if (isSyncDropbox){
                startSync(context, 0, "dropbox");
            }

            if (isSyncGoogle){
                startSync(context, 1, "google_drive");
            }

        }
    }
}
