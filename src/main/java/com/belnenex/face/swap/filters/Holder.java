package com.belnenex.face.swap.filters;

import android.graphics.Bitmap;

/**
 * One rendered filter thumbnail and the gallery position it belongs to.
 */
public class Holder {
    Bitmap thumb;
    int position;
}
