package com.belnenex.face.swap;

import android.graphics.Bitmap;

/**
 * LoadAssetAsync calls this once, with null bitmaps, shouldProcess true and frontCam false.
 */
public interface LoadTaskFinishedCallback {
    public void onTaskFinished(Bitmap thumbnail, Bitmap originalBmp, boolean shouldProcess, boolean frontCam);
}
