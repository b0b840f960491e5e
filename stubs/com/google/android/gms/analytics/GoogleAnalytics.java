// Stand-in for Google Analytics (an analytics service, cannot run here): trackers log their hits,
// and the app's opt-out silences them.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private boolean appOptOut;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker(this);
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    boolean getAppOptOut() {
        return appOptOut;
    }
}
