package com.zensatia.dictaphone;

import android.app.Application;

import com.zensatia.dictaphone.cloud.CloudProvider;
import com.zensatia.dictaphone.cloud.CloudProviderMap;

/**
 * The app's Application: what was bought in this run and the clouds the user has linked, keyed by
 * cloud index (0 Dropbox, 1 Google Drive).
 */
public class MyApplication extends Application {
    private boolean premium;
    private boolean subscribed;
    private final CloudProviderMap clouds = new CloudProviderMap();

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public CloudProviderMap getCloudProviderMap() {
        return clouds;
    }

    public CloudProvider getCloud(int index) {
        return clouds.get(index);
    }

    public void addCloud(int index, CloudProvider cloud) {
        clouds.put(index, cloud);
    }

    public void removeCloud(int index) {
        clouds.remove(index);
    }
}
