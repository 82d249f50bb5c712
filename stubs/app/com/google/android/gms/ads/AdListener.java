// Stand-in for the Mobile Ads SDK (an ad service, not rebuilt here): the ad events the app hears.
package com.google.android.gms.ads;

public abstract class AdListener {

    /** The ad has loaded. */
    public void a() {
    }

    /** The ad was closed. */
    public void c() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
