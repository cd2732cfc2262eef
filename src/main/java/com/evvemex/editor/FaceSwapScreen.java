package com.evvemex.editor;

import android.graphics.Bitmap;

/**
 * The manual face swap's unswapped photo, the same size as FirstActivity.fetchedImage: faces are
 * cut out of it, and text applied in TextActivity is drawn into it as well.
 */
public class FaceSwapScreen {

    public static Bitmap orgBitmap;
}
