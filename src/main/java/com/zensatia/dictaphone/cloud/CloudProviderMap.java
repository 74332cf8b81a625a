/*
 * Providers keyed by cloud index; uploadToAll queues the same file on every provider, each
 * uploading on its own background thread.
 */
package com.zensatia.dictaphone.cloud;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;

public class CloudProviderMap extends HashMap<Integer, CloudProvider> {

    public void uploadToAll(File file) {
        Collection<CloudProvider>clouds = this.values();
        for (CloudProvider cloud : clouds) {
            cloud.queueUpload(file);
        }

    }
}
