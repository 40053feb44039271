// Stand-in for Google Analytics v4 (the registry serves the package without its -impl parts): an
// analytics service is not rebuilt here. It hands out trackers that keep their hits in memory.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Logger logger = new Logger();
    private int localDispatchPeriod;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        localDispatchPeriod = seconds;
    }

    public Logger getLogger() {
        return logger;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
