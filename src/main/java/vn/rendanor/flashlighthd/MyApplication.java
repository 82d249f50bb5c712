/*
 * Application-wide setup: on startup it loosens the StrictMode thread policy. It also creates one
 * analytics Tracker per TrackerId on first request and caches it in a map; BaseActivity asks for
 * APP_TRACKER in its onCreate.
 */
package vn.rendanor.flashlighthd;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class MyApplication extends Application {

    public static int launchCount = 0;

    HashMap<TrackerId, Tracker> trackers = new HashMap<TrackerId, Tracker>();

    public enum TrackerId {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();

        // The policy is replaced only on SDK levels above 9; permitAll allows every operation on
        // the main thread.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
    }

    /**
     * Synchronized, so concurrent callers cannot build two trackers for the same id. The first
     * call for an id creates the tracker and later calls return the cached one; APP_TRACKER comes
     * from a property id string, and the other two from XML configuration resources.
     */
    synchronized public Tracker getTracker(TrackerId trackerId) {
        if (!trackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

            Tracker t;
            analytics.g().a(0);
            Log.d("chay", "analytic");
            if (trackerId == TrackerId.APP_TRACKER) {
                t = analytics.newTracker("UA-62803156-20");
            } else if (trackerId == TrackerId.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else {
                t = analytics.newTracker(R.xml.ecommerce_tracker);
            }
            t.c(true);
            trackers.put(trackerId, t);
        }
        return trackers.get(trackerId);
    }

}
