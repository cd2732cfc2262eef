/*
 * Attaches a GalleryRenderer to a GLSurfaceView that draws only when asked. UI code sets the photo
 * mask, the face masks and the marker mask on the renderer and then requests a render. On the GL
 * thread, onDrawFrame draws the photo first, then the faces, then the marker. Each mask's texture
 * is uploaded lazily inside draw, so a mask needs init before it can be drawn. Setting saveImg
 * makes the next frame be read back, stored, and followed by a redraw posted to the UI thread.
 */
package com.belnenex.face.swap.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;

import com.belnenex.face.swap.LoadModelCallback;
import com.belnenex.face.swap.Mask;
import com.belnenex.face.swap.Vertices;
import com.belnenex.face.swap.video.VideoPlayerActivity;
import com.quamelor.SimplePlane;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

/**
 * GL view of the gallery screen: the photo, the swapped faces on it and the selection marker,
 * drawn on request.
 */
public class GalleryGLGPUImage {

    Context context;
    SimplePlane plane;
    GLSurfaceView glSurfaceView;
    public GalleryRenderer mRenderer;

    public GalleryGLGPUImage(Context context, SimplePlane plane, LoadModelCallback callback) {
        this.context = context;
        this.plane = plane;
        mRenderer = new GalleryRenderer(callback);
    }

    public void setGLSurfaceView(GLSurfaceView view) {
        glSurfaceView = view;
        // An ES 2 context with 8-bit RGBA and a 16-bit depth buffer, to match the two shaders
        // below.
        glSurfaceView.setEGLContextClientVersion(2);
        glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        glSurfaceView.setRenderer(mRenderer);
        // After this, frames are drawn only when requestRender is called.
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        glSurfaceView.requestRender();
    }

    /**
     * Masks use one space: the photo spans x -w/2..w/2 and y -0.5..0.5, w being its width over its
     * height. Only the marker's vertices are in photo pixels.
     */
    public static class GalleryRenderer implements GLSurfaceView.Renderer {

        private static final String VERTEX_SHADER = "uniform mat4 uMatrix;\n"
                + "attribute vec4 aPosition;\n"
                + "attribute vec2 aTexCoord;\n"
                + "varying vec2 vTexCoord;\n"
                + "void main() {\n"
                + "    gl_Position = uMatrix * aPosition;\n"
                + "    vTexCoord = aTexCoord;\n"
                + "}";
        private static final String FRAGMENT_SHADER = "precision mediump float;\n"
                + "uniform sampler2D uTexture;\n"
                + "varying vec2 vTexCoord;\n"
                + "void main() {\n"
                + "    gl_FragColor = texture2D(uTexture, vTexCoord);\n"
                + "}";

        /**
         * The last saved frame; null until one is saved.
         */
        public Bitmap resultBitmap;
        /**
         * When set, the next frame is read back into VideoPlayerActivity.savedBmp.
         */
        public volatile boolean saveImg = false;

        LoadModelCallback callback;
        Handler uiHandler = new Handler(Looper.getMainLooper());
        /**
         * Stays 1 until setScaleFactor is called; it is used only to place the marker.
         */
        float sf = 1;
        boolean touched;
        Mask bgMask, rectMask;
        ArrayList<ImgFace> faceList;
        ArrayList<Mask> faceMasks;
        /**
         * Filled in onSurfaceCreated; they are only valid for the GL context that exists at that
         * point.
         */
        int program, aPosition, aTexCoord, uMatrix, uTexture;
        int outputWidth, outputHeight;
        /**
         * Scratch matrices, rewritten on every frame on the GL thread.
         */
        float[] projection = new float[16];
        float[] model = new float[16];
        float[] rectMatrix = new float[16];

        GalleryRenderer(LoadModelCallback callback) {
            this.callback = callback;
        }

        /**
         * Scale from photo pixels to view pixels.
         */
        public void setScaleFactor(float sf) {
            this.sf = sf;
        }

        /**
         * Builds the mask's buffers: texture coordinates from its own vertex list, vertices from
         * the same list centred and sized by its width and height, and the triangulated indices.
         */
        public void init(Mask mask, boolean isBackground) {
            ArrayList<Vertices> list = mask.getVertList();
            float w = mask.getMaskWidth();
            float h = mask.getMaskHeight();
            // Three floats per vertex; z is never written, so it stays 0.
            float[] vertices = new float[list.size() * 3];
            float[] texture = new float[list.size() * 2];
            for (int i = 0; i < list.size(); i++) {
                texture[i * 2] = list.get(i).getvX();
                texture[i * 2 + 1] = list.get(i).getvY();
                // vX 0..1 becomes -w/2..w/2. vY is negated because the texture runs downward while
                // GL y runs upward. With w 1.5 and h 1, the point (0.25, 0.75) becomes (-0.375,
                // -0.25).
                vertices[i * 3] = list.get(i).getvX() * w - 0.5f * w;
                vertices[i * 3 + 1] = -(list.get(i).getvY() * h - 0.5f * h);
            }
            // The indices are narrowed to shorts because draw passes them as GL_UNSIGNED_SHORT.
            short[] indices = new short[mask.getIndices().size()];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = mask.getIndices().get(i);
            }
            mask.vertices = vertices;
            mask.textureCoordinates = texture;
            mask.setVertices(vertices);
            mask.setTextureCoordinates(texture);
            mask.setMIndices(indices);
            // Makes the next draw on the GL thread upload the mask's bitmap as a new texture.
            mask.mShouldLoadTexture = true;
        }

        public void setBGMask(Mask mask) {
            bgMask = mask;
        }

        public void setFaceList(ArrayList<ImgFace> faceList, ArrayList<Mask> masks) {
            // The lists are stored, not copied; onDrawFrame reads faceMasks through a snapshot
            // array.
            this.faceList = faceList;
            this.faceMasks = masks;
        }

