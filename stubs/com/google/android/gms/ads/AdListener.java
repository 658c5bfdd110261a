/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which this build can't have:
 * not the real SDK; shows no ads and makes no network call. Only the members the app calls.
 */
package com.google.android.gms.ads;

/**
 * Told by AdView and InterstitialAd how a load went. The stand-in never has an ad, so only
 * onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL) is ever called.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
