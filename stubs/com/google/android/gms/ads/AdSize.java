/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which this build can't have:
 * not the real SDK; shows no ads and makes no network call. Only the members the app calls.
 */
package com.google.android.gms.ads;

/**
 * Banner sizes. The stand-in's AdView draws nothing, so a size is only a name here.
 */
public final class AdSize {
    public static final AdSize BANNER = new AdSize();
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
