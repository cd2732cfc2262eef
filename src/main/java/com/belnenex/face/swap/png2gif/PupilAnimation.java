package com.belnenex.face.swap.png2gif;

import com.belnenex.face.swap.CameraToGLMapping;
import com.belnenex.face.swap.LiveCameraActivity;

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

    /** Drawn with the alpha that the live camera's alpha_seek bar sets. */
    @Override
    float alpha() {
        return LiveCameraActivity.pupil_alpha;
    }

    /** Sits on its eye's pupil when the tracker gives pupils, else on landmark rotate_about. */
    @Override
    float[] anchorPoint(CameraToGLMapping mapping) {
        float[] pupils = mapping.getPupils();
        if (pupils == null || pupils.length < 4) {
            return super.anchorPoint(mapping);
        }
        return isLeftEye ? new float[]{pupils[0], pupils[1]} : new float[]{pupils[2], pupils[3]};
    }
}
