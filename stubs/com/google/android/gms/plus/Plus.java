// Stand-in for com.google.android.gms.plus.Plus (Play services Google+, retired by Google): the API
// a GoogleApiClient is built with and the account API used at sign-out.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public final class Plus {
    public static final Api API = new Api("Plus.API");
    public static final Account AccountApi = new Account();

    private Plus() {
    }
}
