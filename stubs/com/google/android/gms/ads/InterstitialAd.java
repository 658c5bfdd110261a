/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which this build can't have:
 * not the real SDK; shows no ads and makes no network call. Only the members the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A full-screen ad that never loads: loadAd reports "no fill" to the listener from the main looper,
 * and show() does nothing.
 */
public class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void show() {
    }
}
