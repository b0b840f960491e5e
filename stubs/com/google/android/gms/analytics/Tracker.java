// Stand-in for Google Analytics' Tracker (an analytics service, cannot run here): a hit is logged
// unless the app opted out.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;

    Tracker(GoogleAnalytics analytics) {
        this.analytics = analytics;
    }

    public void send(Map<String, String> hit) {
        if (!analytics.getAppOptOut()) {
            Log.i("GoogleAnalytics", "hit: " + hit);
        }
    }
}
