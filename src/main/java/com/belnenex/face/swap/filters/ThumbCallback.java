/*
 * Receives each rendered filter thumbnail along with the list position it belongs to.
 */
package com.belnenex.face.swap.filters;

import android.graphics.Bitmap;

public interface ThumbCallback {
    public void onThumbLoaded(Bitmap thumb, int position);
}
