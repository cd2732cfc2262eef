package com.belnenex.face.swap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The page of one tab. It is empty: the items of the selected tab are listed in the activity's
 * mask strip.
 */
public class TrendingThemeFragment extends Fragment {

    public TrendingThemeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }
}
