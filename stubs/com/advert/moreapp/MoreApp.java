// Stand-in for the maker's full-screen "more apps" promotion. No promotion server is reached, so
// it never becomes loaded.
package com.advert.moreapp;

import android.content.Context;

public class MoreApp {

    public MoreApp(Context context) {
    }

    public void load() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void show() {
    }
}
