// Stand-in for the AdMob banner view. No ad network is reached, so it stays empty and hidden.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    String adUnitId;

    public AdView(Context context) {
        super(context);
        setVisibility(View.GONE);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd() {
    }
}
