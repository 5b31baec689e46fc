/*
 * Stand-in for the ad SDK's interstitial (no ad service is reached here). It never loads an ad,
 * so isLoaded() is always false and show() has nothing to show.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
