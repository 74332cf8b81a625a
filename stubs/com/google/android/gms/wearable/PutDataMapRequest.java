// Stand-in for com.google.android.gms.wearable.PutDataMapRequest (Play services wearable): a
// PutDataRequest whose bytes are written from a DataMap.
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataMapRequest {
    private final PutDataRequest request;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(PutDataRequest request) {
        this.request = request;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(PutDataRequest.create(path));
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public Uri getUri() {
        return request.getUri();
    }

    public PutDataRequest asPutDataRequest() {
        return request.setData(dataMap.toByteArray());
    }
}