        public void setRectMask(Mask mask) {
            rectMask = mask;
        }

        /**
         * While touched, only the photo is drawn.
         */
        public void setTouched(boolean touched) {
            this.touched = touched;
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            program = OpenGlUtils.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            aPosition = GLES20.glGetAttribLocation(program, "aPosition");
            aTexCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
            uMatrix = GLES20.glGetUniformLocation(program, "uMatrix");
            uTexture = GLES20.glGetUniformLocation(program, "uTexture");
            GLES20.glClearColor(0, 0, 0, 1);
            // A new context has none of the old textures.
            for (Mask mask : masks()) {
                mask.mShouldLoadTexture = true;
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            outputWidth = width;
            outputHeight = height;
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // The clear happens even when there is no photo yet, so the view shows black until
            // setBGMask is called.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            // A local copy keeps the frame on one mask even if the UI thread swaps bgMask
            // meanwhile.
            Mask bg = bgMask;
            if (bg == null) {
                return;
            }
            GLES20.glUseProgram(program);
            GLES20.glEnable(GLES20.GL_BLEND);
            // Bitmap textures are premultiplied.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            float aspect = bg.getMaskWidth();
            // The photo's extent is mapped onto the whole viewport: width by aspect and height by
            // 1.
            Matrix.orthoM(projection, 0, -0.5f * aspect, 0.5f * aspect, -0.5f, 0.5f, -1, 1);
            draw(bg, projection);
            if (!touched) {
                if (faceMasks != null) {
                    // Iterates over a copy of the list, not over the live list.
                    for (Mask mask : faceMasks.toArray(new Mask[0])) {
                        if (mask != null && mask.getMaskBmp() != null) {
                            draw(mask, projection);
                        }
                    }
                }
                // The marker is left out of the saved picture.
                Mask rect = rectMask;
                if (rect != null && !saveImg) {
                    // Photo pixels to view pixels (sf), then to units of the view height.
                    float k = sf / outputHeight;
                    Matrix.setIdentityM(model, 0);
                    // The origin moves to the photo's top-left corner, and the y scale is flipped
                    // because pixel rows run downward.
                    Matrix.translateM(model, 0, -0.5f * aspect, 0.5f, 0);
                    Matrix.scaleM(model, 0, k, -k, 1);
                    Matrix.multiplyMM(rectMatrix, 0, projection, 0, model, 0);
                    draw(rect, rectMatrix);
                }
            }
            // The read-back happens after all drawing, so the saved picture holds the photo and
            // the faces.
            if (saveImg) {
                saveFrame();
            }
        }

        void draw(Mask mask, float[] matrix) {
            // A mask missing buffers or a bitmap is skipped silently.
            if (mask.mVerticesBuffer == null || mask.mIndicesBuffer == null || mask.getMaskBmp() == null) {
                return;
            }
            // The upload happens here because this is the GL thread, where the context is current.
            if (mask.mShouldLoadTexture) {
                mask.mTextureId = OpenGlUtils.loadTexture(mask.getMaskBmp(), OpenGlUtils.NO_TEXTURE, false);
                mask.mShouldLoadTexture = false;
            }
            // A stride of 0 means the vertices are tightly packed: 3 floats for position and 2 for
            // texture.
            GLES20.glVertexAttribPointer(aPosition, 3, GLES20.GL_FLOAT, false, 0, mask.mVerticesBuffer);
            GLES20.glEnableVertexAttribArray(aPosition);
            GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 0, mask.mTextureBuffer);
            GLES20.glEnableVertexAttribArray(aTexCoord);
            GLES20.glUniformMatrix4fv(uMatrix, 1, false, matrix, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mask.mTextureId);
            GLES20.glUniform1i(uTexture, 0);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, mask.mNumOfIndices, GLES20.GL_UNSIGNED_SHORT, mask.mIndicesBuffer);
            GLES20.glDisableVertexAttribArray(aPosition);
            GLES20.glDisableVertexAttribArray(aTexCoord);
        }

        /**
         * Reads the frame back (GL rows run bottom-up), keeps it in resultBitmap and
         * VideoPlayerActivity.savedBmp, and has the screen redraw on the UI thread.
         */
        void saveFrame() {
            // Four bytes per pixel. The GL_RGBA byte order matches how ARGB_8888 pixels are laid
            // out in memory, so copyPixelsFromBuffer needs no conversion.
            ByteBuffer buffer = ByteBuffer.allocateDirect(outputWidth * outputHeight * 4).order(ByteOrder.nativeOrder());
            GLES20.glReadPixels(0, 0, outputWidth, outputHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
            Bitmap frame = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
            frame.copyPixelsFromBuffer(buffer);
            android.graphics.Matrix flip = new android.graphics.Matrix();
            // Row 0 from glReadPixels is the bottom of the screen, so the image is mirrored
            // vertically.
            flip.preScale(1, -1);
            resultBitmap = Bitmap.createBitmap(frame, 0, 0, outputWidth, outputHeight, flip, false);
            frame.recycle();
            VideoPlayerActivity.savedBmp = resultBitmap;
            // Cleared here so only one frame is saved per request.
            saveImg = false;
            // callback.redrawGL runs on the main looper, not on the GL thread.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.redrawGL();
                }
            });
        }

        /**
         * Collects the photo, the marker and the face masks in a fresh list. Masks that are not
         * yet set are skipped.
         */
        ArrayList<Mask> masks() {
            ArrayList<Mask> all = new ArrayList<>();
            if (bgMask != null) all.add(bgMask);
            if (rectMask != null) all.add(rectMask);
            if (faceMasks != null) all.addAll(faceMasks);
            return all;
        }
    }
}
