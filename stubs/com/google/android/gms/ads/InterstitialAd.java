/*
 * Stand-in for the ad service's interstitial: a load is reported loaded at once, a show is shown
 * and dismissed at once; each is logged.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        Log.i("InterstitialAd", "loadAd");
        // Loaded at once here; the library loads asynchronously and can fail.
        listener.onAdLoaded();
    }

    public void show() {
        Log.i("InterstitialAd", "show");
        listener.onAdClosed();
    }
}
