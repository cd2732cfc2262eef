/*
 * Turns camera preview frames into the on-screen picture and feeds the same frames to a face
 * tracker. On the camera's callback thread, onPreviewFrame converts each NV21 frame to upright
 * ARGB, tracks up to two faces, stores them in faceArrayList and asks for a render. On the render
 * thread, onDrawFrame first runs queued tasks. It then draws the camera texture upright into an
 * off-screen frame, filters that frame onto the surface with a crop, and draws the meshes and
 * animations over the faces. ratioX and ratioY, set while the camera picture is drawn, also scale
 * the overlay so it lines up with the cropped picture.
 */
package com.belnenex.face.swap;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.belnenex.face.swap.png2gif.GifDrawer;
import com.belnenex.face.swap.png2gif.glUtils;
import com.belnenex.face.swap.video.VideoPlayerActivity;
import com.quamelor.Face;
import com.quamelor.Mesh;
import com.quamelor.SimplePlane;
import com.uls.multifacetrackerlib.UlsMultiTracker;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

/**
 * Draws the live camera frame by frame: the camera picture, turned upright (and mirrored for the
 * front camera), through the current filter and cropped to fill the surface; then the mask mesh
 * and the face animations over the tracked faces. Preview callback frames go to its own tracker.
 * The on* methods run on GLGPUImage's render thread with its EGL context current.
 */
public class GLGPUImageRenderer implements Camera.PreviewCallback {
    private static final String TAG = "GLGPUImageRenderer";
    private static final int MAX_FACES = 2;

    /**
     * textureMatrix lets one vertex shader apply either the SurfaceTexture transform or the
     * identity.
     */
    private static final String VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "uniform mat4 textureMatrix;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = (textureMatrix * inputTextureCoordinate).xy;\n" +
            "}";
    private static final String OES_FRAGMENT_SHADER = "" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";
    private static final String COPY_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";
    /** Corners bottom-left, bottom-right, top-left, top-right. */
    private static final float[] CUBE = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEXTURE = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    /** Preview-to-surface crop factors: a preview point n in -1..1 shows at n / ratio. */
    public float ratioX = 1f, ratioY = 1f;
    /**
     * Read on both threads; each reader copies it to a local first.
     */
    public Camera.Size previewSize;
    /** CameraLoader opens camera 1, the front camera, first. */
    public boolean frontCam = true;
    public GifDrawer gifDrawer;
    public boolean isFromCustomMask;
    public boolean isDrawGalleryMask;
    public boolean saveImg;
    public UlsMultiTracker mTracker;
    /**
     * Replaced whole on each preview frame and read while drawing, both under its own lock;
     * faceDetected is set together with it.
     */
    public final ArrayList<Face> faceArrayList = new ArrayList<>();
    public boolean faceDetected;

    GalleryMask galleryMask;
    LoadTaskFinishedCallback loadTaskCallback;

    private final Context context;
    private final SimplePlane plane;
    private final GLGPUImage owner;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Work that needs the GL context, queued from other threads and run at the start of the next
     * onDrawFrame.
     */
    private final LinkedList<Runnable> runOnDraw = new LinkedList<>();
    /**
     * Copy-on-write, so the draw loop can iterate while addMesh adds from another thread.
     */
    private final CopyOnWriteArrayList<SimplePlane> meshes = new CopyOnWriteArrayList<>();
    private GPUImageFilter filter = new GPUImageFilter();
    private int camOrientation;
    private long lastDetection;
    /**
     * Reused between frames while the preview size holds, so the array handed to the tracker is
     * overwritten by the next frame.
     */
    private byte[] trackerFrame;

    /**
     * camera is the one last set up; attachedCamera is the one bound to surfaceTexture, and
     * attachCamera brings them back into step on the render thread.
     */
    private Camera camera, attachedCamera;
    private int degrees;
    private boolean flipHorizontal, flipVertical;
    private SurfaceTexture surfaceTexture;
    private final float[] surfaceTextureMatrix = new float[16];
    private final float[] identity = new float[16];
    private int oesTexture = OpenGlUtils.NO_TEXTURE;
    private int oesProgram, copyProgram;
    private int surfaceWidth, surfaceHeight;
    /**
     * {frame buffer, texture} holding the upright camera picture at image size; it is the filter's
     * input.
     */
    private int[] imageFrame;
    private int imageWidth, imageHeight;
    private int[] copyTexture;
    private Mesh galleryMesh;
    private int galleryWidth, galleryHeight;
    private final FloatBuffer cubeBuffer = floatBuffer(CUBE);
    /**
     * quadBuffer always covers the whole target, while cubeBuffer is rewritten with the crop on
     * each frame.
     */
    private final FloatBuffer quadBuffer = floatBuffer(CUBE);
    private final FloatBuffer textureBuffer = floatBuffer(TEXTURE);
    private final FloatBuffer cameraTextureBuffer = floatBuffer(TEXTURE);

