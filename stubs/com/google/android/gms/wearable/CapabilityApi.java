// Stand-in for com.google.android.gms.wearable.CapabilityApi (Play services wearable,
// GoogleApiClient generation). The phone and the watch are one APK here, so both declare the
// capabilities of the string-array resource "android_wear_capabilities"; a capability's nodes
// are the other device when it declares it (FILTER_REACHABLE: only while connected).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * getCapability computes its result from DataLayer when called, rather than fetching it in the
 * background as the Wearable API does.
 */
public final class CapabilityApi {
    public static final int FILTER_ALL = 0;
    public static final int FILTER_REACHABLE = 1;

    public interface CapabilityListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }

    public static final class GetCapabilityResult implements Result {
        private final CapabilityInfo capability;

        GetCapabilityResult(CapabilityInfo capability) {
            this.capability = capability;
        }

        @Override
        public Status getStatus() {
            // Always success here, whereas a Wearable API result can carry a failure status.
            return Status.RESULT_SUCCESS;
        }

        public CapabilityInfo getCapability() {
            return capability;
        }
    }

    CapabilityApi() {
    }

    public PendingResult<GetCapabilityResult> getCapability(GoogleApiClient client, String capability,
                                                            int nodeFilter) {
        return new PendingResult<>(new GetCapabilityResult(
                DataLayer.capability(client.getContext(), capability, nodeFilter)));
    }

    public PendingResult<Status> addCapabilityListener(GoogleApiClient client, CapabilityListener listener,
                                                       String capability) {
        DataLayer.addCapabilityListener(client.getContext(), listener, capability);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeCapabilityListener(GoogleApiClient client, CapabilityListener listener,
                                                          String capability) {
        DataLayer.removeCapabilityListener(client.getContext(), listener, capability);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }
}
