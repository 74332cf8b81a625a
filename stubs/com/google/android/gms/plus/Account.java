// Stand-in for com.google.android.gms.plus.Account (Play services Google+): the account API. The
// stand-in signs in with no account, so clearing the default account has nothing to forget; like
// the real one it needs a connected client.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Account {
    Account() {
    }

    public void clearDefaultAccount(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient must be connected.");
        }
    }
}
