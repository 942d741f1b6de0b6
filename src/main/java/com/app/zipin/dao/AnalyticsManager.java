/*
 * Keeps one process-wide tracker, created lazily on the first getInstance call, and sends a screen
 * view for each trackScreen call. Both methods are synchronized, so only one instance is ever
 * built.
 */
package com.app.zipin.dao;

import android.content.Context;

import com.app.zipin.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Process-wide sender of screen views through one tracker built from R.xml.app_tracker; safe to
 * call from any thread.
 */
public class AnalyticsManager {
    private static AnalyticsManager instance;

    private Tracker tracker;

    private AnalyticsManager(Context context) {
        tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.app_tracker);
    }

    public static synchronized AnalyticsManager getInstance(Context context) {
        if (instance == null) {
            // Keeping the application context stops the singleton from holding on to the first
            // activity that asked for it.
            instance = new AnalyticsManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void trackScreen(String screenName) {
        // The screen name stays set on the tracker; synchronizing this method keeps another thread
        // from changing it between the set and the send.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
