package com.belnenex.face.swap;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;

/**
 * Fragment that shows one Facebook native ad in the fb_natvead_small layout.
 */
public class FbNativeFragment extends Fragment {

    NativeAd nativeAd;
    ViewGroup fbCustomNativeView;

    /**
     * The ad is kept in a field. A fragment the system recreates (e.g. after rotation) has none and
     * shows the empty layout.
     */
    public static Fragment newInstance(NativeAd nativeAd) {
        FbNativeFragment fbNativeFragment = new FbNativeFragment();
        fbNativeFragment.nativeAd = nativeAd;
        return fbNativeFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fbCustomNativeView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fb_natvead_small, container, false);
        // Without an ad, or before it has loaded, the empty layout is returned and nothing is bound.
        if (nativeAd != null && nativeAd.isAdLoaded()) {
            inflateAd(getActivity(), nativeAd, fbCustomNativeView);
        }
        return fbCustomNativeView;
    }

    public void inflateAd(Context context, NativeAd nativeAd, View adView) {
        // The custom layout must contain a media view.
        if (adView.findViewById(R.id.native_ad_media) == null) {
            Log.e("check","custom native view not found");
        }
        else {


            // Create native UI using the ad metadata.
            if (fbCustomNativeView != null) {
                fbCustomNativeView.setVisibility(View.VISIBLE);
            }

            ImageView nativeAdIcon = (ImageView) adView.findViewById(R.id.native_ad_icon);
            TextView nativeAdTitle = (TextView) adView.findViewById(R.id.native_ad_title);
            TextView nativeAdBody = (TextView) adView.findViewById(R.id.native_ad_body);
            MediaView nativeAdMedia = (MediaView) adView.findViewById(R.id.native_ad_media);
            nativeAdMedia.setAutoplay(true);
            // Looked up on fbCustomNativeView rather than adView. These are the same view when
            // called from onCreateView.
            TextView sponored = (TextView) fbCustomNativeView.findViewById(R.id.sponsored_txt);
            TextView nativeAdSocialContext = (TextView) adView.findViewById(R.id.native_ad_social_context);
            Button nativeAdCallToAction = (Button) adView.findViewById(R.id.native_ad_call_to_action);

            // Setting the Text.
            sponored.setTextColor(Color.WHITE);
            // A null transformation method removes the button's default all-caps transform, so the
            // call-to-action text appears as given.
            nativeAdCallToAction.setTransformationMethod(null);
            // The social context and icon views are optional in the layout. The title, body and
            // button are expected to be present.
            if (nativeAdSocialContext != null) {
                nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
            }

            nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
            nativeAdCallToAction.setVisibility(View.VISIBLE);
            nativeAdTitle.setText(nativeAd.getAdTitle());
            nativeAdBody.setText(nativeAd.getAdBody());

            // Downloading and setting the ad icon.
            if (nativeAdIcon != null) {
                NativeAd.Image adIcon = nativeAd.getAdIcon();
                NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);
            }

            NativeAd.Image adCoverImage = nativeAd.getAdCoverImage();
            // Size the media view from the cover image's aspect ratio, capped at a third of the screen height.
            int width = adCoverImage.getWidth();
            int height = adCoverImage.getHeight();
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

            // The view's width is 0 before layout, so the screen width is used instead.
            int containerWidth = adView.getWidth() > 0 ?
                    adView.getWidth() :
                    displayMetrics.widthPixels;

            nativeAdMedia.getLayoutParams().width = containerWidth;
            // E.g. a 1080px container with a 1200x628 cover gives 565px, below the cap of 640 on a
            // 1920px-high screen.
            nativeAdMedia.getLayoutParams().height = Math.min(
                    (int) (((double) containerWidth / (double) width) * height),
                    displayMetrics.heightPixels / 3);

            // download and display the cover image
            nativeAdMedia.setNativeAd(nativeAd);

            // Registration lets the ad SDK handle taps on the whole ad view.
            nativeAd.registerViewForInteraction(adView);
        }

    }
}
