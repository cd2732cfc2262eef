/*
 * Runs the camera renderer on its own render thread, tied to a SurfaceView's lifetime, and can
 * also send its frames to a video encoder. The view's holder callbacks start the thread when a
 * surface appears, pass size changes to it, and stop it, waiting, when the surface goes. The
 * thread sleeps until requestRender is called. It then has mRenderer draw a frame and swaps it to
 * the screen; while a recorder exists, each frame is also copied and drawn again into the
 * encoder's input surface. Recording state is shared with the caller's thread under recordLock,
 * and the thread handle is kept under this object's monitor.
 */
package com.belnenex.face.swap;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.encoder.MediaMuxerWrapper;
import com.encoder.RecordDone;
import com.quamelor.SimplePlane;

import java.io.IOException;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * The live camera's GL side on a plain SurfaceView: while the view has a surface, a render thread
 * with its own EGL context draws mRenderer's frames into it, and into the recorder's surface while
 * a video is recorded.
 */
public class GLGPUImage {
    private static final String TAG = "GLGPUImage";
    /** EGL_RECORDABLE_ANDROID: the config can draw into a video encoder's surface. */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    public final GLGPUImageRenderer mRenderer;

    /**
     * Non-null from the first surface callback until surfaceDestroyed; it is read and replaced
     * under this object's monitor, so there is at most one render thread.
     */
    private RenderThread renderThread;
    /**
     * Guards recorder, encoderSurface, encoderDisplay and the video size: startVideo and stopVideo
     * change them from the caller's thread while the render thread reads them on each frame.
     */
    private final Object recordLock = new Object();
    private MediaMuxerWrapper recorder;
    /**
     * Made lazily by the render thread for the first recorded frame; encoderDisplay keeps the
     * display it was made on, so another thread can destroy it.
     */
    private EGLSurface encoderSurface;
    private EGLDisplay encoderDisplay;
    private int videoWidth, videoHeight;

    public GLGPUImage(Context context, SimplePlane plane) {
        mRenderer = new GLGPUImageRenderer(context, plane, this);
    }

