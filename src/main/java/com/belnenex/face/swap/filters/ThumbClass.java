/*
 * Holds a single bitmap, set either through its public field or through setThumb.
 */
package com.belnenex.face.swap.filters;

import android.graphics.Bitmap;

public class ThumbClass {
    public Bitmap thumb;

    public void setThumb(Bitmap thumb) {
        this.thumb = thumb;
    }
}
