/*
 * Keeps one mesh's geometry and texture on the CPU side and turns them into GL draw calls. The
 * setters only fill direct buffers. draw does all the GL work: it builds the shader program and
 * texture lazily and rebuilds both when it finds itself under a different EGL context. Both
 * position sets share the texture coordinates and indices, so each vertex of the second set uses
 * the texture coordinate at the same index as in the first.
 */
package com.quamelor;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.belnenex.face.swap.png2gif.glUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A textured triangle mesh drawn with OpenGL ES 2: x,y,z per vertex, u,v per vertex (0,0 is the
 * bitmap's top left) and triangles as index triples. setVertices2 gives the same triangles and
 * texture a second set of positions (a second face); null drops it. loadBitmap only keeps the
 * bitmap: draw uploads it on the GL thread, and again after the GL context changed.
 */
public class Mesh {

    /** Alpha blending for every mesh; a mask file's "blend" line turns it on. */
    public static boolean doBlending = false;

    public static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_Position = uMVPMatrix * aPosition;\n" +
            "  vTexCoord = aTexCoord;\n" +
            "}";
    /**
     * Only alpha is scaled, by uAlpha, and draw always sets that to 1, so the fragment is the
     * sampled texture colour; with blending on, the texture's own alpha decides coverage.
     */
    public static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform float uAlpha;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(uTexture, vTexCoord) * vec4(1.0, 1.0, 1.0, uAlpha);\n" +
            "}";
    /**
     * Names and locations pair by index: aPosition goes with 0 and aTexCoord with 1, the numbers
     * draw enables and points.
     */
    private static final String[] ATTRIBUTES = {"aPosition", "aTexCoord"};
    private static final int[] ATTRIBUTE_LOCATIONS = {0, 1};
    /**
     * draw reads mUniforms in this order: [0] matrix, [1] sampler, [2] alpha.
     */
    private static final String[] UNIFORMS = {"uMVPMatrix", "uTexture", "uAlpha"};

    private FloatBuffer mVerticesBuffer;
    private FloatBuffer mVertices2Buffer;
    private FloatBuffer mTextureBuffer;
    private ShortBuffer mIndicesBuffer;
    private int mNumOfIndices;

    private Bitmap mBitmap;
    /**
     * Set by loadBitmap and by a context change, and cleared only after an upload. A null or
     * recycled bitmap therefore leaves it set, and later draws retry the upload.
     */
    private boolean mShouldLoadTexture;
    /**
     * -1 means there is no texture in the current context, and draw skips drawing until one
     * exists.
     */
    private int mTextureId = -1;
    private int mProgram;
    private final int[] mUniforms = new int[UNIFORMS.length];
    private EGLContext mContext;
    private boolean mHasContext;

    public void setVertices(float[] vertices) {
        mVerticesBuffer = floatBuffer(vertices);
    }

    public void setVertices2(float[] vertices) {
        mVertices2Buffer = vertices == null ? null : floatBuffer(vertices);
    }

    public void setTextureCoordinates(float[] textureCoords) {
        mTextureBuffer = floatBuffer(textureCoords);
    }

    public void setIndices(short[] indices) {
        // Each index takes two bytes in a direct, native-order buffer that GL reads in place, and
        // position(0) makes GL start at the first index. Indices are drawn as GL_UNSIGNED_SHORT,
        // so a Java short of -1 addresses vertex 65535.
        ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder());
        mIndicesBuffer = ibb.asShortBuffer();
        mIndicesBuffer.put(indices);
        mIndicesBuffer.position(0);
        mNumOfIndices = indices.length;
    }

    public void loadBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        mShouldLoadTexture = true;
    }

    /**
     * Draws the mesh (and the second set of positions, if any) with the given matrix. Call it on
     * the GL thread with a current context.
     */
    public void draw(float[] mvpMatrix) {
        if (mVerticesBuffer == null || mTextureBuffer == null || mIndicesBuffer == null || mNumOfIndices == 0) {
            return;
        }
        EGLContext current = EGL14.eglGetCurrentContext();
        if (!mHasContext || (mContext == null ? current != null : !mContext.equals(current))) {
            // A new context has none of the old program and texture.
            mContext = current;
            mHasContext = true;
            mProgram = 0;
            mTextureId = -1;
            mShouldLoadTexture = true;
        }
        if (mProgram == 0) {
            mProgram = glUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER, ATTRIBUTES, ATTRIBUTE_LOCATIONS, UNIFORMS, mUniforms);
            // A failed build leaves mProgram at 0 and nothing is drawn; the next draw tries again.
            if (mProgram == 0) {
                return;
            }
        }
        if (mShouldLoadTexture && mBitmap != null && !mBitmap.isRecycled()) {
            if (mTextureId == -1) {
                mTextureId = glUtils.createTexture(GLES20.GL_TEXTURE_2D);
            } else {
                // An existing texture is bound first, so texImage2D below replaces its image
                // rather than that of whatever texture happens to be bound.
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
            }
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0);
            mShouldLoadTexture = false;
        }
        if (mTextureId == -1) {
            return;
        }

        GLES20.glUseProgram(mProgram);
        // The static flag is read on every draw, so a change reaches all meshes from their next
        // draw on.
        if (doBlending) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        } else {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
        GLES20.glUniform1i(mUniforms[1], 0);
        GLES20.glUniform1f(mUniforms[2], 1f);
        GLES20.glUniformMatrix4fv(mUniforms[0], 1, false, mvpMatrix, 0);
        GLES20.glEnableVertexAttribArray(ATTRIBUTE_LOCATIONS[1]);
        GLES20.glVertexAttribPointer(ATTRIBUTE_LOCATIONS[1], 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer);

        drawPositions(mVerticesBuffer);
        if (mVertices2Buffer != null) {
            drawPositions(mVertices2Buffer);
        }

        GLES20.glDisableVertexAttribArray(ATTRIBUTE_LOCATIONS[0]);
        GLES20.glDisableVertexAttribArray(ATTRIBUTE_LOCATIONS[1]);
        // Blending is switched off on the way out whatever doBlending was, so later GL drawing
        // does not inherit it.
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    private void drawPositions(FloatBuffer positions) {
        GLES20.glEnableVertexAttribArray(ATTRIBUTE_LOCATIONS[0]);
        GLES20.glVertexAttribPointer(ATTRIBUTE_LOCATIONS[0], 3, GLES20.GL_FLOAT, false, 0, positions);
        // The second call draws the same triangles with the same texture, only at the other
        // positions.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mNumOfIndices, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // Four bytes per float; the position is reset so that reads start at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }
}
