// Stand-in for Google Analytics for Android (com.google.android.gms.analytics.GoogleAnalytics),
// whose real backend is a server. This one sends nothing: it keeps every hit and activity report
// in memory, in order, for tests to read.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final List<Map<String, String>> hits = new ArrayList<>();
    private final List<String> activityReports = new ArrayList<>();

    GoogleAnalytics() {
    }

    /**
     * One instance per process; the context is not kept.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    /**
     * Recorded as "start:" plus the activity's simple class name.
     */
    public synchronized void reportActivityStart(Activity activity) {
        activityReports.add("start:" + activity.getClass().getSimpleName());
    }

    /**
     * Recorded as "stop:" plus the activity's simple class name.
     */
    public synchronized void reportActivityStop(Activity activity) {
        activityReports.add("stop:" + activity.getClass().getSimpleName());
    }

    synchronized void record(Map<String, String> hit) {
        hits.add(hit);
    }

    /**
     * Copy of the hits sent by all trackers, oldest first. Each is a map of Measurement Protocol
     * parameters: "&t" hit type ("event" or "screenview"), "&tid" tracking id, "&ec" category,
     * "&ea" action, "&el" label, "&ev" value, "&cd" screen name; absent values are left out.
     */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }

    /**
     * Copy of the activity reports, oldest first, e.g. "start:MainActivity".
     */
    public synchronized List<String> getActivityReports() {
        return new ArrayList<>(activityReports);
    }

    /**
     * Forgets the recorded hits and activity reports.
     */
    public synchronized void clear() {
        hits.clear();
        activityReports.clear();
    }
}
