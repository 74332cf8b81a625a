// Stand-in for com.google.android.gms.wearable.PutDataRequest (Play services wearable): path and
// bytes of a data item to put.
package com.google.android.gms.wearable;

import android.net.Uri;

/**
 * Not Parcelable, unlike the Play services PutDataRequest, and it holds no assets.
 */
public class PutDataRequest {
    private final Uri uri;
    private byte[] data;

    private PutDataRequest(Uri uri) {
        this.uri = uri;
    }

    public static PutDataRequest create(String path) {
        if (path == null || !path.startsWith("/") || path.startsWith("//")) {
            throw new IllegalArgumentException("An item's path must start with a single / : " + path);
        }
        return new PutDataRequest(new Uri.Builder().scheme("wear").path(path).build());
    }

    public Uri getUri() {
        return uri;
    }

    public byte[] getData() {
        return data;
    }

    public PutDataRequest setData(byte[] data) {
        this.data = data;
        return this;
    }
}
