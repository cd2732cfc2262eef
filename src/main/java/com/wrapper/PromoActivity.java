/*
 * Loads the ads a screen shows: a Facebook interstitial, an AdMob interstitial kept in a static
 * field that all instances share, a MoreApp promotion, a Facebook native ads manager, and an AdMob
 * banner placed in a given container. Each loader reads the static removeAd flag before it
 * requests anything, and loadFBAdManager does so only after it has built the manager. Native ads
 * come back through the listener given to loadFBAdManager, and getFBNativeView turns one of them
 * into a filled, clickable view. setFBIntersttialListener must run after loadFBInterstitialAd,
 * because it does nothing while fbInterstitialAd is still null.
 */
package com.wrapper;

import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.advert.moreapp.MoreApp;
import com.belnenex.face.swap.R;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.AdView;

/**
 * Base screen for the ads: interstitials, the more-apps promotion and native ads. Nothing is
 * loaded once removeAd is set. Subclasses set their content view before calling super.onCreate.
 */
public class PromoActivity extends AppCompatActivity {

    /**
     * Static, so one flag covers every instance. It is read only when a load starts, so ads that
     * were already loaded stay where they are after it is set.
     */
    public static boolean removeAd;
    public static boolean shownOnLoad;
    /**
     * Static, so every activity shares one AdMob interstitial. It is built on the application
     * context rather than on an activity.
     */
    public static com.google.android.gms.ads.InterstitialAd interstitial;
    /**
     * Created lazily and then reused for every reload, so a listener attached to it stays in
     * place.
     */
    public InterstitialAd fbInterstitialAd;
    public boolean fbInterstitialShown;
    public MoreApp moreapp;
    public ViewGroup nativeAdContainer;
    public NativeAdsManager adsManager;

    public void loadFBInterstitialAd() {
        if (removeAd) return;
        // Reusing the existing ad keeps the listener that setFBIntersttialListener attached,
        // because that same object is loaded again.
        if (fbInterstitialAd == null) {
            fbInterstitialAd = new InterstitialAd(this, getString(R.string.fb_interstitial_placement));
        }
        fbInterstitialAd.loadAd();
    }

    /**
     * A dismissed interstitial is replaced by a new one for next time.
     */
    public void setFBIntersttialListener() {
        // The ad is still null before loadFBInterstitialAd has run, and also when removeAd stopped
        // that method from creating it.
        if (fbInterstitialAd == null) return;
        fbInterstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onError(AdError adError) {
                // Errors are only logged. No retry is scheduled, so a failed ad stays unloaded
                // until something calls loadFBInterstitialAd again.
                Log.d("PromoActivity", "interstitial: " + adError);
            }

            @Override
            public void onInterstitialDismissed() {
                // This goes back through the removeAd check, so nothing is reloaded once ads are
                // removed.
                loadFBInterstitialAd();
            }
        });
    }

    public void loadAdmobInterstitial() {
        if (removeAd) return;
        // The first activity to reach this line creates the ad and sets its unit id. Later calls
        // from any activity only load it again.
        if (interstitial == null) {
            interstitial = new com.google.android.gms.ads.InterstitialAd(getApplicationContext());
            interstitial.setAdUnitId(getString(R.string.admob_interstitial_id));
        }
        interstitial.loadAd();
    }

    public void loadMoreapp() {
        if (removeAd) return;
        // Each call makes a new MoreApp and replaces the one held in the field.
        moreapp = new MoreApp(this);
        moreapp.load();
    }

    /**
     * Always leaves adsManager set; the ads are requested only while ads are shown.
     */
    public void loadFBAdManager(int count, NativeAdsManager.Listener listener) {
        // Each call builds a new manager, and count is the number of native ads it asks for.
        adsManager = new NativeAdsManager(this, getString(R.string.fb_native_placement), count);
        // The listener is attached before loadAds is called, so it is in place for the manager's
        // callbacks.
        adsManager.setListener(listener);
        if (!removeAd) adsManager.loadAds();
    }

    /**
     * Inflates the layout and fills it from the ad; without a loaded ad the view is hidden.
     */
    public View getFBNativeView(NativeAd nativeAd, int layout) {
        // The layout is inflated with a null parent. Layout params from its root therefore wait
        // until the caller adds the view to a parent.
        View adView = getLayoutInflater().inflate(layout, null);
        if (nativeAd == null || !nativeAd.isAdLoaded()) {
            // Callers can add the returned view in every case, because a GONE view takes no space.
            adView.setVisibility(View.GONE);
            return adView;
        }
        ((TextView) adView.findViewById(R.id.native_ad_title)).setText(nativeAd.getAdTitle());
        ((TextView) adView.findViewById(R.id.native_ad_body)).setText(nativeAd.getAdBody());
        ((TextView) adView.findViewById(R.id.native_ad_social_context)).setText(nativeAd.getAdSocialContext());
        ((Button) adView.findViewById(R.id.native_ad_call_to_action)).setText(nativeAd.getAdCallToAction());
        ((MediaView) adView.findViewById(R.id.native_ad_media)).setNativeAd(nativeAd);
        // Registration comes after all the fields are filled, and it covers the whole inflated
        // view, not only the button.
        nativeAd.registerViewForInteraction(adView);
        return adView;
    }

    public void loadAdmobBannerNative(ViewGroup container) {
        // A null container is skipped without any error.
        if (removeAd || container == null) return;
        AdView adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.admob_banner_id));
        // The banner is added to the container before loadAd is called, so it is already in place
        // when the ad arrives.
        container.addView(adView);
        adView.loadAd();
    }
}
