package com.belnenex.face.swap.png2gif;

import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;

import com.belnenex.face.swap.CameraToGLMapping;
import com.quamelor.Face;
import com.quamelor.Mesh;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * One face animation of a theme: its RGBA frames (buf, frameWidth x frameHeight each), the frame
 * shown now and how it is placed. On every tracked face the frame is drawn at landmark
 * rotate_about, sized so that a face of face_width pixels in the art fits the face's jaw width
 * (landmarks 0 to 16), tilted by the face's slope and shifted by its gravity. The frame moves on
 * every frame_interval drawn frames.
 */
public class GifAnimation {

    /** Where the frame sits against its landmark: centred on it, or above, below, left or right. */
    public enum Gravity {
        CENTER, TOP, BOTTOM, LEFT, RIGHT
    }

    private static final int[] ATTRIBUTE_LOCATIONS = {0, 1};
    private static int program;
    private static final int[] uniforms = new int[3];
    private static EGLContext programContext;

    /** -1 until the GL texture exists; set it to -1 to upload again (e.g. in a new GL context). */
    public int textureID = -1;
    public ByteBuffer[] buf;
    int frameWidth, frameHeight;
    FloatBuffer vertexBuffer;
    FloatBuffer textureBuffer;
    ShortBuffer indexBuffer;
    public float prevAngle;
    public int current_index;
    private int frameCounter;
    private int uploadedIndex = -1;

    int faceWidth = 347;
    int rotateAbout = 27;
    Gravity gravity = Gravity.CENTER;
    int no_of_frames = 1;
    long frameDuration = 6;
    boolean _3d_rotation;
    boolean openMouthAnim;
    boolean isStatic;
    String folderName;
    String folderPath;

