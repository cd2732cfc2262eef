package com.belnenex.face.swap.video;

import android.os.Bundle;
import android.view.ViewGroup;

import com.belnenex.face.swap.R;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdsManager;
import com.wrapper.PromoActivity;

/**
 * Base of the result screen. It counts how often the screen was opened in this process (the rate
 * prompt comes at the second) and, unless ads were removed, fills the subclass's ad container.
 * The subclass sets its content view before calling super.onCreate.
 */
public class VideoActivityParent extends PromoActivity {

    static int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        count++;
        nativeAdContainer = (ViewGroup) findViewById(R.id.adContainer);
        if (!removeAd) {
            loadFBAdManager(1, new NativeAdsManager.Listener() {
                @Override
                public void onAdsLoaded() {
                    nativeAdContainer.addView(getFBNativeView(adsManager.nextNativeAd(), R.layout.fb_natvead_small));
                }

                @Override
                public void onAdError(AdError adError) {
                    nativeAdContainer.removeAllViews();
                    loadAdmobBannerNative(nativeAdContainer);
                }
            });
        }
    }
}
