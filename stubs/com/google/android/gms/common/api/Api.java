// Stand-in for com.google.android.gms.common.api.Api (Play services base): names an API a
// GoogleApiClient is built with (Wearable.API, Drive.API, Plus.API).
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
