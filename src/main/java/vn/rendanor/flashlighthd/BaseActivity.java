/*
 * Base screen that wires in analytics, ads and the flow for leaving the app. onCreate gets the
 * shared app tracker from MyApplication, sends a startup hit and starts loading an interstitial
 * right away. Back presses go through onBackPressed, which shows the rate dialog once and the exit
 * dialog after that. Both dialogs end by showing the interstitial or by finishing, and the
 * interstitial's listener finishes the activity from its c callback. Subclasses may call
 * setupBannerAd only after setting a layout that contains R.id.adView.
 */
package vn.rendanor.flashlighthd;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class BaseActivity extends AppCompatActivity {

    /**
     * Assigned only by setupBannerAd; requestInterstitialAd builds its own local request and
     * leaves this field untouched.
     */
    protected AdRequest adRequest;
    protected AdView bannerAd;
    /**
     * Replaced by a fresh instance on every loadInterstitial call; the dialog handlers null-check
     * it before use.
     */
    protected InterstitialAd interstitialAd;
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get tracker.
        tracker = ((MyApplication) getApplication()).getTracker(MyApplication.TrackerId.APP_TRACKER);
        tracker.c(true);
        tracker.a("StartApp");

        tracker.a(new HitBuilders.a().a());
        loadInterstitial();
    }

    @Override
    public void onBackPressed() {
        // The flag sits in a private preferences file also named "rate" and defaults to false, so
        // the first back press shows the rate dialog.
        SharedPreferences preferences = getSharedPreferences("rate", MODE_PRIVATE);
        if (!preferences.getBoolean("rate", false)) {
            showRateDialog();
            // Written with commit as soon as the dialog is shown, whichever button is pressed
            // later, so every following back press goes to showExitDialog.
            getSharedPreferences("rate", MODE_PRIVATE).edit().putBoolean("rate", true).commit();
        } else {
            showExitDialog();
        }
    }

    public void showExitDialog() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.title_dialog)).setCancelable(false).setMessage(getString(R.string.exit_app))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The interstitial is shown only when the ad object exists and its a()
                        // check passes, and the listener's c callback then finishes the activity;
                        // in every other case the activity finishes at once.
                        if (interstitialAd != null) {
                            if (interstitialAd.a()) {
                                interstitialAd.b();
                            } else
                                finish();
                        } else {
                            finish();
                        }
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();

    }

    /**
     * Passes the fixed string "UX" and the event name twice through the builder chain and hands
     * the result to the tracker; onCreate must run first, or tracker is null.
     */
    protected void trackEvent(String event) {
        tracker.a(new HitBuilders.b().a("UX").b(event).c(event).a());
    }


    protected void loadInterstitial() {
        // Each call drops the previous InterstitialAd object along with anything it had loaded.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.fullscreen_ad_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void c() {
                super.c();
                // Finishing here is what closes the activity after an interstitial shown from the
                // exit or rate dialog.
                finish();
            }

            @Override
            public void a() {
                super.a();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }
        });
        requestInterstitialAd();
    }

    protected void requestInterstitialAd() {
        // This local request shadows the adRequest field, so the banner and the interstitial never
        // share a request object.
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }

    protected void setupBannerAd() {
        // setContentView must already have installed a layout holding R.id.adView; otherwise
        // findViewById returns null and loadAd throws.
        bannerAd = (AdView) findViewById(R.id.adView);
        adRequest = new AdRequest.Builder()
                .build();
        bannerAd.loadAd(adRequest);
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void a() {
                super.a();
                bannerAd.setVisibility(View.VISIBLE);
            }
        });
    }

    public void showRateDialog() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.title_dialog)).setMessage(getString(R.string.rating_app)).setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The market link opens the store page for this app's own package name.
                        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // No app handles the store link; the dialog just closes.
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Declining to rate takes the same show-interstitial-or-finish path as confirming
                // the exit dialog.
                if (interstitialAd != null) {
                    if (interstitialAd.a()) {
                        interstitialAd.b();
                    } else
                        finish();
                } else {
                    finish();
                }

            }
        }).show();
    }


}