    public GLGPUImageRenderer(Context context, SimplePlane plane, GLGPUImage owner) {
        this.context = context;
        this.plane = plane;
        this.owner = owner;
        Matrix.setIdentityM(identity, 0);
        mTracker = new UlsMultiTracker(context, MAX_FACES);
        // The licence check decides: without activation the tracker stays uninitialised.
        if (mTracker.activate("YOUR_ULS_ACTIVATION_KEY")) {
            mTracker.initialise();
        }
        // The thresholds are set whether or not activation succeeded.
        mTracker.setTrackerConfidenceThreshold(0.35f, 0.2f);
    }

    public void setPreviewSize(Camera.Size previewSize) {
        this.previewSize = previewSize;
    }

    /**
     * The sensor orientation: how far preview frames are turned before they go to the tracker.
     */
    public void setCamOrientation(int orientation) {
        camOrientation = orientation;
    }

    /**
     * The camera is bound to a texture later, by attachCamera on the render thread, since the
     * texture needs the GL context.
     */
    void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
        this.degrees = degrees;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        this.camera = camera;
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    /**
     * Queued because destroying the old filter needs the context; if the same filter is set again,
     * it is kept rather than destroyed.
     */
    void setFilter(final GPUImageFilter newFilter) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (filter != newFilter && filter.isInitialized()) {
                    filter.destroy();
                }
                filter = newFilter;
            }
        });
    }

    void deleteImage() {
        // Cleared at once so attachCamera stops using it; the texture can only be released on the
        // render thread.
        camera = null;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                releaseCameraTexture();
            }
        });
    }

    void addMesh(SimplePlane mesh) {
        meshes.addIfAbsent(mesh);
    }

    /**
     * Tasks queued while no render thread runs stay in the list until frames are drawn again.
     */
    void runOnDraw(Runnable runnable) {
        synchronized (runOnDraw) {
            runOnDraw.add(runnable);
        }
        owner.requestRender();
    }

    /**
     * Tracks the faces of one NV21 preview frame, turned upright, and hands them to the plane and
     * to the activity.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        Camera.Size size = previewSize;
        // Frames shorter than an NV21 buffer of the preview size are skipped: 1280x720 needs
        // 1280*720*3/2 = 1382400 bytes.
        if (data == null || size == null || data.length < size.width * size.height * 3 / 2) {
            return;
        }
        // For a 90 or 270 degree orientation the upright frame swaps sides, so a 1280x720 preview
        // reaches the tracker as 720x1280.
        boolean turned = camOrientation % 180 != 0;
        int width = turned ? size.height : size.width;
        int height = turned ? size.width : size.height;
        byte[] frame = toUprightArgb(data, size.width, size.height, camOrientation);
        int count = mTracker.update(frame, width, height, UlsMultiTracker.ImageDataType.ARGB);
        long now = SystemClock.uptimeMillis();
        // Full detection runs only when fewer than MAX_FACES are tracked and either none are
        // tracked or at least 500 ms have passed since the last run; with one face tracked and the
        // last run 300 ms ago, it waits.
        if (count < MAX_FACES && (count == 0 || now - lastDetection >= 500)) {
            mTracker.findFacesAndAdd(frame, width, height, 0, UlsMultiTracker.ImageDataType.ARGB);
            lastDetection = now;
        }
        final ArrayList<Face> faces = new ArrayList<>();
        // faces.size() after the add gives the plane the face's 1-based position among the faces
        // found in this frame.
        for (int i = 0; i < MAX_FACES; i++) {
            float[] shape = mTracker.getShape(i);
            if (shape != null && shape.length > 0) {
                Face face = new Face(new CameraToGLMapping(shape, mTracker.getPupils(i)));
                faces.add(face);
                plane.calculateVertices(size, face.getMapping(), faces.size());
            }
        }
        // The whole list is swapped in under the lock that onDrawFrame draws under, so a frame
        // never sees half the faces.
        synchronized (faceArrayList) {
            faceArrayList.clear();
            faceArrayList.addAll(faces);
            faceDetected = !faces.isEmpty();
        }
        // The activity is told on the main thread, through onFaceRemoved when the frame has no
        // faces.
        if (context instanceof LoadModelCallback) {
            final LoadModelCallback callback = (LoadModelCallback) context;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (faces.isEmpty()) {
                        callback.onFaceRemoved();
                    } else {
                        callback.onFaceDetected(faces);
                    }
                }
            });
        }
        owner.requestRender();
    }

    /**
     * Turns an NV21 frame clockwise by degrees (0, 90, 180 or 270) into the tracker's ARGB bytes.
     */
    private byte[] toUprightArgb(byte[] data, int width, int height, int degrees) {
        // Always width*height*4 bytes whatever the turn, since the rotated frame has the same
        // number of pixels.
        if (trackerFrame == null || trackerFrame.length != width * height * 4) {
            trackerFrame = new byte[width * height * 4];
        }
        boolean turned = degrees % 180 != 0;
        int dstWidth = turned ? height : width;
        int dstHeight = turned ? width : height;
        for (int yd = 0, d = 0; yd < dstHeight; yd++) {
            for (int xd = 0; xd < dstWidth; xd++, d += 4) {
                int x, y;
                // Each output pixel xd,yd is taken from the source pixel that lands there: for 90
                // degrees, output 0,0 comes from the source's bottom-left pixel 0,height-1.
                if (degrees == 90) {
                    x = yd;
                    y = height - 1 - xd;
                } else if (degrees == 180) {
                    x = width - 1 - xd;
                    y = height - 1 - yd;
                } else if (degrees == 270) {
                    x = width - 1 - yd;
                    y = xd;
                } else {
                    x = xd;
                    y = yd;
                }
                // NV21 stores a full-size luma plane followed by interleaved V,U pairs, one pair
                // per 2x2 block. For pixel 5,3 of a 640-wide frame, y/2 gives pair row 1 and x&~1
                // gives byte 4, so V is read at width*height + 644.
                int uv = width * height + (y / 2) * width + (x & ~1);
                float lum = (data[y * width + x] & 0xff);
                float v = (data[uv] & 0xff) - 128f;
                float u = (data[uv + 1] & 0xff) - 128f;
                // Bytes are written as alpha, red, green, blue, the ARGB layout passed to the
                // tracker.
                trackerFrame[d] = (byte) 0xff;
                trackerFrame[d + 1] = clamp(lum + 1.402f * v);
                trackerFrame[d + 2] = clamp(lum - 0.344f * u - 0.714f * v);
                trackerFrame[d + 3] = clamp(lum + 1.772f * u);
            }
        }
        return trackerFrame;
    }

    private static byte clamp(float value) {
        // Rounded and bounded to 0..255 before the cast, so 300.4 becomes 255 and -3 becomes 0;
        // values above 127 become negative bytes but keep their unsigned bits.
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }

    void onSurfaceCreated() {
        // Both programs share one vertex shader; one samples the external camera texture and the
        // other an ordinary 2D texture.
        oesProgram = OpenGlUtils.loadProgram(VERTEX_SHADER, OES_FRAGMENT_SHADER);
        copyProgram = OpenGlUtils.loadProgram(VERTEX_SHADER, COPY_FRAGMENT_SHADER);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    }

    void onSurfaceChanged(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        GLES20.glViewport(0, 0, width, height);
        // An uninitialised filter gets its size in onDrawFrame, when it is initialised.
        if (filter.isInitialized()) {
            filter.onOutputSizeChanged(width, height);
        }
        // The copy texture has the old surface size, so it is dropped here and copyFrame makes a
        // new one.
        deleteTexture(copyTexture);
        copyTexture = null;
    }

    void onDrawFrame() {
        // Queued tasks run first, so a filter or camera change takes effect in this frame.
        while (true) {
            Runnable task;
            synchronized (runOnDraw) {
                task = runOnDraw.poll();
            }
            if (task == null) {
                break;
            }
            task.run();
        }
        // No size has been set yet, or the context was torn down, so there is nothing to draw
        // into.
        if (surfaceWidth == 0) {
            return;
        }
        attachCamera();
        // The gallery render uses its own frame buffer and restores the viewport, so it runs
        // before the screen is cleared.
        if (isDrawGalleryMask && galleryMask != null) {
            drawGalleryMask();
        }
        // A new filter is initialised here, on the thread that owns the context, and given the
        // surface size.
        if (!filter.isInitialized()) {
            filter.ifNeedInit();
            filter.onOutputSizeChanged(surfaceWidth, surfaceHeight);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        Camera.Size size = previewSize;
        if (surfaceTexture != null && size != null) {
            // updateTexImage moves the newest preview image into oesTexture; the transform matrix
            // describes how to sample it.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(surfaceTextureMatrix);
            drawCameraImage(size);
            // The filter draws the upright picture, texture imageFrame[1], through cubeBuffer,
            // which reaches past the surface edges and so crops the picture.
            filter.onDraw(imageFrame[1], cubeBuffer, textureBuffer);
        }
        // The overlay gets the same crop and mirroring as the picture: with ratioX at 0.889, a
        // face point at x 0.5 lands at 0.5625.
        float[] mvp = new float[16];
        Matrix.setIdentityM(mvp, 0);
        Matrix.scaleM(mvp, 0, (flipHorizontal ? -1f : 1f) / ratioX, (flipVertical ? -1f : 1f) / ratioY, 1f);
        synchronized (faceArrayList) {
            // Meshes and animations are drawn only while faces were found, under the list's lock
            // so onPreviewFrame cannot swap the list mid-draw.
            if (faceDetected && !faceArrayList.isEmpty()) {
                for (SimplePlane mesh : meshes) {
                    if (!mesh.isLoading) {
                        mesh.draw(mvp);
                    }
                }
                if (gifDrawer != null) {
                    gifDrawer.draw(frontCam, null, mvp, new float[16], identity.clone(), plane.getSlope(), plane.getslope2(),
                            faceArrayList, size);
                }
            }
        }
        // The screenshot is read from the default frame buffer before the swap, so it holds this
        // frame; the activity is started on the main thread.
        if (saveImg) {
            VideoPlayerActivity.savedBmp = readPixels(surfaceWidth, surfaceHeight);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(context, VideoPlayerActivity.class);
                    intent.putExtra("isImage", true);
                    context.startActivity(intent);
                }
            });
            saveImg = false;
        }
    }

    /**
     * Draws the camera texture upright (mirrored when asked) into an image-sized frame buffer and
     * sets the crop that makes it fill the surface.
     */
    private void drawCameraImage(Camera.Size size) {
        // The image frame holds the upright picture, so its sides swap for 90 and 270 degrees.
        boolean turned = degrees % 180 != 0;
        int width = turned ? size.height : size.width;
        int height = turned ? size.width : size.height;
        if (imageFrame == null || width != imageWidth || height != imageHeight) {
            deleteFrame(imageFrame);
            imageFrame = createFrame(width, height);
            imageWidth = width;
            imageHeight = height;
        }
        // The larger scale makes the picture cover the surface and crops the other axis. A
        // 720x1280 picture on a 1080x2160 surface gives scale max(1.5, 1.6875) = 1.6875, ratioX
        // 1080/1215 = 0.889 and ratioY 1, so the quad spans -1.125..1.125 in x.
        float scale = Math.max(surfaceWidth * 1f / width, surfaceHeight * 1f / height);
        ratioX = surfaceWidth / (width * scale);
        ratioY = surfaceHeight / (height * scale);
        cubeBuffer.put(new float[]{-1 / ratioX, -1 / ratioY, 1 / ratioX, -1 / ratioY, -1 / ratioX, 1 / ratioY, 1 / ratioX, 1 / ratioY});
        ((Buffer) cubeBuffer).position(0);

        // For each corner of the upright picture (y down), the point of the sensor picture it shows.
        float[] coords = new float[8];
        for (int c = 0; c < 4; c++) {
            // TEXTURE has y up; yd turns it to y down so the flips and the rotation work as in
            // toUprightArgb.
            float xd = TEXTURE[2 * c], yd = 1 - TEXTURE[2 * c + 1];
            if (flipHorizontal) {
                xd = 1 - xd;
            }
            if (flipVertical) {
                yd = 1 - yd;
            }
            float x, y;
            // The same mapping as toUprightArgb in 0..1 units: each upright corner is traced back
            // to where it lies in the sensor picture.
            if (degrees == 90) {
                x = yd;
                y = 1 - xd;
            } else if (degrees == 180) {
                x = 1 - xd;
                y = 1 - yd;
            } else if (degrees == 270) {
                x = 1 - yd;
                y = xd;
            } else {
                x = xd;
                y = yd;
            }
            coords[2 * c] = x;
            // Back to y up for GL; the shader then applies surfaceTextureMatrix on top.
            coords[2 * c + 1] = 1 - y;
        }
        cameraTextureBuffer.put(coords);
        ((Buffer) cameraTextureBuffer).position(0);
        // The picture is drawn at image size with the full quad; then the default frame buffer and
        // the surface viewport are restored for the filter.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, imageFrame[0]);
        GLES20.glViewport(0, 0, width, height);
        drawQuad(oesProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture, surfaceTextureMatrix, cameraTextureBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
    }

    private void drawQuad(int program, int target, int texture, float[] textureMatrix, FloatBuffer coords) {
        GLES20.glUseProgram(program);
        // Locations are looked up on every call, so any program built on VERTEX_SHADER works here.
        int position = GLES20.glGetAttribLocation(program, "position");
        int coordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quadBuffer);
        GLES20.glEnableVertexAttribArray(coordinate);
        GLES20.glVertexAttribPointer(coordinate, 2, GLES20.GL_FLOAT, false, 0, coords);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "textureMatrix"), 1, false, textureMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "inputImageTexture"), 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coordinate);
        // The attributes and texture are unbound again before the filter and meshes draw.
        GLES20.glBindTexture(target, 0);
    }

    /**
     * Renders the gallery mask's texture on its current vertices off screen and hands the picture
     * to the load task callback. A template (not from a custom mask) sets the size that the face
     * renders after it share.
     */
    private void drawGalleryMask() {
        // Cleared first, so each request is served once, even when the mask has no bitmap or
        // vertices yet.
        isDrawGalleryMask = false;
        final boolean fromCustomMask = isFromCustomMask;
        Mask mask = galleryMask.mask;
        if (mask.getMaskBmp() == null || mask.vertices == null) {
            return;
        }
        // The size keeps the mask's aspect at the bitmap's height: a 512-high bitmap with a
        // 300x400 mask gives 384x512. A custom mask reuses the size set earlier.
        if (!fromCustomMask || galleryWidth == 0) {
            galleryHeight = mask.getMaskBmp().getHeight();
            galleryWidth = Math.round(galleryHeight * mask.getMaskWidth() / mask.getMaskHeight());
        }
        if (galleryMesh == null) {
            galleryMesh = new Mesh();
        }
        galleryMesh.setVertices(mask.vertices);
        galleryMesh.setTextureCoordinates(galleryMask.textureCoordinates);
        galleryMesh.setIndices(galleryMask.indices);
        galleryMesh.loadBitmap(mask.getMaskBmp());
        float[] projection = new float[16];
        float w = mask.getMaskWidth() / 2, h = mask.getMaskHeight() / 2;
        // The projection spans the mask in its own units, centred on 0, so the whole mask fills
        // the frame.
        Matrix.orthoM(projection, 0, -w, w, -h, h, -1f, 1f);

        // A temporary frame buffer, cleared to transparent and deleted after reading.
        int[] frame = createFrame(galleryWidth, galleryHeight);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frame[0]);
        GLES20.glViewport(0, 0, galleryWidth, galleryHeight);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Drawn without blending so that the mask's own alpha is kept.
        boolean blending = Mesh.doBlending;
        // The shared flag is restored right after the draw, so the live meshes blend as before.
        Mesh.doBlending = false;
        galleryMesh.draw(projection);
        Mesh.doBlending = blending;
        final Bitmap bitmap = readPixels(galleryWidth, galleryHeight);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        deleteFrame(frame);
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        // The callback is read once and run on the main thread with the rendered bitmap.
        final LoadTaskFinishedCallback callback = loadTaskCallback;
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onTaskFinished(bitmap, null, false, fromCustomMask);
                }
            });
        }
    }

    /**
     * Copies the frame just drawn, for the recording.
     */
    void copyFrame() {
        // Made at the surface size the first time it is needed after a size change.
        if (copyTexture == null) {
            copyTexture = new int[]{glUtils.createTexture(GLES20.GL_TEXTURE_2D)};
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, surfaceWidth, surfaceHeight, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, copyTexture[0]);
        // Copies from the frame buffer bound for reading, which is the window's back buffer when
        // swapAndRecord calls this.
        GLES20.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, 0, 0, surfaceWidth, surfaceHeight);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Draws the copied frame over the whole current surface of the given size.
     */
    void drawCopy(int width, int height) {
        // The copy is stretched to width x height, so a video with a different aspect from the
        // screen is scaled, not cropped.
        GLES20.glViewport(0, 0, width, height);
        drawQuad(copyProgram, GLES20.GL_TEXTURE_2D, copyTexture[0], identity, textureBuffer);
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
    }

    /**
     * The context goes away: everything made in it is dropped, to be made again in the next one.
     */
    void onSurfaceDestroyed() {
        if (filter.isInitialized()) {
            filter.destroy();
        }
        // attachedCamera is cleared too, so the camera is bound again to a fresh texture in the
        // next context.
        releaseCameraTexture();
        deleteFrame(imageFrame);
        imageFrame = null;
        deleteTexture(copyTexture);
        copyTexture = null;
        GLES20.glDeleteProgram(oesProgram);
        GLES20.glDeleteProgram(copyProgram);
        // A zero width keeps onDrawFrame from drawing until onSurfaceChanged sets a size again.
        surfaceWidth = 0;
        surfaceHeight = 0;
    }

    /**
     * Gives the current camera a SurfaceTexture of this context to draw its preview into.
     */
    private void attachCamera() {
        Camera cam = camera;
        // Nothing to do while the same camera is attached; for a null camera, the method only
        // records that none is attached.
        if (cam == attachedCamera) {
            return;
        }
        attachedCamera = cam;
        if (cam == null) {
            return;
        }
        // The texture is made once per context and reused for later cameras; its listener asks for
        // a frame each time a preview image arrives.
        if (surfaceTexture == null) {
            oesTexture = glUtils.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            surfaceTexture = new SurfaceTexture(oesTexture);
            surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture texture) {
                    owner.requestRender();
                }
            });
        }
        try {
            // The preview is stopped while its target changes, then started again into the
            // texture.
            cam.stopPreview();
            cam.setPreviewTexture(surfaceTexture);
            cam.startPreview();
        } catch (Exception e) {
            // The camera was released in the meantime; the next setUpCamera brings another.
            Log.w(TAG, "preview texture", e);
        }
    }

    private void releaseCameraTexture() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        // oesTexture is reset to NO_TEXTURE, so a second release deletes nothing.
        deleteTexture(new int[]{oesTexture});
        oesTexture = OpenGlUtils.NO_TEXTURE;
        attachedCamera = null;
    }

    /**
     * Reads the current frame buffer into a bitmap; GL rows run bottom up.
     */
    private static Bitmap readPixels(int width, int height) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        byte[] rgba = new byte[width * height * 4];
        buffer.get(rgba);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // GL row 0 is the bottom one; output row y reads GL row height-1-y, so the bitmap
            // comes out upright.
            int row = (height - 1 - y) * width * 4;
            for (int x = 0; x < width; x++) {
                int p = row + x * 4;
                // Bytes R,G,B,A are packed as A<<24 | R<<16 | G<<8 | B, the ARGB int that a Bitmap
                // takes.
                pixels[y * width + x] = (rgba[p + 3] & 0xff) << 24 | (rgba[p] & 0xff) << 16
                        | (rgba[p + 1] & 0xff) << 8 | (rgba[p + 2] & 0xff);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * A frame buffer with a texture of the given size: {frame buffer, texture}.
     */
    private static int[] createFrame(int width, int height) {
        int[] frame = new int[2];
        GLES20.glGenFramebuffers(1, frame, 0);
        frame[1] = glUtils.createTexture(GLES20.GL_TEXTURE_2D);
        // Storage is allocated without data; drawing into the frame buffer fills it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frame[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, frame[1], 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return frame;
    }

    private static void deleteFrame(int[] frame) {
        if (frame != null) {
            GLES20.glDeleteFramebuffers(1, frame, 0);
            // frame[1], the texture, is deleted through offset 1.
            GLES20.glDeleteTextures(1, frame, 1);
        }
    }

    private static void deleteTexture(int[] texture) {
        // NO_TEXTURE marks an unset handle and is not passed to GL.
        if (texture != null && texture[0] != OpenGlUtils.NO_TEXTURE) {
            GLES20.glDeleteTextures(1, texture, 0);
        }
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // Direct memory in native order, as glVertexAttribPointer reads it; the position is reset
        // so readers start at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        ((Buffer) buffer).position(0);
        return buffer;
    }
}
