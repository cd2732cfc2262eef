package com.belnenex.face.swap.png2gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.hardware.Camera;

import com.belnenex.face.swap.CameraToGLMapping;
import com.belnenex.face.swap.RowItem;
import com.belnenex.face.swap.store.GetThemeResourses;
import com.quamelor.Face;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class GifAnimationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The bundled theme's first face animation, set up from its JSON and loaded by GifDrawer. */
    private GifAnimation loadHalo() throws Exception {
        InputStream in = GetThemeResourses.getAssets(context).open("animation/halo/halo.json");
        JSONObject entry = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
                .getJSONArray("animation").getJSONObject(0);
        GifAnimation anim = new GifAnimation();
        anim.setFolderName(entry.getString("folder_name"));
        anim.setFrameWidth(entry.getInt("frame_width"));
        anim.setFrameHeight(entry.getInt("frame_height"));
        anim.setNo_of_frames(entry.getInt("no_of_frames"));
        anim.setFrameDuration(entry.getInt("frame_interval"));
        anim.setGravity(GifAnimation.Gravity.valueOf(entry.getString("gravity").toUpperCase()));
        RowItem item = new RowItem("animation/halo", "halo", "halo", false);
        new GifDrawer(context).listAnimResources(item, anim, "halo");
        return anim;
    }

    @Test
    public void bundledThemeFramesLoadAsRgbaAndAdvance() throws Exception {
        GifAnimation anim = loadHalo();
        assertEquals(3, anim.buf.length);
        int[][] centre = {{255, 215, 0}, {255, 140, 0}, {255, 255, 120}};
        for (int i = 0; i < 3; i++) {
            assertEquals(256 * 64 * 4, anim.buf[i].limit());
            int c = (32 * 256 + 128) * 4;
            for (int k = 0; k < 3; k++) {
                assertEquals(centre[i][k], anim.buf[i].get(c + k) & 0xff);
            }
            assertEquals(255, anim.buf[i].get(c + 3) & 0xff);
            assertEquals(0, anim.buf[i].get(3));
        }
        assertNotNull(anim.vertexBuffer);

        // frame_interval 6: five draws keep frame 0, the sixth moves on, and it wraps after 3.
        for (int n = 0; n < 5; n++) anim.calculateFrameIndex();
        assertEquals(0, anim.current_index);
        anim.calculateFrameIndex();
        assertEquals(1, anim.current_index);
        for (int n = 0; n < 12; n++) anim.calculateFrameIndex();
        assertEquals(0, anim.current_index);
    }

    @Test
    public void frameSitsAboveItsLandmarkScaledToTheFace() throws Exception {
        GifAnimation anim = loadHalo();
        float[] shape = new float[132];
        shape[0] = 66; shape[1] = 300;        // landmark 0
        shape[32] = 66 + 347; shape[33] = 300; // landmark 16: a face 347 px wide
        shape[54] = 240; shape[55] = 320;      // landmark 27
        ArrayList<Face> faces = new ArrayList<>();
        faces.add(new Face(new CameraToGLMapping(shape, null)));
        Camera.Size size = Shadow.newInstanceOf(Camera.class).new Size(640, 480);

        anim.drawFrame(false, null, new float[16], new float[16], new float[16], 0, 0, faces, size);

        // Gravity TOP: 256 x 64 px, bottom edge on landmark 27; x spans the preview height (480).
        FloatBuffer q = anim.vertexBuffer;
        assertEquals(2 * (240 - 128) / 480f - 1, q.get(0), 1e-5);
        assertEquals(2 * (240 + 128) / 480f - 1, q.get(3), 1e-5);
        assertEquals(-(2 * (320 - 64) / 640f - 1), q.get(1), 1e-5);
        assertEquals(-(2 * 320 / 640f - 1), q.get(7), 1e-5);
    }
}
