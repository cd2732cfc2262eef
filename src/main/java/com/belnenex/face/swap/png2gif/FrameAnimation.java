package com.belnenex.face.swap.png2gif;

import android.hardware.Camera;
import android.opengl.Matrix;

import com.quamelor.Face;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Animation frame drawn as a quad whose long side is scaled by the frame's aspect ratio.
 */
public class FrameAnimation extends GifAnimation {

    public enum Frame_Gravity{
        TOP,
        BOTTOM
    }

    boolean top_screen_animation;
    Frame_Gravity frame_gravity;

    public boolean isTop_screen_animation() {
        return top_screen_animation;
    }

    public void setTop_screen_animation(boolean top_screen_animation) {
        this.top_screen_animation = top_screen_animation;
    }

    public Frame_Gravity getFrame_gravity() {
        return frame_gravity;
    }

    public void setFrame_gravity(Frame_Gravity frame_gravity) {
        this.frame_gravity = frame_gravity;
    }

    /**
     * The short side spans -1..1 and the long side spans ±ratio, e.g. 300x600 gives y from -2 to
     * 2. Both branches list the corners in the order setUpIndices maps the frame onto, first row
     * at the top.
     */
    void setUpVertices() {
        float[] vertices;
        if(frameWidth < frameHeight) {
            float ratio = 1f * frameHeight / frameWidth;
            vertices = new float[]{
                    -1.0f, ratio, 0.0f,   // left-top
                    1.0f, ratio, 0.0f,   // right-top
                    1.0f, -ratio, 0.0f,   // right-bottom
                    -1.0f, -ratio, 0.0f    // left-bottom
            };

        } else {
            float ratio = 1f * frameWidth / frameHeight;
            vertices = new float[]{
                    -ratio, 1.0f, 0.0f,   // left-top
                    ratio, 1.0f, 0.0f,   // right-top
                    ratio, -1.0f, 0.0f,   // right-bottom
                    -ratio, -1.0f, 0.0f    // left-bottom
            };
        }

        // (4 vertices) X (3 coordinates: x, y, z) X (4 bytes per float)
        ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
        // GL reads the direct buffer in native byte order.
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(vertices);
        // Rewinds so GL reads from the first vertex.
        vertexBuffer.position(0);

    }

    public void setupTriangle() {
        setUpVertices();
        setUpIndices();
    }

    public void drawFrame(boolean frontCam, GL10 gl10, float[] mMatrix, float[] mProjectionMatrix, float[] mViewMatrix, float slope, float slope2, ArrayList<Face> mFaceList, Camera.Size previewSize){

        // Its own matrix: the caller's array is shared with the face animations drawn after it.
        mMatrix = new float[16];
        // The projection spans the quad, so the frame fills the view: x -1..1 and y ±height/width
        // for a portrait frame (300x600 gives y -2..2), x ±width/height and y -1..1 otherwise.
        float ratio = 1f*getFrameHeight()/getFrameWidth();
        if (ratio > 1)
            Matrix.orthoM(mProjectionMatrix, 0, -1, 1, -ratio, ratio, -50, 100);
        else
            Matrix.orthoM(mProjectionMatrix, 0, -1 / ratio, 1 / ratio, -1, 1, -50, 100);
        Matrix.multiplyMM(mMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);

        // Static animations keep their current frame index.
        if(!isStatic()) {
            calculateFrameIndex();
        }
        prevAngle = slope;
        // A mouth-open animation shows nothing and restarts at frame 0 while the mouth is closed.
        // mFaceList must then be non-empty.
        if(isOpenMouthAnim() && !isMouthOpen(mFaceList.get(0).mapping.getVertices()) ) {
            current_index = 0;
        } else {
            loadGLTexture(gl10);
            Render(gl10, mMatrix);
        }

    }




}
