/*
 * Robolectric tests that drive LiveCameraActivity through a shadowed back camera and check what
 * its renderer reports and draws. Setup registers the camera and a GLES 2 device; start builds a
 * Probe activity and a preview-sized frame buffer; feed pushes that buffer through the preview
 * callback and runs the main looper so posted results land. The GlUniforms shadow keeps static
 * lists of the matrices and float uniforms drawn with, which setup empties before each test. The
 * tests cover face tracking and mask placement, pupil and full-screen theme layers, and turning a
 * saved frame into the result screen.
 */
package com.belnenex.face.swap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import com.belnenex.face.swap.png2gif.GifAnimation;
import com.belnenex.face.swap.png2gif.LoadGifAsync;
import com.belnenex.face.swap.store.ApplyThemeActivity;
import com.belnenex.face.swap.store.ThemeAdapter;
import com.belnenex.face.swap.video.VideoPlayerActivity;
import com.quamelor.Face;
import com.quamelor.SimplePlane;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** The live camera's rendering core, driven through LiveCameraActivity with a fed camera. */
@RunWith(RobolectricTestRunner.class)
public class LiveCameraRenderTest {

    /** Records what the renderer reports, then lets the activity act on it. */
    public static class Probe extends LiveCameraActivity {
        /**
         * Last face list the renderer reported, or null while none has been reported.
         */
        ArrayList<Face> detected;
        /**
         * Counts onFaceRemoved calls, so a test can see a frame with no tracked face being
         * reported.
         */
        int removed;

        @Override
        public void onFaceDetected(ArrayList<Face> faces) {
            detected = faces;
            super.onFaceDetected(faces);
        }

        @Override
        public void onFaceRemoved() {
            removed++;
            super.onFaceRemoved();
        }
    }

    private Probe activity;
    private Camera camera;
    private byte[] frame;

    @Before
    public void cameraAndGl() {
        // A back camera at id 0 with orientation 90; the mapping checks below divide landmark x by
        // the preview height and y by its width.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        ConfigurationInfo gles2 = new ConfigurationInfo();
        // 0x20000 is OpenGL ES 2.0, with the major version in the high 16 bits.
        gles2.reqGlEsVersion = 0x20000;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        // The recording lists are static, so without clearing, values from an earlier test could
        // satisfy a later check.
        GlUniforms.matrices.clear();
        GlUniforms.alphas.clear();
    }

    private void start(Intent intent) {
        // setup() takes the activity through create, start and resume, which opens the camera that
        // the next line reads.
        activity = Robolectric.buildActivity(Probe.class, intent).setup().get();
        camera = activity.mCamera.mCameraInstance;
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A YUV 4:2:0 frame holds width*height*3/2 bytes; a 640x480 preview, for example, needs
        // 460800.
        frame = new byte[size.width * size.height * 3 / 2];
    }

    private void feed() {
        shadowOf(camera).invokePreviewCallback(frame);
        // Callbacks the frame's processing posts to the main thread run only when the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void surface(boolean on) {
        surface(activity, on);
    }

