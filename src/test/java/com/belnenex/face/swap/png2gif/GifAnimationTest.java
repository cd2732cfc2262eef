/*
 * Checks the png2gif frame animations: loading frames, advancing frames, placing a frame over a
 * face and loading a theme from storage. loadHalo reads the first entry of the bundled halo JSON
 * into a GifAnimation and has GifDrawer load its frames into buf. The frame tests read the RGBA
 * bytes and step calculateFrameIndex. The placement tests call drawFrame with null GL arguments
 * and read back the vertexBuffer it fills. The last test runs LoadGifAsync on a downloaded theme
 * that names a missing folder and waits for onGifLoaded.
 */
package com.belnenex.face.swap.png2gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.Matrix;
import android.os.Environment;

import com.belnenex.face.swap.CameraToGLMapping;
import com.belnenex.face.swap.ContentServerRule;
import com.belnenex.face.swap.LoadModelCallback;
import com.belnenex.face.swap.Mask;
import com.belnenex.face.swap.R;
import com.belnenex.face.swap.RowItem;
import com.belnenex.face.swap.store.GetThemeResourses;
import com.quamelor.Face;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class GifAnimationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The bundled theme's first face animation, set up from its JSON and loaded by GifDrawer. */
    private GifAnimation loadHalo() throws Exception {
        InputStream in = GetThemeResourses.getAssets(context).open("animation/halo/halo.json");
        // The \A delimiter makes Scanner return the whole stream as one token, so the entire JSON
        // file is parsed.
        JSONObject entry = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
                .getJSONArray("animation").getJSONObject(0);
        GifAnimation anim = new GifAnimation();
        anim.setFolderName(entry.getString("folder_name"));
        anim.setFrameWidth(entry.getInt("frame_width"));
        anim.setFrameHeight(entry.getInt("frame_height"));
        anim.setNo_of_frames(entry.getInt("no_of_frames"));
        anim.setFrameDuration(entry.getInt("frame_interval"));
        // The JSON's gravity value is upper-cased to match the enum constant names.
        anim.setGravity(GifAnimation.Gravity.valueOf(entry.getString("gravity").toUpperCase()));
        RowItem item = new RowItem("animation/halo", "halo", "halo", false);
        // Loads the frames named by the animation into anim.buf.
        new GifDrawer(context).listAnimResources(item, anim, "halo");
        return anim;
    }

    @Test
    public void bundledThemeFramesLoadAsRgbaAndAdvance() throws Exception {
        GifAnimation anim = loadHalo();
        // Three frames, each 256 by 64 pixels at 4 bytes per pixel, for 65536 bytes.
        assertEquals(3, anim.buf.length);
        int[][] centre = {{255, 215, 0}, {255, 140, 0}, {255, 255, 120}};
        for (int i = 0; i < 3; i++) {
            assertEquals(256 * 64 * 4, anim.buf[i].limit());
            // Byte offset of pixel (128, 32), the centre of a 256 by 64 frame: (32 * 256 + 128) *
            // 4 = 33280.
            int c = (32 * 256 + 128) * 4;
            for (int k = 0; k < 3; k++) {
                // Bytes are signed in Java, so & 0xff gives the 0 to 255 channel value.
                assertEquals(centre[i][k], anim.buf[i].get(c + k) & 0xff);
            }
            assertEquals(255, anim.buf[i].get(c + 3) & 0xff);
            // The first pixel's alpha is 0, so the frame corners stay transparent.
            assertEquals(0, anim.buf[i].get(3));
        }
        assertNotNull(anim.vertexBuffer);

        // frame_interval 6: five draws keep frame 0, the sixth moves on, and it wraps after 3.
        for (int n = 0; n < 5; n++) anim.calculateFrameIndex();
        assertEquals(0, anim.current_index);
        anim.calculateFrameIndex();
        assertEquals(1, anim.current_index);
        // Twelve more calls make 18 in all; at six calls per frame that is frame 3, which wraps to
        // 0.
        for (int n = 0; n < 12; n++) anim.calculateFrameIndex();
        assertEquals(0, anim.current_index);
    }

    @Test
    public void frameSitsAboveItsLandmarkScaledToTheFace() throws Exception {
        GifAnimation anim = loadHalo();
        // 66 landmarks as x,y pairs, so landmark n sits at indices 2n and 2n+1; only 0, 16 and 27
        // are set.
        float[] shape = new float[132];
        shape[0] = 66; shape[1] = 300;        // landmark 0
        shape[32] = 66 + 347; shape[33] = 300; // landmark 16: a face 347 px wide
        shape[54] = 240; shape[55] = 320;      // landmark 27
        ArrayList<Face> faces = new ArrayList<>();
        faces.add(new Face(new CameraToGLMapping(shape, null)));
        // Camera.Size is an inner class, so it is created on a shadow-built Camera instance.
        Camera.Size size = Shadow.newInstanceOf(Camera.class).new Size(640, 480);

        anim.drawFrame(false, null, new float[16], new float[16], new float[16], 0, 0, faces, size);

        // Gravity TOP: 256 x 64 px, bottom edge on landmark 27; x spans the preview height (480).
        FloatBuffer q = anim.vertexBuffer;
        // Landmark 27 at (240, 320) with a 256 by 64 frame: x runs from 112 to 368 on the 480
        // axis, about -0.533 to 0.533, and y runs from 0.2 at the top to 0 at landmark 27, with
        // the sign flipped because pixel y grows downward.
        assertEquals(2 * (240 - 128) / 480f - 1, q.get(0), 1e-5);
        // Three floats per vertex, so index 3 is the second vertex's x and index 7 is the third
        // vertex's y.
        assertEquals(2 * (240 + 128) / 480f - 1, q.get(3), 1e-5);
        assertEquals(-(2 * (320 - 64) / 640f - 1), q.get(1), 1e-5);
        assertEquals(-(2 * 320 / 640f - 1), q.get(7), 1e-5);
    }

    @Test
    public void aLandscapeFullScreenFrameFillsTheViewTheRightWayUp() {
        FrameAnimation frame = new FrameAnimation();
        frame.setFrameWidth(256);
        frame.setFrameHeight(64);
        // setupTriangle builds the quad from the 256 by 64 frame size before drawFrame.
        frame.setupTriangle();
        float[] projection = new float[16], view = new float[16];
        Matrix.setIdentityM(view, 0);
        // With no faces and no preview size, drawFrame only fills the projection matrix; the view
        // matrix is identity so that the projection alone is tested.
        frame.drawFrame(false, null, null, projection, view, 0, 0, null, null);

        // The corners that take the frame's top-left, top-right, bottom-right and bottom-left.
        float[][] corners = {{-1, 1}, {1, 1}, {1, -1}, {-1, -1}};
        for (int c = 0; c < 4; c++) {
            // Each vertex, with w = 1, is mapped through the projection and must land on the
            // corner listed for it.
            float[] v = {frame.vertexBuffer.get(3 * c), frame.vertexBuffer.get(3 * c + 1), 0, 1}, onView = new float[4];
            Matrix.multiplyMV(onView, 0, projection, 0, v, 0);
            assertEquals(corners[c][0], onView[0], 1e-5);
            assertEquals(corners[c][1], onView[1], 1e-5);
        }
    }

    @Test
    public void aDownloadedThemeMissingAFolderLoadsTheRestAndSaysSo() throws Exception {
        // A downloaded theme in the app folder whose JSON lists halo, whose frames are copied from
        // the assets, and hat, whose folder is never created.
        File dir = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_folder) + "/.animation/two");
        new File(dir, "anim/halo").mkdirs();
        for (int i = 0; i < 3; i++) {
            Files.copy(Paths.get("src/main/assets/animation/halo/anim/halo/" + i + ".png"), new File(dir, "anim/halo/" + i + ".png").toPath());
        }
        Files.write(new File(dir, "two.json").toPath(), ("{\"format\": \"png2gif\", \"name\": \"two\", \"new\": false, "
                + "\"metadata\": {\"title\": \"Two\", \"version\": \"1\", \"preview\": \"two.png\"}, \"animation\": ["
                + "{\"folder_name\": \"halo\", \"folder_path\": \"anim/halo\"}, {\"folder_name\": \"hat\", \"folder_path\": \"anim/hat\"}]}").getBytes());
        // One-element arrays let the anonymous callback write results that the test thread then
        // reads.
        final GifProperties[] loaded = new GifProperties[1];
        final boolean[] done = {false};
        LoadModelCallback callback = new LoadModelCallback() {
            public void onFaceRemoved() {}
            public void onFaceDetected(ArrayList<Face> faces) {}
            public void onGifLoaded(GifDrawer gifDrawer, GifProperties gifProperties, boolean installed) {
                loaded[0] = gifProperties;
                done[0] = true;
            }
            public void onVerticesLoaded(Mask mask) {}
            public void onItemLoaded(RowItem item) {}
            public void refreshLayout(RowItem item) {}
            public void redrawGL() {}
        };
        // execute runs the load off the test thread; waitFor polls until onGifLoaded has set done.
        new LoadGifAsync(context, callback, null).execute(new RowItem(dir.getPath(), "two", "two", true));
        ContentServerRule.waitFor(() -> done[0]);

        // Halo loads all three frames, hat is left with no buffer, and the toast names the missing
        // hat folder.
        assertEquals(3, loaded[0].getAnimList().get(0).buf.length);
        assertNull(loaded[0].getAnimList().get(1).buf);
        assertEquals(new File(dir, "anim/hat").getPath(), ShadowToast.getTextOfLatestToast());
    }
}
