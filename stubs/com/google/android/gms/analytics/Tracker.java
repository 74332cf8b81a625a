// Stand-in for Google Analytics for Android (com.google.android.gms.analytics.Tracker): a hit
// sent here goes to its GoogleAnalytics stand-in's in-memory list instead of a server.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final String trackingId;
    private String screenName;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    /**
     * The screen name ("&cd") added to every later hit of this tracker; null stops adding it.
     */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Records a copy of the hit with this tracker's id and current screen name added.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>();
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        hit.putAll(params);
        hit.put("&tid", trackingId);
        analytics.record(hit);
    }
}
