package com.evvemex.editor;

import android.graphics.Bitmap;

/**
 * A face marker on the editor photo: its centre, angle in degrees and scale of the face mask, and
 * the face that is drawn there after a swap.
 */
public class Face {

    float coordx, coordy;
    float angle;
    float scaleFactorX = 1, scaleFactorY = 1;
    Bitmap faceBitmap;

    public Face(float coordx, float coordy, float scale) {
        this.coordx = coordx;
        this.coordy = coordy;
        scaleFactorX = scaleFactorY = scale;
    }

    public float getCoordx() {
        return coordx;
    }

    public float getCoordy() {
        return coordy;
    }
}
