package com.belnenex.face.swap.filters;

import android.graphics.PointF;
import android.opengl.GLES20;

/**
 * GPUImage 2.1.0's bulge, whose own setAspectRatio is private and whose ratio is reset to
 * height/width on every output size change: here setAspectRatio is public and the value it sets is
 * kept across size changes.
 */
public class GPUImageBulgeDistortionFilter extends jp.co.cyberagent.android.gpuimage.filter.GPUImageBulgeDistortionFilter {
    private Float aspectRatio;
    private int aspectRatioLocation;

    public GPUImageBulgeDistortionFilter(float radius, float scale, PointF center) {
        super(radius, scale, center);
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        applyAspectRatio();
    }

    @Override
    public void onInit() {
        super.onInit();
        aspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        applyAspectRatio();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        applyAspectRatio();
    }

    /**
     * Queued after the parent's own value, so it wins at the next draw.
     */
    private void applyAspectRatio() {
        if (aspectRatio != null && isInitialized()) {
            setFloat(aspectRatioLocation, aspectRatio);
        }
    }
}
