package com.selneria;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.effect.Effect;

import java.io.IOException;

public class PhotoEffect {
    private static Bitmap seamlessBlending(Context context, Bitmap srcBitmap, Bitmap dstBitmap,
                                           Bitmap src_mask_bitmap, Point centerPoint) throws IOException {

        return null;
    }

    /**
     * Result callback for applying an Effect: onLoaded gets the output bitmap and the effect used,
     * and onError gets the failure.
     */
    public interface ImageEffectListener {
        void onLoaded(Bitmap bitmap, Effect effect);

        void onError(Exception e);
    }
}