    /**
     * surfaceChanged also starts the thread, so a size change never finds the thread missing.
     */
    public void setGLSurfaceView(SurfaceView view) {
        view.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                startRendering(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // setSize stores the size and wakes the thread, which calls onSurfaceChanged
                // before its next draw.
                startRendering(holder).setSize(width, height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Blocks until the thread has let go of the surface, because the surface must not
                // be drawn into once this callback returns.
                stopRendering();
            }
        });
    }

    /**
     * The camera's preview goes to the renderer's texture and its preview frames to the tracker.
     * degrees turns the picture upright; the flips mirror it.
     */
    public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
        mRenderer.setUpCamera(camera, degrees, flipHorizontal, flipVertical);
        requestRender();
    }

    /**
     * Drops the camera picture, before another camera is set up.
     */
    public void deleteImage() {
        mRenderer.deleteImage();
    }

    public void setFilter(GPUImageFilter filter) {
        mRenderer.setFilter(filter);
    }

    public void setGalleryMask(GalleryMask galleryMask) {
        mRenderer.galleryMask = galleryMask;
        requestRender();
    }

    public void setLoadTaskCallback(LoadTaskFinishedCallback callback) {
        mRenderer.loadTaskCallback = callback;
    }

    /**
     * The mesh is drawn on the tracked faces from now on; adding it again changes nothing.
     */
    public void addMesh(SimplePlane plane) {
        mRenderer.addMesh(plane);
        requestRender();
    }

    /**
     * Starts recording the frames, at width x height, into MediaMuxerWrapper.mOutputPath.
     */
    public void startVideo(int width, int height) {
        // The render thread picks up the new recorder on its next frame; if the wrapper cannot be
        // made, recorder stays null and frames go only to the screen.
        synchronized (recordLock) {
            try {
                recorder = new MediaMuxerWrapper(width, height);
                videoWidth = width;
                videoHeight = height;
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "start recording", e);
                recorder = null;
            }
        }
    }

    /**
     * Ends the recording and closes its file, then calls recordingDone on the UI thread.
     */
    public void stopVideo(final RecordDone recordDone) {
        synchronized (recordLock) {
            // This runs under the same lock as swapAndRecord, so a frame that is being recorded
            // finishes before the encoder surface is destroyed and the recorder stopped.
            releaseEncoderSurface();
            if (recorder != null) {
                recorder.stop();
                recorder = null;
            }
        }
        // recordingDone is posted even when no recording was running, so the caller always gets
        // the callback.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                recordDone.recordingDone();
            }
        });
    }

    void requestRender() {
        // Read once into a local because stopRendering may set the field to null meanwhile; with
        // no thread the request is dropped.
        RenderThread thread = renderThread;
        if (thread != null) {
            thread.requestRender();
        }
    }

    /**
     * Returns the existing thread when there is one, so repeated surfaceCreated and surfaceChanged
     * calls share it.
     */
    private synchronized RenderThread startRendering(SurfaceHolder holder) {
        if (renderThread == null) {
            renderThread = new RenderThread(holder);
            renderThread.start();
        }
        return renderThread;
    }

    /**
     * Returns once the thread has let go of the surface.
     */
    private void stopRendering() {
        RenderThread thread;
        // Only the handle swap is locked; finish and join run outside the lock, so startRendering
        // is not held up while the thread winds down.
        synchronized (this) {
            thread = renderThread;
            renderThread = null;
        }
        if (thread != null) {
            thread.finish();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Callers hold recordLock. The recorder is left alone, so a later frame can make a new encoder
     * surface for it.
     */
    private void releaseEncoderSurface() {
        if (encoderSurface != null) {
            EGL14.eglDestroySurface(encoderDisplay, encoderSurface);
            encoderSurface = null;
        }
    }

    /**
     * running, requested, sizeChanged and the size are shared with other threads under this
     * thread's monitor; only the thread itself touches the EGL handles.
     */
    private class RenderThread extends Thread {
        private final SurfaceHolder holder;
        private boolean running = true;
        /**
         * Starts true, so the first frame is drawn without waiting for a request.
         */
        private boolean requested = true;
        private boolean sizeChanged;
        private int width, height;
        private EGLDisplay display;
        private EGLConfig config;
        private EGLContext context;
        private EGLSurface surface;

        RenderThread(SurfaceHolder holder) {
            super("GLGPUImage");
            this.holder = holder;
            setDaemon(true);
        }

        synchronized void setSize(int width, int height) {
            this.width = width;
            this.height = height;
            sizeChanged = true;
            requestRender();
        }

        synchronized void requestRender() {
            requested = true;
            notifyAll();
        }

        synchronized void finish() {
            running = false;
            notifyAll();
        }

        @Override
        public void run() {
            // The context must be current before the renderer compiles its programs in
            // onSurfaceCreated.
            setUpEgl();
            mRenderer.onSurfaceCreated();
            while (true) {
                boolean changed;
                int w, h;
                // The flags are read under the lock and the drawing is done outside it, so callers
                // of setSize and requestRender never wait on a frame; several requests made during
                // one frame collapse into one more frame.
                synchronized (this) {
                    while (running && !requested) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            // An interrupt ends the loop just as finish does.
                            running = false;
                        }
                    }
                    if (!running) {
                        break;
                    }
                    requested = false;
                    changed = sizeChanged;
                    sizeChanged = false;
                    w = width;
                    h = height;
                }
                if (changed) {
                    mRenderer.onSurfaceChanged(w, h);
                }
                mRenderer.onDrawFrame();
                swapAndRecord(w, h);
            }
            // The encoder surface belongs to this context, so it is destroyed first; the recorder
            // stays for stopVideo.
            synchronized (recordLock) {
                releaseEncoderSurface();
            }
            mRenderer.onSurfaceDestroyed();
            // The context and surface are unbound before they are destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
        }

        private void setUpEgl() {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            EGL14.eglInitialize(display, version, 0, version, 1);
            int[] attributes = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL_RECORDABLE_ANDROID, 1,
                    EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // If no recordable config is found, index 10 (the recordable key) becomes EGL_NONE,
            // which ends the list there, so the second search drops that requirement.
            if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
                // Without a recordable config the screen still works; only recording may not.
                attributes[attributes.length - 3] = EGL14.EGL_NONE;
                EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0);
            }
            config = configs[0];
            context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            surface = EGL14.eglCreateWindowSurface(display, config, holder.getSurface(), new int[]{EGL14.EGL_NONE}, 0);
            EGL14.eglMakeCurrent(display, surface, surface, context);
        }

        /**
         * Shows the frame; while recording, the frame is also drawn into the encoder's surface
         * and what the encoder has ready is written out.
         */
        private void swapAndRecord(int w, int h) {
            synchronized (recordLock) {
                // w > 0 means a size has been set; recording waits until the screen has one.
                if (recorder != null && w > 0) {
                    if (encoderSurface == null) {
                        encoderDisplay = display;
                        // Made with the same display and config as the window surface, so the one
                        // context can be made current on either surface.
                        encoderSurface = EGL14.eglCreateWindowSurface(display, config, recorder.getInputSurface(),
                                new int[]{EGL14.EGL_NONE}, 0);
                    }
                    // The frame is copied before the swap, because the back buffer's contents are
                    // not kept after eglSwapBuffers.
                    mRenderer.copyFrame();
                    EGL14.eglSwapBuffers(display, surface);
                    // The encoder surface is made current, the copy is drawn at the video size,
                    // stamped with the current time and swapped to feed the encoder; then the
                    // window surface is made current again.
                    EGL14.eglMakeCurrent(display, encoderSurface, encoderSurface, context);
                    mRenderer.drawCopy(videoWidth, videoHeight);
                    EGLExt.eglPresentationTimeANDROID(display, encoderSurface, System.nanoTime());
                    EGL14.eglSwapBuffers(display, encoderSurface);
                    EGL14.eglMakeCurrent(display, surface, surface, context);
                    recorder.drain(false);
                    return;
                }
            }
            EGL14.eglSwapBuffers(display, surface);
        }
    }
}
