package com.belnenex.face.swap;

import android.graphics.Bitmap;

/**
 * LoadAssetAsync calls this once, with null bitmaps, isDeviceGallery true and isFromCustomMask false.
 */
public interface LoadTaskFinishedCallback {
    public void onTaskFinished(Bitmap thumbnail, Bitmap originalBmp, boolean isDeviceGallery, boolean isFromCustomMask);
}
