/*
 * Loads the PNG frames of a gif theme into RGBA byte buffers and draws the loaded animations on
 * each GL frame. LoadGifAsync creates one instance per theme and calls listAnimResources and
 * listFrameResources for every face and full screen animation. Each of those fills the animation's
 * buf array through loadBuffer, then calls setupTriangle. draw works from the GifProperties given
 * to setGifProperties and walks the same frame and animation lists in a fixed layer order. Load
 * failures never reach the caller: they are printed, or shown as a Toast on the main thread.
 */
package com.belnenex.face.swap.png2gif;

import android.content.Context;
import android.content.res.AssetManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.belnenex.face.swap.CameraToGLMapping;
import com.belnenex.face.swap.RowItem;
import com.belnenex.face.swap.store.GetThemeResourses;
import com.quamelor.Face;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class GifDrawer {
    /**
     * Fixed attribute indices for the warp shader's position and textureCoord inputs; initialise
     * pairs them with those names by array position.
     */
    private static final int kPositionAttribute = 1;
    private static final int kTex0CoordAttribute = 2;

    /**
     * Program handle returned by glUtils.createProgram in initialise.
     */
    private int _warper;
    private int[] _warpUniforms;

    private int		_warpVBO;
    private int		_warpIBO;

    /**
     * The theme that draw walks; it is null until setGifProperties is called, and draw does
     * nothing while it is null.
     */
    private GifProperties gifProperties;


    /**
     * Used to reach the theme assets in the loaders and the application context for error Toasts.
     */
    Context context;

    public GifDrawer(Context context) {
        this.context = context;
    }

    /**
     * Builds the warp program. The vertex stage multiplies position by matrix and transforms the
     * 2D texture coordinate, as the homogeneous vector (x, y, 0, 1), by textureMatrix. The
     * fragment stage samples an external OES texture, which is why its source starts with the
     * GL_OES_EGL_image_external extension directive.
     */
    private void initialise() {


        final String[] _warpNames = new String[] {
                "position",
                "textureCoord"
        };
        final int[] _warpValues = new int[]{
                kPositionAttribute,
                kTex0CoordAttribute,
        };

        final String[] _warpUniformNames = new String[]{
                "matrix",		// mat4
                "texture",		// texture, uniform int
                "textureMatrix",// mat4
        };
        // Sized from the uniform names, one slot per name in the same order: matrix, texture,
        // textureMatrix.
        _warpUniforms = new int[_warpUniformNames.length];

        _warper = glUtils.createProgram(
                "" +
                        "precision highp float;\n" +

                        "attribute vec4 position;\n" +
                        "attribute vec2 textureCoord;\n" +

                        "uniform mat4 matrix;\n" +
                        "uniform mat4 textureMatrix;\n" +

                        "varying highp vec2 texCoord;\n" +

                        "void main() {\n" +
                        "  texCoord = (textureMatrix * vec4(textureCoord.x, textureCoord.y, 0.0, 1.0)).xy;\n" +
                        "  gl_Position = matrix * position; \n" +
                        "}",
                "" +
                        "#extension GL_OES_EGL_image_external : require\n" +
                        "uniform samplerExternalOES texture;\n" +

                        "varying highp vec2 texCoord;\n" +

                        "void main() {\n" +
                        "  gl_FragColor = texture2D(texture, texCoord);\n" +
                        "}",
                _warpNames,
                _warpValues,
                _warpUniformNames,
                _warpUniforms);

    }

    /** Called when a frame is being drawn by OpenGL.
     * Bottom full screen frames are drawn first, then the face animations, then the top full screen frames.
     */
    public void draw(final boolean frontCam, final GL10 gl, final float[] mtrxProjectionAndView, final float[] projection, final float[] view, final float slope, final float slope2, final ArrayList<Face> faceList, final Camera.Size previewSize) {
        // Each Runnable is invoked through Thread.run(), which executes it on the calling thread.
        // So every drawFrame finishes before the next one starts, and the bottom, face, top
        // layering holds.
        if (gifProperties != null) {
            final ArrayList<FrameAnimation> frameList = gifProperties.getFrameList();
            for (final FrameAnimation anim : frameList) {
                // An animation whose buf array was never allocated is skipped; this happens when
                // listing its folder failed.
                if (anim.buf != null) {
                    new Thread(new Runnable() {


                        @Override
                        public void run() {
                            if (!anim.isTop_screen_animation()) {
                                anim.drawFrame(frontCam, gl, mtrxProjectionAndView, projection, view, slope, slope2, faceList, previewSize);
                            }
                        }
                    }).run();
                }
            }
            final ArrayList<GifAnimation> arrList = gifProperties.getAnimList();

            // The lock on this covers only the face pass and the top full screen pass, not the
            // first bottom pass.
            synchronized (this) {
                for (final GifAnimation anim : arrList) {
                    if (anim.buf != null) {
                        new Thread(new Runnable() {


                            @Override
                            public void run() {
                                anim.drawFrame(frontCam, gl, mtrxProjectionAndView, projection, view, slope, slope2, faceList, previewSize);
                            }
                        }).run();
                    }
                }
                for (final FrameAnimation anim : frameList) {
                    if (anim.buf != null) {
                        new Thread(new Runnable() {


                            @Override
                            public void run() {
                                if (anim.isTop_screen_animation()) {
                                    anim.drawFrame(frontCam, gl, mtrxProjectionAndView, projection, view, slope, slope2, faceList, previewSize);
                                }
                            }
                        }).run();
                    }
                }
            }
        }
    }

    public void calculateVertices(Camera.Size size, CameraToGLMapping distance, int faceIndex) {
    }

    public void setGifProperties(GifProperties gifProperties) {
        // Stores the reference as given; later changes to its lists show up in draw.
        this.gifProperties = gifProperties;
    }

    public GifProperties getGifProperties() {
        return gifProperties;
    }

    /**
     * Decodes one PNG into anim.buf[index] as packed RGBA, 4 bytes per pixel with a row stride of
     * w*4; a 64x32 image gives a 256-byte stride and an 8192-byte buffer. After flip, position is
     * 0 and limit is the number of bytes written. index must lie within anim.buf. A decode failure
     * is only printed and leaves that slot as it was. The stream is closed in every case, so
     * callers must not reuse it.
     */
    public void loadBuffer(InputStream reader, GifAnimation anim, int index) {
        try {
            de.matthiasmann.twl.utils.PNGDecoder dec = new de.matthiasmann.twl.utils.PNGDecoder(reader);

            int w = dec.getWidth();
            int h = dec.getHeight();

            anim.buf[index] = java.nio.ByteBuffer.allocate((w*4) * (h)).order(java.nio.ByteOrder.nativeOrder());
            dec.decode(anim.buf[index], (w*4), de.matthiasmann.twl.utils.PNGDecoder.Format.RGBA);
            ((Buffer) anim.buf[index]).flip();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Loads every PNG of one full screen animation, then builds its geometry. Bundled items read
     * from the theme assets; server items read from files under item.path.
     */
    void listFrameResources(RowItem item, FrameAnimation frameAnim, String gifname) {
        // For bundled items the assets are read from animation/<gifname>/full_screen/<folder>;
        // gifname cat and folder rain give animation/cat/full_screen/rain. Server items read
        // item.path/full_screen/<folder> from disk instead.
        String path = "animation/" + gifname + "/full_screen/" + frameAnim.getFolderName();
        File file = null;
        boolean fromResource = true;

        try {
            String[] list = null;
            if (!item.fromServer){
                AssetManager assetManager = GetThemeResourses.getAssets(context);
                list = assetManager.list(path);
            } else {
                fromResource = false;
                file = new File(item.path + "/" + "full_screen" + "/" + frameAnim.getFolderName());
                list = file.list();
                // File.list returns null when the directory is missing or unreadable. The
                // exception carries the path, which showError then displays.
                if (list == null)
                    throw new FileNotFoundException(file.getPath());
            }

            // The array is sized by every listed entry, but only .png names fill slots, packed
            // from 0. With 10 entries of which 2 are not PNGs, slots 8 and 9 stay null. Frames
            // keep the order the listing returns.
            frameAnim.buf = new java.nio.ByteBuffer[list.length];
            int frameBuffSize = 0;
            for (String name : list) {
                if (name.endsWith(".png")) {

                    InputStream inputStream = null;
                    String sourcePath = path + "/" + name;
                    if (fromResource) {
                        inputStream = GetThemeResourses.getAssets(context).open(sourcePath);
                    } else {

                        File fileName = new File(file.getAbsolutePath() + "/" + name);
                        inputStream = new FileInputStream(fileName);
                    }
                    // loadBuffer takes a GifAnimation, so FrameAnimation is a subtype of it.
                    // frameBuffSize counts only PNGs, which keeps the filled slots contiguous.
                    loadBuffer(inputStream, frameAnim, frameBuffSize);
                    frameBuffSize++;

                }

            }
            // Reached only when every frame opened; an IOException while opening a frame leaves
            // the buffers partly filled and skips this step.
            frameAnim.setupTriangle();
        } catch (IOException e) {
            showError(e);
        }
    }

    void listAnimResources(RowItem item, GifAnimation anim, String gifname) {
        // Same loading as listFrameResources, but for a face animation in the anim folder:
        // animation/<gifname>/anim/<folder> in assets, or item.path/anim/<folder> on disk.
        String path = "animation/" + gifname + "/anim/" + anim.getFolderName();
        File file = null;
        boolean fromResource = true;

        try {
            String[] list = null;
            if (!item.fromServer){
                AssetManager assetManager = GetThemeResourses.getAssets(context);
                list = assetManager.list(path);
            } else {
                fromResource = false;
                file = new File(item.path + "/" + "anim" + "/" + anim.getFolderName());
                list = file.list();
                if (list == null)
                    throw new FileNotFoundException(file.getPath());
            }

            // Same sizing rule as for full screen frames: non-PNG entries leave trailing null
            // slots.
            anim.buf = new java.nio.ByteBuffer[list.length];
            int frameBuffSize = 0;
            for (String name : list) {
                if (name.endsWith(".png")) {

                    InputStream inputStream = null;
                    String sourcePath = path + "/" + name;
                    if (fromResource) {
                        inputStream = GetThemeResourses.getAssets(context).open(sourcePath);
                    } else {

                        File fileName = new File(file.getAbsolutePath() + "/" + name);
                        inputStream = new FileInputStream(fileName);

                    }
                    loadBuffer(inputStream, anim, frameBuffSize);
                    frameBuffSize++;
                }


            }
            anim.setupTriangle();
        } catch (IOException e) {
            showError(e);
        }
    }


    /** The loaders run on a worker thread, so the message is shown from the main thread. */
    void showError(final IOException e) {
        // Posting to the main looper lets the Toast be created from the loader thread. For the
        // FileNotFoundException thrown above, the message shown is the missing path.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(
                        context.getApplicationContext(),
                        e.getMessage(),
                        Toast.LENGTH_LONG).show();
            }
        });
    }
}
