/*
 * Base activity that adds analytics and ads to a screen whose layout the subclass has already set.
 * onCreate starts a Flurry session, looks up R.id.adContainer, and creates a second, detached
 * native ad container for the subclass to place. Unless ads were removed, it loads interstitials,
 * a more-apps ad and three native ads, filling both containers on success and loading an AdMob
 * banner on error. Flurry sessions are opened in onCreate and onRestart and closed in onStop.
 * Helpers show the more-apps ad, build a flippable stack of native ad fragments and fill an icon
 * group.
 */
package com.belnenex.face.swap;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.advert.icongroup.IconGroup;
import com.advert.icongroup.IconGroupManager;
import com.advert.icongroup.IconView;
import com.advert.icongroup.IconViewGroup;
import com.evvemex.editor.WrapFlippableStackView;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdsManager;
import com.flurry.android.FlurryAgent;
import com.wrapper.PromoActivity;

import java.util.ArrayList;
import java.util.List;

public class OptionScreenWrapper extends PromoActivity {
    /**
     * Not attached to any layout here; OptScreenActivity inserts it into the theme row, so it may
     * be filled before or after it is on screen.
     */
    RelativeLayout nativeAdContainer2;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlurryAgent.onStartSession(this);
        nativeAdContainer = (ViewGroup) findViewById(R.id.adContainer);
        nativeAdContainer2 = new RelativeLayout(this);
        if (!removeAd) {
            loadFBInterstitialAd();
            loadAdmobInterstitial();
            setFBIntersttialListener();
            loadMoreapp();
            // Three native ads are requested: the first goes to R.id.adContainer and the second to
            // nativeAdContainer2.
            loadFBAdManager(3, new NativeAdsManager.Listener() {
                @Override
                public void onAdsLoaded() {
                    RelativeLayout rl = (RelativeLayout) findViewById(R.id.adContainer);
                    rl.addView(getFBNativeView(adsManager.nextNativeAd(), R.layout.fb_natvead));
                    // The empty check stops this listener and OptScreenActivity.onThemeLoaded,
                    // which fills the same container when ads are already loaded, from both adding
                    // an ad.
                    if (nativeAdContainer2 != null && nativeAdContainer2.getChildCount() == 0) {
                        View v = getFBNativeView(adsManager.nextNativeAd(), R.layout.fb_natvead);
                        nativeAdContainer2.addView(v);
                        v.animate().alpha(1f).setInterpolator(new DecelerateInterpolator()).start();
                    }
                }

                @Override
                public void onAdError(AdError adError) {
                    if (nativeAdContainer != null) {
                        nativeAdContainer.removeAllViews();
                    }
                    // On failure the Facebook container is cleared and an AdMob banner is loaded
                    // into it instead.
                    loadAdmobBannerNative(nativeAdContainer);
                }
            });

        }
    }


    /**
     * Prefers the more-apps ad and falls back to the Facebook interstitial. A new interstitial is
     * loaded after one is shown, so a fresh ad can be ready for the next call.
     */
    public void showMoreapp() {
        if (moreapp != null && moreapp.isAdLoaded()) {
            moreapp.show();
        } else if (fbInterstitialAd != null && fbInterstitialAd.isAdLoaded()) {
            fbInterstitialAd.show();
            loadFBInterstitialAd();
        }
    }

    /**
     * Requests ten native ads. If the manager already has ads, the stack is built at once;
     * otherwise the listener builds it when they load. Load errors are ignored, which leaves the
     * container unchanged.
     */
    void loadFbStackViewAd() {
        loadFBAdManager(10, null);
        if (!adsManager.isLoaded()) {
            adsManager.setListener(new NativeAdsManager.Listener() {
                @Override
                public void onAdsLoaded() {
                    inflateFbStackView(adsManager);
                }

                @Override
                public void onAdError(AdError adError) {

                }
            });
        } else inflateFbStackView(adsManager);
    }

    void inflateFbStackView(NativeAdsManager adsManager) {
        ArrayList<Fragment> fragments = new ArrayList<>();
        // Creates one fragment per unique ad, each taking the manager's next ad.
        for (int i = 0; i < adsManager.getUniqueNativeAdCount(); i++) {
            fragments.add(FbNativeFragment.newInstance(adsManager.nextNativeAd()));
        }

        Log.e("check", "adManager onAdsLoaded");
        WrapFlippableStackView flippableStackView = new WrapFlippableStackView(this);
        flippableStackView.setAdapter(new FbNativeFragmentAdapter(getSupportFragmentManager(), fragments));
        flippableStackView.getAdapter().notifyDataSetChanged();
        // FragmentPagerAdapter tags its fragments with the container's view id, so the stack view
        // needs a unique id before it is attached.
        flippableStackView.setId(View.generateViewId());
        nativeAdContainer.addView(flippableStackView,
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the Flurry session started in onCreate or onRestart.
        FlurryAgent.onEndSession(this);
    }

    /**
     * onStop ended the previous session, so a restart opens a new one; each onStop then closes a
     * session started in onCreate or here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        FlurryAgent.onStartSession(this);
    }

    /**
     * Each child of R.id.advert_icongroup must be a ViewGroup holding an icon view and a name
     * text, and each becomes one slot in the manager. The group stays hidden until the ad list
     * loads, then the slots are filled and the group is shown; on error it stays hidden.
     */
    void loadIconGroup() {
        IconGroup ic = IconGroup.getInstance(this);
        final IconGroupManager igm = new IconGroupManager();
        final ViewGroup vg = (ViewGroup) findViewById(R.id.advert_icongroup);
        for (int i = 0; i < vg.getChildCount(); i++) {
            Log.d("advert", "IconGroup Child " + i);
            ViewGroup temp = (ViewGroup) vg.getChildAt(i);
            igm.addIconGroup(new IconViewGroup((IconView) temp.findViewById(R.id.icongroup_iconview),
                    (TextView) temp.findViewById(R.id.icongroup_name)));
        }
        vg.setVisibility(View.GONE);
        ic.setListener(new IconGroup.AdListener() {

            @Override
            public void onLoaded() {
                Log.d("advert", "icongrooup onLoaded");
                igm.loadAdInfo(IconGroup.getAdInfoList());
                igm.inflate();
                vg.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError() {
                vg.setVisibility(View.GONE);
            }
        });
        ic.load();

    }

    /**
     * Serves a fixed list of fragments in order, and getCount returns the list's size, so adding
     * to the list after construction needs notifyDataSetChanged.
     */
    private class FbNativeFragmentAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments;

        public FbNativeFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }


}
