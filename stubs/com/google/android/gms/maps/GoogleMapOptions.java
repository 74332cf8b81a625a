// Stand-in for com.google.android.gms.maps.GoogleMapOptions (Play services maps): options of a
// new map. The stand-in map looks the same in lite mode.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    private boolean liteMode;
    private boolean mapToolbarEnabled = true;

    public GoogleMapOptions liteMode(boolean enabled) {
        liteMode = enabled;
        return this;
    }

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
        return this;
    }

    public boolean getLiteMode() {
        return liteMode;
    }

    public boolean getMapToolbarEnabled() {
        return mapToolbarEnabled;
    }
}
