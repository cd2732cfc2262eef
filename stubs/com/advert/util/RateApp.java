// Stand-in for the maker's rating helper: opens the app's page in the store app.
package com.advert.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class RateApp {

    public static void showRatePage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("RateApp", "no store app", e);
        }
    }
}
