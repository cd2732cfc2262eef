/*
 * Shows the splash layout, then after a delay shows whichever interstitial ad is loaded, trying
 * the first one before the second, and closes.
 */
package com.evvemex.editor;

import android.os.Bundle;
import android.os.Handler;

import com.wrapper.PromoActivity;

public class Splash extends PromoActivity {

    /**
     * Delay in milliseconds before the ad check runs, so 1000 waits one second.
     */
    long interval = 1000;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (fbInterstitialAd != null && fbInterstitialAd.isAdLoaded()) {
                    fbInterstitialAd.show();
                    loadFBInterstitialAd();
                    fbInterstitialShown = true;
                } else if (interstitial != null && interstitial.isLoaded()) {
                    interstitial.show();
                    loadAdmobInterstitial();
                    fbInterstitialShown = true;
                }
                // Runs whether or not an ad was shown, so the splash always closes after the
                // delay.
                finish();
            }
        }, interval);
    }

    // back is ignored while the splash is shown
    @Override
    public void onBackPressed() {

    }
}
