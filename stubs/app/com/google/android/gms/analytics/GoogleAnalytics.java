// Stand-in for the analytics SDK (an analytics service, not rebuilt here): makes trackers that
// write their hits to the log.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static GoogleAnalytics getInstance(Context context) {
        // New each call; the SDK returns one shared instance.
        return new GoogleAnalytics(context.getApplicationContext());
    }

    /** The logger; this stand-in is its own. */
    public GoogleAnalytics g() {
        return this;
    }

    /** Log level: the stand-in logs every hit whatever the level. */
    public void a(int logLevel) {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public Tracker newTracker(int configResId) {
        return new Tracker(context.getResources().getResourceEntryName(configResId));
    }
}
