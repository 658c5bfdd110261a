/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which this build can't have:
 * not the real SDK; shows no ads and makes no network call. Only the members the app calls.
 */
package com.google.android.gms.ads;

/**
 * An ad request. The stand-in keeps nothing from it: test devices don't matter when no ad is served.
 */
public final class AdRequest {
    /** The error code a load reports when there is no ad to show, as in the real SDK. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