    public void setFaceWidth(int faceWidth) {
        this.faceWidth = faceWidth;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public void setFrameWidth(int frameWidth) {
        this.frameWidth = frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public void setFrameHeight(int frameHeight) {
        this.frameHeight = frameHeight;
    }

    public void setRotateAbout(int rotateAbout) {
        this.rotateAbout = rotateAbout;
    }

    public void setGravity(Gravity gravity) {
        this.gravity = gravity;
    }

    public void setNo_of_frames(int no_of_frames) {
        this.no_of_frames = no_of_frames;
    }

    public void setFrameDuration(long frameDuration) {
        this.frameDuration = frameDuration;
    }

    public void set_3d_rotation(boolean _3d_rotation) {
        this._3d_rotation = _3d_rotation;
    }

    public boolean isOpenMouthAnim() {
        return openMouthAnim;
    }

    public void setOpenMouthAnim(boolean openMouthAnim) {
        this.openMouthAnim = openMouthAnim;
    }

    public boolean isStatic() {
        return isStatic;
    }

    public void setStatic(boolean isStatic) {
        this.isStatic = isStatic;
    }

    /** Builds the quad once the frames are loaded. */
    public void setupTriangle() {
        setUpVertices();
        setUpIndices();
    }

    /** A unit quad; drawFrame moves its corners onto each face. */
    void setUpVertices() {
        vertexBuffer = floatBuffer(new float[]{
                -0.5f, 0.5f, 0, 0.5f, 0.5f, 0, 0.5f, -0.5f, 0, -0.5f, -0.5f, 0});
    }

    /**
     * Two triangles over the corners left-top, right-top, right-bottom, left-bottom, with the
     * frame's first row at the top.
     */
    public void setUpIndices() {
        short[] indices = {0, 1, 2, 0, 2, 3};
        indexBuffer = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        indexBuffer.put(indices);
        indexBuffer.position(0);
        textureBuffer = floatBuffer(new float[]{0, 0, 1, 0, 1, 1, 0, 1});
    }

    /** The number of frames to cycle: no_of_frames, at most the frames that were loaded. */
    int frameCount() {
        int loaded = 0;
        while (buf != null && loaded < buf.length && buf[loaded] != null) {
            loaded++;
        }
        return no_of_frames > 0 ? Math.min(no_of_frames, loaded) : loaded;
    }

    /** Counts drawn frames and moves to the next animation frame every frame_interval of them. */
    public void calculateFrameIndex() {
        int frames = frameCount();
        if (frames <= 1) {
            current_index = 0;
            return;
        }
        if (++frameCounter >= Math.max(1, frameDuration)) {
            frameCounter = 0;
            current_index = (current_index + 1) % frames;
        }
    }

    /**
     * Open when the inner lips (landmarks 61 and 64) are more than a quarter of the nose length
     * (27 to 30) apart.
     */
    public boolean isMouthOpen(float[] landmarks) {
        if (landmarks == null || landmarks.length < 130) {
            return false;
        }
        float gap = distance(landmarks, 61, 64);
        float nose = distance(landmarks, 27, 30);
        return nose > 0 && gap / nose > 0.25f;
    }

    /** Uploads the current frame into textureID, creating it first when it is -1. */
    public void loadGLTexture(GL10 gl) {
        if (buf == null || current_index >= buf.length || buf[current_index] == null
                || buf[current_index].limit() != frameWidth * frameHeight * 4) {
            return;
        }
        if (textureID == -1) {
            textureID = glUtils.createTexture(GLES20.GL_TEXTURE_2D);
            uploadedIndex = -1;
        }
        if (uploadedIndex != current_index) {
            buf[current_index].position(0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, frameWidth, frameHeight, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf[current_index]);
            uploadedIndex = current_index;
        }
    }

    /** Draws the quad in vertexBuffer with the uploaded frame, alpha-blended. */
    public void Render(GL10 gl, float[] mvpMatrix) {
        if (textureID == -1 || vertexBuffer == null || indexBuffer == null || !useProgram()) {
            return;
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
        GLES20.glUniform1i(uniforms[1], 0);
        GLES20.glUniform1f(uniforms[2], alpha());
        GLES20.glUniformMatrix4fv(uniforms[0], 1, false, mvpMatrix, 0);
        GLES20.glEnableVertexAttribArray(ATTRIBUTE_LOCATIONS[0]);
        GLES20.glVertexAttribPointer(ATTRIBUTE_LOCATIONS[0], 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(ATTRIBUTE_LOCATIONS[1]);
        GLES20.glVertexAttribPointer(ATTRIBUTE_LOCATIONS[1], 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        GLES20.glDisableVertexAttribArray(ATTRIBUTE_LOCATIONS[0]);
        GLES20.glDisableVertexAttribArray(ATTRIBUTE_LOCATIONS[1]);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Draws the current frame on every face, with the matrix the mask mesh is drawn with (the
     * corners are given in the same -1..1 preview units). slope tilts the first face, slope2 the
     * others.
     */
    public void drawFrame(boolean frontCam, GL10 gl, float[] mtrxProjectionAndView, float[] projection, float[] view,
                          float slope, float slope2, ArrayList<Face> faceList, Camera.Size previewSize) {
        if (faceList == null || faceList.isEmpty() || previewSize == null) {
            return;
        }
        if (!isStatic()) {
            calculateFrameIndex();
        }
        prevAngle = slope;
        for (int i = 0; i < faceList.size(); i++) {
            CameraToGLMapping mapping = faceList.get(i).getMapping();
            float[] shape = mapping == null ? null : mapping.getVertices();
            if (shape == null || shape.length < 34 || shape.length <= rotateAbout * 2 + 1) {
                continue;
            }
            if (isOpenMouthAnim() && !isMouthOpen(shape)) {
                current_index = 0;
                continue;
            }
            float[] anchor = anchorPoint(mapping);
            if (anchor == null) {
                continue;
            }
            placeQuad(shape, anchor, i == 0 ? slope : slope2, previewSize);
            loadGLTexture(gl);
            Render(gl, mtrxProjectionAndView);
        }
    }

    /** The opacity the frames are drawn with. */
    float alpha() {
        return 1f;
    }

    /** The preview point the frame is placed against: landmark rotate_about. */
    float[] anchorPoint(CameraToGLMapping mapping) {
        float[] shape = mapping.getVertices();
        return new float[]{shape[rotateAbout * 2], shape[rotateAbout * 2 + 1]};
    }

    /** Writes the frame's corners on this face into vertexBuffer, in -1..1 preview units. */
    void placeQuad(float[] shape, float[] anchor, float slope, Camera.Size previewSize) {
        float scale = distance(shape, 0, 16) / (faceWidth > 0 ? faceWidth : 347);
        float w = frameWidth * scale, h = frameHeight * scale;
        float offX = 0, offY = 0;
        switch (gravity) {
            case TOP: offY = -h / 2; break;
            case BOTTOM: offY = h / 2; break;
            case LEFT: offX = -w / 2; break;
            case RIGHT: offX = w / 2; break;
            default: break;
        }
        double angle = Float.isNaN(slope) ? 0 : Math.atan(slope);
        float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
        float[] corners = {-w / 2, -h / 2, w / 2, -h / 2, w / 2, h / 2, -w / 2, h / 2};
        float[] quad = new float[12];
        for (int c = 0; c < 4; c++) {
            float dx = corners[2 * c] + offX, dy = corners[2 * c + 1] + offY;
            float x = anchor[0] + dx * cos - dy * sin;
            float y = anchor[1] + dx * sin + dy * cos;
            quad[3 * c] = 2 * x / previewSize.height - 1;
            quad[3 * c + 1] = -(2 * y / previewSize.width - 1);
        }
        vertexBuffer = floatBuffer(quad);
    }

    private static boolean useProgram() {
        EGLContext current = EGL14.eglGetCurrentContext();
        if (program == 0 || (programContext == null ? current != null : !programContext.equals(current))) {
            programContext = current;
            program = glUtils.createProgram(Mesh.VERTEX_SHADER, Mesh.FRAGMENT_SHADER, new String[]{"aPosition", "aTexCoord"},
                    ATTRIBUTE_LOCATIONS, new String[]{"uMVPMatrix", "uTexture", "uAlpha"}, uniforms);
        }
        if (program != 0) {
            GLES20.glUseProgram(program);
        }
        return program != 0;
    }

    static float distance(float[] shape, int a, int b) {
        float dx = shape[2 * b] - shape[2 * a], dy = shape[2 * b + 1] - shape[2 * a + 1];
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }
}
