package com.belnenex.face.swap.filters;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

/**
 * A one-pass colour filter: the fragment shader reads the picture from inputImageTexture and its
 * lookup bitmaps, which subclasses put into bitmaps[0..extraTextures-1], from inputImageTexture2
 * on, in that order.
 */
public abstract class InstaFilter extends GPUImageFilter {
    protected Bitmap[] bitmaps;
    private final int[] textures;
    private final int[] locations;

    public InstaFilter(String fragmentShader, int extraTextures) {
        super(NO_FILTER_VERTEX_SHADER, fragmentShader);
        bitmaps = new Bitmap[extraTextures];
        textures = new int[extraTextures];
        locations = new int[extraTextures];
    }

    @Override
    public void onInit() {
        super.onInit();
        for (int i = 0; i < bitmaps.length; i++) {
            locations[i] = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture" + (i + 2));
            textures[i] = bitmaps[i] == null ? OpenGlUtils.NO_TEXTURE
                    : OpenGlUtils.loadTexture(bitmaps[i], OpenGlUtils.NO_TEXTURE, false);
        }
    }

    /**
     * The picture stays on unit 0; lookup k goes to unit 3 + k.
     */
    @Override
    protected void onDrawArraysPre() {
        for (int i = 0; i < textures.length; i++) {
            if (textures[i] != OpenGlUtils.NO_TEXTURE) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3 + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
                GLES20.glUniform1i(locations[i], 3 + i);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(textures.length, textures, 0);
        for (int i = 0; i < textures.length; i++) {
            textures[i] = OpenGlUtils.NO_TEXTURE;
        }
    }
}
