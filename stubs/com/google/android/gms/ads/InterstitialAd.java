// Stand-in for the AdMob interstitial. No ad network is reached, so it never becomes loaded.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd() {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
