// Stand-in for an Audience Network native ad. No ad network is reached, so an ad never loads and
// has no content.
package com.facebook.ads;

import android.view.View;
import android.widget.ImageView;

public class NativeAd {

    public static class Image {
        int width, height;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    public boolean isAdLoaded() {
        return false;
    }

    public String getAdSocialContext() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    /**
     * No image is served, so the view keeps what it shows.
     */
    public static void downloadAndDisplayImage(Image image, ImageView view) {
    }

    public void registerViewForInteraction(View view) {
    }
}
