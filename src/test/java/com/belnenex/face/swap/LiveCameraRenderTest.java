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
import android.os.Looper;
import android.view.SurfaceHolder;

import com.belnenex.face.swap.video.VideoPlayerActivity;
import com.quamelor.Face;
import com.quamelor.SimplePlane;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.ArrayList;

/** The live camera's rendering core, driven through LiveCameraActivity with a fed camera. */
@RunWith(RobolectricTestRunner.class)
public class LiveCameraRenderTest {

    /** Records what the renderer reports, then lets the activity act on it. */
    public static class Probe extends LiveCameraActivity {
        ArrayList<Face> detected;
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
    public void start() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        ConfigurationInfo gles2 = new ConfigurationInfo();
        gles2.reqGlEsVersion = 0x20000;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        activity = Robolectric.buildActivity(Probe.class).setup().get();
        camera = activity.mCamera.mCameraInstance;
        Camera.Size size = camera.getParameters().getPreviewSize();
        frame = new byte[size.width * size.height * 3 / 2];
    }

    private void feed() {
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void previewFramesTrackTheFaceAndMoveTheMask() throws Exception {
        GLGPUImageRenderer renderer = activity.mGPUImage.mRenderer;
        // setUpCamera hands the camera the size the renderer maps landmarks with.
        assertEquals(renderer.previewSize, camera.getParameters().getPreviewSize());
        LoadMeshAsync task = new LoadMeshAsync(activity, activity);
        task.onPostExecute(task.doInBackground(new RowItem("face/plainface.png", "plainface.png", "plainface", false)));

        feed();
        assertEquals(1, activity.removed);
        assertNull(activity.detected);

        renderer.mTracker.initialise();
        feed();
        assertEquals(1, activity.detected.size());
        float[] landmarks = activity.detected.get(0).getMapping().getVertices();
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
    }

    @Test
    public void saveImgTurnsTheNextFrameIntoTheResultScreen() throws Exception {
        VideoPlayerActivity.savedBmp = null;
        SurfaceHolder holder = ((ShadowSurfaceView) shadowOf(activity.glSurfaceView)).getFakeSurfaceHolder();
        ((ShadowSurfaceView.FakeSurfaceHolder) holder).emitSurfaceChanged(PixelFormat.RGBA_8888, 300, 500);
        activity.mGPUImage.mRenderer.saveImg = true;
        feed();
        long end = System.currentTimeMillis() + 5000;
        Intent started = null;
        while (started == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
        }
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        assertNotNull(started);
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("isImage", false));
        assertEquals(300, VideoPlayerActivity.savedBmp.getWidth());
        assertEquals(500, VideoPlayerActivity.savedBmp.getHeight());
        assertFalse(activity.mGPUImage.mRenderer.saveImg);
    }
}
