package com.belnenex.face.swap.png2gif;

/**
 * Face animation for one eye; LoadGifAsync sets the side from the entry index.
 */
public class PupilAnimation extends GifAnimation{
    boolean isLeftEye;
    GifAnimation.Gravity graviy = GifAnimation.Gravity.CENTER;

    public PupilAnimation() {
    }

    public boolean isLeftEye() {
        return isLeftEye;
    }

    public void setLeftEye(boolean leftEye) {
        isLeftEye = leftEye;
    }
}