    /** Gives the live camera's view a 300 x 500 surface, or takes it away. */
    static void surface(LiveCameraActivity activity, boolean on) {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(activity.glSurfaceView)).getFakeSurfaceHolder();
        if (on) {
            // The 300 x 500 size is what the saved bitmap is expected to match.
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 300, 500);
        } else {
            // Each registered callback is told the surface is gone, the counterpart of the change
            // event above.
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    /** Feeds frames to the tracking renderer, with a surface, until done says so (or 5 s pass). */
    private void drawUntil(Callable<Boolean> done) throws Exception {
        // Without initialising the tracker, frames report face removal and no detection, as the
        // tracking test shows.
        activity.mGPUImage.mRenderer.mTracker.initialise();
        surface(true);
        // The 5 s deadline ends the loop if the condition never holds; callers then assert it
        // again, so a timeout fails the test.
        long end = System.currentTimeMillis() + 5000;
        while (!done.call() && System.currentTimeMillis() < end) {
            feed();
            // The pause gives the render thread time to draw between frames.
            Thread.sleep(20);
        }
        surface(false);
    }

    private GifAnimation loadTheme(RowItem item) throws Exception {
        // The task runs on the thread pool, so the renderer's gifDrawer is polled for; the first
        // animation of the loaded theme is returned.
        new LoadGifAsync(activity, activity, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
        ContentServerRule.waitFor(() -> activity.mGPUImage.mRenderer.gifDrawer != null);
        return activity.mGPUImage.mRenderer.gifDrawer.getGifProperties().getAnimList().get(0);
    }

    /** Records the matrices and alphas that the meshes and animations are drawn with. */
    @Implements(GLES20.class)
    public static class GlUniforms extends ShadowGLES20 {
        /**
         * Copy-on-write lists, because the render thread appends while the test thread reads them.
         */
        static final List<float[]> matrices = new CopyOnWriteArrayList<>();
        static final List<Float> alphas = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
            // One 4x4 matrix is copied from the offset; count is ignored, so only the first matrix
            // of a call is recorded.
            matrices.add(Arrays.copyOfRange(value, offset, offset + 16));
        }

        @Implementation
        protected static void glUniform1f(int location, float x) {
            // Every glUniform1f value is recorded, so the list holds more than alphas.
            alphas.add(x);
        }
    }

    @Test
    @Config(shadows = GlUniforms.class)
    public void pupilThemesSitOnThePupilsWithTheSeekBarsAlpha() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent theme = new Intent().putExtra(ThemeAdapter.BELNENEX_FS_PACKAGE_NAME, app.getPackageName())
                .putExtra(ApplyThemeActivity.IS_PUPIL, true);
        // The activity that ApplyThemeActivity starts for a pupil theme of this package is the
        // intent used to launch the Probe.
        start(shadowOf(Robolectric.buildActivity(ApplyThemeActivity.class, theme).create().get()).getNextStartedActivity());
        // Pupil themes show the alpha seek bar.
        assertEquals(View.VISIBLE, activity.alpha_seek.getVisibility());
        GifAnimation anim = loadTheme(new RowItem("animation/halo", "halo", "halo", false));
        activity.alpha_seek.setProgress(60);
        // The test expects seek bar progress 60 to reach GL as a float uniform of 0.8.
        drawUntil(() -> GlUniforms.alphas.contains(0.8f));
        assertTrue(GlUniforms.alphas.contains(0.8f));

        // The left eye's animation is centred on the left pupil.
        float[] pupils = activity.detected.get(0).getMapping().getPupils();
        FloatBuffer quad = (FloatBuffer) field(anim, GifAnimation.class, "vertexBuffer");
        // Averaging the x of vertices 0 and 3 gives the quad's centre; a pupil at x = 120 with
        // preview height 480 maps to 2*120/480 - 1 = -0.5.
        assertEquals(2 * pupils[0] / activity.mGPUImage.mRenderer.previewSize.height - 1, (quad.get(0) + quad.get(3)) / 2, 1e-4);
    }

    @Test
    @Config(shadows = GlUniforms.class)
    public void aFullScreenLayerLeavesTheFaceAnimationsInPlace() throws Exception {
        start(null);
        // A downloaded theme: the bundled halo on the faces, over a full-screen layer of its frames.
        File dir = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_folder) + "/.animation/layers");
        // Both layer folders get the same three bundled halo frames.
        for (String folder : new String[]{"anim/halo", "full_screen/bg"}) {
            new File(dir, folder).mkdirs();
            for (int i = 0; i < 3; i++) {
                Files.copy(Paths.get("src/main/assets/animation/halo/anim/halo/" + i + ".png"), new File(dir, folder + "/" + i + ".png").toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Frame count, size and folder key shared by both layer entries.
        String frames = "\"no_of_frames\": 3, \"frame_width\": 256, \"frame_height\": 64, \"folder_path\": ";
        Files.write(new File(dir, "layers.json").toPath(), ("{\"format\": \"png2gif\", \"name\": \"layers\", \"new\": false, "
                + "\"metadata\": {\"title\": \"Layers\", \"version\": \"1\", \"preview\": \"layers.png\"}, "
                + "\"animation\": [{\"folder_name\": \"halo\", " + frames + "\"anim/halo\"}], "
                + "\"full_screen\": [{\"folder_name\": \"bg\", \"gravity\": \"bottom\", " + frames + "\"full_screen/bg\"}]}").getBytes());
        RowItem item = new RowItem(dir.getPath(), "layers", "layers", true);
        // Marked as downloaded, unlike the bundled items in the other tests, and pointed at the
        // directory just written.
        item.isDownloaded = true;
        loadTheme(item);

        // The face animation is drawn with the matrix the mask is drawn with.
        GLGPUImageRenderer renderer = activity.mGPUImage.mRenderer;
        // The expected matrix is identity scaled by 1/ratioX and 1/ratioY; with ratioX = 2 the x
        // scale is 0.5.
        Callable<Boolean> drawnWithMaskMatrix = () -> {
            float[] mvp = new float[16];
            Matrix.setIdentityM(mvp, 0);
            Matrix.scaleM(mvp, 0, 1 / renderer.ratioX, 1 / renderer.ratioY, 1);
            return GlUniforms.matrices.stream().anyMatch(m -> Arrays.equals(m, mvp));
        };
        drawUntil(drawnWithMaskMatrix);
        // At least one ratio must differ from 1, or a plain identity matrix would pass the check.
        assertTrue(renderer.ratioX != 1 || renderer.ratioY != 1);
        assertTrue(drawnWithMaskMatrix.call());
    }

    /**
     * Reads a private field by reflection from the given declaring class.
     */
    private static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void previewFramesTrackTheFaceAndMoveTheMask() throws Exception {
        start(null);
        GLGPUImageRenderer renderer = activity.mGPUImage.mRenderer;
        // setUpCamera hands the camera the size the renderer maps landmarks with.
        assertEquals(renderer.previewSize, camera.getParameters().getPreviewSize());
        LoadMeshAsync task = new LoadMeshAsync(activity, activity);
        // Both task steps run synchronously on the test thread, so the mask is loaded before any
        // frame arrives.
        task.onPostExecute(task.doInBackground(new RowItem("face/plainface.png", "plainface.png", "plainface", false)));

        // The tracker is not yet initialised, so this frame reports one removal and no detection.
        feed();
        assertEquals(1, activity.removed);
        assertNull(activity.detected);

        renderer.mTracker.initialise();
        feed();
        assertEquals(1, activity.detected.size());
        float[] landmarks = activity.detected.get(0).getMapping().getVertices();
        // The reported landmarks must equal the tracker's shape exactly.
        assertArrayEquals(renderer.mTracker.getShape(0), landmarks, 0f);
        assertTrue(renderer.faceDetected);

        Field field = SimplePlane.class.getDeclaredField("vertices");
        field.setAccessible(true);
        float[] vertices = (float[]) field.get(activity.plane);
        Camera.Size size = renderer.previewSize;
        // Mask vertex 30 sits on landmark 30 (the nose tip), in GL units of the upright preview.
        assertEquals(2 * landmarks[60] / size.height - 1, vertices[90], 1e-5);
        assertEquals(1 - 2 * landmarks[61] / size.width, vertices[91], 1e-5);
        assertFalse(activity.plane.isLoading);
        // A mapping with no landmarks leaves every vertex, the forehead ones too, where it was.
        float[] before = vertices.clone();
        // An empty landmark array must leave the vertex array unchanged.
        activity.plane.calculateVertices(size, new CameraToGLMapping(new float[0], null), 1);
        assertArrayEquals(before, vertices, 0f);
    }

    @Test
    public void saveImgTurnsTheNextFrameIntoTheResultScreen() throws Exception {
        start(null);
        // Clearing the static bitmap stops one left by another test from passing the size checks.
        VideoPlayerActivity.savedBmp = null;
        surface(true);
        activity.mGPUImage.mRenderer.saveImg = true;
        feed();
        long end = System.currentTimeMillis() + 5000;
        Intent started = null;
        // The result screen is started by work posted back from the render thread, so the looper
        // is idled until an activity appears or 5 s pass.
        while (started == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
        }
        surface(false);
        assertNotNull(started);
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("isImage", false));
        assertEquals(300, VideoPlayerActivity.savedBmp.getWidth());
        assertEquals(500, VideoPlayerActivity.savedBmp.getHeight());
        // The flag is cleared after the frame is saved, so only one frame becomes a result.
        assertFalse(activity.mGPUImage.mRenderer.saveImg);
    }
}
