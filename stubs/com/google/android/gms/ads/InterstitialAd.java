/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which this build can't have:
 * not the real SDK; shows no ads and makes no network call. Only the members the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A full-screen ad that never loads: loadAd reports "no fill" to the listener as AdView does,
 * and show() does nothing.
 */
public class InterstitialAd {
    private final AdView adView;

    public InterstitialAd(Context context) {
        adView = new AdView(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        adView.setAdListener(adListener);
    }

    public void loadAd(AdRequest adRequest) {
        adView.loadAd(adRequest);
    }

    public void show() {
    }
}
