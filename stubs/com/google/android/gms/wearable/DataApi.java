// Stand-in for com.google.android.gms.wearable.DataApi (Play services wearable, GoogleApiClient
// generation): puts data items; the other device's running listener services get onDataChanged.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Puts the item in process via DataLayer. The returned result is already complete and always
 * succeeds, unlike Play services.
 */
public final class DataApi {

    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public static final class DataItemResult implements Result {
        private final Status status;
        private final DataItem dataItem;

        DataItemResult(Status status, DataItem dataItem) {
            this.status = status;
            this.dataItem = dataItem;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DataItem getDataItem() {
            return dataItem;
        }
    }

    DataApi() {
    }

    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        DataItem item = DataLayer.putDataItem(client.getContext(), request);
        return new PendingResult<>(new DataItemResult(Status.RESULT_SUCCESS, item));
    }
}
