// Stand-in for the analytics SDK (an analytics service, not rebuilt here): sends each hit to the
// log under the tag "Tracker", with the screen set last.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /** Automatic activity tracking: nothing is tracked automatically here. */
    public void c(boolean enabled) {
    }

    /** Screen name for the hits that follow. */
    public void a(String screenName) {
        this.screenName = screenName;
    }

    /** Send. */
    public void a(Map<String, String> hit) {
        Log.i("Tracker", trackingId + " screen=" + screenName + " " + hit);
    }
}
