/*
 * Runs CGFaceTracker on a blank 300 by 400 frame after initialising its inner tracker directly.
 * The first call, whose last argument is 1, only fills faceArrayList. The second call, with 2,
 * also passes the faces to the listener. The test then rebuilds the expected bounding box from the
 * reported landmarks and from the first row of mShape.
 */
package com.belnenex.face.swap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.belnenex.face.swap.gallery.ImgFace;
import com.belnenex.face.swap.gallery.MImageDetectListener;
import com.belnenex.face.swap.gallery.MRect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** CGFaceTracker behind the licence check: the test initialises the tracker itself. */
@RunWith(RobolectricTestRunner.class)
public class CGFaceTrackerTest {

    @Test
    public void frameGivesOneFaceWithPaddedBoxAndCallbackOnlyForPortrait2() {
        CGFaceTracker tracker = new CGFaceTracker();
        tracker.initialiseTracker(RuntimeEnvironment.getApplication());
        // Without this call no face is found at all, which FaceSwapApplicationTest checks on a 120
        // by 160 frame.
        tracker.mTracker.initialise();
        final List<ArrayList<ImgFace>> reported = new ArrayList<>();
        MImageDetectListener listener = new MImageDetectListener() {
            public void onLandMarkDetected(ArrayList<ImgFace> faces) {
                reported.add(faces);
            }
        };
        int w = 300, h = 400;
        Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Four bytes per pixel gives 300 * 400 * 4 = 480000 bytes, all of them zero.
        byte[] argb = new byte[w * h * 4];

        tracker.processFaceFrame(listener, frame, argb, 1);
        assertTrue(reported.isEmpty());
        assertEquals(1, tracker.faceArrayList.size());

        tracker.processFaceFrame(listener, frame, argb, 2);
        assertEquals(1, reported.size());
        ImgFace face = reported.get(0).get(0);
        // Each face carries 66 landmark points.
        assertEquals(66, face.getLandmarks().size());
        int minX = w, minY = h, maxX = 0, maxY = 0;
        for (Point p : face.getLandmarks()) {
            // Every landmark must fall inside the frame.
            assertTrue(p.x >= 0 && p.x < w && p.y >= 0 && p.y < h);
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        float[] s = tracker.mShape[0];
        // d is the distance between the (x, y) pairs at indices 28 and 30 of the first shape, cut
        // to an int.
        int d = (int) Math.hypot(s[30] - s[28], s[31] - s[29]);
        assertTrue(d > 0);
        MRect box = face.getBoundingBox();
        // The box is the extent of the landmarks, widened by d on each side and by 4 more at the
        // top and bottom. For example, with minY 120 and d 30 the top is 120 - 30 - 4 = 86.
        assertEquals(minX - d, box.getLeft());
        assertEquals(minY - d - 4, box.getTop());
        assertEquals(maxX + d, box.getRight());
        assertEquals(maxY + d + 4, box.getBottom());
    }
}
