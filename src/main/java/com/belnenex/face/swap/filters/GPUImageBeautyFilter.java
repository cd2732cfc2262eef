/*
 * Smooths skin with a colour-aware blur. It samples a 5x5 grid spaced two texels apart, so up to
 * four pixels each way. Each sample is weighted by exp(-60·d²), where d is its colour distance
 * from the centre pixel. For example, a difference of 0.1 in each channel gives d² = 0.03 and a
 * weight of about 0.165. The centre pixel counts twice: once at the start and once in the grid.
 * The result is mixed 85% with the blur, then brightened by ×1.04 + 0.02 and capped at 1.
 */
package com.belnenex.face.swap.filters;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Skin smoothing: each pixel is averaged with the neighbours of a similar colour only, so skin
 * gets smooth while edges such as eyes and lips stay sharp, then the picture is lightened a little.
 */
public class GPUImageBeautyFilter extends GPUImageFilter {
    public static final String BEAUTY_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform vec2 texelSize;\n" +
            "void main() {\n" +
            "    vec4 centre = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 sum = centre.rgb;\n" +
            "    float weights = 1.0;\n" +
            "    for (int x = -2; x <= 2; x++) {\n" +
            "        for (int y = -2; y <= 2; y++) {\n" +
            "            vec3 c = texture2D(inputImageTexture, textureCoordinate + vec2(float(x), float(y)) * texelSize * 2.0).rgb;\n" +
            "            vec3 d = c - centre.rgb;\n" +
            "            float w = exp(-dot(d, d) * 60.0);\n" +
            "            sum += c * w;\n" +
            "            weights += w;\n" +
            "        }\n" +
            "    }\n" +
            "    vec3 smoothed = mix(centre.rgb, sum / weights, 0.85);\n" +
            "    gl_FragColor = vec4(min(smoothed * 1.04 + 0.02, 1.0), centre.a);\n" +
            "}";

    private int texelSizeLocation;

    public GPUImageBeautyFilter() {
        super(NO_FILTER_VERTEX_SHADER, BEAUTY_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        // This location must be set by onInit before onOutputSizeChanged can write texelSize.
        texelSizeLocation = GLES20.glGetUniformLocation(getProgram(), "texelSize");
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // One texel in texture coordinates; for a width of 720, a horizontal step is 1/720.
        setFloatVec2(texelSizeLocation, new float[]{1f / width, 1f / height});
    }
}
