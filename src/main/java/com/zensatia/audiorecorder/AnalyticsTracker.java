package com.zensatia.audiorecorder;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.EnumMap;
import java.util.Map;

/**
 * The app's usage analytics: events, screen views and activity starts/stops, sent through Google
 * Analytics on the app tracker. One instance per process.
 */
public class AnalyticsTracker {
    /**
     * Analytics property id. No property ships with the source, so hits carry an empty id.
     */
    private static final String TRACKING_ID = "";

    private static AnalyticsTracker instance;

    /**
     * The context given first, kept only until the analytics instance is made from its
     * application context. It may come from an activity not yet attached (a field initializer),
     * so nothing is asked of it before the first hit.
     */
    private Context context;
    private GoogleAnalytics analytics;
    private final Map<TrackerType, Tracker> trackers = new EnumMap<>(TrackerType.class);

    private AnalyticsTracker(Context context) {
        this.context = context;
    }

    /**
     * The first non-null context is the one used; a null one (a detached fragment's activity)
     * only delays the analytics until a later call brings a context.
     */
    public static synchronized AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker(context);
        } else if (context != null) {
            instance.setContext(context);
        }
        return instance;
    }

    /**
     * An event; label may be null. Analytics never stops the app: without any context yet, the
     * hit is dropped, as are those of the methods below.
     */
    public void sendEvent(String category, String action, String label) {
        Tracker tracker = getTracker(TrackerType.APP_TRACKER);
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .build());
        }
    }

    /**
     * An event with a numeric value; label may be null.
     */
    public void sendEventWithValue(String category, String action, String label, long value) {
        Tracker tracker = getTracker(TrackerType.APP_TRACKER);
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value)
                    .build());
        }
    }

    /**
     * A screen view; the name stays on the tracker for the hits that follow.
     */
    public void sendScreenView(String screenName) {
        Tracker tracker = getTracker(TrackerType.APP_TRACKER);
        if (tracker != null) {
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public void reportActivityStart(Activity activity) {
        GoogleAnalytics analytics = getAnalytics();
        if (analytics != null) {
            analytics.reportActivityStart(activity);
        }
    }

    public void reportActivityStop(Activity activity) {
        GoogleAnalytics analytics = getAnalytics();
        if (analytics != null) {
            analytics.reportActivityStop(activity);
        }
    }

    private synchronized void setContext(Context context) {
        if (analytics == null && this.context == null) {
            this.context = context;
        }
    }

    /**
     * Null while no context has been given.
     */
    private synchronized GoogleAnalytics getAnalytics() {
        if (analytics == null && context != null) {
            Context appContext = context.getApplicationContext();
            analytics = GoogleAnalytics.getInstance(appContext != null ? appContext : context);
            context = null;
        }
        return analytics;
    }

    private synchronized Tracker getTracker(TrackerType type) {
        Tracker tracker = trackers.get(type);
        if (tracker == null) {
            GoogleAnalytics analytics = getAnalytics();
            if (analytics == null) {
                return null;
            }
            tracker = analytics.newTracker(TRACKING_ID);
            trackers.put(type, tracker);
        }
        return tracker;
    }
}
